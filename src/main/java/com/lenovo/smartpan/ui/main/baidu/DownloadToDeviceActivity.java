/*
 * Lists a Baidu cloud account's files one page at a time, lets the user pick entries, and submits
 * them to either a Baidu server download API or the device's add-task API. onResume,
 * pull-to-refresh, load-more, folder taps and back navigation all go through getDBFileList. Its
 * success callback replaces or appends to mFileList and mCanSelectList and only then records
 * mCurPath and mCurPage. Selection lives in two places: mSelectedList holds the chosen items and
 * the adapter's mPositionSelectedList holds per-row flags. The enableFolder and cloudType intent
 * extras decide whether folders can be picked and which submit route the upload button takes.
 */
package com.lenovo.smartpan.ui.main.baidu;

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
import com.lenovo.smartpan.model.adapter.BaiduFileListAdapter;
import com.lenovo.smartpan.model.baidu.AddTaskBean;
import com.lenovo.smartpan.model.baidu.BaiduFileInfo;
import com.lenovo.smartpan.model.baidu.BaiduInfo;
import com.lenovo.smartpan.model.oneos.api.baidu.OneOSBDAddTaskAPI;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBDDownloadAPI;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBDFileListAPI;
import com.lenovo.smartpan.ui.BaseActivity;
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

import java.io.File;
import java.util.ArrayList;

public class DownloadToDeviceActivity extends BaseActivity implements View.OnClickListener, BaseFooterView.OnLoadListener, BaseHeaderView.OnRefreshListener {

    private static final String TAG = "DownloadToDevice";

    /**
     * Baidu credentials read once in onCreate; while null, listing and the server download return
     * without doing anything.
     */
    private BaiduInfo mBaiduInfo;

    /**
     * All entries loaded so far for mCurPath, across every page fetched; the adapter is built on
     * and re-initialised with this same list.
     */
    private ArrayList<BaiduFileInfo> mFileList = new ArrayList<>();

    private BaiduFileListAdapter mAdapter;

    private EmptyLayout mEmptyLayout;

    private BaseHeaderView mRefreshHeaderView;
    private BaseFooterView mLoadMoreView;

    private TitleBackLayout mTitleLayout;

    private FileSelectPanel mSelectPanel;

    /**
     * True while the select panel is shown; it turns folder taps into selection toggles instead of
     * navigation.
     */
    private boolean isSelectView = false;
    /**
     * Path of the listing on screen, always with "/" as the root; tryBackToParentDir treats "/" as
     * having no parent.
     */
    private String mCurPath = "/";

    /**
     * Zero-based page of the last successful listing; load-more asks for the page after it.
     */
    private int mCurPage = 0;

    private ArrayList<BaiduFileInfo> mSelectedList = new ArrayList<>();

    private LoginSession mLoginSession;

    /**
     * Raw destination path sent with the submit request, kept apart from the translated text shown
     * on the button.
     */
    private String uploadPath = "/";

    private Button mUploadPathBtn;
    /**
     * Only the non-directory entries of the loaded pages; it is the select-all source and the
     * count total when folders cannot be selected.
     */
    private ArrayList<BaiduFileInfo> mCanSelectList = new ArrayList<>();
    private boolean enableFolder = false;

    /**
     * Request code that matches the SelectCloudDirActivity result in onActivityResult.
     */
    private final int REQUESTCODE_SET_PATH = 1;

