/*
 * Shows a paged listing of one remote directory as a list or a three-column grid. The user can
 * open folders and files, go back up, select items for batch actions, change the sort order, view
 * mode and file-type filter, and start a search. Taps, pull gestures and menu choices all lead to
 * getOneOSFileList. Its success callback fills the shared mFileList and mSelectedList that both
 * adapters read, then notifyRefreshComplete redraws the view and switches between the list and the
 * empty view. Selection state is held in the adapters' isSelectMode flags and in mSelectedList,
 * and the parent fragment's manage bar is refreshed after each change. While the fragment is
 * resumed, a background thread asks the main thread every 2000 ms to recount transfers into a
 * badge on a title button.
 */
package com.lenovo.smartpan.ui.main.cloud;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Configs;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.dao.UserSettingDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.OneOSFileBaseAdapter;
import com.lenovo.smartpan.model.adapter.OneOSFileGridNewAdapter;
import com.lenovo.smartpan.model.adapter.OneOSFileListAdapter;
import com.lenovo.smartpan.model.adapter.OneOSFileListNewAdapter;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDirAPI;
import com.lenovo.smartpan.model.oneos.api.taskmanage.OneOSTaskListAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.FileOrderType;
import com.lenovo.smartpan.model.oneos.bean.FileViewerType;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.transfer.OtherTransferElement;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.MainActivity;
import com.lenovo.smartpan.ui.main.HomeFragment;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.BadgeView;
import com.lenovo.smartpan.widget.ClearEditText;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.FileTypePopupView;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.popmenu.DropPopMenu;
import com.lenovo.smartpan.widget.popmenu.MenuItem;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;
import com.ybao.pullrefreshview.layout.PullRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * mFileList, mSelectedList, curPath, mFileType, mUserSettings, mLoginSession, mOrderType,
 * isListShown and mMainActivity are not declared here, so they come from BaseCloudFragment or its
 * parents. Both adapters and every method below read and write those same objects.
 */
public class CloudDirFragment extends BaseCloudFragment {
    private static final String TAG = "CloudDirFragment";

    private View mRootView;

    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private EmptyLayout mEmptyLayout;
    private TitleBackLayout mTitleLayout;
    private BadgeView mTransferBadgeView;
    private ImageView mTransferBtn;
    private RecyclerView mRecyclerView;

    /**
     * Filter sent with every list request, including later pages. The value "all", in any letter
     * case, also makes the request ask for directories through setDirType(true). Any other value
     * is set from the type popup in showTypeView.
     */
    private String mReqFileType = "all";
    /**
     * mPage holds the last page index the server reported and mPages the total page count. Both
     * are written only in the list success callback and read by the load-more footer.
     */
    private int mPage = 0;
    private int mPages = 0;
    /**
     * The back-stop directory used for the ALL type. setFileType sets it, and the first folder tap
     * fills it only if it is still empty.
     */
    private String mRootPath;
    /**
     * Menu highlight state. The sort id is 1 for name, 2 for size and 3 for time, and the view
     * value is 0 for list and 1 for grid. Both are recomputed from the user settings each time the
     * menu opens.
     */
    private int selectedSortId;
    private int selectedFileShow;

    private OneOSFileListNewAdapter mListAdapter;
    private OneOSFileGridNewAdapter mGridAdapter;


