/*
 * Lets the user browse folders on the device, select files or folders, and move them into a
 * destination folder, which defaults to /.SafeBox/ or can be picked in SelectSafeboxDirActivity.
 * Each listing comes from OneOSListDirAPI, whose callbacks rebuild mFileList (the list the adapter
 * shows) and set mCurPath, which is where refresh, load-more and back navigation start from. A
 * long press or the select button enters selection mode, and later taps toggle entries in
 * mSelectedList through the adapter's per-position flags. The move button sends mSelectedList and
 * mUploadPath to OneOSFileManageAPI.move. Listing retries for token refresh run on mHandler, which
 * onDestroy clears.
 */
package com.lenovo.smartpan.ui.main.safebox;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import com.lenovo.smartpan.model.oneos.api.file.OneOSFileManageAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDirAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBDUploadAPI;
import com.lenovo.smartpan.ui.BaseActivity;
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
 * 选择文件、文件夹
 */
public class MoveToSafeboxActivity extends BaseActivity implements View.OnClickListener,
        BaseFooterView.OnLoadListener, BaseHeaderView.OnRefreshListener {
    private static final String TAG = MoveToSafeboxActivity.class.getSimpleName();
    private TitleBackLayout mTitleLayout;
    private FileSelectPanel mSelectPanel;
    private EmptyLayout mEmptyLayout;
    private BaseHeaderView mRefreshHeaderView;
    private BaseFooterView mLoadMoreView;
    private RecyclerView recyclerView;
    private OnsOSFileListAdapter mAdapter;
    /**
     * The same list object is handed to the adapter in initAdapter and in every init call, so it
     * is cleared and refilled in place rather than replaced.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    /**
     * True while the selection panel is shown. Item taps then toggle selection instead of opening
     * folders, and onResume skips its reload.
     */
    private boolean isSelectView = false;
    /**
     * Device path of the folder being shown. It starts at the root "/", and tryBackToParentDir
     * stops there.
     */
    private String mCurPath = "/";

    private LoginSession mLoginSession;
    private BaiduInfo mBaiduInfo;
    /**
     * Files and folders the user has ticked. It is filled either by doAll (every entry) or one at
     * a time by updateSelectPosition, and it is emptied each time selection mode is entered or
     * left.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();
    private ArrayList<OneOSFile> mCanSelectList = new ArrayList<>();


    private Button mUploadPathBtn;
    /**
     * Device path that selected items are moved to. initViews sets it to "/.SafeBox/", and
     * onActivityResult replaces it with the picked folder.
     */
    private String mUploadPath;
    private final int REQUESTCODE_SET_PATH = 1;
    /**
     * Created on the UI thread, so its delayed listing retries run there. onDestroy drops all of
     * its pending callbacks.
     */
    private final Handler mHandler = new Handler();


    @Override
    public void onRefresh(@NonNull BaseHeaderView header) {
        // Pull-to-refresh reloads mCurPath after 300 ms. onSuccess and onFailure both stop the
        // header animation.
        header.postDelayed(new Runnable() {
            @Override
            public void run() {
                getOneOSFileList(mCurPath);
            }
        }, 300);
    }

    @Override
    public void onLoad(@NonNull BaseFooterView footer) {
        // Load-more re-requests the same mCurPath after 300 ms. onSuccess replaces mFileList with
        // the returned list instead of appending to it.
        footer.postDelayed(new Runnable() {
            @Override
            public void run() {
                getOneOSFileList(mCurPath);
            }
        }, 300);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_select_file);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        mBaiduInfo = LoginManage.getInstance().getBaiduInfo();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listing is reloaded on resume unless a selection is in progress, so returning from
        // SelectSafeboxDirActivity keeps the selected files.
        if (!isSelectView) {
            getOneOSFileList(mCurPath);
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The back key first leaves selection mode, then climbs one folder, and only at the root
        // falls through to the default behaviour.
        if (isSelectView) {
            showSelectedView(false);
            return;
        }

        if (!tryBackToParentDir()) {
            super.onBackPressed();
        }
    }

    private void initViews() {
        initTitleLayout();
        initEmptyLayout();

        mSelectPanel = $(R.id.layout_select_top_panel);
        // Select-all from the panel ticks or clears every entry in mFileList through doAll.
        // Dismissing the panel also clears the ticks and resets the selection flag.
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

        ((Button) $(R.id.btn_upload, this)).setText(getResources().getString(R.string.txt_btn_type_move));

        mUploadPathBtn = $(R.id.btn_upload_path, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //改变路径
                Intent intentPath = new Intent(MoveToSafeboxActivity.this, SelectSafeboxDirActivity.class);
                startActivityForResult(intentPath, REQUESTCODE_SET_PATH);
            }
        });
        // Default destination. changeDirPath shows this same prefix under the localized safe-box
        // label.
        mUploadPath = "/.SafeBox/";
        // The button starts with the default-path label rather than the raw path. Later changes go
        // through changeDirPath.
        mUploadPathBtn.setText(getResources().getString(R.string.txt_safebox_move_to) + getResources().getString(R.string.txt_safebox_default_move_path));
        initAdapter();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUESTCODE_SET_PATH && resultCode == RESULT_OK) {
            // The picker returns the chosen folder in the "path" extra. It becomes the move
            // destination and the label text.
            mUploadPath = data.getStringExtra("path");
            changeDirPath(mUploadPath);
        }
    }


    /**
     * Only the label is localized. mUploadPath keeps the raw device path. For example,
     * "/.SafeBox/docs/" is shown as the item_type_safe string followed by "/docs/", while a path
     * outside /.SafeBox/ is shown unchanged.
     */
    public void changeDirPath(String oldPath) {
        this.mUploadPath = oldPath;
        String dirPath = oldPath;
        if (oldPath.startsWith("/.SafeBox/")) {
            String replace = getString(R.string.item_type_safe) + "/";
            dirPath = oldPath.replaceFirst("/.SafeBox/", replace);
        }
        mUploadPathBtn.setText(getResources().getString(R.string.txt_safebox_move_to) + dirPath);
    }

    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.app_name);
        mTitleLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title-bar back arrow climbs one folder, and at the root it finishes the
                // screen. Unlike the back key, it ignores selection mode.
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
        mAdapter = new OnsOSFileListAdapter(this, mLoginSession, mFileList);
        recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                // Outside selection mode only folders react: the title switches to the folder name
                // before the listing starts, and tapping a file does nothing.
                OneOSFile file = mAdapter.getItem(position);
                final boolean isDir = file.isDirectory();
                if (!isSelectView && isDir) {
                    String toPath = file.getPath();
                    updateTitle(file.getName());
                    getOneOSFileList(toPath);
                } else if (isSelectView) {
                    updateSelectPosition(position);
                }
            }
        });
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                // A long press always starts a fresh selection: it enters selection mode, clears
                // all ticks, then ticks the pressed row.
                showSelectedView(true);
                doAll(false);
                updateSelectPosition(position);
                return true;
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                // Only the row's select button counts here. If selection mode is off, it is turned
                // on and cleared first, so the tap ticks just this row.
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
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.btn_upload) {
            // The action button (relabelled as move in initViews) moves the current selection.
            moveToSafebox();
        }
    }

    private void getOneOSFileList(String deviceToPath) {
        // While a token refresh is pending, the same path is retried every 2000 ms with no attempt
        // limit. It keeps going until isNeedRefreshToken() turns false or the screen is destroyed.
        // The Handler is created on the UI thread, so the retry runs there too.
        if (isNeedRefreshToken()) {
            final String toPath = deviceToPath;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(toPath);
                }
            }, 2000);
            return;
        }
        OneOSListDirAPI onsOSListDirAPI = new OneOSListDirAPI(mLoginSession, deviceToPath);
        onsOSListDirAPI.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
            @Override
            public void onStart(String tag) {
                // The blocking loading dialog is shown only when the header's getType() returns 0.
                // Otherwise the pull-refresh animation is the only progress shown.
                int type = mRefreshHeaderView.getType();
                if (type == 0) {
                    showLoading(R.string.loading, true);
                }
            }

            @Override
            public void onSuccess(String tag, String path, int nFiles, int pageIndex, int pageSize, ArrayList<OneOSFile> list) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                mLoadMoreView.stopLoad();
                // Any successful listing leaves selection mode. The adapter is re-initialised with
                // selection off just below.
                showSelectedView(false);
                // A null or empty result clears the listing, moves mCurPath to the requested path
                // and shows the empty layout. The title may already have been switched by the
                // caller.
                if (!EmptyUtils.isEmpty(list)) {
                    mFileList.clear();
                    mCanSelectList.clear();
                    // Folders are left out of mCanSelectList, but the full list, folders included,
                    // goes to the adapter.
                    for (OneOSFile file : list) {
                        if (!file.isDirectory()) {
                            mCanSelectList.add(file);
                        }
                    }
                    mFileList.addAll(list);
                    mAdapter.init(mFileList, false);
                    mAdapter.notifyDataSetChanged();
                    mEmptyLayout.setVisibility(View.GONE);
                    // mCurPath takes the path reported back by the server on a non-empty result.
                    // Refresh, load-more and back navigation all start from it.
                    mCurPath = path;
                } else {
                    mFileList.clear();
                    mCanSelectList.clear();
                    mAdapter.init(mFileList, false);
                    mAdapter.notifyDataSetChanged();
                    mCurPath = deviceToPath;
                    mEmptyLayout.setVisibility(View.VISIBLE);
                }

            }

            // Activity.isDestroyed, used below, needs API 17.
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onFailure(String tag, final int errorCode, final String errorMsg) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                mLoadMoreView.stopLoad();
                if (errorCode == HttpErrorNo.ERR_CONNECT_REFUSED
                        || errorCode == HttpErrorNo.ERR_UNABLE_HOST) {
                    // The dialog is shown only while the activity is alive, because showing one on
                    // a destroyed activity fails.
                    if (!isDestroyed()) {
                        new MiDialog.Builder(MoveToSafeboxActivity.this)
                                .title(R.string.tips)
                                .content(R.string.request_connection_refused)
                                .neutral(R.string.confirm)
                                .onNeutral(new MiDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        // After a refused connection or an unknown host,
                                        // confirming the dialog leaves for the device screen
                                        // through gotoDeviceActivity(false).
                                        gotoDeviceActivity(false);
                                    }
                                })
                                .show();
                    }
                } else if (errorCode == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                    // token expired: refresh it, then retry the listing
                    TokenManage.getInstance().refreshToken();
                    // The retry is posted 2000 ms after refreshToken() is called, whether or not
                    // the refresh has finished. A repeated -40001 repeats the cycle with no limit
                    // until the screen is destroyed.
                    final String toPath = deviceToPath;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getOneOSFileList(toPath);
                        }
                    }, 2000);
                } else {
                    // Any other error ends the attempt with a toast, and no retry is scheduled.
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, errorMsg));
                }
            }
        });
        // The request is only started here. The results arrive later through the listener above.
        onsOSListDirAPI.list();


    }

    private void updateTitle(String name) {
        mTitleLayout.setTitle(name);
    }

    private boolean tryBackToParentDir() {
        // The root is the only path with no parent. Returning false lets the caller finish or
        // close the screen.
        if (!mCurPath.equals("/")) {
            backToParentDir(mCurPath);
            return true;
        }
        return false;
    }

    private void backToParentDir(String currentPath) {
        // mCurPath is moved to the parent before the listing is requested, so onSuccess's empty
        // branch and any retry both use the parent path.
        mCurPath = getParentPath(currentPath);
        // The title is the last non-empty path segment, or the app name at the root. For example,
        // "/a/b/".split("/") gives ["", "a", "b"], so the title is "b".
        String title = mCurPath.equals("/") ? getResources().getString(R.string.app_name) : mCurPath.split("/")[mCurPath.split("/").length - 1];
        mTitleLayout.setTitle(title);
        getOneOSFileList(mCurPath);
    }

    /**
     * Drops one trailing separator, then keeps everything up to and including the previous one.
     * For example, "/a/b/" becomes "/a/b" and then "/a/", and "/a" becomes "/".
     */
    private String getParentPath(String deviceToPath) {
        if (deviceToPath.endsWith(File.separator)) {
            deviceToPath = deviceToPath.substring(0, deviceToPath.length() - 1);
        }
        return deviceToPath.substring(0, deviceToPath.lastIndexOf(File.separator) + 1);
    }

    /**
     * Both branches empty mSelectedList, so entering or leaving selection mode never carries over
     * an earlier selection.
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
     * Selecting all copies every listed entry, folders included, into mSelectedList. The panel
     * then shows total and selected counts, for example 12 and 12, or 12 and 0 after clearing.
     */
    public void doAll(boolean isSelect) {
        mSelectedList.clear();
        if (isSelect) {
            mSelectedList.addAll(mFileList);
        }
        mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());
        mAdapter.init(mFileList, isSelect);
        mAdapter.setSelectedAll(isSelect);
        mAdapter.notifyDataSetChanged();
    }

    private void updateSelectPosition(int position) {
        // The current tick state is read from the adapter's per-position map and then inverted.
        // mSelectedList is kept in step by adding or removing the same OneOSFile.
        boolean isSelected = mAdapter.mPositionSelectedList.get(position);
        // notifyItemChanged only schedules a rebind, and the rebind runs on a later layout pass,
        // so the row is redrawn with the flag written below.
        mAdapter.notifyItemChanged(position);
        OneOSFile file = mAdapter.getItem(position);
        if (isSelected) {
            //已选中
            if (mAdapter.isSelectedAll()) {
                mAdapter.setSelectedAll(false);
            }
            mAdapter.mPositionSelectedList.put(position, false);
            mSelectedList.remove(file);
        } else {
            mAdapter.mPositionSelectedList.put(position, true);
            mSelectedList.add(file);
        }
        // Keeps the panel's counter in step after each toggle, for example 12 entries with 3
        // ticked.
        mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());
    }

    /**
     * 上传百度云：服务器
     */
    private void uploadToBaidu() {
        if (mBaiduInfo == null) {
            return;
        }

        ArrayList uploads = new ArrayList<>();
        if (!mSelectedList.isEmpty()) {
            for (OneOSFile file : mSelectedList) {
                if (file.isDirectory()) {
                    continue;
                }
                String path = file.getPath();
                long filesize = file.getSize();
                uploads.add(new UploadBean(path, filesize));
            }
            String accessToken = mBaiduInfo.getAccessToken();
            String deviceid = mBaiduInfo.getDeviceId();
            ServerBDUploadAPI api = new ServerBDUploadAPI(accessToken, deviceid);
            api.setOnListener(new ServerBDUploadAPI.OnUploadListener() {
                @Override
                public void onStart(String tag) {
                    showLoading(R.string.loading, true);
                }

                @Override
                public void onSuccess(String tag) {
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
                public void onFailure(String tag, int errorNo, String errorMsg) {
                    dismissLoading();
                    showSelectedView(false);
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
                }
            });
            api.upload(uploads, mUploadPath);

        } else {
            ToastHelper.showToast(R.string.baidupan_upload_tips);
        }
    }

    private class UploadBean {
        private String path;
        private long filesize;

        public UploadBean(String path, long filesize) {
            this.path = path;
            this.filesize = filesize;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getFilesize() {
            return filesize;
        }

        public void setFilesize(long filesize) {
            this.filesize = filesize;
        }

        @Override
        public String toString() {
            return "UploadBean{" +
                    "path='" + path + '\'' +
                    ", filesize=" + filesize +
                    '}';
        }
    }

    /**
     * 上传百度云：通过设备远程直接上传百度云
     */
    private void uploadByDevice() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) {
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        if (!mSelectedList.isEmpty()) {
            for (OneOSFile file : mSelectedList) {
                paths.add(file.getPath());
            }


            OneOSBDAddTaskAPI api = new OneOSBDAddTaskAPI(loginSession);
            api.setOnListener(new OneOSBDAddTaskAPI.OnGetTaskListener() {
                @Override
                public void onStart(String tag) {
                    showLoading(R.string.loading, true);
                }

                @Override
                public void onSuccess(String tag) {
                    showSelectedView(false);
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
                public void onFailure(String tag, int errorNo, String errorMsg) {
                    dismissLoading();
                    showSelectedView(false);
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
                }
            });
            api.addUpload(paths, mUploadPath);

        } else {
            ToastHelper.showToast(R.string.baidupan_upload_tips);
        }
    }

    //移动到保险箱
    private void moveToSafebox() {
        // Without a login session the move is silently skipped, and no message is shown.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) {
            return;
        }
        ArrayList<OneOSFile> files = new ArrayList<>();
        if (!mSelectedList.isEmpty()) {
            // The move works on a copy of the selection, folders included, so later changes to
            // mSelectedList do not affect the request.
            files.addAll(mSelectedList);
            OneOSFileManageAPI api = new OneOSFileManageAPI(loginSession);
            api.setOnFileManageListener(new OneOSFileManageAPI.OnFileManageListener() {
                @Override
                public void onStart(String tag, FileManageAction action) {
                    showLoading(R.string.loading, true);
                }

                @Override
                public void onSuccess(String tag, FileManageAction action, String jsonData) {
                    ToastHelper.showToast(R.string.copy_move_file_success);
                    // The success toast stays up for 2000 ms before the loading dialog closes and
                    // the screen finishes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            finish();
                        }
                    }, 2000);

                }

                @Override
                public void onFailure(String tag, FileManageAction action, int errorNo, String errorMsg) {
                    // On failure the selection mode and the ticked items stay, so the user can
                    // retry the move.
                    dismissLoading();
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, errorMsg));
                }
            });
            // Moves every selected item into mUploadPath, which is the default /.SafeBox/ or the
            // folder picked in SelectSafeboxDirActivity.
            api.move(files, mUploadPath);
        } else {
            // Pressing the move button with nothing selected only shows a hint toast.
            ToastHelper.showToast(R.string.baidupan_upload_tips);
        }

    }
}
