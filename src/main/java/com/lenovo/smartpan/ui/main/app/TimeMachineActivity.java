/*
 * Turns the device plugin named by pack on and off, and opens a LAN settings screen once it is on.
 * The last known state is kept in isOpen, and setStatSwitch copies it onto the switch after every
 * request. onResume reads the state with OneOSAppManageAPI.state. An admin's tap on the switch
 * calls on or off, and a successful reply flips isOpen. When either request fails with
 * ERR_ONE_NO_LOGIN, the token is refreshed and the same request is repeated after 2 seconds,
 * unless the activity is finishing. A non-admin's tap restores the switch and shows a toast.
 */
package com.lenovo.smartpan.ui.main.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.oneos.api.app.OneOSAppManageAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.mine.appsetting.LanSettingActivity;
import com.lenovo.smartpan.widget.SwitchButton;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

public class TimeMachineActivity extends BaseActivity {

    private static final String TAG = TimeMachineActivity.class.getSimpleName();

    /**
     * Plugin name sent with every state, on and off request.
     */
    private String pack = "netatalk";
    /**
     * The switch is driven only from this value. It is written by the state reply and toggled by a
     * successful on/off reply.
     */
    private boolean isOpen = false;

    private SwitchButton mStatSwitch;
    private TextView mDescInfoTv;
    private TextView mIdTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_machine);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        // Closes before initViews, which reads the user's name and would otherwise dereference
        // null.
        if (mLoginSession == null || mLoginSession.getUserInfo() == null) {
            finish();
            return;
        }
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        //若onResume()执行之前有刷新令牌，再次请求需延迟执行
        if (isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getTimeMachineStatusFromServer();
                }
            }, 2000);
        } else {
            getTimeMachineStatusFromServer();
        }
    }

    private void initViews() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setTitle(R.string.tv_time_machine);
        mStatSwitch = $(R.id.btn_state);
        mStatSwitch.setChecked(false);
        mStatSwitch.setOnCheckedChangeListener(checkedChangeListener);
        mDescInfoTv = $(R.id.tv_app_info);
        mDescInfoTv.setText(R.string.tv_time_machine_info);
        mIdTv = $(R.id.tv_id);
        // The ID line shows the logged-in user's name formatted into the string resource.
        mIdTv.setText(String.format(getString(R.string.tv_time_machine_id),
                mLoginSession.getUserInfo().getName()));
        RelativeLayout btnPwd = $(R.id.btn_time_machine_pwd);
        btnPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoginSession.isAdmin();
                //时光机未开启时提示，开启后进入设置页面
                if (!isOpen) {
                    ToastHelper.showToast(R.string.tv_time_machine_tip);
                } else {
                    Intent intent = new Intent(TimeMachineActivity.this, LanSettingActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            switch (compoundButton.getId()) {
                case R.id.btn_state:
                    // setStatSwitch calls setChecked, which also reaches this listener. Without
                    // this check, restoring the switch would send another on/off request.
                    if (!compoundButton.isPressed()) {
                        return;
                    }
                    if (mLoginSession.isAdmin()) { //管理员身份，进行应用启用禁用操作
                        if (b) {
                            setTimeMachineStatusFromServer(true);
                        } else {
                            setTimeMachineStatusFromServer(false);
                        }
                    } else { //非管理员身份，恢复开关打开前状态，弹出手机账户登录提示
                        // Puts the switch back to isOpen, undoing the user's toggle without
                        // contacting the device.
                        setStatSwitch();
                        showAdminDialog();
                    }
                    break;
            }
        }
    };

    private void showAdminDialog() {
        ToastHelper.showToast(R.string.please_login_lenovo_with_admin);
    }

    /**
     * 从服务器取得时光机在线情况
     */
    private void getTimeMachineStatusFromServer() {
        OneOSAppManageAPI appManageAPI = new OneOSAppManageAPI(mLoginSession);
        appManageAPI.setOnManagePluginListener(new OneOSAppManageAPI.OnManagePluginListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(final String tag, String packName, final String verNo, boolean isOpened) {
                // The device's reported state replaces the local one, and the switch is synced to
                // it.
                isOpen = isOpened;
                setStatSwitch();
            }

            @Override
            public void onFailure(final String tag, String packName, int errorCode, String errorMsg) {
                // There is no retry counter, so each ERR_ONE_NO_LOGIN reply schedules one more
                // attempt 2 seconds later.
                if (errorCode == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                    //令牌失效，刷新令牌后延迟再次请求
                    TokenManage.getInstance().refreshToken();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            getTimeMachineStatusFromServer();
                        }
                    }, 2000);
                } else {
                    // Any other error resyncs the switch to the unchanged isOpen, so a failed read
                    // shows the previous known state.
                    setStatSwitch();
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, errorMsg));
                }
            }
        });
        appManageAPI.state(pack);
    }

    /**
     * 设置时光机在线情况
     */
    private void setTimeMachineStatusFromServer(final boolean isOn) {
        OneOSAppManageAPI appManageAPI = new OneOSAppManageAPI(mLoginSession);
        appManageAPI.setOnManagePluginListener(new OneOSAppManageAPI.OnManagePluginListener() {

            @Override
            public void onStart(String tag) {
                // The loading codes are 1 for opening and 0 for closing. refreshLoading maps them
                // to progress texts on the UI thread.
                if (isOn) {
                    refreshLoading(1);
                }else{
                    refreshLoading(0);
                }
            }

            @Override
            public void onSuccess(final String tag, String type, String name, boolean success) {

                // This flips isOpen rather than copying isOn. Example: with isOpen false, a
                // successful on makes it true, while success false leaves it false and the switch
                // snaps back off.
                if (success) {
                    isOpen = !isOpen;
                }
                refreshLoading(-1);
                setStatSwitch();
            }

            @Override
            public void onFailure(final String tag, String packName, int errorCode, String errorMsg) {
                if (errorCode == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                    //令牌失效，刷新令牌后延迟再次请求
                    TokenManage.getInstance().refreshToken();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            // The retry repeats the same on/off direction the user chose.
                            setTimeMachineStatusFromServer(isOn);
                        }
                    }, 2000);
                } else {
                    // The spinner is dismissed only here and on success. While token retries are
                    // pending, it stays shown.
                    refreshLoading(-1);
                    setStatSwitch();
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, errorMsg));
                }
            }
        });
        if (isOn) {
            appManageAPI.on(pack);
        } else {
            appManageAPI.off(pack);
        }
    }

    /**
     * 根据时光机在线状态，更新 switch 的状态
     */
    private void setStatSwitch() {
        if (isOpen) {
            mStatSwitch.setChecked(true);
        } else {
            mStatSwitch.setChecked(false);
        }
    }

    /**
     * Posts to the UI thread so API callbacks can update the dialog from any thread. The code -1
     * dismisses the dialog, 0 shows the closing text and 1 shows the opening text; any other value
     * does nothing.
     */
    private void refreshLoading(final int loading) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (loading){
                    case -1:
                        dismissLoading();
                        break;
                    case 0:
                        showLoading(R.string.tip_closing_plugin);
                        break;
                    case 1:
                        showLoading(R.string.tip_opening_plugin);
                        break;
                }
            }
        });
    }
}