    /**
     * Passed to the add-task API before the device download is queued.
     */
    private int cloudType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_select_file);

        mLoginSession = LoginManage.getInstance().getLoginSession();
        mBaiduInfo = LoginManage.getInstance().getBaiduInfo();

        Intent intent = getIntent();
        // Without an intent, folders stay unselectable and cloudType stays 0.
        if (intent != null) {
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
        // Dismissing the panel leaves select mode and clears every row through doAll(false).
        mSelectPanel.setOnSelectListener(new FileSelectPanel.OnFileSelectListener() {
            @Override
            public void onSelect(boolean selectAll) {
                doAll(selectAll);
            }

            @Override
            public void onDismiss() {
                isSelectView = false;
                doAll(false);
            }
        });
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(this);
        mLoadMoreView = $(R.id.pull_load_more_footer);
        mLoadMoreView.setOnLoadListener(this);
        // Clicks on this button reach onClick, which picks the submit route.
        Button mSubmitButton = $(R.id.btn_upload, this);
        mUploadPathBtn = $(R.id.btn_upload_path);
        // The default label names My OneOS, which matches the initial uploadPath of "/".
        mUploadPathBtn.setText(getResources().getString(R.string.txt_upload_to) + getResources().getString(R.string.btn_my_oneos));
        mUploadPathBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DownloadToDeviceActivity.this, SelectCloudDirActivity.class);
                startActivityForResult(intent, REQUESTCODE_SET_PATH);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result from the folder picker changes the destination.
        if (requestCode == REQUESTCODE_SET_PATH && resultCode == Activity.RESULT_OK) {
            String mSelectedDirPath = data.getStringExtra("path");
            Log.d(TAG, "onActivityResult mSelectedDirPath is " + mSelectedDirPath);
            changeDirPath(mSelectedDirPath);
        }
    }

    /**
     * Stores the raw path in uploadPath, then rewrites a copy for display only. For example,
     * "/sata/usbdisk/Movies" is shown as the USB label plus "/Movies", and "/docs" becomes the My
     * OneOS label plus "/docs". The USB and SafeBox prefixes are tested before the bare "/"
     * because those paths also start with "/".
     */
    public void  changeDirPath(String path){
        uploadPath = path;
        if (path.startsWith("/sata/usbdisk")) {
            path = path.replaceFirst("/sata/usbdisk", getString(R.string.file_type_usb));
        } else if (path.startsWith("public")) {
            path = path.replaceFirst("public", getString(R.string.file_type_public));
        } else if (path.startsWith("/.SafeBox/")) {
            path = getResources().getString(R.string.item_type_safe) + path.replaceFirst("/.SafeBox/", "/");
        } else if (path.startsWith("/")) {
            path = path.replaceFirst("/", getString(R.string.btn_my_oneos) + "/");
        }
        FileUtils.formatPath(uploadPath);
        Log.d(TAG, "changeDirPath: path is " + path);
        mUploadPathBtn.setText(getResources().getString(R.string.btn_upload_to) + path);
    }

    @Override
    public void onRefresh(final BaseHeaderView headerView) {
        // After a 300 ms delay, reloads page 0 of the current folder, which replaces the list
        // instead of appending to it.
        headerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                getDBFileList(mCurPath, 0);
            }
        }, 300);
    }

    @Override
    public void onLoad(final BaseFooterView loadMore) {
        loadMore.postDelayed(new Runnable() {
            @Override
            public void run() {
                // mCurPage moves forward only on success, so a failed load-more retries the same
                // page next time.
                getDBFileList(mCurPath, mCurPage + 1);
            }
        }, 300);
    }

    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.title_baidu_yun_file);
        mTitleLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title bar back arrow first climbs one folder and closes the screen only at
                // the root.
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
        mAdapter = new BaiduFileListAdapter(this, mFileList);
        mAdapter.setFolderAble(enableFolder);
        RecyclerView recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                BaiduFileInfo item = mAdapter.getItem(position);

                // In select mode, or on a file, a tap toggles selection, and folders toggle only
                // when enableFolder is set. Outside select mode, a folder tap opens the folder.
                boolean isDir = item.getIsDir() == 1;
                if (isSelectView || !isDir) {
                    if (enableFolder || !isDir) {
                        updateSelectPosition(position);
                    }
                    return;
                }
                String dirPath = item.getPath();
                // The title changes right away, but mCurPath changes only once the listing
                // succeeds.
                updateTitle(item.getFilename());
                getDBFileList(dirPath, 0);
            }
        });

        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {

                // A long press enters select mode, clears earlier picks and selects the pressed
                // row. On a folder with enableFolder off, updateSelectPosition ignores it and the
                // selection stays empty.
                showSelectedView(true);
                doAll(false);
                updateSelectPosition(position);
                return true;
            }
        });

        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Only the row's select icon counts; it opens select mode first if it is not
                // already open.
                if (view.getId() == R.id.ibtn_select) {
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
        // Reloads page 0 on each resume, which covers the first start and the return from the
        // folder picker.
        getDBFileList(mCurPath, 0);
    }

    @Override
    public void onBackPressed() {
        // Back leaves select mode first, then climbs folders, and exits only at the root.
        if (isSelectView) {
            showSelectedView(false);
        } else if (!tryBackToParentDir()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_upload:
                // enableFolder sends the picks, folders included, to the device add-task API.
                // Otherwise the server download API receives file ids only.
                if (enableFolder){
                    downloadByDevice();
                }else {
                    downloadToOneOS();
                }
                break;
        }
    }

    private void getDBFileList(final String path, final int page) {
        if (mBaiduInfo == null) return;
        String accessToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();
        ServerBDFileListAPI fileListAPI = new ServerBDFileListAPI(accessToken, deviceId);
        fileListAPI.setOnListener(new ServerBDFileListAPI.OnFileListListener() {
            @Override
            public void onStart(String requestId) {
                // The blocking loading dialog appears only when the pull header reports type 0.
                if (mRefreshHeaderView.getType() == 0) {
                    showLoading(R.string.loading, true);
                }
            }

            @Override
            public void onSuccess(String requestId, int page, ArrayList<BaiduFileInfo> outList) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                mLoadMoreView.stopLoad();

                // Each successful listing leaves select mode and empties mSelectedList, so earlier
                // picks do not carry into the new rows.
                showSelectedView(false);
                // Page 0 replaces the rows and later pages append. For example, 100 rows on page 0
                // followed by 40 on page 1 gives 140 rows.
                if (page == 0) {
                    mFileList.clear();
                    mCanSelectList.clear();
                }

                // The empty view shows only when nothing is loaded and nothing arrived; a
                // non-empty later page hides it again.
                if (EmptyUtils.isEmpty(mFileList) && EmptyUtils.isEmpty(outList)) {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                } else {
                    for (BaiduFileInfo fileInfo :
                            outList) {
                        // Directories are never added to mCanSelectList.
                        if (1 != fileInfo.getIsDir()) {
                            mCanSelectList.add(fileInfo);
                        }
                    }
                    mFileList.addAll(outList);
                    mAdapter.init(mFileList, false);
                    mEmptyLayout.setVisibility(View.GONE);
                }

                // Recorded only here, so a failed request leaves the previous path and page in
                // place.
                mCurPath = path;
                mCurPage = page;
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String requestId, int errorNo, String errorMsg) {
                // Both pull indicators are stopped so the user can try again, and the Baidu error
                // code is mapped to a message.
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                mLoadMoreView.stopLoad();
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
            }
        });
        fileListAPI.list(path, page, 100, 0);
    }

    private void updateTitle(String dirName) {
        mTitleLayout.setTitle(dirName);
    }

    private boolean tryBackToParentDir() {
        // "/" is the root and has no parent to climb to.
        if (!mCurPath.equals("/")) {
            backToParentDir(mCurPath);
            return true;
        }
        return false;
    }

    private void backToParentDir(String currentDir) {
        // mCurPath is set before the request, so a failed reload still leaves the parent path
        // current. For "/a/b", the parent is "/a/". Splitting "/a/" gives ["", "a"] because
        // trailing empty parts are dropped, so the title becomes "a". The root gets the Baidu
        // label.
        mCurPath = getParentPath(currentDir);
        String dirName = mCurPath.equals("/") ? getResources().getString(R.string.item_tool_baidu) : mCurPath.split("/")[mCurPath.split("/").length - 1];
        mTitleLayout.setTitle(dirName);
        getDBFileList(mCurPath, 0);
    }

    /**
     * Drops one trailing separator, then keeps everything up to and including the last one. For
     * example, "/a/b/" gives "/a/", and "/a" gives "/".
     */
    private String getParentPath(String currentDir) {
        String path = currentDir;
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(0, path.lastIndexOf(File.separator) + 1);
    }

    private void showSelectedView(boolean show) {
        // Both branches empty mSelectedList; the adapter's per-row flags are left to doAll or a
        // new listing.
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

    public void doAll(boolean isSelectedAll) {
        // Select all copies every loaded entry, or only the files when folders are not allowed.
        mSelectedList.clear();
        if (isSelectedAll) {
            mSelectedList.addAll(enableFolder ? mFileList : mCanSelectList);
        }
        // The panel total comes from the same list that select-all draws from, so "all selected"
        // shows equal counts.
        if (enableFolder) {
            mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());
        }else {
            mSelectPanel.updateCount(mCanSelectList.size(), mSelectedList.size());
        }
        mAdapter.init(mFileList, isSelectedAll);
        mAdapter.setSelectedAll(isSelectedAll);
        mAdapter.notifyDataSetChanged();
    }

    private void updateSelectPosition(int position) {
        // Reads the row's current flag before toggling it. notifyItemChanged only schedules a
        // rebind, so the row is redrawn with the flag written below.
        boolean isSelected = mAdapter.mPositionSelectedList.get(position);
        mAdapter.notifyItemChanged(position);
        BaiduFileInfo item = mAdapter.getItem(position);
        // With folders disabled, a folder row is refreshed but never selected.
        if (1 == item.getIsDir() && !enableFolder) {
            return;
        }
        if (isSelected) {
            // Deselecting any single row also clears the adapter's select-all state.
            if (mAdapter.isSelectedAll()) {
                mAdapter.setSelectedAll(false);
            }
            mAdapter.mPositionSelectedList.put(position, false);
            mSelectedList.remove(item);
        } else {
            mAdapter.mPositionSelectedList.put(position, true);
            mSelectedList.add(item);
        }
        if (enableFolder) {
            mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());
        }else {
            mSelectPanel.updateCount(mCanSelectList.size(), mSelectedList.size());
        }
    }

    private void showOneOSTreeView() {
        // Shows a device folder tree popup. Choosing a folder sets uploadPath and puts a display
        // version on the button. Only the "/" and "public" prefixes are translated, and "/" is
        // tested first.
        ServerFileTreeView treeLayout = new ServerFileTreeView(this, mLoginSession, true);
        treeLayout.showPopupCenter(mTitleLayout);
        treeLayout.setOnPasteListener(new ServerFileTreeView.OnPasteFileListener() {
            @Override
            public void onPaste(String path) {
                uploadPath = path;
                String showPath = path;
                if (path.startsWith("/")) {
                    showPath = showPath.replaceFirst("/", getString(R.string.btn_my_oneos) + "/");
                } else if (path.startsWith("public")) {
                    showPath = showPath.replaceFirst("public", getString(R.string.file_type_public));
                }
                mUploadPathBtn.setText(getResources().getString(R.string.btn_upload_to) + showPath);
            }
        });
    }

    private void downloadToOneOS() {
        if (mBaiduInfo == null) return;
        ArrayList<Long> ids = new ArrayList<>();
        if (!mSelectedList.isEmpty()) {
            for (BaiduFileInfo item :
                    mSelectedList) {
                // Folders are skipped, so only file ids are sent to the server download API.
                if (item.getIsDir() == 1) continue;
                ids.add(item.getFileId());
            }
            String accessToken = mBaiduInfo.getAccessToken();
            String deviceId = mBaiduInfo.getDeviceId();
            ServerBDDownloadAPI downloadAPI = new ServerBDDownloadAPI(accessToken, deviceId);
            downloadAPI.setOnListener(new ServerBDDownloadAPI.OnDownloadListener() {

                @Override
                public void onStart(String requestId) {
                    showLoading(R.string.operating_uploading, true);
                }

                @Override
                public void onSuccess(String requestId) {
                    showSelectedView(false);
                    // Keeps the loading dialog up for 1 s, then shows the success toast and closes
                    // the screen.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            ToastHelper.showToast(R.string.tip_add_upload_success);
                            finish();
                        }
                    },1000);

                }

                @Override
                public void onFailure(String requestId, int errorNo, String errorMsg) {
                    dismissLoading();
                    showSelectedView(false);
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
                }
            });

            downloadAPI.download(ids, uploadPath, 2);
        } else {
            // With nothing selected, no request is sent and a hint is shown.
            ToastHelper.showToast(R.string.baidupan_upload_tips);
        }
    }

    private void downloadByDevice() {
        // Reads the current login session each time; without one, nothing is sent.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) return;

        ArrayList<AddTaskBean> ids = new ArrayList<>();
        if (!mSelectedList.isEmpty()) {
            for (BaiduFileInfo item :
                    mSelectedList) {
                // onClick routes here only when enableFolder is true, so in that path this check
                // never skips a folder.
                if (!enableFolder){
                    if (item.getIsDir() == 1) continue;
                }
                long fs_id = item.getFileId();
                String path = item.getPath();
                long size = item.getSize();
                int isDir = item.getIsDir();
                // Each task carries the Baidu file id as a string, along with the path, size and
                // directory flag.
                AddTaskBean taskBean = new AddTaskBean(String.valueOf(fs_id), path, size, isDir);
                ids.add(taskBean);
            }


            OneOSBDAddTaskAPI OSBDAddTaskAPI = new OneOSBDAddTaskAPI(loginSession);
            OSBDAddTaskAPI.setOnListener(new OneOSBDAddTaskAPI.OnGetTaskListener() {
                @Override
                public void onStart(String requestId) {
                    showLoading(R.string.loading, true);
                }

                @Override
                public void onSuccess(String requestId) {
                    dismissLoading();
                    ToastHelper.showToast(R.string.tip_add_upload_success);
                    showSelectedView(false);
                    // The success toast shows at once, and the screen closes after 2 s.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    },2000);
                }

                @Override
                public void onFailure(String requestId, int errorNo, String errorMsg) {
                    dismissLoading();
                    showSelectedView(false);
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
                }
            });
            // cloudType must be set before addDownload issues the request.
            OSBDAddTaskAPI.setCloudType(cloudType);

            OSBDAddTaskAPI.addDownload(ids, uploadPath);
        } else {
            ToastHelper.showToast(R.string.baidupan_upload_tips);
        }
    }
}
