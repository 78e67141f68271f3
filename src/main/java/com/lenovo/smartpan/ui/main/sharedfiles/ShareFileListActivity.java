/*
 * Shows the files of one share and lets the user browse into shared folders, select entries,
 * download them or copy them. A share is fetched either from the connected device by share id or
 * from the server by share code. Server results get a second request that resolves each entry's
 * folder path, and each entry then gets an icon and a formatted time and size before the list is
 * shown. mRootPath and curPath track where the user is: the pull-down handler reloads the share
 * list while no folder is open and lists curPath otherwise, and both back controls walk up one
 * folder at a time. While the screen is resumed, a background thread asks the main thread every
 * two seconds to recount active transfers for the title badge.
 */
package com.lenovo.smartpan.ui.main.sharedfiles;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.cardview.widget.CardView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.bean.TransferHistory;
import com.lenovo.smartpan.db.bean.UserSettings;
import com.lenovo.smartpan.db.dao.TransferHistoryDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.OneOSFileBaseAdapter;
import com.lenovo.smartpan.model.adapter.OneOSFileListAdapter;
import com.lenovo.smartpan.model.eventbus.EventFileMsg;
import com.lenovo.smartpan.model.oneos.api.file.OneOSFileManageAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDirAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListShareFilesAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.FileOrderType;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.serverapi.OneServerListShareFilesAPI;
import com.lenovo.smartpan.model.transfer.DownloadElement;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.main.cloud.SelectDirActivity;
import com.lenovo.smartpan.utils.AnimUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.BadgeView;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.pullrefresh.PullToRefreshBase;
import com.lenovo.smartpan.widget.pullrefresh.PullToRefreshListView;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友分享文件列表界面
 */
