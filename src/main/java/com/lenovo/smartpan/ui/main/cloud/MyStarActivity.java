/*
 * Shows the user's starred files from the device and lets them open a starred folder and walk down
 * into it. The list can be filtered by type, refreshed by pulling down, extended page by page, and
 * multi-selected so a bottom panel can run file actions on the chosen items. While mRootPath is
 * empty the screen lists stars through OneOSListStarAPI; once a folder is entered it lists curPath
 * through OneOSListDirAPI. mFileList and mSelectedList are the same objects the adapter draws
 * from. A background thread wakes the main-thread handler about every two seconds to recount
 * transfers for the title badge.
 */
package com.lenovo.smartpan.ui.main.cloud;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Configs;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.bean.UserSettings;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.MyStarListAdapter;
import com.lenovo.smartpan.model.comp.OneOSFileNameComparator;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDirAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListStarAPI;
import com.lenovo.smartpan.model.oneos.api.taskmanage.OneOSTaskListAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.FileOrderType;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.transfer.OtherTransferElement;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.BadgeView;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.FileTypePopupView;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * State shared by every handler below: mRootPath chooses the list source (empty means the star
 * list), and curPath is the folder shown in folder mode. mFileList and mSelectedList are handed to
 * the adapter by reference, so each change to them needs a notifyDataSetChanged call before it
 * appears on screen.
 */
public class MyStarActivity extends BaseActivity {
    private static final String TAG = MyStarActivity.class.getSimpleName();
    /**
     * The only message code UIThread sends to handler; each one triggers refreshTransferList.
     */
    private static final int MSG_REFRESH_UI = 10;
    private TitleBackLayout mTitleLayout;
    private NormalHeaderView mRefreshHeaderView;            // 刷新头部
    private NormalFooterView mRefreshFooterView;            // 刷新底部加载更多

    private EmptyLayout mEmptyLayout;
    /**
     * String resource shown by the empty layout; it starts as the empty-stars text and switches to
     * the empty-folder text when a folder listing returns nothing.
     */
    private int emptyTv;
    private FileManagePanel mManagePanel;
    private LoginSession mLoginSession;
    private UserSettings mUserSettings = null;
    /**
     * Passed to file actions, to FileUtils when opening a file, and to the panel's item setup; it
     * starts as PRIVATE and only setFileType changes it.
     */
    private OneOSFileType mFileType = OneOSFileType.PRIVATE;
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();

    private String curPath = null;
    private boolean isSelectionLastPosition = false;
    private boolean isSelectView = false;

