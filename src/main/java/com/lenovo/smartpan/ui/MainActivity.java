/*
 * Runs the main screen after login: it builds the bottom tab bar with its fragments, accepts files
 * shared or opened from other apps for upload, and keeps the logged-in device's network addresses
 * and LAN flag up to date. On a normal start the steps run as one chain, each started from the
 * callback of the last: storage permission, then a disk check for admins, then a device firmware
 * check, then an app upgrade check, and last an offer of automatic device upgrades. Network and
 * device-change callbacks call checkLan and checkIp. These update the shared login session held by
 * LoginManage, and other screens read that session. When a share arrives with no connection, the
 * activity hands the intent to LauncherActivity and closes.
 */
package com.lenovo.smartpan.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogGravity;
import com.eli.midialog.LenovoDialog;
import com.eli.midialog.MiDialog;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.SharedPreferencesHelper;
import com.lenovo.smartpan.db.dao.DeviceInfoDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.OneOSNewVersionAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSAutoUpgradeAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSGetSNAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSHdFlushAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSHdGroupAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSPowerAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.HardDiskInfo;
import com.lenovo.smartpan.model.oneos.bean.TabEntityTrans;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileManage;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.upgrade.DeviceVersionInfo;
import com.lenovo.smartpan.receiver.NetworkStateManager;
import com.lenovo.smartpan.ui.diskformat.DiskChangeActivity;
import com.lenovo.smartpan.ui.diskformat.DiskOGroupActivity;
import com.lenovo.smartpan.ui.diskformat.FormatTipsActivity;
import com.lenovo.smartpan.ui.main.HomeFragment;
import com.lenovo.smartpan.ui.main.cloud.OfflineDownActivity;
import com.lenovo.smartpan.ui.main.download.AriaNewActivity;
import com.lenovo.smartpan.ui.mine.MineFragment;
import com.lenovo.smartpan.ui.mine.devicemanage.SysUpdateActivity;
import com.lenovo.smartpan.ui.recent.RecentFragment;
import com.lenovo.smartpan.ui.smartkit.SmartMapFragment;
import com.lenovo.smartpan.ui.smartkit.SmartNavFragment;
import com.lenovo.smartpan.utils.ActivityCollector;
import com.lenovo.smartpan.utils.ClickUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.SelectManageTypeView;
import com.lenovo.smartpan.widget.popupview.SysUpgradePopupView;
import com.lenovo.smartpan.widget.popupview.UpgradePopupView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.tencent.bugly.beta.Beta;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.Device;
import net.valnerel.cmapi.protocal.EventObserver;

public class MainActivity extends BaseActivity {

    /**
     * Index of the selected bottom tab, which is also its position in mFragmentList; 0 is
     * HomeFragment and 1 is RecentFragment. onBackPressed, getCurPath, showNewFolder and
     * checkSysUpdate use it to decide which fragment to cast and call.
     */
    public int mCurPageIndex = 0;
    private static final String TAG = "MainActivity";

    /**
     * Bundle key under which the framework saves fragment state; it is removed on save and on
     * restore so saved fragments are not recreated on top of the fresh set built by initTabLayout.
     */
    private static final String BUNDLE_FRAGMENTS_KEY = "android:support:fragments";
    private List<Fragment> mFragmentList = new ArrayList<Fragment>();
    /**
     * Incoming VIEW/SEND/SEND_MULTIPLE intent captured in onCreate, or null for a normal launch;
     * onDestroy also checks it, because the observer is subscribed only when it was null.
     */
    private Intent mSendIntent = null;
    /**
     * Network callbacks: on loss of connection a toast appears only while this screen is in the
     * foreground, and every change goes on to checkWifiChange so that LAN status is checked again.
     */
    private NetworkStateManager.OnNetworkStateChangedListener mNetworkListener = new NetworkStateManager.OnNetworkStateChangedListener() {
        @Override
        public void onChanged(boolean isConnect, boolean isWifiState) {
            if (!isConnect) {
                if (ActivityCollector.isForeground(MainActivity.this)) {
                    ToastHelper.showToast(R.string.network_not_available);
                }
            }
            checkWifiChange(isWifiState);
        }

        @Override
        public void onStatusConnection(int status, int errorno) {
            // Only status 2 is handled: errno 13 shows a fixed toast and logs out, and any other
            // errno restarts login handling, but only while this screen is in the foreground.
            if (status == 2) {
                if (errorno == 13) {
                    ToastHelper.showToast("当前终端被强制下线");
                    doLoginOut();
                } else {
                    if (ActivityCollector.isForeground(MainActivity.this)) {
                        Utils.reStartLoginMemenet(MainActivity.this);
                    }
                }
            }
        }
    };

