/*
 * Shows the folders and files stored on the logged-in device, lets the user pick some of them, and
 * submits the picked paths to the device as a cloud upload task. The intent extra cloudType (0 or
 * 1) sets the default target, which folder picker opens and whether the task gets the picked path
 * (0) or the picked folder id (1). getOneOSFileList is the only place that fills mFileList,
 * mCanSelectList and mCurPath, and each successful listing leaves select mode. Selection state is
 * kept twice, in mSelectedList and in the adapter's per-position map, and the select methods keep
 * both in step. Back steps up through parent folders before the screen closes.
 */
package com.lenovo.smartpan.ui.main.baidu;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.OnsOSFileListAdapter;
import com.lenovo.smartpan.model.baidu.BaiduInfo;
import com.lenovo.smartpan.model.oneos.api.baidu.OneOSBDAddTaskAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDirAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBDUploadAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.main.tianyi.SelectTianyiDirActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileSelectPanel;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.io.File;
import java.util.ArrayList;

/**
 * @Description 备份文件到百度网盘界面
 */
public class UploadToBaiduActivity extends BaseActivity implements View.OnClickListener, BaseFooterView.OnLoadListener, BaseHeaderView.OnRefreshListener {
    private static final String TAG = "UploadToBaiduActivity";

    private TitleBackLayout mTitleLayout;

    private EmptyLayout mEmptyLayout;
    private FileSelectPanel mSelectPanel;

    private BaseHeaderView mRefreshHeaderView;
    private BaseFooterView mLoadMoreView;
    private OnsOSFileListAdapter mAdapter;
    /**
     * Adapter data. Every listing clears and refills this same list instead of assigning a new
     * one.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    /**
     * True while the select panel is open. It decides whether a tap opens a folder or toggles a
     * selection, and what back does first.
     */
    private boolean isSelectView = false;
    /**
     * Folder currently listed. A successful listing sets it from the dir the server returns, and
     * backToParentDir sets it before it lists. "/" is the root, where back leaves the screen.
     */
    private String mCurPath = "/";
    /**
     * Entries picked for upload. It is emptied whenever select mode opens or closes.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();
    /**
     * The non-folder entries of the current listing. When folders are disabled, this is the set
     * select-all takes and the total shown in the panel count.
     */
    private ArrayList<OneOSFile> mCanSelectList = new ArrayList<>();
    private LoginSession mLoginSession;
    private BaiduInfo mBaiduInfo;

