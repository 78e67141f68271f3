/*
 * A screen that adds download tasks to the logged-in device, either from a typed link or from a
 * list of torrent files. On the link tab, http, https and ed2k links go to the aria JSON-RPC
 * endpoint, and magnet links go to the Qbt task API. The torrent tab is filled in two steps:
 * torrents stored on the device come from OneOSListDBAPI, then a LocalSortTask scan adds the
 * phone's .torrent files under a second header. Tapping a torrent asks for confirmation. A local
 * file is then uploaded, and a device file is turned into an open URL and added as a link.
 * mLoginSession is set in onCreate and again in onResume, and mTorrentList is the list
 * mTorrentAdapter renders.
 */
package com.lenovo.smartpan.ui.main.download;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.BtFilesListAdapter;
import com.lenovo.smartpan.model.adapter.TorrentListAdapter;
import com.lenovo.smartpan.model.oneos.api.download.OneOSAriaTaskAPI;
import com.lenovo.smartpan.model.oneos.api.download.QbtManageTaskAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSDownloadFileAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDBAPI;
import com.lenovo.smartpan.model.oneos.aria.AriaCmd;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.oneos.qbt.TorrentFile;
import com.lenovo.smartpan.model.oneos.qbt.TorrentSection;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.phone.LocalSortTask;
import com.lenovo.smartpan.model.transfer.DownloadElement;
import com.lenovo.smartpan.model.transfer.OnTransferFileListener;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the click listener for the two tab labels and the download button; onClick tells
 * them apart by view id.
 */