    public RelativeLayout addLayout;
    /**
     * Handler used for the token-refresh retries in initTabLayout; onDestroy clears it. Other
     * delayed steps in this class post to new Handler instances, so onDestroy does not cancel
     * them.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment state is dropped before super.onCreate so the framework does not restore
        // fragments that initTabLayout would then add a second time.
        if (savedInstanceState != null) {
            savedInstanceState.remove(BUNDLE_FRAGMENTS_KEY);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mLoginSession = LoginManage.getInstance().getLoginSession();

        mSendIntent = getUploadIntent();
        initViews();

        // With a share intent and a live CMAPI connection, the upload is handled at once. Without
        // a connection, the intent is wrapped in "extra_upload_intent" for LauncherActivity and
        // this screen finishes. getUploadIntent reads that extra back when the activity is
        // launched again.
        if (mSendIntent != null) {
            if (CMAPI.getInstance().isConnected()) {
                onNewIntent(mSendIntent);
            } else {
                Intent intent = new Intent(this, LauncherActivity.class);
                intent.putExtra("extra_upload_intent", mSendIntent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        } else {
            // Permission, network and device-event setup happen only on a normal launch. A launch
            // that carries an upload intent skips them, so the observer is never subscribed in
            // that case.
            checkStoragePermission();
            initNetwork();
            Log.d(TAG, "onCreate: MainActivity=");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.remove(BUNDLE_FRAGMENTS_KEY);
        }
    }

    @Override
    protected void onNewIntent(Intent intentNew) {
        // The permission check runs again on each new intent, and a granted result starts the
        // disk-status chain again.
        checkStoragePermission();
        Log.d(TAG, "onNewIntent: MainActivity=");
        super.onNewIntent(intentNew);
        if (intentNew != null) {
            String action = intentNew.getAction();
            Intent intent = null;
            // Other actions are ignored, so only view or share intents lead to an upload.
            if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)
                    || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                intent = intentNew;
            }
            if (intent != null) {
                handleUploadIntent(intent);
            }
        }
    }

    /**
     * Prefers an intent passed back through "extra_upload_intent" and otherwise falls back to the
     * launching intent itself. Either way the result is null unless the action is VIEW, SEND or
     * SEND_MULTIPLE.
     */
    private Intent getUploadIntent() {
        Intent uploadIntent = getIntent().getParcelableExtra("extra_upload_intent");
        if (uploadIntent == null) {
            uploadIntent = getIntent();
            String action = uploadIntent.getAction();
            if (!Intent.ACTION_VIEW.equals(action) && !Intent.ACTION_SEND.equals(action)
                    && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                uploadIntent = null;
            }
        }
        return uploadIntent;
    }

