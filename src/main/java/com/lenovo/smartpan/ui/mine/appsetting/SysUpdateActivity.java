/*
 * Shows the device's installed system version and, when a newer one is reported, lets a logged-in
 * admin start the upgrade on the device and follow its progress. On each resume it reads the
 * installed version and checks for a new one. Tapping the new-version text opens a confirmation
 * dialog that calls doInstall. Progress then arrives as sys/upgrade event messages, which the
 * listener passes to updateUI to drive the text and progress bar. When installation completes,
 * backToStart logs the upgrade, sends a power request with isPowerOff false and forces a logout to
 * the device screen; showRebootView and trys stop that flow from repeating.
 */
package com.lenovo.smartpan.ui.mine.appsetting;

import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosphere.filelogger.FL;
import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogGravity;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.oneos.EventMsgManager;
import com.lenovo.smartpan.model.oneos.api.OneOSNewVersionAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSInstallAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSPowerAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSVersionAPI;
import com.lenovo.smartpan.model.serverapi.OneServerOperationLogAPI;
import com.lenovo.smartpan.model.upgrade.DeviceVersionInfo;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SysUpdateActivity extends BaseActivity {
    private static final String TAG = SysUpdateActivity.class.getSimpleName();
    private TextView mNowVersionTv;
    private TextView mNewVersionTv;
    /**
     * Copied from the check result and only read inside the same success callback.
     */
    private boolean isNeedUp = false;
    /**
     * Set from the reported version before the click listener that can reach doInstall is
     * attached, so the install request carries the URL of the most recent successful check.
     */
    private String installUrl;
    private ProgressBar mDownloadProgressBar;
    private OneSpaceService oneSpaceService;
    /**
     * Starts true and is only ever assigned true, so backToStart always takes its
     * reboot-and-logout branch.
     */
    private boolean isNeedReboot = true;
    /**
     * Both are "V"-prefixed display strings sent together in the upgrade log; each stays null if
     * its query never succeeded.
     */
    private String oldVersion, newVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sys_update);
        oneSpaceService = MyApplication.getService();
        // Event reception is started here, but this activity's listener is only attached in
        // onResume.
        EventMsgManager.getInstance().startReceive();
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initView();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration made in onResume so the service stops calling back into a
        // destroyed activity.
        oneSpaceService.removeOnEventMsgListener(eventMsgListener);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        oneSpaceService.addOnEventMsgListener(eventMsgListener);
        // While the post-upgrade dialog is up the device is restarting, so the version queries are
        // skipped.
        if (!showRebootView) {
            // When the token needs a refresh, the queries wait 2000 ms and then reread the session
            // from LoginManage, so they run with the refreshed session instead of the stale one.
            if (isNeedRefreshToken()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLoginSession = LoginManage.getInstance().getLoginSession();
                        getOneOSVersion();
                        checkOneOSVersion();
                    }
                }, 2000);
            } else {
                mLoginSession = LoginManage.getInstance().getLoginSession();
                getOneOSVersion();
                checkOneOSVersion();
            }
        }

    }

    private EventMsgManager.OnEventMsgListener eventMsgListener = new EventMsgManager.OnEventMsgListener() {
        @Override
        public void onEventAction(com.lenovo.smartpan.model.oneos.bean.EventMsgType type) {

        }

        @Override
        public void onEventMsg(JSONObject msg) {

            try {
                // A missing key throws JSONException, which is caught below, so malformed messages
                // are dropped without touching the UI.
                String channel = msg.getString("channel");
                String action = msg.getString("action");

                // Only upgrade events on the sys channel are handled. Download maps to
                // updateUI(true, percent), install to updateUI(false, percent), and complete with
                // errno 0 to updateUI(false, 100). Complete with errno -1 reports a download
                // failure, errno -2 an install failure, and any other errno changes nothing.
                if (channel.equalsIgnoreCase("sys") && action.equalsIgnoreCase("upgrade")) {
                    JSONObject content = msg.getJSONObject("content");
                    int percent = content.getInt("percent");
                    int errno = content.getInt("errno");
                    String status = content.getString("status");

                    if (status.equalsIgnoreCase("download")) {
                        // The first download event closes the loading dialog that may still be
                        // open from the version check.
                        dismissLoading();
                        Log.d(TAG, "onEventMsg: download percent = " + percent);
                        updateUI(true, percent);
                    } else if (status.equalsIgnoreCase("install")) {
                        Log.d(TAG, "onEventMsg: install percent = " + percent);
                        updateUI(false, percent);
                    } else if (status.equalsIgnoreCase("complete") && errno == 0) {
                        updateUI(false, 100);
                    } else if (status.equalsIgnoreCase("complete")) {
                        if (errno == -1) {
                            updateUI(true, -1);
                        } else if (errno == -2) {
                            updateUI(false, -1);
                        }

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };


    private void initView() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setTitle(R.string.title_device_ver);
        mRootView = titleBackLayout;
        RelativeLayout verInfoLayout = $(R.id.ver_info_layout, View.VISIBLE);
        mNowVersionTv = $(R.id.tv_now_verion);
        mNewVersionTv = $(R.id.tv_new_version);
        mDownloadProgressBar = $(R.id.download_progress, View.INVISIBLE);
    }


    /**
     * Joins the two strings as "<have new>, <go upgrade>" and colours every case-insensitive match
     * of the second one. For example, "New version" plus ", " plus "Upgrade" gives a span from 13
     * to 20.
     */
    private void showNewView() {

        mDownloadProgressBar.setVisibility(View.INVISIBLE);
        String userNickName = getResources().getString(R.string.txt_app_ver_have_new);
        String serieaNo = ", " + getResources().getString(R.string.txt_app_go_upgrade);
        String content = userNickName + serieaNo;
        SpannableString spannableString = new SpannableString(content);

        // The resource text is compiled as a regular expression, and a match inside the first
        // string is coloured as well.
        Pattern p = Pattern.compile(getResources().getString(R.string.txt_app_go_upgrade), Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(content);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mNewVersionTv.setText(spannableString);
        mNewVersionTv.setClickable(true);
    }

    // 发现新版本后创建新版本布局
    private void checkOneOSVersion() {
        // The listener is set before getVersion so that onStart's loading dialog and the result
        // both reach this activity. A new click listener replaces the old one on each successful
        // check.
        OneOSNewVersionAPI api = new OneOSNewVersionAPI(mLoginSession);
        api.setOnSystemListener(new OneOSNewVersionAPI.OnVersionListener() {
            @Override
            public void onSuccess(String tag, boolean isNewVersion, DeviceVersionInfo version) {
                isNeedUp = isNewVersion;
                if (isNeedUp && version != null) {
                    installUrl = version.getUrl();
                    // For a reported ver of "1.2.3" this stores "V1.2.3"; uploadLog later sends
                    // it.
                    newVersion = "V" + version.getVer();
                    isNeedReboot = true;
                    mNewVersionTv.setClickable(true);
                    showNewView();
                    mNewVersionTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Admin rights are checked on the session held when the text is
                            // tapped. Anyone else only sees an information dialog and no install
                            // is sent.
                            if (LoginManage.getInstance().isLogin() && mLoginSession.isAdmin()) {
                                // 下载之前先进行确认操作
                                new LenovoDialog.Builder(SysUpdateActivity.this)
                                        .title(R.string.tips)
                                        .content(R.string.tips_update_system)
                                        .contentGravity(DialogGravity.LEFT)
                                        .positive(R.string.confirm)
                                        .onPositive(new LenovoDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(LenovoDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                                doInstall();
                                            }
                                        })
                                        .negative(R.string.cancel)
                                        .onNegative(new LenovoDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(LenovoDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            } else {
                                new LenovoDialog.Builder(SysUpdateActivity.this)
                                        .title(R.string.tips)
                                        .content(R.string.please_login_onespace_with_admin)
                                        .neutral(R.string.confirm)
                                        .onNeutral(new LenovoDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(LenovoDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        }
                    });
                } else {
                    // No update is available, so the text is made non-clickable and the progress
                    // bar hidden.
                    mNewVersionTv.setClickable(false);
                    mNewVersionTv.setText(getString(R.string.txt_new_version));
                    mDownloadProgressBar.setVisibility(View.INVISIBLE);
                }
                // Closes the dialog opened in onStart, whichever branch ran above.
                dismissLoading();
            }

            @Override
            public void onStart(String tag) {
                showLoading(R.string.txt_check_need_update, true);
            }

            @Override
            public void onFailure(String tag, int errno, String message) {
                dismissLoading();
                ToastHelper.showToast(getString(R.string.tip_error_check_version));
            }
        });
        api.getVersion();
    }

    /**
     * Only sends the install request. Real progress comes back through event messages, so
     * onSuccess merely closes any loading dialog.
     */
    private void doInstall() {

        Log.d(TAG, "=======doInstall=======");
        Log.d(TAG, "InstallUrl === " + installUrl);
        OneOSInstallAPI api = new OneOSInstallAPI(mLoginSession);
        api.setOnSystemInstallListener(new OneOSInstallAPI.OnSystemInstallListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag, boolean msg) {
                dismissLoading();
            }

            @Override
            public void onFailure(String tag, int errno, String message) {
                dismissLoading();
                ToastHelper.showToast(message);
                // After a failed request both versions are queried again, which rebuilds the
                // clickable new-version view so the user can retry.
                getOneOSVersion();
                checkOneOSVersion();
            }
        });
        api.install(installUrl);
        // The bar is shown as soon as the request is sent, before any progress event arrives.
        mDownloadProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * True from backToStart until the reboot dialog is confirmed; onResume skips all queries while
     * it is set.
     */
    private boolean showRebootView = false;
    /**
     * Counts completion handling and is never reset here, so at most one completion per activity
     * instance reaches backToStart.
     */
    private int trys = 0;

    /**
     * Runs on the UI thread so the listener can call it whatever thread it is on. A download with
     * percent 0 or more updates text and bar and keeps the bar visible. Download -1 shows a toast.
     * Install -1 shows a toast and restores the upgrade prompt. Install 100 runs backToStart once,
     * and any other install value shows the updating text.
     */
    private void updateUI(final boolean isDownload, final int percent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDownload) {
                    if (percent >= 0) {
                        mNewVersionTv.setText(getResources().getString(R.string.txt_download_app));
                        mDownloadProgressBar.setProgress(percent);
                        return;
                    } else if (percent == -1) {
                        ToastHelper.showToast(getString(R.string.tip_install_download_failed));
                    } else {
                        // Download values below -1 return and leave the UI as it is.
                        return;
                    }

                } else {
                    if (percent == -1) {
                        ToastHelper.showToast(getString(R.string.tip_update_failed));
                        showNewView();
                    } else if (percent == 100) {
                        // Repeated complete events, for example two (false, 100) calls, run the
                        // success flow only on the first.
                        if (trys == 0) {
                            dismissLoading();
                            trys++;
                            backToStart();
                        }
                        return;
                    } else {
                        mNewVersionTv.setText(getResources().getString(R.string.tv_updatting));
                        return;
                    }

                }
                // Reached only on the two -1 failure paths, which hide the progress bar.
                mDownloadProgressBar.setVisibility(View.INVISIBLE);
            }
        });
    }


    /**
     * The log is uploaded before the power request and before logout, while the version strings
     * and session are still available. The dialog cannot be cancelled, so confirming it is the
     * only way to clear showRebootView, log out and leave the screen.
     */
    private void backToStart() {
        mNewVersionTv.setText(getResources().getString(R.string.tip_update_succ));
        mDownloadProgressBar.setVisibility(View.INVISIBLE);
        if (isNeedReboot) {
            showRebootView = true;
            uploadLog();
            doPowerOffOrRebootDevice(false);
            new LenovoDialog.Builder(this)
                    .title(R.string.tip_update_succ)
                    .content(R.string.tip_update_succ_info)
                    .contentGravity(DialogGravity.LEFT)
                    .neutral(R.string.confirm)
                    .setTouchCancelable(false)
                    .setCancelable(false)
                    .onNeutral(new LenovoDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(LenovoDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            showRebootView = false;
                            LoginManage.getInstance().logout();
                            gotoDeviceActivity(false);
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * The version API is built from the session's ip and port, so the session must be set first. A
     * not-logged-in error refreshes the token and retries after 2000 ms unless the activity is
     * finishing, with no retry limit. Other errors are shown as a toast.
     */
    private void getOneOSVersion() {
        String ip = mLoginSession.getIp();
        String port = mLoginSession.getPort();
        OneOSVersionAPI api = new OneOSVersionAPI(ip, port, true);

        api.setOnSystemVersionListener(new OneOSVersionAPI.OnSystemVersionListener() {
            @Override
            public void onSuccess(String tag, String version, int revision) {
                // A version of "2.0" is shown as "V2.0" and kept for the upgrade log.
                oldVersion = "V" + version;
                mNowVersionTv.setText(oldVersion);
            }

            @Override
            public void onFailure(String tag, int errno, String message) {
                Log.e(TAG, "Get oneos version error: " + message);
                if (errno == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                    TokenManage.getInstance().refreshToken();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            getOneOSVersion();
                        }
                    }, 2000);
                } else {
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errno, message));
                }
            }

            @Override
            public void onStart(String tag) {
            }
        });
        api.query();
    }


    /**
     * Uses the session LoginManage holds when called, not the field. Success is ignored and only
     * failures are reported as a toast.
     */
    private void doPowerOffOrRebootDevice(boolean isPowerOff) {
        OneOSPowerAPI api = new OneOSPowerAPI(LoginManage.getInstance().getLoginSession());
        api.setOnPowerListener(new OneOSPowerAPI.OnPowerListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag, boolean msg) {

            }

            @Override
            public void onFailure(String tag, int errno, String message) {
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errno, message));
            }
        });
        api.power(isPowerOff);
    }

    /**
     * Does nothing without a session. Errors from building or submitting the log are only written
     * to the file log, so the reboot flow in backToStart continues.
     */
    private void uploadLog() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession != null) {
            String session = loginSession.getSession();
            String sn = loginSession.getDeviceInfo().getSn();
            try {
                OneServerOperationLogAPI oneServerOperationLogAPI = new OneServerOperationLogAPI(session, sn,
                        "upgrade_device", oldVersion, newVersion);
                oneServerOperationLogAPI.submit();
            } catch (Exception e) {
                FL.e(TAG, "upload log failed ...");
            }
        }
    }
}