public class ShareFileListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Session for the logged-in device; getOneOSFileList reads it again before each folder
     * listing.
     */
    private LoginSession mLoginSession;

    private PullToRefreshListView mPullRefreshListView;
    /**
     * Path of the first folder opened from the share list; null or empty means the share list
     * itself is showing. It is cleared when the user backs out of that folder.
     */
    private String mRootPath = null;
    /**
     * Folder currently listed; after each successful folder listing it takes the path the device
     * reports, except for recycle-bin paths.
     */
    public String curPath = null;
    private boolean isLocal = false; // 本地分享还是路由器分享
    private boolean isMyShare = true; // 自己的分享还是分享给自己的
    /**
     * Share id for the device-side listing, read only when the intent carries "sid".
     */
    private int sid;
    /**
     * Share code and auth text for the server-side listing, read only when the intent has no
     * "sid".
     */
    private String code;
    private String mAuthInfo;

    /**
     * Backing data for the adapter; every load clears and refills this same list object, so the
     * adapter never needs a new reference.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<OneOSFile>();
    /**
     * Entries checked in selection mode. The adapter shares this list, and only entries with a
     * non-empty path are ever added to it.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<OneOSFile>();
    private FileOrderType mOrderType = FileOrderType.NAME_ASC;
    /**
     * The value "all" also switches the directory lister's dir-type flag on through setDirType.
     */
    private String mReqFileType = "all";
    private OneOSFileListAdapter mListAdapter;
    private UserSettings mUserSettings = null;

    private EmptyLayout mEmptyLayout;
    /**
     * Starts as PRIVATE and is not reassigned in this class, so the folder-listing type check
     * passes and the badge counts the non-box transfer lists.
     */
    private OneOSFileType mFileType = OneOSFileType.PRIVATE;

    private TitleBackLayout mTitleLayout;
    private CardView mShadowLayout;
    private Button mCopyBtn, mDownloadBtn;

    /**
     * Queue sizes from the last badge refresh.
     */
    private int uploadCount = 0;
    private int downloadCount = 0;

    private BadgeView mTransferBadgeView;

    /**
     * Badge polling thread; it is null whenever the screen is paused.
     */
    private UIThread mThread = null;
    /**
     * Runs the delayed retries for token waits and re-login; onDestroy drops every pending one.
     */
    private final Handler mHandler = new Handler();
    private static final int MSG_REFRESH_UI = 10;
    private static final String TAG = "ShareFileListActivity";

    /**
     * This handler is created with the activity on the main thread. So refreshTransferList, which
     * changes the badge view, runs on the main thread even though UIThread sends the messages.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_UI) {
                refreshTransferList();
            }

            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_filelist);
        // The session must be read before initViews, because initAdapter hands it to the list
        // adapter.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
        initTransViews();
        // The first load starts only after the views exist, because its callbacks touch the
        // adapter, the list view and the empty layout.
        getShareList();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Attaches a hidden badge to the title's transfer button; refreshTransferList later sets its
     * text and shows it.
     */
    private void initTransViews() {
        ImageView btn = $(R.id.ibtn_title_trans);
        mTransferBadgeView = new BadgeView(this);
        mTransferBadgeView.setText("0");
        mTransferBadgeView.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
        mTransferBadgeView.setBadgeMargin(0, 0, 0, 0);
        mTransferBadgeView.setTargetView(btn);
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.GONE);
    }

    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            isLocal = intent.getBooleanExtra("isLocal", false);
            // Whether "sid" is present decides which extras are read, while isLocal alone picks
            // the listing API in getShareList. isMyShare defaults to false here, even though the
            // field starts as true.
            if (intent.hasExtra("sid")) {
                sid = intent.getIntExtra("sid", 0);
                isMyShare = intent.getBooleanExtra("isMyShare", false);
            } else {
                code = intent.getStringExtra("code");
                mAuthInfo = intent.getStringExtra("mShareAuth");
            }
        }

        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow steps up one folder first, and closes the screen only when no
                // folder is open.
                if (!tryBackToParentDir()) {
                    finish();
                }
            }
        });
        mTitleLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onDismiss() {
                // doAll(false) clears the selection and refreshes the count before selection mode
                // closes.
                doAll(false);
                setMultiModel(false, 0);
            }

            @Override
            public void onSelect(boolean isSelect) {
                doAll(isSelect);
            }
        });
        mTitleLayout.setTransBtnVisible(View.VISIBLE);
        mTitleLayout.setUploadBtnVisible(View.GONE);
        mTitleLayout.setTitle(R.string.share_file_desc);
        mTitleLayout.addTransClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoTransActivity();
            }
        });

        // Hidden until notifyRefreshComplete finds the list empty.
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_filelist);
        mEmptyLayout.setEmptyImage(R.drawable.empty_share_file);

        initAdapter();

        // The bottom panel holding the download and copy buttons stays hidden until selection mode
        // opens; both buttons send their clicks to onClick.
        mShadowLayout = $(R.id.layout_manage, View.GONE);
        mDownloadBtn = $(R.id.btn_download, this);
        mCopyBtn = $(R.id.btn_copy_share, this);
    }

    private void initAdapter() {
        mPullRefreshListView = $(R.id.listview_filelist);
        // Only pull-from-start is enabled.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Every refresh leaves selection mode, because the list contents are about
                        // to be replaced.
                        setMultiModel(false, 0);
                        // Inside a folder (root set and path not "/") this lists curPath;
                        // otherwise it reloads the share list. After the user backs out of the
                        // opened share folder, mRootPath is empty, so a refresh shows the share
                        // list again.
                        if (!EmptyUtils.isEmpty(mRootPath) && !curPath.equalsIgnoreCase("/")) {
                            getOneOSFileList(curPath);
                        } else {
                            getShareList();
                        }
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Listings are not paged, so pull-up only shows an all-loaded tip after
                        // 200 ms and stops the indicator.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setMultiModel(false, 0);
                                showTipView(R.string.all_loaded, true);
                                mPullRefreshListView.onRefreshComplete();
                            }

                        }, 200);
                    }
                });

        ListView actualListView = mPullRefreshListView.getRefreshableView();
        registerForContextMenu(actualListView);

        // The adapter reads mFileList and mSelectedList directly, so every change to them must be
        // followed by notifyDataSetChanged. The checkbox callback reads the row position from the
        // view tag and opens selection mode with that row.
        mListAdapter = new OneOSFileListAdapter(this, mFileList, mSelectedList,
                new OneOSFileBaseAdapter.OnMultiChooseClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnimUtils.shortVibrator();
                        int pos = (Integer) v.getTag();
                        setMultiModel(true, pos);
                        updateSelectAndManagePanel();
                    }
                }, mLoginSession);
        mListAdapter.setCheckAble(true);

        actualListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        if (parent instanceof ListView)
                            position--; // ListView's item position is from 1 not
                        // from 0.
                        if (mListAdapter.isMultiChooseModel()) {
                            // In selection mode a tap flips the row's checkbox and its membership
                            // in mSelectedList. An entry with an empty path cannot be checked, so
                            // its box stays clear.
                            CheckBox mCheckbox = $(view, R.id.cb_select);
                            OneOSFile fileInfo = mFileList.get(position);
                            boolean isSelected = mCheckbox.isChecked();
                            Log.d(TAG, "onItemClick: isSelected is " + isSelected);
                            if (isSelected) {
                                mSelectedList.remove(fileInfo);
                                mCheckbox.toggle();
                            } else {
                                if (!EmptyUtils.isEmpty(fileInfo.getPath())) {
                                    mSelectedList.add(fileInfo);
                                    mCheckbox.toggle();
                                }
                            }
                            mListAdapter.notifyDataSetChanged();

                            updateSelectAndManagePanel();
                        } else {
                            // Outside selection mode, a folder tap opens the folder. A file tap
                            // passes the position and the whole list to FileUtils.openOneOSFile
                            // with the SHARE type.
                            OneOSFile fileInfo = mFileList.get(position);
                            if (fileInfo.isDirectory()) {
                                if (EmptyUtils.isEmpty(fileInfo.getPath())) {
                                    return;
                                }
                                curPath = fileInfo.getPath();
                                // The first folder entered becomes mRootPath, the point at which
                                // backing out returns to the share list.
                                if (EmptyUtils.isEmpty(mRootPath)) {
                                    mRootPath = curPath;
                                }

                                mTitleLayout.setTitle(fileInfo.getName());
                                // Nothing is listed here directly: the refresh indicator runs the
                                // pull-down listener, which lists curPath because mRootPath is now
                                // set.
                                autoPullToRefresh();
                            } else {
                                FileUtils.openOneOSFile(mLoginSession, ShareFileListActivity.this, position,
                                        mFileList, OneOSFileType.SHARE);
                            }
                        }

                        Log.d(TAG, "onItemClick: position is " + position);
                    }
                });

        actualListView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, int position, long id) {
                        if (parent instanceof ListView)
                            position--; // ListView's item position is from 1 not
                        // from 0.
                        if (!mListAdapter.isMultiChooseModel()) {
                            // A long press outside selection mode opens it with the pressed row
                            // checked; inside selection mode it toggles the row like a tap does.
                            setMultiModel(true, position);
                        } else {
                            CheckBox mCheckbox = $(view, R.id.cb_select);
                            OneOSFile fileInfo = mFileList.get(position);

                            if (mCheckbox.isChecked()) {
                                mSelectedList.remove(fileInfo);
                                mCheckbox.toggle();
                            } else {
                                if (!EmptyUtils.isEmpty(fileInfo.getPath())) {
                                    mSelectedList.add(fileInfo);
                                    mCheckbox.toggle();
                                }
                            }
                            mListAdapter.notifyDataSetChanged();
                        }

                        // Runs in both branches so the count and the download button follow the
                        // new selection.
                        updateSelectAndManagePanel();

                        return true;
                    }
                });

        actualListView.setAdapter(mListAdapter);
    }

    private void getShareList() {
        // While the token needs refreshing, the request is retried every 2 seconds with no retry
        // limit until the screen is destroyed.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getShareList();
                }
            }, 2000);
        } else {
            // Device-side shares are listed by sid, and isMyShare chooses the user's own shares or
            // the ones shared with the user.
            if (isLocal) {
                OneOSListShareFilesAPI localShareAPI = new OneOSListShareFilesAPI(
                        mLoginSession, sid);
                localShareAPI.setOnListListener(new OneOSListShareFilesAPI.OnRequestListener() {
                    @Override
                    public void onStart(String path) {
                    }

                    @Override
                    public void onFailure(String path, int errNo, String strMsg) {
                        // On failure the previous list stays; only the views and the indicator are
                        // updated.
                        mListAdapter.notifyDataSetChanged();
                        mPullRefreshListView.onRefreshComplete();
                    }

                    @Override
                    public void onSuccess(String path, ArrayList<OneOSFile> fileList) {
                        mFileList.clear();
                        mFileList.addAll(fileList);
                        // Device results are shown as returned, without the path lookup that
                        // server results go through.
                        notifyRefreshComplete(true);
                        Log.d(TAG, "onSuccess: local share list is " + fileList.toString());
                    }
                });
                localShareAPI.list(isMyShare);
            } else {
                // The device info's getSn value is passed as the ip argument of the server
                // listing.
                String ip = mLoginSession.getDeviceInfo().getSn();
                OneServerListShareFilesAPI serverListShareFilesAPI = new OneServerListShareFilesAPI(code, mAuthInfo, ip);
                serverListShareFilesAPI.setOnListListener(new OneServerListShareFilesAPI.OnRequestListener() {
                    @Override
                    public void onStart(String srcPath) {
                        showLoading(R.string.loading);
                    }

                    @Override
                    public void onFailure(String srcPath, int errNo, String strMsg) {
                        dismissLoading();
                        mPullRefreshListView.onRefreshComplete();
                        // share has expired
                        if (errNo == -40006) {
                            ToastHelper.showToast(R.string.share_expired);
                            finish();
                        }
                    }

                    @Override
                    public void onSuccess(String path, ArrayList<OneOSFile> fileList) {
                        dismissLoading();
                        mFileList.clear();
                        mFileList.addAll(fileList);
                        // Server results are not shown yet; getDirPath first fills in paths, icons
                        // and formatted values and then refreshes the list.
                        getDirPath();
                    }
                });
                serverListShareFilesAPI.list();
            }
        }
    }

    /**
     * Resolves where each server-listed entry lives on the device by sending all fids in one
     * checkPath request. On success, each entry whose fid matches a returned "id" gets the path
     * dir + name: dir "/photos/" and name "a.jpg" give "/photos/a.jpg". Entries with no match keep
     * their old path, so they may stay unselectable. On failure the list is shown without the
     * added formats or icons.
     */
    private void getDirPath() {
        ArrayList<Integer> fidList = new ArrayList<>();
        for (OneOSFile file : mFileList
                ) {
            fidList.add(file.getFid());
        }
        OneOSFileManageAPI checkPathAPI = new OneOSFileManageAPI(mLoginSession);
        checkPathAPI.setOnFileManageListener(new OneOSFileManageAPI.OnFileManageListener() {
            @Override
            public void onStart(String path, FileManageAction action) {
            }

            @Override
            public void onFailure(String path, FileManageAction action, int errNo, String strMsg) {
                notifyRefreshComplete(true);
            }

            @Override
            public void onSuccess(String path, FileManageAction action, String strResult) {
                try {
                    JSONObject jsonObject = new JSONObject(strResult);
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (OneOSFile file : mFileList
                            ) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject data = jsonArray.getJSONObject(i);
                            String dir = data.getString("dir");
                            if (data.getInt("id") == file.getFid()) {
                                file.setPath(dir + file.getName());
                        }
                    }
                        // Formatting and icons are applied to every entry, whether or not a
                        // matching id was found.
                        file.setFmtTime(FileUtils.fmtTimeByZone(file.getTime()));
                        file.setFmtSize(FileUtils.fmtFileSize(file.getSize()));
                        if (file.isDirectory()) {
                            file.setIcon(R.drawable.file_icon_folder);
                        }else {
                            file.setIcon(FileUtils.fmtFileIcon(file.getName()));
                        }
                    }
                    Log.d(TAG, "onSuccess: " + mFileList.toString());
                    notifyRefreshComplete(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    notifyRefreshComplete(true);
                }
                // This runs even after a JSON error, so the pull indicator always stops.
                mPullRefreshListView.onRefreshComplete();
            }
        });
        checkPathAPI.checkPath(false, fidList);
    }

    /**
     * Lists one device folder into mFileList. While the base class reports that a token refresh is
     * needed, it retries itself every 2 seconds.
     */
    private void getOneOSFileList(final String path) {
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(path);
                }
            }, 2000);
        } else if (mFileType == OneOSFileType.ALL ||
                mFileType == OneOSFileType.PRIVATE ||
                mFileType == OneOSFileType.PUBLIC ||
                mFileType == OneOSFileType.RECYCLE ||
                mFileType == OneOSFileType.ARIADOWNLOAD ||
                mFileType == OneOSFileType.USB ||
                mFileType == OneOSFileType.SAFEBOX
                ) {
            // An empty path is never requested; instead the pending refresh is closed after a 350
            // ms delay.
            if (EmptyUtils.isEmpty(path)) {
                Log.e(TAG, "Get list srcPath is NULL");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyRefreshComplete(true);
                    }

                }, 350);
                return;
            }
            // The session is read again for every listing, while the user settings are taken once
            // and then cached.
            mLoginSession = LoginManage.getInstance().getLoginSession();
            if (mUserSettings == null) {
                mUserSettings = mLoginSession.getUserSettings();
            }

            OneOSListDirAPI listDirAPI = new OneOSListDirAPI(mLoginSession, path);
            listDirAPI.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
                @Override
                public void onStart(String srcPath) {
                }

                @RequiresApi(api = 17)
                @Override
                public void onFailure(String srcPath, int errNo, String strMsg) {
                    // When the device cannot be reached, a dialog offers to go to the device
                    // screen. The dialog is skipped if the activity was destroyed before the
                    // callback arrived.
                    if (errNo == HttpErrorNo.ERR_CONNECT_REFUSED || errNo == HttpErrorNo.ERR_UNABLE_HOST) {
                        if (!ShareFileListActivity.this.isDestroyed()) {
                            new MiDialog.Builder(ShareFileListActivity.this)
                                    .title(R.string.tips)
                                    .content(R.string.request_connection_refused)
                                    .neutral(R.string.confirm)
                                    .onNeutral(new MiDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                            gotoDeviceActivity(false);
                                        }
                                    })
                                    .show();
                        }
                    } else if (errNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                        // When not logged in, a token refresh is requested and the same folder is
                        // listed again after 2 seconds; this path sets no retry limit.
                        TokenManage.getInstance().refreshToken();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getOneOSFileList(path);
                            }
                        }, 2000);
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errNo, strMsg));
                    }
                    // Every failure branch still closes the refresh and updates the empty layout.
                    notifyRefreshComplete(true);
                }

                @Override
                public void onSuccess(String srcPath, String strCurPath, ArrayList<OneOSFile> fileList) {
                    // Recycle-bin paths leave curPath as it was; every other listing takes the
                    // path reported by the device.
                    if (!path.equals("/.recycle/") && !path.equals("public/.recycle/") &&
                            !path.equals("/sata/download/.recycle/")) {
                        curPath = strCurPath;
                    }
                    mFileList.clear();
                    // A null or empty result leaves the list empty, so the empty layout is shown.
                    if (!EmptyUtils.isEmpty(fileList))
                        mFileList.addAll(fileList);
                    notifyRefreshComplete(true);
                }
            });

            // The sort order is read from the saved user settings on every listing, so a changed
            // setting applies on the next refresh.
            mOrderType = FileOrderType.getType(mUserSettings
                    .getFileOrderType());

            listDirAPI.setOrder(mOrderType.toString());
            listDirAPI.setDirType(mReqFileType
                    .equalsIgnoreCase("all"));

            listDirAPI.list(mReqFileType);

        } else {
            dismissLoading();
        }
    }

    /**
     * Starts the pull indicator after 350 ms on a fresh main-thread Handler rather than mHandler,
     * so onDestroy does not cancel this call.
     */
    public void autoPullToRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullRefreshListView.setRefreshing();
            }
        }, 350);
    }

    /**
     * Drops one trailing separator, then keeps everything up to and including the last one. So
     * "/a/b/" becomes "/a/b" and then "/a/", and "/a" becomes "/"; a path with no separator gives
     * "".
     */
    private String getParentPath(String path) {
        if (path.endsWith(File.separator))
            path = path.substring(0, path.length() - 1);
        String result = path.substring(0, path.lastIndexOf(File.separator) + 1);

        return result;
    }

    /**
     * Returns false when no folder is open (curPath or mRootPath empty), letting callers close the
     * screen. Leaving the root folder itself (curPath equal to mRootPath, with or without a
     * trailing "/") clears mRootPath, so the next refresh reloads the share list instead of a
     * folder.
     */
    private boolean tryBackToParentDir() {
        Log.d(TAG, "=====Current Path: " + curPath + "========");
        Log.d(TAG, "=====root Path: " + mRootPath + "========");
        if (!EmptyUtils.isEmpty(curPath) && !EmptyUtils.isEmpty(mRootPath)) {
            if (curPath.equals(mRootPath)
                    || (mRootPath+"/").equalsIgnoreCase(curPath)) {
                mRootPath = "";
            }
            backToParentDir(curPath);
            return true;
        } else
            return false;
    }

    /**
     * Sets curPath to the parent and picks the title. The default share title is used at
     * share-list level or at "/"; otherwise the last segment is shown, so "/a/b/" splits into "",
     * "a", "b" and shows "b". The listing itself comes from autoPullToRefresh.
     */
    private void backToParentDir(String pathString) {
        String parent = getParentPath(pathString);
        Log.d(TAG, "----Parent Path: " + parent + "------");

        curPath = parent;

        String titleName;
        if (EmptyUtils.isEmpty(mRootPath) || parent.equalsIgnoreCase("/")) {
            titleName = getResources().getString(R.string.share_file_desc);
        } else {
            titleName = curPath.split("/")[curPath.split("/").length - 1];
        }
        mTitleLayout.setTitle(titleName);
        autoPullToRefresh();
    }

    @Override
    public void onBackPressed() {
        // Back closes selection mode first, then steps up a folder, and finishes only when neither
        // applies.
        if (mListAdapter.isMultiChooseModel()) {
            setMultiModel(false, 0);
        } else if (!tryBackToParentDir()) {
            finish();
        }
    }

    /**
     * Returns false and changes nothing when the requested mode is already active or curPath is
     * the USB disk folder. When opening, pos must be a valid index into mFileList. Closing clears
     * mSelectedList.
     */
    private boolean setMultiModel(boolean isOpen, int pos) {
        boolean result = false;
        if (mListAdapter.isMultiChooseModel() == isOpen)
            return result;

        // no multi-select mode inside the USB disk folder
        if (!EmptyUtils.isEmpty(curPath) &&
                curPath.equalsIgnoreCase("/sata/usbdisk/")) {
            return result;
        }

        if (isOpen) {
            // The count is updated before the pressed row is added; both callers refresh the panel
            // again afterwards.
            updateSelectAndManagePanel();

            showSelectAndOperatePanel(true);

            mListAdapter.setIsMultiModel(true);

            // pos must index mFileList. An entry with an empty path opens the mode with nothing
            // checked.
            OneOSFile fileInfo = mFileList.get(pos);
            if (!EmptyUtils.isEmpty(fileInfo.getPath())) {
                mSelectedList.add(fileInfo);
            }
        } else {
            // Closing always empties the selection, so later actions start from nothing.
            mSelectedList.clear();
            showSelectAndOperatePanel(false);
            mListAdapter.setIsMultiModel(false);
        }
        mListAdapter.notifyDataSetChanged();

        result = true;
        return result;
    }

    /**
     * The title's selection header and the bottom action panel are shown or hidden together.
     */
    private void showSelectAndOperatePanel(boolean isShow) {
        if (isShow) {
            mTitleLayout.showSelectedView(true, false);
            mShadowLayout.setVisibility(View.VISIBLE);
        } else {
            mTitleLayout.showSelectedView(false, false);
            mShadowLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Select-all takes every entry with a non-empty path, and deselect clears the list; the counts
     * are refreshed either way.
     */
    public void doAll(boolean isSelect) {
        mSelectedList.clear();
        if (isSelect) {
            for (OneOSFile fileInfo : mFileList) {
                if (!EmptyUtils.isEmpty(fileInfo.getPath())) {
                    mSelectedList.add(fileInfo);
                }
            }
        }
        mListAdapter.notifyDataSetChanged();
        updateSelectAndManagePanel();
    }

    /**
     * The title shows the total entries against the selected ones. The loop stops at the first
     * selected folder, leaving download disabled and dimmed; a selection of files only enables it.
     * With nothing selected the loop does not run, and the button keeps its previous state.
     */
    private void updateSelectAndManagePanel() {
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
        for (OneOSFile fileInfo : mSelectedList) {
            if (fileInfo.isDirectory()) {
                mDownloadBtn.setClickable(false);
                mDownloadBtn.setAlpha(0.5f);
                break;
            } else {
                mDownloadBtn.setClickable(true);
                mDownloadBtn.setAlpha(1.0f);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_download:
                if (!EmptyUtils.isEmpty(mSelectedList)) {
                    //Prompt confirmation of downloading files under non-wifi networks
                    doDownload();
                } else {
                    ToastHelper.showToast(R.string.tip_select_file);
                }
                break;
            case R.id.btn_copy_share:
                if (!EmptyUtils.isEmpty(mSelectedList)) {
                    Intent toCopyIntent = new Intent(ShareFileListActivity.this, SelectDirActivity.class);
                    // The folder picker is opened in copy mode; it receives the entries through
                    // the sticky event below.
                    toCopyIntent.putExtra("action", FileManageAction.COPY);
                    // A copy of the selection is posted as a sticky event before the activity starts so
                    // SelectDirActivity can still receive it after it subscribes (onPause clears the selection).
                    EventBus.getDefault().postSticky(new EventFileMsg(0, new ArrayList<>(mSelectedList)));
                    startActivity(toCopyIntent);
                } else {
                    ToastHelper.showToast(R.string.tip_select_file);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Downloads at once on Wi-Fi, or when the user has turned off the non-Wi-Fi prompt; otherwise
     * it asks first. Cancel only closes the dialog and leaves the selection as it was.
     */
    private void doDownload() {
        if (!Utils.isWifiAvailable(this) && mLoginSession.getUserSettings().getIsTipTransferNotWifi()) {
            new LenovoDialog.Builder(this)
                    .title(R.string.tips)
                    .content(R.string.confirm_download_not_wifi)
                    .positive(R.string.confirm)
                    .onPositive(new LenovoDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            downloadFiles();
                        }
                    })
                    .negative(R.string.cancel)
                    .onNegative(new LenovoDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            downloadFiles();
        }
    }

    private void downloadFiles() {
        int count = 4;
        if (mSelectedList.size() < 4) {
            count = mSelectedList.size();
        }
        String names = "";
        for (int i = 0; i < count; i++) {
            names += mSelectedList.get(i).getName() + " ";
        }
        ToastHelper.showToast(R.string.tip_start_download);
        // Every selected entry is saved to the session's download path.
        final String savePath = LoginManage.getInstance().getLoginSession().getDownloadPath();
        OneSpaceService service = MyApplication.getService();
        for (OneOSFile file : mSelectedList
                ) {
            // Entries under "/.SafeBox/" are queued as box download tasks, and all others as
            // normal download tasks.
            if (file.getPath().startsWith("/.SafeBox/")) {
                service.addBoxDownloadTask(file, savePath);
            }else {
                service.addDownloadTask(file, savePath);
            }
        }
        // History rows are written off the main thread from a copy of the selection taken before
        // the thread starts; each row starts with zero transferred bytes and the current time.
        final ArrayList<OneOSFile> historyFiles = new ArrayList<>(mSelectedList);
        new Thread() {
            public void run() {
                // The inserts run while holding mSelectedList's monitor, but they read only the
                // copy.
                synchronized (mSelectedList) {
                    ArrayList<OneOSFile> files = historyFiles;
                        for (OneOSFile file : files
                             ) {
                            DownloadElement downloadElement = new DownloadElement(file, savePath);
                            long uid = LoginManage.getInstance().getLoginSession().getUserInfo().getUid().intValue();
                            String deviceSN = LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn();
                            TransferHistoryDao.insert(new TransferHistory(
                                    null,
                                    uid,
                                    deviceSN,
                                    TransferHistoryDao.getTransferType(true),
                                    downloadElement.getSrcName(),
                                    downloadElement.getSrcPath(),
                                    downloadElement.getToPath(),
                                    downloadElement.getSize(),
                                    0L,
                                    0L,
                                    System.currentTimeMillis(),
                                    false,
                                    false
                            ));
                        }
                }
            }
        }.start();
        // Selection mode closes after queuing, which clears mSelectedList; the history thread is
        // unaffected because it holds its own copy.
        setMultiModel(false, 0);
    }

    /**
     * Polls for the badge: until stopped, it posts MSG_REFRESH_UI to handler and then sleeps 2
     * seconds. While paused it waits on its own monitor until resumeThread notifies it. stopThread
     * sets the flag and interrupts, so a sleep or wait ends early and the loop exits.
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        public void pauseThread() {
            pause = true;
        }

        public void resumeThread() {
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                pause = false;
                notify();
            }
        }

        public void run() {
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // An interrupted sleep lands in the catch, and the loop then checks the stop flag
                // again.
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

        public void stopThread() {
            stop = true;
            interrupt();
        }
    }

    /**
     * A new thread is started only when none is running, so repeated resumes do not stack pollers.
     */
    private void startRefreshUIThread() {
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    private void resumeRefreshUIThread() {
        if (mThread != null) {
            mThread.resumeThread();
        }
    }

    private void pauseRefreshUIThread() {
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    /**
     * Dropping the reference lets the next start create a fresh thread, because a finished Thread
     * cannot be started again.
     */
    private void stopRefreshUIThread() {
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * Sums the upload and download queue sizes from the service, using the box lists when
     * mFileType is SAFEBOX, and returns with no change when the service or the upload list is
     * null. The badge text is capped: 60 + 50 = 110 shows "99+", 12 shows "12", and 0 hides the
     * badge.
     */
    private synchronized void refreshTransferList() {
        OneSpaceService service = MyApplication.getService();
        if (mFileType == OneOSFileType.SAFEBOX) {
            if (service == null || service.getBoxUploadList() == null) {
                return;
            }

            downloadCount = service.getBoxDownloadList().size();
            uploadCount = service.getBoxUploadList().size();
        } else {
            if (service == null || service.getUploadList() == null) {
                return;
            }

            downloadCount = service.getDownloadList().size();
            uploadCount = service.getUploadList().size();
        }

        int nTransCounts = uploadCount + downloadCount;
        if (nTransCounts > 0) {
            if (nTransCounts > 99) {
                mTransferBadgeView.setText("99+");
            } else {
                mTransferBadgeView.setText(String.valueOf(nTransCounts));
            }
            mTransferBadgeView.setVisibility(View.VISIBLE);
        } else {
            mTransferBadgeView.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The badge is polled only while the screen is visible; onPause stops the thread.
        startRefreshUIThread();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen, including for the copy folder picker, ends selection mode and clears
        // the selection.
        setMultiModel(false, 0);

        stopRefreshUIThread();
    }

    /**
     * Shared completion for every load: it hides the loading dialog, redraws through the adapter
     * with the given flag, stops the pull indicator and shows the empty layout only when mFileList
     * is empty.
     */
    private void notifyRefreshComplete(boolean isNofityDataChange) {
        dismissLoading();
        mListAdapter.notifyDataSetChanged(isNofityDataChange);
        mPullRefreshListView.onRefreshComplete();

        if (EmptyUtils.isEmpty(mFileList)) {
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
        }
    }
}
