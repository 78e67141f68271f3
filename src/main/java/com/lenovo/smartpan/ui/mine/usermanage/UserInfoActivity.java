/*
 * Shows one device user's account details and, on devices whose version number is at least
 * 5020601, lets an admin grant or ban that user's share-space and USB-disk access. The account,
 * login time and username arrive as intent extras, and the login session supplies the device name
 * and admin flag in onCreate. Each onResume reloads used space, terminal count and permissions.
 * Permission replies fill the isAllowPublic and isAllowUsb flags, which the switch listener flips
 * and sends back to the device. The delete button opens either an unbind dialog or a delete-user
 * dialog, and each needs typed confirmation text before it calls the server.
 */
package com.lenovo.smartpan.ui.mine.usermanage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogGravity;
import com.eli.midialog.DialogInputType;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.dao.TransferHistoryDao;
import com.lenovo.smartpan.db.dao.WechatBackupDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.oneos.api.OneOSSpaceAPI;
import com.lenovo.smartpan.model.oneos.api.app.OneOSSambaGuestAPI;
import com.lenovo.smartpan.model.oneos.api.userperm.OneOSGetUserPermAPI;
import com.lenovo.smartpan.model.oneos.api.userperm.OneOSSetUserPermAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSHardDisk;
import com.lenovo.smartpan.model.oneos.bean.OneOSUserPerm;
import com.lenovo.smartpan.model.serverapi.OneServerDeleteUserAPI;
import com.lenovo.smartpan.model.serverapi.OneServerTermLimitAPI;
import com.lenovo.smartpan.model.serverapi.OneServerUnbindAPI;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.start.DeviceListActivity;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.SwitchButton;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;

/**
 * 用户信息
 */

