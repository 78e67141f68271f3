/*
 * Shows the device's current firmware version, checks whether a newer one exists, and lets an
 * admin confirm installing it. It then follows download and install progress through messages
 * pushed from the shared service. onResume starts three independent requests: the current-version
 * query, the new-version check and the auto-upgrade state query. The check stores the version
 * info, package address and new version string, and the current-version query stores the old
 * version; both versions are later sent in the operation log. When installing completes, the
 * device is asked to reboot, the user is logged out and the screen closes.
 */
package com.lenovo.smartpan.ui.mine.devicemanage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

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
import com.lenovo.smartpan.model.oneos.api.system.OneOSAutoUpgradeAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSInstallAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSPowerAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSVersionAPI;
import com.lenovo.smartpan.model.oneos.bean.EventMsgType;
import com.lenovo.smartpan.model.serverapi.OneServerOperationLogAPI;
import com.lenovo.smartpan.model.upgrade.DeviceVersionInfo;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.widget.SwitchButton;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.popupview.SysUpgradePopupView;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统更新页面
 */
public class SysUpdateActivity extends BaseActivity {
    /**
     * Log tag used by the progress listener and by the operation-log error.
     */
    private static final String TAG = SysUpdateActivity.class.getSimpleName();

    private TextView mNowVersionTv, mNewVersionTv;

    /**
     * oldVersion and newVersion both carry a leading "V", are filled by the version query and the
     * check, and are sent together in the upgrade operation log.
     */
    private String oldVersion, newVersion, model, product;

    private OneSpaceService oneSpaceService;

    private boolean isNeedUp = false;
    /**
     * backToStart only requests the reboot and shows the success dialog while this is true; a
     * check that finds an upgrade sets it true again.
     */
    private boolean isNeedReboot = true;
    /**
     * Read from the launching intent; when true, a check that finds an upgrade opens the confirm
     * dialog directly instead of the info popup.
     */
    private boolean isFromMainViews = false;
    /**
     * Value 1 makes the confirm dialog impossible to dismiss by back press or outside touch; any
     * other value, including the default 0, leaves it cancellable.
     */
    private int force;
    private String installUrl;

    private ProgressBar mDownloadProgressBar;
    /**
     * Result of the latest check; null until a check succeeds with data, and taps on the
     * new-version text are ignored while it is null.
     */
    private DeviceVersionInfo mVersionInfo;

    /**
     * True from the success dialog until its confirm button, so a resume during the reboot does
     * not start new queries against the device.
     */
    private boolean showRebootView = false;
    /**
     * True only until the first successful check, so the automatic popup or dialog opens once;
     * later checks only refresh the text.
     */
    private boolean isInited = true;

    private LinearLayout mAutoUpgradeLayout;
    private SwitchButton mAutoUpgradeSwitch;
    /**
     * Last state the device reported, used to put the switch back when a request fails.
     */
    private boolean isAutoUpgrade = false;

    /**
     * Firmware build number from the session; 5030000 or higher enables the auto-upgrade controls.
     */
    private int verno;