    private void handleUploadIntent(final Intent mIntent) {
        // The upload work runs 1000 ms later on a fresh Handler. If the activity is finishing by
        // then, the upload is dropped before any UI is shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<Uri> fileUriArray = new ArrayList<Uri>();
                String action = mIntent.getAction();
                // VIEW takes the data Uri, SEND takes one EXTRA_STREAM Uri and SEND_MULTIPLE takes
                // the whole EXTRA_STREAM list. A null Uri may be added here; uri2File later turns
                // it into null and the loop skips it.
                if (Intent.ACTION_VIEW.equals(action)) {
                    fileUriArray.add(mIntent.getData());
                } else if (Intent.ACTION_SEND.equals(action)) {
                    Uri uri = mIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                    fileUriArray.add(uri);
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    ArrayList<Uri> uris = mIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (uris != null) {
                        fileUriArray.addAll(uris);
                    }
                }


                if (!EmptyUtils.isEmpty(fileUriArray)) {
                    ArrayList<LocalFile> files = new ArrayList<LocalFile>();
                    for (Uri u : fileUriArray) {
                        File file = uri2File(u);
                        if (file != null) {
                            files.add(new LocalFile(file));
                        }
                    }

                    if (isFinishing()) {
                        return;
                    }

                    // Files that resolve go to the private area as a direct upload. If none
                    // resolve, for example when every Uri points inside the app's own data
                    // directory, the failure tip appears instead.
                    if (files.size() > 0) {
                        LocalFileManage localFileManage = new LocalFileManage(MainActivity.this, mRootView, null);
                        localFileManage.manage(LocalFileType.PRIVATE,
                                FileManageAction.DIRECTUPLOAD, files);
                    } else {
                        showTipView(R.string.failed_get_upload_file, false);
                    }
                } else {
                    showTipView(R.string.failed_get_upload_file, false);
                }
            }
        }, 1000);

    }

    /**
     * Resolves a Uri to a File in two steps. First the Uri path is tried as a file path. If no
     * file exists there, the MediaStore DATA column is queried. Any result inside the app's data
     * directory is rejected with null.
     */
    private File uri2File(Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = uri.getPath();
        // A leading "/root" is cut off in any letter case, using its 5 characters. For example,
        // "/root/sdcard/a.jpg" becomes "/sdcard/a.jpg".
        if (path.toLowerCase().startsWith("/root")) {
            path = path.substring(5);
        }
        File file = null;
        if (!EmptyUtils.isEmpty(path)) {
            file = new File(path);
            if (file.exists()) {
                return isInsideAppData(file) ? null : file;
            }
        }

        // The path did not point at an existing file, so the content resolver is asked for the
        // file path behind the Uri.
        String[] filePathColumn = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // A row count above zero means the DATA column holds the path. An empty result sets
            // path to null, so the result falls back to the File built from the Uri path, or to
            // null.
            if (cursor.getCount() > 0) {
                path = cursor.getString(columnIndex);
            } else {
                path = null;
            }
        } catch (Exception e) {
            checkStoragePermission();
            Log.e(TAG, "uri2File Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        File result = path != null ? new File(path) : file;
        if (result != null && isInsideAppData(result)) {
            return null;
        }
        return result;
    }

    /**
     * Compares canonical paths so that symlinks and ".." parts cannot hide a location inside the
     * app's data directory. The directory itself counts as inside, and so does anything below it
     * plus a separator. A sibling named like "dataDir2" does not count as inside.
     */
    private boolean isInsideAppData(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            Log.e(TAG, "isInsideAppData Exception", e);
            // If a canonical path cannot be resolved, the file is treated as inside, so uri2File
            // returns null for it.
            return true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: MainActivity=");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        Log.d(TAG, "onDestroy: MainActivity=");

        // Unsubscribes only when initNetwork could have subscribed, which happens only on launches
        // without an upload intent.
        if (mSendIntent == null) {
            CMAPI.getInstance().unsubscribe(observer);
        }

        NetworkStateManager.getInstance().removeNetworkStateChangedListener(mNetworkListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: MainActivity=");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: MainActivity=");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume MainActivity=");
        // When a "TYDownloadURL" preference is set, the session is an admin and the model matches
        // the fixed string, two screens are opened; the second is told to show page 2. In every
        // other case with device info present, the stored URL is removed.
        if (mLoginSession != null && mLoginSession.getDeviceInfo() != null) {
            String model = mLoginSession.getDeviceInfo().getModel();
            String url = SharedPreferencesHelper.get("TYDownloadURL", "");
            if (!EmptyUtils.isEmpty(url) && mLoginSession.isAdmin() && model.equalsIgnoreCase("L-SSC201-41")) {
                Log.e(TAG, "url === " + url);
                startActivity(new Intent(this, OfflineDownActivity.class));
                Intent intent = new Intent(this, AriaNewActivity.class);
                intent.putExtra("showPage", 2);
                startActivity(intent);
            } else {
                SharedPreferencesHelper.remove("TYDownloadURL");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With no fragments, for example while initTabLayout is still waiting for a token refresh,
        // back simply finishes the screen.
        if (EmptyUtils.isEmpty(mFragmentList)) {
            finish();
            return;
        }

        // Home and Recent may handle back first, for example to leave a subfolder; a true return
        // means they did. The double-press check runs only when they return false.
        if (mCurPageIndex == 0) {
            if (((HomeFragment) mFragmentList.get(0)).onBackPressed()) {
                return;
            }
        } else if (mCurPageIndex == 1) {
            if (((RecentFragment) mFragmentList.get(1)).onBackPressed()) {
                return;
            }
        }
        // Two presses within 2000 ms send the task to the background instead of finishing it. For
        // example, presses at t=0 and t=1500 ms send it back, while a second press at t=2500 ms
        // only shows the toast again.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            ToastHelper.showToast(R.string.press_again_to_exit);
            mExitTime = System.currentTimeMillis();
        } else {
            moveTaskToBack(true);
        }
    }

    /******************************** 界面布局 ***************************************/
    // 导航标题
    private static final int[] TAB_ITEM_TITLE = {R.string.home_tab_main,
            R.string.item_tool_recent, R.string.home_tab_add,
            R.string.home_tab_pic, R.string.home_tab_mine};
    // 图标
    private static final int[] TAB_ITEM_ICON_N = {
            R.drawable.tab_icon_home_n, R.drawable.tab_icon_lately_n,
            R.drawable.tab_icon_pic_n, R.drawable.tab_icon_pic_n,
            R.drawable.tab_icon_mine_n};
    /**
     * The title, normal-icon and selected-icon arrays are read together by index in initTabLayout,
     * so all three must keep five entries that line up with the five fragments in mFragmentList.
     */
    private static final int[] TAB_ITEM_ICON_S = {
            R.drawable.tab_icon_home_s, R.drawable.tab_icon_lately_s,
            R.drawable.tab_icon_pic_s, R.drawable.tab_icon_pic_s,
            R.drawable.tab_icon_mine_s};

    private RelativeLayout mBottomLayout;
    private FrameLayout mFrameLayout;
    private CommonTabLayout mTabLayout;
    private long mExitTime = 0;

    /**
     * Views are wired only when the screen will stay open; in the share-without-connection case
     * onCreate finishes right after this call.
     */
    private void initViews() {
        if (!CMAPI.getInstance().isConnected() && mSendIntent != null) {
            return;
        }
        Log.d(TAG, "initViews: ============================");
        mBottomLayout = (RelativeLayout) $(R.id.layout_shadow_in);
        mFrameLayout = (FrameLayout) $(R.id.content);
        mRootView = mFrameLayout;
        initTabLayout();

        // The center add button opens the upload-type popup anchored to the tab bar.
        // ClickUtils.isFastClick gates the opening, so some taps do not open it.
        addLayout = (RelativeLayout) $(R.id.layout_add, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    mSelectMangeTypeView = new SelectManageTypeView(MainActivity.this, false);
                    mSelectMangeTypeView.setOnItemClickListener(mOnItemClickListener);
                    mSelectMangeTypeView.showPopupCenter(mTabLayout);
                }
            }
        });
    }

    private SelectManageTypeView mSelectMangeTypeView;
    /**
     * Popup rows map by position to doUploadActivity, and the popup is dismissed after each
     * choice.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Log.d(TAG, "onSelectListener: position=" + i);
            doUploadActivity(i);
            mSelectMangeTypeView.dismiss();
        }
    };

    /**
     * Rows 0 to 4 choose picture, video, document, audio or private uploads into the current
     * folder. Row 5 goes to the QR screen and row 6 creates a folder; both return early. Any other
     * position keeps PRIVATE.
     */
    private void doUploadActivity(int pos) {
        LocalFileType localFileType = LocalFileType.PRIVATE;
        if (pos == 0) {
            localFileType = LocalFileType.PICTURE;
        } else if (pos == 1) {
            localFileType = LocalFileType.VIDEO;
        } else if (pos == 2) {
            localFileType = LocalFileType.DOC;
        } else if (pos == 3) {
            localFileType = LocalFileType.AUDIO;
        } else if (pos == 4) {
            localFileType = LocalFileType.PRIVATE;
        } else if (pos == 5) {
            gotoQrActivity();
            return;
        } else if (pos == 6) {
            showNewFolder();
            return;
        }
        gotoUploadActivity(localFileType, getCurPath());
    }

    /**
     * Only the Home tab supplies a folder path; from every other tab, uploads and new folders go
     * to "/".
     */
    private String getCurPath() {
        String path = "/";
        if (mCurPageIndex == 0) {
            HomeFragment homeFragment = (HomeFragment) mFragmentList.get(mCurPageIndex);
            path = homeFragment.getRootPath();
        }
        return path;
    }

    private void showNewFolder() {
        final String path = getCurPath();
        final LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        // After the mkdir finishes, Home is refreshed whether it succeeded or not, but only if
        // Home is still the selected tab.
        OneOSFileManage oneOSFileManage = new OneOSFileManage(this, loginSession, mTabLayout, new OneOSFileManage.OnManageCallback() {
            @Override
            public void onComplete(boolean isSuccess, String msg) {
                if (mCurPageIndex == 0) {
                    HomeFragment homeFragment = (HomeFragment) mFragmentList.get(mCurPageIndex);
                    homeFragment.autoRefresh();
                }
            }
        });
        oneOSFileManage.manage(FileManageAction.MKDIR, path, true);
    }

    /**
     * 初始化网络相关操作
     */
    private void initNetwork() {
        // Resets the stored network name that checkWifiChange compares against, so the saved name
        // starts fresh for this screen.
        SharedPreferencesHelper.put("wifiName", "");
        NetworkStateManager.getInstance().addNetworkStateChangedListener(mNetworkListener);

        // 订阅通知
        CMAPI.getInstance().subscribe(observer);
        // Checks the LAN state once at startup; later checks come from Wi-Fi changes and device
        // events.
        checkLan();

    }

    /**
     * Hiding the bottom bar with GONE sets the content's bottom margin to 0. Any other visibility,
     * including INVISIBLE, restores the 50 dp margin that keeps content clear of the bar.
     */
    public void setBottomView(int visibility) {
        mBottomLayout.setVisibility(visibility);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mFrameLayout.getLayoutParams();
        if (visibility == View.GONE) {
            layoutParams.bottomMargin = 0;
        } else {
            layoutParams.bottomMargin = Utils.dipToPx(50f);
        }
        mFrameLayout.setLayoutParams(layoutParams);
    }

    /**
     * Entry point of the startup chain. Only when both storage permissions are granted does
     * checkDiskStatus run; a denial shows a dialog that can open the app settings and stops the
     * chain there.
     */
    private void checkStoragePermission() {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (!report.areAllPermissionsGranted()) {
                            int content;
                            // The first denied permission picks the dialog text. With only storage
                            // permissions requested, the storage message is the one shown.
                            if (report.getDeniedPermissionResponses().get(0).getPermissionName()
                                    .equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION))
                                content = R.string.permission_denied_location;
                            else
                                content = R.string.permission_denied_storage;
                            new LenovoDialog.Builder(MainActivity.this)
                                    .title(R.string.permission_denied)
                                    .content(content)
                                    .positive(R.string.settings)
                                    .onPositive(new LenovoDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                            Utils.gotoAppDetailsSettings(MainActivity.this);
                                            dialog.dismiss();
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
                            checkDiskStatus();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Rationale is skipped and the system request continues straight away.
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }

    /**
     * Non-admins skip the disk check and go on to checkSysUpdate. For admins, the disk group info
     * is requested 600 ms later, and its result either opens a disk screen or continues the chain
     * with checkSysUpdate.
     */
    private void checkDiskStatus() {
        final LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) {
            return;
        }
        if (loginSession.isAdmin()) {
            final OneOSHdGroupAPI oneOSHdGroupApi = new OneOSHdGroupAPI(loginSession);
            oneOSHdGroupApi.setListener(new OneOSHdGroupAPI.OnGroupInfoListener() {
                @Override
                public void onSuccess(String request, boolean isActive, String state, int totalActive, int totalSpare, int totalFree, String errno, ArrayList<HardDiskInfo> disks, ArrayList<String> freeSpaces, boolean isOgroup, String uuid) {
                    String model = loginSession.getDeviceInfo().getModel();
                    // Order of checks: an O-group disk opens DiskOGroupActivity with its uuid. For
                    // an active group, errno "degree" leads to disk format or replacement,
                    // depending on the model. Otherwise the chain continues, and a flush request
                    // is sent first when the state is "none" or "null" or at least one disk is
                    // active.
                    if (isOgroup) {
                        Intent intent = new Intent(MainActivity.this, DiskOGroupActivity.class);
                        intent.putExtra("uuid", uuid);
                        startActivity(intent);
                    } else if (isActive) {
                        if (errno.equalsIgnoreCase("degree")) {
                            if (model.equalsIgnoreCase("L-SSC101")) {
                                gotoFormatTipActivity();
                            } else {
                                Intent intent = new Intent(MainActivity.this, DiskChangeActivity.class);
                                startActivity(intent);
                            }
                        } else if (state.equalsIgnoreCase("none") || state.equalsIgnoreCase("null") || totalActive > 0) {
                            new OneOSHdFlushAPI(loginSession).update();
                            checkSysUpdate();
                        } else {
                            checkSysUpdate();
                        }
                    } else {
                        // Inactive group with a known state: errno "error" only shows a notice,
                        // "continue" opens the format tips, and any other errno opens format tips
                        // or disk change depending on the model. With no known state, the format
                        // tips open if free disks exist; otherwise the no-disk dialog appears.
                        if (!state.equalsIgnoreCase("none") && !state.equalsIgnoreCase("null")) {
                            if (errno.equalsIgnoreCase("error")) {
                                new MiDialog.Builder(MainActivity.this)
                                        .title(R.string.tips)
                                        .content(R.string.tip_disk_error)
                                        .neutral(R.string.confirm)
                                        .onNeutral(new MiDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            } else if (errno.equalsIgnoreCase("continue")) {
                                gotoFormatTipActivity();
                            } else {
                                if (model.equalsIgnoreCase("L-SSC101")) {
                                    gotoFormatTipActivity();
                                } else {
                                    Intent intent = new Intent(MainActivity.this, DiskChangeActivity.class);
                                    startActivity(intent);
                                }
                            }
                        } else {
                            if (totalFree > 0) {
                                gotoFormatTipActivity();
                            } else {
                                // 显示硬盘无法被识别
                                showSataDialog();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(String request, int status, String errno) {
                    // Two error codes lead to the format tips or the no-disk dialog; every other
                    // failure continues the chain with checkSysUpdate.
                    if (status == HttpErrorNo.ERR_SATA_NOT_INIT) {
                        gotoFormatTipActivity();
                    } else if (status == HttpErrorNo.ERR_ONE_NO_SATA) {
                        showSataDialog();
                    } else {
                        checkSysUpdate();
                    }
                }

                @Override
                public void onStart(String request) {

                }

            });

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    oneOSHdGroupApi.getInfo();
                }
            }, 600);
        } else {
            checkSysUpdate();
        }
    }

    private void gotoFormatTipActivity() {
        startActivity(new Intent(this, FormatTipsActivity.class));
    }

    private void showSataDialog() {
        // The dialog cannot be cancelled by back or by touching outside, so the power-off button
        // is the only way out.
        new LenovoDialog.Builder(MainActivity.this)
                .title(R.string.disk_no_found)
                .neutral(R.string.txt_power)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        doPowerOff();
                    }
                })
                .show();
    }

    /**
     * Sends a power-off request for the current device. On success a loading view appears; when it
     * is dismissed, a toast is shown, the device screen opens and this screen finishes. A failure
     * only shows the mapped error message.
     */
    private void doPowerOff() {
        OneOSPowerAPI oneOSPowerAPI = new OneOSPowerAPI(LoginManage.getInstance().getLoginSession());
        oneOSPowerAPI.setOnPowerListener(new OneOSPowerAPI.OnPowerListener() {
            @Override
            public void onSuccess(String request, boolean isSuccess) {
                showLoading(R.string.power_off_device, 5, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dismissLoading();
                        ToastHelper.showToast(R.string.success_power_off_device);
                        gotoDeviceActivity(false);
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(String request, int status, String errno) {
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(status, errno));
            }

            @Override
            public void onStart(String request) {
            }
        });
        oneOSPowerAPI.power(true);
    }

    /**
     * 初始化底部导航
     */
    private void initTabLayout() {
        // While a token refresh is needed, this retries every 2000 ms until the screen is destroyed
        // and reloads the session each time. Fragments and tabs are built once, on the first pass
        // where no refresh is needed.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLoginSession = LoginManage.getInstance().getLoginSession();
                    initTabLayout();
                }
            }, 2000);
        } else {
            // One Home, one Recent, one Mine, one smart fragment and a second Mine fill the five
            // slots, matching the five tab entries; slot 2 sits under the add tab.
            mCurPageIndex = 0;

            HomeFragment homeTabFragment = new HomeFragment();
            mFragmentList.add(homeTabFragment);
            RecentFragment recentFragment = new RecentFragment();
            mFragmentList.add(recentFragment);
            MineFragment mineFragment = new MineFragment();
            mFragmentList.add(mineFragment);
            String model = mLoginSession.getDeviceInfo().getModel();
            // The device version string is read as an integer. The L-SSC101 model, or any version
            // below 5020900, gets SmartMapFragment; everything else gets SmartNavFragment. For
            // example, "5020800" selects the map and "5030000" selects the nav fragment.
            int verno = Integer.parseInt(mLoginSession.getDeviceInfo().getVerno());
            if (model.equalsIgnoreCase("L-SSC101")
                    || verno < 5020900) {
                SmartMapFragment smartMapFragment = new SmartMapFragment();
                mFragmentList.add(smartMapFragment);
            } else {
                SmartNavFragment smartNavFragment = new SmartNavFragment();
                mFragmentList.add(smartNavFragment);
            }
            MineFragment mineFragment2 = new MineFragment();
            mFragmentList.add(mineFragment2);

            ArrayList<CustomTabEntity> currentTabEntitys = new ArrayList<CustomTabEntity>();
            for (int i = 0; i < TAB_ITEM_TITLE.length; i++) {
                TabEntityTrans tabEntityTrans = new TabEntityTrans(getString(TAB_ITEM_TITLE[i]),
                        TAB_ITEM_ICON_S[i], TAB_ITEM_ICON_N[i]);
                currentTabEntitys.add(tabEntityTrans);
            }
            mTabLayout = (CommonTabLayout) findViewById(R.id.tab_layout);

            // The tab layout switches the fragments in the R.id.content container itself, taking
            // the tabs from the entity list and the fragments from mFragmentList.
            mTabLayout.setTabData(currentTabEntitys, this, R.id.content, (ArrayList) mFragmentList);
            mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
                @Override
                public void onTabSelect(int position) {
                    // Besides saving the index, it calls onStart on the chosen fragment and
                    // onPause on every other one by hand, so fragment code tied to those calls
                    // follows tab changes.
                    mCurPageIndex = position;
                    mFragmentList.get(position).onStart();
                    int count = mFragmentList.size();
                    for (int index = 0; index < mFragmentList.size(); index++) {
                        if (index != position) {
                            mFragmentList.get(index).onPause();
                        }
                    }
                }

                @Override
                public void onTabReselect(int position) {
                    // Reselecting the Home tab returns Home to its root; reselecting any other tab
                    // does nothing.
                    if (mCurPageIndex == 0) {
                        HomeFragment homeTabFragment = (HomeFragment) mFragmentList.get(0);
                        homeTabFragment.backToHome(true);
                    }
                }
            });
        }
    }

    /**
     * On Wi-Fi, checkLan runs only when the network's extra info differs from the saved name,
     * ignoring case, and that name is then saved. If no active network exists, nothing happens.
     * Leaving Wi-Fi clears the saved name and always runs checkLan.
     */
    private void checkWifiChange(boolean isWifi) {
        if (isWifi) {
            ConnectivityManager conectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conectivityManager.getActiveNetworkInfo();
            String wifiName = SharedPreferencesHelper.get("wifiName", "");

            if (networkInfo == null) {
                return;
            }
            if (!wifiName.equalsIgnoreCase(networkInfo.getExtraInfo())) {
                SharedPreferencesHelper.put("wifiName", networkInfo.getExtraInfo());
                checkLan();
            }
        } else {
            SharedPreferencesHelper.put("wifiName", "");
            checkLan();
        }
    }

    /**
     * CMAPI device-change events schedule checkDeviceStatus 5000 ms later and refresh the current
     * device's addresses right away.
     */
    private EventObserver observer = new EventObserver() {

        /**
         * 改变设备	Msg..
         */
        @Override
        public void onDeviceChanged() {
            Log.d(TAG, "======================onDeviceChanged=======================");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkDeviceStatus();
                }
            }, 5000);
            checkIp();
            Log.d(TAG, "======================onDeviceChanged=======================");
        }

    };


    /**
     * Finds the device whose domain matches the session's device and copies its virtual IP and
     * private IP into the session, then stops at the first match. A change of the private IP also
     * starts a new LAN check.
     */
    private void checkIp() {
        List<Device> deviceList = CMAPI.getInstance().getDevices();
        if (deviceList.isEmpty()) {
            return;
        }
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null || loginSession.getDeviceInfo() == null) {
            return;
        }
        String domain = loginSession.getDeviceInfo().getDomain();
        for (Device d : deviceList) {
            if (d.getDomain().equals(domain)) {
                String vip = d.getVip();
                String priIp = d.getPriIp();
                // With no private IP, the peer IP from the device's link info is used instead, as
                // long as it is non-empty and does not contain "null".
                if (EmptyUtils.isEmpty(priIp)) {
                    Device.Dlt dlt = d.getDlt();
                    if (dlt != null) {
                        String peerIp = dlt.peer_ip;
                        if (!EmptyUtils.isEmpty(peerIp) && !peerIp.contains("null")) {
                            priIp = peerIp;
                        }
                    }
                }
                String currentVip = LoginManage.getInstance().getLoginSession().getDeviceInfo().getWanIp();
                String currentPriIp = LoginManage.getInstance().getLoginSession().getDeviceInfo().getLanIp();
                if (!vip.equals(currentVip)) {
                    Log.d(TAG, String.format("change current device vip from %s to %s", currentVip, vip));
                    LoginManage.getInstance().getLoginSession().getDeviceInfo().setWanIp(vip);
                } else {
                    Log.d(TAG, String.format("current device vip not change"));
                }
                if (!priIp.equals(currentPriIp)) {
                    Log.d(TAG, String.format("change current device priIp from %s to %s", currentPriIp, priIp));
                    LoginManage.getInstance().getLoginSession().getDeviceInfo().setLanIp(priIp);
                    checkLan();
                    Log.d(TAG, "onDeviceChanged: lanip is " + LoginManage.getInstance().getLoginSession().getDeviceInfo().getLanIp());
                } else {
                    Log.d(TAG, String.format("current device priIp not change"));
                }
                break;
            }
        }
    }

    /**
     * Time of the last accepted checkLan, used to throttle it.
     */
    private long requestTime = 0;

    /**
     * 判断是否在局域网
     */
    private void checkLan() {
        // Calls within 2000 ms of the last accepted one are dropped. For example, calls at t=1000
        // and t=2500 ms run only once, because 1500 is less than 2000.
        long curTime = System.currentTimeMillis();
        if (curTime - requestTime < 2000) {
            return;
        }
        requestTime = curTime;
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null || loginSession.getDeviceInfo() == null) {
            return;
        }
        // The session is marked not-LAN first and stored. getSnInfo sets it back to LAN only if
        // the probe succeeds, so a failed or silent probe leaves it off-LAN.
        loginSession.getDeviceInfo().setLan(false);
        LoginManage.getInstance().setLoginSession(loginSession);
        getSnInfo(loginSession);
    }

    /**
     * Asks for the serial number at the session's LAN IP on port 80. The device counts as on the
     * LAN only when the reply matches the saved serial number, ignoring case. In that case the
     * flag is set, saved through DeviceInfoDao and stored back in LoginManage. A failure changes
     * nothing.
     */
    private void getSnInfo(final LoginSession loginSession) {
        String ip = loginSession.getDeviceInfo().getLanIp();
        String port = "80";
        OneOSGetSNAPI oneOSGetSNAPI = new OneOSGetSNAPI(ip, port, true);
        oneOSGetSNAPI.setOnListener(new OneOSGetSNAPI.OnGetSNListener() {
            @Override
            public void onSuccess(String request, String sn) {
                if (loginSession.getDeviceInfo().getSn().equalsIgnoreCase(sn)) {
                    loginSession.getDeviceInfo().setLan(true);
                    DeviceInfoDao.update(loginSession.getDeviceInfo());
                    LoginManage.getInstance().setLoginSession(loginSession);
                }
            }

            @Override
            public void onFailure(String request, int status, String errno) {

            }

            @Override
            public void onStart(String request) {

            }
        });
        oneOSGetSNAPI.getSN();
    }

    private void checkSysUpdate() {
        Log.d(TAG, "======================检测设备是否需要升级======================");
        // On the first run, when Home is the current page, the guide is shown and the flag is
        // cleared. This returns early, so the firmware and app upgrade checks are skipped for that
        // launch.
        if (mCurPageIndex == 0 && !EmptyUtils.isEmpty(mFragmentList)) {
            HomeFragment homeTabFragment = (HomeFragment) mFragmentList.get(0);
            if (SharedPreferencesHelper.get("SHOW_GUIDE", true)) {
                homeTabFragment.delayShowGuide();
                SharedPreferencesHelper.put("SHOW_GUIDE", false);
                return;
            }
        }

        final LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        // Without a session, the firmware check is skipped and only the app upgrade check runs.
        if (loginSession == null) {
            initUpgrade();
            return;
        }
        final OneOSNewVersionAPI oneOSNewVersionAPI = new OneOSNewVersionAPI(loginSession);
        oneOSNewVersionAPI.setOnSystemListener(new OneOSNewVersionAPI.OnVersionListener() {
            @Override
            public void onSuccess(String request, boolean isNew, final DeviceVersionInfo entity) {
                // When a newer firmware exists, non-admins only see a notice and the chain ends
                // there. Admins get the upgrade popup: the middle or right button opens
                // SysUpdateActivity with the force flag, and the left button continues to the app
                // upgrade check.
                if (isNew && entity != null) {
                    if (!loginSession.isAdmin()) {
                        new LenovoDialog.Builder(MainActivity.this)
                                .title(R.string.tips)
                                .content(R.string.tip_not_admin_upgrade_device)
                                .contentGravity(DialogGravity.LEFT)
                                .neutral(R.string.confirm)
                                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        new SysUpgradePopupView(MainActivity.this, entity).setOnItemClickListener(new SysUpgradePopupView.OnItemClickListener() {
                            @Override
                            public void onItemClick(Button button) {
                                switch (button.getId()) {
                                    case R.id.btn_dialog_mid:
                                    case R.id.btn_dialog_right:
                                        Intent intent = new Intent(MainActivity.this, SysUpdateActivity.class);
                                        intent.putExtra("isFromMainViews", true);
                                        intent.putExtra("force", entity.getForce());
                                        startActivity(intent);
                                        break;
                                    case R.id.btn_dialog_left:
                                        initUpgrade();
                                        break;
                                }
                            }
                        });

                    }
                } else {
                    initUpgrade();
                }
            }

            @Override
            public void onFailure(String request, int status, String errno) {
                initUpgrade();
            }

            @Override
            public void onStart(String request) {

            }
        });
        // The version request starts 1000 ms later, after the listener is attached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                oneOSNewVersionAPI.getVersion();
            }
        }, 1000);
    }

    /**
     * Starts an app upgrade check through Beta and reads its result 2000 ms later. With no upgrade
     * info, the chain goes on to checkAutoUpgrade; otherwise the upgrade popup is shown and the
     * chain stops.
     */
    private void initUpgrade() {
        Log.d(TAG, "======================检测app是否需要升级======================");
        Beta.checkUpgrade(false, true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Beta.getUpgradeInfo() == null) {
                    Log.d(TAG, "initUpgrade: 无升级信息");
                    checkAutoUpgrade();
                } else {
                    new UpgradePopupView(MainActivity.this);
                }
            }
        }, 2000);
    }

    private void checkAutoUpgrade() {
        // Auto-upgrade needs an admin session, a device version of 5030000 or higher, and the
        // "AutoUpgrade" preference still true. For example, version 5020900 never reaches the
        // request.
        int verno = Integer.parseInt(mLoginSession.getDeviceInfo().getVerno());
        mLoginSession.getDeviceInfo().getProduct();
        //是否支持设备自动升级功能
        boolean isSupportDeviceUpgrade = (verno >= 5030000);
        if (mLoginSession.isAdmin()
                && isSupportDeviceUpgrade
                && SharedPreferencesHelper.get("AutoUpgrade", true)) {

            // The flag is cleared before the request, so later calls skip this check even when the
            // request fails.
            SharedPreferencesHelper.put("AutoUpgrade", false);
            OneOSAutoUpgradeAPI api = new OneOSAutoUpgradeAPI(mLoginSession);
            api.setListener(new OneOSAutoUpgradeAPI.OnUpgradeListener() {
                @Override
                public void onSuccess(String request, boolean isUpgrading) {
                    // The suggestion dialog appears only when the device reports that it is not
                    // already upgrading.
                    if (!isUpgrading) {
                        showAutoUpgrade();
                    }
                }

                @Override
                public void onFailure(String request, int status, String errno) {
                }

                @Override
                public void onStart(String request) {

                }
            });
            api.manage("state");
        }
    }

    /**
     * Offers automatic device upgrades: the positive button opens SysUpdateActivity, and the
     * negative button only closes the dialog.
     */
    private void showAutoUpgrade() {
        new LenovoDialog.Builder(this)
                .content(R.string.tip_device_suggest_auto_upgrade)
                .negativeBgRes(R.drawable.selector_bg_lenovo_dialog_button_left_orange)
                .negativeColorRes(R.color.orange)
                .positive(R.string.txt_device_auto_upgrade_ok)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        Intent intent = new Intent(MainActivity.this, SysUpdateActivity.class);
                        startActivity(intent);
                    }
                })
                .negative(R.string.txt_device_auto_upgrade_cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

}