    /**
     * Shared by both adapters. In select mode a tap toggles the row's selection. Otherwise a
     * directory becomes curPath and is loaded after a delay, and a file is opened by FileUtils
     * with the whole list and its position.
     */
    private BaseQuickAdapter.OnItemClickListener mFileItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            // Only the visible adapter's flag is consulted. setMultiModel keeps both flags equal,
            // but showSelectAndOperatePanel changes only the visible one.
            if (isListShown ? mListAdapter.isSelectMode : mGridAdapter.isSelectMode) {
                CheckBox checkBox = mMainActivity.$(view, R.id.cb_select);
                OneOSFile osFile = mFileList.get(position);
                // The direction of the change is decided by the checkbox state before it is
                // toggled, not by whether the file is already in mSelectedList. A checked box
                // means the file is removed.
                if (checkBox.isChecked()) {//select to uncheck
                    mSelectedList.remove(osFile);
                } else {//unselect to select
                    mSelectedList.add(osFile);
                }
                checkBox.toggle();

                // updateSelectPosition refreshes the title count and the manage bar. Both adapters
                // are redrawn because they render the same two lists, so switching views later
                // shows the same marks.
                updateSelectPosition();
                mListAdapter.notifyDataSetChanged();
                mGridAdapter.notifyDataSetChanged();

                updateSelectAndManagePanel(false);
            } else {
                OneOSFile osFile = mFileList.get(position);
                if (osFile.isDirectory()) {
                    curPath = osFile.getPath();
                    // Filled only when empty, so in the ALL type the first folder entered becomes
                    // the level where backing up stops.
                    if (EmptyUtils.isEmpty(mRootPath)) {
                        mRootPath = curPath;
                    }
                    updateTitle(osFile.getName());
                    // Loads page 0 of the new curPath after 350 ms. The title is already set to
                    // the folder name before the list arrives.
                    autoPullToRefresh();
                } else {
                    isSelectionLastPosition = true;
                    FileUtils.openOneOSFile(mLoginSession, mMainActivity, position,
                            mFileList, mFileType);
                }
            }
        }
    };


    /**
     * A long press outside select mode enters select mode with the pressed item already selected.
     * Inside select mode it toggles the item the same way a tap does. It returns true on every
     * path to report the event as handled.
     */
    private BaseQuickAdapter.OnItemLongClickListener mFileItemLongClickListener = new BaseQuickAdapter.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
            if (isListShown ? !mListAdapter.isSelectMode
                    : !mGridAdapter.isSelectMode) {
                // setMultiModel adds mFileList.get(position) to the selection, so position must be
                // a valid index into the current list.
                setMultiModel(true, position);
                updateSelectAndManagePanel(false);
            } else {
                CheckBox checkBox = mMainActivity.$(view, R.id.cb_select);
                OneOSFile osFile = mFileList.get(position);
                if (checkBox.isChecked()) {//select to uncheck
                    mSelectedList.remove(osFile);
                } else {//unselect to select
                    mSelectedList.add(osFile);
                }
                checkBox.toggle();

                updateSelectPosition();
                mListAdapter.notifyDataSetChanged();
                mGridAdapter.notifyDataSetChanged();

                updateSelectAndManagePanel(false);
            }
            // Refreshes the "selected of total" count in the title on both branches.
            updateSelectView();
            return true;
        }
    };

    /**
     * Only the ibtn_select child reacts. In select mode it toggles the item, and otherwise it
     * enters select mode with that item selected. Both branches then refresh the count and the
     * manage bar.
     */
    private BaseQuickAdapter.OnItemChildClickListener mFileItemChildClickListener = new BaseQuickAdapter.OnItemChildClickListener() {
        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            if (view.getId() == R.id.ibtn_select) {
                if (isListShown ? mListAdapter.isSelectMode
                        : mGridAdapter.isSelectMode) {
                    CheckBox checkBox = mMainActivity.$(view, R.id.cb_select);
                    OneOSFile osFile = mFileList.get(position);
                    if (checkBox.isChecked()) {//select to uncheck
                        mSelectedList.remove(osFile);
                    } else {//unselect to select
                        mSelectedList.add(osFile);
                    }
                    checkBox.toggle();

                    updateSelectPosition();
                    mListAdapter.notifyDataSetChanged();
                    mGridAdapter.notifyDataSetChanged();
                } else {
                    setMultiModel(true, position);
                }
                updateSelectView();
                updateSelectAndManagePanel(false);
            }
        }
    };

    /**
     * Receives button presses from the parent's manage bar. MORE opens the detail part of the bar,
     * BACK closes it, and every other action runs OneOSFileManage on the chosen files. An empty or
     * null file list only shows a toast.
     */
    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {

        @Override
        public void onClick(View view, ArrayList<?> files, final FileManageAction action) {
            if (EmptyUtils.isEmpty(files)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {
                isSelectionLastPosition = true;
                OneOSFileManage mFileManage = new OneOSFileManage(mMainActivity, mLoginSession,
                        mTitleLayout, new OneOSFileManage.OnManageCallback() {
                    @Override
                    public void onComplete(boolean isSuccess, String reason) {
                        // ATTR is the one action that does not reload page 0 on completion. Every
                        // other action reloads whether it succeeded or not.
                        if (!action.equals(FileManageAction.ATTR)) {
                            autoPullToRefresh();
                        }
                    }
                });
                if (action.equals(FileManageAction.MORE)) {
                    updateSelectAndManagePanel(true);
                } else if (action.equals(FileManageAction.BACK)) {
                    updateSelectAndManagePanel(false);
                } else {
                    // The cast assumes the bar hands back the OneOSFile objects taken from
                    // mSelectedList through updateSelectAndManagePanel.
                    mFileManage.manage(mFileType, action, (ArrayList<OneOSFile>) files);
                }
            }
        }

        @Override
        public void onDismiss() {

        }
    };

    /**
     * Summed into the transfer badge. uploadCount and downloadCount are read from the service on
     * each poll. otherTransformCount is written by the task-list callback.
     */
    private int uploadCount = 0;
    private int downloadCount = 0;
    private int otherTransformCount = 0;
    /**
     * 记录刷新传输列表的线程
     */
    private UIThread mThread = null;
    /**
     * Carries the 2000 ms retry posts of getOneOSFileList. onDestroy clears only this handler. The
     * 350 ms posts made through new Handler objects in autoPullToRefresh and getOneOSFileList are
     * not cleared.
     */
    private final Handler mHandler = new Handler();
    /**
     * 用于刷新传输列表UI
     */
    private static final int MSG_REFRESH_UI = 10;

    /**
     * 消息处理器
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each MSG_REFRESH_UI sent by UIThread arrives here on the thread that created the
            // handler. That lets refreshTransferList change the badge view from outside the
            // polling thread.
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    refreshTransferList();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Set by the last sort/view menu choice. When true the choice changes the sort order and
     * reloads page 0. When false it only switches between list and grid.
     */
    private boolean isClickOrder = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The calls below run in a fixed order. initView reads mMainActivity, mRootView and
        // mParentFragment, so those are assigned first.
        View rootView = inflater.inflate(R.layout.fragment_nav_cloud_dir, container, false);
        initLoginSession();
        mMainActivity = (MainActivity) getActivity();
        mRootView = rootView;
        mParentFragment = (BaseNavFileFragment) getParentFragment();
        initView();
        initTransViews();
        // With no user settings, the method returns null instead of the inflated layout, after
        // every view has been set up.
        if (mUserSettings == null) return null;
        // initAdapter inside initView has already attached an adapter using the earlier
        // isListShown value. switchViewer attaches the correct one now that the stored setting has
        // been read.
        isListShown = FileViewerType.isList(mUserSettings.getFileViewerType());
        switchViewer(isListShown);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is loaded or polled unless the parent HomeFragment reports that file views are
        // shown. The list is fetched only when mFileList is empty, so returning to this screen
        // keeps the pages already loaded.
        if (((HomeFragment) getParentFragment()).showFileViews) {
            if (mFileList.isEmpty()) {
                mMainActivity.showLoading(R.string.loading, true);
                getOneOSFileList(0, curPath);
            }

            // SAFEBOX screens get no transfer polling thread.
            if (mFileType != OneOSFileType.SAFEBOX) {
                startRefreshUIThread();
            }
        }

        // getFileAdapter builds a new OneOSFileListAdapter on each call. This check therefore
        // reads the multi-choose state of that fresh adapter, not of the two adapters in use.
        if (!getFileAdapter().isMultiChooseModel()) {
            mSelectedList.clear();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen always ends select mode and stops polling. onResume starts a fresh
        // thread because stopRefreshUIThread clears mThread.
        setMultiModel(false, 0);
        stopRefreshUIThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }


    /**
     * Looks up the refresh layout, the pull header and footer, and the sort button, then builds
     * the title, empty view, adapters and search box. initTitleLayout, initEmptyLayout and
     * showSearchLayout read mFileType and curPath as they are at this moment. showSearchLayout
     * calls mFileType.equals, so mFileType must not be null here.
     */
    private void initView() {
        RelativeLayout relativeLayout = mMainActivity.$(mRootView, R.id.layout_search);
        relativeLayout.setVisibility(View.VISIBLE);
        mPullRefreshLayout = mMainActivity.$(mRootView, R.id.layout_recycler_view, 0);
        mRefreshHeaderView = mMainActivity.$(mRootView, R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(final BaseHeaderView headerView) {
                // After a 300 ms delay, a pull-down leaves select mode and reloads page 0 of the
                // current path. That replaces mFileList and clears the selection in the success
                // callback.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMultiModel(false, 0);
                        getOneOSFileList(0, curPath);
                    }
                }, 300);
            }
        });

        mRefreshFooterView = mMainActivity.$(mRootView, R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(final BaseFooterView footerView) {
                footerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Pages are counted from zero. With mPages = 3, pages 0, 1 and 2 load and
                        // the footer shows "all loaded" once mPage is 2. The next page is
                        // requested and mPage is then set to the page number the server
                        // returns.
                        if (mPage < (mPages - 1)) {
                            getOneOSFileList(mPage + 1, curPath);
                        } else {
                            ToastHelper.showToast(R.string.all_loaded);
                            mRefreshFooterView.stopLoad();
                        }
                    }
                }, 300);
            }
        });
        // The sort button opens the combined sort and view-mode menu anchored to itself.
        ImageView sortImage = mMainActivity.$(mRootView, R.id.ibtn_sort, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewOrderPopView(v);
            }
        });
        initTitleLayout();
        initEmptyLayout();
        initAdapter();
        showSearchLayout();
    }

    private void initTitleLayout() {

        mTitleLayout = mMainActivity.$(mRootView, R.id.cloud_title);

        // Back first tries to move up one directory. Only at the top level for the type does it
        // ask HomeFragment to return home.
        mTitleLayout.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tryBackToParentDir()) {
                    ((HomeFragment) getParentFragment()).backToHome(true);
                }
            }
        });
        mTitleLayout.setLeftTextVisible(false);
        mTitleLayout.setUploadBtnVisible(View.VISIBLE);
        mTitleLayout.setTransBtnVisible(View.VISIBLE);
        mTitleLayout.setTransButtonRes(R.drawable.nav_right_classification);
        mTitleLayout.setUploadButtonRes(R.drawable.nav_right_switch);
        mTitleLayout.setTitle(OneOSFileType.getTypeName(mFileType));
        // The button set up as the transfer button opens the file-type filter popup. The one set
        // up as the upload button opens the transfer screen.
        mTitleLayout.addTransClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypeView();
            }
        });
        mTitleLayout.addUploadClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainActivity.gotoTransActivity();
            }
        });
        // "Select all" fills mSelectedList with every loaded file and clearing empties it.
        // Dismissing the select view clears the selection and leaves the select panel.
        mTitleLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isSelectAll) {
                doAll(isSelectAll);
            }

            @Override
            public void onDismiss() {
                doAll(false);
                showSelectAndOperatePanel(false);
            }
        });
    }

    /**
     * Picks the empty-state picture and text from mFileType and curPath. PRIVATE shows its own
     * text only at "/". PUBLIC always uses the public picture but its own text only at "public/".
     * Other types keep the generic pair. The success callback calls it again for empty pages, so
     * the text follows the folder being shown.
     */
    private void initEmptyLayout() {
        mEmptyLayout = mMainActivity.$(mRootView, R.id.layout_empty, View.GONE);
        int emptyId = R.drawable.empty_filelist;
        int titleId = R.string.txt_empty_filelist;
        if (mFileType == OneOSFileType.PRIVATE) {//私有文件夹空
            if (!EmptyUtils.isEmpty(curPath)) {
                if (curPath.equals("/")) {
                    titleId = R.string.txt_empty_private;
                }
            }
        } else if (mFileType == OneOSFileType.PUBLIC) {//公共文件夹空
            emptyId = R.drawable.empty_public;
            if (!EmptyUtils.isEmpty(curPath)) {
                if (curPath.equals("public/")) {
                    titleId = R.string.txt_empty_public;
                }
            }
        }
        mEmptyLayout.setEmptyImage(emptyId);
        mEmptyLayout.setEmptyContent(titleId);
    }

    /**
     * Both adapters are built on the same mFileList and mSelectedList objects and share the three
     * listeners. Only one of them is attached at a time. Only the list adapter is marked
     * checkable.
     */
    private void initAdapter() {
        mListAdapter = new OneOSFileListNewAdapter(mMainActivity, mLoginSession, mFileList, mSelectedList);
        mListAdapter.setCheckAble(true);
        mListAdapter.setOnItemClickListener(mFileItemClickListener);
        mListAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        mListAdapter.setOnItemChildClickListener(mFileItemChildClickListener);
        mGridAdapter = new OneOSFileGridNewAdapter(mMainActivity, mLoginSession, mFileList, mSelectedList);
        mGridAdapter.setOnItemClickListener(mFileItemClickListener);
        mGridAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        mGridAdapter.setOnItemChildClickListener(mFileItemChildClickListener);
        mRecyclerView = mMainActivity.$(mRootView, R.id.recycler_view);

        if (isListShown) {
            mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(mMainActivity));
            mRecyclerView.setAdapter(mListAdapter);
        } else {
            // The grid always uses three columns.
            mRecyclerView.setLayoutManager(new GridLayoutManager(mMainActivity, 3));
            mRecyclerView.setAdapter(mGridAdapter);
        }
    }

    /**
     * Refreshes the manage bar and then the title count. updateSelectView below refreshes only the
     * count.
     */
    private void updateSelectPosition() {
        updateSelectAndManagePanel(false);
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    private void updateSelectView() {
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    /**
     * 切换显示方式
     *
     * @param isList
     */
    private void switchViewer(boolean isList) {
        // A new layout manager is created on every switch. isListShown is not changed here; the
        // callers set it.
        if (isList) {
            mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(mMainActivity));
            mRecyclerView.setAdapter(mListAdapter);
            mListAdapter.notifyDataSetChanged();
        } else {
            mRecyclerView.setLayoutManager(new GridLayoutManager(mMainActivity, 3));
            mRecyclerView.setAdapter(mGridAdapter);
            mGridAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void setFileType(OneOSFileType type, String path) {
        // Also resets mRootPath, so the ALL-type back-stop becomes this new starting path.
        mFileType = type;
        curPath = path;
        mRootPath = curPath;
    }

    /**
     * Drops one trailing separator and then cuts just after the last remaining one, so the result
     * keeps its trailing slash. For example, "/photos/trip/" becomes "/photos/trip", its last "/"
     * is at index 7, and substring(0, 8) gives "/photos/". A path with no separator left, such as
     * "/" after trimming, gives "".
     */
    private String getParentPath(String path) {
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(0, path.lastIndexOf(File.separator) + 1);
    }

    /**
     * 回退到上一级目录
     *
     * @param path 当前路径
     */
    private void backToParentDir(String path) {
        // The title is the type name at the private or public root. Otherwise it is the last path
        // part: "/photos/".split("/") gives ["", "photos"], so the title is "photos". The list is
        // then reloaded after 350 ms.
        String parentPath = getParentPath(path);
        isSelectionLastPosition = true;
        curPath = parentPath;
        String title;
        if (curPath.equals("/")) {
            title = getResources().getString(R.string.item_type_private);
        } else if (curPath.equals("public/")) {
            title = getResources().getString(R.string.item_type_public);
        } else {
            String[] array = curPath.split("/");
            title = array[array.length - 1];
        }
        mTitleLayout.setTitle(title);
        autoPullToRefresh();
    }

    /**
     * 尝试回退到上一级目录
     */
    private boolean tryBackToParentDir() {
        // Returns true only when it has moved up. PRIVATE stops at "/", PUBLIC stops at "public/",
        // and ALL stops at mRootPath. Every other type, and an empty curPath, returns false so the
        // caller can handle back itself.
        if (EmptyUtils.isEmpty(curPath)) {
            return false;
        } else {
            if (mFileType == OneOSFileType.PRIVATE && !curPath.equals("/")) {
                backToParentDir(curPath);
                return true;
            } else if (mFileType == OneOSFileType.PUBLIC && !curPath.equals("public/")) {
                backToParentDir(curPath);
                return true;
            } else {
                if (mFileType == OneOSFileType.ALL && !curPath.equals(mRootPath)) {
                    backToParentDir(curPath);
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // In select mode, back leaves select mode and clears the selection, and reports the press
        // as handled. Otherwise back moves up a directory when possible.
        if (isListShown ? mListAdapter.isSelectMode
                : mGridAdapter.isSelectMode) {
            showSelectAndOperatePanel(false);
            mSelectedList.clear();
            return true;
        }
        return tryBackToParentDir();
    }

    @Override
    public OneOSFileBaseAdapter getFileAdapter() {
        // Returns a new list adapter on the shared lists on every call, with a click listener that
        // does nothing.
        return new OneOSFileListAdapter(mMainActivity, mFileList, mSelectedList,
                new OneOSFileBaseAdapter.OnMultiChooseClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                }, mLoginSession);
    }

    public void autoPullToRefresh() {
        // After 350 ms, curPath is read at run time, so a change made during the delay is the path
        // that gets loaded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getOneOSFileList(0, curPath);
            }
        }, 350);
    }

    /**
     * Ends every loading indicator, then sets select mode on the visible adapter through
     * showSelectAndOperatePanel. isListShown is re-read from the stored settings before redrawing.
     * Without settings both adapters are redrawn and the empty/list visibility is left as it was.
     */
    private void notifyRefreshComplete(boolean isSelectMode) {
        mMainActivity.dismissLoading();
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();

        showSelectAndOperatePanel(isSelectMode);
        if (mUserSettings == null) {
            mListAdapter.notifyDataSetChanged();
            mGridAdapter.notifyDataSetChanged();
            return;
        }
        isListShown = FileViewerType.isList(mUserSettings.getFileViewerType());
        if (isListShown) {
            mListAdapter.notifyDataSetChanged();
        } else {
            mGridAdapter.notifyDataSetChanged();
        }
        // An empty list hides the pull-refresh layout entirely and shows the empty view in its
        // place.
        if (mFileList.isEmpty()) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always clears first, so select-all never adds a file twice. Deselect-all leaves the
     * selection empty. Only the visible adapter is redrawn before the manage bar is refreshed.
     */
    public void doAll(boolean isSelectAll) {
        //清空已选内容
        mSelectedList.clear();
        if (isSelectAll) {
            mSelectedList.addAll(mFileList);
        }
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
        if (isListShown) {
            mListAdapter.notifyDataSetChanged();
        } else {
            mGridAdapter.notifyDataSetChanged();
        }
        updateSelectAndManagePanel(false);
    }

    /**
     * 控制标题栏显示
     *
     * @param isSelected
     */
    private void showSelectAndOperatePanel(boolean isSelected) {
        // The parent's manage bar and the title's selected view follow the flag. Only the visible
        // adapter's select mode is changed here, unlike setMultiModel, which sets both.
        mParentFragment.showManageBar(isSelected);
        if (isSelected) {
            mTitleLayout.showSelectedView(true);
        } else {
            mTitleLayout.showSelectedView(false, false);
        }
        if (isListShown) {
            mListAdapter.setSelectMode(isSelected);
        } else {
            mGridAdapter.setSelectMode(isSelected);
        }
    }

    /**
     * 控制全选浮层和操作浮层显示
     * isDetail 是否是多选详情的底部的展开
     */
    private void updateSelectAndManagePanel(boolean isDetail) {
        // Hands the live mSelectedList and this fragment's listener to the parent. The listener's
        // onClick then receives the files back.
        mParentFragment.updateManageBar(mFileType, mSelectedList, isDetail, mFileManageListener);
    }

    /**
     * Returns false without changing anything when the visible adapter is already in the requested
     * mode, and true otherwise. Entering select mode adds the item at position to mSelectedList.
     * Leaving it does not clear mSelectedList and ignores position, which is why onPause can pass
     * 0.
     */
    private boolean setMultiModel(boolean isSelected, int position) {
        if ((isListShown ? mListAdapter.isSelectMode
                : mGridAdapter.isSelectMode) == isSelected) {
            return false;
        } else {
            if (!isSelected) {
                showSelectAndOperatePanel(false);
                mListAdapter.setSelectMode(false);
                mGridAdapter.setSelectMode(false);
                mListAdapter.notifyDataSetChanged();
                mGridAdapter.notifyDataSetChanged();
            } else {
                updateSelectAndManagePanel(false);
                showSelectAndOperatePanel(true);
                mListAdapter.setSelectMode(true);
                mGridAdapter.setSelectMode(true);
                mSelectedList.add(mFileList.get(position));
                mListAdapter.notifyDataSetChanged();
                mGridAdapter.notifyDataSetChanged();
                return true;
            }
        }
        return true;
    }

    public void updateTitle(String title) {
        mTitleLayout.setTitle(title);
    }

    /**
     * 获取获取文件列表
     *
     * @param page     请求第几页
     * @param dirPaths 请求路径
     */

    private void getOneOSFileList(final int page, final String dirPaths) {
        // While the activity reports that the token needs refreshing, the request is retried every
        // 2000 ms with the same page and path until the screen is destroyed, and nothing is sent
        // until that check passes.
        if (mMainActivity.isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(page, dirPaths);
                }
            }, 2000);
        } else if (mFileType == OneOSFileType.ALL || mFileType == OneOSFileType.PRIVATE
                || mFileType == OneOSFileType.PUBLIC || mFileType == OneOSFileType.RECYCLE
                || mFileType == OneOSFileType.ARIADOWNLOAD || mFileType == OneOSFileType.USB
                || mFileType == OneOSFileType.OWDOWNLOAD) {
            // With no path there is no request. After 350 ms the refresh is completed with select
            // mode off, so spinners and the pull indicators still stop.
            if (EmptyUtils.isEmpty(dirPaths)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyRefreshComplete(false);
                    }
                }, 350);
                return;
            }
            // The session is read again for each request. Settings are loaded from it only if none
            // are held yet, because the order type is read from them below.
            mLoginSession = LoginManage.getInstance().getLoginSession();
            if (mUserSettings == null) {
                mUserSettings = mLoginSession.getUserSettings();
            }
            OneOSListDirAPI api;
            ArrayList<String> recyclePathLists = new ArrayList<>();
            // Asking for any of the three recycle folders lists all three together through one API
            // call with a path list.
            if (dirPaths.equals("/.recycle/") || dirPaths.equals("public/.recycle/")
                    || dirPaths.equals("/sata/download/.recycle/")) {
                recyclePathLists.add("/.recycle/");
                recyclePathLists.add("public/.recycle/");
                recyclePathLists.add("/sata/download/.recycle/");
                api = new OneOSListDirAPI(mLoginSession, recyclePathLists);
            } else {
                api = new OneOSListDirAPI(mLoginSession, dirPaths);
            }
            api.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
                @Override
                public void onStart(String baseUrl) {
                    mMainActivity.showLoading(R.string.loading, true);
                }

                @Override
                public void onSuccess(String baseUrl, String path, int total, int pages,
                                      int current, ArrayList<OneOSFile> pageList) {
                    // The server's page index and page count drive the load-more footer. They are
                    // stored before the page is merged.
                    mPage = current;
                    mPages = pages;
                    mMainActivity.dismissLoading();
                    // For a normal listing, curPath takes the path the server reports. For a
                    // recycle listing it keeps the requested path, since three folders were listed
                    // at once.
                    if (!dirPaths.equals("/.recycle/") && !dirPaths.equals("public/.recycle/")
                            && !dirPaths.equals("/sata/download/.recycle/")) {
                        curPath = path;
                    }
                    boolean isSelectMode;
                    // Page 0 replaces the list and clears every selection, and later pages are
                    // appended. An empty page only refreshes the empty-state text for the new
                    // curPath.
                    if (current == 0) {
                        mFileList.clear();
                        mSelectedList.clear();
                    }
                    if (EmptyUtils.isEmpty(pageList)) {
                        initEmptyLayout();
                    } else {
                        mFileList.addAll(pageList);
                    }
                    if (isListShown) {
                        isSelectMode = mListAdapter.isSelectMode;
                    } else {
                        isSelectMode = mGridAdapter.isSelectMode;
                    }

                    // Page 0 always ends select mode, because its selection was just cleared.
                    if (current == 0)
                        isSelectMode = false;

                    if (isSelectMode) {
                        mTitleLayout.updateCount(mFileList.size(),
                                mSelectedList.size());
                    }

                    notifyRefreshComplete(isSelectMode);
                }

                @Override
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                public void onFailure(String baseUrl, int errorNo, String errorMsg) {
                    mMainActivity.dismissLoading();
                    if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED || errorNo == HttpErrorNo.ERR_UNABLE_HOST) {
                        if (!mMainActivity.isDestroyed()) {
                            new MiDialog.Builder(mMainActivity)
                                    .title(R.string.tips)
                                    .content(R.string.request_connection_refused)
                                    .neutral(R.string.confirm)
                                    .onNeutral(new MiDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MiDialog dialog, DialogAction which) {
                                            dialog.dismiss();
                                            mMainActivity.gotoDeviceActivity(false);
                                        }
                                    }).show();
                        }
                    } else if (errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                        //重新刷新token
                        TokenManage.getInstance().refreshToken();
                        mHandler.postDelayed(new Runnable() {//过两秒重新请求
                            @Override
                            public void run() {
                                getOneOSFileList(page, dirPaths);
                            }
                        }, 2000);
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, errorMsg));
                    }
                    notifyRefreshComplete(false);
                }

            });
            // The stored sort setting is sent with each request, and mOrderType is updated to
            // match it. The sort menu reads mOrderType to decide whether a choice flips direction.
            mOrderType = FileOrderType.getType(mUserSettings.getFileOrderType());
            api.setOrder(mOrderType.toString());
            if (mReqFileType.equalsIgnoreCase("all")) {
                api.setDirType(true);
            } else {
                api.setDirType(false);
            }
            // Requests the given page with the current type filter. The results come back through
            // the listener above.
            api.list(page, mReqFileType);
        } else {
            // Types outside the listed set, such as SAFEBOX, send no request and only hide the
            // loading dialog.
            mMainActivity.dismissLoading();
        }
    }

    private void showSearchLayout() {
        // Tapping the search box opens SearchActivity with the current type and curPath as extras,
        // so the search covers the folder being viewed. Only PRIVATE and PUBLIC get their own hint
        // text.
        ClearEditText search = mMainActivity.$(mRootView, R.id.search_edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent baseIntent = new Intent(mMainActivity, SearchActivity.class);
                baseIntent.putExtra("mFileType", mFileType);
                baseIntent.putExtra("mSearchPath", curPath);
                startActivity(baseIntent);
            }
        });
        if (mFileType.equals(OneOSFileType.PRIVATE)) {
            search.setHint(R.string.hint_search_private);
        } else if (mFileType.equals(OneOSFileType.PUBLIC)) {
            search.setHint(R.string.hint_search_public);
        }
    }


    /***    传输中心相关代码   **/

    private void initTransViews() {
        // The badge is attached to the upload-slot button for PRIVATE and PUBLIC, and to the
        // transfer-slot button for other types. It starts hidden with "0" until the first poll.
        if (mFileType == OneOSFileType.PRIVATE || mFileType == OneOSFileType.PUBLIC) {
            mTransferBtn = mMainActivity.$(mRootView, R.id.ibtn_title_upload);
        } else {
            mTransferBtn = mMainActivity.$(mRootView, R.id.ibtn_title_trans);
        }
        mTransferBadgeView = new BadgeView(getActivity());
        mTransferBadgeView.setText("0");
        mTransferBadgeView.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
        mTransferBadgeView.setBadgeMargin(0, 0, 0, 0);
        mTransferBadgeView.setTargetView(mTransferBtn);
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.GONE);
    }


    /**
     * 启动刷新传输列表的线程
     */
    private void startRefreshUIThread() {
        // A new thread is started only when none exists or the old one has ended.
        // stopRefreshUIThread clears mThread, so each resume gets a fresh thread.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    /**
     * 暂停刷新传输列表的线程
     */
    private void pauseRefreshUIThread() {
        // Only sets the flag. The thread blocks at the start of its next loop pass, after its
        // current 2000 ms sleep.
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    /**
     * 恢复刷新传输列表的线程
     */
    private void resumeRefreshUIThread() {
        // Clears the flag and wakes the waiting thread under the thread's own lock, as wait/notify
        // require.
        if (mThread != null) {
            mThread.resumeThread();
        }
    }

    /**
     * 停止刷新传输列表的线程
     */
    private void stopRefreshUIThread() {
        if (mThread != null) {
            // The interrupt cuts short a sleep or a wait. The loop exits the next time it checks
            // stop. The reference is then dropped so a later start creates a new thread.
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * Polling loop. Each pass waits while paused, posts one MSG_REFRESH_UI to the main-thread
     * handler, and then sleeps 2000 ms. Exceptions, including interrupts, are printed and the loop
     * continues until stop is set.
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        @Override
        public void run() {
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            // 调用wait()方法使线程暂停执行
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

        /**
         * 恢复线程的执行
         */
        public void resumeThread() {
            synchronized (this) {
                pause = false;
                // 当前线程被唤醒
                notify();
            }
        }

        /**
         * 暂停线程的执行
         */
        public void pauseThread() {
            pause = true;
        }

        /**
         * 停止线程
         */
        public void stopThread() {
            stop = true;
            // 先让当前线程离开暂停状态否则新开启的线程进入就绪状态。
            this.interrupt();
        }
    }

    /**
     * Runs on the main thread through handler. With no service or no upload list the badge is left
     * unchanged. The sum is capped in its text: 3 uploads, 1 download and 120 other tasks give
     * 124, which shows "99+". A sum of 0 hides the badge.
     */
    private synchronized void refreshTransferList() {
        OneSpaceService service = MyApplication.getService();
        if (service == null) {
            return;
        }
        //同步部分
        if (service.getUploadList() == null) return;
        if (Configs.TASK_COUNT_ENABLE) {
            // Starts a count request whose callback sets otherTransformCount. The sum below uses
            // whatever value that field holds at this moment.
            getOtherTaskList();
        }
        downloadCount = service.getDownloadList().size();
        uploadCount = service.getUploadList().size();
        int sum = uploadCount + downloadCount + otherTransformCount;
        if (sum > 0) {
            if (sum > 99) {
                mTransferBadgeView.setText("99+");
            } else {
                mTransferBadgeView.setText(String.valueOf(sum));
            }
            mTransferBadgeView.setVisibility(View.VISIBLE);
        } else {
            mTransferBadgeView.setVisibility(View.GONE);
        }
    }

    private void getOtherTaskList() {
        // Without a session the request is skipped and the other-task count keeps its last value.
        // A failure resets it to 0.
        if (mLoginSession == null) return;
        OneOSTaskListAPI api = new OneOSTaskListAPI(mLoginSession);
        api.setOnTaskLisListener(new OneOSTaskListAPI.OnTaskLisListener() {
            @Override
            public void onSuccess(String baseUrl, int total, List<OtherTransferElement> otherTransferElements) {
                otherTransformCount = total;
            }

            @Override
            public void onFailure(String baseUrl, int errorNo, String errorMsg) {
                otherTransformCount = 0;
            }

            @Override
            public void onStart(String baseUrl) {
            }
        });
        api.getCount(2);
    }


    //选择器相关
    private void showTypeView() {
        // The chosen type becomes the request filter and page 0 of the current path is reloaded.
        // The filter stays in effect for later refreshes and paging.
        FileTypePopupView fileTypePopupView = new FileTypePopupView(mMainActivity, null, new FileTypePopupView.OnTypeClickListener() {
            @Override
            public void onItemClick(View view, String type) {
                mReqFileType = type;

                getOneOSFileList(0, curPath);
            }
        });
        fileTypePopupView.showPopupBottom();
    }

    //列表视图排序
    private void showNewOrderPopView(View anchor) {
        // Maps the stored order code to a menu group: codes 0 and 1 give name, 4 and 5 give size,
        // and 2 and 3 give time. Any other code keeps the previous selectedSortId. The current
        // group and view mode are drawn in the main color and marked selected.
        if (mUserSettings.getFileOrderType() == 0 || mUserSettings.getFileOrderType() == 1) {
            selectedSortId = 1;
        } else if (mUserSettings.getFileOrderType() == 4 || mUserSettings.getFileOrderType() == 5) {
            selectedSortId = 2;
        } else if (mUserSettings.getFileOrderType() == 2 || mUserSettings.getFileOrderType() == 3) {
            selectedSortId = 3;
        }
        selectedFileShow = mUserSettings.getFileViewerType();

        List<MenuItem> menuList = new ArrayList<>();
        if (selectedSortId == 1) {
            menuList.add(new MenuItem(R.drawable.icon_sort_name_s, 1, getString(R.string.title_cmd_name_sort), getResources().getColor(R.color.main_color), true, false));
        } else {
            menuList.add(new MenuItem(R.drawable.icon_sort_name, 1, getString(R.string.title_cmd_name_sort), getResources().getColor(R.color.text_main_color), false, false));
        }
        if (selectedSortId == 2) {
            menuList.add(new MenuItem(R.drawable.icon_sort_space_s, 2, getString(R.string.title_cmd_space_sort), getResources().getColor(R.color.main_color), true, false));
        } else {
            menuList.add(new MenuItem(R.drawable.icon_sort_space, 2, getString(R.string.title_cmd_space_sort), getResources().getColor(R.color.text_main_color), false, false));
        }
        if (selectedSortId == 3) {
            menuList.add(new MenuItem(R.drawable.icon_sort_time_s, 3, getString(R.string.title_cmd_time_sort), getResources().getColor(R.color.main_color), true, true));
        } else {
            menuList.add(new MenuItem(R.drawable.icon_sort_time, 3, getString(R.string.title_cmd_time_sort), getResources().getColor(R.color.text_main_color), false, true));
        }
        if (selectedFileShow == 0) {
            menuList.add(new MenuItem(R.drawable.icon_files_list_s, 4, getString(R.string.file_view_list), getResources().getColor(R.color.main_color), true, false));
        } else {
            menuList.add(new MenuItem(R.drawable.icon_files_list, 4, getString(R.string.file_view_list), getResources().getColor(R.color.text_main_color), false, false));
        }
        if (selectedFileShow == 1) {
            menuList.add(new MenuItem(R.drawable.icon_files_grid_s, 5, getString(R.string.file_view_grid), getResources().getColor(R.color.main_color), true, false));
        } else {
            menuList.add(new MenuItem(R.drawable.icon_files_grid, 5, getString(R.string.file_view_grid), getResources().getColor(R.color.text_main_color), false, false));
        }

        final DropPopMenu dropPopMenu = new DropPopMenu(mMainActivity);
        // 设置背景颜色
        dropPopMenu.setTriangleIndicatorViewColor(0x0f000000);
        // 设置背景图片
        dropPopMenu.setBackgroundResource(R.drawable.bg_drop_pop_menu_white_shap);
        // 设置菜单项字体颜色
        dropPopMenu.setItemTextColor(0xff000000);
        // 显示图标
        dropPopMenu.setIsShowIcon(true);
        //显示确认button
        dropPopMenu.setIsShowConfirm(true);
        //传入顺序
        dropPopMenu.setmOrderType(mOrderType);
        // 菜单项点击事件
        dropPopMenu.setOnItemClickListener(new DropPopMenu.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MenuItem menuItem) {
                // Picking the active sort again in ascending order flips it to descending. Any
                // other pick starts ascending. For example, NAME_ASC followed by name gives
                // NAME_DESC, while NAME_DESC or any size order followed by name gives NAME_ASC.
                FileOrderType fileOrderType = null;
                if (menuItem.getItemId() == 1) {
                    isClickOrder = true;
                    selectedSortId = 1;
                    if (mOrderType == FileOrderType.NAME_ASC) {
                        fileOrderType = FileOrderType.NAME_DESC;
                    } else {
                        fileOrderType = FileOrderType.NAME_ASC;
                    }
                } else if (menuItem.getItemId() == 2) {
                    isClickOrder = true;
                    selectedSortId = 2;
                    if (mOrderType == FileOrderType.SIZE_ASC) {
                        fileOrderType = FileOrderType.SIZE_DESC;
                    } else {
                        fileOrderType = FileOrderType.SIZE_ASC;
                    }
                } else if (menuItem.getItemId() == 3) {
                    isClickOrder = true;
                    selectedSortId = 3;
                    if (mOrderType == FileOrderType.TIME_ASC) {
                        fileOrderType = FileOrderType.TIME_DESC;
                    } else {
                        fileOrderType = FileOrderType.TIME_ASC;
                    }
                } else if (menuItem.getItemId() == 4) {
                    isClickOrder = false;
                    selectedFileShow = 0;
                } else if (menuItem.getItemId() == 5) {
                    isClickOrder = false;
                    selectedFileShow = 1;
                }

                // A sort choice is saved to the settings, the session and the database, and then
                // page 0 is reloaded in the new order. A view choice is saved the same way and
                // only swaps the adapter without reloading.
                if (isClickOrder) {
                    mOrderType = fileOrderType;
                    mUserSettings.setFileOrderType(FileOrderType.getTypeInter(mOrderType));
                    LoginManage.getInstance().getLoginSession().setUserSettings(mUserSettings);
                    UserSettingDao.update(mUserSettings);
                    getOneOSFileList(0, curPath);

                } else {
                    mUserSettings.setFileViewerType(selectedFileShow);
                    LoginManage.getInstance().getLoginSession().setUserSettings(mUserSettings);
                    UserSettingDao.update(mUserSettings);
                    isListShown = selectedFileShow == 0;
                    switchViewer(selectedFileShow == 0);
                }
            }
        });
        dropPopMenu.setMenuList(menuList);
        dropPopMenu.show(anchor);
    }
}