    /**
     * Registered on every resume and removed in onDestroy; it turns upgrade events into updateUI
     * and backToStart calls.
     */
    private EventMsgManager.OnEventMsgListener eventMsgListener = new EventMsgManager.OnEventMsgListener() {

        @Override
        public void onEventAction(EventMsgType msgType) {
            // A reboot event skips the percent handling and goes straight to the success and
            // reboot path.
            if (msgType == EventMsgType.UPGRADE_REBOOT) {
                // 重启机器
                backToStart();
            }
        }

        @Override
        public void onEventMsg(JSONObject jsonObject) {
            try {
                // A missing key throws JSONException, which is caught below, so that message is
                // dropped and nothing on screen changes.
                String channel = jsonObject.getString("channel");
                String action = jsonObject.getString("action");
                if (channel.equalsIgnoreCase("sys") && action.equalsIgnoreCase("upgrade")) {
                    JSONObject contentObject = jsonObject.getJSONObject("content");
                    int percent = contentObject.getInt("percent");
                    int errno = contentObject.getInt("errno");
                    String status = contentObject.getString("status");

                    // Status decides the updateUI arguments: download gives (true, percent),
                    // install gives (false, percent), and complete with errno 0 gives (false,
                    // 100).
                    if (status.equalsIgnoreCase("download")) {
                        // The first download message also clears any loading spinner still
                        // showing.
                        dismissLoading();
                        Log.d(TAG, "onEventMsg: download percent = " + percent);
                        updateUI(true, percent);

                    } else if (status.equalsIgnoreCase("install")) {
                        Log.d(TAG, "onEventMsg: install percent = " + percent);
                        updateUI(false, percent);

                    } else if (status.equalsIgnoreCase("complete") && errno == 0) {
                        updateUI(false, 100);
                    } else if (status.equalsIgnoreCase("complete")) {
                        // Failed completion: errno -1 becomes (true, -1), a download failure, and
                        // -2 becomes (false, -1), an install failure; any other errno is ignored.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sys_update);

        // The service must be available here, because onResume and onDestroy both use it to add
        // and remove the listener.
        oneSpaceService = MyApplication.getService();
        mLoginSession = LoginManage.getInstance().getLoginSession();
        model = mLoginSession.getDeviceInfo().getModel();
        product = mLoginSession.getDeviceInfo().getProduct();
        // verno must be a decimal integer string, for example "5030000"; anything else makes
        // parseInt throw and onCreate fails.
        verno = Integer.parseInt(mLoginSession.getDeviceInfo().getVerno());


        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras fall back to false and 0, which means a normal, cancellable flow.
            isFromMainViews = intent.getBooleanExtra("isFromMainViews", false);
            force = intent.getIntExtra("force", 0);
        }

        // initView runs after the session and verno are read, because it uses both to decide
        // whether the auto-upgrade row is visible.
        initView();
    }

    /**
     * Counts how often install completion was handled, so backToStart runs only once even if
     * several complete events arrive.
     */
    private int trys = 0;

    @Override
    public void onResume() {
        super.onResume();
        oneSpaceService.addOnEventMsgListener(eventMsgListener);
        // While the reboot dialog is pending, no queries are sent.
        if (!showRebootView) {
            // When a token refresh is needed, the queries wait 2000 ms and re-read the session so
            // they use the refreshed token.
            if (isNeedRefreshToken()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLoginSession = LoginManage.getInstance().getLoginSession();
                        // The three requests are independent, and their callbacks may arrive in
                        // any order.
                        getOneOSVersion();
                        checkOneOSVersion();
                        autoUpgrade("state");
                    }
                }, 2000);
            } else {
                mLoginSession = LoginManage.getInstance().getLoginSession();
                getOneOSVersion();
                checkOneOSVersion();
                autoUpgrade("state");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before super.onDestroy, so no progress event reaches the views
        // once the screen is destroyed.
        oneSpaceService.removeOnEventMsgListener(eventMsgListener);
        super.onDestroy();
    }

    private void initView() {

        final TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setOnClickBack(this);
        titleLayout.setLeftTextVisible(false);
        titleLayout.setTitle(R.string.title_device_ver);
        mRootView = titleLayout;

        mNowVersionTv = $(R.id.tv_now_verion);
        mNewVersionTv = $(R.id.tv_new_version);
        RelativeLayout verInfoLayout = $(R.id.ver_info_layout, View.VISIBLE);
        mDownloadProgressBar = $(R.id.download_progress, View.INVISIBLE);

        // Tapping the new-version text reopens the confirm dialog, using the force flag from the
        // check result rather than from the intent.
        mNewVersionTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 版本信息尚未获取时不处理
                if (mVersionInfo == null) {
                    return;
                }
                preUpdate(mVersionInfo.getForce());
            }
        });

        /********** 设备自动升级 **/
        mAutoUpgradeLayout = $(R.id.layout_upgrade);
        mAutoUpgradeLayout.setVisibility(View.GONE);

        mAutoUpgradeSwitch = $(R.id.switch_auto_upgrade);
        // Example: verno 5030000 shows the row for an admin, while 5029999 or a non-admin session
        // hides it.
        boolean isShowAutoUpgrade = verno >= 5030000;
        if (mLoginSession.isAdmin() && isShowAutoUpgrade) {
            mAutoUpgradeLayout.setVisibility(View.VISIBLE);
        } else {
            mAutoUpgradeLayout.setVisibility(View.GONE);
        }

