/*
 * Shows the items of one share and lets the user browse into shared folders, select items,
 * download them or copy them to another folder. The top level comes either from the device by
 * share id (local login) or from the server by share code and auth info; the server result then
 * goes through getDirPath, which looks up each item's folder to build its full path. The pair
 * curPath/mRootPath picks the source: an empty root or a curPath of "/" means the top-level share
 * list, anything else is listed as a device directory. mFileList and mSelectedList are the
 * adapter's own lists, so they are changed in place and then re-bound, and notifyRefreshComplete
 * ends every load by clearing the selection and switching between the list and the empty view.
 * While the screen is resumed, UIThread posts a message every 2 seconds that recounts transfers
 * into the title-bar badge.
 */
package com.lenovo.smartpan.ui.main.sharedfiles;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Configs;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.bean.TransferHistory;
import com.lenovo.smartpan.db.bean.UserSettings;
import com.lenovo.smartpan.db.dao.TransferHistoryDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.OneOSFileListNewAdapter;
import com.lenovo.smartpan.model.eventbus.EventFileMsg;
import com.lenovo.smartpan.model.oneos.api.file.OneOSFileManageAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDirAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListShareFilesAPI;
import com.lenovo.smartpan.model.oneos.api.taskmanage.OneOSTaskListAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.FileOrderType;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.serverapi.OneServerListShareFilesAPI;
import com.lenovo.smartpan.model.transfer.DownloadElement;
import com.lenovo.smartpan.model.transfer.OtherTransferElement;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.main.cloud.SelectDirActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.BadgeView;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;
import com.ybao.pullrefreshview.layout.PullRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads its mode from the intent in initViews: an "sid" extra selects the device share list,
 * otherwise "code" and "mShareAuth" are used for the server request.
 */