public class UserInfoActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "UserInfoActivity";
    private TextView mUserAccountTv;
    private TextView mUserUsedSpaceTv;
    private TextView mUserRecordTv;
    private TextView mUserLoginTimeTv;
    private TextView mUserLoginDeviceTv;
    private TextView mTerminalLimetTv;
    private TextView mUsbSpaceAuthTv;
    private LinearLayout mPublicSpaceLayout;
    private LinearLayout mUsbSpaceLayout;
    private SwitchButton mPublicSpaceSwitch;
    private SwitchButton mUsbSpaceSwitch;
    private TextView mPublicSpaceAuthTv;
    /**
     * Filled from the "cUserAccount", "cUserLoginTime" and "cUserName" extras and the session's
     * device name. username is the user that every query and change on this screen targets.
     */
    private String userAccount, userLoginTime, userDeviceName, username;
    private TextView mUsbTipTv, mPublicTipTv;
    /**
     * Taken from the login session in onCreate and false when there is no session. It decides
     * whether the delete layout shows, whether the switches or read-only texts show, and whether
     * sambaGuest runs.
     */
    private boolean isAdmin = false;
    /**
     * These start true, so the read-only texts show "allow" until getUserPerm's reply overwrites
     * them. The switch listener flips these flags rather than reading the switch's new state.
     */
    private boolean isAllowPublic = true;//开启分享空间
    private boolean isAllowUsb = true;//开启usb访问权限

    /**
     * Replaced wholesale on each successful permission query. It is only read inside that same
     * callback.
     */
    private ArrayList<OneOSUserPerm> mPermsList = new ArrayList<>();
    /**
     * Holds the delayed getUserSpace retries so that onDestroy can drop them all at once.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_user_info);

        // When there is no session, the name and admin fields keep their defaults, and initData
        // then finishes the activity on the first resume.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mLoginSession != null) {
            userDeviceName = mLoginSession.getDeviceInfo().getName();
            isAdmin = mLoginSession.isAdmin();
        }
        initViews();
    }

    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            userAccount = intent.getStringExtra("cUserAccount");
            userLoginTime = intent.getStringExtra("cUserLoginTime");
            username = intent.getStringExtra("cUserName");
        }
        initTitleLayout();
        mUserAccountTv = $(R.id.tv_user_account_info);
        mUserUsedSpaceTv = $(R.id.tv_user_used_space_info);
        mUserRecordTv = $(R.id.tv_user_record_info);
        mUserLoginTimeTv = $(R.id.tv_user_login_time_info);
        mUserLoginDeviceTv = $(R.id.tv_user_login_device_info);

        mTerminalLimetTv = $(R.id.tv_login_terminal, View.GONE);
        // The activity itself handles clicks for both buttons, and onClick tells them apart by
        // view id.
        Button btnDelete = $(R.id.btn_account_delete, this);
        LinearLayout layoutDelete = $(R.id.layout_account_delete);
        // Only admins get the account-delete section. Non-admins can still open the terminal
        // screen.
        if (isAdmin) {
            layoutDelete.setVisibility(View.VISIBLE);
        } else {
            layoutDelete.setVisibility(View.GONE);
        }
        Button btnTerminal = $(R.id.btn_terminal, this);

        mPublicSpaceLayout = $(R.id.layout_public_space_auth, View.VISIBLE);
        mUsbSpaceLayout = $(R.id.layout_usb_space_auth, View.VISIBLE);
        mPublicSpaceSwitch = $(R.id.switch_public_space_auth);
        mUsbSpaceSwitch = $(R.id.switch_usb_space_auth);
        mPublicSpaceAuthTv = $(R.id.tv_public_space_auth);
        mUsbSpaceAuthTv = $(R.id.tv_usb_space_auth);
        // Both switches share one listener, which branches on the switch id.
        mPublicSpaceSwitch.setOnCheckedChangeListener(checkedChangeListener);
        mUsbSpaceSwitch.setOnCheckedChangeListener(checkedChangeListener);
        // With no session or no device info, neither branch runs, so both permission rows keep the
        // visibility they were given just above.
        if (mLoginSession != null && mLoginSession.getDeviceInfo() != null) {
            // The version string is compared as an integer. For example, "5020601" shows both rows
            // and starts a permission query, while "5020600" hides them and sends none. initData
            // repeats the query on every resume, including the first one.
            if (Integer.parseInt(mLoginSession.getDeviceInfo().getVerno()) >= 5020601) {
                getUserPerm();
                mPublicSpaceLayout.setVisibility(View.VISIBLE);
                mUsbSpaceLayout.setVisibility(View.VISIBLE);
            } else {
                mPublicSpaceLayout.setVisibility(View.GONE);
                mUsbSpaceLayout.setVisibility(View.GONE);
            }
        }

        mUsbTipTv = $(R.id.tv_usb_perm, View.GONE);
        mPublicTipTv = $(R.id.tv_public_perm, View.GONE);

    }
    private void initTitleLayout() {
        TitleBackLayout title = $(R.id.layout_title);
        title.setTitle(R.string.txt_title_user_account);
        title.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        title.setLeftTextVisible(false);
        mRootView = title;

        title.setContentLayoutVisible(false);
        title.setLeftTextVisible(false);
        title.setUploadBtnVisible(View.GONE);
        title.setTransBtnVisible(View.GONE);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from TerminalActivity or another screen reloads
        // space, terminal count and permissions.
        initData();
    }

    @Override
    protected void onDestroy() {
        // Drops pending getUserSpace retries so none of them fires after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Unbind is offered only when an admin who is logged in targets the same uid as the
            // logged-in server user. Every other case, including a failed login check, which also
            // shows a login toast, goes to the delete-user dialog.
            case R.id.btn_account_delete:
                if (isAdmin && isLogin(true)
                        && username.equals(LoginManage.getInstance().getOneServerUserInfo().getUid())){
                    showUnbindDialog(username);
                }else {
                    showDeleteUserDialog(username);
                }
                break;
            case R.id.btn_terminal:
                // Passes the target username so the terminal screen works on the same user.
                Intent intent = new Intent(UserInfoActivity.this, TerminalActivity.class);
                intent.putExtra("username", username);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void initData() {
        // Nothing below can run without a session, so the screen closes instead.
        if (mLoginSession == null) {
            finish();
            return;
        }
        if (mLoginSession.getDeviceInfo() != null) {
            if (Integer.parseInt(mLoginSession.getDeviceInfo().getVerno()) >= 5020601) {
                getUserPerm();

            }
        }
        mUserAccountTv.setText(userAccount);
        mUserRecordTv.setText(getString(R.string.tex_todo));
        mUserLoginTimeTv.setText(userLoginTime);
        mUserLoginDeviceTv.setText(userDeviceName);
        getUserSpace();
        getTerminal();
        //根据管理员身份和是否用户本身显示空间的切换权限
        if (isAdmin && !username.equals(LoginManage.getInstance().getOneServerUserInfo().getUid())) {
            mPublicSpaceSwitch.setVisibility(View.VISIBLE);
            mUsbSpaceSwitch.setVisibility(View.VISIBLE);
            mPublicSpaceAuthTv.setVisibility(View.GONE);
            mUsbSpaceAuthTv.setVisibility(View.GONE);
        } else {
            mPublicSpaceSwitch.setVisibility(View.GONE);
            mUsbSpaceSwitch.setVisibility(View.GONE);
            mPublicSpaceAuthTv.setVisibility(View.VISIBLE);
            mUsbSpaceAuthTv.setVisibility(View.VISIBLE);
            mPublicSpaceAuthTv.setText(isAllowPublic ? getString(R.string.txt_allow) : getString(R.string.txt_not_allow));
            mUsbSpaceAuthTv.setText(isAllowUsb ? getString(R.string.txt_allow) : getString(R.string.txt_not_allow));

        }
    }

    private void getUserSpace() {
        // While the token needs refreshing, this retries every 2000 ms on the main looper with no
        // retry limit until the screen is destroyed. The query goes out only once
        // isNeedRefreshToken() returns false.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getUserSpace();
                }
            }, 2000);
            return;
        }
        // Queries space for the target user. On success, only the private disk's used size is
        // shown, and the share disk argument is ignored. Failure leaves the previous text in
        // place.
        OneOSSpaceAPI api = new OneOSSpaceAPI(mLoginSession);
        api.setOnSpaceListener(new OneOSSpaceAPI.OnSpaceListener() {
            @Override
            public void onStart(String start) {

            }

            @Override
            public void onSuccess(String type, boolean result, OneOSHardDisk private_, OneOSHardDisk share_) {
                String usedSpaceSize = Utils.formatSize(private_.getUsed());
                mUserUsedSpaceTv.setText(usedSpaceSize);
            }

            @Override
            public void onFailure(String type, int error, String response) {

            }
        });
        api.query(username);
    }

    /**
     * Reports LoginManage's login state. When showToast is true, a false result also shows a
     * prompt asking the user to log in.
     */
    private boolean isLogin(boolean showToast) {
        if (LoginManage.getInstance().isLogin()) {
            return true;
        } else {
            if (showToast) {
                ToastHelper.showToast(R.string.please_login_lenovo);
            }
        }

        return false;
    }

    private void showUnbindDialog(final String del_uid) {
        // The tip and the text the user must type both depend on whether the current session is
        // admin.
        int tipResId, promptResId;
        if (mLoginSession.isAdmin()) {
            tipResId = R.string.tip_admin_unbind;
            promptResId = R.string.hint_admin_unbind;
        } else {
            tipResId = R.string.tip_not_admin_unbind;
            promptResId = R.string.hint_not_admin_unbind;
        }
        final int prompt = promptResId;
        // Cancel only dismisses. The unbind request is made only from the input callback, after
        // the typed text has been checked.
        new LenovoDialog.Builder(this)
                .title(R.string.sure_unbind_device)
                .prompt(tipResId)
                .promptGravity(DialogGravity.LEFT)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .inputType(DialogInputType.NORMAL)
                .input(getResources().getString(promptResId), "", false, new LenovoDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                                // The dialog closes before the text is checked, so a wrong entry
                                // needs the dialog to be reopened.
                                dialog.dismiss();
                                // The match is exact against the localized hint string, so extra
                                // spaces or different case count as wrong. A match calls unbind(),
                                // and a mismatch ends in the error_input toast.
                                if (input.toString().equals(getResources().getString(prompt))) {
                                    unbind();
                                } else if (input.toString().equals(getResources().getString(promptResId))) {
                                    deleteUser(del_uid);
                                } else {
                                    ToastHelper.showToast(R.string.error_input);
                                }
                            }
                        }
                )

                .show();
    }

    private void showDeleteUserDialog(final String del_uid) {
        // Confirm only dismisses. Deletion happens only in the input callback, when the typed text
        // exactly equals the i_want_delete_user string.
        new LenovoDialog.Builder(this)
                .title(R.string.delete_user)
                .promptGravity(DialogGravity.LEFT)
                .prompt(R.string.warning_delete_user)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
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
                .inputType(DialogInputType.NORMAL)
                .input(getString(R.string.i_want_delete_user), "", false, new LenovoDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                        dialog.dismiss();
                        // An exact string comparison against the localized confirmation phrase.
                        // Any other text, including empty input, shows error_input.
                        if (input.toString().equals(getResources().getString(R.string.i_want_delete_user))) {
                            deleteUser(del_uid);
                        } else {
                            ToastHelper.showToast(R.string.error_input);
                        }
                    }
                }
                )
                .show();
    }

    private void deleteUser(final String delUid) { // delUid是被删除的用户id
        // Deletion is sent with the cloud server's access token and the device serial, not the
        // device session.
        LoginManage instance = LoginManage.getInstance();
        String access_token = instance.getOneServerUserInfo().getAccessToken();
        String sn = mLoginSession.getDeviceInfo().getSn();
        // The same uid is passed for both of the constructor's user arguments.
        OneServerDeleteUserAPI api = new OneServerDeleteUserAPI(access_token, sn, delUid, delUid);
        api.setDeleteUserListener(new OneServerDeleteUserAPI.OnDeleteUserListener() {
            @Override
            public void onStart(String msg) {
                showLoading(R.string.deleting_user);
            }

            @Override
            public void onSuccess(String msg) {
                dismissLoading();
                ToastHelper.showToast(R.string.delete_user_succeed);
                // The deleted user no longer exists, so the screen closes instead of refreshing.
                finish();
            }

            @Override
            public void onFailure(String msg, int code, String error) {
                dismissLoading();
                // The server code and error text are turned into a message through
                // HttpErrorNo.getServerMsg.
                ToastHelper.showToast(HttpErrorNo.getServerMsg(code, error));
            }
        });
        api.deleteUser();
    }

    private void unbind() {

        // Reads the session from LoginManage again instead of the mLoginSession field. The request
        // carries that session's token and the device serial.
        LoginManage manage = LoginManage.getInstance();
        String sn = manage.getLoginSession().getDeviceInfo().getSn();
        String session = manage.getLoginSession().getSession();
        OneServerUnbindAPI api = new OneServerUnbindAPI(session, sn);
        api.setUnbindListener(new OneServerUnbindAPI.OnUnbindListener() {
            @Override
            public void onStart(String msg) {
                showLoading(R.string.loading_unbound);
            }

            @Override
            public void onSuccess(String msg) {
                dismissLoading();
                ToastHelper.showToast(R.string.unbind_device_success);
                // Unbinding removes this device, so success goes on to local cleanup and the
                // device list.
                gotoDevice();
            }

            @Override
            public void onFailure(String msg, int code, String error) {
                dismissLoading();
                ToastHelper.showToast(R.string.unbind_device_failed);

            }
        });
        api.unbind();
    }

    /**
     * 删除设备跳转设备列表
     */
    private void gotoDevice() {
        // This Handler is separate from mHandler, so onDestroy does not cancel it. It runs 1500 ms
        // after unbind succeeds.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                OneSpaceService service = MyApplication.getService();
                LoginManage manage = LoginManage.getInstance();
                // Transfer history and WeChat backup rows are keyed by this user id and the device
                // serial. They are cleared before the logout notice, while the session is still
                // being read.
                int userId = manage.getLoginSession().getUserInfo().getUid();
                String mac = manage.getLoginSession().getDeviceInfo().getSn();
                TransferHistoryDao.clear(userId, mac);
                WechatBackupDao.clear(userId, mac);
                service.notifyUserLogout();

                String model = LoginManage.getInstance().getLoginSession().getDeviceInfo().getModel();

                Intent intent = new Intent(UserInfoActivity.this, DeviceListActivity.class);
                // CLEAR_TOP brings an existing DeviceListActivity to the top and removes
                // activities above it, and finish() then closes this one too.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }, 1500);
    }

    private void getTerminal() {
        // Asks the server how many terminals the target user has and what the limit is, using the
        // device session and serial.
        OneServerTermLimitAPI api = new OneServerTermLimitAPI(mLoginSession.getSession(), mLoginSession.getDeviceInfo().getSn(), username);
        api.setOnTerminalListener(new OneServerTermLimitAPI.OnTerminalListener() {
            @Override
            public void onStart(String type) {

            }

            @Override
            public void onSuccess(String msg, int count, int limit) {
                // Writes count and limit as "count/limit" into the format string. For example,
                // count 2 and limit 5 give "2/5". Failure leaves the text unchanged.
                mTerminalLimetTv.setText(String.format(getString(R.string.format_login_terminal), count + "/" + limit));
            }

            @Override
            public void onFailure(String type, int error, String response) {

            }
        });
        api.getInfo();

    }
    private void getUserPerm() {
        // Only these two permission names are requested, and only replies with these names change
        // the flags.
        ArrayList<String> perms = new ArrayList<>();
        perms.add("usbdisk");
        perms.add("share");
        OneOSGetUserPermAPI userPermAPI = new OneOSGetUserPermAPI(mLoginSession);
        userPermAPI.setOnGetUserPermListener(new OneOSGetUserPermAPI.OnGetUserPermListener() {
            @Override
            public void onStart(String s) {

            }

            @Override
            public void onSuccess(String s, ArrayList<OneOSUserPerm> oneOSUserPerms) {
                // A reply that lacks one of the names leaves that flag at its earlier value.
                mPermsList.clear();
                mPermsList.addAll(oneOSUserPerms);
                for (int i = 0; i < mPermsList.size(); i++) {
                    if (mPermsList.get(i).getPermName().equals("share")) {
                        isAllowPublic = mPermsList.get(i).isHasPerm();
                        // This programmatic setChecked does not count as a user action, because
                        // the listener ignores changes made while the switch is not pressed.
                        mPublicSpaceSwitch.setChecked(isAllowPublic);
                        mPublicSpaceAuthTv.setText(isAllowPublic ? getString(R.string.txt_allow) : getString(R.string.txt_not_allow));
                    } else if (mPermsList.get(i).getPermName().equals("usbdisk")) {
                        isAllowUsb = mPermsList.get(i).isHasPerm();
                        mUsbSpaceSwitch.setChecked(isAllowUsb);
                        mUsbSpaceAuthTv.setText(isAllowUsb ? getString(R.string.txt_allow) : getString(R.string.txt_not_allow));
                    }
                }
                // non-admin users see a tip for denied spaces; admins check samba guest state
                if (!isAdmin) {
                    // Non-admins get the "ask an admin" text on the USB tip. Each tip shows only
                    // while its permission is denied.
                    mUsbTipTv.setText(R.string.tip_param_ask_admin);
                    if (!isAllowUsb) {
                        mUsbTipTv.setVisibility(View.VISIBLE);
                    } else {
                        mUsbTipTv.setVisibility(View.GONE);
                    }
                    if (!isAllowPublic) {
                        mPublicTipTv.setVisibility(View.VISIBLE);
                    } else {
                        mPublicTipTv.setVisibility(View.GONE);
                    }
                } else {
                    // Admins next check the device's samba guest setting, which can override the
                    // switch state.
                    sambaGuest();

                }
            }

            @Override
            public void onFailure(String s, int i, String s1) {
                // Device error codes are mapped through HttpErrorNo.getDeviceMsg, and the flags
                // and views keep their previous values.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(i, s1));
            }
        });
        userPermAPI.getPerm(username, perms);
    }
    private void sambaGuest() {
        OneOSSambaGuestAPI api = new OneOSSambaGuestAPI(mLoginSession);
        api.setListener(new OneOSSambaGuestAPI.OnRequestListener() {
            @Override
            public void onStart(String s) {

            }

            @Override
            public void onSuccess(String s, boolean isGuest) {
                // If guest access is on and the target is not the logged-in server user, both tips
                // switch to guest-mode text, and both switches are dimmed to half alpha and
                // disabled. Any other result hides the tips and fully restores the switches.
                // Failure changes nothing.
                dismissLoading();
                if (isGuest && !username.equals(LoginManage.getInstance().getOneServerUserInfo().getUid())) {
                    mUsbTipTv.setText(R.string.tip_usb_samba_guest);
                    mPublicTipTv.setText(R.string.tip_public_samba_guest);
                    mUsbTipTv.setVisibility(View.VISIBLE);
                    mPublicTipTv.setVisibility(View.VISIBLE);
                    mPublicSpaceSwitch.setAlpha(0.5f);
                    mPublicSpaceSwitch.setEnabled(false);
                    mUsbSpaceSwitch.setAlpha(0.5f);
                    mUsbSpaceSwitch.setEnabled(false);
                } else {
                    mUsbTipTv.setVisibility(View.GONE);
                    mPublicTipTv.setVisibility(View.GONE);
                    mPublicSpaceSwitch.setAlpha(1.00f);
                    mPublicSpaceSwitch.setEnabled(true);
                    mUsbSpaceSwitch.setAlpha(1.00f);
                    mUsbSpaceSwitch.setEnabled(true);
                }

            }

            @Override
            public void onFailure(String s, int i, String s1) {

            }
        });
        api.conf("");
    }
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Only a real press counts, so setChecked calls made from the permission callbacks or
            // from this listener do not send requests.
            if (!compoundButton.isPressed())
                return;
            switch (compoundButton.getId()) {
                case R.id.switch_public_space_auth:
                    // The new state comes from the stored flag, not the argument b. For example,
                    // with isAllowPublic true, a tap sets it false, unchecks the switch and sends
                    // ("share", "ban"). The flag and switch change before the device answers and
                    // stay as they are if the request fails.
                    if (isAllowPublic) {
                        isAllowPublic = false;
                        mPublicSpaceSwitch.setChecked(isAllowPublic);
                        setUserPerm("share", "ban");
                    } else {
                        isAllowPublic = true;
                        mPublicSpaceSwitch.setChecked(isAllowPublic);
                        setUserPerm("share", "grant");
                    }
                    break;
                case R.id.switch_usb_space_auth:
                    if (isAllowUsb) {
                        isAllowUsb = false;
                        mUsbSpaceSwitch.setChecked(isAllowUsb);
                        setUserPerm("usbdisk", "ban");
                    } else {
                        isAllowUsb = true;
                        mUsbSpaceSwitch.setChecked(isAllowUsb);
                        setUserPerm("usbdisk", "grant");
                    }
                    break;
            }
        }
    };
//set share,usbdisk access permission
    private void setUserPerm(final String permName, final String cmd) {
        // Sends a grant or ban for one permission name of the target user. Any cmd other than
        // "grant" shows the banning text while loading. Success only shows a toast, and failure is
        // mapped through HttpErrorNo.getDeviceMsg.
        OneOSSetUserPermAPI setUserPerm = new OneOSSetUserPermAPI(mLoginSession);
        setUserPerm.setOnSetUserPermListener(new OneOSSetUserPermAPI.OnSetUserPermListener() {
            @Override
            public void onStart(String msg) {
                if (cmd.equals("grant")) {
                    showLoading(R.string.tips_perm_granting);

                } else {
                    showLoading(R.string.tips_perm_banning);

                }
            }

            @Override
            public void onSuccess(String msg) {
                dismissLoading();
                ToastHelper.showToast(R.string.tips_perm_set_success);
            }

            @Override
            public void onFailure(String msg, int errorCode, String error) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, error));
            }
        });
        setUserPerm.setPerm(username, permName, cmd);
    }

}
