/*
 * Runs the device management screen for the device in the current login session. The title bar
 * shows the device name, its storage usage and a rename icon for admins. Other rows cover device
 * info and state, transfers, upgrade, self-check, power-off, reboot, dormancy, auto power, disk
 * formatting and unbinding. Each resume loads the storage space and the disk group type; a RAID1
 * group starts a background thread that asks the main-thread handler every 5000 ms to poll the
 * RAID build until it reports done or faulty, fails, or the screen pauses. Unbinding or leaving
 * the device clears local transfer and backup records, then reopens the device list and finishes
 * every activity.
 */
package com.lenovo.smartpan.ui.mine.devicemanage;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bosphere.filelogger.FL;
import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogGravity;
import com.eli.midialog.DialogInputType;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.bean.DeviceInfo;
import com.lenovo.smartpan.db.dao.BackupFileDao;
import com.lenovo.smartpan.db.dao.DeviceInfoDao;
import com.lenovo.smartpan.db.dao.SafeBoxTransferDao;
import com.lenovo.smartpan.db.dao.TransferHistoryDao;
import com.lenovo.smartpan.db.dao.WechatBackupDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSSpaceAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSHdGroupAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSMysqlAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSPowerAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSRaidStatAPI;
import com.lenovo.smartpan.model.oneos.bean.HardDiskInfo;
import com.lenovo.smartpan.model.oneos.bean.OneOSHardDisk;
import com.lenovo.smartpan.model.serverapi.OneServerAuthInfoAPI;
import com.lenovo.smartpan.model.serverapi.OneServerDeleteUserAPI;
import com.lenovo.smartpan.model.serverapi.OneServerDeviceNameAPI;
import com.lenovo.smartpan.model.serverapi.OneServerPermitAPI;
import com.lenovo.smartpan.model.serverapi.OneServerUnbindAPI;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.diskformat.DiskInfoActivity;
import com.lenovo.smartpan.ui.diskformat.FormatTipsActivity;
import com.lenovo.smartpan.ui.start.DeviceListActivity;
import com.lenovo.smartpan.utils.ActivityCollector;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;

import net.valnerel.cmapi.CMAPI;

/**
 * onClick dispatches on view id, so each clickable row must have a case in its switch; ids without
 * a case do nothing.
 */
