/*
 * Screen for a device whose disks are in standby, opened with the device passed as the "device"
 * intent extra. Admins can send a wake command. The login to the device then starts either when
 * the loading dialog shown after the command is dismissed, or two seconds after a STANDBY_WAKE
 * event. isLogined lets only one login run at a time and is cleared on failure so that another
 * trigger can retry. A successful login stores the session, shows a confirm dialog, and then
 * routes to the gesture lock screen or the main screen.
 */
package com.lenovo.smartpan.ui.mine.devicemanage;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.SharedPreferencesHelper;
import com.lenovo.smartpan.db.bean.DeviceInfo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.EventMsgManager;
import com.lenovo.smartpan.model.oneos.api.OneOSAccessAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSStandbyAPI;
import com.lenovo.smartpan.model.oneos.bean.EventMsgType;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.MainActivity;
import com.lenovo.smartpan.ui.mine.appsetting.GestureLoginActivity;
import com.lenovo.smartpan.ui.start.DeviceListActivity;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import org.json.JSONObject;

public class DiskAwakenActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "DiskAwakenActivity";

    private TitleBackLayout mTitleLayout;
    private DeviceInfo mDeviceInfo;
    /**
     * Guards doLogin; it stays true while a login is in flight and after one has succeeded.
     */
    private boolean isLogined = false;
    /**
     * Application service used to add and remove eventMsgListener.
     */
    private OneSpaceService oneSpaceService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNeedAddMsgListener(false);
        setContentView(R.layout.activity_disk_awaken);
        oneSpaceService = MyApplication.getService();
        initViews();
    }
    /**
     * Reacts only to STANDBY_WAKE; raw events passed to onEventMsg are ignored.
     */
    private EventMsgManager.OnEventMsgListener eventMsgListener = new EventMsgManager.OnEventMsgListener() {
        @Override
        public void onEventMsg(JSONObject event) {
        }

        @Override
        public void onEventAction(EventMsgType type) {
            // The Handler below posts to the main looper, so the callback thread returns at once.
            if (type == EventMsgType.STANDBY_WAKE) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Waits 2 seconds after the wake event before logging in. doLogin then
                        // runs on the UI thread.
                        doLogin();//2秒后登陆设备
                    }
                }, 2000);

            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so wake events are handled only while this screen is
        // resumed.
        oneSpaceService.addOnEventMsgListener(eventMsgListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        oneSpaceService.removeOnEventMsgListener(eventMsgListener);

    }

    private void initViews() {
        Intent intent = getIntent();
        // Later code dereferences mDeviceInfo without checks, so the activity needs this extra.
        if (intent != null && intent.hasExtra("device")) {
            DeviceInfo device = (DeviceInfo) intent.getSerializableExtra("device");
            mDeviceInfo = device;
            Log.d(TAG, "initViews: mDeviceInfo is " + mDeviceInfo.toString());
        }
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.txt_device_awaken);
        // The title-bar back button and the system back key both open the device list and finish
        // this screen, rather than returning to the previous one.
        mTitleLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(DiskAwakenActivity.this, DeviceListActivity.class);
                startActivity(it);
                finish();
            }
        });

        TextView forceAwakenView = $(R.id.layout_force_awaken, this);
        TextView autoDormantTimeView = $(R.id.tv_device_auto_dormant_time);
        // An admin value of 1 shows the force-awaken button and the admin tip; any other value
        // hides the button.
        boolean isAdmin = mDeviceInfo.getAdmin() == 1;
        if (isAdmin) {
            autoDormantTimeView.setText(R.string.txt_disk_dormant_tips);
            forceAwakenView.setVisibility(View.VISIBLE);
        } else {
            autoDormantTimeView.setText(R.string.txt_disk_dormant_tips1);
            forceAwakenView.setVisibility(View.GONE);
        }

        mLoginSession = LoginManage.getInstance().getLoginSession();
        // With no device session yet, the event manager is given the server token and the device's
        // WAN address before receiving starts; with a session, it is started without new data.
        if (mLoginSession == null) {
            String access_token = LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
            String wanIp = mDeviceInfo.getWanIp();
            EventMsgManager.getInstance().setData(access_token,wanIp);
        }
        EventMsgManager.getInstance().startReceive();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_force_awaken:
                // The admin check is repeated at click time; a non-admin gets a notice dialog
                // instead of the wake prompt.
                boolean isAdmin = mDeviceInfo.getAdmin() == 1;
                if (!isAdmin) {//非管理员
                    showAdminDialog();
                } else {//弹出提示框
                    showAwakenDialog();
                }
                break;
        }
    }

    private void showAwakenDialog() {
        // Confirmation dialog; only the positive button sends the wake command.
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.txt_device_awaken_sure)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        forceAwaken();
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

    private void showAdminDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.please_login_lenovo_with_admin)
                .neutral(R.string.confirm)
                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void forceAwaken() {
        // The wake request is addressed with the server token and the device's WAN IP, not with
        // the device session.
        String access_token = LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
        OneOSStandbyAPI api = new OneOSStandbyAPI(access_token, mDeviceInfo.getWanIp());
        api.setListener(new OneOSStandbyAPI.OnStandbyListener() {

            // Login waits until this loading dialog is dismissed. The dismiss listener then calls
            // doLogin, which returns at once if a wake event has already started a login.
            @Override
            public void onSuccess(String path) {
                //唤醒指令发送成功，等待框关闭后登录设备
                showLoading(R.string.waking, 40, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dismissLoading();
                        doLogin();
                    }
                });


            }

            @Override
            public void onStart(String path) {

            }

            @Override
            public void onFailure(String path, int errorNo, String strMsg) {
                // On failure no login is attempted, so the user can press the button again.
                dismissLoading();
            }
        });

        api.wake();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(DiskAwakenActivity.this, DeviceListActivity.class);
        startActivity(intent);
        finish();
    }

    private void doLogin() {
        // Set before the request, so a second trigger, such as the wake event together with the
        // dialog dismissal, cannot start a parallel login.
        if (isLogined) return;
        isLogined = true;

        String access_token = LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
        OneOSAccessAPI api = new OneOSAccessAPI(access_token, mDeviceInfo);
        api.setOnLoginListener(new OneOSAccessAPI.OnAccessListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, LoginSession loginSession) {
                dismissLoading();
                // The new session is kept here and also published through LoginManage for the rest
                // of the app.
                mLoginSession = loginSession;
                LoginManage.getInstance().setLoginSession(mLoginSession);
                // runOnUiThread runs the block directly when already on the UI thread and posts it
                // otherwise, so the dialog works whichever thread the callback uses.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showWakeDialog();
                    }
                });

            }

            // isDestroyed needs API 17, which is why the method carries this annotation.
            @TargetApi(17)
            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                dismissLoading();
                // Cleared so a later wake event or another wake attempt can retry the login.
                isLogined = false;
                // Refused connections and unknown hosts get a dialog, which is skipped once the
                // activity is destroyed; every other error is shown as a toast with a message
                // mapped from the error number.
                if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED || errorNo == HttpErrorNo.ERR_UNABLE_HOST) {
                    if (!isDestroyed())
                        new MiDialog.Builder(DiskAwakenActivity.this)
                                .title(R.string.tips)
                                .content(R.string.request_connection_refused)
                                .neutral(R.string.confirm)
                                .onNeutral(new MiDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MiDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                } else
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }
        });
        api.login();
    }

    private void showWakeDialog() {
        // Skips the dialog if the activity is already finishing.
        if (isFinishing()) return;
        // The dialog cannot be cancelled by back or by an outside touch, so confirm is the only
        // way on to the next screen.
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.tip_disk_is_awake)
                .neutral(R.string.confirm)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction action) {
                        dialog.dismiss();
                        gotoMainActivity();
                    }
                })
                .show();
    }

    private void gotoMainActivity() {
        // Tells the service that a user is logged in before leaving this screen.
        MyApplication.getService().notifyUserLogin();

        String gesture = SharedPreferencesHelper.get("gesture", "");
        boolean isGesture = SharedPreferencesHelper.get("isFingerprintLogin", false);

        // A saved gesture pattern wins, and GestureLoginActivity opens with isGesture true.
        // Otherwise, the isFingerprintLogin preference, read into isGesture, opens it with false;
        // with neither set, MainActivity opens. Each branch finishes this activity.
        if (!gesture.isEmpty()) {
            Intent mIntent = new Intent(this, GestureLoginActivity.class);
            mIntent.putExtra("isGesture", true);
            startActivity(mIntent);
            finish();
        } else if (isGesture) {
            Intent mIntent = new Intent(this, GestureLoginActivity.class);
            mIntent.putExtra("isGesture", false);
            startActivity(mIntent);
            finish();
        } else {

            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

    }
}
