/*
 * Shows the two disk slots of the connected device and the recovery or reformat choices that fit
 * its current disk group state. onCreate builds the views and calls getGroupInfo. That request's
 * success callback stores the mode, group status and disk list, then initData fills the slot A and
 * B details and the title, and initAdapter builds the option list. Tapping an option stores its
 * mode in mFormatType, and the Next button acts on that value: a confirm-and-close dialog, a power
 * dialog that leads to doPowerDevice, or a hand-off to DiskFormatActivity.
 */
package com.lenovo.smartpan.ui.diskformat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.DiskModeAdapter;
import com.lenovo.smartpan.model.oneos.api.system.OneOSHdGroupAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSPowerAPI;
import com.lenovo.smartpan.model.oneos.bean.DiskModeInfo;
import com.lenovo.smartpan.model.oneos.bean.HardDiskInfo;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;

public class DiskUpdateActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "DiskUpdateActivity";

    private TitleBackLayout mTitleBackLayout;
    private LoginSession mLoginSession;
    private NestedScrollView mContentView;

    private TextView mOldModelTv, mNextBtn;
    private LinearLayout mOneDiskLayout, mTwoDiskLayout;

    private TextView mTvDiskSpace, mTvSerialNumber, mTvModelNumber, mTvLvmAllSpace,
            mTvRaidAllSpace;
    private TextView mTvADiskSpace, mTvASerialNumber, mTvAModelNumber;
    private TextView mTvBDiskSpace, mTvBSerialNumber, mTvBModelNumber;

    private RecyclerView mRecyclerView;
    private DiskModeAdapter mAdapter;
    /**
     * Mode string of the tapped option. It stays empty until an item is tapped, and while it is
     * empty the Next button does nothing.
     */
    private String mFormatType = "";
    private int mCurCount;
    /**
     * These two are set from the group info reply. initAdapter and initData call equalsIgnoreCase
     * on them, so they must be filled before either runs; the success callback of getGroupInfo
     * does this by setting them first.
     */
    private String mCurMode;
    private String mGroupStatus;

    private ArrayList<HardDiskInfo> mHardDiskList = new ArrayList<>();

    /**
     * Status strings of slot 1 (A) and slot 0 (B), taken in initData. They start empty, so the
     * title checks still run when a slot has no disk entry.
     */
    private String diskAStatus = "";
    private String diskBStatus = "";

    private ArrayList<DiskModeInfo> modeList = new ArrayList<>();

    /**
     * Chooses the message of the power dialog: true for the option at list position 1, false for
     * position 2. Tapping position 0 leaves the previous value.
     */
    private boolean isRecover = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLoginSession = LoginManage.getInstance().getLoginSession();
        setContentView(R.layout.activity_disk_update_info);
        initViews();

        getGroupInfo();

    }


    @Override
    public void finish() {
        super.finish();
        // Applies the slide-out transition on every finish, including those from the dialogs and
        // the back handlers.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    private void initViews() {
        initTitleLayout();

        // Both disk layouts start hidden; initData later shows only the two-disk layout.
        mOneDiskLayout = $(R.id.layout_nav_one_disk, View.GONE);
        mTwoDiskLayout = $(R.id.layout_nav_two_disk, View.GONE);

        mNextBtn = $(R.id.layout_next, this);

        mTvDiskSpace = $(R.id.disk_space);
        mTvSerialNumber = $(R.id.disk_serial_number);
        mTvModelNumber = $(R.id.disk_model_number);
        mTvADiskSpace = $(R.id.disk_space_a);
        mTvASerialNumber = $(R.id.disk_serial_number_a);
        mTvAModelNumber = $(R.id.disk_model_number_a);

        mTvBDiskSpace = $(R.id.disk_space_b);
        mTvBSerialNumber = $(R.id.disk_serial_number_b);
        mTvBModelNumber = $(R.id.disk_model_number_b);

        mRecyclerView = $(R.id.recycle_view);

        mOldModelTv = $(R.id.tv_old_model);

        // The content stays hidden until initAdapter has filled the option list, so nothing
        // half-filled is shown while the group request is pending.
        mContentView = $(R.id.layout_main, View.GONE);
    }

    private void initTitleLayout() {
        mTitleBackLayout = $(R.id.layout_title);
        mTitleBackLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the device screen before closing this one; the back press handler below
                // takes the same path.
                gotoDeviceActivity(false);
                finish();
            }
        });
        mTitleBackLayout.setTitleColor(getResources().getColor(R.color.red));
        mRootView = mTitleBackLayout;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        gotoDeviceActivity(false);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_next:
                Log.d(TAG, "onClick: mFormatType is " + mFormatType);
                // Nothing happens until an option has been chosen, since mFormatType starts empty.
                if (!EmptyUtils.isEmpty(mFormatType)) {
                    // CONTINUE only appears for a degraded RAID1 group; confirming just closes
                    // this screen and sends nothing to the device.
                    if (mFormatType.equalsIgnoreCase("CONTINUE")) {
                        new LenovoDialog.Builder(DiskUpdateActivity.this)
                                .title(R.string.disk_one_continue)
                                .positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(LenovoDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        }).show();
                    } else if (mFormatType.equalsIgnoreCase("POWER")) {
                        showPowerDialog();
                    } else {
                        // Every other mode (LVM, RAIDADD, LVMADD, RAID1) is passed on unchanged as
                        // formatType. isInit is false here, whereas FormatTipsActivity sends true.
                        Intent intent = new Intent(DiskUpdateActivity.this, DiskFormatActivity.class);
                        intent.putExtra("formatType", mFormatType);
                        intent.putExtra("isInit", false);
                        startActivity(intent);
                    }
                }
                break;
        }
    }

    private void initAdapter() {
        // Cleared first so a repeated group reply does not duplicate options. The adapter is then
        // rebuilt over this same list object.
        modeList.clear();

        mAdapter = new DiskModeAdapter(modeList);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The position indexes modeList directly, so the adapter must keep showing this
                // exact list.
                mFormatType = modeList.get(position).getMode();
                mAdapter.setSelected(position);

                // Only the degraded layouts have a third item. In the add and change layouts,
                // position 1 still sets isRecover, but no POWER option exists there, so it has no
                // effect.
                if (position == 1) {
                    isRecover = true;
                } else if (position == 2) {
                    isRecover = false;
                }
            }
        });

        // Branches match group status plus current mode, case-insensitively. For example, status
        // "degree" with mode "lvm" takes the second branch, whose first item is LVM and therefore
        // opens DiskFormatActivity instead of the CONTINUE dialog.
        if (mGroupStatus.equalsIgnoreCase("degree") && mCurMode.equalsIgnoreCase("RAID1")) {
            //如果状态是 RAID 降级状态，提供三个选项
            DiskModeInfo oneModel = new DiskModeInfo("CONTINUE", getString(R.string.disk_delete_continue_use), getString(R.string.disk_raid_delete_continue_use_desc));
            DiskModeInfo twoModel = new DiskModeInfo("POWER", getString(R.string.disk_delete_recover), getString(R.string.disk_delete_recover_desc));
            DiskModeInfo threeModel = new DiskModeInfo("POWER", getString(R.string.disk_delete_add), getString(R.string.disk_delete_add_desc));

            modeList.add(oneModel);
            modeList.add(twoModel);
            modeList.add(threeModel);
        } else if (mGroupStatus.equalsIgnoreCase("degree") && mCurMode.equalsIgnoreCase("LVM")) {
            DiskModeInfo oneModel = new DiskModeInfo("LVM", getString(R.string.disk_delete_continue_use), getString(R.string.disk_lvm_delete_continue_use_desc));
            DiskModeInfo twoModel = new DiskModeInfo("POWER", getString(R.string.disk_delete_recover), getString(R.string.disk_delete_recover_desc));
            DiskModeInfo threeModel = new DiskModeInfo("POWER", getString(R.string.disk_delete_add), getString(R.string.disk_delete_add_desc));

            modeList.add(oneModel);
            modeList.add(twoModel);
            modeList.add(threeModel);
        } else if ((mGroupStatus.equalsIgnoreCase("add") || mGroupStatus.equalsIgnoreCase("change")) && mCurMode.equalsIgnoreCase("RAID1")) {
            DiskModeInfo oneModel = new DiskModeInfo("RAIDADD", getString(R.string.disk_set_raid), getString(R.string.disk_add_raid_to_raid_desc));
            DiskModeInfo twoModel = new DiskModeInfo("LVM", getString(R.string.disk_set_lvm), getString(R.string.disk_add_raid_to_lvm_desc));

            modeList.add(oneModel);
            modeList.add(twoModel);
        } else if (mGroupStatus.equalsIgnoreCase("change") && mCurMode.equalsIgnoreCase("LVM")) {
            DiskModeInfo oneModel = new DiskModeInfo("LVM", getString(R.string.disk_set_lvm), getString(R.string.disk_add_lvm_two_to_lvm_desc));
            DiskModeInfo twoModel = new DiskModeInfo("RAID1", getString(R.string.disk_set_raid), getString(R.string.disk_add_lvm_to_raid_desc));

            modeList.add(oneModel);
            modeList.add(twoModel);
        } else if (mGroupStatus.equalsIgnoreCase("add") && mCurMode.equalsIgnoreCase("LVM")) {
            DiskModeInfo oneModel = new DiskModeInfo("LVMADD", getString(R.string.disk_set_lvm), getString(R.string.disk_add_lvm_one_to_lvm_desc));
            DiskModeInfo twoModel = new DiskModeInfo("RAID1", getString(R.string.disk_set_raid), getString(R.string.disk_add_lvm_to_raid_desc));

            modeList.add(oneModel);
            modeList.add(twoModel);
        }
        // If no branch matched, the list stays empty but the content is still shown, and Next
        // stays inert.
        mAdapter.notifyDataSetChanged();

        mContentView.setVisibility(View.VISIBLE);
    }


    private void getGroupInfo() {
        OneOSHdGroupAPI api = new OneOSHdGroupAPI(mLoginSession);

        api.setListener(new OneOSHdGroupAPI.OnGroupInfoListener() {
            @Override
            public void onStart(String sign) {

            }

            @Override
            public void onSuccess(String sign, boolean running, String currentMode, int indeedSize, int hdCount,
                                  int groupCount, String groupStatus,
                                  ArrayList<HardDiskInfo> hardDiskList, ArrayList<String> supportModes,
                                  boolean changing, String percent) {
                // Fields are set before initData because initData and initAdapter read them.
                mCurMode = currentMode;
                mCurCount = groupCount;
                mGroupStatus = groupStatus;
                mHardDiskList.clear();
                // The reply list is copied into the member list, which initData iterates.
                mHardDiskList.addAll(hardDiskList);
                initData();

            }

            @Override
            public void onFailure(String sign, int errno, String strMsg) {
                // On failure only a toast is shown, and the content view stays hidden.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errno, strMsg));
            }

        });
        api.getInfo();

    }


    private void initData() {
        // The one-disk layout is never shown here; slot details always go into the A and B views.
        mOneDiskLayout.setVisibility(View.GONE);
        mTwoDiskLayout.setVisibility(View.VISIBLE);

        for (HardDiskInfo hdInfo : mHardDiskList) {
            // Slot 1 fills the A views and slot 0 fills the B views. Entries with any other slot
            // number are ignored, and a later entry for the same slot overwrites an earlier one.
            if (hdInfo.getSlot() == 1) {
                String space = hdInfo.getCapacity();
                mTvADiskSpace.setText(space);
                mTvASerialNumber.setText(hdInfo.getSn());
                mTvAModelNumber.setText(hdInfo.getModel());
                diskAStatus = hdInfo.getStatus();
            } else if (hdInfo.getSlot() == 0) {
                String space = hdInfo.getCapacity();

                mTvBDiskSpace.setText(space);
                mTvBSerialNumber.setText(hdInfo.getSn());
                mTvBModelNumber.setText(hdInfo.getModel());
                diskBStatus = hdInfo.getStatus();
            }
        }

        // The disk_format_old_mode string is used as a format pattern that receives the current
        // mode name.
        mOldModelTv.setText(String.format(getString(R.string.disk_format_old_mode), mCurMode));

        String title = getString(R.string.disk_format_title3);

        // Example: with status "add", A "new" and B "new" give the found-new title with "AB", only
        // B "new" gives "B", and neither keeps disk_format_title3.
        if (mGroupStatus.equalsIgnoreCase("add")) {
            if (diskAStatus.equalsIgnoreCase("new")) {
                title = String.format(getString(R.string.disk_format_found_new), "A");
                if (diskBStatus.equalsIgnoreCase("new")) {
                    title = String.format(getString(R.string.disk_format_found_new), "AB");
                }
            } else if (diskBStatus.equalsIgnoreCase("new")) {
                title = String.format(getString(R.string.disk_format_found_new), "B");
            }
        } else if (mGroupStatus.equalsIgnoreCase("degree")) {
            // In the degraded state the named disk is the one that is not online: A online gives
            // "B", otherwise B online gives "A". If neither is online, the default title remains.
            if (diskAStatus.equalsIgnoreCase("online")) {
                title = String.format(getString(R.string.disk_format_delete), "B");
            } else if (diskBStatus.equalsIgnoreCase("online")) {
                title = String.format(getString(R.string.disk_format_delete), "A");
            }
        } else if (mGroupStatus.equalsIgnoreCase("change")) {
            // "change" uses the same naming rule as "add".
            if (diskAStatus.equalsIgnoreCase("new")) {
                title = String.format(getString(R.string.disk_format_found_new), "A");
                if (diskBStatus.equalsIgnoreCase("new")) {
                    title = String.format(getString(R.string.disk_format_found_new), "AB");
                }
            } else if (diskBStatus.equalsIgnoreCase("new")) {
                title = String.format(getString(R.string.disk_format_found_new), "B");
            }
        }

        mTitleBackLayout.setTitle(title);

        // Called last, so the option list is built only after the disk details and title are set.
        initAdapter();

    }


    private void showPowerDialog() {
        int msgId;
        // isRecover starts true, so the recover message is shown unless position 2 was tapped.
        if (isRecover) {
            msgId = R.string.disk_power_recover;
        } else {
            msgId = R.string.disk_power_rebuild;
        }

        new LenovoDialog.Builder(this)
                .title(getString(msgId))
                .positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                doPowerDevice();
            }
        }).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).show();

    }


    /**
     * 执行关机命令
     */
    private void doPowerDevice() {
        // Takes the session from LoginManage again rather than using mLoginSession.
        OneOSPowerAPI api = new OneOSPowerAPI(LoginManage.getInstance().getLoginSession());
        api.setOnPowerListener(new OneOSPowerAPI.OnPowerListener() {
            @Override
            public void onStart(String sign) {

            }

            @Override
            public void onSuccess(String sign, boolean hasSleep) {
                // The loading dialog appears only after a successful reply. The success toast and
                // the return to the device screen happen when that dialog is dismissed.
                showLoading(R.string.power_off_device, 5, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ToastHelper.showToast(R.string.success_power_off_device);
                        gotoDeviceActivity(false);
                    }
                });

            }

            @Override
            public void onFailure(String sign, int errno, String strMsg) {
                // On failure the user stays on this screen with the error toast.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errno, strMsg));
            }
        });
        api.power(true);

    }

}
