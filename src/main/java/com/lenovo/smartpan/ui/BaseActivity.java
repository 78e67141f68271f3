/*
 * A base activity that fixes portrait orientation and a white status bar with dark icons, and adds
 * each instance to ActivityCollector. While resumed, it listens to OneSpaceService event messages
 * and CMAPI device changes. Event messages for unbind, user deletion, disk sleep or wake and
 * upgrade reboot become blocking dialogs that lead to the device list, the disk-awaken screen or
 * the main screen. Results from the QR scan started by gotoQrActivity drive three server flows:
 * authorizing a login code, binding a device by serial and joining by invite code. When a task
 * root other than the device list, launcher or login screen finishes, it stops event listening,
 * disconnects CMAPI and stops TokenManage.
 */
package com.lenovo.smartpan.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.bosphere.filelogger.FL;
import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogGravity;
import com.eli.midialog.LenovoDialog;
import com.gyf.immersionbar.ImmersionBar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.bean.DeviceInfo;
import com.lenovo.smartpan.db.dao.BackupFileDao;
import com.lenovo.smartpan.db.dao.SafeBoxTransferDao;
import com.lenovo.smartpan.db.dao.TransferHistoryDao;
import com.lenovo.smartpan.db.dao.WechatBackupDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.oneos.EventMsgManager;
import com.lenovo.smartpan.model.oneos.api.system.OneOSPowerAPI;
import com.lenovo.smartpan.model.oneos.bean.EventMsgType;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.serverapi.OSUpdateCodeAPI;
import com.lenovo.smartpan.model.serverapi.OneServerAuthInfoAPI;
import com.lenovo.smartpan.model.serverapi.OneServerBindAPI;
import com.lenovo.smartpan.model.serverapi.OneServerCodeJoinAPI;
import com.lenovo.smartpan.model.serverapi.OneServerPermitAPI;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.local.UploadFileActivity;
import com.lenovo.smartpan.ui.local.UploadPhotoActivity;
import com.lenovo.smartpan.ui.mine.devicemanage.DiskAwakenActivity;
import com.lenovo.smartpan.ui.start.CaptureActivity;
import com.lenovo.smartpan.ui.start.DeviceListActivity;
import com.lenovo.smartpan.ui.trans.TransActivity;
import com.lenovo.smartpan.utils.ActivityCollector;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.List;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.Device;
import net.valnerel.cmapi.protocal.EventObserver;

import org.json.JSONObject;

/**
 * Android activity 基类
 */
public class BaseActivity extends BaseIDActivity {
    private static final String TAG = "BaseActivity";

    /**
     * Refreshed from LoginManage on every onResume. The status dialogs, the auth flow, the bind
     * flow and the offline check all read it, so those paths depend on a resume having run first.
     */
    protected LoginSession mLoginSession;
    /**
     * When false, addMsgListener skips registration. removeMsgListener ignores this flag and still
     * tries to remove the listener.
     */
    private boolean needAddMsgListener = true;
    /**
     * Holds the latest dialog from checkUserStatus, checkDiskDormantStatus or showRebootDialog.
     * Each of them dismisses the previous one if it is still showing, so at most one of these
     * stays on screen.
     */
    private LenovoDialog lenovoDialog = null;
    /**
     * While true, dispatchTouchEvent drops every touch before it reaches the view tree.
     */
    private boolean isShowTipWindow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//禁止横竖屏切换
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .statusBarColor(R.color.white)
                .init();
        // Registration lets ActivityCollector.finishAll close this screen and isForeground report
        // on it. It is undone in onDestroy.
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and removing in onPause means only the resumed activity reacts to event
        // messages. Each activity uses its own listener instance.
        addMsgListener();
        // Re-read on each resume because login or device selection may have changed while this
        // screen was paused.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        // The match is on the simple class name, ignoring case. DeviceListActivity and
        // MainActivity never subscribe here, and renaming a subclass changes which screens do.
        boolean needAddObserver = !getClass().getSimpleName().equalsIgnoreCase("DeviceListActivity")
                && !getClass().getSimpleName().equalsIgnoreCase("MainActivity");
        // Subscribes only when a device is selected, because checkDeviceStatus looks up the
        // session's device domain.
        if (mLoginSession != null && mLoginSession.getDeviceInfo() != null && needAddObserver) {
            CMAPI.getInstance().subscribe(observer);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeMsgListener();
        // Unsubscribes every time, including on screens that never subscribed in onResume.
        CMAPI.getInstance().unsubscribe(observer);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the slide-out animation replaces the default exit transition.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
        // The check is on the simple class name, ignoring case. Finishing the device list,
        // launcher or login screen never tears down the connection.
        boolean needDisconnect = !(getClass().getSimpleName().equalsIgnoreCase("DeviceListActivity")
                || getClass().getSimpleName().equalsIgnoreCase("LauncherActivity")
                || getClass().getSimpleName().equalsIgnoreCase("LoginActivity"));
        Log.d(TAG, String.format("finish %s, need disconnect mmnet %s ", getClass().getSimpleName(), needDisconnect));
        Log.d(TAG, "finish: isTaskRoot " + isTaskRoot());
        // Teardown happens only when this activity is the last one in its task. For example,
        // pressing back on the only remaining screen (not one of the three excluded) stops the
        // event listener, disconnects CMAPI and stops TokenManage.
        if (isTaskRoot() && needDisconnect) {
            OneSpaceService service = MyApplication.getService();
            if (service != null) {
                service.stopOnEventMsgListener();
            }
            CMAPI.getInstance().disconnect();
            TokenManage.getInstance().stop();
        }
    }