public class DeviceManageActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = DeviceManageActivity.class.getSimpleName();
    /**
     * onActivityResult matches this request code; a RESULT_OK reply under it carries a "code"
     * extra that is sent to getAuthInfo.
     */
    private final static int SCANNIN_GREQUEST_CODE = 666;
    /**
     * UIThread posts this value to handler, and handler answers it with one raidProgress call.
     */
    private static final int MSG_REFRESH_UI = 10;
    private TitleBackLayout mTitleBackLayout;
    /**
     * mDiskFormatTv holds the disk group label, with the build percentage added during a RAID1
     * build; mRaidTv is the tip shown only while that build is running.
     */
    private TextView mDiskFormatTv, mRaidTv;
    private Button mDiskFormatBtn;
    /**
     * onResume does its refresh work only while this is false.
     */
    private boolean isRequestCode = false;
    /**
     * The polling thread, or null when none runs; stopRefreshUIThread nulls it so the next start
     * builds a new thread.
     */
    private UIThread mThread = null;
    /**
     * True between onResume and onPause.
     */
    private boolean mIsForeground = false;
    /**
     * Only getSataSpace retries go through this handler, and onDestroy clears it; the other
     * delayed tasks in this class each post to their own new Handler.
     */
    private final Handler mHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is read before initViews because initViews and initTitleData both
        // dereference it.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        setContentView(R.layout.activity_setting_device_manage);
        initViews();
    }

    @Override
    public void finish() {
        super.finish();
        // The slide animation is set in finish, so it applies to every way out: the title back
        // button, gotoDeviceView and the system finish path.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsForeground = true;
        // The session is read again on each resume so the admin icon and both queries use whatever
        // session is current.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (isRequestCode == false) {
            // While a token refresh is pending, the title and queries wait 2000 ms once;
            // getSataSpace then retries on its own if the refresh is still pending.
            if (isNeedRefreshToken()) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mLoginSession = LoginManage.getInstance().getLoginSession();
                        // The rename icon is visible only to admins; its click listener checks
                        // login and admin again before opening the dialog.
                        if (mLoginSession.isAdmin()) {
                            mTitleBackLayout.setVipIconVisible(true);
                        } else {
                            mTitleBackLayout.setVipIconVisible(false);
                        }

                        getSataSpace();
                        checkDiskStatus();
                    }
                }, 2000);
            } else {
                if (mLoginSession.isAdmin()) {
                    mTitleBackLayout.setVipIconVisible(true);
                } else {
                    mTitleBackLayout.setVipIconVisible(false);
                }

                getSataSpace();
                checkDiskStatus();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsForeground = false;
        // Leaving the foreground stops polling, and mIsForeground false keeps a late
        // checkDiskStatus reply from starting a new poller.
        stopRefreshUIThread();
    }

    @Override
    protected void onDestroy() {
        // Pending getSataSpace retries are removed here so they cannot run after the activity is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initViews() {
        initTitleLayout();
        initTitleData();

        Button transferManage = $(R.id.btn_device_trans, this);
        Button deviceInfo = $(R.id.device_info, this);
        Button deviceState = $(R.id.device_state, this);
        Button powerManage = $(R.id.btn_device_power, this);
        Button reboot = $(R.id.device_reboot, this);
        Button dormant = $(R.id.device_dormant, this);
        Button autoPower = $(R.id.device_auto_power, this);
        Button deviceUpgrade = $(R.id.btn_device_upgrade, this);
        Button stystemCheck = $(R.id.btn_self_checking, this);
        TextView unbind = $(R.id.layout_unbind, this);
        mDiskFormatTv = $(R.id.tv_disk_format_type, this);
        mDiskFormatBtn = $(R.id.btn_format_manage);
        mRaidTv = $(R.id.tip_raid_build);

        LinearLayout dormantLayout = $(R.id.device_layout_dormant);
        LinearLayout autoPowerLayout = $(R.id.device_layout_auto_power);

        // verno must be a decimal integer string or parseInt throws. The dormant row shows only
        // for versions at or above 5020703, and the auto-power row only for the "L-SSC101" model
        // string. With no session or device info, both rows keep their layout visibility.
        if (mLoginSession != null && mLoginSession.getDeviceInfo() != null) {
            String verno = mLoginSession.getDeviceInfo().getVerno();
            int versionNo = Integer.parseInt(verno);
            String model = mLoginSession.getDeviceInfo().getModel();

            if (versionNo >= 5020703) {
                dormantLayout.setVisibility(View.VISIBLE);
            } else {
                dormantLayout.setVisibility(View.GONE);
            }

            if (model.equalsIgnoreCase("L-SSC101")) {
                autoPowerLayout.setVisibility(View.VISIBLE);
            } else {
                autoPowerLayout.setVisibility(View.GONE);
            }
        }
    }

    private void initTitleLayout() {
        mTitleBackLayout = $(R.id.layout_title);
        mTitleBackLayout.setNameSize(Utils.dipToPx(16));
        mTitleBackLayout.setTitle(R.string.tool_device_manage);
        mTitleBackLayout.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mRootView = mTitleBackLayout;
        mTitleBackLayout.setContentLayoutVisible(true);
        mTitleBackLayout.setLeftTextVisible(false);
        mTitleBackLayout.setVipIcon(R.drawable.file_edit_icon_rename);
        mTitleBackLayout.addVipIconListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click does nothing unless the user is logged in and admin, so the dialog
                // cannot open from a stale visible icon.
                if (LoginManage.getInstance().isLogin() && mLoginSession.isAdmin()) {
                    showModifyNameDialog();
                }
            }
        });
    }

    private void initTitleData() {
        // mLoginSession must be non-null here; the avatar drawable is picked by the same model
        // string test used elsewhere in this class.
        DeviceInfo deviceInfo = mLoginSession.getDeviceInfo();
        if (deviceInfo != null) {
            mTitleBackLayout.setNameTvRes(deviceInfo.getName());

            String accessDevice = deviceInfo.getModel();
            if (accessDevice.equalsIgnoreCase("L-SSC101")) {
                mTitleBackLayout.setUserPhoto(false, R.drawable.icon_device_title_a1);
            } else {
                mTitleBackLayout.setUserPhoto(false, R.drawable.icon_device_title);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Power, reboot, auto power and dormancy need login plus admin and otherwise show the
        // admin dialog; transfer, info and unbind need only login and toast through isLogin(true);
        // upgrade needs neither.
        switch (v.getId()) {
            case R.id.btn_device_power:
                if (!LoginManage.getInstance().isLogin() || !mLoginSession.isAdmin()) {
                    showAdminDialog();
                } else {
                    showPowerDialog(true);
                }
                break;
            case R.id.btn_device_trans:
                if (isLogin(true)) {
                    gotoDeviceActivity(true);
                }
                break;
            case R.id.btn_device_upgrade:
                startActivity(new Intent(DeviceManageActivity.this, SysUpdateActivity.class));
                break;
            case R.id.btn_self_checking:
                // The device info null check sits in the admin condition, so parseInt runs only
                // when device info exists; versions below 5020106 get an upgrade toast.
                if (!LoginManage.getInstance().isLogin() || !mLoginSession.isAdmin()
                        || mLoginSession.getDeviceInfo() == null) {
                    showAdminDialog();
                } else {
                    String verno = mLoginSession.getDeviceInfo().getVerno();
                    int versionNo = Integer.parseInt(verno);
                    if (versionNo < 5020106) {
                        ToastHelper.showToast(R.string.please_upgrade_system);
                    } else {
                        startActivity(new Intent(this, SysCheckActivity.class));
                    }
                }
                break;
            case R.id.device_auto_power:
                if (!LoginManage.getInstance().isLogin() || !mLoginSession.isAdmin()) {
                    showAdminDialog();
                } else {
                    startActivity(new Intent(DeviceManageActivity.this, AutoPowerActivity.class));
                }
                break;
            case R.id.device_dormant:
                if (!LoginManage.getInstance().isLogin() || !mLoginSession.isAdmin()) {
                    showAdminDialog();
                } else {
                    startActivity(new Intent(DeviceManageActivity.this, DiskDormantActivity.class));
                }
                break;
            case R.id.device_info:
                if (isLogin(true)) {
                    startActivity(new Intent(DeviceManageActivity.this, DeviceInfoActivity.class));
                }
                break;
            case R.id.device_reboot:
                if (!LoginManage.getInstance().isLogin() || !mLoginSession.isAdmin()) {
                    showAdminDialog();
                } else {
                    showPowerDialog(false);
                }
                break;
            case R.id.device_state:
                // Only login is checked here; a logged-out click does nothing, with no toast, and
                // device info is read without a null test.
                if (LoginManage.getInstance().isLogin()) {
                    String verno = mLoginSession.getDeviceInfo().getVerno();
                    int versionNo = Integer.parseInt(verno);
                    if (versionNo < 5030002) {
                        ToastHelper.showToast(R.string.please_upgrade_system);
                    } else {
                        startActivity(new Intent(DeviceManageActivity.this, DeviceStateActivity.class));
                    }
                }
                break;
            case R.id.layout_unbind:
                if (isLogin(true)) {
                    showUnbindDialog();
                }
                break;
            case R.id.tv_disk_format_type:
                // Admins go to one of two screens by model: the "L-SSC101" model opens format tips
                // with needFinish false, and any other opens disk info with isInit false.
                if (mLoginSession.isAdmin()) {

                    Log.d(TAG, "onClick: device info is " + mLoginSession.getDeviceInfo().toString());

                    if (mLoginSession.getDeviceInfo().getModel().equalsIgnoreCase("L-SSC101")) {
                        Intent intent = new Intent(this, FormatTipsActivity.class);
                        intent.putExtra("needFinish", false);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, DiskInfoActivity.class);
                        intent.putExtra("isInit", false);
                        startActivity(intent);
                    }
                } else {
                    showAdminDialog();
                }
                break;
        }
    }

    private void checkDiskStatus() {
        // This local session shadows the field and is read fresh from LoginManage; its device info
        // must be non-null.
        LoginSession mLoginSession = LoginManage.getInstance().getLoginSession();
        // For the "L-SSC101" model only the button label changes and no disk group query is sent.
        if (mLoginSession.getDeviceInfo().getModel().equalsIgnoreCase("L-SSC101")) {
            mDiskFormatBtn.setText(R.string.txt_disk_storage_manage_a1);
        } else {
            mDiskFormatBtn.setText(R.string.txt_disk_storage_manage);
            OneOSHdGroupAPI api = new OneOSHdGroupAPI(mLoginSession);
            api.setListener(new OneOSHdGroupAPI.OnGroupInfoListener() {
                @Override
                public void onStart(String s) {

                }

                @Override
                public void onSuccess(String s, boolean b, String diskRepairType, int groupOne, int groupTwo, int groupThree, String o1, ArrayList<HardDiskInfo> o2, ArrayList<String> o3, boolean o4, String o5) {
                    // The type is upper-cased before comparing, so "raid1" and "RAID1" both select
                    // the RAID1 label and start polling. Any other value, such as "RAID0", is
                    // shown raw through the group model format string.
                    if (diskRepairType.toUpperCase().equals("LVM")) {
                        mDiskFormatTv.setText(R.string.txt_disk_format_lvm);
                    } else if (diskRepairType.toUpperCase().equals("RAID1")) {
                        mDiskFormatTv.setText(R.string.txt_disk_format_raid1);
                        // The reply can arrive after onPause, so polling starts only while in the
                        // foreground.
                        if (mIsForeground) {
                            startRefreshUIThread();
                        }
                    } else {
                        mDiskFormatTv.setText(String.format(getString(R.string.txt_disk_group_model_format), diskRepairType));
                    }
                }

                @Override
                public void onFailure(String s, int i, String errorMsg) {
                    FL.d(TAG, "onFailure: error Msg is " + errorMsg);
                }
            });
            api.getInfo();
        }
    }

    private void getSataSpace() {
        // While a token refresh is pending the query is retried every 2000 ms, with no limit on
        // the number of tries, until the screen is destroyed.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    getSataSpace();
                }
            }, 2000);
        } else {
            final OneOSSpaceAPI mSpaceAPI = new OneOSSpaceAPI(mLoginSession);
            mSpaceAPI.setOnSpaceListener(new OneOSSpaceAPI.OnSpaceListener() {
                @Override
                public void onStart(String apiName) {

                }

                @Override
                public void onSuccess(String apiName, boolean rtoken, OneOSHardDisk privateSpace, OneOSHardDisk publicSpace) {
                    // Usage sums the private and public spaces; both objects must be non-null.
                    long total = privateSpace.getTotal() + publicSpace.getTotal();
                    long used = privateSpace.getUsed() + publicSpace.getUsed();
                    String totalStr = Utils.formatSize(total);
                    int progress = 0;
                    // A zero total shows the error tip and zero progress, which also avoids
                    // dividing by zero below.
                    if (total == 0) {
                        String tip = getString(R.string.tip_get_error);
                        mTitleBackLayout.setSpaceTvRes(tip);
                        progress = 0;
                    } else {
                        // Integer percentage, raised to at least 1 when anything is reported: used
                        // 3 of total 500 gives 300/500 = 0, which becomes 1; used 250 of 500 gives
                        // 50.
                        progress = (int) (used * 100 / total);
                        if (progress < 1) {
                            progress = 1;
                        }
                        mTitleBackLayout.setSpaceTvRes(Utils.formatSize(used) + " / " + totalStr);
                    }
                    mTitleBackLayout.setProgress(progress);
                }

                @Override
                public void onFailure(String apiName, int error, String errorMsg) {
                    Log.e(TAG, "Query Server Disk Size Failure, errorMsg = " + errorMsg);
                }
            });
            mSpaceAPI.query(true);
        }
    }

    private void showModifyNameDialog() {
        // The dialog field allows 30 characters, but the callback rejects names over 14 with a
        // toast. It returns before dismiss, so the dialog stays open for another try. An unchanged
        // name closes the dialog without a request, and an empty name is sent as it is.
        String oldName = mLoginSession.getDeviceInfo().getName();
        new LenovoDialog.Builder(this).title(R.string.setting_modify_device_name).
                inputMaxLength(30).positive(R.string.confirm).negative(R.string.cancel).
                onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).
                input(getString(R.string.please_input_device_name), oldName, false, new LenovoDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                        final String newName = input.toString();
                        if (newName.length() > 14) {
                            ToastHelper.showToast(R.string.tip_device_name_too_long);
                            return;
                        }
                        if (!newName.equals(oldName)) {
                            setDeviceName(newName);
                        }
                        dialog.dismiss();
                    }
                }).show();
    }

    private void setDeviceName(final String deviceName) {
        // The request uses the server user's access token and the device serial number from the
        // current session.
        String accessToken = LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
        String sn = LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn();
        OneServerDeviceNameAPI mNameAPI = new OneServerDeviceNameAPI(accessToken, sn, deviceName);
        mNameAPI.setSetNameListener(new OneServerDeviceNameAPI.OnSetNameListener() {
            @Override
            public void onStart(String apiName) {
            }

            @Override
            public void onSuccess(String apiName) {
                ToastHelper.showToast(getString(R.string.modify_succeed));
                mTitleBackLayout.setNameTvRes(deviceName);
                DeviceInfo info = LoginManage.getInstance().getLoginSession().getDeviceInfo();
                info.setName(deviceName);
                DeviceInfoDao.update(info);
            }

            @Override
            public void onFailure(String apiName, int error, String errorMsg) {
                // A failure hides any loading dialog and toasts the device error message for the
                // code.
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(error, errorMsg));
            }
        });
        mNameAPI.setDeviceName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCANNIN_GREQUEST_CODE:
                // A RESULT_OK reply must carry non-null data with extras and a non-null "code"
                // string; an empty code is ignored.
                if (resultCode == RESULT_OK) {
                    Bundle searchBundle = data.getExtras();
                    Log.d(TAG, "run: result= " + searchBundle.getString("code"));
                    if (!searchBundle.getString("code").isEmpty())
                        getAuthInfo(searchBundle.getString("code"));
                }
                break;
        }
    }

    private void getAuthInfo(final String code) {
        // The code is looked up with the device session, and the result string is used as the user
        // name in the confirmation dialog.
        OneServerAuthInfoAPI mInfoAPI = new OneServerAuthInfoAPI(mLoginSession.getSession(), code);
        mInfoAPI.setOnGetCodeInfoListener(new OneServerAuthInfoAPI.OnGetCodeInfoListener() {
            @Override
            public void onSuccess(String apiName, String result) {
                showAuthDialog(result, code);
            }

            @Override
            public void onFailure(String apiName, int error, String errorMsg) {
                ToastHelper.showToast(HttpErrorNo.getServerMsg(error, errorMsg));
            }
        });
        mInfoAPI.getCodeInfo();
    }

    private void showAuthDialog(String userName, final String code) {
        // Touching outside cannot cancel the dialog, so it closes only through a button, and only
        // confirm calls doAuth.
        new LenovoDialog.Builder(this).title(R.string.tips)
                .setTouchCancelable(false)
                .content(String.format(getString(R.string.setting_auth_others_login), userName))
                .positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        doAuth(code);
                    }
                }).negative(R.string.cancel).
                onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void doAuth(String code) {
        // The permit request carries the session, the device serial, the scanned code and the
        // device LAN IP.
        String sn = mLoginSession.getDeviceInfo().getSn();
        String lanIp = mLoginSession.getDeviceInfo().getLanIp();
        OneServerPermitAPI mPermitAPI = new OneServerPermitAPI(mLoginSession.getSession(), sn, code, lanIp);
        mPermitAPI.setRequestListener(new OneServerPermitAPI.OnRequestListener() {
            @Override
            public void onStart(String apiName) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String apiName) {
                // On success the loading dialog stays up for another 2000 ms, while a failure
                // closes it at once.
                refreshListDelayed();
                ToastHelper.showToast(R.string.tip_auth_login_success);
            }

            @Override
            public void onFailure(String apiName, int error, String errorMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getServerMsg(error, errorMsg));
            }
        });
        mPermitAPI.auth();
    }

    private void refreshListDelayed() {
        // Only dismisses the loading dialog, 2000 ms after the call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
            }
        }, 2000);
    }

    private void showAdminDialog() {
        new LenovoDialog.Builder(this).title(R.string.tips)
                .content(R.string.please_login_lenovo_with_admin)
                .neutral(R.string.confirm).onNeutral(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Returns the LoginManage login state; needToast controls whether a false result also toasts
     * the login prompt.
     */
    private boolean isLogin(boolean needToast) {
        if (LoginManage.getInstance().isLogin()) {
            return true;
        }
        if (needToast) {
            ToastHelper.showToast(R.string.please_login_lenovo);
        }
        return false;
    }

    private void showUnbindDialog() {
        // Admins get the unbind text and others the leave text. The user must type back the exact
        // hint string (case-sensitive equals) before anything is sent.
        boolean adminMode = mLoginSession.isAdmin();
        int content;
        int unbindInputText;
        if (adminMode) {
            content = R.string.tip_admin_unbind;
            unbindInputText = R.string.hint_admin_unbind;
        } else {
            content = R.string.tip_not_admin_unbind;
            unbindInputText = R.string.hint_not_admin_unbind;
        }
        final int unbindInputTextFinal = unbindInputText;
        new LenovoDialog.Builder(this).title(R.string.sure_unbind_device).
                prompt(content).promptGravity(DialogGravity.LEFT).positive(R.string.confirm).
                negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).
                inputType(DialogInputType.NORMAL).input(getResources().getString(unbindInputText), "", false,
                new LenovoDialog.InputCallback() {
                    @Override
                    public void onInput(LenovoDialog dialog, CharSequence input) {
                        // The dialog closes before the input is checked, so a wrong entry shows a
                        // toast and the dialog must be opened again.
                        dialog.dismiss();
                        String content = input.toString();
                        String unbind = getResources().getString(unbindInputTextFinal);
                        if (content.equals(unbind)) {
                            OneSpaceService service = MyApplication.getService();
                            if (service != null) {
                                // changeUser runs only when the application service exists, before
                                // either request is sent.
                                service.changeUser();
                            }
                            // Admin status is read again at confirm time: admins unbind the
                            // device, and others send a request that removes only their own user.
                            if (mLoginSession.isAdmin()) {
                                unbind();
                            } else {
                                deleteUser();
                            }
                        } else {
                            ToastHelper.showToast(R.string.error_input);
                        }
                    }
                }).show();
    }

    private void unbind() {
        // The loading dialog stays up for the whole exchange, including the 5000 ms delay after
        // success.
        showLoading(R.string.loading_unbound, false);
        final LoginManage loginManager = LoginManage.getInstance();
        String sn = loginManager.getLoginSession().getDeviceInfo().getSn();
        String session = loginManager.getLoginSession().getSession();
        OneServerUnbindAPI api = new OneServerUnbindAPI(session, sn);
        api.setUnbindListener(new OneServerUnbindAPI.OnUnbindListener() {
            @Override
            public void onStart(String apiName) {
            }

            @Override
            public void onSuccess(String apiName) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OneSpaceService service = MyApplication.getService();
                        // Session values are read again inside the delayed task, so the session
                        // and MyApplication.getService() must still be non-null after 5000 ms. The
                        // uid and serial are taken before notifyUserLogout.
                        int myUid = loginManager.getLoginSession().getUserInfo().getUid();
                        String sn = loginManager.getLoginSession().getDeviceInfo().getSn();
                        // These four record stores are cleared for this user and device pair only;
                        // records for other users or devices stay.
                        TransferHistoryDao.clear(myUid, sn);
                        BackupFileDao.clearBackupFile(myUid, sn);
                        WechatBackupDao.clear(myUid, sn);
                        SafeBoxTransferDao.clear(myUid, sn);
                        service.notifyUserLogout();
                        dismissLoading();
                        ToastHelper.showToast(R.string.unbind_device_success);
                        boolean isA1 = "L-SSC101".equalsIgnoreCase(LoginManage.getInstance().getLoginSession().getDeviceInfo().getModel());
                        Intent intent = new Intent(DeviceManageActivity.this, DeviceListActivity.class);
                        // CLEAR_TOP reopens the device list, and ActivityCollector.finishAll
                        // closes the rest of the stack, this screen included.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        ActivityCollector.finishAll();
                    }
                }, 5000);
            }

            @Override
            public void onFailure(String apiName, int error, String errorMsg) {
                dismissLoading();
                ToastHelper.showToast(R.string.unbind_device_failed);
            }
        });
        api.unbind();
    }

    private void deleteUser() {
        showLoading(R.string.loading_unbound, false);
        final LoginManage loginManager = LoginManage.getInstance();
        String session = loginManager.getLoginSession().getSession();
        String deviceSn = loginManager.getLoginSession().getDeviceInfo().getSn();
        // Two different user ids are in play: the request carries the server user's string uid,
        // while the local records below are keyed by the session user's int uid.
        String userUid = loginManager.getOneServerUserInfo().getUid();
        String userName = loginManager.getLoginSession().getUserInfo().getName();
        OneServerDeleteUserAPI api = new OneServerDeleteUserAPI(session, deviceSn, userUid, userName);
        api.setDeleteUserListener(new OneServerDeleteUserAPI.OnDeleteUserListener() {
            @Override
            public void onStart(String apiName) {
            }

            @Override
            public void onSuccess(String apiName) {
                // Same teardown as unbind after 5000 ms: clear local records, notify logout,
                // reopen the device list, finish all activities.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OneSpaceService service = MyApplication.getService();
                        int myUid = loginManager.getLoginSession().getUserInfo().getUid();
                        String sn = loginManager.getLoginSession().getDeviceInfo().getSn();
                        TransferHistoryDao.clear(myUid, sn);
                        BackupFileDao.clearBackupFile(myUid, sn);
                        WechatBackupDao.clear(myUid, sn);
                        SafeBoxTransferDao.clear(myUid, sn);
                        service.notifyUserLogout();
                        dismissLoading();
                        ToastHelper.showToast(R.string.unbind_device_success);
                        Intent intent = new Intent(DeviceManageActivity.this, DeviceListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        ActivityCollector.finishAll();
                    }
                }, 5000);
            }

            @Override
            public void onFailure(String apiName, int error, String errorMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getServerMsg(error, errorMsg));
            }
        });
        api.deleteUser();
    }


    private void showPowerDialog(final boolean isOff) {
        // isOff true means power-off and false means reboot; it picks only the title, and both
        // share the logout warning text.
        final int contentRes = isOff ? R.string.confirm_power_off_device : R.string.confirm_reboot_device;
        new LenovoDialog.Builder(this).title(contentRes).content(R.string.warning_logout).
                contentGravity(DialogGravity.LEFT).positive(R.string.confirm).
                onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // The CMAPI subscription for observer is dropped before the power request
                        // is sent, whether or not the request later succeeds.
                        CMAPI.getInstance().unsubscribe(observer);
                        doPowerOffOrRebootDevice(isOff);
                    }
                }).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void doPowerOffOrRebootDevice(final boolean isOff) {
        OneOSPowerAPI mPowerAPI = new OneOSPowerAPI(LoginManage.getInstance().getLoginSession());
        mPowerAPI.setOnPowerListener(new OneOSPowerAPI.OnPowerListener() {
            @Override
            public void onStart(String s) {

            }

            @Override
            public void onSuccess(String apiName, boolean isShutDown) {
                int type, progress;
                // The branch follows isShutDown from the reply, not the isOff argument; shutdown
                // passes progress 5 and reboot 40 to showLoading.
                if (isShutDown) {
                    type = R.string.power_off_device;
                    progress = 5;
                } else {
                    type = R.string.rebooting_device;
                    progress = 40;
                }
                showLoading(type, progress, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dismissLoading();
                        if (isShutDown) {
                            ToastHelper.showToast(R.string.success_power_off_device);
                            gotoDeviceView();
                        } else {
                            ToastHelper.showToast(R.string.success_reboot_device);
                            gotoDeviceView();
                        }
                    }
                });
            }

            @Override
            public void onFailure(String s, int error, String errorMsg) {
                // A failure shows the device error message but does not restore the CMAPI
                // subscription removed in showPowerDialog.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(error, errorMsg));
            }
        });
        mPowerAPI.power(isOff);
    }

    private void gotoDeviceView() {
        // Logout is signalled at once, and the move to the device list follows 1500 ms later; the
        // service must be non-null here.
        MyApplication.getService().notifyUserLogout();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any exception in the delayed navigation is printed instead of thrown, so the app
                // keeps running if this step fails.
                try {
                    Intent intent = new Intent(DeviceManageActivity.this, DeviceListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    dismissLoading();
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1500);
    }

    private void deviceSql(final String cmd) {
        OneOSMysqlAPI api = new OneOSMysqlAPI(mLoginSession);
        api.setListener(new OneOSMysqlAPI.OnMysqlListener() {
            @Override
            public void onStart(String apiName) {
                // Only "rebuild" and "status" get a loading message; any other cmd shows none.
                if (cmd.equalsIgnoreCase("rebuild")) {// 重建数据库
                    showLoading(R.string.tip_sql_rebuild, false);
                } else if (cmd.equalsIgnoreCase("status")) {// 获取数据库状态
                    showLoading(R.string.tip_sql_checking, false);
                }
            }

            @Override
            public void onSuccess(String apiName, int status) {
                // Loading closes 350 ms after any success; a normal status toasts after the same
                // delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                    }
                }, 350);

                if (status == 0) {// 数据库正常
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.showToast(R.string.tip_sql_normal);
                        }
                    }, 350);
                } else if (status == 1) {// 重构数据库成功
                    new LenovoDialog.Builder(DeviceManageActivity.this).title(R.string.tip_sql_rebuild_success)
                            .positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            doPowerOffOrRebootDevice(false);
                        }
                    }).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(LenovoDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else if (status != 0) {// 数据库状态异常
                    showRebuildDialog();
                }
            }

            @Override
            public void onFailure(String apiName, int error, String errorMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(error, errorMsg));
            }
        });
        api.action(cmd);
    }

    private void showRebuildDialog() {
        new LenovoDialog.Builder(this).title(R.string.tip_sql_error_info).positive(R.string.confirm).
                onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        deviceSql("rebuild");// 重建数据库
                    }
                }).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void raidProgress() {
        // Runs on the main thread through handler, so the view updates in the callbacks are
        // allowed.
        OneOSRaidStatAPI mRaidStatAPI = new OneOSRaidStatAPI(mLoginSession);
        mRaidStatAPI.setListener(new OneOSRaidStatAPI.OnRaidListener() {
            @Override
            public void onStart(String apiName) {
            }

            @Override
            public void onSuccess(String apiName, String status, float build, float rate, float times, int speed) {
                // "done" or "faulty" ends polling and hides the build tip; any other status keeps
                // polling.
                if (status.equals("done") || status.equals("faulty")) {
                    stopRefreshUIThread();
                    mRaidTv.setVisibility(View.GONE);
                } else {
                    // Shows the float build value as is: build 37.5 gives the RAID1 label followed
                    // by "(37.5%)".
                    mDiskFormatTv.setText(getString(R.string.txt_disk_format_raid1) + "(" + build + "%)");
                    mRaidTv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(String apiName, int error, String errorMsg) {
                // A failed poll stops polling for good; it restarts only when checkDiskStatus
                // reports RAID1 again on a later resume.
                stopRefreshUIThread();
            }
        });
        mRaidStatAPI.getStat();
    }

    private void startRefreshUIThread() {
        // A new thread is made only when none exists or the old one has ended, so two pollers
        // never run at once.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    private void pauseRefreshUIThread() {
        if (mThread != null) {
            // The pause takes effect at the thread's next loop check, after its current 5000 ms
            // sleep.
            mThread.pauseThread();
        }
    }

    private void resumeRefreshUIThread() {
        if (mThread != null) {
            // Clears the pause and wakes the thread if it is waiting in run.
            mThread.resumeThread();
        }
    }

    private void stopRefreshUIThread() {
        if (mThread != null) {
            // After the thread is told to stop, the reference is dropped so the next
            // startRefreshUIThread builds a fresh thread.
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * Posts MSG_REFRESH_UI at once on start and then every 5000 ms until stopped. The network work
     * happens in raidProgress on the main thread, not in this thread.
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        @Override
        public void run() {
            while (!stop) {
                // A paused thread blocks on its own monitor until resumeThread calls notify, then
                // sends its next message.
                if (pause) {
                    try {
                        synchronized (this) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    Message message = new Message();
                    message.what = MSG_REFRESH_UI;
                    handler.sendMessage(message);
                    // An interrupt from stopThread during sleep or wait is caught and printed, and
                    // the loop checks stop again. A message sent just before a stop can still lead
                    // to one more raidProgress call.
                    Thread.sleep(5000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) {
                pause = false;
                notify();
            }
        }

        public void pauseThread() {
            pause = true;
        }

        public void stopThread() {
            stop = true;
            this.interrupt();
        }
    }

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_UI) {
                raidProgress();
            }
            super.handleMessage(msg);
        }
    };
}
