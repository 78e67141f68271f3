/*
 * Browses a cloud drive's folders page by page, lets the user mark files (and folders when
 * enableFolder is set), choose a destination directory on the device, and submit the marks as
 * download tasks for the device to run. Folder navigation uses mPushList as a stack of entered
 * folders: its last element is the folder being listed, and an empty stack means mRootFileId.
 * Lists are loaded on resume, pull refresh, load more, and on entering or leaving a folder, and
 * every successful load leaves selection mode. Marks live both in mSelectedList and in the
 * adapter's per-position map. The panel's total is taken from mFileList or mCanSelectList
 * depending on enableFolder.
 */
package com.lenovo.smartpan.ui.main.tianyi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.TianyiFileListAdapter;
import com.lenovo.smartpan.model.baidu.AddTaskBean;
import com.lenovo.smartpan.model.baidu.BaiduInfo;
import com.lenovo.smartpan.model.baidu.TianyiFileInfo;
import com.lenovo.smartpan.model.oneos.api.baidu.OneOSBDAddTaskAPI;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBDDownloadAPI;
import com.lenovo.smartpan.model.serverapi.tianyi.ServerTYFileListAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.main.baidu.SelectCloudDirActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileSelectPanel;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.ServerFileTreeView;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;
import java.util.List;