    /**
     * Go to DeviceListActivity
     */
    public void gotoDeviceActivity(boolean isChangeDevice) {
        // With isChangeDevice false, the device list is meant to be the only screen left: the
        // intent carries CLEAR_TASK and every collected activity is finished after the start call.
        // With true, the stack stays and the device list opens on top, with the flag passed as an
        // extra.
        Intent intent = new Intent(this, DeviceListActivity.class);
        if (!isChangeDevice) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.putExtra("isChangeDevice", isChangeDevice);
        startActivity(intent);
        if (!isChangeDevice) {
            // Called after startActivity so the device list is already launched when the collected
            // screens, this one included, are finished.
            ActivityCollector.finishAll();
        }
    }


    public void gotoTransActivity() {
        startActivity(new Intent(this, TransActivity.class));
    }

    public void gotoQrActivity() {
        // The scan result comes back in onActivityResult under request code 666. CLEAR_TOP reuses
        // a capture screen already in the stack instead of stacking a second one.
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("title", getString(R.string.upload_type_qr));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 666);
    }

    public void gotoUploadActivity(LocalFileType type, String dirPath) {
        // The upload screen opens only after both storage permissions are granted; see
        // checkStoragePermission.
        checkStoragePermission(type, dirPath);
    }

    /**
     * Raw event data is ignored; only the typed actions in onEventAction are handled.
     */
    private EventMsgManager.OnEventMsgListener eventMsgListener = new EventMsgManager.OnEventMsgListener() {
        @Override
        public void onEventMsg(JSONObject data) {
        }

        @Override
        public void onEventAction(EventMsgType msgType) {
            // Posts to the UI thread so the dialogs below are built there, whatever thread
            // delivers the event.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // UNBIND and USER_DELETE go to checkUserStatus with true and false.
                    // STANDBY_SLEEP and STANDBY_WAKE go to checkDiskDormantStatus. UPGRADE_REBOOT
                    // shows the reboot dialog and AUTO_UPGRADE calls showUpgradeDialog. Any other
                    // type is ignored.
                    if (msgType == EventMsgType.UNBIND) {
                        checkUserStatus(true);
                    } else if (msgType == EventMsgType.USER_DELETE) {
                        checkUserStatus(false);
                    } else if (msgType == EventMsgType.STANDBY_SLEEP) {
                        checkDiskDormantStatus(true);
                    } else if (msgType == EventMsgType.STANDBY_WAKE) {
                        checkDiskDormantStatus(false);
                    } else if (msgType == EventMsgType.UPGRADE_REBOOT) {
                        showRebootDialog();
                    } else if (msgType == EventMsgType.AUTO_UPGRADE) {
                        showUpgradeDialog();
                    }
                }
            });
        }
    };

    public void addMsgListener() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        // No listener is added without a logged-in user. An empty or logged-out session therefore
        // gets no event dialogs.
        if (loginSession == null || loginSession.getUserInfo() == null || loginSession.getUserInfo().getLogout()) {
            return;
        }
        Log.d(TAG, "addMsgListener:needAddListener is  " + needAddMsgListener);
        if (!needAddMsgListener) {
            return;
        }
        // If the application has no service, registration is skipped silently, and no later retry
        // is made until the next onResume.
        OneSpaceService service = MyApplication.getService();
        if (service != null) {
            Log.d(TAG, "addMsgListener: ==================================");
            service.addOnEventMsgListener(eventMsgListener);
        }
    }

    public void removeMsgListener() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        // Uses the same login guard as addMsgListener. If the session has no user or is logged
        // out, removal is skipped.
        if (loginSession == null || loginSession.getUserInfo() == null || loginSession.getUserInfo().getLogout()) {
            return;
        }
        OneSpaceService service = MyApplication.getService();
        if (service != null) {
            Log.d(TAG, "removeMsgListener: ==================================");
            service.removeOnEventMsgListener(eventMsgListener);
        }
    }

    /**
     * Read from the scan result with a default of true when the extra is absent. It picks between
     * the bind flow (sn) and the join flow (inviteCode).
     */
    private boolean isBindDevice = true;

    /**
     * 提示设备被解绑或用户信息被删除
     */
    private void checkUserStatus(boolean isDevUnbind) {
        // The flow has three steps. It resets the service user, clears this user's transfer
        // history, backup, WeChat backup and safe-box transfer records on this device, and then
        // shows a dialog that cannot be cancelled. That dialog's only button goes back to the
        // device list with the stack cleared.
        FL.d(TAG, "user status change , unbind is " + isDevUnbind);
        OneSpaceService service = MyApplication.getService();
        if (service != null) {
            service.changeUser();
        }
        // All four tables are cleared by the pair of user id and device serial, so this needs both
        // user info and device info. Records of other users or devices stay.
        if (null != mLoginSession && null != mLoginSession.getUserInfo() && null != mLoginSession.getDeviceInfo()) {
            int uid = mLoginSession.getUserInfo().getUid();
            String sn = mLoginSession.getDeviceInfo().getSn();
            TransferHistoryDao.clear(uid, sn);
            BackupFileDao.clearBackupFile(uid, sn);
            WechatBackupDao.clear(uid, sn);
            SafeBoxTransferDao.clear(uid, sn);
        }

        int tipInfo = isDevUnbind ? R.string.tip_device_is_unbind : R.string.tip_user_been_delete;
        if (lenovoDialog != null && lenovoDialog.getDialog().isShowing()) {
            lenovoDialog.dismiss();
        }
        // Back press and outside touch are disabled, so the confirm button is the only way out of
        // this state.
        lenovoDialog = new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(tipInfo)
                .neutral(R.string.confirm)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        gotoDeviceActivity(false);
                    }
                }).show();
    }

    private void checkDiskDormantStatus(boolean isDormant) {
        // The dialog text depends on sleep or wake. Confirming after a sleep event resets the
        // service user and opens DiskAwakenActivity. Confirming after a wake event opens
        // MainActivity.
        FL.d(TAG, "dormant status change , disk dormant status is " + isDormant);
        int tipInfo = isDormant ? R.string.tip_disk_is_dormant : R.string.tip_disk_is_awake;
        if (lenovoDialog != null && lenovoDialog.getDialog().isShowing()) {
            lenovoDialog.dismiss();
        }
        lenovoDialog = new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(tipInfo)
                .neutral(R.string.confirm)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        if (isDormant) {
                            OneSpaceService service = MyApplication.getService();
                            if (service != null) {
                                service.changeUser();
                            }
                            // The current DeviceInfo is passed under the "device" extra. This path
                            // expects mLoginSession to be set, which onResume does.
                            DeviceInfo deviceInfo = mLoginSession.getDeviceInfo();
                            Intent intent = new Intent(BaseActivity.this, DiskAwakenActivity.class);
                            intent.putExtra("device", deviceInfo);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(BaseActivity.this, MainActivity.class);
                            startActivity(intent);
                        }
                    }
                }).show();
    }

    /**
     * 升级完成后重启盘提示
     */
    private void showRebootDialog() {
        // Nothing is shown without a session and user info.
        if (mLoginSession != null && mLoginSession.getUserInfo() != null) {
            int tipInfo = R.string.tip_update_succ_info;
            if (mLoginSession.isAdmin()) { // 用户为管理员用户
                // For admins, the power request is sent while the dialog is being built, before
                // the user confirms. Non-admins only get a different message.
                new OneOSPowerAPI(mLoginSession).power(false);
            } else {
                tipInfo = R.string.tip_update_succ_info_not_admin;
            }
            if (lenovoDialog != null && lenovoDialog.getDialog().isShowing()) {
                lenovoDialog.dismiss();
            }
            lenovoDialog = new LenovoDialog.Builder(this)
                    .title(R.string.tip_update_succ)
                    .content(tipInfo)
                    .contentGravity(DialogGravity.CENTER)
                    .neutral(R.string.confirm)
                    .setTouchCancelable(false)
                    .setCancelable(false)
                    .onNeutral(new LenovoDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(LenovoDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            // Confirming logs out before returning to the device list with the
                            // stack cleared.
                            LoginManage.getInstance().logout();
                            gotoDeviceActivity(false);
                        }
                    }).show();
        }
    }

    private void showUpgradeDialog() {
    }

    public void setNeedAddMsgListener(boolean need) {
        // Takes effect on the next addMsgListener call. A listener already registered stays until
        // onPause removes it.
        needAddMsgListener = need;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results of the scan started by gotoQrActivity are handled. A "code"
        // extra starts the auth flow; otherwise isBindDevice picks bind with "sn" or join with
        // "inviteCode".
        if (requestCode == 666 && resultCode == RESULT_OK) {
            if (data.hasExtra("code")) {
                String code = data.getStringExtra("code");
                getAuthInfo(code);
            } else {
                isBindDevice = data.getBooleanExtra("isBindDevice", true);
                if (isBindDevice) {
                    // Kept in fields because the dialog callbacks read these values later.
                    sn = data.getStringExtra("sn");
                    showBindDialog();
                } else {
                    inviteCode = data.getStringExtra("inviteCode");
                    showJoinDialog();
                }
            }

        }
    }

    private void getAuthInfo(String code) {
        // Looks up which user the scanned code belongs to. On success it asks for confirmation; on
        // failure it toasts the server message mapped through HttpErrorNo.
        final OneServerAuthInfoAPI api = new OneServerAuthInfoAPI(mLoginSession.getSession(), code);
        api.setOnGetCodeInfoListener(new OneServerAuthInfoAPI.OnGetCodeInfoListener() {
            @Override
            public void onSuccess(String apiName, String userName) {
                showAuthDialog(userName, code);
            }

            @Override
            public void onFailure(String apiName, int sdkErrCode, String errDesc) {
                ToastHelper.showToast(HttpErrorNo.getServerMsg(sdkErrCode, errDesc));
            }
        });
        api.getCodeInfo();
    }

    private void showAuthDialog(String userName, String code) {
        // Sends state 2 for the code as soon as the dialog opens. Confirming calls doAuth;
        // cancelling sends state -1.
        genAuth(code, 2);
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .setTouchCancelable(false)
                .content(String.format(getString(R.string.setting_auth_others_login), userName))
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        doAuth(code);
                    }

                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        genAuth(code, -1);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void doAuth(String code) {
        String sn = mLoginSession.getDeviceInfo().getSn();
        String lanIp = mLoginSession.getDeviceInfo().getLanIp();
        // The permit request needs the session, the current device's serial and LAN IP, and the
        // scanned code. Loading starts in onStart and is cleared on both success and failure.
        OneServerPermitAPI api = new OneServerPermitAPI(mLoginSession.getSession(), sn, code, lanIp);
        api.setRequestListener(new OneServerPermitAPI.OnRequestListener() {
            @Override
            public void onStart(String apiName) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String apiName) {
                dismissLoading();
                ToastHelper.showToast(R.string.tip_auth_login_success);
            }

            @Override
            public void onFailure(String apiName, int sdkErrCode, String errDesc) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getServerMsg(sdkErrCode, errDesc));
            }
        });
        api.auth();
    }

    private void genAuth(String code, int state) {
        // The update is sent with no listener, so its outcome is not checked.
        OSUpdateCodeAPI api = new OSUpdateCodeAPI(mLoginSession.getSession(), code, state);
        api.update();
    }

    /**
     * Serial from the latest bind scan. It stays set across later scans until overwritten.
     */
    private String sn;

    private void showBindDialog() {
        // With no serial but a stored invite code, a toast is shown and binding is refused.
        // Confirming the dialog binds using the app name string.
        if (EmptyUtils.isEmpty(sn) && !EmptyUtils.isEmpty(inviteCode)) {
            ToastHelper.showToast(R.string.tip_device_bind_other);
            return;
        }
        new LenovoDialog.Builder(this)
                .title(getString(R.string.sure_bind_device))
                .positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
                doBind(sn, BaseActivity.this.getResources().getString(R.string.app_name));
            }
        }).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).setCancelable(false).setTouchCancelable(false).show();

    }

    /**
     * Invite code from the latest join scan. It also affects the check in showBindDialog.
     */
    private String inviteCode;

    private void showJoinDialog() {
        // An empty code, or one containing "?sig=", is rejected with a toast before the confirm
        // dialog. Confirming calls doJoin.
        if (EmptyUtils.isEmpty(inviteCode)) {
            ToastHelper.showToast("邀请码无效");
            return;
        }
        Log.d(TAG, "showJoinDialog: invite code is " + inviteCode);
        if (inviteCode.contains("?sig=")) {
            ToastHelper.showToast("仅支持扫描设备二维码");
            return;
        }
        new LenovoDialog.Builder(this).title("确认加入数据守护者")
                .positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
                doJoin();
            }
        }).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).setCancelable(false).setTouchCancelable(false).show();

    }

    private void doJoin() {
        // Checked again because doJoin reads the field when it runs, not when the dialog was
        // built.
        if (EmptyUtils.isEmpty(inviteCode)) {
            ToastHelper.showToast("邀请码无效");
            return;
        }
        showLoading(R.string.pre_loading_bind);

        // Joining and binding use the access token from the OneServer user info, not the device
        // session used by the auth flow.
        String accessToken = LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
        OneServerCodeJoinAPI api = new OneServerCodeJoinAPI(accessToken, inviteCode);
        api.setJoinListener(new OneServerCodeJoinAPI.OnJoinListener() {
            @Override
            public void onStart(String s) {
                showLoading(R.string.pre_loading_bind);
            }

            @Override
            public void onSuccess(String s) {
                dismissLoading();
                ToastHelper.showToast(getString(R.string.pre_bind_success));
                // On success the stack is cleared to the device list, where the newly joined
                // device can be chosen.
                gotoDeviceActivity(false);
            }

            @Override
            public void onFailure(String s, int i, String s1) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getServerMsg(i, s1));
            }
        });
        api.join();
    }

    private void doBind(String sn, String appName) {
        // Loading is shown before the request and again in onStart. Both outcomes dismiss it.
        showLoading(R.string.pre_loading_bind);

        String accessToken = LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
        OneServerBindAPI api = new OneServerBindAPI(accessToken, sn, appName);
        api.setOnBindListener(new OneServerBindAPI.OnBindListener() {
            @Override
            public void onStart(String apiName) {
                showLoading(R.string.pre_loading_bind);
            }

            @Override
            public void onSuccess(String apiName) {
                dismissLoading();
                ToastHelper.showToast(getString(R.string.pre_bind_success));
                gotoDeviceActivity(false);
            }

            @Override
            public void onFailure(String apiName, int sdkErrCode, String errDesc) {
                dismissLoading();
                // A refused bind gets a dismissible explanation dialog. Every other error code is
                // shown as a toast.
                if (sdkErrCode == HttpErrorNo.ERR_ONESERVER_BIND_REFUSED) {
                    new LenovoDialog.Builder(BaseActivity.this)
                            .setCancelable(true)
                            .title(R.string.tips)
                            .content(R.string.tips_bind_refused)
                            .neutral(R.string.know)
                            .onNeutral(new LenovoDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    ToastHelper.showToast(HttpErrorNo.getServerMsg(sdkErrCode, errDesc));
                }
            }
        });
        api.bind();
    }


    protected void checkStoragePermission(LocalFileType type, String dirPath) {
        // Requests both read and write storage. If any is denied, a dialog offers the app's system
        // settings page. If all are granted, an upload screen opens for the requested type.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (!report.areAllPermissionsGranted()) {
                            new LenovoDialog.Builder(BaseActivity.this)
                                    .title(R.string.permission_denied)
                                    .content(R.string.permission_denied_storage)
                                    .positive(R.string.settings)
                                    .onPositive(new LenovoDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                            Utils.gotoAppDetailsSettings(BaseActivity.this);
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
                            Intent intent = new Intent();
                            // VIDEO, AUDIO, DOC and PRIVATE open UploadFileActivity, and PICTURE
                            // opens UploadPhotoActivity. Both receive "fileType" and "dirPath"
                            // extras.
                            if (type == LocalFileType.VIDEO ||
                                    type == LocalFileType.AUDIO ||
                                    type == LocalFileType.DOC ||
                                    type == LocalFileType.PRIVATE) {
                                intent = new Intent(BaseActivity.this, UploadFileActivity.class);
                            } else if (type == LocalFileType.PICTURE) {
                                intent = new Intent(BaseActivity.this, UploadPhotoActivity.class);
                            }
                            intent.putExtra("fileType", type);
                            intent.putExtra("dirPath", dirPath);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                   PermissionToken token) {
                        // Continues the request without a custom rationale, so the system prompt
                        // is shown again.
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }

    /**
     * 是否显示设备下线弹窗
     */
    private boolean isShowDialog = false;
    /**
     * Set to true by the delayed recheck. It is reset when the device is found again or when the
     * offline dialog is shown.
     */
    private boolean isRestart = false;

    public void checkDeviceStatus() {
        // Returns at once unless CMAPI's base info status equals 3, or when there is no login
        // session.
        if (CMAPI.getInstance().getBaseInfo().getStatus() != 3) {
            return;
        }
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) {
            return;
        }
        List<Device> list = CMAPI.getInstance().getDevices();
        // Expects the session to have device info, since its domain is what is looked for in
        // CMAPI's device list.
        String domain = loginSession.getDeviceInfo().getDomain();
        Log.d(TAG, "checkDeviceStatus: domain " + domain);
        boolean isExit = false;
        // Finding the domain also clears isRestart, so a device that reappears cancels any pending
        // offline verdict.
        for (Device device : list) {
            if (device.getDomain().equals(domain)) {
                isExit = true;
                isRestart = false;
                break;
            }
        }
        // An empty device list is treated as unknown rather than offline, and nothing happens.
        if (!isExit && !EmptyUtils.isEmpty(list)) {
            // A dialog already on screen blocks another one until its dismiss listener clears the
            // flag.
            if (isShowDialog) {
                return;
            }
            // 首次发现设备不在列表中时延迟后再检查一次
            if (!isRestart) {
                // The first miss only schedules a recheck after 15 seconds. For example, a device
                // change at time 0 checks at 5 s; if the device is missing, it checks again at 20
                // s, and only that second miss can show the dialog.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isRestart = true;
                        checkDeviceStatus();
                    }
                }, 15000);
                return;
            }
            // The delayed recheck can run after this screen is destroyed or sent to the
            // background, so the dialog is then skipped.
            if (isDestroyed()) {
                return;
            }
            if (!ActivityCollector.isForeground(this)) {
                return;
            }
            // Reset so the next time the device disappears, it again gets a delayed recheck first.
            isRestart = false;
            new LenovoDialog.Builder(this).title(R.string.device_status_offline)
                    .content(R.string.device_offline_desc).neutral(R.string.confirm).setCancelable(false)
                    .setTouchCancelable(false).onNeutral(new LenovoDialog.SingleButtonCallback() {
                @Override
                public void onClick(LenovoDialog dialog, DialogAction which) {
                    dialog.dismiss();
                    gotoDeviceActivity(false);
                }
            }).dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowDialog = false;
                }
            }).show();
            // Set after show so the dialog already exists before later checks see the flag.
            isShowDialog = true;
        }
    }

    /**
     * Subscribed in onResume on most screens. Each CMAPI device change schedules checkDeviceStatus
     * 5 seconds later, so several changes in a row schedule several checks.
     */
    public EventObserver observer = new EventObserver() {
        @Override
        public void onDeviceChanged() {
            Log.d(TAG, "======================onDeviceChanged=======================");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkDeviceStatus();
                }
            }, 5000);
            Log.d(TAG, "======================onDeviceChanged=======================");

        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false here marks the touch as unhandled, and no child view receives it.
        if (isShowTipWindow) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }
}
