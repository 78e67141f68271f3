/*
 * Shows a device directory as a list, starting at a fixed completed-downloads path, and lets the
 * user browse into folders, go back up, open files and select items for file operations. Resume,
 * pull-to-refresh, load-more, folder taps and finished operations all end in getOneOSFileList,
 * which asks OneOSListDirAPI for curPath. On success it replaces mFileList, clears mSelectedList
 * and switches between the list and the empty layout. Both lists are the same instances held by
 * the adapter, so they are changed in place and followed by notifyDataSetChanged. Select mode is
 * spread over the title bar, the bottom manage panel and the adapter, and refreshLoadingState
 * leaves select mode after each finished load.
 */
package com.lenovo.smartpan.ui.main.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.OneOSFileListNewAdapter;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDirAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.main.download.AddDownTaskActivity;
import com.lenovo.smartpan.ui.main.download.AriaNewActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.SelectManageTypeView;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.PullRefreshLayout;

import java.io.File;
import java.util.ArrayList;

public class OfflineDownActivity extends BaseActivity {
    private static final String TAG = "OfflineDownActivity";
    private TitleBackLayout mTitleLayout;
    private SelectManageTypeView mSelectMangeTypeView;
    private FileManagePanel mManagePanel;
    private LoginSession mLoginSession;
    private OneOSFileListNewAdapter mListAdapter;
    private PullRefreshLayout mPullRefreshLayout;
    private EmptyLayout mEmptyLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private String curPath, mRootPath;
    private Animation mShowAnim, mHideAnim;
    /**
     * Defaults to ARIADOWNLOAD and is passed to panel updates, file opening and manage calls;
     * setFileType is the only place that replaces it.
     */
    private OneOSFileType mFileType = OneOSFileType.ARIADOWNLOAD;
    private TextView mTextView;
    /**
     * Handed to the adapter in initDataLayout, so it must be cleared and refilled rather than
     * reassigned, or the list would stop updating.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    /**
     * Subset of mFileList shown as checked; it is emptied by every successful load and rebuilt by
     * doAll.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_offline_down);
        // tryBackToParentDir compares against this same literal, so changing the root here alone
        // would move where back navigation stops.
        mRootPath = "/sata/download/complete/";
        curPath = "/sata/download/complete/";

        // Must run before initViews, because initDataLayout builds the adapter with this session.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate does not fetch, so this is also the first load; it reloads on every return from
        // the add-task or Aria screens too.
        getOneOSFileList(curPath);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        initEmptyLayout();
        initTitleLayout();

        mPullRefreshLayout = $(R.id.layout_recycler_view, View.VISIBLE);

        mRefreshHeaderView = $(R.id.pull_refresh_header);
        // Header and footer both reload the whole of curPath after 300 ms, so load-more fetches
        // the directory again instead of appending a page.
        mRefreshHeaderView.setOnRefreshListener(headerView -> headerView.postDelayed(() ->
                getOneOSFileList(curPath), 300));

        mRefreshFooterView = $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(footer -> footer.postDelayed(() ->
                getOneOSFileList(curPath), 300));

        mManagePanel = $(R.id.layout_operate_bottom_panel);
        mManagePanel.setOnOperateListener(mFileManageListener);

        mShowAnim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
        mHideAnim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);


        // This add-task button is hidden with an animation while select mode is on, and shown
        // again when it ends (see showSelectedView).
        mTextView = $(R.id.layout_add_task, v -> {
            Intent intent = new Intent(this, AddDownTaskActivity.class);
            startActivity(intent);
        });

        initDataLayout();
    }

    /**
     * 设置标题
     */
    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.item_tool_aria2);
        // The title back arrow does what the system back key does outside select mode: it goes up
        // one directory, or finishes at the root.
        mTitleLayout.addBackClickListener(v -> {
            if (!tryBackToParentDir()) {
                finish();
            }
        });
        mTitleLayout.setLeftTextVisible(false);
        mTitleLayout.setTransBtnVisible(View.VISIBLE);
        mTitleLayout.addTransClickListener(v -> {
            Intent intent = new Intent(this, AriaNewActivity.class);
            startActivity(intent);
        });


        // Select-all in the title bar rebuilds the selection; dismissing clears it first and then
        // leaves select mode.
        mTitleLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isAll) {
                doAll(isAll);
            }

            @Override
            public void onDismiss() {
                doAll(false);
                showSelectedView(false);
            }
        });
    }

    /**
     * 初始化数据提示布局
     */
    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_aria_filelist);
    }

    /**
     * 初始化文件列表
     */
    private void initDataLayout() {
        RecyclerView mRvFiles = $(R.id.recycler_view);
        mRvFiles.setLayoutManager(new RecyclerLinearLayoutManager(this));
        // The adapter reads the checked state of rows from mSelectedList, which is why selection
        // changes are followed by notifyDataSetChanged.
        mListAdapter = new OneOSFileListNewAdapter(this, mLoginSession, mFileList, mSelectedList);
        mListAdapter.setCheckAble(true);
        mListAdapter.setOnItemClickListener(mFileItemClickListener);
        mListAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        mListAdapter.setOnItemChildClickListener(mFileItemChildClickListener);
        mRvFiles.setAdapter(mListAdapter);
    }

    /**
     * 显示选择View
     *
     * @param show true:显示
     */
    public void showSelectedView(boolean show) {
        if (show) {
            mTitleLayout.showSelectedView(true);
            mTextView.setVisibility(View.GONE);
            mTextView.startAnimation(mHideAnim);
            mManagePanel.showPanel(true);
        } else {
            mTitleLayout.showSelectedView(false, false);
            mManagePanel.hidePanel(true, true);
            mTextView.setVisibility(View.VISIBLE);
            mTextView.startAnimation(mShowAnim);
        }
        // The adapter's mode is switched last, after the title, button and panel have changed.
        mListAdapter.setSelectMode(show);
    }

    /**
     * 更新选择View
     */
    private void updateSelectView() {
        // Refreshes the panel items for the current selection and the "selected of total" count in
        // the title.
        mManagePanel.updateStarItems(mFileType, false, true, mSelectedList);
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    /**
     * Sets the selection to everything or nothing. For example, with 5 files, true gives a count
     * of 5 of 5 and false gives 0 of 5; the panel then goes back to its basic items.
     */
    public void doAll(boolean isAll) {
        mSelectedList.clear();
        if (isAll) {
            mSelectedList.addAll(mFileList);
        }
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
        mListAdapter.notifyDataSetChanged();
        updateSelectAndManagePanel(false);
    }

    /**
     * 文件操作面板点击事件监听
     */
    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View v, ArrayList<?> selectFileList, FileManageAction mAction) {
            // An operation with nothing selected only shows a hint toast.
            if (EmptyUtils.isEmpty(selectFileList)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }

            // Runs when the operation completes. CLEAN_RECYCLE switches curPath to the recycle
            // directory and retitles the screen. Every action except ATTR schedules a reload, so
            // CLEAN_RECYCLE schedules two.
            OneOSFileManage mOneOSFileManage = new OneOSFileManage(OfflineDownActivity.this, mLoginSession, mTitleLayout,
                    (isSuccess, err) -> {
                        if (mAction.equals(FileManageAction.CLEAN_RECYCLE)) {
                            curPath = "/.recycle/";
                            autoPullToRefresh();
                            updateTitle(getResources().getString(R.string.item_tool_recycle));
                        }
                        if (!mAction.equals(FileManageAction.ATTR)) {
                            autoPullToRefresh();
                        }
                    });
            // MORE and BACK only swap the panel between its extended and basic item sets; every
            // other action is passed to OneOSFileManage. The cast expects the panel to hand back
            // OneOSFile items.
            if (mAction.equals(FileManageAction.MORE)) {
                updateSelectAndManagePanel(true);
            } else if (mAction.equals(FileManageAction.BACK)) {
                updateSelectAndManagePanel(false);
            } else {
                mOneOSFileManage.manage(mFileType, mAction, (ArrayList<OneOSFile>) selectFileList);
            }
        }

        @Override
        public void onDismiss() {

        }
    };

    /**
     * 重设文件路径
     *
     * @param fileType file type
     * @param path     file path
     */
    public void setFileType(OneOSFileType fileType, String path) {
        // Sets the current and root paths to the same value, so browsing starts at the new root.
        mFileType = fileType;
        curPath = path;
        mRootPath = path;
    }

    /**
     * 获取上一级路径
     *
     * @param path current Path
     * @return parent Dir
     */
    private String getParentPath(String path) {
        // Dropping a trailing separator first lets the last separator found be the parent's.
        // Example: "/sata/download/complete/movies/" becomes ".../complete/movies", and cutting
        // after the last "/" gives "/sata/download/complete/". A path with no separator gives "".
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(0, path.lastIndexOf(File.separator) + 1);
    }

    /**
     * 快速返回上一级
     *
     * @param path 当前路径
     */
    private void backToParentDir(String path) {
        // The title goes back to the tool name rather than the parent folder's name.
        curPath = getParentPath(path);
        mTitleLayout.setTitle(R.string.item_tool_aria2);
        autoPullToRefresh();
    }

    private boolean tryBackToParentDir() {
        // Returns false at the download root or the top of the tree, which lets the caller finish
        // the activity.
        if (!curPath.equals("/sata/download/complete/") && !curPath.isEmpty()
                && !curPath.equals(File.separator)) {
            backToParentDir(curPath);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: close the title's select view and clear the selection;
        // else leave adapter select mode; else go up a directory; else finish.
        if (mTitleLayout.isSelectView()) {
            mTitleLayout.showSelectedView(false, true);
            mSelectedList.clear();
        } else {
            if (mListAdapter.isSelectMode) {
                showSelectAndOperatePanel(false);
            } else {
                if (!tryBackToParentDir()) {
                    finish();
                }
            }
        }
    }

    /**
     * 自动刷新
     */
    public void autoPullToRefresh() {
        // The Handler is created on the calling thread, the main thread here, and reloads curPath
        // after 350 ms.
        new Handler().postDelayed(() -> getOneOSFileList(curPath), 350);
    }

    private void checkIsEmpty() {
        // Called only after a successful load that returned a list, so an empty directory swaps
        // the list for the empty layout.
        if (mFileList.isEmpty()) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Multiple selected
     *
     * @param isMultiModel true: Multiple selected
     * @param position     select position
     */
    private boolean setMultiModel(boolean isMultiModel, int position) {
        // Returns false and changes nothing if the adapter is already in the requested mode.
        if (mListAdapter.isSelectMode == isMultiModel) {
            return false;
        }

        // Entering multi mode selects the pressed row as the first item; leaving it hides the
        // panel and ends adapter select mode.
        if (isMultiModel) {
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mListAdapter.setSelectMode(true);
            mSelectedList.add(mFileList.get(position));
            mListAdapter.notifyDataSetChanged();
            return true;
        }
        showSelectAndOperatePanel(false);
        mListAdapter.setSelectMode(false);
        mListAdapter.notifyDataSetChanged();
        return true;
    }


    /************************************************************************************************
     * OneOS file List (Detail item)
     */
    /**
     * update file list title
     *
     * @param path title text
     */
    public void updateTitle(String path) {
        mTitleLayout.setTitle(path);
    }

    private BaseQuickAdapter.OnItemClickListener mFileItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            // In select mode a tap toggles the row: the checkbox's current state decides whether
            // the file is removed from or added to the selection.
            if (mListAdapter.isSelectMode) {
                CheckBox box = $(view, R.id.cb_select);
                OneOSFile file = mFileList.get(position);
                if (box.isChecked()) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.add(file);
                }
                updateSelectPosition();
                mListAdapter.notifyDataSetChanged();
            } else {
                OneOSFile oneosFile = mFileList.get(position);
                if (oneosFile.isDirectory()) {
                    // Opening a folder only changes curPath and schedules a reload; mRootPath is
                    // set only while it is still empty, so back navigation keeps its stop point.
                    curPath = oneosFile.getPath();

                    if (EmptyUtils.isEmpty(mRootPath))
                        mRootPath = curPath;
                    updateTitle(oneosFile.getName());
                    autoPullToRefresh();
                } else {
                    // Files are opened with their position and the whole list, together with the
                    // current file type.
                    FileUtils.openOneOSFile(mLoginSession, OfflineDownActivity.this, position, mFileList, mFileType);
                }
            }
        }
    };

    private BaseQuickAdapter.OnItemLongClickListener mFileItemLongClickListener = new BaseQuickAdapter.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
            // A long press outside select mode enters it with this row selected; inside select
            // mode it toggles the row like a tap. Either way the panel and count are refreshed.
            if (!mListAdapter.isSelectMode) {
                setMultiModel(true, position);
                updateSelectAndManagePanel(false);
            } else {
                CheckBox box = $(view, R.id.cb_select);
                OneOSFile file = mFileList.get(position);
                if (box.isChecked()) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.add(file);
                }
                updateSelectPosition();
                mListAdapter.notifyDataSetChanged();
            }
            updateSelectView();
            return true;
        }
    };

    private BaseQuickAdapter.OnItemChildClickListener mFileItemChildClickListener = (adapter, view, position) -> {
        // The row's select button only acts outside select mode: it opens the select view with
        // this file already selected.
        if (view.getId() == R.id.ibtn_select) {
            if (!mListAdapter.isSelectMode) {
                showSelectedView(true);
                mSelectedList.add(mFileList.get(position));
                updateSelectView();
            }
        }
    };

    /**
     * update item select position
     */
    private void updateSelectPosition() {
        // Rebuilds the basic panel items and the count after each single-row toggle.
        updateSelectAndManagePanel(false);
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }


    /************************************************************************************************
     * File List Manage Panel
     */
    /**
     * show file manage panel
     *
     * @param isShow true:show
     */
    private void showSelectAndOperatePanel(boolean isShow) {
        // Showing the panel and entering the select view go together; hiding calls
        // showSelectedView(false), which also hides the panel again.
        if (isShow) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(true, false);
        }
        showSelectedView(isShow);
    }

    /**
     * Re-attaches the listener before rebuilding the items; isMore is true only when the MORE
     * action was chosen.
     */
    private void updateSelectAndManagePanel(boolean isMore) {
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(mFileType, isMore, mSelectedList);
    }

    private void getOneOSFileList(String absolutePath) {
        // A new request object is created for each load, each with its own listener bound to this
        // activity's lists.
        OneOSListDirAPI mOneOSFileOpe = new OneOSListDirAPI(mLoginSession, absolutePath);
        mOneOSFileOpe.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
            @Override
            public void onStart(String absolutePath) {
                refreshLoadingState(0);
            }

            @Override
            public void onSuccess(String path, String absolutePath, int pageIndex, int pageSize, int cout,
                                  ArrayList<OneOSFile> fileArrayList) {
                // The path the request returns replaces curPath, so later refreshes and back
                // navigation use it.
                if (absolutePath != null) {
                    curPath = absolutePath;
                }
                // A null list keeps the old contents on screen, but the loading state still ends
                // below.
                if (fileArrayList != null) {
                    mFileList.clear();
                    mSelectedList.clear();
                    mFileList.addAll(fileArrayList);
                    mListAdapter.notifyDataSetChanged();
                    checkIsEmpty();
                }
                refreshLoadingState(1);
            }

            @Override
            public void onFailure(String path, int errorNo, String strMsg) {
                // The generic load-fail toast from refreshLoadingState comes before the
                // device-specific error toast.
                refreshLoadingState(-1);
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }
        });
        mOneOSFileOpe.setDirType(true);
        mOneOSFileOpe.list("all");
    }

    /**
     * -1 is failure, 0 is started and 1 is success; any other value does nothing. The work is
     * posted to the UI thread, and both end states stop the header and footer animations and leave
     * select mode.
     */
    private void refreshLoadingState(int isSuccess) {
        runOnUiThread(() -> {
            switch (isSuccess) {
                case -1:
                    dismissLoading();
                    mRefreshFooterView.stopLoad();
                    mRefreshHeaderView.stopRefresh();
                    showSelectAndOperatePanel(false);
                    ToastHelper.showToast(R.string.tips_load_fail);
                    break;
                case 0:
                    showLoading(R.string.loading, false);
                    break;
                case 1:
                    dismissLoading();
                    mRefreshFooterView.stopLoad();
                    mRefreshHeaderView.stopRefresh();
                    showSelectAndOperatePanel(false);
                    break;
            }
        });
    }
}