    private MyStarListAdapter mAdapter;
    /**
     * Type filter sent with every list request, including load-more pages; "all" also turns on the
     * directory-type flag on both APIs.
     */
    private String mReqFileType = "all";
    /**
     * mCurPage and mAllPages come from the last successful response of either API, and the
     * load-more footer compares them to decide whether another page exists.
     */
    private int mCurPage = 0;
    private int mAllPages = 0;
    private String mRootPath;   // 根路径
    /**
     * Used only for the two-second retries of a folder listing, so onDestroy can drop all pending
     * retries in one call.
     */
    private final Handler mHandler = new Handler();
    /**
     * MORE and BACK only redraw the bottom panel; every other action is handed to OneOSFileManage
     * with the panel's selected files, and its callback reloads the list.
     */
    private FileManagePanel.OnFileManageListener mFileManageListener =
            new FileManagePanel.OnFileManageListener() {
                @Override
                public void onClick(View view, final ArrayList<?> fileList, FileManageAction action) {
                    if (EmptyUtils.isEmpty(fileList)) {
                        ToastHelper.showToast(R.string.tip_select_file);
                        return;
                    }
                    isSelectionLastPosition = true;
                    OneOSFileManage manage =
                            new OneOSFileManage(MyStarActivity.this, mLoginSession,
                                    mTitleLayout, new OneOSFileManage.OnManageCallback() {
                                        @Override
                                        public void onComplete(boolean isSuccess, String desc) {
                                            // CLEAN_RECYCLE moves curPath to the recycle folder
                                            // and retitles the screen; because it is not ATTR, the
                                            // check below also runs, so this case posts two
                                            // reloads.
                                            if (action.equals(FileManageAction.CLEAN_RECYCLE)) {
                                                curPath = "/.recycle/";
                                                autoPullToRefresh();
                                                updateTitle(getResources().getString(R.string.item_tool_recycle));
                                            }
                                            // The isSuccess flag is not checked, so every action
                                            // except ATTR reloads from page 0 after it completes,
                                            // even when it failed.
                                            if (!action.equals(FileManageAction.ATTR))
                                                autoPullToRefresh();
                                        }
                                    });
                    // MORE passes true as the select-all flag to the panel and BACK passes false;
                    // neither runs a file action.
                    if (action.equals(FileManageAction.MORE)) {
                        updateSelectAndManagePanel(true);
                    } else if (action.equals(FileManageAction.BACK)) {
                        updateSelectAndManagePanel(false);
                    } else {
                        manage.manage(mFileType, action, (ArrayList<OneOSFile>) fileList);
                    }
                }

                @Override
                public void onDismiss() {
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_star);
        // If no session exists yet, mUserSettings stays null here and getOneOSFileList tries to
        // read it again before its first request.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mLoginSession != null) {
            mUserSettings = mLoginSession.getUserSettings();
        }
        initViews();
        initTransViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The current list (star list or open folder) is reloaded from page 0 on every resume,
        // and the badge polling restarts.
        if (EmptyUtils.isEmpty(mRootPath)) {
            getStarList(0);
        } else {
            getOneOSFileList(0, curPath);
        }
        startRefreshUIThread();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen drops multi-select mode. stopRefreshUIThread also clears mThread, so
        // the next onResume starts a new poller.
        setMultiModel(false, 0);
        stopRefreshUIThread();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initViews() {
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                // A pull-down always reloads page 0 after a 300 ms delay, using the same
                // star-or-folder choice as onResume.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (EmptyUtils.isEmpty(mRootPath)) {
                            getStarList(0);
                        } else {
                            getOneOSFileList(0, curPath);
                        }
                    }
                }, 300);
            }
        });
        mRefreshFooterView = $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView footerView) {
                footerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Pages are counted from 0, so the last page is loaded when mCurPage + 1
                        // reaches mAllPages, e.g. 3 pages with page 2 shown. mCurPage is set only
                        // in onSuccess, to the page number the server returns.
                        if (mCurPage + 1 >= mAllPages) {
                            ToastHelper.showToast(R.string.all_loaded);
                            mRefreshFooterView.stopLoad();
                            return;
                        }
                        // The next page is requested from the same source as the current list.
                        // mCurPage only advances when that response succeeds, so a failed
                        // load-more asks for the same page again next time.
                        if (EmptyUtils.isEmpty(mRootPath)) {
                            getStarList(mCurPage + 1);
                        } else {
                            getOneOSFileList(mCurPage + 1, curPath);
                        }
                    }
                }, 300);
            }
        });
        initTitleLayout();
        initEmptyLayout();
        initAdapter();

        // 底部操作面板
        mManagePanel = $(R.id.layout_operate_bottom_panel);
        mManagePanel.setOnOperateListener(mFileManageListener);
    }
    /**
     * 初始化标题
     */
    private void initTitleLayout() {
        // 标题栏
        mTitleLayout = $(R.id.layout_title);
        // The inherited mRootView points at the title bar.
        mRootView = mTitleLayout;
        mTitleLayout.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In folder mode the back arrow climbs one level; when there is nothing to climb
                // (star list), it closes the screen.
                if (!tryBackToParentDir()) {
                    finish();
                    return;
                }
            }
        });
        mTitleLayout.setLeftTextVisible(false);
        mTitleLayout.setTransButtonRes(R.drawable.nav_right_classification);
        mTitleLayout.setUploadButtonRes(R.drawable.nav_right_switch);
        mTitleLayout.setUploadBtnVisible(View.VISIBLE);
        mTitleLayout.setTransBtnVisible(View.VISIBLE);

        mTitleLayout.setTitle(R.string.item_type_collect);
        mTitleLayout.addTransClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device's version string must parse as a decimal integer, or parseInt throws.
                // Devices reporting a value below this threshold get an upgrade toast instead of
                // the type filter.
                int verno = Integer.parseInt(mLoginSession.getDeviceInfo().getVerno());
                if (verno < 5030002 ){
                    ToastHelper.showToast(R.string.please_upgrade_system);
                    return;
                }

                showTypeView();
            }
        });

        mTitleLayout.addUploadClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoTransActivity();
            }
        });

        // The title bar's select-all toggle maps onto doAll; dismissing the selection bar clears
        // the selection and leaves select mode.
        mTitleLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean selectAll) {
                doAll(selectAll);
            }

            @Override
            public void onDismiss() {
                doAll(false);
                showSelectedView(false);
            }
        });
    }

    private void showTypeView() {
        new FileTypePopupView(this, null,
                new FileTypePopupView.OnTypeClickListener() {
                    @Override
                    public void onItemClick(View view, String type) {
                        // The chosen filter stays in effect for later refreshes and pages; the
                        // list restarts at page 0 in the current mode.
                        mReqFileType = type;
                        if (EmptyUtils.isEmpty(mRootPath)) {
                            getStarList(0);
                        } else {
                            getOneOSFileList(0, curPath);
                        }
                    }
                }).showPopupBottom();
    }

    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        emptyTv = R.string.txt_empty_soucang;
        mEmptyLayout.setEmptyImage(R.drawable.empty_shoucang);
        mEmptyLayout.setEmptyContent(emptyTv);
    }

    private void initAdapter() {
        RecyclerView recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        // The adapter receives references to the two lists rather than copies, which is why the
        // listeners below edit mSelectedList directly and then only redraw.
        mAdapter = new MyStarListAdapter(this, mLoginSession, mFileList, mSelectedList);
        mAdapter.setCheckAble(true);
        recyclerView.setAdapter(mAdapter);
        // 列表Item点击事件
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                MyStarListAdapter fa = getFileAdapter();
                // In select mode a tap toggles membership in mSelectedList. The decision uses the
                // checkbox state before toggle() flips it, and remove relies on OneOSFile
                // equality.
                if (fa.isSelectMode) {
                    CheckBox cbSelect = $(view, R.id.cb_select);
                    OneOSFile path = mFileList.get(position);
                    if (cbSelect.isChecked()) {
                        mSelectedList.remove(path);
                    } else {
                        mSelectedList.add(path);
                    }
                    cbSelect.toggle();
                    updateSelectPosition();
                    fa.notifyDataSetChanged();
                    updateSelectAndManagePanel(false);
                } else {
                    //non-selection mode
                    OneOSFile element = mFileList.get(position);
                    // The first folder opened from the star list becomes mRootPath, which switches
                    // the screen to folder mode; deeper folders only move curPath. For example,
                    // opening "/photos/" sets both to "/photos/", then opening "/photos/trip/"
                    // leaves mRootPath at "/photos/".
                    if (element.isDirectory()) {
                        curPath = element.getPath();
                        if (EmptyUtils.isEmpty(mRootPath)) {
                            mRootPath = curPath;

                        }
                        updateTitle(element.getName());
                        // The reload goes through autoPullToRefresh, which waits 350 ms and also
                        // leaves multi-select mode.
                        autoPullToRefresh();
                        return;
                    } else {
                        isSelectionLastPosition = true;
                        // The whole list, the tapped position and mFileType all go to FileUtils,
                        // not just the tapped file.
                        FileUtils.openOneOSFile(mLoginSession, MyStarActivity.this,
                                position, mFileList, mFileType);
                    }
                }

            }
        });
        //长按
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                MyStarListAdapter fa = getFileAdapter();
                // A long press outside select mode enters it with the pressed item already
                // selected; inside select mode it behaves like a tap.
                if (!fa.isSelectMode) {
                    setMultiModel(true, position);
                    updateSelectAndManagePanel(false);
                } else {
                    CheckBox cbSelect = $(view, R.id.cb_select);
                    OneOSFile path = mFileList.get(position);
                    if (cbSelect.isChecked()) {
                        mSelectedList.remove(path);
                    } else {
                        mSelectedList.add(path);
                    }
                    cbSelect.toggle();
                    updateSelectPosition();
                    fa.notifyDataSetChanged();
                    updateSelectAndManagePanel(false);
                }
                // Runs on both paths so the panel items and the "selected of total" count match
                // the new selection.
                updateSelectView();
                return true;
            }
        });
        //点击内部按钮
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Only acts while the title selection bar is hidden. It opens that bar and adds
                // the item with the inline select button.
                if (view.getId() == R.id.ibtn_select && !mTitleLayout.isSelectView()) {
                    showSelectedView(true);
                    mSelectedList.add(mFileList.get(position));
                    updateSelectView();
                }
            }
        });

    }
    private void updateSelectView() {
        mManagePanel.updateStarItems(
                mFileType, false, true, mSelectedList);
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    /**
     * Sets curPath and mRootPath to the same path, which puts the screen in folder mode. onResume
     * will then list that path instead of the star list.
     */
    public void setFileType(OneOSFileType fileType, String path) {
        mFileType = fileType;
        curPath = path;
        mRootPath = curPath;

    }
    /**
     * Drops one trailing separator, then keeps everything up to and including the last remaining
     * one. For example, "/a/b/" becomes "/a/b" and then "/a/", and "/a/" becomes "/". A path with
     * no separator gives "" because lastIndexOf returns -1. The path must not be null.
     */
    private String getParentPath(String path) {
        //截断目录
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(0, path.lastIndexOf(File.separator) + 1);
    }

    private void backToParentDir(String currentPath) {
        String path = getParentPath(currentPath);
        isSelectionLastPosition = true;
        curPath = path;

        String title;
        // With no root, or an empty path, the title falls back to the star-list name. Otherwise it
        // is the last segment: "/a/b/".split("/") gives "", "a", "b" because trailing empty parts
        // are dropped, so the title is "b".
        if (EmptyUtils.isEmpty(mRootPath) || EmptyUtils.isEmpty(curPath)) {
            title = getResources().getString(R.string.item_type_collect);
        } else {
            title = curPath.split("/")[curPath.split("/").length - 1];
        }
        mTitleLayout.setTitle(title);
        autoPullToRefresh();
    }

    private boolean tryBackToParentDir() {
        // Returns false when the screen is not in folder mode, which tells both callers to finish
        // the activity.
        if (EmptyUtils.isEmpty(curPath) || EmptyUtils.isEmpty(mRootPath)) {
            return false;
        }
        // Leaving the root folder clears mRootPath first. For example, with root and current both
        // "/a/", curPath becomes "/", the title reverts to the star-list name, and the refresh
        // lists stars again.
        if (curPath.equals(mRootPath)) {
            mRootPath = "";
        }
        backToParentDir(curPath);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back unwinds one layer at a time: the title selection bar first, then adapter select
        // mode, then one folder level, and only then closes the screen.
        if (mTitleLayout.isSelectView()) {
            mSelectedList.clear();
            mTitleLayout.showSelectedView(false, true);
        } else if (getFileAdapter().isSelectMode) {
            showSelectAndOperatePanel(false);
        } else {
            if (!tryBackToParentDir()) {
                finish();
            }
        }
    }

    public MyStarListAdapter getFileAdapter() {
        return mAdapter;
    }

    public void autoPullToRefresh() {
        // The delay is posted on a new Handler tied to the calling thread's looper, not on
        // mHandler. Each refresh starts at page 0.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setMultiModel(false, 0);
                if (EmptyUtils.isEmpty(mRootPath)) {
                    getStarList(0);
                } else {
                    getOneOSFileList(0, curPath);
                }
            }
        }, 350);
    }

    /**
     * showSelectedView also sets the adapter's select mode, so the bCheckBox flag decides whether
     * the list stays in select mode after the reload. The empty layout follows the final list
     * size, overriding any earlier visibility set by the callers.
     */
    private void notifyRefreshComplete(boolean bCheckBox) {
        dismissLoading();
        mAdapter.notifyDataSetChanged();

        showSelectedView(bCheckBox);
        if (isSelectionLastPosition) {
            isSelectionLastPosition = false;
        }
        if (mFileList.isEmpty()) {
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 对多选模式的设置
     */
    private boolean setMultiModel(boolean multiSelectMode, int clickedPositon) {
        MyStarListAdapter fa = getFileAdapter();
        // Returns false without changes when the mode is already as requested, or when the current
        // path is the USB disk root (compared case-insensitively).
        if (fa.isSelectMode == multiSelectMode) {
            return false;
        }
        if (!EmptyUtils.isEmpty(curPath) && curPath.equalsIgnoreCase("/sata/usbdisk/")) {
            //in USB disk mode
            return false;
        }
        if (multiSelectMode) {
            //switch to multi select mode
            //change title
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mAdapter.setSelectMode(true);
            // clickedPositon must be a valid index into mFileList. Leaving the mode does not clear
            // mSelectedList.
            mSelectedList.add(mFileList.get(clickedPositon));
            getFileAdapter().notifyDataSetChanged();
        } else {
            showSelectAndOperatePanel(false);
            mAdapter.setSelectMode(false);
            getFileAdapter().notifyDataSetChanged();
        }
        return true;
    }

    public void updateTitle(String folderName) {
        mTitleLayout.setTitle(folderName);
    }

    private void getOneOSFileList(final int page, final String path) {
        // While a token refresh is pending, the request is retried every 2 seconds with the same
        // page and path until the screen is destroyed.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(page, path);
                }
            }, 2 * 1000);
            return;
        }
        // Only the listed file types can be browsed; any other type just hides the loading
        // indicator and sends no request.
        if (!(mFileType == OneOSFileType.ALL || mFileType == OneOSFileType.PRIVATE
                || mFileType == OneOSFileType.PUBLIC
                || mFileType == OneOSFileType.RECYCLE
                || mFileType == OneOSFileType.ARIADOWNLOAD || mFileType == OneOSFileType.USB
                || mFileType == OneOSFileType.SAFEBOX
                || mFileType == OneOSFileType.OWDOWNLOAD)) {
            dismissLoading();
            return;
        }
        // With no path, no request is sent. After 350 ms the current list is redrawn with the
        // selection view turned on.
        if (EmptyUtils.isEmpty(path)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyRefreshComplete(true);
                }
            }, 350);
            return;
        }

        // The session is read again on each call; mUserSettings is only filled if it is still
        // null, and it must be set before the order is read below.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mUserSettings == null) {
            mUserSettings = mLoginSession.getUserSettings();
        }
        OneOSListDirAPI api = new OneOSListDirAPI(mLoginSession, path);
        api.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag, String desc, int total, int allPages,
                                  int curPage, ArrayList<OneOSFile> pathFileList) {
                // The paging state comes from the server response, not from the page that was
                // requested.
                mCurPage = curPage;
                mAllPages = allPages;
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();
                // 回收站路径保持不变
                if (!path.equals("/.recycle/") &&
                        !path.equals("public/.recycle/") &&
                        !path.equals("/sata/download/.recycle/")) {
                    // For any path other than the recycle folders, the path string returned by the
                    // server becomes curPath.
                    curPath = desc;
                }
                // Page 0 replaces the list and clears the selection; later pages append to it.
                if (curPage == 0) {
                    mFileList.clear();
                    mSelectedList.clear();
                }
                if (EmptyUtils.isEmpty(pathFileList)) {
                    emptyTv = R.string.txt_empty_filelist;
                    mEmptyLayout.setEmptyContent(emptyTv);
                } else {
                    mFileList.addAll(pathFileList);
                    // The whole merged list is re-sorted after each append, so items from a new
                    // page can land between earlier items instead of after them.
                    Collections.sort(mFileList, new OneOSFileNameComparator());
                }
                // Select mode survives only when a later page is appended; a page-0 reload always
                // passes false and so leaves select mode.
                boolean bCheckBox = mAdapter.isSelectMode;
                if (curPage == 0) {
                    bCheckBox = false;
                }
                if (bCheckBox) {
                    mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
                }
                notifyRefreshComplete(bCheckBox);
            }

            @RequiresApi(api = 17)
            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                // Connection-refused and unknown-host errors show a dialog whose button opens the
                // device screen. The isDestroyed check, which needs API 17, keeps the dialog from
                // opening on a finished activity.
                if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED || errorNo == HttpErrorNo.ERR_UNABLE_HOST) {
                    if (!isDestroyed()) {
                        new MiDialog.Builder(MyStarActivity.this)
                                .title(R.string.tips)
                                .content(R.string.request_connection_refused)
                                .neutral(R.string.confirm)
                                .onNeutral(new MiDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MiDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                        gotoDeviceActivity(false);
                                    }
                                }).show();
                    }
                } else if (errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                    // A not-logged-in error refreshes the token and retries the same page and path
                    // after two seconds through mHandler.
                    TokenManage.getInstance().refreshToken();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getOneOSFileList(page, path);
                        }
                    }, 2 * 1000);
                } else {
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                }
                // Every failure stops both pull indicators and redraws with the current select
                // mode; the list contents are left as they were.
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();
                notifyRefreshComplete(mAdapter.isSelectMode);
            }
        });
        // The sort order comes from the user's saved setting. This line needs mUserSettings to be
        // non-null.
        api.setOrder(FileOrderType.getType(mUserSettings.getFileOrderType()).toString());
        if ("all".equalsIgnoreCase(mReqFileType)) {
            api.setDirType(true);
        } else {
            api.setDirType(false);
        }
        // Sends the page and filter together; the star API, by contrast, takes the page in its
        // constructor.
        api.list(page, mReqFileType);
    }

    private void showSelectAndOperatePanel(boolean show) {
        if (show) {
            showManageBar(true);
            showSelectBar(true);
        } else {
            showManageBar(false);
            showSelectBar(false);
        }
    }

    private void updateSelectAndManagePanel(boolean selectAllButton) {
        updateManageBar(mFileType, mSelectedList, selectAllButton);
    }

    public void updateManageBar(OneOSFileType fileType, ArrayList<OneOSFile> selectedList, boolean selectAllButton) {
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updateStarItems(fileType, selectAllButton, true, selectedList);
    }

    public void showManageBar(boolean show) {
        if (show) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(true, false);
        }
    }

    public void showSelectBar(boolean show) {
        mTitleLayout.showSelectedView(show, false);
    }

    /**
     * Unlike showSelectAndOperatePanel, this also changes the panel's visibility and the adapter's
     * select mode.
     */
    public void showSelectedView(boolean bShow) {
        if (bShow) {
            mTitleLayout.showSelectedView(true);
            mManagePanel.setVisibility(View.VISIBLE);
            mManagePanel.showPanel(true);
        } else {
            mTitleLayout.showSelectedView(false, false);
            mManagePanel.setVisibility(View.GONE);
            mManagePanel.hidePanel(true, false);
        }
        mAdapter.setSelectMode(bShow);
    }

    /**
     * Unlike the folder listing, this fetches the session fresh, shows a loading dialog on start,
     * and appends pages without sorting.
     */
    private void getStarList(final int page) {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        OneOSListStarAPI api = new OneOSListStarAPI(session, page);
        api.setOnListStarListener(new OneOSListStarAPI.OnListStarListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag, int curPage, int allPages,
                                  ArrayList<OneOSFile> starFiles) {
                dismissLoading();
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();
                mCurPage = curPage;
                mAllPages = allPages;
                if (curPage == 0) {
                    mFileList.clear();
                    mSelectedList.clear();
                }
                if (!EmptyUtils.isEmpty(starFiles)) {
                    mFileList.addAll(starFiles);
                    mEmptyLayout.setVisibility(View.GONE);
                } else {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                }
                if (mAdapter.isSelectMode) {
                    mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
                }
                mAdapter.notifyDataSetChanged();
                // notifyRefreshComplete sets the empty layout again from the total list size. An
                // empty later page therefore does not hide items already loaded.
                notifyRefreshComplete(mAdapter.isSelectMode);
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                dismissLoading();
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                // On failure the list is kept, but select mode is left.
                showSelectedView(false);
            }
        });
        if ("all".equalsIgnoreCase(mReqFileType)) {
            api.setDirType(true);
        } else {
            api.setDirType(false);
        }
        api.list(mReqFileType);
    }

    /**
     * 全选操作
     */
    public void doAll(boolean clique) {
        // Clearing first means doAll(true) selects every loaded item exactly once, and
        // doAll(false) leaves nothing selected.
        if (!EmptyUtils.isEmpty(mSelectedList)) {
            mSelectedList.clear();
        }
        if (clique) {
            mSelectedList.addAll(mFileList);
        }
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
        mAdapter.notifyDataSetChanged();
        updateSelectAndManagePanel(false);
    }

    private void updateSelectPosition() {
        updateManageView();
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    private void updateManageView() {
        updateSelectAndManagePanel(false);
    }


    /**
     * Badge state: uploadCount and downloadCount are recounted on each poll, while
     * otherTransformCount is only changed by the asynchronous task-count callbacks.
     */
    private BadgeView mTransferBadgeView;
    private int uploadCount = 0;
    private int downloadCount = 0;
    private int otherTransformCount = 0;

    private void initTransViews() {

        ImageView uploadIBTN = $(R.id.ibtn_title_upload);
        // 上传标题的BadgeView
        mTransferBadgeView = new BadgeView(this);
        // The badge starts hidden and only appears once a poll finds at least one transfer.
        mTransferBadgeView.setText("0");
        mTransferBadgeView.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
        mTransferBadgeView.setBadgeMargin(0, 0, 0, 0);
        mTransferBadgeView.setTargetView(uploadIBTN);
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.GONE);
    }

    /**
     * Created during activity construction with no looper given, so it is bound to the main
     * thread; badge updates from the poller therefore run on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    refreshTransferList();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private UIThread mThread = null;

    /**
     * A new poller is created only when none exists or the previous one has ended, so repeated
     * resumes do not stack threads.
     */
    private void startRefreshUIThread() {
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    /**
     * Pausing only sets a flag; the loop blocks on the thread's monitor at its next pass until
     * resumeThread notifies it.
     */
    private void pauseRefreshUIThread() {
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    private void resumeRefreshUIThread() {
        if (mThread != null) {
            mThread.resumeThread();
        }
    }

    /**
     * Sets the stop flag, interrupts any sleep or wait, and drops the reference so
     * startRefreshUIThread will create a new thread.
     */
    private void stopRefreshUIThread() {
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    private synchronized void refreshTransferList() {
        OneSpaceService service = MyApplication.getService();
        if (service == null || service.getUploadList() == null) {
            return;
        }

        // The count request is asynchronous, so the total below uses the other-task count from an
        // earlier poll, and the new value shows up on a later one.
        if (Configs.TASK_COUNT_ENABLE) {
            getOtherTaskList();
        }

        downloadCount = service.getDownloadList().size();
        uploadCount = service.getUploadList().size();
        // For example, 60 uploads, 30 downloads and 15 other tasks give 105, which is shown as
        // "99+"; a total of 0 hides the badge.
        final int count = uploadCount + downloadCount + otherTransformCount;
        if (count > 0) {
            if (count > 99) {
                mTransferBadgeView.setText("99+");
            } else {
                mTransferBadgeView.setText(String.valueOf(count));
            }
            mTransferBadgeView.setVisibility(View.VISIBLE);
        } else {
            mTransferBadgeView.setVisibility(View.GONE);
        }
    }

    private void getOtherTaskList() {
        if (mLoginSession == null) {
            return;
        }

        OneOSTaskListAPI api = new OneOSTaskListAPI(mLoginSession);
        api.setOnTaskLisListener(new OneOSTaskListAPI.OnTaskLisListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag, int size, List<OtherTransferElement> list) {
                otherTransformCount = size;
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                otherTransformCount = 0;
            }
        });
        api.getCount(2);
    }

    /**
     * Sends one refresh message, then sleeps two seconds, and repeats until stopped; it never
     * touches views itself.
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        @Override
        public void run() {
            // The stop flag is checked once per pass. An interrupt during the sleep is caught
            // below, and the loop then sees the flag and exits.
            while (!stop) {
                if (pause) {
                    try {
                        // Waits on the thread object itself, the same monitor resumeThread locks
                        // before calling notify.
                        synchronized (this) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    Thread.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) {
                pause = false;
                notify();
            }
        }

        public void pauseThread() {
            pause = true;
        }

        public void stopThread() {
            stop = true;
            interrupt();
        }
    }
}