public class ShareFileDetailActivity extends BaseActivity
        implements View.OnClickListener{
    private static final String TAG = ShareFileDetailActivity.class.getSimpleName();
    /**
     * Sent by UIThread and matched in handler to run refreshTransferList on the main thread.
     */
    private static final int MSG_REFRESH_UI = 10;

    private LoginSession mLoginSession;
    /**
     * Path of the first folder opened from the top-level list; null or empty means the screen
     * shows the share list itself. tryBackToParentDir clears it when the user backs out of that
     * folder.
     */
    private String mRootPath = null;
    /**
     * Folder currently shown. After a successful directory load it is replaced by the path name
     * the listing API reports, except for the recycle paths checked in getOneOSFileList.
     */
    public String curPath = null;

    /**
     * Chooses the device listing (true) or the server listing (false) in getShareList.
     */
    private boolean isLocal = false;

    /**
     * Used only when the intent has no "sid" extra.
     */
    private String code;
    private String mAuthInfo;
    /**
     * Overwritten in initViews with a default of false whenever "sid" is present, so the true
     * default only holds in code mode, where it is not read.
     */
    private boolean isMyShare = true;

    private int sid;

    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;

    private EmptyLayout mEmptyLayout;
    private RecyclerView mRecyclerView;
    private OneOSFileListNewAdapter mListAdapter;

    private CardView mManageLayout;
    private Button mDownloadBtn, mCopyShareBtn;

    private BadgeView mTransferBadgeView;

    private TitleBackLayout mTitleLayout;

    /**
     * Both lists are shared with the adapter by reference, so they must be cleared and refilled,
     * never reassigned, or the adapter would keep showing the old objects.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<OneOSFile>();
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<OneOSFile>();

    /**
     * In select mode a tap toggles the item; otherwise a folder is opened in place and a file is
     * handed to the viewer.
     */
    private BaseQuickAdapter.OnItemClickListener mFileItemClickListener =
            new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    if (mListAdapter.isSelectMode) {
                        CheckBox cbSelect = $(view, R.id.cb_select);
                        OneOSFile file = mFileList.get(position);
                        // The checkbox still shows the state from before this tap, so checked
                        // means the item is being deselected; notifyDataSetChanged then redraws it
                        // from mSelectedList.
                        if (cbSelect.isChecked()) {
                            mSelectedList.remove(file);
                        } else {
                            // Items without a path are never added, so download and copy only
                            // receive items whose path can be used.
                            if (!EmptyUtils.isEmpty(file.getPath())) {
                                mSelectedList.add(file);
                            }
                        }
                        mListAdapter.notifyDataSetChanged();
                        updateSelectAndManagePanel();
                    } else {
                        OneOSFile file = mFileList.get(position);
                        if (file.isDirectory()) {
                            if (EmptyUtils.isEmpty(file.getPath())) {
                                // An entry with no path cannot be listed, so the tap is ignored.
                                return;  //unknown file
                            }
                            curPath = file.getPath();
                            // Only the first folder opened from the top level becomes the root;
                            // deeper folders leave it alone, which lets tryBackToParentDir detect
                            // when the user leaves the share's folder.
                            if (EmptyUtils.isEmpty(mRootPath)) {
                                mRootPath = curPath;
                            }
                            mTitleLayout.setTitle(file.getName());
                            // With a non-empty root and a curPath other than "/", the reload lists
                            // the folder instead of the share list.
                            autoPullToRefresh();
                        } else {
                            // The whole list and the position are passed together with the SHARE
                            // type, so the opener receives the neighbouring items as well as the
                            // tapped one.
                            FileUtils.openOneOSFile(mLoginSession, ShareFileDetailActivity.this, position, mFileList, OneOSFileType.SHARE);
                        }
                    }
                }
            };

    /**
     * The first long press enters select mode with the pressed item preselected; later long
     * presses toggle items like a tap. Returning true consumes the event so no click follows.
     */
    private BaseQuickAdapter.OnItemLongClickListener mFileItemLongClickListener =
            new BaseQuickAdapter.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                    // setMultiModel refreshes the panel before adding the item, so the second
                    // update here is what counts the preselected item.
                    if (!mListAdapter.isSelectMode) {
                        setMultiModel(true, position);
                        updateSelectAndManagePanel();
                    } else {
                        CheckBox cbSelect = $(view, R.id.cb_select);
                        OneOSFile file = mFileList.get(position);
                        if (cbSelect.isChecked()) {
                            mSelectedList.remove(file);
                        } else {
                            if (!EmptyUtils.isEmpty(file.getPath())) {
                                mSelectedList.add(file);
                            }
                        }
                        mListAdapter.notifyDataSetChanged();
                        updateSelectAndManagePanel();
                    }
                    return true;
                }
            };

    /**
     * Handles the row's select button; it either starts select mode on that row or flips that
     * row's checkbox and selection entry.
     */
    private BaseQuickAdapter.OnItemChildClickListener mFileItemChildClickListener =
            new BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    if (view.getId() == R.id.ibtn_select) {
                        if (!mListAdapter.isSelectMode) {
                            setMultiModel(true, position);
                        } else {
                            CheckBox cbSelect = $(view, R.id.cb_select);
                            OneOSFile file = mFileList.get(position);
                            if (cbSelect.isChecked()) {
                                mSelectedList.remove(file);
                            } else {
                                mSelectedList.add(file);
                            }
                            // The checkbox is toggled by hand here as well, then the rebinding
                            // below draws the state held in mSelectedList.
                            cbSelect.toggle();
                            mListAdapter.notifyDataSetChanged();
                        }
                        updateSelectAndManagePanel();
                    }
                }
            };

    /**
     * Re-read from the user settings on every directory load, so this initial value only matters
     * before the first load.
     */
    private FileOrderType mOrderType = FileOrderType.NAME_ASC;
    /**
     * "all" asks the listing API for folders together with files (setDirType(true)).
     */
    private String mReqFileType = "all";
    /**
     * Loaded lazily from the session on the first directory listing.
     */
    private UserSettings mUserSettings = null;
    /**
     * PRIVATE passes the type gate in getOneOSFileList and picks the non-safebox counters in
     * refreshTransferList.
     */
    private OneOSFileType mFileType = OneOSFileType.PRIVATE;

    /**
     * Summed with downloadCount and otherTransformCount for the badge; written by
     * refreshTransferList and, for the last one, by the task-count callback.
     */
    private int uploadCount = 0;
    private int downloadCount = 0;
    private int otherTransformCount = 0;
    /**
     * Null whenever the badge thread is stopped, so startRefreshUIThread creates a fresh one.
     */
    private UIThread mThread = null;
    /**
     * Carries the 2-second retry posts; onDestroy removes everything pending on it.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_filelist);
        // The session must be set before initViews, because initAdapter hands it to the adapter.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
        initTransViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // At the top level (no root, or curPath "/") the share list is fetched; otherwise the
        // current folder is listed again.
        if (EmptyUtils.isEmpty(mRootPath) || curPath.equalsIgnoreCase("/")) {
            getShareList();
        } else {
            getOneOSFileList(curPath);
        }
        startRefreshUIThread();
    }

    @Override
    protected void onPause() {
        super.onPause();
        setMultiModel(false, 0);
        stopRefreshUIThread();
    }

    @Override
    protected void onDestroy() {
        // Drops pending token-refresh retries so none of them start a request after the activity
        // is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_download) {
            // Both buttons need at least one selected item; an empty selection only shows a hint
            // toast.
            if (!EmptyUtils.isEmpty(mSelectedList)) {
                doDownload();
            } else {
                ToastHelper.showToast(R.string.tip_select_file);
            }
        } else if (id == R.id.btn_copy_share) {
            if (!EmptyUtils.isEmpty(mSelectedList)) {
                Intent intent = new Intent(ShareFileDetailActivity.this, SelectDirActivity.class);
                // The selection is not put into the intent: it is posted as a sticky EventBus
                // event, which stays stored so the next activity gets it when it registers, and
                // the intent only carries the COPY action.
                intent.putExtra("action", FileManageAction.COPY);
                EventFileMsg<ArrayList<OneOSFile>> eventFileMsg =
                        new EventFileMsg<ArrayList<OneOSFile>>(0, mSelectedList);
                EventBus.getDefault().postSticky(eventFileMsg);
                startActivity(intent);
            } else {
                ToastHelper.showToast(R.string.tip_select_file);
            }
        }
    }

    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            isLocal = intent.getBooleanExtra("isLocal", false);
            // The sid extra's presence, not its value, decides between the device-share and
            // share-code modes.
            if (intent.hasExtra("sid")) {
                sid = intent.getIntExtra("sid", 0);
                isMyShare = intent.getBooleanExtra("isMyShare", false);
            } else {
                code = intent.getStringExtra("code");
                mAuthInfo = intent.getStringExtra("mShareAuth");
            }
        }

        mPullRefreshLayout = $(R.id.layout_recycler_view, View.VISIBLE);
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        // After a 300 ms delay the pull-down refresh leaves select mode and reloads the level
        // currently shown, using the same root/curPath rule as onResume.
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMultiModel(false, 0);
                        if (!EmptyUtils.isEmpty(mRootPath) && !curPath.equalsIgnoreCase("/")) {
                            getOneOSFileList(curPath);
                        } else {
                            getShareList();
                        }
                    }
                }, 300);
            }
        });
        mRefreshFooterView = $(R.id.pull_load_more_footer);
        // Load-more does not page: it reloads the whole current level and then always reports that
        // everything is loaded.
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView footerView) {
                footerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMultiModel(false, 0);
                        if (!EmptyUtils.isEmpty(mRootPath) && !curPath.equalsIgnoreCase("/")) {
                            getOneOSFileList(curPath);
                        } else {
                            getShareList();
                        }
                        ToastHelper.showToast(R.string.all_loaded);
                    }
                }, 300);
            }
        });

        mEmptyLayout = $(R.id.layout_empty, View.VISIBLE);
        // Text for the top-level list; getOneOSFileList switches it to the folder-empty text once
        // a folder is listed.
        mEmptyLayout.setEmptyContent(R.string.txt_empty_share_detail);
        mEmptyLayout.setEmptyImage(R.drawable.empty_share_file);

        // Download and copy buttons stay hidden until select mode shows this panel; both route
        // their clicks to onClick.
        mManageLayout = $(R.id.layout_manage, View.GONE);
        mDownloadBtn = $(R.id.btn_download, this);
        mCopyShareBtn = $(R.id.btn_copy_share, this);

        initTitleLayout();
        initAdapter();
    }

    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        // The title back arrow goes up one folder, or closes the screen at the top level; unlike
        // onBackPressed it does not leave select mode first.
        mTitleLayout.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!tryBackToParentDir()) {
                    finish();
                }
            }
        });
        mTitleLayout.setTransBtnVisible(View.VISIBLE);
        mTitleLayout.setUploadBtnVisible(View.GONE);
        mTitleLayout.setTitle(R.string.share_file_desc);
        mTitleLayout.addTransClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoTransActivity();
            }
        });
        // Select-all and dismiss from the title bar both rebuild mSelectedList through doAll;
        // dismiss also leaves select mode.
        mTitleLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isAll) {
                doAll(isAll);
            }

            @Override
            public void onDismiss() {
                doAll(false);
                setMultiModel(false, 0);
            }
        });
    }

    private void initAdapter() {
        // The adapter gets the same list objects this activity mutates, so it reads selection
        // state straight from mSelectedList.
        mListAdapter = new OneOSFileListNewAdapter(this, mLoginSession, mFileList, mSelectedList);
        mListAdapter.setCheckAble(true);
		mListAdapter.setOnItemClickListener(mFileItemClickListener);
		mListAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
		mListAdapter.setOnItemChildClickListener(mFileItemChildClickListener);
        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        mRecyclerView.setAdapter(mListAdapter);
    }


    /**
     * 获取我的共享列表或公享列表
     */
    private void getShareList() {
        // While a token refresh is pending, the request is retried every 2 seconds until
        // isNeedRefreshToken returns false or the screen is destroyed.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getShareList();
                }
            }, 2000);
        } else {
        	// Local login asks the device for the shares of one share id; isMyShare is passed on
        	// to choose which share list is requested.
        	if (isLocal) {// 本地login
        		OneOSListShareFilesAPI api = new OneOSListShareFilesAPI(mLoginSession, sid);
                api.setOnListListener(new OneOSListShareFilesAPI.OnRequestListener() {
                    @Override
                    public void onStart(String action) {
                    }

                    @Override
                    public void onSuccess(String action, ArrayList<OneOSFile> fileList) {
                        // The list is refilled in place so the adapter, which holds the same
                        // object, sees the new items.
                        mFileList.clear();
                        mFileList.addAll(fileList);
                        notifyRefreshComplete();
                    }

                    @Override
                    public void onFailure(String action, int errorNo, String msg) {
                        notifyRefreshComplete();
                    }
                });
                api.list(isMyShare);
			} else {//网登
                // The device serial number is sent with the share code and auth info to identify
                // the device to the server.
                String uuid = mLoginSession.getDeviceInfo().getSn();
                OneServerListShareFilesAPI oneServerListShareFilesAPI = new OneServerListShareFilesAPI(code, mAuthInfo, uuid);
                oneServerListShareFilesAPI.setOnListListener(new OneServerListShareFilesAPI.OnRequestListener() {
                    @Override
                    public void onStart(String action) {
                        showLoading(R.string.loading);
                    }

                    @Override
                    public void onSuccess(String action, ArrayList<OneOSFile> fileList) {
                        dismissLoading();
                        // Server items go through getDirPath before display; refresh completion
                        // waits for that second request.
                        mFileList.clear();
                        mFileList.addAll(fileList);
                        getDirPath();
                    }

                    @Override
                    public void onFailure(String action, int errorNo, String msg) {
                        dismissLoading();
                        // On error number -40006 the screen shows the share-expired toast and
                        // closes; the refresh is still completed so the pull animation stops.
                        if (errorNo == -40006) {
                            ToastHelper.showToast(R.string.share_expired);
                            finish();
                        }
                        notifyRefreshComplete();
                    }
                });
                oneServerListShareFilesAPI.list();
            }
        }
    }

    /**
     * Sends the ids of all listed items to checkPath and matches the returned "data" entries by id
     * to set each item's path to dir plus name, for example dir "/photos/" with name "a.jpg" gives
     * "/photos/a.jpg". Items whose id is not in the response keep their previous path. Every item
     * also gets its formatted time, size and icon.
     */
    private void getDirPath() {
        // The ids are gathered from a snapshot of mFileList taken before the request starts.
        ArrayList<OneOSFile> fileList = new ArrayList<>();
        for (OneOSFile file : mFileList) {
            fileList.add(file);
        }
        ArrayList<Integer> ids = new ArrayList<>();
        for (OneOSFile file : fileList) {
            ids.add(file.getFid());
        }
        OneOSFileManageAPI api = new OneOSFileManageAPI(mLoginSession);
        api.setOnFileManageListener(new OneOSFileManageAPI.OnFileManageListener() {
            @Override
            public void onStart(String tag, FileManageAction action) {
            }
            @Override
            public void onSuccess(String tag, FileManageAction action, String json) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    // For each item the whole response array is scanned, so lookup costs items
                    // times entries.
                    for (OneOSFile file : mFileList) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            String dir = object.getString("dir");
                            int id = object.getInt("id");
                            if (id == file.getFid()) {
                                String path = dir  + file.getName();
                                file.setPath(path);
                            }
                        }
                        // Formatting runs for every item, matched or not, so each row has display
                        // time, size and icon.
                        file.setFmtTime(FileUtils.fmtTimeByZone(file.getTime()));
                        file.setFmtSize(FileUtils.fmtFileSize(file.getSize()));
                        if (file.isDirectory()) {
                            file.setIcon(R.drawable.file_icon_folder);
                        } else {
                            file.setIcon(FileUtils.fmtFileIcon(file.getName()));
                        }
                    }
                    // The list is redrawn only after all paths are set, so items become selectable
                    // with their final paths.
                    notifyRefreshComplete();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(String tag, FileManageAction action, int errorNo, String msg) {
                notifyRefreshComplete();
            }
        });
        api.checkPath(false, ids);
    }

    /**
     * Reloads the current level after 350 ms on a new main-thread Handler rather than mHandler,
     * using the same root/curPath rule as onResume.
     */
    public void autoPullToRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (EmptyUtils.isEmpty(mRootPath) || curPath.equalsIgnoreCase("/")) {
                    getShareList();
                } else {
                    getOneOSFileList(curPath);
                }
            }
        }, 350);
    }

    /**
     * Trims one trailing separator, then keeps everything up to and including the previous one:
     * "/a/b/" becomes "/a/b" and then "/a/", and "/a/" becomes "/". A path with no separator at
     * all yields "" because lastIndexOf returns -1.
     */
    private String getParentPath(String path) {
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(0, path.lastIndexOf(File.separator) + 1);
    }

    private void backToParentDir(String path) {
        // Title is the share heading at the top level, otherwise the last segment of the new path:
        // "/a/b/" splits into "", "a", "b" (split drops the trailing empty part), giving "b".
        curPath = getParentPath(path);
        String title;
        if (EmptyUtils.isEmpty(mRootPath) || curPath.equalsIgnoreCase("/")) {
            title = getResources().getString(R.string.share_file_desc);
        } else {
            String[] dirs = curPath.split("/");
            title = dirs[dirs.length - 1];
        }
        mTitleLayout.setTitle(title);
        autoPullToRefresh();
    }

    /**
     * Returns false only when there is no folder to go up from, so callers then close the screen.
     */
    private boolean tryBackToParentDir() {
        if (!EmptyUtils.isEmpty(curPath) && !EmptyUtils.isEmpty(mRootPath)) {
            // Leaving the root folder, written with or without a trailing slash, clears mRootPath
            // so the next load is the share list. Example: root "/s/docs" and curPath "/s/docs/"
            // clear the root; curPath becomes "/s/" and, with the root empty, the share list is
            // fetched.
            if (curPath.equals(mRootPath) ||
                    (mRootPath + "/").equalsIgnoreCase(curPath)) {
                mRootPath = "";
            }
            backToParentDir(curPath);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only ends select mode and drops the selection; folder navigation
        // starts from the next press.
        if (mListAdapter.isSelectMode) {
            mSelectedList.clear();
            showSelectAndOperatePanel(false);
            mListAdapter.setSelectMode(false);
            mListAdapter.notifyDataSetChanged();
        } else {
            if (!tryBackToParentDir()) {
                finish();
            }
        }
    }

    /**
     * Lists one device folder into mFileList, retrying every 2 seconds while a token refresh is
     * pending; other file types skip the request and only dismiss the loading view.
     */
    private void getOneOSFileList(final String path) {
        mEmptyLayout.setEmptyContent(R.string.txt_empty_filelist);
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(path);
                }
            }, 2000);
        } else if (mFileType == OneOSFileType.ALL || mFileType == OneOSFileType.PRIVATE ||
                mFileType == OneOSFileType.PUBLIC || mFileType == OneOSFileType.RECYCLE ||
                mFileType == OneOSFileType.ARIADOWNLOAD || mFileType == OneOSFileType.USB ||
                mFileType == OneOSFileType.SAFEBOX || mFileType == OneOSFileType.OWDOWNLOAD)
        {
            // An empty path still completes the refresh, after 350 ms, so the pull animation does
            // not stay running.
            if (EmptyUtils.isEmpty(path)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyRefreshComplete();
                    }
                }, 350);
                return;
            }
            // Takes the session currently held by LoginManage instead of the one read in onCreate.
            mLoginSession = LoginManage.getInstance().getLoginSession();
            if (mUserSettings == null) {
                mUserSettings = mLoginSession.getUserSettings();
            }
            OneOSListDirAPI api = new OneOSListDirAPI(mLoginSession, path);
            api.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
                @Override
                public void onStart(String action) {
                }
                @Override
                public void onSuccess(String action, String curPathName, int pageNum,
                                      int pageSize, int totalCount, ArrayList<OneOSFile> fileList) {
                    // For the recycle folders curPath keeps the requested path instead of the name
                    // the API reports.
                    if (!path.equals("/.recycle/") && !path.equals("public/.recycle/")
                            && !path.equals("/sata/download/.recycle/")) {//回收站work around
                        curPath  = curPathName;
                    }
                    mFileList.clear();
                    if (!EmptyUtils.isEmpty(fileList)) {
                        for (OneOSFile file : fileList) {
                            mFileList.add(file);
                        }
                    }
                    notifyRefreshComplete();
                }
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void onFailure(String action, int errorNo, String msg) {
                    // Connection refused or unknown host shows a dialog whose confirm button opens
                    // the device screen; the dialog is skipped if the activity is already
                    // destroyed.
                    if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED || errorNo == HttpErrorNo.ERR_UNABLE_HOST) {
                        if (!isDestroyed()) {
                            new MiDialog.Builder(ShareFileDetailActivity.this)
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
                        // When the device reports no login, the token is refreshed and the same
                        // folder is requested again after 2 seconds.
                        TokenManage.getInstance().refreshToken();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getOneOSFileList(path);
                            }
                        }, 2000);
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, msg));
                    }
                    // Runs for every error, so the refresh animation stops even while a retry is
                    // pending.
                    notifyRefreshComplete();
                }
            });
            // Sort order comes from the user settings on each load, so a changed setting takes
            // effect on the next refresh.
            mOrderType = FileOrderType.getType(mUserSettings.getFileOrderType());
            api.setOrder(mOrderType.toString());
            if (mReqFileType.equalsIgnoreCase("all")) {
                api.setDirType(true);
            } else {
                api.setDirType(false);
            }
            api.list(mReqFileType);
        } else {
            dismissLoading();
        }
    }

    /**
     * Common end of every load: stops the header and footer animations, drops the selection and
     * hides the panel, then shows the empty view or the list depending on whether mFileList has
     * items.
     */
    private void notifyRefreshComplete() {
        dismissLoading();
        mSelectedList.clear();
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();
        showSelectAndOperatePanel(false);
        Log.d(TAG, "notifyRefreshComplete: " + mFileList.size());
        if (EmptyUtils.isEmpty(mFileList)) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing if the adapter is already in the requested mode, and never enters select mode
     * in "/sata/usbdisk/". The position is only read when entering; callers leaving pass 0.
     */
    private void setMultiModel(boolean multi, int position) {
        if (mListAdapter.isSelectMode == multi) return;
        if (!EmptyUtils.isEmpty(curPath) && curPath.equalsIgnoreCase("/sata/usbdisk/")) return;
        if (multi) {
            // The panel count is updated before the item is added, so callers update it again to
            // show the preselected item.
            updateSelectAndManagePanel();
            showSelectAndOperatePanel(true);
            mListAdapter.setSelectMode(true);
            OneOSFile file = mFileList.get(position);
            if (!EmptyUtils.isEmpty(file.getPath())) {
                mSelectedList.add(file);
            }
            mListAdapter.notifyDataSetChanged();
        } else {
            showSelectAndOperatePanel(false);
            mListAdapter.setSelectMode(false);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Switches the title bar's selection view, the button panel and the adapter's select mode
     * together.
     */
    private void showSelectAndOperatePanel(boolean enable) {
        if (enable) {
            mTitleLayout.showSelectedView(true, false);
            mManageLayout.setVisibility(View.VISIBLE);
        } else {
            mTitleLayout.showSelectedView(false, false);
            mManageLayout.setVisibility(View.GONE);
        }
        mListAdapter.setSelectMode(enable);
    }

    /**
     * Select-all adds only items that have a path; false leaves the selection empty.
     */
    public void doAll(boolean isAll) {
        mSelectedList.clear();
        if (isAll) {
            for (OneOSFile file : mFileList) {
                if (!EmptyUtils.isEmpty(file.getPath())) {
                    mSelectedList.add(file);
                }
            }
        }
        mListAdapter.notifyDataSetChanged();
        updateSelectAndManagePanel();
    }

    /**
     * Download is disabled as soon as a folder is found in the selection. Files before it
     * re-enable the button, then the break keeps it disabled: [file, folder] ends disabled, as
     * does [folder, file]. With an empty selection the button keeps its previous state.
     */
    private void updateSelectAndManagePanel() {
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
        for (OneOSFile file : mSelectedList) {
            if (file.isDirectory()) {
                mDownloadBtn.setClickable(false);
                mDownloadBtn.setAlpha(0.5F);
                break;
            } else {
                mDownloadBtn.setClickable(true);
                mDownloadBtn.setAlpha(1F);
            }
        }
    }

    private void doDownload() {
        // Off Wi-Fi, a confirmation dialog appears only when the user setting asks for it;
        // otherwise, or on Wi-Fi, downloads start at once.
        if (!Utils.isWifiAvailable(ShareFileDetailActivity.this)) {
            if (!mLoginSession.getUserSettings().getIsTipTransferNotWifi()) {
                downloadFiles();
            } else {
                new LenovoDialog.Builder(ShareFileDetailActivity.this)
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
            }
        } else {
            downloadFiles();
        }
    }

    private void downloadFiles() {
        String showFileName = "";
        int count = mSelectedList.size() < 4 ? mSelectedList.size() : 4;
        for (int i = 0; i < count; i++) {
            showFileName = showFileName + mSelectedList.get(i).getName() + " ";
        }
        ToastHelper.showToast(R.string.tip_start_download);
        // Every file goes to the same download folder from the current session.
        final String savePath = LoginManage.getInstance().getLoginSession().getDownloadPath();
        OneSpaceService service = MyApplication.getService();
        for (OneOSFile file : mSelectedList) {
            // Paths under "/.SafeBox/" are queued on the safebox download list, all others on the
            // normal one.
            if (file.getPath().startsWith("/.SafeBox/")) {//work around
                service.addBoxDownloadTask(file, savePath);
            } else {
                service.addDownloadTask(file, savePath);
            }
        }
        // copy before the selection is cleared below
        final ArrayList<OneOSFile> list = new ArrayList<OneOSFile>(mSelectedList);
        // History rows are written on a background thread, one per file, recording source name,
        // source and target path, size, zero progress and the current time, with the lock held on
        // the mSelectedList object.
        new Thread() {
            @Override
            public void run() {
                synchronized (mSelectedList) {
                    for (OneOSFile oneOSFile : list) {
                        DownloadElement downloadElement = new DownloadElement(oneOSFile, savePath);
                        long uid = LoginManage.getInstance().getLoginSession().getUserInfo()
                                .getUid();
                        String uuid = LoginManage.getInstance().getLoginSession().getDeviceInfo()
                                .getSn();
                        TransferHistoryDao.insert(new TransferHistory(null,
                                uid,
                                uuid,
                                TransferHistoryDao.getTransferType(true),
                                downloadElement.getSrcName(),
                                downloadElement.getSrcPath(),
                                downloadElement.getToPath(),
                                downloadElement.getSize(),
                                (long) 0,
                                (long) 0,
                                System.currentTimeMillis(),
                                false,
                                false));
                    }
                }
            }}.start();
        // Select mode ends and the selection is cleared right away; the thread works only from its
        // own copy.
        setMultiModel(false, 0);
        mSelectedList.clear();
    }

    private void startRefreshUIThread() {
        // Starts a new badge thread only when none is running, so repeated onResume calls do not
        // stack threads.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();//启动线程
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
        // stopThread interrupts the sleep so the loop ends promptly; dropping the reference lets
        // the next start create a new thread.
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    // Periodically asks the handler to refresh the transfer badge
    public class UIThread extends Thread{
        /**
         * stop ends the loop; pause makes the loop wait on this thread's monitor until
         * resumeThread notifies it.
         */
        private boolean stop = false;
        private boolean pause = false;

        public void run() {
            // Each pass sends MSG_REFRESH_UI and sleeps 2 seconds; an interrupt from stopThread
            // lands in the catch, and the next check of stop ends the loop.
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            this.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try{
                    Message message = new Message();
                    message.what = MSG_REFRESH_UI;
                    handler.sendMessage(message);
                    sleep(2000);//2s refresh
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) {
                pause = false;
                this.notify();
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

    /**
     * Created on the main thread as the activity is built, so refreshTransferList runs where the
     * badge view may be touched.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_UI){
                refreshTransferList();
            }
            super.handleMessage(msg);
        }
    };

    private void initTransViews() {
        // The badge is attached to the title's transfer button and stays hidden until a count
        // above zero arrives.
        ImageView ibTrans = $(R.id.ibtn_title_trans);
        mTransferBadgeView = new BadgeView(this);
        mTransferBadgeView.setText("0");
        mTransferBadgeView.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
        mTransferBadgeView.setBadgeMargin(0, 0, 0, 0);
        mTransferBadgeView.setTargetView(ibTrans);
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.GONE);
    }

    /**
     * Counts transfers from the service's lists and shows the total on the badge. The other-task
     * count is requested asynchronously, so each pass uses the value from an earlier response.
     * Totals above 99 show "99+", for example 60 downloads plus 45 uploads is 105.
     */
    private synchronized void refreshTransferList() {
        final OneSpaceService service = MyApplication.getService();
        if (mFileType == OneOSFileType.SAFEBOX) {// work around
            // Without the service or its upload list nothing is counted and the badge keeps its
            // current state.
            if (service == null || service.getBoxUploadList() == null) {
                return;
            }
            downloadCount = service.getBoxDownloadList().size();
            uploadCount = service.getBoxUploadList().size();
        } else {
            if (service == null || service.getUploadList() == null) {
                return;
            }
            if (Configs.TASK_COUNT_ENABLE) {
                getOtherTaskList();
            }
            downloadCount = service.getDownloadList().size();
            uploadCount = service.getUploadList().size();
        }
        int count = uploadCount + downloadCount + otherTransformCount;
        if (count > 0) {
            if(count > 99){
                mTransferBadgeView.setText("99+");
            }else{
                mTransferBadgeView.setText(String.valueOf(count));
            }
            mTransferBadgeView.setVisibility(View.VISIBLE);
        } else {
            mTransferBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the device task count and stores it in otherTransformCount when the response
     * arrives; a failure resets it to 0.
     */
    private void getOtherTaskList() {
        final List<OtherTransferElement> mDownFinishList = new ArrayList<>();
        final List<OtherTransferElement> mDownOtherList = new ArrayList<>();
        if (mLoginSession == null) return;
        OneOSTaskListAPI ooListApi = new OneOSTaskListAPI(mLoginSession);
        ooListApi.setOnTaskLisListener(new OneOSTaskListAPI.OnTaskLisListener() {
            @Override
            public void onStart(String action) {

            }

            @Override
            public void onSuccess(String action, int count, List<OtherTransferElement> taskInfos) {
                otherTransformCount = count;
            }

            @Override
            public void onFailure(String action, int errorNo, String msg) {
                otherTransformCount = 0;
            }
        });
        ooListApi.getCount(2);
    }

}
