/*
 * Shows details of the device the user is logged into: serial number, account uid, MAC and LAN
 * address, storage usage, disk layout with per-slot disk details, and the product names the server
 * reports. onCreate takes the current LoginSession and finishes if there is none; initViews then
 * binds the views and picks labels by device model. Each onResume starts four separate
 * asynchronous queries (MAC, space, disk group, server device info), and their listeners write
 * results straight into the views. The MAC and device-info callbacks also store results on the
 * session's device info, persist it through DeviceInfoDao and put the session back into
 * LoginManage. Copy buttons put values on the clipboard, and the disk format row opens
 * DiskInfoActivity only for admins.
 */
package com.lenovo.smartpan.ui.mine.devicemanage;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bosphere.filelogger.FL;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.db.dao.DeviceInfoDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSSpaceAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSGetMacAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSHdGroupAPI;
import com.lenovo.smartpan.model.oneos.bean.HardDiskInfo;
import com.lenovo.smartpan.model.oneos.bean.OneOSHardDisk;
import com.lenovo.smartpan.model.serverapi.OneServerDeviceInfoAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.diskformat.DiskInfoActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;

public class DeviceInfoActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "DeviceInfoActivity";
    private TextView mDeviceSnTv;
    private TextView mUidTv;
    private TextView mDeviceMacTv;
    private TextView mLocalIpTv;
    private ClipboardManager myClipboard;
    private TextView mDiskFormatTv;
    private TitleBackLayout mTitleBackLayout;
    private TextView mDeviceMemoryTv;
    private TextView mDiskASpaceTv;
    private TextView mDiskBSpaceTv;
    private TextView mDiskAModeTv;
    private TextView mDiskBModeTv;
    private TextView mDiskASnTv;
    private TextView mDiskBSnTv;
    private TextView mProductTv;
    private TextView mProductNameTv;
    private TextView mDiskDescTv;
    private LoginSession mLoginSession;
    /**
     * Set only by the getMac success callback and null until then; copy_mac puts it on the
     * clipboard as it is.
     */
    private String macInfo;
    /**
     * Set by the same getMac callback; copy_ip skips the copy and the toast while this is empty.
     */
    private String ipInfo;
    /**
     * Holds the delayed getSataSpace retries; onDestroy clears its queue.
     */
    private final Handler mHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_device_info);
        // The session is read once here, and the other methods use this reference, except
        // checkDiskStatus, which reads LoginManage again.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        // Returning before initViews leaves every view field unbound, so no screen content is
        // built without a session.
        if (mLoginSession == null) {
            finish();
            return;
        }
        initViews();
    }

    private void initViews() {
        initTitleLayout();
        mDeviceSnTv = $(R.id.tv_sn_info);
        mUidTv = $(R.id.tv_uid_info);
        mDeviceMacTv = $(R.id.tv_mac_info);
        mLocalIpTv = $(R.id.tv_ip_info);
        // Passing this makes the activity the click listener, so taps on the format row arrive in
        // onClick under tv_disk_format_type.
        mDiskFormatTv = $(R.id.tv_disk_format_type, this);
        mDeviceMemoryTv = $(R.id.tv_memory_info);
        TextView cpuTv = $(R.id.tv_cpu_info);
        cpuTv.setText(getResources().getString(R.string.text_CPU));
        // These copy buttons only need the click listener, so their views are not kept in fields.
        $(R.id.copy_sn, this);
        $(R.id.copy_mac, this);
        $(R.id.copy_uid, this);
        $(R.id.copy_ip, this);
        myClipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
        mDiskASpaceTv = $(R.id.tv_disk_a_space);
        mDiskBSpaceTv = $(R.id.tv_disk_b_space);
        mDiskAModeTv = $(R.id.tv_disk_a_mode);
        mDiskBModeTv = $(R.id.tv_disk_b_mode);
        mDiskASnTv = $(R.id.tv_disk_a_sn);
        mDiskBSnTv = $(R.id.tv_disk_b_sn);
        mProductTv = $(R.id.tv_device_product);
        mProductNameTv = $(R.id.tv_device_product_name);
        mDiskDescTv = $(R.id.tv_disk_b_desc);
        LinearLayout diskInfoLayout = $(R.id.layout_disk_info);
        // The model is compared case-insensitively. L-SSC101 gets the alternate memory and disk
        // text and hides the disk info block. Because this runs only in onCreate, a model later
        // changed by getDeveceInfo does not relabel the screen until it is recreated.
        if (mLoginSession.getDeviceInfo().getModel().equalsIgnoreCase("L-SSC101")) {
            mDeviceMemoryTv.setText(getResources().getString(R.string.text_memory_a1));
            mDiskDescTv.setText(getResources().getString(R.string.disk_info_desc));
            diskInfoLayout.setVisibility(View.GONE);
        } else {
            mDeviceMemoryTv.setText(getResources().getString(R.string.text_memory));
            mDiskDescTv.setText(getResources().getString(R.string.disk_info_b));
            diskInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    /***
     *
     * @method 初始化标题
     */
    private void initTitleLayout() {
        mTitleBackLayout = $(R.id.layout_title);
        mTitleBackLayout.setTitle(R.string.txt_device_info);
        mTitleBackLayout.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTitleBackLayout.setLeftTextVisible(false);
        // mRootView, a BaseActivity field, is set to the title layout.
        mRootView = mTitleBackLayout;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All four queries run again on every resume, so values refresh when the user returns, for
        // example from DiskInfoActivity.
        initData();
        getSataSpace();
        checkDiskStatus();
        getDeveceInfo();
    }

    @Override
    protected void onDestroy() {
        // Removes pending retry runnables so getSataSpace is not posted again after the screen is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        ClipData clipData;
        switch (view.getId()) {
            case R.id.copy_sn:
                String deviceSn = mLoginSession.getDeviceInfo().getSn();
                // A serial starting with "lsb" in any case is copied whole; any other serial
                // copies only its first 8 characters, the same text initData displays, so
                // "ABCDEFGH1234" becomes "ABCDEFGH". Non-lsb serials must be at least 8 characters
                // long for substring(0, 8).
                if (deviceSn.toLowerCase().startsWith("lsb")) {
                    clipData = ClipData.newPlainText("text", deviceSn);
                } else {
                    clipData = ClipData.newPlainText("text", deviceSn.substring(0, 8));
                }
                myClipboard.setPrimaryClip(clipData);
                ToastHelper.showToast(getResources().getString(R.string.txt_device_sn) + getResources().getString(R.string.tip_copy_complete));
                break;

            case R.id.copy_mac:

                clipData = ClipData.newPlainText("text", macInfo);
                myClipboard.setPrimaryClip(clipData);
                ToastHelper.showToast(getResources().getString(R.string.txt_device_mac) + getResources().getString(R.string.tip_copy_complete));
                break;

            case R.id.copy_uid:

                // The uid comes from the server user info, not from the device session.
                String uid = LoginManage.getInstance().getOneServerUserInfo().getUid();
                clipData = ClipData.newPlainText("text", uid);
                myClipboard.setPrimaryClip(clipData);
                ToastHelper.showToast(getResources().getString(R.string.txt_device_uid) + getResources().getString(R.string.tip_copy_complete));
                break;
            case R.id.copy_ip:
                if (!EmptyUtils.isEmpty(ipInfo)){
                    clipData = ClipData.newPlainText("text", ipInfo);
                    myClipboard.setPrimaryClip(clipData);
                    ToastHelper.showToast(getResources().getString(R.string.txt_device_ip) + getResources().getString(R.string.tip_copy_complete));
                }
                break;
            case R.id.tv_disk_format_type:
                // Only admin sessions may open the disk format page; others get a one-button
                // notice instead.
                if (mLoginSession.isAdmin()) {
                    startActivity(new Intent(this, DiskInfoActivity.class));
                } else {
                    showAdminDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * @method  管理员分支处理
     * */
    private void showAdminDialog() {
            // The dialog has a single neutral confirm button, and its callback only dismisses it.
            new LenovoDialog.Builder(this)
                    .title(R.string.tips).content(R.string.please_login_lenovo_with_admin)
                    .neutral(R.string.confirm)
                    .onNeutral(new LenovoDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

    }

    /**
     * 初始化数据
     */
    private void initData() {
        if (mLoginSession == null) {
            finish();
            return;
        }
        String sn = mLoginSession.getDeviceInfo().getSn();
        String uid = LoginManage.getInstance().getOneServerUserInfo().getUid();
        mLoginSession.getDeviceInfo().getLanIp();
        // Applies the same rule as copy_sn: whole serial for "lsb" prefixes, otherwise the first 8
        // characters.
        if (sn.toLowerCase().startsWith("lsb")) {
            mDeviceSnTv.setText(sn);
        } else {
            mDeviceSnTv.setText(sn.substring(0, 8));
        }
        mUidTv.setText(uid);
        // The MAC and LAN IP are not in the session, so they come from a separate request that
        // fills the views when it answers.
        getMacInfo(mLoginSession);
    }

    private void getMacInfo(LoginSession mLoginSession) {
        // The request targets the session's own ip and port.
        OneOSGetMacAPI oneOSGetMacAPI = new OneOSGetMacAPI(mLoginSession.getIp(), mLoginSession.getPort(), true);
        oneOSGetMacAPI.setOnGetMacListener(new OneOSGetMacAPI.OnGetMacListener() {
            @Override
            public void onStart(String TAG) {

            }

            @Override
            public void onSuccess(String TAG, String mac, String lanip) {
                mDeviceMacTv.setText(mac);
                mLocalIpTv.setText(lanip);
                macInfo = mac;
                ipInfo = lanip;
                // The MAC is saved on the session's device info, written to the database, and the
                // session is set back into LoginManage so later readers see it.
                mLoginSession.getDeviceInfo().setMac(mac);
                DeviceInfoDao.update(mLoginSession.getDeviceInfo());
                LoginManage.getInstance().setLoginSession(mLoginSession);
            }

            @Override
            public void onFailure(String TAG, int errno, String strMsg) {

            }
        });
        oneOSGetMacAPI.getMac();
    }

    private void getSataSpace() {
        // While the token needs refreshing, this re-posts itself every 2000 ms with no retry cap
        // until the screen is destroyed. The Handler binds to the activity's main looper.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSataSpace();
                }
            }, 2000);
        } else {
            // This runs only when no token refresh is pending; query(true) starts the request.
            OneOSSpaceAPI spaceAPI = new OneOSSpaceAPI(mLoginSession);
            spaceAPI.setOnSpaceListener(new OneOSSpaceAPI.OnSpaceListener() {
                @Override
                public void onStart(String TAG) {

                }

                @Override
                public void onSuccess(String TAG, boolean enableEncrypt, OneOSHardDisk hardDiskA, OneOSHardDisk hardDiskB) {
                    // Both disks are summed, so the title shows combined usage for slots A and B.
                    long totalCapacity = hardDiskA.getTotal() + hardDiskB.getTotal();
                    long usedCapacity = hardDiskA.getUsed() + hardDiskB.getUsed();
                    String totalSizeText = Utils.formatSize(totalCapacity);
                    int percent;
                    // A zero total shows the error text and a zero bar, and it also avoids
                    // dividing by zero below.
                    if (totalCapacity == 0) {
                        String sizeText = getString(R.string.tip_get_error);
                        mTitleBackLayout.setSpaceTvRes(sizeText);
                        percent = 0;
                    } else {
                        // The percentage is truncated to an integer, and any nonzero total is
                        // clamped to at least 1. For example, 5 used of 1000 gives 500 / 1000 = 0,
                        // which becomes 1, so the bar never looks empty once capacity is known.
                        percent = (int) (usedCapacity * 100 / totalCapacity);
                        if (percent < 1) {
                            percent = 1;
                        }
                        String sizeText = Utils.formatSize(usedCapacity) + " / " + totalSizeText;
                        mTitleBackLayout.setSpaceTvRes(sizeText);
                    }
                    mTitleBackLayout.setProgress(percent);
                }

                @Override
                public void onFailure(String TAG, int error, String errorMsg) {
                    // Failure is only logged, so the title keeps whatever space text it had.
                    Log.e(DeviceInfoActivity.TAG, "Query Server Disk Size Failure, errorMsg = " + errorMsg);
                }
            });
            spaceAPI.query(true);
        }
    }

    /***
     *
     * @method 磁盘状态校验
     */
    private void checkDiskStatus() {
        // Reads the session currently held by LoginManage, which the other callbacks may have
        // replaced with an updated one.
        LoginSession localSession = LoginManage.getInstance().getLoginSession();
        OneOSHdGroupAPI diskMountApi = new OneOSHdGroupAPI(localSession);
        diskMountApi.setListener(new OneOSHdGroupAPI.OnGroupInfoListener() {
            @Override
            public void onStart(String TAG) {

            }

            @Override
            public void onSuccess(String TAG, boolean initFinished, String info, int mount, int availableSpace, int totalSpace, String status, ArrayList<HardDiskInfo> infList,
                                  ArrayList<String> errorInf, boolean smartErr, String errorString) {
                // The layout name is compared upper-cased, so "lvm" or "Raid1" also match. Any
                // other value clears the text.
                if (info.toUpperCase().equals("LVM")) {
                    mDiskFormatTv.setText(R.string.txt_disk_format_lvm);
                } else if (info.toUpperCase().equals("RAID1")) {
                    mDiskFormatTv.setText(R.string.txt_disk_format_raid1);
                } else {
                    mDiskFormatTv.setText("");
                }
                // Slot 1 fills the "A" views and slot 0 fills the "B" views. Other slot numbers
                // are ignored, and a later entry for the same slot overwrites an earlier one. The
                // starting value is replaced on each loop pass.
                int slot = 1;
                String capacity;
                for (HardDiskInfo diskinfo : infList) {
                    slot = diskinfo.getSlot();
                    if (slot == 1) {
                        capacity = diskinfo.getCapacity();
                        mDiskASpaceTv.setText(capacity);
                        mDiskASnTv.setText(diskinfo.getSn());
                        mDiskAModeTv.setText(diskinfo.getModel());
                    }
                    if (slot == 0) {
                        capacity = diskinfo.getCapacity();
                        mDiskBSpaceTv.setText(capacity);
                        mDiskBSnTv.setText(diskinfo.getSn());
                        mDiskBModeTv.setText(diskinfo.getModel());
                    }
                }

            }

            @Override
            public void onFailure(String TAG, int error, String errorMsg) {
                // Failure goes only to the file logger, so the disk views keep their previous
                // text.
                FL.d(DeviceInfoActivity.TAG, "onFailure: error Msg is " + errorMsg);
            }
        });
        diskMountApi.getInfo();
    }


    /**
     * 获取盒子的在线型号
     */
    private void getDeveceInfo() {
        // With no session or device info there is no serial to query by, so nothing is requested.
        if (mLoginSession == null || mLoginSession.getDeviceInfo() == null) {
            return;
        }
        OneServerDeviceInfoAPI api = new OneServerDeviceInfoAPI(mLoginSession.getSession());
        api.setOnListDeviceListener(new OneServerDeviceInfoAPI.OnDeviceInfoListener() {
            @Override
            public void onStart(String TAG) {

            }

            @Override
            public void onSuccess(String TAG, String name, String productName, String product, String onlineModel, int status) {
                // Product and product name are only displayed. The name and online model are
                // stored on the session and persisted, and that stored model is what initViews
                // checks the next time the screen is created.
                mProductTv.setText(product);
                mProductNameTv.setText(productName);
                mLoginSession.getDeviceInfo().setName(name);
                mLoginSession.getDeviceInfo().setModel(onlineModel);
                DeviceInfoDao.update(mLoginSession.getDeviceInfo());
                LoginManage.getInstance().setLoginSession(mLoginSession);
            }

            @Override
            public void onFailure(String TAG, int errno, String strMsg) {

            }
        });
        // The server looks up the device by its full serial, not the 8-character display form.
        api.getInfo(mLoginSession.getDeviceInfo().getSn());
    }
}
