/*
 * Shows and controls a device's Samba file-sharing service through an on/off switch, a guest-login
 * switch, a share-scan switch, a password button and an access-path button. On each resume it asks
 * the device whether the plugin is running. That answer sets isOpen and then starts guest and scan
 * queries, so the switches follow the device's state. A user press on any switch goes through one
 * listener that checks admin rights and isOpen, then either sends a request or puts the switch
 * back. Requests are asynchronous; their callbacks update the shared flags and the loading text
 * id, and some retry after two seconds when a token refresh is needed.
 */
package com.lenovo.smartpan.ui.main.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogInputType;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.oneos.api.OneOSUserManageAPI;
import com.lenovo.smartpan.model.oneos.api.app.OneOSAppManageAPI;
import com.lenovo.smartpan.model.oneos.api.app.OneOSSambaGuestAPI;
import com.lenovo.smartpan.model.oneos.api.app.samba.SambaAPI;
import com.lenovo.smartpan.model.oneos.api.app.samba.SambaListener;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.mine.appsetting.LanSettingActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.SwitchButton;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SambaActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SambaActivity";
    /**
     * Plugin name passed to the state, on and off calls of the app-management API.
     */
    private String pack = "samba";

    private TextView mSmbaInfoTv;
    private SwitchButton mStatSwitch,mGuestSwitch, mScanSwitch;
    private TextView mPathTv;
    private RelativeLayout mPwdBtn, mPathBtn;

    /**
     * Last known device state. isOpen gates the guest switch, the scan switch, the password button
     * and the path button; isScan is the value the scan switch falls back to when a scan request
     * fails.
     */
    private boolean isOpen = false, isGuest = false, isScan = false;
    private LinearLayout mScanLayout;

    /**
     * One listener for all three switches, chosen by view id; each branch either sends a request
     * or reverts the switch.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener =
            new CompoundButton.OnCheckedChangeListener(){

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // setChecked calls made by server callbacks and by reverts fire this listener as well;
            // returning when the button is not pressed stops them from sending requests or
            // looping.
            if(!buttonView.isPressed()) return;
            //校验权限
            LoginSession loginSession = LoginManage.getInstance().getLoginSession();
            // With no session the press is ignored and the switch keeps its new visual position.
            if(loginSession == null) return;
            boolean isAdmin = loginSession.isAdmin();
            switch(buttonView.getId()){
                case R.id.btn_state: //Samba开关
                    if(isAdmin) {
                        doOperatePluginToServer(isChecked);
                    }else{
                        // Reverting sets the opposite value; since that change is not a press, the
                        // listener returns at once for it.
                        mStatSwitch.setChecked(!isChecked);
                        showAdminDialog();
                    }
                    break;
                case R.id.btn_guest: //Samba访客登陆设置
                    // The Samba-on check comes before the admin check, so a non-admin with Samba
                    // off sees the "open Samba" toast rather than the admin toast.
                    if(!isOpen){
                        mGuestSwitch.setChecked(!isChecked);
                        ToastHelper.showToast(R.string.tip_please_open_samba);
                    }else
                    if(isAdmin) {
                        showGuestDialog(isChecked);
                    }else{
                        mGuestSwitch.setChecked(!isChecked);
                        showAdminDialog();
                    }
                    break;
                case R.id.btn_scan: //Samba共享资源扫描设置
                    if(!isOpen){
                        mScanSwitch.setChecked(!isChecked);
                        ToastHelper.showToast(R.string.tip_please_open_samba);
                    }else
                    if(isAdmin) {
                        // Maps the switch to the "yes"/"no" options that doOperateSambaScan sends;
                        // "" is kept for status queries.
                        doOperateSambaScan(isChecked ? "yes" : "no");
                    }else{
                        mScanSwitch.setChecked(!isChecked);
                        showAdminDialog();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);

        // mLoginSession is an inherited field read by onClick and initViews; initViews
        // dereferences getUserInfo, so the null check must come first.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if(mLoginSession == null || mLoginSession.getUserInfo() == null) {
            finish();
            return;
        }

        initViews();
    }

    /**
     * String resource id for the loading message, set by doOperatePluginToServer and sambaGuest
     * and read in their onStart callbacks; it starts at 0.
     */
    private int loading = 0;

    @Override
    public void onResume(){
        super.onResume();
        // When the token needs refreshing, the status query waits 2000 ms so it runs after the
        // refresh has had time to finish.
        if (isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getPluginsStatusFromServer();
                }
            },2000);
        }else{
            //查询插件状态
            getPluginsStatusFromServer();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-out animation applies to every finish, including the early one in onCreate
        // when there is no session.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    private void initViews() {
        String appName = getString(R.string.item_tool_samba);
        final LinearLayout infoLayout = $(R.id.layout_samba,0);
        mScanLayout = $(R.id.layout_samba_scan,View.GONE);
        mPwdBtn = $(R.id.btn_samba_pwd, this);//设置密码：修改samba密码
        mPathBtn = $(R.id.btn_set_path,this);//设置访问路径

        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setTitle(appName);

        TextView txtApp = $(R.id.txt_app_info);
        mPathTv = $(R.id.tv_app_path);
        mSmbaInfoTv = $(R.id.txt_smb_info);

        RelativeLayout mGuestLayout = $(R.id.layout_guest);
        mGuestLayout.setVisibility(View.VISIBLE);

        String userName = mLoginSession.getUserInfo().getName();
        String lanIp = mLoginSession.getDeviceInfo().getLanIp();
        String smbShortString = String.format(getResources().getString(R.string.txt_app_samba),
                userName, "\\\\" + lanIp, "smb://" + lanIp);
        //UI调整：分段设置字体颜色
        autoSplitText(txtApp, smbShortString,new String[]{userName,"\\\\"+lanIp,"smb://"+lanIp,"\u25cf"});

        mPathTv.setText(R.string.samba_path_setting);
        mSmbaInfoTv.setVisibility(View.GONE);

        ((TextView)$(R.id.text_app_state)).setText(R.string.samba);
        mStatSwitch = $(R.id.btn_state);
        mStatSwitch.setOnCheckedChangeListener(checkedChangeListener);

        mGuestSwitch = $(R.id.btn_guest);
        mGuestSwitch.setOnCheckedChangeListener(checkedChangeListener);
        // Both switches start unchecked until the status callbacks set them; the listener ignores
        // these calls because nothing is pressed.
        mGuestSwitch.setChecked(false);

        mScanSwitch = $(R.id.btn_scan);
        mScanSwitch.setOnCheckedChangeListener(checkedChangeListener);
        mScanSwitch.setChecked(false);

        //区分Samba设置项的显示，设备版本达到最低要求
        String verno = mLoginSession.getDeviceInfo().getVerno();
        // parseInt throws NumberFormatException if verno is not a plain integer string, and
        // nothing here catches it.
        int versionCode = Integer.parseInt(verno);
        String mSpuModel = mLoginSession.getDeviceInfo().getModel();
        // && binds tighter than ||. The scan row shows for a version of 5030000 or more on any
        // model, or 5020901 or more on any model except "L-SSC101" (case-insensitive). For
        // example, 5025000 shows it on other models but not on that one.
        if(versionCode >= 5030000 || versionCode >= 5020901 && !mSpuModel.equalsIgnoreCase("L-SSC101")){
            mScanLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (mLoginSession == null) return;
        //校验权限
        boolean isAdmin = mLoginSession.isAdmin();
        switch (v.getId()) {
            case R.id.btn_samba_pwd: //设置密码
                // Unlike the path button, the password button needs only Samba to be open, not
                // admin rights.
                if(!isOpen) {
                    ToastHelper.showToast(R.string.tip_please_open_samba);
                    return;
                }

                Intent itSetPwd = new Intent(this, LanSettingActivity.class);
                startActivity(itSetPwd);
                return;
            case R.id.btn_set_path:
                if (!isAdmin){ //非管理员登录，提示权限
                    showAdminDialog();
                } else if(!isOpen) { //设置访问路径，需要开启samba
                    ToastHelper.showToast(R.string.tip_please_open_samba);
                } else { //管理员：可以设置samba访问路径
                    Intent itSetPath = new Intent(this, SambaPathActivity.class);
                    // Passes the current guest state on to the path screen.
                    itSetPath.putExtra("isGuest", isGuest);
                    startActivity(itSetPath);
                }
                return;
            default:
                return;
        }
    }

    /**
     * 访客登入确认弹窗
     * @param guest true:开启访客登入 false:关闭访客登入
     */
    private void showGuestDialog(final boolean guest) {
        // Turning guest login off needs no confirmation and goes straight to the request.
        if(guest==false){
            sambaGuest("no");
        }else{
            // The dialog cannot be dismissed by touch or back, so the user must confirm, which
            // sends "yes", or cancel, which reverts the switch.
            new LenovoDialog.Builder(this)
                    .setTouchCancelable(false)
                    .setCancelable(false)
                    .title(R.string.tip_open_samba_guest)
                    .positive(R.string.confirm)
                    .onPositive(new LenovoDialog.SingleButtonCallback(){
                        @Override
                        public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which){
                            dialog.dismiss();
                            sambaGuest("yes");
                        }
                    })
                    .negative(R.string.cancel)
                    .onNegative(new LenovoDialog.SingleButtonCallback(){
                        @Override
                        public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which){
                            dialog.dismiss();
                            // guest is true on this path, so this unchecks the switch again.
                            mGuestSwitch.setChecked(!guest);
                        }
                    })
                    .show();
        }
    }

    private void showAdminDialog() {
        //非管理员界面无法设置，提示最大权限
        ToastHelper.showToast(R.string.please_login_lenovo_with_admin);
    }


    /**
     * 获取插件开启状态
     */
    private void getPluginsStatusFromServer(){
        // Each query builds a new API object from the current session, so a refreshed token is
        // picked up on a retry.
        final LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSAppManageAPI appManageAPI = new OneOSAppManageAPI(loginSession);
        appManageAPI.setOnManagePluginListener(new OneOSAppManageAPI.OnManagePluginListener(){
            @Override
            public void onStart(String callTag){
            }
            @Override
            public void onSuccess(String callTag, String pkg, String installState, boolean running){
                // isOpen is set before the follow-up queries so later clicks and the listener see
                // the new state.
                isOpen = running;
                int verCode = Integer.parseInt(loginSession.getDeviceInfo().getVerno());
                if(running){
                    // Only the running branch dismisses loading here; in the other branch the
                    // sambaGuest("no") callback dismisses it.
                    dismissLoading();
                    mStatSwitch.setChecked(true);
                    // An empty option only queries guest state and shows no spinner; scan is
                    // queried only when its row is visible.
                    sambaGuest("");
                    if(mScanLayout.getVisibility() == View.VISIBLE) doOperateSambaScan("");
                } else {
                    mStatSwitch.setChecked(false);
                    mGuestSwitch.setChecked(false);
                    isScan = false;
                    mScanSwitch.setChecked(false);
                    // When Samba is off, guest login and scanning are also turned off on the
                    // device, and the switches are cleared locally.
                    sambaGuest("no");
                    if(mScanLayout.getVisibility() == View.VISIBLE) doOperateSambaScan("no");
                }
            }
            @Override
            public void onFailure(String callTag, String pkg, int errCode, String errTips) {
                // On an expired token: refresh it, then retry after 2000 ms unless the activity is
                // finishing. The loading view stays up across the retry.
                if (errCode == HttpErrorNo.ERR_ONE_NO_LOGIN) {//token失效
                    TokenManage.getInstance().refreshToken();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            getPluginsStatusFromServer();
                        }
                    }, 2000);
                } else {
                    dismissLoading();
                    String result = HttpErrorNo.getDeviceMsg(errCode,errTips);
                    ToastHelper.showToast(result);
                }
            }
        });
        // Starts the request; results arrive in the listener above.
        appManageAPI.state(pack);
    }

    /**
     * 操作插件
     * @param isChecked true:开启插件 false:关闭插件
     */
    private void doOperatePluginToServer(final boolean isChecked) {
        final LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSAppManageAPI appManageAPI = new OneOSAppManageAPI(loginSession);
        appManageAPI.setOnManagePluginListener(new OneOSAppManageAPI.OnManagePluginListener(){
            @Override
            public void onStart(String callTag){
                showLoading(loading);
            }
            @Override
            public void onSuccess(String callTag, String pkg, String installState, boolean running){
                // Success and failure both re-query the full status after 2000 ms, so the switch
                // ends up matching the device whether or not the change worked. No failure message
                // is shown.
                refreshListDelayed(true);
            }
            @Override
            public void onFailure(String callTag, String pkg, int errCode, String errTips){
                refreshListDelayed(true);
            }
        });
        // loading is set before off/on so that onStart shows the closing or opening text.
        if(!isChecked){
            loading = R.string.tip_closing_plugin;
            appManageAPI.off(pack);
        } else {
            loading = R.string.tip_opening_plugin;
            appManageAPI.on(pack);
        }
    }

    /**
     * 操作 Samba 共享资源扫描
     * @param option yes:开启 no:关闭 ""：查询状态
     */
    private void doOperateSambaScan(final String option) {
        final LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        SambaAPI sambaAPI = new SambaAPI(loginSession);
        sambaAPI.setSambaListener(new SambaListener() {
            @Override
            public void getNmbdSuccess(int value) {
                dismissLoading();
                // A value of 1 means scanning is enabled; any other value is treated as off.
                if(value == 1){
                    isScan = true;
                    mScanSwitch.setChecked(true);
                } else {
                    isScan = false;
                    mScanSwitch.setChecked(false);
                }
            }
            @Override
            public void onFailure(String tag, int errNo, String errMsg, boolean loading){
                dismissLoading();
                // On failure the switch goes back to the last confirmed value instead of the
                // user's choice.
                mScanSwitch.setChecked(isScan);
                String result = HttpErrorNo.getDeviceMsg(errNo, errMsg);
                ToastHelper.showToast(result);
            }
        });
        // An empty option is a silent status query; for a change, a new spinner is shown only if
        // none is already visible. mLoadingView is inherited.
        if(!option.isEmpty() && !mLoadingView.isShown()){
            if("yes".equals(option)){
                showLoading(R.string.tip_opening_plugin);
            }else{
                showLoading(R.string.tip_closing_plugin);
            }
        }
        sambaAPI.sambaScan(option);
    }

    //开关回调，延迟2000毫秒获取开关状态
    private void refreshListDelayed(final boolean isNew) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isNew){
                    getPluginsStatusFromServer();
                } else {
                    sambaGuest("");
                }
            }
        }, 2000);
    }

    private void showUserInfo(){
        String uid = LoginManage.getInstance().getLoginSession().getUserInfo().getName();
        Log.d(TAG, "showUserInfo: uid = " + uid);
        String info = String.format(getResources().getString(R.string.samba_user_account),uid) +
                String.format(getResources().getString(R.string.samba_user_pass),"123456");
        mSmbaInfoTv.setText(info);
    }

    /**
     * Checks run in order: empty field, mismatch, length outside 6–20, then characters. The first
     * failing check's toast is shown, and dismiss is called only when every check passes.
     */
    private void showModifyPwdDialog() {
        //获取用户名
        String uid = LoginManage.getInstance().getLoginSession().getUserInfo().getName();
        new LenovoDialog.Builder(this)
                .title(R.string.setting_pwd)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .inputType(DialogInputType.PASSWORD)
                .input(uid,new LenovoDialog.InputCallbacks(){
                    @Override
                    public void onInput(@NonNull LenovoDialog dialog, CharSequence editText1, CharSequence editText2) {
                        String pwd1 = editText1.toString(), pwd2 = editText2.toString();
                        if(pwd1.isEmpty() || pwd2.isEmpty()) {
                            ToastHelper.showToast(R.string.tip_pwd_not_null);
                        }else if(!editText1.toString().equals(editText2.toString())) {
                            ToastHelper.showToast(R.string.tip_input_not_same);
                        }else if(pwd1.length() > 20 || pwd1.length() < 6){
                            ToastHelper.showToast(R.string.hint_please_input_password);
                        }else if(!checkPassword(pwd1)){
                            ToastHelper.showToast(R.string.tip_input_not_right);
                        }else{
                            modifyPassword(uid,pwd1);
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }

    /**
     * 6-20位大小写字母、数字
     */
    public boolean checkPassword(String passward){
        // Accepts only ASCII letters and digits, 6 to 20 characters: "abc123" passes, while
        // "abc12" (too short) and "abc_123" (underscore) fail.
        String regex = "^[0-9a-zA-Z]{6,20}$";
        return Pattern.compile(regex).matcher(passward).matches();
    }

    /**
     * 修改密码
     */
    private void modifyPassword(String uid,String pwd){
        final LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSUserManageAPI userManageAPI = new OneOSUserManageAPI(loginSession);
        userManageAPI.setOnUserManageListener(new OneOSUserManageAPI.OnUserManageListener(){
            @Override
            public void onStart(String callTag){
                showLoading(R.string.loading_modify);
            }
            @Override
            public void onSuccess(String callTag, String msg){
                dismissLoading();
                ToastHelper.showToast(R.string.modify_succeed);
            }
            @Override
            public void onFailure(String callTag, int errCode, String errTips){
                dismissLoading();
                // When the connection is refused or the host cannot be resolved, a dialog sends
                // the user to the device screen; the isDestroyed check keeps the dialog from being
                // built on a destroyed activity.
                if (errCode == HttpErrorNo.ERR_CONNECT_REFUSED || errCode == HttpErrorNo.ERR_UNABLE_HOST) {
                    if(!isDestroyed()){
                        new LenovoDialog.Builder(SambaActivity.this)
                                .title(R.string.tips)
                                .content(R.string.request_connection_refused)
                                .neutral(R.string.confirm)
                                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        gotoDeviceActivity(false);
                                    }
                                })
                                .show();
                    }
                } else {
                    String result = HttpErrorNo.getDeviceMsg(errCode,errTips);
                    ToastHelper.showToast(result);
                }
            }
        });
        // Sends the Samba password change for this user; the listener above reports the outcome.
        userManageAPI.chpwdsmb(uid,pwd);
    }


    //Span自动分割，逐个设置字体UI
    private void autoSplitText(final TextView tv,final String source,final String[] splitTag) {
        final SpannableString ss = new SpannableString(source); //整个内容区域
        // Each tag is matched literally (Pattern.LITERAL, so backslashes and dots are not regex
        // syntax) and case-insensitively, and every occurrence is colored. Empty tags are skipped
        // because they would match at every position.
        for(final String tag : splitTag) {
            if(tag.isEmpty()) continue;
            final Pattern pTag = Pattern.compile(tag, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
            final Matcher mTag = pTag.matcher(source); //分割出的小段内容区域
            while(mTag.find()) {
                final int start = mTag.start();
                final int end = mTag.end();
                //设置字体大小
                if(tag.equals("\u25CF")){
                    ss.setSpan(new AbsoluteSizeSpan(10, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                //设置字体颜色
                ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        tv.setText(ss);
    }

    /**
     * 管理 Samba 访客登入
     * @param option yes:开启访客登入 no:关闭访客登入 ""无效值，用于状态值查询
     */
    private void sambaGuest(final String option){
        final LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSSambaGuestAPI api = new OneOSSambaGuestAPI(loginSession);
        api.setListener(new OneOSSambaGuestAPI.OnRequestListener() {
            @Override
            public void onStart(String tag) {
                // Only real changes ("yes"/"no") show a spinner, using the loading id assigned
                // further down before conf is called.
                if(!EmptyUtils.isEmpty(option) && !mLoadingView.isShown()){
                    showLoading(loading);
                }
            }
            @Override
            public void onSuccess(String tag, boolean value) {
                dismissLoading();
                // When guest login is on, the password button is made unclickable and dimmed; when
                // it is off, the button is enabled.
                isGuest = value;
                if(isGuest){
                    mGuestSwitch.setChecked(true);
                    initPwdViews(false);
                }else{
                    mGuestSwitch.setChecked(false);
                    initPwdViews(true);
                }
            }
            @Override
            public void onFailure(String tag, int errNo, String errMsg) {
                if (errNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {//token失效
                    TokenManage.getInstance().refreshToken();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            // The retry repeats the same option, so a pending change is sent again
                            // after the token refresh.
                            sambaGuest(option);
                        }
                    }, 2000);
                } else {
                    dismissLoading();
                    // Any other failure treats guest login as off and re-enables the password
                    // button.
                    mGuestSwitch.setChecked(false);
                    initPwdViews(true);
                    String result = HttpErrorNo.getDeviceMsg(errNo, errMsg);
                    ToastHelper.showToast(result);
                }
            }
        });
        // "" and "no" both select the closing text, but onStart shows no spinner for "".
        if(option.equalsIgnoreCase("yes")){
            loading = R.string.tip_opening_plugin;
        }else{
            loading = R.string.tip_closing_plugin;
        }
        api.conf(option);
    }

    /**
     * 更新密码修改按钮的样式
     */
    private void initPwdViews(boolean visibility){
        // true makes the password button clickable at full opacity; false makes it unclickable at
        // 0.7 alpha.
        if(visibility){
            mPwdBtn.setClickable(true);
            mPwdBtn.setAlpha(1f);
        }else{
            mPwdBtn.setClickable(false);
            mPwdBtn.setAlpha(0.7f);
        }
    }


}