public class AddDownloadActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = AddDownloadActivity.class.getSimpleName();
    public BtFilesListAdapter mAdapter;
    private TextView mBtAddTv;
    private RelativeLayout mLayoutBtNav;
    private RelativeLayout mLayoutLinkNav;
    private TextView mLinkAddTv;
    private TextView mBtLine;
    private TextView mLinkLine;
    private Button mDownloadBtn;
    private EditText mUriTxt;

    /**
     * When non-empty, addOfflineDownload ignores the link it is given and sends this path as an
     * ADD_TORRENT command. Only the completion callback of downloadTorrent sets it.
     */
    private String torrentFilePath = null;
    private String torrentFileName = null;
    /**
     * Copied from the session URL in initSession; it stays at its previous value when no session
     * is available.
     */
    private String baseUrl = null;
    private LoginSession mLoginSession;
    /**
     * Device torrent files, gathered page by page: a result with index 0 clears the list, and
     * later pages are appended.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();

    private boolean isAriaDownload = false; // 是否用aria下载bt文件
    /**
     * Local .torrent files found by the last LocalSortTask scan, replaced as a whole on each
     * completion.
     */
    private ArrayList<LocalFile> mLocalList = new ArrayList<>();
    /**
     * The same list object is handed to mTorrentAdapter, so it is changed in place and then
     * notifyDataSetChanged is called; assigning a new list here would leave the adapter showing
     * the old one.
     */
    private ArrayList<TorrentSection> mTorrentList = new ArrayList<>();
    private TorrentListAdapter mTorrentAdapter;
    private EmptyLayout mEmptyLayout;

    /**
     * Keeps the download button enabled only while the field holds at least one character.
     * Programmatic changes also fire it, such as clearing after a successful add or setText in
     * onStart.
     */
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (s.length() > 0) {
                mDownloadBtn.setEnabled(true);
            } else {
                mDownloadBtn.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * True from the moment a local torrent scan starts until its onComplete. The BT tab click uses
     * it to decide whether to show a loading dialog.
     */
    private boolean isLoading = false;

    //执行离线下载
    private void addOfflineDownload(String link) {
        // Aria requests are posted to the "/jsonrpc" path, and the action is chosen below by
        // whether a downloaded torrent path is present.
        AriaCmd mInfo = new AriaCmd();
        mInfo.setEndUrl("/jsonrpc");
        if (!TextUtils.isEmpty(torrentFilePath)) {
            mInfo.setAction(AriaCmd.AriaAction.ADD_TORRENT);
            link = torrentFilePath;
        } else {
            // With no torrent path and an empty link, only a tip is shown and no request is sent.
            if (TextUtils.isEmpty(link)) {
                ToastHelper.showToast(R.string.aria_download_tips);
                return;
            }
            mInfo.setAction(AriaCmd.AriaAction.ADD_URI);
        }

        mInfo.setContent(link);
        // Sends the request on the UI thread, so the loading dialog shown from onStart appears
        // there no matter which caller reached this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doAddAriaDownload(mInfo);
            }
        });
    }

    private void doAddAriaDownload(AriaCmd ariaCmd) {
        // Reads the session from LoginManage at send time instead of using mLoginSession. Without
        // a session, it returns silently and shows neither a loading dialog nor a toast.
        LoginSession mSession = LoginManage.getInstance().getLoginSession();
        if (mSession == null) {
            return;
        }

        OneOSAriaTaskAPI mApi = new OneOSAriaTaskAPI(mSession);
        mApi.setOnListener(new OneOSAriaTaskAPI.OnTaskListener() {

            @Override
            public void onSuccess(String tag, String str) {
                Log.d(TAG, "onSuccess: resultStr is " + str);
                dismissLoading();
                // Records that the last successful add went through aria; addLinkDownload sets it
                // back to false on its own success.
                isAriaDownload = true;
                notifyDownloadResult(true);
            }

            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onFailure(String tag, int ec, String msg) {
                Log.e(TAG, "Exception is " + msg);
                dismissLoading();
                notifyDownloadResult(false);
            }
        });
        mApi.doOperateAriaTask(ariaCmd);
    }

    /**
     * Shared result reporter for the aria and Qbt paths. It runs on the UI thread because it
     * touches the EditText. On success, clearing the field also disables the download button
     * through the watcher.
     */
    private void notifyDownloadResult(boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    mUriTxt.getText().clear();
                    ToastHelper.showToast(R.string.tip_start_download);
                } else {
                    ToastHelper.showToast(getString(R.string.tip_aria_add_failed));
                }
            }
        });
    }

    /*
        下载种子文件
     */
    private boolean downloadTorrent(String linkUrl) {
        // The name is the text after the last "/": "/a/b.torrent" gives "b.torrent". With no
        // slash, lastIndexOf returns -1, so the whole string is used.
        String fileName = linkUrl.substring(linkUrl.lastIndexOf("/") + 1);
        OneOSFile mFile = new OneOSFile();
        mFile.setPath(linkUrl);
        mFile.setName(fileName);

        // The torrent is fetched into the app cache directory. onComplete later rebuilds its path
        // as dirStr + "/" + fileName, so that path has to match where DownloadElement stores the
        // file.
        String dirStr = getCacheDir().getAbsolutePath();
        DownloadElement element = new DownloadElement(mFile, dirStr);
        element.setCheck(false);

        OneOSDownloadFileAPI task = new OneOSDownloadFileAPI(mLoginSession, element);
        task.setOnDownloadFileListener(new OnTransferFileListener<DownloadElement>() {
            @Override
            public void onStart(String tag, DownloadElement element) {

            }

            @Override
            public void onComplete(String tag, DownloadElement element) {
                // With torrentFilePath now set, the addOfflineDownload call below takes the
                // ADD_TORRENT branch and sends this cached file path instead of a URL.
                AddDownloadActivity.this.torrentFilePath = dirStr + "/" + fileName;
                torrentFileName = fileName;
                addOfflineDownload(AddDownloadActivity.this.torrentFilePath.trim());
            }

            @Override
            public void onTransmission(String tag, DownloadElement element) {

            }
        });

        // The boolean result of download() is returned to the caller unchanged.
        return task.download();
    }

    /**
     * 添加Bt下载任务
     */
    private void addBtDownload(String filePath, String torrentName) {
        Log.d(TAG, "addBtDownload: filePahth is " + filePath);
        // Local torrents are sent as files through uploadBtTorrent, with the file name passed
        // alongside the path. The listener shows and hides the loading dialog and reports through
        // notifyDownloadResult.
        QbtManageTaskAPI api = new QbtManageTaskAPI(mLoginSession);
        api.setOnListener(new QbtManageTaskAPI.OnManageListener() {
            @Override
            public void onSuccess(String path) {
                dismissLoading();
                notifyDownloadResult(true);
            }

            @Override
            public void onFailure(String path, int ec, String msg) {
                dismissLoading();
                notifyDownloadResult(false);
            }

            @Override
            public void onStart(String path) {
                showLoading(R.string.loading);
            }
        });

        api.uploadBtTorrent(filePath, torrentName);
    }

    /**
     * 发送下载请求
     */
    private void addLinkDownload(String link) {
        // Serves both magnet links typed into the field and device torrents turned into open URLs
        // by showAddDialog. Either way the link is trimmed and sent with an empty second argument.
        QbtManageTaskAPI api = new QbtManageTaskAPI(mLoginSession);
        api.setOnListener(new QbtManageTaskAPI.OnManageListener() {
            @Override
            public void onSuccess(String path) {
                dismissLoading();
                isAriaDownload = false;
                notifyDownloadResult(true);
            }

            @Override
            public void onFailure(String path, int ec, String msg) {
                dismissLoading();
                notifyDownloadResult(false);
            }

            @Override
            public void onStart(String path) {
                showLoading(R.string.loading);
            }
        });
        Log.d(TAG, "addLinkDownload: url is " + link);
        api.addUrl(link.trim(), "");
    }

    private void showLoadingView(boolean flag) {
        if (flag) {
            showLoading(R.string.loading);
        } else {
            dismissLoading();
        }
    }

    /**
     * 获取device bt文件
     */
    private void getTorrentFromServer() {
        // Without a session, neither list is loaded: the local scan is started only from this
        // request's callbacks, so it is skipped as well.
        if (mLoginSession == null) {
            return;
        }

        OneOSListDBAPI dbApi = new OneOSListDBAPI(mLoginSession, OneOSFileType.BT);
        dbApi.setOnFileListListener(new OneOSListDBAPI.OnFileDBListListener() {
            @Override
            public void onStart(String path) {

            }

            @Override
            public void onSuccess(String path, OneOSFileType c, int length, int srcLength, int index, ArrayList<OneOSFile> list) {
                // The callback can arrive once per page. Clearing only on index 0 keeps earlier
                // pages when later ones are appended.
                if (index == 0) {
                    mFileList.clear();
                }

                if (!EmptyUtils.isEmpty(list)) {
                    Log.d(TAG, "onSuccess: device files is " + list.toString());
                    mFileList.addAll(list);
                }
                // Rebuilding the device section first resets mTorrentList. The local scan that
                // follows appends its section after it, which keeps the device-then-local order.
                initDatas(false);
                getLocalTorrents();
            }

            @Override
            public void onFailure(String path, int ec, String msg) {
                // Connection-level errors get a dialog that leads back to the device screen. The
                // isDestroyed check keeps the dialog from being built on an activity that is
                // already gone.
                if (ec == HttpErrorNo.ERR_CONNECT_REFUSED || ec == HttpErrorNo.ERR_UNABLE_HOST) {
                    if (!isDestroyed()) {
                        new LenovoDialog.Builder(AddDownloadActivity.this)
                                .title(R.string.tips)
                                .content(R.string.request_connection_refused)
                                .neutral(R.string.confirm)
                                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(LenovoDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                        gotoDeviceActivity(false);
                                    }
                                })
                                .show();
                    }
                } else if (ec == HttpErrorNo.ERR_ONE_NO_LOGIN) { // token过期
                    // An expired token triggers a refresh, and the whole request is retried 2000
                    // ms later unless the activity is finishing by then. Other errors only show
                    // the device's message as a toast.
                    TokenManage.getInstance().refreshToken();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            getTorrentFromServer();
                        }
                    }, 2000);
                } else {
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(ec, msg));
                }
                // The lists are rebuilt even after a failure, so local torrents still appear.
                // mFileList keeps whatever it held before, because failures do not clear it.
                initDatas(false);
                getLocalTorrents();
            }
        });

        // The area codes 0, 1 and 3 are passed to the list request, and listing starts from page
        // index 0.
        ArrayList<Integer> areaCodeList = new ArrayList<>();
        areaCodeList.add(0);
        areaCodeList.add(1);
        areaCodeList.add(3);
        dbApi.setAreaList(areaCodeList);
        dbApi.list(0);
    }

    private void getLocalTorrents() {
        // Set before the task runs and cleared only in onComplete. A BT tab click during that
        // window shows a dialog that initDatas(true) later dismisses.
        isLoading = true;
        new LocalSortTask(this, LocalFileType.TORRENT, ".torrent", new LocalSortTask.onLocalSortListener() {
            @Override
            public void onStart(LocalFileType type) {

            }

            @Override
            public void onComplete(LocalFileType type, List<LocalFile> assortList, List<String> folderList) {
                // The local section is appended by initDatas(true), which does not clear
                // mTorrentList. This relies on initDatas(false) having run just before, which both
                // call sites in getTorrentFromServer ensure.
                mLocalList.clear();
                mLocalList.addAll(assortList);
                initDatas(true);
                isLoading = false;
            }
        }).execute(0);
    }

    /**
     * False starts the list again with the device section from mFileList. True appends the local section from
     * mLocalList and ends the loading dialog. Each section gets a header only when its source list
     * is non-empty.
     */
    private void initDatas(boolean isFinish) {
        if (!isFinish) {
            mTorrentList.clear();
            if (!EmptyUtils.isEmpty(mFileList)) {
                // A header row carries only the section title, and the item click handler skips
                // header rows.
                TorrentSection header = new TorrentSection(1, true, getString(R.string.txt_device_bt_file));
                mTorrentList.add(header);
                for (OneOSFile file : mFileList) {
                    String name = file.getName();
                    String filePath = file.getPath();
                    String size = file.getFmtSize();
                    String time = file.getFmtTime();
                    // The final false marks a device file, which showAddDialog sends as an open
                    // URL. Local entries pass true and are uploaded instead.
                    TorrentFile torrentFile = new TorrentFile(name, filePath, size, time, false);
                    TorrentSection mItem = new TorrentSection(torrentFile);
                    mTorrentList.add(mItem);
                }
            }
        } else {
            if (!EmptyUtils.isEmpty(mLocalList)) {
                TorrentSection header = new TorrentSection(1, true, getString(R.string.txt_local_bt_file));
                mTorrentList.add(header);
                for (LocalFile localFile : mLocalList) {
                    File file = localFile.getFile();
                    String name = file.getName();
                    String filePath = file.getPath();
                    String size = Utils.formatSize(file.length());
                    String time = FileUtils.fmtTimeByZone(localFile.getDate() / 1000);
                    TorrentFile torrentFile = new TorrentFile(name, filePath, size, time, true);
                    TorrentSection mItem = new TorrentSection(torrentFile);
                    mTorrentList.add(mItem);
                }
            }
            // Only the local step ends the loading dialog, because it is the last of the two
            // steps.
            dismissLoading();
        }
        mTorrentAdapter.notifyDataSetChanged();
        // The empty view depends on the two source lists, not on mTorrentList. It shows only when
        // both the device and the local list are empty.
        if (EmptyUtils.isEmpty(mLocalList) && EmptyUtils.isEmpty(mFileList)) {
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initSession runs before the views are set up, because initBtDownloadViews may start
        // getTorrentFromServer at once, and that reads mLoginSession.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans_aria_add_task);

        initSession();
        initViews();
        initBtDownloadViews();
    }

    private void initBtDownloadViews() {
        RecyclerView listView = $(R.id.recycler_view);

        listView.setVisibility(View.VISIBLE);
        listView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).colorResId
                (R.color.line_gray).sizeResId(R.dimen.divider_height)
                .showLastDivider()
                .build());
        listView.setLayoutManager(new RecyclerLinearLayoutManager(this));

        mTorrentAdapter = new TorrentListAdapter(this, mTorrentList);
        listView.setAdapter(mTorrentAdapter);
        mTorrentAdapter.notifyDataSetChanged();
        mTorrentAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Header rows and null items are ignored; for a file row, item.t holds the
                // TorrentFile to add.
                TorrentSection item = mTorrentAdapter.getItem(position);
                if (item == null || item.isHeader) {
                    return;
                }
                showAddDialog(item.t);
            }
        });

        // When the token needs refreshing, the first fetch waits 2000 ms so it does not go out
        // with the old token.
        if (isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getTorrentFromServer();
                }
            }, 2000);
        } else {
            getTorrentFromServer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The same 2000 ms wait applies when the session is reloaded on each resume.
        if (isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    initSession();
                }
            }, 2000);
        } else {
            initSession();
        }
    }

    /**
     * A null session is stored as is, and later requests that read mLoginSession then run without
     * one.
     */
    private void initSession() {
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mLoginSession != null) {
            baseUrl = mLoginSession.getUrl();
        }
    }

    private void initEmptyLayout() {
        // The empty view starts hidden until initDatas decides whether either list has entries.
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_doc);
        mEmptyLayout.setEmptyContent(R.string.txt_no_torrent);
    }

    private void initViews() {
        initEmptyLayout();
        TitleBackLayout mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.title_add_aria_download);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setShadowRadius(0);

        mUriTxt = $(R.id.editext_uri);
        mUriTxt.addTextChangedListener(watcher);
        mDownloadBtn = $(R.id.btn_download, this);

        mLinkAddTv = $(R.id.link_add, this);
        mBtAddTv = $(R.id.bt_add, this);
        mLinkLine = $(R.id.line_link);
        mBtLine = $(R.id.line_bt);

        // The link tab is the initial one: the BT panel starts hidden and the link panel visible.
        mLayoutBtNav = $(R.id.layout_nav_bt_down, View.GONE);
        mLayoutLinkNav = $(R.id.layout_nav_link_down, View.VISIBLE);
    }

    private void showAddDialog(final TorrentFile file) {
        new LenovoDialog.Builder(this)
                .title(R.string.title_add_bt_to_task)
                .content(file.getFileName())
                .positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
                // Local torrents are uploaded by path and name. Device torrents are turned into an
                // open URL for the current session and added as a link download.
                String filePath = file.getFilePath();
                if (file.isLocal()) {
                    addBtDownload(filePath, file.getFileName());
                } else {
                    String url = OneOSAPIs.genOpenUrl(mLoginSession, filePath);
                    addLinkDownload(url);
                }
            }
        }).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        })
                .show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.link_add:
                // The two tabs mirror each other: the chosen label takes the main color, and its
                // underline and panel are shown while the other tab's are hidden.
                mLinkAddTv.setTextColor(getResources().getColor(R.color.main_color));
                mBtAddTv.setTextColor(getResources().getColor(R.color.text_black_50));
                mBtLine.setVisibility(View.GONE);
                mLinkLine.setVisibility(View.VISIBLE);
                mLayoutBtNav.setVisibility(View.GONE);
                mLayoutLinkNav.setVisibility(View.VISIBLE);
                break;
            case R.id.bt_add:
                mLinkAddTv.setTextColor(getResources().getColor(R.color.text_black_50));
                mBtAddTv.setTextColor(getResources().getColor(R.color.main_color));
                mBtLine.setVisibility(View.VISIBLE);
                mLinkLine.setVisibility(View.GONE);
                mLayoutBtNav.setVisibility(View.VISIBLE);
                mLayoutLinkNav.setVisibility(View.GONE);

                // If the local scan is still running, a loading dialog covers the BT panel until
                // initDatas(true) dismisses it.
                if (isLoading) {
                    showLoading(R.string.tip_local_file_loading, true);
                }
                break;
            case R.id.btn_download:
                String url = mUriTxt.getText().toString();
                // Characters outside Uri.encode's unreserved set and the listed extras are
                // percent-encoded: "a b" becomes "a%20b", while an existing "%20" is kept because
                // "%" is allowed.
                url = Uri.encode(url, "-![.:/,%?&=]");
                // The scheme is matched case-insensitively on the encoded text. http, https and
                // ed2k go to aria, magnet goes to the Qbt API, and anything else only shows an
                // error toast.
                if (url.toLowerCase().startsWith("http")
                        || url.toLowerCase().startsWith("https")
                        || url.toLowerCase().startsWith("ed2k")) {
                    addOfflineDownload(url.trim());
                } else if (url.toLowerCase().startsWith("magnet")) {
                    addLinkDownload(url);
                } else {
                    ToastHelper.showToast(R.string.tip_add_task_link_error);
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so text typed before leaving the screen is replaced by the
        // "clipContext" extra. Without that extra, setText receives null, which the field shows as
        // empty.
        Intent intent = getIntent();
        if (intent != null) {
            String clipContext = intent.getStringExtra("clipContext");
            mUriTxt.setText(clipContext);
        }
    }
}