        // The switch starts unchecked until the state query answers.
        mAutoUpgradeSwitch.setChecked(isAutoUpgrade);
        mAutoUpgradeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The isPressed check ignores setChecked calls made in code, such as those in the
                // autoUpgrade callbacks and the cancel button, so only a user tap sends a request.
                if (!buttonView.isPressed()) return;
                if (isChecked) {
                    // Turning the switch on first asks for confirmation; turning it off sends
                    // "off" at once.
                    showUpgradeViews();
                } else {
                    autoUpgrade("off");
                }
            }
        });
    }


    private void getOneOSVersion() {
        String ip = mLoginSession.getIp();
        String port = mLoginSession.getPort();
        OneOSVersionAPI oneOSVersionAPI = new OneOSVersionAPI(ip, port, true);
        oneOSVersionAPI.setOnSystemVersionListener(new OneOSVersionAPI.OnSystemVersionListener() {
            @Override
            public void onStart(String cmd) {

            }

            @Override
            public void onSuccess(String cmd, String mVersion, int mMajor) {
                // Example: a reported version of 5.3.0 is shown as "V5.3.0".
                oldVersion = "V" + mVersion;
                mNowVersionTv.setText(oldVersion);
            }

            @Override
            public void onFailure(String cmd, int code, String message) {
                // An expired token triggers a refresh and a retry after 2000 ms; the retry repeats
                // as long as this code comes back, and stops once the screen is finishing.
                if (HttpErrorNo.ERR_ONE_NO_LOGIN == code) {//token过期，则重新获取token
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
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(code, message));
                }
            }
        });
        oneOSVersionAPI.query();
    }

    private void checkOneOSVersion() {
        OneOSNewVersionAPI oneOSNewVersionAPI = new OneOSNewVersionAPI(mLoginSession);
        oneOSNewVersionAPI.setOnSystemListener(new OneOSNewVersionAPI.OnVersionListener() {
            @Override
            public void onStart(String cmd) {
                // When opened from the main views, the main screen has already shown the new
                // version, so no "checking" spinner is shown before the confirm dialog.
                if (isFromMainViews) {

                } else {
                    showLoading(R.string.txt_check_need_update, true);
                }
            }

            @Override
            public void onSuccess(String cmd, boolean needUpgrade, DeviceVersionInfo versionInfo) {
                // Example: needUpgrade true with version 5.3.1 stores its URL, sets newVersion to
                // "V5.3.1" and makes the text tappable.
                isNeedUp = needUpgrade;
                mVersionInfo = versionInfo;
                if (isNeedUp && versionInfo != null) {
                    installUrl = versionInfo.getUrl();
                    newVersion = "V" + versionInfo.getVer();
                    isNeedReboot = true;
                    mNewVersionTv.setClickable(true);
                    showNewView();

                    // Only the first successful check opens a dialog or popup on its own; later
                    // checks, such as those after a failed install, just update the text.
                    if (isInited) {
                        if (isFromMainViews) {
                            // the confirm dialog waits for the check, which gives the package's
                            // address
                            preUpdate(force);
                        } else {
                            showInfoViews();
                        }
                    }
                } else {
                    // No upgrade, or no info returned: the text is reset, tapping it does nothing
                    // and the progress bar is hidden.
                    mNewVersionTv.setClickable(false);
                    mNewVersionTv.setText(getString(R.string.txt_new_version));
                    mDownloadProgressBar.setVisibility(View.INVISIBLE);
                }

                // Cleared even when no upgrade was found, so a later check finding one does not
                // open a popup on its own.
                isInited = false;
                dismissLoading();
            }

            @Override
            public void onFailure(String cmd, int code, String message) {
                // A failed check closes the spinner and shows a generic toast instead of the
                // device's message.
                dismissLoading();
                ToastHelper.showToast(getString(R.string.tip_error_check_version));
            }
        });
        oneOSNewVersionAPI.getVersion();
    }

    private void preUpdate(int force) {
        // Only 1 counts as forced; forcing blocks both back-press and outside-touch dismissal.
        final boolean FORCE = force == 1;
        // The install dialog needs a logged-in admin; anyone else gets the not-admin notice
        // instead.
        if (LoginManage.getInstance().isLogin() && mLoginSession.isAdmin()) {
            new LenovoDialog.Builder(this)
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
                    }).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(LenovoDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).setCancelable(!FORCE)
                    .setTouchCancelable(!FORCE)
                    .show();
        } else {
            showNotAdminViews();
        }
    }

    private void doInstall() {
        // 发送更新请求
        OneOSInstallAPI oneOSInstallAPI = new OneOSInstallAPI(mLoginSession);
        oneOSInstallAPI.setOnSystemInstallListener(new OneOSInstallAPI.OnSystemInstallListener() {
            @Override
            public void onStart(String cmd) {

            }

            @Override
            public void onSuccess(String cmd, boolean enabled) {
                // Success of the request only closes the spinner; real progress arrives later
                // through the event listener.
                dismissLoading();
            }

            @Override
            public void onFailure(String cmd, int code, String message) {
                // After a failed request, both versions are queried again so the screen shows the
                // device's current state.
                dismissLoading();
                ToastHelper.showToast(message);
                getOneOSVersion();
                checkOneOSVersion();
            }
        });
        oneOSInstallAPI.install(installUrl);
        // The bar becomes visible right after the request is sent, before any progress event
        // arrives.
        mDownloadProgressBar.setVisibility(View.VISIBLE);
    }

    private void updateUI(final boolean isDownload, final int percent) {
        // Posts to the UI thread, so it can be called from the event listener whichever thread
        // that runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDownload) { //进度为download时，为下载升级包过程，显示下载进度
                    // Download percents of 0 or more go straight to the bar; negative values other
                    // than -1 are ignored.
                    if (percent >= 0) {
                        mNewVersionTv.setText(getResources().getString(R.string.txt_download_app));
                        mDownloadProgressBar.setProgress(percent);
                    } else if (percent == -1) {
                        ToastHelper.showToast(getString(R.string.tip_install_download_failed));
                        mDownloadProgressBar.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (percent == -1) {
                        ToastHelper.showToast(getString(R.string.tip_update_failed));
                        showNewView();
                        mDownloadProgressBar.setVisibility(View.INVISIBLE);
                    } else if (percent == 100) {
                        // Example: two complete events both reach here, but only the first, with
                        // trys at 0, calls backToStart.
                        if (trys == 0) {
                            dismissLoading();
                            trys++;
                            backToStart();
                        }
                    } else {
                        // Other install percents only change the text; the bar keeps its last
                        // download value.
                        mNewVersionTv.setText(getResources()
                                .getString(R.string.tv_updating));
                    }
                }
            }
        });

    }

    /**
     * Reached from install completion or the reboot event; the text and bar are updated before the
     * reboot step.
     */
    private void backToStart() {
        mNewVersionTv.setText(getResources().getString(R.string.tip_update_succ));
        mDownloadProgressBar.setVisibility(View.INVISIBLE);
        if (isNeedReboot) {
            showRebootView = true;

            // The log is sent before the reboot request, while the device session is still usable.
            uploadLog();

            // Passes false for isPowerOff.
            doPowerOffOrRebootDevice(false);

            // The dialog cannot be dismissed any other way, so the user must confirm, which logs
            // out, opens the device screen and closes this one.
            new LenovoDialog.Builder(SysUpdateActivity.this)
                    .title(R.string.tip_update_succ)
                    .content(R.string.tip_update_succ_info)
                    .contentGravity(DialogGravity.CENTER)
                    .neutral(R.string.confirm)
                    .setTouchCancelable(false)
                    .setCancelable(false)
                    .onNeutral(new LenovoDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            showRebootView = false;
                            LoginManage.getInstance().logout();
                            gotoDeviceActivity(false);
                            finish();
                        }
                    }).show();
        }
    }


    private void uploadLog() {

        // Uses the current session; without one, nothing is logged.
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session != null) {
            String usr = session.getSession();
            String deviceSn = session.getDeviceInfo().getSn();
            try {
                // Any exception is caught and written to the file log, so a logging failure does
                // not stop the reboot.
                new OneServerOperationLogAPI(usr, deviceSn, "upgrade_device", oldVersion, newVersion).submit();
            } catch (Exception e) {
                FL.e(TAG, "upload log failed ...");
            }
        }
    }

    private void doPowerOffOrRebootDevice(boolean isPowerOff) {
        OneOSPowerAPI api = new OneOSPowerAPI(
                LoginManage.getInstance().getLoginSession());
        api.setOnPowerListener(new OneOSPowerAPI.OnPowerListener() {
            @Override
            public void onStart(String cmd) {

            }

            @Override
            public void onSuccess(String cmd, boolean enabled) {

            }

            @Override
            public void onFailure(String cmd, int code, String message) {
                // Only failures are shown to the user; start and success are silent.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(code, message));
            }
        });
        api.power(isPowerOff);
    }

    // 固件更新显示
    private void showNewView() {
        // Builds "<has new>, <go upgrade>" and colours every case-insensitive match of the second
        // string. Example: "New version available" plus "Upgrade" gives a 30-character text with
        // characters 23 to 30 coloured.
        mDownloadProgressBar.setVisibility(View.INVISIBLE);
        String oldStr = getResources().getString(
                R.string.txt_app_ver_have_new);
        String newStr = getResources().getString(
                R.string.txt_app_go_upgrade);
        String upTips = oldStr + ", " + newStr;
        SpannableString ss = new SpannableString(upTips);
        String regexStr = getResources().getString(R.string.txt_app_go_upgrade);
        // The resource text is compiled as a regex, so any regex metacharacters in it act as
        // pattern syntax.
        Pattern pt = Pattern.compile(regexStr, Pattern.CASE_INSENSITIVE);
        Matcher mcher = pt.matcher(upTips);
        while (mcher.find()) {
            int start = mcher.start();
            int end = mcher.end();
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(
                    R.color.primary)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mNewVersionTv.setText(ss);
        mNewVersionTv.setClickable(true);
    }

    private void showInfoViews() {
        // With no version info nothing is shown; non-admins get the notice instead of the popup.
        if (mVersionInfo != null) {
            if (!mLoginSession.isAdmin()) {
                showNotAdminViews();
            } else {
                new SysUpgradePopupView(this, mVersionInfo)
                        .setOnItemClickListener(new SysUpgradePopupView.OnItemClickListener() {
                            @Override
                            public void onItemClick(Button button) {
                                // The middle and right buttons both lead to the confirm dialog;
                                // any other button does nothing here.
                                switch (button.getId()) {
                                    case R.id.btn_dialog_mid:
                                    case R.id.btn_dialog_right:
                                        preUpdate(mVersionInfo.getForce());
                                        break;
                                    default:
                                }
                            }
                        });
            }
        }
    }

    private void showNotAdminViews() {
        // Skips the dialog while the activity is finishing, for example when a check callback
        // arrives during close.
        if (isFinishing()) return;
        new LenovoDialog.Builder(this)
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
    }

    private void showUpgradeViews() {
        // Asks the user to confirm before turning on auto-upgrade; nothing is sent until they
        // agree.
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.tip_device_open_auto_upgrade)
                .negativeBgRes(R.drawable.selector_bg_lenovo_dialog_button_left_orange)
                .negativeColorRes(R.color.orange)
                .positive(R.string.txt_device_auto_upgrade_ok)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        autoUpgrade("on");
                    }
                })
                .negative(R.string.txt_device_auto_upgrade_cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // Cancel unchecks the switch in code, so isPressed is false and no "off"
                        // request is sent.
                        mAutoUpgradeSwitch.setChecked(false);
                    }
                })
                .setTouchCancelable(false)
                .show();
    }


    /**
     * 设备自动升级
     */
    private void autoUpgrade(final String cmd) {
        // cmd is "state", "on" or "off"; the reported enabled value always drives the switch, and
        // a failure restores the last known state.
        OneOSAutoUpgradeAPI api = new OneOSAutoUpgradeAPI(mLoginSession);
        api.setListener(new OneOSAutoUpgradeAPI.OnUpgradeListener() {
            @Override
            public void onStart(String apiCmd) {
                // A loading spinner appears only for "on" and "off", so the silent "state" query
                // on resume shows none.
                if ("on".equals(cmd)) {
                    showLoading(R.string.tip_opening_plugin, false);
                } else if ("off".equals(cmd)) {
                    showLoading(R.string.tip_closing_plugin, false);
                }
            }

            @Override
            public void onSuccess(String apiCmd, boolean enabled) {
                dismissLoading();
                isAutoUpgrade = enabled;
                mAutoUpgradeSwitch.setChecked(isAutoUpgrade);
            }

            @Override
            public void onFailure(String apiCmd, int code, String message) {
                dismissLoading();
                mAutoUpgradeSwitch.setChecked(isAutoUpgrade);
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(code, message));
            }
        });
        boolean isShowAutoUpgrade = verno >= 5030000;
        // The request is sent only for admins with verno 5030000 or higher; otherwise no callback
        // fires and the switch is left as it is.
        if (mLoginSession.isAdmin() && isShowAutoUpgrade) {
            api.manage(cmd);
        }
    }
}
