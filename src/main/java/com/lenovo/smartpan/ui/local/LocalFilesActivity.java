/*
 * Shows a browsable list of files on the phone. It starts at the logged-in session's download
 * folder or, without a session, at the mounted storage roots. getFileList fills mFileList from
 * curDir, and notifyRefreshComplete sorts it, redraws the adapter and swaps between the list and
 * the empty view; navigation, pull-to-refresh and file actions all end by reloading through that
 * pair, mostly after a short delay. mFileList and mSelectedList are shared with
 * LocalFileListAdapter, so click handlers edit them directly and then notify the adapter. While
 * resumed, a background thread posts a message every two seconds so the main-thread handler can
 * recount transfers for the badge on the transfer button.
 */
package com.lenovo.smartpan.ui.local;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Configs;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.LocalFileListAdapter;
import com.lenovo.smartpan.model.comp.FileNameComparator;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.taskmanage.OneOSTaskListAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileManage;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.transfer.OtherTransferElement;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.ClickUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.SDCardUtils;
import com.lenovo.smartpan.widget.BadgeView;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.FileSelectPanel;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.SelectManageTypeView;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;
import com.ybao.pullrefreshview.layout.PullRefreshLayout;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LocalFilesActivity extends BaseActivity {
    private static final String TAG = "LocalFilesActivity";
    /**
     * Message code sent by UIThread and matched in handler.handleMessage to trigger a badge
     * recount.
     */
    private static final int MSG_REFRESH_UI = 10;

    private TitleBackLayout mTitleLayout;
    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private EmptyLayout mEmptyLayout;
    private RecyclerView mRecyclerView;
    private LocalFileListAdapter mListAdapter;
    private FileSelectPanel mSelectPanel;
    private FileManagePanel mManagePanel;
    private SelectManageTypeView mSelectMangeTypeView;

    /**
     * Directory being listed; null means the top level, where getFileList lists one entry per
     * mounted storage root instead of a directory's children.
     */
    private File curDir = null;
    /**
     * Boundary for going back: tryBackToParentDir stops and lets the activity finish once curDir's
     * absolute path equals this string.
     */
    private String rootPath = null;
    /**
     * Set only by directBackParentDir, always ending with a separator, and used there to pick the
     * title.
     */
    public String curPath = null;
    private ArrayList<File> mSDCardList = new ArrayList<>();
    private List<String> mBackupList = new ArrayList<>();
    /**
     * Never reassigned here, so both the manage bar and LocalFileManage always receive PRIVATE.
     */
    public LocalFileType mFileType = LocalFileType.PRIVATE;
    /**
     * Same list instance the adapter renders; it is cleared and refilled in place by getFileList,
     * so the adapter keeps a valid reference.
     */
    private ArrayList<LocalFile> mFileList = new ArrayList<>();
    /**
     * Also handed to the adapter, so adding or removing here changes which rows show as checked
     * after notifyDataSetChanged.
     */
    private ArrayList<LocalFile> mSelectedList = new ArrayList<>();

    private BadgeView mTransferBadgeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_file);

        initViews();

        //初始化文件列表
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        // Without a session both rootPath and curDir stay null, so the first load lists storage
        // roots and entering one of them sets rootPath in the click handler.
        if (loginSession != null) {
            rootPath = loginSession.getDownloadPath();// 默认下载路径
            curDir = new File(rootPath);
        }
        // With a null curDir this runs before mSDCardList is filled below, so the list can come up
        // empty; onResume reloads whenever mFileList is empty.
        getFileList(curDir);

        //检测挂载的SD卡
        mSDCardList = SDCardUtils.getSDCardList();
        if (mSDCardList == null || mSDCardList.size() == 0) {
            ToastHelper.showToast(R.string.tips_no_sd_card);
        }

        initTransViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only when nothing is shown, so returning from another screen keeps the current
        // listing and selection otherwise.
        if (mFileList.isEmpty()) {//列表为空时重新加载
            setMultiModel(false, 0);
            getFileList(curDir);
        }

        // Paired with stopRefreshUIThread in onPause, so the badge polling runs only while the
        // activity is in the foreground.
        startRefreshUIThread();
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopRefreshUIThread();
    }

    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    private void initViews() {
        mPullRefreshLayout = $(R.id.layout_recycler_view, View.VISIBLE);
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                // The 300 ms delay lets the pull header show its refreshing state before the list
                // is rebuilt; select mode is dropped first because positions change after a
                // reload.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMultiModel(false, 0);
                        getFileList(curDir);
                    }
                }, 300);
            }
        });
        mRefreshFooterView = $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView baseFooterView) {
                baseFooterView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The whole directory is read in one pass by getFileList, so there is no
                        // further page; it reloads, reports that everything is loaded and stops
                        // the footer at once.
                        getFileList(curDir);

                        ToastHelper.showToast(R.string.all_loaded);
                        mRefreshFooterView.stopLoad();
                    }
                }, 300);
            }
        });

        initTitleLayout();
        initEmptyLayout();
        initAdapter();

        mSelectPanel = $(R.id.layout_select_top_panel);
        mManagePanel = $(R.id.layout_operate_bottom_panel);
    }

    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.item_tool_download);
        mTitleLayout.setUploadBtnVisible(View.GONE);
        mTitleLayout.setTransBtnVisible(View.VISIBLE);
        mTitleLayout.setLeftTextVisible(false);

        mTitleLayout.setOnClickBack(this);
        mTitleLayout.addTransClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// 传输列表
                gotoTransActivity();
            }
        });

        mTitleLayout.addUploadClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// 上传
                // The popup is only built when ClickUtils.isFastClick() returns true; each build
                // replaces mSelectMangeTypeView, which mOnItemClickListener later dismisses.
                if (ClickUtils.isFastClick()) {
                    mSelectMangeTypeView = new SelectManageTypeView(LocalFilesActivity.this, false);
                    mSelectMangeTypeView.setOnItemClickListener(mOnItemClickListener);
                    mSelectMangeTypeView.showPopupCenter(mTitleLayout);
                }

                Log.d(TAG, "onClick: upload ..................");
            }
        });
    }

    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_download);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_download);
    }

    private void initAdapter() {
        mListAdapter = new LocalFileListAdapter(this, false, mFileList, mSelectedList);
        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        mRecyclerView.setAdapter(mListAdapter);

        mListAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                LocalFileListAdapter fileListAdapter = getFileAdapter();

                // In select mode a tap toggles the row: the checkbox's state before toggle decides
                // whether the file is removed from or added to mSelectedList, then the panels are
                // recounted.
                if (fileListAdapter.isSelectMode) {//多选模式
                    CheckBox cb = $(view, R.id.cb_select);
                    LocalFile mLocalFile = mFileList.get(position);
                    if (cb.isChecked()) {
                        mSelectedList.remove(mLocalFile);
                    } else {
                        mSelectedList.add(mLocalFile);
                    }
                    cb.toggle();

                    fileListAdapter.notifyDataSetChanged();
                    updateSelectAndManagePanel(false);
                } else {//普通模式
                    LocalFile mLocalFile = mFileList.get(position);
                    if (mLocalFile.isDirectory()) {
                        // Entering a directory from the storage-root listing records that
                        // directory's parent as rootPath, so backing out of the root returns to
                        // the root listing boundary; for example entering "/a/b" from the top sets
                        // rootPath to "/a".
                        if (curDir == null) {//进入第一个目录，记录根路径
                            rootPath = mLocalFile.getFile().getParent();
                        }

                        curDir = mLocalFile.getFile();
                        updateTitle(mLocalFile.getName());
                        // curDir is already changed, so the delayed reload in autoPullToRefresh
                        // lists the new directory.
                        autoPullToRefresh();
                    } else {// 打开文件
                        // Receives the whole list and the tapped index rather than just the file.
                        FileUtils.openLocalFile(LocalFilesActivity.this, position, mFileList);
                    }
                }
            }
        });
        mListAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                LocalFileListAdapter fileListAdapter = getFileAdapter();
                // A long press outside select mode enters it with the pressed row as the first
                // selection; inside select mode it toggles the row like a tap and returns true so
                // the event is consumed.
                if (!fileListAdapter.isSelectMode) {
                    setMultiModel(true, position);
                    updateSelectAndManagePanel(false);
                } else {
                    CheckBox cb = $(view, R.id.cb_select);
                    LocalFile mLocalFile = mFileList.get(position);
                    if (cb.isChecked()) {
                        mSelectedList.remove(mLocalFile);
                    } else {
                        mSelectedList.add(mLocalFile);
                    }
                    cb.toggle();

                    fileListAdapter.notifyDataSetChanged();
                    updateSelectAndManagePanel(false);
                }
                return true;
            }
        });
        mListAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Only the row's select button is handled; it enters select mode or toggles the
                // row the same way a long press does.
                if (view.getId() == R.id.ibtn_select) {//点击多选按钮，进入多选模式
                    LocalFileListAdapter fileListAdapter = mListAdapter;
                    if (!fileListAdapter.isSelectMode) {
                        setMultiModel(true, position);
                        updateSelectAndManagePanel(false);
                    } else {
                        CheckBox cb = $(view, R.id.cb_select);
                        LocalFile mLocalFile = mFileList.get(position);
                        if (cb.isChecked()) {
                            mSelectedList.remove(mLocalFile);
                        } else {
                            mSelectedList.add(mLocalFile);
                        }
                        cb.toggle();

                        fileListAdapter.notifyDataSetChanged();
                        updateSelectAndManagePanel(false);
                    }
                }
            }
        });
    }


    /**
     * Resets select mode and reloads curDir after 350 ms on a Handler bound to the calling
     * thread's looper; callers change curDir first and rely on this to show it.
     */
    private void autoPullToRefresh() {// 开始自动刷新
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setMultiModel(false, 0);
                getFileList(curDir);
            }
        }, 350);
    }

    public LocalFileListAdapter getFileAdapter() {
        return mListAdapter;
    }

    /**
     * Compares f.getPath() as an exact string with each entry, so a path with a trailing separator
     * or a different form of the same folder does not match.
     */
    public boolean isBackupDirectory(File f) {
        if (mBackupList != null) {
            for (String backup : mBackupList) {
                if (backup.equals(f.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void getFileList(File root) {
        // The list is cleared up front, so when listFiles returns null (curDir is not a readable
        // directory) the screen shows the empty layout.
        mFileList.clear();
        if (root == null) {// 列出所有根目录（SD卡根目录、外置SD卡跟目录...）
            if (mSDCardList != null) {
                for (File f : mSDCardList) {
                    mFileList.add(new LocalFile(f));
                }
            }
        } else {// 遍历选中的目录
            File[] listFiles = root.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.exists();
                }
            });
            if (listFiles != null) {
                // mBackupList is cleared only when a directory listing succeeds; the root listing
                // leaves it as it was.
                mBackupList.clear();
                boolean isLogin = LoginManage.getInstance().isLogin();
                String downloadPath = null;
                // The session's download path is read once per load; without a login no row is
                // flagged as the download folder.
                if(isLogin)
                    downloadPath = LoginManage.getInstance().getLoginSession().getDownloadPath();
                for (File f : Arrays.asList(listFiles)) {
                    LocalFile localFile = new LocalFile(f);
                    // Exact match on the absolute path, so "/x/y" and "/x/y/" are treated as
                    // different folders.
                    if(downloadPath != null && f.getAbsolutePath().equals(downloadPath)){
                        localFile.setIsDownloadDir(true);
                    }else{
                        localFile.setIsDownloadDir(false);
                    }
                    mFileList.add(localFile);
                }
            }
        }

        // Every load, including the root listing, ends here so sorting, adapter refresh and the
        // empty-view switch happen in one place.
        notifyRefreshComplete(true);
    }

    @Override
    public void onBackPressed() {
        //先退出选择模式
        if (getFileAdapter().isSelectMode) {
            // Leaving select mode takes priority over navigation: one back press only clears the
            // selection and keeps the directory.
            showSelectAndOperatePanel(false);
            return;
        }

        //尝试返回到父目录
        if (!tryBackToParentDir()) {
            // Reached at the top level (curDir null) or when curDir is already rootPath.
            finish();
        }
    }

    private void notifyRefreshComplete(boolean complete) {
        // Stops every loading indicator whichever path triggered the reload, whether header,
        // footer, navigation or a file action.
        dismissLoading();
        mRefreshFooterView.stopLoad();//停止加载更多的效果
        mRefreshHeaderView.stopRefresh();//停止刷新的效果

        // 根据文件名进行排序
        Collections.sort(mFileList,new FileNameComparator());
        mListAdapter.notifyDataSetChanged();

        // The switch between the empty layout and the list waits 350 ms. This lets the pull
        // header and footer finish their stop animation first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mFileList.isEmpty()) {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                    mPullRefreshLayout.setVisibility(View.GONE);
                } else {
                    mEmptyLayout.setVisibility(View.GONE);
                    mPullRefreshLayout.setVisibility(View.VISIBLE);
                }
            }
        }, 350);
    }

    /**
     * Closing also clears mSelectedList, so entering select mode again starts from an empty
     * selection.
     */
    private void showSelectAndOperatePanel(boolean show) {
        if (show) {// 打开多选功能
            mSelectPanel.setVisibility(View.VISIBLE);
            mManagePanel.setVisibility(View.VISIBLE);
        } else {// 关闭多选功能
            mSelectPanel.setVisibility(View.GONE);
            mManagePanel.setVisibility(View.GONE);
            mSelectedList.clear();
        }
        mListAdapter.setSelectMode(show);
    }

    private FileSelectPanel.OnFileSelectListener mFileSelectListener = new FileSelectPanel.OnFileSelectListener() {
        @Override
        public void onSelect(boolean all) {
            // Selecting or clearing all is done by the adapter, which owns the checked state; the
            // panel counts are refreshed from mSelectedList afterwards.
            getFileAdapter().selectAllItem(all);
            getFileAdapter().notifyDataSetChanged();
            updateSelectAndManagePanel(false);
        }

        @Override
        public void onDismiss() {
            setMultiModel(false, 0);
        }
    };

    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View view, ArrayList<?> selectedFiles, FileManageAction action) {
            // An empty selection stops here with a prompt, so no manage action ever runs on
            // nothing.
            if (EmptyUtils.isEmpty(selectedFiles)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }
            LocalFileManage fileManage = new LocalFileManage(LocalFilesActivity.this, mTitleLayout, mFileManageCallback);
            // MORE and BACK only switch the manage bar between its extended and normal item sets;
            // every other action is passed to LocalFileManage with the selected files.
            if (action.equals(FileManageAction.MORE)) {
                Log.d(TAG, "Manage More======");
                updateSelectAndManagePanel(true);
            } else if (action.equals(FileManageAction.BACK)) {
                updateSelectAndManagePanel(false);
            } else {
                fileManage.manage(mFileType, action, (ArrayList<LocalFile>) selectedFiles);
            }
        }

        @Override
        public void onDismiss() {

        }
    };

    private LocalFileManage.OnManageCallback mFileManageCallback = new LocalFileManage.OnManageCallback() {
        @Override
        public void onComplete(boolean success, String msg) {
            // Whatever the result, the current directory is reloaded so deletions, renames and
            // moves show up; the reload also leaves select mode.
            autoPullToRefresh();
        }
    };

    /**
     * Recounts both panels from the current list sizes; isMore picks the extended item set of the
     * manage bar.
     */
    private void updateSelectAndManagePanel(boolean isMore) {
        updateSelectBar(mFileList.size(), mSelectedList.size(), mFileSelectListener);
        updateManageBar(mFileType, mSelectedList, isMore, mFileManageListener);
    }

    /**
     * Returns false without doing anything when the adapter is already in the requested mode, so
     * repeated calls, such as the refresh paths exiting select mode, are harmless.
     */
    private boolean setMultiModel(boolean selectMode, int position) {
        if (getFileAdapter().isSelectMode == selectMode) {
            return false;
        }

        if (selectMode) {//多选
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);

            mListAdapter.setSelectMode(true);
            // The row that triggered select mode becomes the first selected item; position must
            // index mFileList, which the click callbacks provide.
            mSelectedList.add(mFileList.get(position));
            getFileAdapter().notifyDataSetChanged();
        } else {// 返回
            // Leaving select mode hides both panels and clears the selection through
            // showSelectAndOperatePanel.
            showSelectAndOperatePanel(false);

            mListAdapter.setSelectMode(false);
            getFileAdapter().notifyDataSetChanged();
        }

        return true;
    }

    /**
     * Drops one trailing separator, then keeps everything up to and including the last one; for
     * example "/a/b/c/" becomes "/a/b/c" and the result is "/a/b/".
     */
    private String getParentPath(String path) {
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        String split = File.separator;
        return path.substring(0, path.lastIndexOf(split) + 1);
    }

    private void directBackParentDir(File root) {
        // curDir moves up before the title is worked out, so the delayed reload lists the parent.
        curDir = root.getParentFile();
        final String oldPath = root.getPath();

        String parentPath = getParentPath(oldPath);
        Log.d(TAG, "----Parent Path: " + parentPath + "------");
        curPath = parentPath;
        // Reaching rootPath itself ends the activity instead of listing above it.
        if (oldPath.equals(rootPath)) {// finish
            finish();
        } else {// back root parent.
            // The title is the download-folder label when the parent is rootPath plus "/",
            // otherwise the last path segment; with rootPath "/r" and root "/r/a/b", curPath is
            // "/r/a/" and the title is "a".
            String titleName = (curPath.equals(rootPath + "/")) ? getResources().getString(R.string.item_tool_download) : curPath.split("/")[curPath.split("/").length - 1];
            updateTitle(titleName);
            autoPullToRefresh();
        }
    }

    public void updateTitle(String name) {
        mTitleLayout.setTitle(name);
    }

    private boolean tryBackToParentDir() {// 尝试回退一级目录
        Log.d(TAG, "=====Current Path: " + curDir + "========");
        // At the storage-root listing there is no parent to return to, so back finishes the
        // activity.
        if (curDir == null) {//  初始化第一级目录
            return false;
        }

        // The absolute path is compared as a string with rootPath, so any other directory steps up
        // one level and returns true to keep the activity open.
        if (!curDir.getAbsolutePath().equals(rootPath)) {// 直接回退到上级目录
            directBackParentDir(curDir);
            return true;
        } else {//上级目录，即为rootFile，不进行回退
            return false;
        }
    }

    public void showSelectBar(boolean show) {
        if (show) {
            mSelectPanel.showPanel(true);
        } else {
            mSelectPanel.hidePanel(true);
        }
    }

    /**
     * The listener is set again on every update along with the total and selected counts the panel
     * displays.
     */
    public void updateSelectBar(int total, int selected, FileSelectPanel.OnFileSelectListener listener) {
        mSelectPanel.setOnSelectListener(listener);
        mSelectPanel.updateCount(total, selected);
    }

    public void showManageBar(boolean show) {
        if (show) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(true, true);
        }
    }

    /**
     * Each update passes the current selection so the bar can rebuild its items for that file type
     * and mode.
     */
    public void updateManageBar(LocalFileType fileType, ArrayList<LocalFile> selectedFiles, boolean isMore, FileManagePanel.OnFileManageListener listener) {
        mManagePanel.setOnOperateListener(listener);
        mManagePanel.updatePanelItems(fileType, isMore, selectedFiles);
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "onItemClick: position=" + position);
            // Handles a choice in the upload-type popup and then closes the popup that the title
            // bar's upload click created.
            doUploadActivity(position);
            mSelectMangeTypeView.dismiss();
        }
    };

    /**
     * {图片、视频、文档、音乐、隐私空间、二维码传输、新建目录}
     */
    private void doUploadActivity(int position) {
        // PRIVATE is the fallback, so a position above 6 or below 0 still opens the upload screen
        // with that type.
        LocalFileType fileType = LocalFileType.PRIVATE;
        if (position == 0) {// 图片
            fileType = LocalFileType.PICTURE;
        } else if (position == 1) {//视频
            fileType = LocalFileType.VIDEO;
        } else if (position == 2) {//文档
            fileType = LocalFileType.DOC;
        } else if (position == 3) {//音乐
            fileType = LocalFileType.AUDIO;
        } else if (position == 4) {//私密空间
            fileType = LocalFileType.PRIVATE;
        } else if (position == 5) {//二维码传输
            // Positions 5 and 6 open other flows and return before the upload screen is opened.
            gotoQrActivity();
            return;
        } else if (position == 6) {// 新建目录
            showNewFolder();
            return;
        }
        // Every media type opens the upload screen with "/" as its path argument.
        gotoUploadActivity(fileType, "/");

    }

    private void showNewFolder() {//点击新建文件夹按钮时
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSFileManage fileManage = new OneOSFileManage(this, loginSession, mTitleLayout, new OneOSFileManage.OnManageCallback() {
            @Override
            public void onComplete(boolean success, String msg) {

            }
        });
        // The folder is requested at "/" through OneOSFileManage, and the callback ignores the
        // result, so the list here is not reloaded afterwards.
        fileManage.manage(FileManageAction.MKDIR, "/", true);
    }


    /**
     * Counts read on the main thread by refreshTransferList; their sum decides the badge text.
     */
    private int uploadCount = 0;
    private int downloadCount = 0;
    /**
     * Set only from the task-list callbacks, so the badge uses whatever value the last callback
     * stored.
     */
    private int otherTransformCount = 0;// 其它事务数目

    //这个仅仅是获取数目使用
    private void initTransViews() {
        // The badge attaches to the title's transfer button and stays hidden until
        // refreshTransferList finds at least one transfer.
        ImageView ibtnTrans = $(R.id.ibtn_title_trans);
        mTransferBadgeView = new BadgeView(this);
        mTransferBadgeView.setText("0");
        mTransferBadgeView.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
        mTransferBadgeView.setBadgeMargin(0, 0, 0, 0);
        mTransferBadgeView.setTargetView(ibtnTrans);
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.GONE);
    }

    /**
     * Only one polling thread is kept; it is set to null on stop so the next start creates a new
     * one.
     */
    private UIThread mThread = null;

    private void startRefreshUIThread(){
        // A new thread is started only when none exists or the old one has ended, because a
        // finished Thread cannot be started again.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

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

    private void stopRefreshUIThread() {
        if (mThread != null) {
            // stopThread sets the flag and interrupts, which breaks a pending sleep or wait so the
            // loop can see the flag and end.
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * UI更新线程类
     */
    public class UIThread extends Thread {
        /**
         * stop ends the loop at its next check; pause makes the loop block in wait until
         * resumeThread notifies.
         */
        private boolean stop = false;
        private boolean pause = false;

        @Override
        public void run() {
            while (!stop) {
                // The wait happens while holding this thread's monitor, which is the same lock
                // resumeThread uses for notify.
                if (this.pause) {
                    try {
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
                    // Only a message is posted from the background thread; the badge is changed
                    // inside handler on the main thread, where views may be touched.
                    handler.sendMessage(msg);

                    // Sets the recount interval to about two seconds; an interrupt from stopThread
                    // lands here and is caught.
                    Thread.sleep(2000);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                this.pause = false;
                notify();
            }
        }

        public void pauseThread() {
            this.pause = true;
        }

        public void stopThread() {
            this.stop = true;
            interrupt();
        }
    }

    // 定义Handler对象
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {

        // 当有消息发送出来的时候就执行Handler的这个方法
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_UI) {
                refreshTransferList();
            }
            super.handleMessage(msg);
        }

    };

    private synchronized void refreshTransferList() {
        OneSpaceService service = MyApplication.getService();
        // Skips the recount until the service and its upload list exist, leaving the badge
        // unchanged.
        if (service == null || service.getUploadList() == null) {
            return;
        }

        // The other-task count is requested only when the config flag is on; otherwise
        // otherTransformCount keeps its previous value, which starts at 0.
        if (Configs.TASK_COUNT_ENABLE) {
            getOtherTaskList();
        }

        downloadCount = service.getDownloadList().size();
        uploadCount = service.getUploadList().size();

        // Sums uploads, downloads and other tasks; above 99 the text is capped, so 3 + 4 + 0 shows
        // "7" while 120 shows "99+".
        int transferCount = (uploadCount + downloadCount + otherTransformCount);
        if (transferCount > 0) {
            if (transferCount > 99) {
                mTransferBadgeView.setText("99+");
            } else {
                mTransferBadgeView.setText(String.valueOf(transferCount));
            }
            mTransferBadgeView.setVisibility(View.VISIBLE);
        } else {
            mTransferBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * 获取其它事务的数目
     */
    private void getOtherTaskList() {
        // mLoginSession comes from the base class; without it the other-task count is not
        // requested and keeps its last value.
        if (mLoginSession == null) {
            return;
        }

        OneOSTaskListAPI oneOSTaskListAPI = new OneOSTaskListAPI(mLoginSession);
        oneOSTaskListAPI.setOnTaskLisListener(new OneOSTaskListAPI.OnTaskLisListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag, int count, List<OtherTransferElement> taskList) {
                // Stores the reported count for the next badge recount; a failure resets it to 0
                // so stale tasks are not shown.
                otherTransformCount = count;
            }

            @Override
            public void onFailure(String tag, int error, String errorMsg) {
                otherTransformCount = 0;
            }
        });
        // Starts the request; the count is only known when one of the listener callbacks runs.
        oneOSTaskListAPI.getCount(2);
    }

}
