/*
 * Acts as the splash screen that decides where the app goes on start. onCreate draws the launcher
 * background, either the cached picture or the default, and asks the server for a newer picture,
 * which savePic downloads into the external cache for a later launch. onResume sends a first run
 * to the privacy screen; otherwise it calls initData once, which handles deep-link intents or
 * tries automatic login. Automatic login is memenet login through CMAPI, then a polled search for
 * the last device, then device login through OneOSAccessAPI with one token refresh. The network
 * listener, registered between onStart and onStop, starts device polling when the memenet link
 * succeeds and returns to the login screen when it fails.
 */
package com.lenovo.smartpan.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.bosphere.filelogger.FL;
import com.bumptech.glide.Glide;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.lenovo.lsf.lenovoid.AccountInfo;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.lsf.lenovoid.OnUkiInfoListener;
import com.lenovo.lsf.lenovoid.UkiInfo;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.db.SharedPreferencesHelper;
import com.lenovo.smartpan.db.bean.DeviceInfo;
import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.db.bean.UserInfo;
import com.lenovo.smartpan.db.dao.DeviceInfoDao;
import com.lenovo.smartpan.db.dao.OneServerUserInfoDao;
import com.lenovo.smartpan.db.dao.UserInfoDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.oneos.api.OneOSAccessAPI;
import com.lenovo.smartpan.model.serverapi.OneServerLauncherAPI;
import com.lenovo.smartpan.model.serverapi.OneServerLoginAPI;
import com.lenovo.smartpan.receiver.NetworkStateManager;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.mine.appsetting.GestureLoginActivity;
import com.lenovo.smartpan.ui.start.BindDeviceActivity;
import com.lenovo.smartpan.ui.start.DeviceListActivity;
import com.lenovo.smartpan.ui.start.PrivacyActivity;
import com.lenovo.smartpan.utils.AppVersionUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.LogLevel;
import com.lenovo.smartpan.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.Device;
import net.valnerel.cmapi.protocal.ResultListener;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class LauncherActivity extends BaseActivity {

    private static final String TAG = LauncherActivity.class.getSimpleName();
    /**
     * Failure message that, like the invalid-token message, makes doLoginDevice refresh the token
     * once before retrying; both are compared ignoring case.
     */
    private static final String ERROR_TOKEN = "Http error: 401";
    /**
     * Device loaded from the DAO only on the auto-login path; isFoundDevice fills in its WAN and
     * LAN addresses, and doLoginDevice then logs into it.
     */
    private DeviceInfo lastDevice;
    /**
     * True when a stored user is not logged out and a stored server user exists; cleared when
     * device login finally fails.
     */
    private boolean needsAutoLogin;
    /**
     * Allows one token refresh per activity: the first token failure sets it to false and nothing
     * sets it back, so a second token failure goes to the device screen.
     */
    private boolean isNeedRefreshToken = true;
    /**
     * Counts memenet connecting events: the first five are only counted, and the sixth and later
     * ones cancel the CMAPI login.
     */
    private int mReconnectMM = 0;
    /**
     * Guards initData so that returning to this activity does not start the login flow a second
     * time.
     */
    private boolean isDataInitialized;

    @RequiresApi(api = Build.VERSION_CODES.P)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status and navigation bars for a full-screen splash before the layout is set.
        ImmersionBar.with(this)
                .transparentBar()
                .transparentNavigationBar()
                .hideBar(BarHide.FLAG_HIDE_BAR)
                .init();
        setContentView(R.layout.activity_launcher);
        ImageView loading = $(R.id.loading);
        Glide.with(this).load(R.drawable.loading).into(loading);
        // Runs before any login step so the background shows at once; it also starts the request
        // for a newer picture.
        initLauncherPic();
        String version = AppVersionUtils.getAppVersion();
        String versionName = AppVersionUtils.formatAppVersion(version);
        FL.i("App version: " + versionName);
    }

    @Override
    protected void onStart() {
        // Added before super.onStart and removed in onStop, so network and memenet status
        // callbacks reach this activity only between those two calls.
        NetworkStateManager.getInstance().addNetworkStateChangedListener(mNetworkListener);
        super.onStart();
    }

    @Override
    public void onResume() {
        // The guide flag defaults to true, so a first run goes to the privacy screen after 1 s and
        // skips initData. initData runs only on the first resume, so the login flow starts once.
        if ((boolean)SharedPreferencesHelper.get("isNeedGuide", true)) {
            // The Handler is created on the main thread, so the delayed switch runs there after
            // the 1 s splash pause.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Intent mainIntent = new Intent(LauncherActivity.this, PrivacyActivity.class);
                    LauncherActivity.this.startActivity(mainIntent);
                    LauncherActivity.this.finish();
                }
            }, 1000);
        }else if (!isDataInitialized) {
            isDataInitialized = true;
            initData();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        NetworkStateManager.getInstance().removeNetworkStateChangedListener(mNetworkListener);
        super.onStop();
    }

    /**
     * Routes by the launching intent first. A VIEW intent whose data has CMD=TYDownload only
     * stores its URL value under TYDownloadURL, then falls through to auto-login. A
     * com.lenovo.smartpan.call intent is handled entirely inside its branch and returns without
     * auto-login. Otherwise auto-login runs only when a stored user is not logged out and a stored
     * server user exists, and it also needs a stored device; if any of these is missing, the login
     * screen opens.
     */
    private void initData() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri url = intent.getData();
            if (null != url && "TYDownload".equals(url.getQueryParameter("CMD"))) {
                String URL = url.getQueryParameter("URL");
                Log.e(TAG, "URL ==== " + URL);
                if (!EmptyUtils.isEmpty(URL)) {
                    SharedPreferencesHelper.put("TYDownloadURL", URL);
                }
            }
        }
        // Only a matching scheme is acted on; a call intent with another scheme, or with no data,
        // does nothing further and returns.
        if ("com.lenovo.smartpan.call".equals(action)) {
            Uri url = intent.getData();
            if (null != url) {
                // 第二步 获得Test app传入的url里面的数据
                String spScheme = url.getScheme();
                if (spScheme.equalsIgnoreCase(this.getPackageName())) { // 第三步 判断是否是 Test app 发来的请求
                    Log.e(TAG, "Test Demo Launch ==== " + url.buildUpon().clearQuery().build().toString());
                    String token = url.getQueryParameter("token");
                    String sn = url.getQueryParameter("sn");
                    Log.e(TAG, "get intent, token= " + (TextUtils.isEmpty(token) ? token : "***") + ",sn= " + sn);

                    //小助手
                    if ("TYDownload".equals(url.getQueryParameter("CMD"))) {
                        String URL = url.getQueryParameter("URL");
                        Log.e(TAG, "URL ==== " + URL);
                        if (!EmptyUtils.isEmpty(URL)) {
                            SharedPreferencesHelper.put("TYDownloadURL", URL);
                        }
                    }
                    // With a session whose user is not logged out, one specific serial value opens
                    // device binding and any other serial takes the main route; with no session or
                    // a logged-out user, the login screen opens.
                    LoginSession loginSession = LoginManage.getInstance().getLoginSession();
                    if (loginSession!=null && !loginSession.getUserInfo().getLogout()){
                        if ("Z12MIOIO".equals(sn)) {
                             Intent intent1 = new Intent(this, BindDeviceActivity.class);
                             overridePendingTransition(R.anim.slide_nav_in_from_right, R.anim.slide_nav_out_to_left);
                             startActivity(intent1);
                             finish();
                        } else {
                            gotoMainActivity();
                        }
                    }else {
                        gotoLoginActivity();
                    }
                }
            }
            return;
        }
        LoginManage loginManage = LoginManage.getInstance();
        // Loaded before the user check because a non-null server user is pushed into LoginManage,
        // where doLoginMemenet reads the memenet credentials.
        OneServerUserInfo info = OneServerUserInfoDao.lastUser();
        if (info != null) {
            LogUtils.p(LogLevel.DEBUG, TAG, "serverInfo is not null ");
            loginManage.setOneServerUserInfo(info);
        }

        UserInfo userInfo = UserInfoDao.lastUser();
        // For example, a stored user with logout false but no stored server user gives false, so
        // the flow goes to the login screen.
        needsAutoLogin = userInfo != null && !userInfo.getLogout() && info != null;
        if (needsAutoLogin) {
            lastDevice = DeviceInfoDao.lastDevice();
            Log.d(TAG, "initData: lastDevice info is " + lastDevice);
            if (lastDevice != null) {
                doLoginMemenet(loginManage.getOneServerUserInfo().getMnetUsername(), loginManage.getOneServerUserInfo().getMnetmm());
            } else {
                gotoLoginActivity();
            }
        } else {
            gotoLoginActivity();
        }
    }
    /**
     * The same 1 s pause as the first-run path; used by the memenet error callback, the
     * link-failed status and the cases in initData where stored data is missing.
     */
    private void gotoLoginActivity(){
        new Handler().postDelayed(new Runnable() {
            public void run () {
                Intent mainIntent = new Intent(LauncherActivity.this, LoginActivity.class);
                LauncherActivity.this.startActivity(mainIntent);
                LauncherActivity.this.finish();
            }
        }, 1000);
    }

    /**
     * When the CMAPI base status is already 3, the login call is skipped and the device search
     * starts directly; otherwise CMAPI logs in with the stored credentials. resultListener handles
     * only errors; the search is started by the link-success status in mNetworkListener.
     */
    private void doLoginMemenet(String username, String MM) {
        LogUtils.p(LogLevel.DEBUG, TAG, "do Login Memenet ....");
        if (CMAPI.getInstance().getBaseInfo().getStatus() == 3) {
            checkDevice(0);
        } else {
            CMAPI.getInstance().login(username, MM, resultListener);
        }
    }
    /**
     * 监听结果回调
     */
    private ResultListener resultListener = new ResultListener() {
        @Override
        public void onError(int code) {
            // On a memenet login error the loading dialog is hidden and the login screen opens
            // after the usual delay; doLogin reuses this listener too.
            dismissLoading();
            LogUtils.p(LogLevel.DEBUG, TAG, "doLoginMemenet error = " + code);
            gotoLoginActivity();
            LogUtils.p(LogLevel.DEBUG, TAG, "resultListener onError: " + code);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is also passed to CMAPI as a VPN prepare result.
        CMAPI.getInstance().onVpnPrepareResult(requestCode, resultCode);
    }

    /**
     * Checks up to four times, 1.5 s apart, with tryCount 0, 1, 2 and 3, so the last check comes
     * 4.5 s after the first. When the device is found, isFoundDevice has already scheduled device
     * login and nothing more happens here. If it is still missing at tryCount 3,
     * gotoDeviceActivity runs.
     */
    private void checkDevice(int tryCount) {
        LogUtils.p(LogLevel.DEBUG, TAG, "tryCount checkDevice online : " + tryCount);
        boolean isMemenetFind = isFoundDevice();
        if (!isMemenetFind && tryCount < 3) {
            // Pre-incremented into a separate variable because the Runnable needs an effectively
            // final value.
            int finalTryCount = ++tryCount;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        checkDevice(finalTryCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1500);
        } else if (!isMemenetFind) {
            gotoDeviceActivity();
        }

    }
    /**
     * Used when the last device is not found. With a saved gesture, or with fingerprint login
     * enabled, it marks the session user as logged out, stores that session and opens
     * GestureLoginActivity with isGesture true or false; the gesture wins when both are set.
     * Otherwise it opens DeviceListActivity with isChangeDevice false.
     */
    public void gotoDeviceActivity(){

        // 手势登陆或指纹登陆
        String gesture = SharedPreferencesHelper.get("gesture","");
        boolean FingerprintLogin = SharedPreferencesHelper.get("isFingerprintLogin",false);
        if (!gesture.isEmpty()){
            mLoginSession.getUserInfo().setLogout(true);
            LoginManage.getInstance().setLoginSession(mLoginSession);
            Intent intent = new Intent(this, GestureLoginActivity.class);
            intent.putExtra("isGesture", true);
            startActivity(intent);
            finish();

        }else if (FingerprintLogin){
            mLoginSession.getUserInfo().setLogout(true);
            LoginManage.getInstance().setLoginSession(mLoginSession);
            Intent intent = new Intent(this, GestureLoginActivity.class);
            intent.putExtra("isGesture", false);
            startActivity(intent);
            finish();
        }else {
            Intent intent = new Intent(this,DeviceListActivity.class);
            intent.putExtra("isChangeDevice",false);
            startActivity(intent);
            finish();
        }
    }
    /**
     * Looks for the saved device by domain among CMAPI's devices; an empty list returns false, so
     * checkDevice tries again. On a match the virtual IP becomes the WAN address, and device login
     * starts 300 ms later, after this method has already returned true.
     */
    private boolean isFoundDevice() {
        boolean isMemenetFind = false;
        List<Device> deviceList = CMAPI.getInstance().getDevices();
        if (!deviceList.isEmpty()) {
            String domain = lastDevice.getDomain();
            LogUtils.p(LogLevel.DEBUG, TAG, "last login device domain is " + domain);
            for (Device device : deviceList) {
                if (device.getDomain().equals(domain)) {
                    isMemenetFind = true;
                    /**获取对方vip*/
                    final String ip = device.getVip();
                    String LanIp = device.getPriIp();
                    Device.Dlt dlt = device.getDlt();
                    // The tunnel peer IP replaces the private IP only when it is non-empty and has
                    // no "null" text; for example, a peer_ip of "null" keeps getPriIp.
                    if (dlt != null && !EmptyUtils.isEmpty(dlt.peer_ip) && !dlt.peer_ip.contains("null")) {
                        LanIp = dlt.peer_ip;
                    }
                    final String finalLanIp = LanIp;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lastDevice.setWanIp(ip);
                            lastDevice.setLanIp(finalLanIp);
                            doLoginDevice();
                        }
                    }, 300);

                    // Stops at the first matching domain, so only one device login is scheduled.
                    break;
                }
            }
        }
        LogUtils.p(LogLevel.DEBUG, TAG, "Memenet is found last login devide : " + isMemenetFind);

        return isMemenetFind;
    }
    /**
     * Logs into the saved device with the server access token. On success the new session, and the
     * server user stored under the session user's name, become current in LoginManage before the
     * main route. A token failure starts a refresh and a retry 1.5 s later; any other failure, or
     * a second token failure, clears auto-login and goes to the device screen.
     */
    private void doLoginDevice() {
        LogUtils.p(LogLevel.DEBUG, TAG, "do login device...");
        String accessToken = LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
        OneOSAccessAPI access = new OneOSAccessAPI(accessToken, lastDevice);
        access.setOnLoginListener(new OneOSAccessAPI.OnAccessListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag, LoginSession loginSession) {
                LoginManage loginManage = LoginManage.getInstance();
                loginManage.setLoginSession(loginSession);
                OneServerUserInfo userInfo = OneServerUserInfoDao.query(loginSession.getUserInfo().getName());
                loginManage.setOneServerUserInfo(userInfo);
                LogUtils.p(LogLevel.DEBUG, TAG, "do login device success...");
                gotoMainActivity();
            }

            @SuppressLint("StaticFieldLeak")
            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                LogUtils.p(LogLevel.DEBUG, TAG, "do login device failed, errorNo = " + errorNo + ", errorMsg = " + strMsg);
                boolean isNeedRefreshToken = strMsg.equalsIgnoreCase(ERROR_TOKEN) || strMsg.equalsIgnoreCase("Invalid access 'token'");
                if (isNeedRefreshToken && LauncherActivity.this.isNeedRefreshToken) {
                    LogUtils.p(LogLevel.DEBUG, TAG, "need refresh token, start...");
                    TokenManage.getInstance().refreshToken();
                    // Cleared before the retry is scheduled, so a repeated token failure cannot
                    // retry again.
                    LauncherActivity.this.isNeedRefreshToken = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LogUtils.p(LogLevel.DEBUG, TAG, "need refresh token, end...");
                                doLoginDevice();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1500);
                } else {
                    needsAutoLogin = false;
                    gotoDeviceActivity(false);
                }
            }
        });
        access.login();
    }
    /**
     * Tells the background service about the login when the service exists; when it is null the
     * activity is finished, but the code below still starts the next screen. Gesture unlock comes
     * first, then fingerprint; otherwise MainActivity opens and carries any upload intent.
     */
    private void gotoMainActivity() {
        OneSpaceService service = MyApplication.getService();
        if (service == null)
            finish();
        else
            service.notifyUserLogin();
        String gesture = SharedPreferencesHelper.get("gesture","");
        boolean FingerprintLogin = SharedPreferencesHelper.get("isFingerprintLogin",false);

        if (!gesture.isEmpty()){
            Intent intent = new Intent(this, GestureLoginActivity.class);
            intent.putExtra("isGesture", true);
            startActivity(intent);
            finish();
        }else if (FingerprintLogin){
            Intent intent = new Intent(this, GestureLoginActivity.class);
            intent.putExtra("isGesture", false);
            startActivity(intent);
            finish();
        }else {
            Intent uploadIntent = null;
            Intent intent = getIntent();
            if (intent != null) {
                uploadIntent = intent.getParcelableExtra("extra_upload_intent");
                String action = intent.getAction();
                // A share launch replaces any extra_upload_intent, so the shared items themselves
                // are handed to MainActivity.
                if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    uploadIntent = intent;
                }
            }
            Intent mainIntent = new Intent(this, MainActivity.class);
            if (uploadIntent != null) {
                mainIntent.putExtra("extra_upload_intent", uploadIntent);
            }
            startActivity(mainIntent);
            finish();
        }
    }
    /**
     * Shows a notice dialog when the network drops, unless the activity is already destroyed, and
     * reacts to memenet link status during auto-login.
     */
    private NetworkStateManager.OnNetworkStateChangedListener mNetworkListener = new NetworkStateManager.OnNetworkStateChangedListener() {
        @Override
        public void onChanged(boolean isNetworkAvailable, boolean isWifiNetwork) {
            if (!isNetworkAvailable && !isDestroyed()) {
                new LenovoDialog.Builder(LauncherActivity.this).title(R.string.tips).content(R.string.network_not_available)
                        .neutral(R.string.confirm)
                        .onNeutral(new LenovoDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }

        @Override
        public void onStatusConnection(int type, int result) {
            // 0: memenet connecting, 1: link success, 2: link failed
            if (type == 0) {
                if (mReconnectMM < 5) {
                    mReconnectMM++;
                } else {
                    CMAPI.getInstance().cancelLogin();
                }
            } else if (type == 1) {
                LogUtils.p(LogLevel.DEBUG, TAG, "NetworkListener onStatusConnection memenet link success");
                // Link success starts device polling again from the first try.
                checkDevice(0);
            }else if (type == 2) {
                LogUtils.p(LogLevel.DEBUG, TAG, "NetworkListener onStatusConnection memenet link failed");
                dismissLoading();
                gotoLoginActivity();
            }
        }
    };

    /**
     * Fetches the Lenovo ID profile and logs into the server on the UI thread, with the alias when
     * the profile has no error code and an empty alias otherwise.
     */
    private void getUkiInfo(String userid, String phone) {
        final String phoneNumber = phone;
        final String userId = userid;
        LenovoIDApi.getUkiInfo(LauncherActivity.this, new OnUkiInfoListener() {
            @Override
            public void onResult(UkiInfo ukiinfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String errorcode = ukiinfo.getErrorcode();
                        Log.d(TAG, "uki info is " + ukiinfo.toString());
                        if(TextUtils.isEmpty(errorcode)) {
                            ukiinfo.getGender();
                            String alias =  ukiinfo.getAlias();
                            doLogin(userId, phoneNumber, alias);
                        }else {
                            doLogin(userId, phoneNumber,"");
                            Log.d(TAG, "getUkiInfo Error :" + errorcode);

                        }
                    }
                });
            }
        }, "com.lenovo.smartpan");
    }

    @SuppressLint("StaticFieldLeak")
    private void getUserID() {
        // Shows loading, then reads the Lenovo ID token data, user id and phone number on a
        // background thread. Back on the UI thread, an empty user id only logs the error message;
        // otherwise getUkiInfo continues the chain.
        showLoading(R.string.loading);
        AsyncTask<Void, Void, AccountInfo> getUserIdTask = new AsyncTask<Void, Void, AccountInfo>() {
            @Override
            protected AccountInfo doInBackground(Void... params) {
                AccountInfo accountInfo;
                String stData = LenovoIDApi.getStData(LauncherActivity.this, "com.lenovo.smartpan");
                accountInfo = LenovoIDApi.getUserId(LauncherActivity.this, stData, "com.lenovo.smartpan");
                AccountInfo accountInfoGetPhone = LenovoIDApi.getAccountInfo(LauncherActivity.this, stData, "com.lenovo.smartpan");
                // The phone number comes from a second account call and is copied onto the result
                // of the user-id call.
                accountInfo.setPhoneNumber(accountInfoGetPhone.getPhoneNumber());
                return accountInfo;
            }

            @Override
            protected void onPostExecute(AccountInfo accountInfo) {
                String userID =  accountInfo.getUserId();
                String phoneNumber = accountInfo.getPhoneNumber();
                Log.d(TAG, "User ID:" + userID);
                Log.d(TAG, "User phone :" + accountInfo.getPhoneNumber());
                if (TextUtils.isEmpty(userID)) {
                    String errorMessage = accountInfo.getErrorMessage();
                    Log.e(TAG, "User ID Error: " + errorMessage);
                }else
                    getUkiInfo(userID, phoneNumber);
            }

        };
        getUserIdTask.execute();
    }
    /**
     * Logs into the server with the Lenovo ID data and, on success, logs into memenet with the
     * returned credentials through resultListener, so the same link-status path follows; server
     * failures are ignored.
     */
    private void doLogin(String useid, String userphone, String alias){

        OneServerLoginAPI serverLoginAPI = new OneServerLoginAPI();
        serverLoginAPI.setOnListener(new OneServerLoginAPI.OnServerLoginListener() {
            @Override
            public void onSuccess(String tag, OneServerUserInfo userInfo,boolean isNew) {
                Log.d(TAG, "onSuccess: useInfo is " + userInfo.toString());
                CMAPI.getInstance().login(userInfo.getMnetUsername(), userInfo.getMnetmm(), resultListener);
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {

            }
        });
        serverLoginAPI.doLogin(useid, userphone, alias,LenovoIDApi.getStData(this, "com.lenovo.smartpan"));
    }
    /**
     * Shows the cached launcher picture only when its stored path is set, external storage is
     * mounted and the file exists; in every other case the default image is shown. Then it asks
     * the server for the current picture so a new one can be cached for a later launch.
     */
    private void initLauncherPic() {
        ImageView bg_iv = (ImageView) $(R.id.bg_iv);
        String picturePath = SharedPreferencesHelper.get("launcherPicture", null);
        if(!EmptyUtils.isEmpty(picturePath)){
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                File file = new File(picturePath);
                if(file.exists()){
                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                        // Decoded on the main thread; when the file does not decode, the bitmap is
                        // null and the view is left with no image.
                        Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
                        bg_iv.setImageBitmap(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else{
                    bg_iv.setImageResource(R.drawable.icon_launcher_default);
                }
            }else {
                bg_iv.setImageResource(R.drawable.icon_launcher_default);
            }
        }else {
            bg_iv.setImageResource(R.drawable.icon_launcher_default);
        }


        OneServerLauncherAPI serverAPI = new OneServerLauncherAPI();
        serverAPI.setOnRequestListener(new OneServerLauncherAPI.OnRequestListener() {
            @Override
            public void onSuccess(String tag, JSONObject jsonObject) {
                try {
                    // The server gives a relative url and a file name, and the name alone decides
                    // the cache file.
                    String url = "https://launcher-pictures.example/" + jsonObject.getString("url");
                    String name = jsonObject.getString("name");
                    File cacheDir = LauncherActivity.this.getExternalCacheDir();
                    String savePath = cacheDir.getPath() + File.separator + name;
                    File file = new File(savePath);
                    // Rejects names that resolve outside the external cache directory, for example
                    // one containing ../, before anything is stored or downloaded.
                    if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                        return;
                    }
                    // The path is saved before the download ends, so until the file is written the
                    // next launch finds it missing and shows the default. A file that already
                    // exists is not downloaded again, so a changed picture needs a new name.
                    if(!file.exists()){
                        SharedPreferencesHelper.put("launcherPicture", savePath);
                        savePic(url, savePath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {

            }
        });
        serverAPI.getInfo();
    }
    /**
     * Downloads on OkHttp's background thread, decodes the body and writes it as a full-quality
     * PNG at filePath. A body that does not decode writes no file, and request failures are
     * ignored.
     */
    private void savePic(final String picUrl, final String filePath) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().get().url(picUrl).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closes the response and its body on every exit, including the early return.
                try (Response closeableResponse = response) {
                    InputStream inputStream = response.body().byteStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    if (bitmap == null) {
                        return;
                    }
                    File file = new File(filePath);
                    file.createNewFile();
                    try (FileOutputStream outputStream = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.flush();
                        outputStream.close();
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {

            }
        });
    }
}