    /**
     * Target for the upload. It starts as the default path string for the cloud type and is then
     * replaced by the path the picker returns.
     */
    private String mUploadPath;
    /**
     * Folder id returned by the picker. It is sent only for cloudType 1 and stays 0 until a folder
     * is picked.
     */
    private long mUploadFid;
    private Button mUploadPathBtn;
    private final int REQUESTCODE_SET_PATH = 1;
    private RecyclerView recyclerView;
    /**
     * Only 0 and 1 are handled. Any other value leaves mUploadPath unset, makes the path button do
     * nothing and makes the upload send no task.
     */
    private int cloudType = 0;
    /**
     * When true, folders can be selected and count toward the panel totals as well as files.
     */
    private boolean enableFolder = false;
    /**
     * Runs the 2 s listing retries. Its callbacks are cleared in onDestroy, so no retry starts
     * after the screen is gone.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_select_file);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        mBaiduInfo = LoginManage.getInstance().getBaiduInfo();
        Intent intent = getIntent();
        if (intent != null) {
            // Both extras fall back to their defaults when absent: folders not selectable, cloud
            // type 0.
            enableFolder = intent.getBooleanExtra("enableFolder", false);
            cloudType = intent.getIntExtra("cloudType", 0);
        }
        initViews();
        // Loads the root folder; mCurPath is still "/" here.
        getOneOSFileList(mCurPath);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves select mode, then moves up one folder, and closes the screen only when
        // already at the root.
        if (isSelectView) {
            showSelectedView(false);
        } else {
            if (!tryBackToParentDir()) {
                super.onBackPressed();
                return;
            }
        }
    }

    private void initViews() {
        initTitleLayout();
        initEmptyLayout();
        mSelectPanel = $(R.id.layout_select_top_panel);
        // Select all and select none both go through doAll. Dismiss clears the flag and the
        // selection directly, without calling showSelectedView.
        mSelectPanel.setOnSelectListener(new FileSelectPanel.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isAll) {
                doAll(isAll);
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

        // The two-argument lookup also registers this activity as the click listener, which routes
        // to onClick and then to uploadByDevice.
        Button btnUpload = $(R.id.btn_upload, this);
        btnUpload.setText(getResources().getString(R.string.txt_baidu_upload));
        mUploadPathBtn = $(R.id.btn_upload_path);
        mUploadPathBtn = $(R.id.btn_upload_path, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the folder picker for the current cloud type. Its result comes back in
                // onActivityResult under REQUESTCODE_SET_PATH.
                if (cloudType == 0) {
                    Intent intent = new Intent(UploadToBaiduActivity.this, SelectBaiduDirActivity.class);
                    startActivityForResult(intent, REQUESTCODE_SET_PATH);
                } else if (cloudType == 1) {
                    Intent intent = new Intent(UploadToBaiduActivity.this, SelectTianyiDirActivity.class);
                    startActivityForResult(intent, REQUESTCODE_SET_PATH);
                }
            }
        });

        // Sets the default target for each cloud type. For type 1, mUploadFid keeps its initial 0
        // until the user picks a folder.
        if (cloudType == 0) {
            mUploadPath = getString(R.string.txt_baidu_default_upload_path);
            mUploadPathBtn.setText(getResources().getString(R.string.txt_baidu_upload_to) + getResources().getString(R.string.txt_baidu_default_upload_path));
        } else if (cloudType == 1) {
            mUploadPath = getString(R.string.txt_tianyi_default_upload_path);
            mUploadPathBtn.setText(getResources().getString(R.string.txt_baidu_upload_to) + getResources().getString(R.string.txt_tianyi_default_upload_path));
        }

        initAdapter();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUESTCODE_SET_PATH:
                if (resultCode == RESULT_OK) {
                    // The picker returns the path and the folder id. A missing id reads as 0.
                    mUploadPath = data.getStringExtra("path");
                    mUploadFid = data.getLongExtra("fid", 0);
                    Log.d(TAG, "onActivityResult mSelectedDirPath is " + mUploadPath);
                    Log.d(TAG, "onActivityResult mUploadFid is " + mUploadFid);
                    changeDirPath(mUploadPath);
                }
                break;
            default:
                break;
        }
    }

    public void changeDirPath(String path) {
        mUploadPath = path;
        String strPath = path;
        // Only the button label changes: for cloudType 0 the first "/" becomes the drive label
        // plus "/". For example, "/backup" is shown as label + "/backup", while mUploadPath keeps
        // "/backup".
        if (mUploadPath.startsWith("/") && cloudType == 0) {
            strPath = mUploadPath.replaceFirst("/", getString(R.string.item_tool_baidu) + "/");
        }
        mUploadPathBtn.setText(getResources().getString(R.string.txt_baidu_upload_to) + strPath);
    }

    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.app_name);
        mTitleLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        // The adapter is built on mFileList itself, so later in-place refills plus
        // notifyDataSetChanged are enough to redraw it.
        mAdapter = new OnsOSFileListAdapter(this, mLoginSession, mFileList);
        mAdapter.setFolderAble(enableFolder);
        recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Outside select mode a tap opens a folder. In select mode a tap toggles a file,
                // or any entry when folders are enabled. Every other tap is ignored, so tapping a
                // file outside select mode does nothing.
                OneOSFile onsFile = mAdapter.getItem(position);
                boolean isDir = onsFile.isDirectory();
                if (!isSelectView && isDir) {//单击进入文件夹
                    String path = onsFile.getPath();
                    updateTitle(onsFile.getName());
                    getOneOSFileList(path);
                } else if (isSelectView && (enableFolder || !isDir)) {//单击选择文件
                    updateSelectPosition(position);
                }
            }
        });
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // A long press opens select mode and clears any earlier picks, so the pressed row
                // becomes the only selection. Returning true stops the same press from also
                // counting as a tap.
                showSelectedView(true);
                doAll(false);
                updateSelectPosition(position);
                return true;
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The row's select button opens select mode on first use, clearing old picks, and
                // then toggles its row.
                if (view.getId() == R.id.ibtn_select) {
                    if (!isSelectView) {//点击选择按钮开始选择模式
                        showSelectedView(true);
                        doAll(false);
                    }
                    updateSelectPosition(position);
                }
            }
        });
    }

    @Override
    public void onRefresh(final BaseHeaderView view) {
        // Waits 300 ms, then reloads the current folder; the success and failure callbacks stop
        // the header.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                getOneOSFileList(mCurPath);
            }
        }, 300L);
    }

    @Override
    public void onLoad(final BaseFooterView view) {
        // Load-more reloads the whole current folder again; no offset or page is passed.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                getOneOSFileList(mCurPath);
            }
        }, 300L);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_upload:
                uploadByDevice();
                break;
        }
    }

    /**
     * Lists the directory at path and shows it. While the token needs refreshing it re-posts
     * itself every 2 s, with no retry limit until the screen is destroyed, before any request is
     * sent.
     */
    private void getOneOSFileList(final String path) {
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(path);
                }
            }, 2000);
        } else {
            OneOSListDirAPI oneOSListDirAPI = new OneOSListDirAPI(mLoginSession, path);
            oneOSListDirAPI.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
                @Override
                public void onStart(String apiName) {
                    if (mRefreshHeaderView.getType() == 0) {
                        showLoading(R.string.loading, true);
                    }
                }

                @Override
                public void onSuccess(String apiName, String dir, int start, int limit, int count, ArrayList<OneOSFile> fileList) {
                    dismissLoading();
                    mRefreshHeaderView.stopRefresh();
                    mLoadMoreView.stopLoad();
                    // Leaves select mode because selections are tied to positions in the old
                    // listing, which no longer match the new one.
                    showSelectedView(false);
                    if (EmptyUtils.isEmpty(fileList)) {
                        mFileList.clear();
                        mCanSelectList.clear();
                        mAdapter.init(mFileList, false);
                        mAdapter.notifyDataSetChanged();
                        mEmptyLayout.setVisibility(View.VISIBLE);
                        // mCurPath changes only on success. A failed listing keeps the old path,
                        // even though a tap on a folder has already changed the title.
                        mCurPath = dir;
                    } else {
                        mFileList.clear();
                        mCanSelectList.clear();

                        // Only files go into the selectable subset; folders are shown but are not
                        // counted there.
                        for (OneOSFile file : fileList) {
                            if (!file.isDirectory()) {
                                mCanSelectList.add(file);
                            }
                        }
                        mFileList.addAll(fileList);
                        mAdapter.init(mFileList, false);
                        mAdapter.notifyDataSetChanged();
                        mEmptyLayout.setVisibility(View.GONE);
                        mCurPath = dir;
                    }
                }

                @Override
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                public void onFailure(String apiName, int errorNo, String strMsg) {
                    dismissLoading();
                    mRefreshHeaderView.stopRefresh();
                    mLoadMoreView.stopLoad();
                    if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED
                            || errorNo == HttpErrorNo.ERR_UNABLE_HOST) {
                        // Skips the dialog if the screen was destroyed while the request was
                        // running, since a dialog cannot be shown for a destroyed activity.
                        if (isDestroyed()) {
                            return;
                        }
                        new MiDialog.Builder(UploadToBaiduActivity.this)
                                .title(R.string.tips)
                                .content(R.string.request_connection_refused)
                                .neutral(R.string.confirm)
                                .onNeutral(new MiDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        // Leaves this screen for the device screen after the user
                                        // confirms.
                                        gotoDeviceActivity(false);
                                    }
                                })
                                .show();
                    } else if (errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                        // On a not-logged-in error it asks for a new token and retries the same
                        // path 2 s later. The retry passes through the token-wait check at the top
                        // again.
                        TokenManage.getInstance().refreshToken();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 隔两秒重试
                                getOneOSFileList(path);
                            }
                        }, 2000);
                    } else {
                        // Any other error is only shown as a toast; the list keeps its previous
                        // contents.
                        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                    }
                }
            });
            // Starts the request; all results arrive through the listener above.
            oneOSListDirAPI.list();
        }
    }

    /**
     * 更新标题
     */
    private void updateTitle(String dirName) {
        mTitleLayout.setTitle(dirName);
    }

    /**
     * 尝试回上级目录
     */
    private boolean tryBackToParentDir() {
        // Returns true when it has handled back by moving up, so callers close the screen only at
        // the root.
        if (!mCurPath.equals("/")) {
            backToParentDir(mCurPath);
            return true;
        }
        return false;
    }

    /**
     * 回上级目录
     */
    private void backToParentDir(String path) {
        // The parent is computed and stored before the listing returns. The title uses the last
        // path segment: for "/aa/", split gives ["", "aa"] (trailing empty strings are dropped),
        // so the title is "aa".
        mCurPath = getParentPath(path);
        String dirName = mCurPath.equals("/")
                ? getResources().getString(R.string.app_name)
                : mCurPath.split("/")[mCurPath.split("/").length - 1];
        updateTitle(dirName);
        getOneOSFileList(mCurPath);
    }

    /**
     * 获取父目录地址
     * 如：/aa/bb
     * 父目录地址为：/aa/
     */
    private String getParentPath(String path) {
        // A trailing separator is stripped first, so "/aa/bb/" and "/aa/bb" both give "/aa/".
        // "/aa" gives "/". The path must contain a separator.
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(0, path.lastIndexOf(File.separator) + 1);
    }

    private void showSelectedView(boolean isShow) {
        if (isShow) {
            // Both branches empty the selection, so entering or leaving select mode never carries
            // over old picks.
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
     * 全选与全不选
     */
    public void doAll(boolean isSelectAll) {
        // Rebuilds the selection from scratch instead of toggling. Select-all takes every entry
        // when folders are enabled, otherwise only mCanSelectList. The count's total uses the same
        // set, so a full selection shows for example 3 of 3 files even in a folder that also holds
        // 2 subfolders.
        mSelectedList.clear();
        if (isSelectAll) {//全选
            mSelectedList.addAll(enableFolder ? mFileList : mCanSelectList);
        }
        if (enableFolder) {
            mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());
        } else {
            mSelectPanel.updateCount(mCanSelectList.size(), mSelectedList.size());
        }
        // Re-initialising the adapter with the flag marks every row as checked or unchecked,
        // keeping its per-position map in line with mSelectedList.
        mAdapter.init(mFileList, isSelectAll);
        mAdapter.setSelectedAll(isSelectAll);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 单个选择与不选
     */
    private void updateSelectPosition(int position) {
        // Reads the row's state from before this tap. The rebind requested next runs on a later
        // layout pass, so the map update below is what the row draws.
        boolean isSelected = mAdapter.mPositionSelectedList.get(position);
        mAdapter.notifyItemChanged(position);
        OneOSFile item = mAdapter.getItem(position);
        // Folders are ignored here unless folders are enabled. This also covers the select-button
        // path, which does not check the entry type.
        if (enableFolder || !item.isDirectory()) {
            if (isSelected) {//-----选择-->不选择
                // Unselecting any row while select-all is on turns the adapter's select-all flag
                // off, so the panel and rows no longer read as all selected.
                if (mAdapter.isSelectedAll()) {//如果全选着，点击名称选择时，则取消全选状态
                    mAdapter.setSelectedAll(false);
                }
                mAdapter.mPositionSelectedList.put(position, false);
                // Removal uses OneOSFile equality, not the position.
                mSelectedList.remove(item);
            } else {//-----不选择-->选择
                mAdapter.mPositionSelectedList.put(position, true);
                mSelectedList.add(item);
            }
            if (enableFolder) {
                mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());
            } else {
                mSelectPanel.updateCount(mCanSelectList.size(), mSelectedList.size());
            }
        }
    }

    /**
     * 上传到百度
     */
    private void uploadToBaidu() {
        if (mBaiduInfo == null) {
            return;
        }

        ArrayList uploadBeans = new ArrayList<>();
        if (!mSelectedList.isEmpty()) {
            for (OneOSFile onsFileBean : mSelectedList) {
                if (onsFileBean.isDirectory()) {
                    continue;
                }

                String path = onsFileBean.getPath();
                long iFileSize = onsFileBean.getSize();
                uploadBeans.add(new UploadBean(path, iFileSize));
            }
            String accessToken = mBaiduInfo.getAccessToken();
            String strDevID = mBaiduInfo.getDeviceId();
            ServerBDUploadAPI serverBDUploadAPI = new ServerBDUploadAPI(accessToken, strDevID);
            serverBDUploadAPI.setOnListener(new ServerBDUploadAPI.OnUploadListener() {
                @Override
                public void onStart(String strApiName) {
                    showLoading(R.string.pushing, true);
                }

                @Override
                public void onSuccess(String strApiName) {
                    dismissLoading();
                    ToastHelper.showToast(getString(R.string.tip_baidu_upload_succeed));
                    showSelectedView(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);
                }

                @Override
                public void onFailure(String strApiName, int iErrorNo, String strMsg) {
                    dismissLoading();
                    showSelectedView(false);
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(iErrorNo, strMsg));
                }
            });
            serverBDUploadAPI.upload(uploadBeans, mUploadPath);
        } else {
            ToastHelper.showToast(R.string.baidupan_upload_tips);
        }
    }

    private class UploadBean {

        private String path;
        private long fileSize;

        UploadBean(String path, long fileSize) {
            this.path = path;
            this.fileSize = fileSize;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getFilesize() {
            return fileSize;
        }

        public void setFilesize(long filesize) {
            this.fileSize = filesize;
        }

        @Override
        public String toString() {
            return "UploadBean{" +
                    "path='" + path + '\'' +
                    ", fileSize=" + fileSize +
                    '}';
        }
    }

    private void uploadByDevice() {
        // Reads the session again instead of using the field, and returns silently if nobody is
        // logged in.
        LoginSession mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mLoginSession == null) {
            return;
        }

        ArrayList<String> uploadBeans = new ArrayList<>();
        // With nothing selected it only shows a hint and sends no request.
        if (!mSelectedList.isEmpty()) {
            for (OneOSFile onsFileBean : mSelectedList) {
                // Sends every selected path, including folders when enabled; the device handles
                // the transfer.
                uploadBeans.add(onsFileBean.getPath());
            }
            OneOSBDAddTaskAPI api = new OneOSBDAddTaskAPI(mLoginSession);
            api.setOnListener(new OneOSBDAddTaskAPI.OnGetTaskListener() {

                @Override
                public void onStart(String strApiName) {
                    showLoading(R.string.loading, true);
                }

                @Override
                public void onSuccess(String strApiName) {
                    showSelectedView(false);
                    // On success it leaves select mode at once but keeps the spinner for 1 s, then
                    // shows the toast and closes the screen.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            ToastHelper.showToast(getString(R.string.tip_baidu_upload_succeed));
                            finish();
                        }
                    }, 1000);
                }

                @Override
                public void onFailure(String strApiName, int iErrorNo, String strMsg) {
                    // On failure it leaves select mode, so the user has to select again before
                    // retrying.
                    dismissLoading();
                    showSelectedView(false);
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(iErrorNo, strMsg));
                }
            });
            // The cloud type is set before addUpload so the task targets the right drive.
            api.setCloudType(cloudType);
            // Type 0 sends the target as a path; type 1 sends the picked folder id as text, which
            // is "0" if no folder was picked.
            if (cloudType == 0) {
                api.addUpload(uploadBeans, mUploadPath);
            } else if (cloudType == 1) {
                api.addUpload(uploadBeans, String.valueOf(mUploadFid));
            }
        } else {
            ToastHelper.showToast(R.string.baidupan_upload_tips);
        }
    }

}
