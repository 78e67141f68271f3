/*
 * Shows the installed disks and lets the user choose an LVM or RAID1 layout before moving on to
 * DiskFormatActivity. onCreate sends two device requests. The SMART reply fills mHardDiskList and
 * shows one or two capacity panels through initData. The group reply records the current mode in
 * mCurMode, preselects the matching option and picks description texts by round count.
 * updateSelected keeps the card highlight, check boxes, mFormatType and the Next button in step,
 * and Next passes the chosen type and the isInit flag to the format screen as extras.
 */
package com.lenovo.smartpan.ui.diskformat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.system.OneOSGetHDSmartInfoAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSHdGroupAPI;
import com.lenovo.smartpan.model.oneos.bean.HardDiskInfo;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;

import java.util.ArrayList;

public class DiskInfoActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "DiskInfoActivity";

    private TextView mNextBtn;

    private LinearLayout mOneDiskLayout;//单盘
    private LinearLayout mTwoDiskLayout;//双盘

    private TextView mTvDiskSpace;//单盘容量

    private TextView mTvADiskSpace;//双盘A盘容量
    private TextView mTvBDiskSpace;//双盘B盘容量

    private TextView mCurModeTv;//当前盘模式

    private RelativeLayout mRaidLayout;

    private RelativeLayout mLvmLayout;

    private CheckBox mCBoxLvm, mCBoxRaid;

    private TextView mLvmDescTv, mRaidDescTv;

    private TextView mTvLvmAllSpace;

    private TextView mTvRaidAllSpace;

    /**
     * Format type sent to the next screen. It starts as LVM, so Next sends LVM until a tap or the
     * group reply calls updateSelected, which is the only method that changes it.
     */
    private String mFormatType = "LVM";

    private ArrayList<HardDiskInfo> mHardDiskList = new ArrayList<>();

    /**
     * Mode text from the group reply, written only in that callback. Both back paths compare it
     * with "none" ignoring letter case.
     */
    private String mCurMode;

    private TextView mFormatDescTv;

    private LoginSession mLoginSession;

    /**
     * Read from the launching intent and passed unchanged to DiskFormatActivity.
     */
    private boolean isInit = false;//判断是否是初始化向导


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        setContentView(R.layout.activity_disk_info);
        initViews();
        // The two requests fill different parts of the screen: disk capacities come from the SMART
        // reply, and mode, selection and descriptions come from the group reply.
        getHDInfo(mLoginSession);
        getGroupInfo();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after every finish, including the one from the title back arrow, so leaving always
        // slides the screen out to the right.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    public void onBackPressed() {
        // When the device reports mode "none", back goes to the device screen through
        // gotoDeviceActivity(false) instead of returning to the previous screen.
        if (!EmptyUtils.isEmpty(mCurMode) && mCurMode.toLowerCase().equals("none")) {
            gotoDeviceActivity(false);
        } else {
            super.onBackPressed();
        }
    }


    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            isInit = intent.getBooleanExtra("isInit", false);
        }
        initTitleLayout();
        mOneDiskLayout = $(R.id.layout_nav_one_disk, View.GONE);
        mTwoDiskLayout = $(R.id.layout_nav_two_disk, View.GONE);
        mNextBtn = $(R.id.layout_next, this);
        mTvDiskSpace = $(R.id.disk_space);
        mTvADiskSpace = $(R.id.disk_space_a);
        mTvBDiskSpace = $(R.id.disk_space_b);
        mCurModeTv = $(R.id.disk_cur_mode, View.GONE);
        mRaidLayout = $(R.id.layout_raid, this);
        mLvmLayout = $(R.id.layout_lvm, this);
        mCBoxLvm = $(R.id.cb_lvm);
        mCBoxRaid = $(R.id.cb_raid);
        mLvmDescTv = $(R.id.tv_lvm_desc);
        mRaidDescTv = $(R.id.tv_raid_desc);
        mTvLvmAllSpace = $(R.id.disk_lvm_all_space);
        mTvRaidAllSpace = $(R.id.disk_raid_all_space);
        mFormatDescTv = $(R.id.tv_format_desc);
    }

    private void initTitleLayout() {
        TitleBackLayout baseLayout = $(R.id.layout_title);
        baseLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as onBackPressed, except that the other branch calls finish() directly
                // and so also gets the slide-out animation.
                if (!EmptyUtils.isEmpty(mCurMode) && mCurMode.toLowerCase().equals("none")) {
                    gotoDeviceActivity(false);
                } else {
                    finish();
                }
            }
        });
        baseLayout.setTitle(R.string.txt_disk_configuration);
        mRootView = baseLayout;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_lvm:
                updateSelected(true);
                break;
            case R.id.layout_raid:
                updateSelected(false);
                break;
            case R.id.layout_next:
                // DiskFormatActivity gets formatType as "LVM" or "RAID1" from mFormatType,
                // needSure always set to true from here, and isInit forwarded as received.
                Intent intent = new Intent(this, DiskFormatActivity.class);
                intent.putExtra("formatType", mFormatType);
                intent.putExtra("needSure", true);
                intent.putExtra("isInit", isInit);
                startActivity(intent);
                break;
        }
    }

    /**
     * Highlights the chosen card, dims the other, swaps the text colours, sets mFormatType and
     * keeps the two check boxes mutually exclusive. Both branches then make Next clickable with
     * the orange background, which also undoes the disabled state set for an unknown mode.
     */
    private void updateSelected(boolean selectedLvm) {
        if (selectedLvm) {
            mRaidLayout.setBackground(getResources().getDrawable(R.drawable.bg_button_cancel));
            mLvmLayout.setBackground(getResources().getDrawable(R.drawable.bg_button_checked));
            mLvmDescTv.setTextColor(getResources().getColor(R.color.white));
            mRaidDescTv.setTextColor(getResources().getColor(R.color.main_color));
            mFormatType = "LVM";
            mCBoxLvm.setChecked(true);
            mCBoxRaid.setChecked(false);

        } else {
            mRaidLayout.setBackground(getResources().getDrawable(R.drawable.bg_button_checked));
            mLvmLayout.setBackground(getResources().getDrawable(R.drawable.bg_button_cancel));
            mRaidDescTv.setTextColor(getResources().getColor(R.color.white));
            mLvmDescTv.setTextColor(getResources().getColor(R.color.main_color));
            mFormatType = "RAID1";
            mCBoxLvm.setChecked(false);
            mCBoxRaid.setChecked(true);

        }
        mNextBtn.setClickable(true);
        mNextBtn.setBackground(getResources().getDrawable(R.drawable.bg_orange_button_radius_p));
    }

    private void getHDInfo(LoginSession loginSession) {
        OneOSGetHDSmartInfoAPI getHDSmartInfoAPI = new OneOSGetHDSmartInfoAPI(loginSession);
        getHDSmartInfoAPI.setOnGetHDSmartInfoListener(new OneOSGetHDSmartInfoAPI.OnGetHDSmartInfoListener() {
            @Override
            public void onStart(String e) {
            }

            @Override
            public void onSuccess(String target, int count, int hdcounts, String taskOfPre, ArrayList<HardDiskInfo> hardDiskInfoList) {
                // The list is replaced rather than appended to, so a repeated reply does not
                // double the disks. The count argument, not the list size, decides which panel
                // initData shows.
                mHardDiskList.clear();
                mHardDiskList.addAll(hardDiskInfoList);
                initData(count);
            }

            @Override
            public void onFailure(String e, int errorNo, String strMsg) {
            }
        });
        getHDSmartInfoAPI.getSmart();
    }

    private void getGroupInfo() {
        OneOSHdGroupAPI oneOSHdGroupAPI = new OneOSHdGroupAPI(mLoginSession);
        oneOSHdGroupAPI.setListener(new OneOSHdGroupAPI.OnGroupInfoListener() {
            @Override
            public void onStart(String e) {
            }

            @Override
            public void onSuccess(String method, boolean set, String mode, int syncPercent, int syncTime, int rounds, String sync, ArrayList<HardDiskInfo> hds, ArrayList<String> logs, boolean status, String error) {
                mCurMode = mode;
                // Each known mode preselects its option through updateSelected. Mode lvm is shown
                // to the user as "Large" in the current-mode label.
                if (mode.toLowerCase().equals("lvm")) {
                    updateSelected(true);
                    mCurModeTv.setText(String.format(getString(R.string.disk_format_old_mode), "Large"));
                    mCurModeTv.setVisibility(View.VISIBLE);
                } else if (mode.toLowerCase().equals("raid1")) {
                    updateSelected(false);
                    mCurModeTv.setText(String.format(getString(R.string.disk_format_old_mode), "RAID1"));
                    mCurModeTv.setVisibility(View.VISIBLE);
                } else {
                    // Any other mode hides the label, makes Next unclickable with the disabled
                    // background and shows a different tip. Tapping an option later re-enables
                    // Next through updateSelected.
                    mCurModeTv.setVisibility(View.GONE);
                    mNextBtn.setClickable(false);
                    mNextBtn.setBackground(getResources().getDrawable(R.drawable.bg_clickable_false_button_radius));
                    mFormatDescTv.setText(R.string.disk_format_next_tip_two);
                }
                // rounds chooses the one-disk or two-disk wording for both descriptions; any other
                // value keeps the texts from the layout.
                if (rounds == 1) {
                    mLvmDescTv.setText(R.string.disk_one_mode_lvm_desc);
                    mRaidDescTv.setText(R.string.disk_one_mode_raid_desc);
                } else if (rounds == 2) {
                    mLvmDescTv.setText(R.string.disk_two_mode_lvm_desc);
                    mRaidDescTv.setText(R.string.disk_two_mode_raid_desc);
                }
            }

            @Override
            public void onFailure(String e, int errorNo, String strMsg) {

            }
        });
        oneOSHdGroupAPI.getInfo();
    }

    private void initData(int diskCount) {
        // Only counts 1 and 2 change the screen; any other count leaves both panels as they were.
        if (diskCount == 1) {
            mOneDiskLayout.setVisibility(View.VISIBLE);
            mTwoDiskLayout.setVisibility(View.GONE);
            String space = mHardDiskList.get(0).getCapacity();
            // Keeps only the text between the first '[' and the last ']'. For a capacity of "disk
            // [931G]", indexOf gives 5 and lastIndexOf gives 10, so substring(6, 10) shows "931G".
            int total = space.indexOf('[');
            int ends = space.lastIndexOf(']');
            space = space.substring(total + 1, ends);
            mTvDiskSpace.setText(space);
        } else if (diskCount == 2) {
            mOneDiskLayout.setVisibility(View.GONE);
            mTwoDiskLayout.setVisibility(View.VISIBLE);
            for (HardDiskInfo diskInfo : mHardDiskList) {
                // Slot 1 fills the A label and slot 0 fills the B label; entries with any other
                // slot are skipped.
                int disk = diskInfo.getSlot();
                if (disk == 1) {//A盘
                    String space = diskInfo.getCapacity();
                    int total = space.indexOf('[');
                    int ends = space.lastIndexOf(']');
                    space = space.substring(total + 1, ends);
                    mTvADiskSpace.setText(space);
                } else if (disk == 0) {//B盘
                    String space = diskInfo.getCapacity();
                    int total = space.indexOf('[');
                    int ends = space.lastIndexOf(']');
                    space = space.substring(total + 1, ends);
                    mTvBDiskSpace.setText(space);
                }
            }
        }
    }
}