public class DownloadToDeviceActivity extends BaseActivity implements View.OnClickListener,
        BaseFooterView.OnLoadListener, BaseHeaderView.OnRefreshListener {
    private final static String TAG = "DownloadToDevice";

    /**
     * Folders then files of every page loaded so far; the adapter holds this same list, so it is
     * changed in place and then notified.
     */
    private ArrayList<TianyiFileInfo> mFileList = new ArrayList<>();
    private TianyiFileListAdapter mAdapter;
    private EmptyLayout mEmptyLayout;
    private BaseHeaderView mRefreshHeaderView;
    private BaseFooterView mLoadMoreView;
    private TitleBackLayout mTitleLayout;

    private FileSelectPanel mSelectPanel;
    /**
     * True while the select panel is shown; it switches a folder tap from opening the folder to
     * toggling its mark.
     */
    private boolean isSelectView = false;

    private LoginSession mLoginSession;
    private BaiduInfo mTianyiInfo;

    private String mCurPath = "/";
    /**
     * Index of the last page loaded successfully; load-more asks for this plus one.
     */
    private int mCurPage = 0;

    /**
     * Items currently marked; cleared whenever the panel is shown or hidden and rebuilt by doAll.
     */
    private ArrayList<TianyiFileInfo> mSelectedList = new ArrayList<>();
    /**
     * Raw destination path on the device sent with the tasks; starts at "/" and is replaced by the
     * picker result.
     */
    private String uploadPath = "/";
    /**
     * Items that count toward the panel total: files always, folders only when enableFolder is
     * true.
     */
    private ArrayList<TianyiFileInfo> mCanSelectList = new ArrayList<>();
    private boolean enableFolder = false;

    private final int REQUESTCODE_SET_PATH = 1;
    private Button mUploadPathBtn;
    private int cloudType = 0;

    /**
     * Folder id requested when the navigation stack is empty.
     */
    private long mRootFileId = -10000L;
    /**
     * Stack of entered folders; title and listed folder both come from the last element.
     */
    private List<TianyiFileInfo> mPushList = new ArrayList<>();


    @Override
    public void onRefresh(BaseHeaderView headerView) {
        // Reloads from page 1 after 300 ms, so on success every previously loaded page is dropped.
        headerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                getTYFileList(1);
            }
        }, 300);
    }

    @Override
    public void onLoad(BaseFooterView footerView) {
        footerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Pages after the first are appended, not replaced, because onSuccess clears only
                // for page 1.
                getTYFileList(mCurPage + 1);
            }
        }, 300);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_select_file);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        mTianyiInfo = LoginManage.getInstance().getBaiduInfo();
        Intent intent = getIntent();
        if (null != intent) {
            // Both extras default to off or 0 when absent; they must be read before initViews
            // because initAdapter passes enableFolder to the adapter.
            enableFolder = intent.getBooleanExtra("enableFolder", false);
            cloudType = intent.getIntExtra("cloudType", 0);
        }

        initViews();
    }

    private void initViews() {
        initTitleLayout();
        initEmptyLayout();
        initAdapter();

        mSelectPanel = $(R.id.layout_select_top_panel);
        mSelectPanel.setOnSelectListener(new FileSelectPanel.OnFileSelectListener() {
            @Override
            public void onSelect(boolean selectAll) {
                doAll(selectAll);
            }

            @Override
            public void onDismiss() {
                // Closing the panel leaves selection mode, and doAll(false) also clears every mark
                // and resets the count.
                isSelectView = false;
                doAll(false);
            }
        });

        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(this);

        mLoadMoreView = $(R.id.pull_load_more_footer);
        mLoadMoreView.setOnLoadListener(this);

        Button btnUpload = $(R.id.btn_upload, this);

        mUploadPathBtn = $(R.id.btn_upload_path);
        // Initial label names the root destination, matching the starting uploadPath of "/".
        mUploadPathBtn.setText(getResources().getString(R.string.txt_upload_to) +
                getResources().getString(R.string.btn_my_oneos));
        mUploadPathBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DownloadToDeviceActivity.this,
                        SelectCloudDirActivity.class);
                // The chosen directory comes back through onActivityResult under
                // REQUESTCODE_SET_PATH.
                startActivityForResult(intent, REQUESTCODE_SET_PATH);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUESTCODE_SET_PATH) {
            if (resultCode == Activity.RESULT_OK) {
                // Only RESULT_OK changes the destination; a cancelled picker keeps the previous
                // uploadPath.
                uploadPath = data.getStringExtra("path");
                Log.d("DownloadToDevice", "onActivityResult mSelectedDirPath is " + uploadPath);
                changeDirPath(uploadPath);
            }
        }
    }

    /**
     * Stores the raw path for requests, then builds a display label by swapping a known prefix for
     * a localized name, e.g. "/sata/usbdisk/a" becomes the USB label plus "/a" and "/docs" becomes
     * the device label plus "/docs". The specific prefixes must be tested before the plain "/"
     * branch, since they also start with "/".
     */
    public void changeDirPath(String path) {
        uploadPath = path;
        if (path.startsWith("/sata/usbdisk")) {
            path = path.replaceFirst("/sata/usbdisk",
                    getString(R.string.file_type_usb));
        } else if (path.startsWith("public")) {
            path = path.replaceFirst("public",
                    getString(R.string.file_type_public));
        } else if (path.startsWith("/.SafeBox/")) {
            path = getResources().getString(R.string.item_type_safe)
                    + path.replaceFirst("/.SafeBox/", "/");
        } else if (path.startsWith("/")) {
            path = path.replaceFirst("/",
                    getString(R.string.btn_my_oneos) + "/");
        }
        FileUtils.formatPath(uploadPath);
        Log.d(TAG, "changeDirPath: path is " + path);
        mUploadPathBtn.setText(
                getResources().getString(R.string.btn_upload_to) + path);
    }

    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.item_tool_tianyi);
        mTitleLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow first pops one folder and finishes only when already at the root.
                if (!tryBackToParentDir()) {
                    finish();
                }
            }
        });

        mTitleLayout.setRightTxtVisible(View.GONE);
    }

    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_filelist);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_filelist);
    }

    private void initAdapter() {
        mAdapter = new TianyiFileListAdapter(this, mFileList);
        mAdapter.setFolderAble(enableFolder);
        RecyclerView recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                TianyiFileInfo fileInfo = mAdapter.getItem(position);
                boolean isFolder;
                // A media type of -1 marks a folder everywhere in this class.
                if (fileInfo.getMediaType() == -1
                ) {
                    isFolder = true;
                } else {
                    isFolder = false;
                }
                // Outside selection mode a folder tap pushes the folder and reloads its page 1;
                // getTYFileList calls updateTitle again after the push, so the title ends up as
                // the new folder's name.
                if (!isSelectView && isFolder) {
                    updateTitle();
                    mPushList.add(fileInfo);
                    getTYFileList(1);

                } else {
                    // Folders cannot be toggled unless enableFolder is set; any other tap toggles
                    // the item, including a file tap outside selection mode.
                    if (!enableFolder && isFolder
                    ) {
                        return;
                    }
                    updateSelectPosition(position);
                }
            }
        });

        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // Enters selection mode and clears all marks before marking the pressed row; the
                // order matters because doAll resets the adapter's marks.
                showSelectedView(true);
                doAll(false);
                updateSelectPosition(position);
                return true;
            }
        });

        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                int id = view.getId();
                if (id == R.id.ibtn_select) {
                    // Selection mode is entered only if not already active, so marks made earlier
                    // are kept.
                    if (!isSelectView) {
                        showSelectedView(true);
                        doAll(false);
                    }
                    updateSelectPosition(position);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume reloads page 1 of the current folder, including the return from the
        // directory picker.
        getTYFileList(1);
    }

    @Override
    public void onBackPressed() {
        // Back closes the selection panel first, then pops a folder, and leaves the screen only at
        // the root.
        if (isSelectView) {
            showSelectedView(false);
        } else if (!tryBackToParentDir()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_upload) {
            downloadByDevice();
        }
    }
    /** 天翼云API */
    private void getTYFileList(final int pageIndex) {
        if (mTianyiInfo == null) {
            return;
        }
        // Each call builds a new request and listener; the folder to list is read from the stack
        // when the call is made, not when the response arrives.
        final String access_Token = mTianyiInfo.getAccessToken();
        ServerTYFileListAPI api = new ServerTYFileListAPI(access_Token);
        api.setOnListener(new ServerTYFileListAPI.OnFileListListener() {
            @Override
            public void onStart(String tag) {
                if (mRefreshHeaderView.getType() == 0
                        ) {
                    showLoading(R.string.loading, true);
                }
            }

            @Override
            public void onSuccess(String tag, int pageIndex, ArrayList<TianyiFileInfo> folderList, ArrayList<TianyiFileInfo> fileList) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                mLoadMoreView.stopLoad();
                // A successful load leaves selection mode, because the marks refer to list
                // positions that are about to change.
                showSelectedView(false);
                // The pageIndex here is the response's own index; page 1 replaces the content,
                // later pages are appended.
                if (1 == pageIndex) {
                    mFileList.clear();
                    mCanSelectList.clear();
                }
                if (EmptyUtils.isEmpty(fileList) && EmptyUtils.isEmpty(folderList)) {
                    // An empty later page only shows the all-loaded toast, yet mCurPage still
                    // moves to it: an empty page 3 sets mCurPage to 3, so the next load asks for
                    // page 4.
                    if (pageIndex > 1) {
                        ToastHelper.showToast(R.string.all_loaded);
                    } else {
                        mEmptyLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Folders are added before files within each page; they are always shown but
                    // counted as selectable only with enableFolder.
                    if (!EmptyUtils.isEmpty(folderList)) {
                        if (enableFolder) {
                            mCanSelectList.addAll(folderList);
                        }
                        mFileList.addAll(folderList);
                    }
                    if (!EmptyUtils.isEmpty(fileList)) {
                        mCanSelectList.addAll(fileList);
                        mFileList.addAll(fileList);
                    }

                    // Re-initialising with false resets the adapter's per-position marks for the
                    // whole list.
                    mAdapter.init(mFileList, false);

                    mEmptyLayout.setVisibility(View.GONE);
                }
                mCurPage = pageIndex;
                mAdapter.notifyDataSetChanged();
            }


            @Override
            public void onFailure(String tag, int errNo, String errMsg) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                mLoadMoreView.stopLoad();
            }
        });
        updateTitle();

        // Lists the top folder of the stack, or the root id when the stack is empty.
        long rootFileId = mRootFileId;
        if (!EmptyUtils.isEmpty(mPushList)) {
            rootFileId = mPushList.get(mPushList.size() - 1).getId();

        }

        // Requests pages of up to 100 entries for the chosen folder.
        api.list(rootFileId, pageIndex, 100, 0);

    }

    private void updateTitle() {
        if (EmptyUtils.isEmpty(mPushList)) {
            mTitleLayout.setTitle(R.string.item_tool_tianyi);
        } else {
            mTitleLayout.setTitle(mPushList.get(mPushList.size() - 1).getName());
        }
    }

    /**
     * Pops the current folder and reloads page 1 of its parent; returns false at the root so
     * callers can leave the screen instead.
     */
    private boolean tryBackToParentDir() {
        boolean ret = false;

        if (!EmptyUtils.isEmpty(mPushList)) {
            mPushList.remove(mPushList.size() - 1);
            getTYFileList(1);
            ret = true;
        }
        return ret;
    }

    /**
     * Both branches clear mSelectedList, so entering or leaving selection mode never keeps earlier
     * picks.
     */
    private void showSelectedView(boolean show) {
        if (show) {
            mSelectedList.clear();
            mSelectPanel.showPanel(true);
            isSelectView = true;
        } else {
            mSelectedList.clear();
            mSelectPanel.hidePanel(true);
            isSelectView = false;
        }
    }

    /**
     * Rebuilds the selection from scratch: select-all takes mFileList with enableFolder, otherwise
     * mCanSelectList. With 3 folders and 5 files and enableFolder off, the panel shows 5 of 5
     * after select-all and 5 of 0 after clearing.
     */
    public void doAll(boolean selected) {
        mSelectedList.clear();
        if (selected) {
            if (enableFolder) {
                mSelectedList.addAll(mFileList);
            } else {
                mSelectedList.addAll(mCanSelectList);
            }
        }
        if (enableFolder) {
            mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());
        } else {
            mSelectPanel.updateCount(mCanSelectList.size(), mSelectedList.size());
        }
        mAdapter.init(mFileList, selected);
        mAdapter.setSelectedAll(selected);
        mAdapter.notifyDataSetChanged();
    }

    private void updateSelectPosition(int position) {
        // Reads the mark before toggling; notifyItemChanged only schedules a rebind, so the map
        // update below is already in place when the row is redrawn.
        boolean isSelect = mAdapter.mPositionSelectedList.get(position);
        mAdapter.notifyItemChanged(position);
        TianyiFileInfo fileInfo = mAdapter.getItem(position);
        // The folder check is repeated here because the long-press and checkbox paths reach this
        // method without the click handler's check.
        if (-1 == fileInfo.getMediaType() && !enableFolder) {
            return;
        }
        if (isSelect) {
            // Unmarking any single item clears the adapter's select-all flag.
            if (mAdapter.isSelectedAll()) {
                mAdapter.setSelectedAll(false);
            }
            mAdapter.mPositionSelectedList.put(position, false);
            mSelectedList.remove(fileInfo);
        } else {
            mAdapter.mPositionSelectedList.put(position, true);
            mSelectedList.add(fileInfo);
        }
        if (enableFolder) {
            mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());
        } else {
            mSelectPanel.updateCount(mCanSelectList.size(), mSelectedList.size());
        }
    }

    /**
     * Shows a device directory tree centred on the title; the picked path becomes uploadPath, and
     * the label swaps only the "/" and "public" prefixes.
     */
    private void showOneOSTreeView() {
        ServerFileTreeView serverFileTreeView = new ServerFileTreeView(this, mLoginSession, true);
        serverFileTreeView.showPopupCenter(mTitleLayout);
        serverFileTreeView.setOnPasteListener(new ServerFileTreeView.OnPasteFileListener() {
            @Override
            public void onPaste(String path) {
                uploadPath = path;

                if (path.startsWith("/")) {
                    path = path.replaceFirst("/", getString(R.string.btn_my_oneos) + "/");
                } else if (path.startsWith("public")) {
                    path = path.replaceFirst("public", getString(R.string.file_type_public));
                }
                mUploadPathBtn.setText(
                        getResources().getString(R.string.btn_upload_to) + path);
            }
        });
    }

    /**
     * Sends only file ids, skipping folders regardless of enableFolder, together with uploadPath
     * through the server download API.
     */
    private void downloadToOneOS() {
        if (mTianyiInfo == null) {
            return;
        }
        ArrayList<Long> fileList = new ArrayList<>();
        if (!mSelectedList.isEmpty()) {
            for (TianyiFileInfo fileInfo : mSelectedList) {
                if (fileInfo.getMediaType() == -1) {
                    continue;
                }

                fileList.add(fileInfo.getId());
            }

            String token = mTianyiInfo.getAccessToken();
            String deviceId = mTianyiInfo.getDeviceId();
            ServerBDDownloadAPI api = new ServerBDDownloadAPI(token, deviceId);
            api.setOnListener(new ServerBDDownloadAPI.OnDownloadListener() {
                @Override
                public void onStart(String tag) {
                    showLoading(R.string.operating_uploading, true);
                }

                @Override
                public void onSuccess(String tag) {
                    showSelectedView(false);
                    // On success the loader stays up for one second before the toast, and then the
                    // screen closes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            ToastHelper.showToast(R.string.tip_add_upload_success);
                            finish();
                        }
                    }, 1000);
                }

                @Override
                public void onFailure(String tag, int errNo, String errMsg) {
                    dismissLoading();
                    showSelectedView(false);
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errNo, errMsg));
                }
            });
            api.download(fileList, uploadPath, 2);
        } else {
            ToastHelper.showToast(R.string.baidupan_upload_tips);
        }

    }

    //由设备端完成下载
    private void downloadByDevice() {

        // The session is read fresh here rather than taken from mLoginSession, and nothing is sent
        // without it.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) {
            return;
        }

        ArrayList<AddTaskBean> list = new ArrayList<>();
        if (!mSelectedList.isEmpty()) {
            for (TianyiFileInfo fileInfo : mSelectedList) {
                // Folders are dropped unless enableFolder is set; when allowed they are sent with
                // is_dir 1.
                if (!enableFolder && fileInfo.getMediaType() == -1) {
                    continue;
                }

                // String concatenation turns the numeric id into the string the task bean expects.
                String fileId = fileInfo.getId() + "";
                String tianyiPath = fileInfo.getPath();
                long size = fileInfo.getSize();
                int is_dir = (fileInfo.getMediaType() == -1) ? 1 : 0;


                AddTaskBean addTaskBean = new AddTaskBean(fileId, tianyiPath, size, is_dir);
                addTaskBean.setFileName(fileInfo.getName());
                list.add(addTaskBean);

            }

            OneOSBDAddTaskAPI api = new OneOSBDAddTaskAPI(loginSession);
            api.setOnListener(new OneOSBDAddTaskAPI.OnGetTaskListener() {
                @Override
                public void onStart(String tag) {
                    showLoading(R.string.loading, true);
                }

                @Override
                public void onSuccess(String tag) {
                    dismissLoading();
                    ToastHelper.showToast(R.string.tip_add_upload_success);
                    showSelectedView(false);
                    // The success toast shows at once and the screen closes 2 seconds later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);
                }

                @Override
                public void onFailure(String tag, int errNo, String errMsg) {
                    dismissLoading();
                    showSelectedView(false);
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errNo, errMsg));
                }
            });
            // The cloud type read from the intent must be set before addDownload sends the
            // request.
            api.setCloudType(cloudType);
            api.addDownload(list, uploadPath);
        } else {
            // With nothing marked, only a tip is shown and no request is made.
            ToastHelper.showToast(R.string.baidupan_upload_tips);
        }

    }

}
