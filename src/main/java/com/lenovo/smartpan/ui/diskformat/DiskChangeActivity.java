/*
 * Guides the user after the device reports a change to its disk group: it fetches the group state,
 * picks one of six cases from the group status ("degree", "add", "change") and mode ("LVM",
 * "RAID1"), and sets the title, warning text and buttons to match. getGroupInfo fills the disk
 * lists, changeAll and the status fields, which initData, isEnough and onClick then read, so
 * confirm does nothing until a fetch has succeeded and set hdAction. Confirm either opens a format
 * dialog that starts DiskFormatActivity with a mode string, or, for a degraded RAID, sends a flush
 * request and closes. Cancel and exit offer to power the device off, and back is ignored.
 */
package com.lenovo.smartpan.ui.diskformat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bosphere.filelogger.FL;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.oneos.api.system.OneOSHdFlushAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSHdGroupAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSPowerAPI;
import com.lenovo.smartpan.model.oneos.bean.DiskModeInfo;
import com.lenovo.smartpan.model.oneos.bean.HDManageAction;
import com.lenovo.smartpan.model.oneos.bean.HardDiskInfo;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiskChangeActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = DiskChangeActivity.class.getSimpleName();

    private LinearLayout mDoubleLayout;
    private TextView mContentTv;
    private Button mCancelBtn, mConfirmBtn, mExitBtn;
    private TitleBackLayout mTitleBackLayout;

    private ArrayList<DiskModeInfo> modeList = new ArrayList<>();

    private ArrayList<HardDiskInfo> mHardDiskList = new ArrayList<>();
    private ArrayList<String> mNewDiskList = new ArrayList<>();
    /**
     * Mode string chosen in onClick just before the format dialog and passed to DiskFormatActivity
     * as the "formatType" extra: "LVM", "RAID1", "RAIDADD" or "LVMADD".
     */
    private String mode;
    private int mFormatType = -1;

    private String mCurMode;
    private int mCurCount;
    private String mGroupStatus;
    /**
     * True when the whole group must be reformatted; recomputed on each successful group fetch and
     * used by initData and the RAID change branch of onClick.
     */
    private boolean changeAll = false;

    /**
     * Null until initData matches one of its six cases; while null the confirm button has no
     * effect.
     */
    private HDManageAction hdAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disk_change);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
        getGroupInfo();
    }

    private void initViews() {
        mContentTv = $(R.id.content);
        mDoubleLayout = $(R.id.layout_button_double, View.GONE);
        mCancelBtn = $(R.id.btn_cancel, this);
        mConfirmBtn = $(R.id.btn_confirm, this);
        mExitBtn = $(R.id.btn_exit, this, View.GONE);
        mTitleBackLayout = $(R.id.title_layout);
        mTitleBackLayout.setBackVisible(false);
        mTitleBackLayout.setShadowRadius(0);
        mTitleBackLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                showPowerDialog();
                break;
            case R.id.btn_confirm:
                // Each case maps to a mode and a dialog: whole-group formats (LVM degree, LVM
                // change, RAID change with changeAll) show the format-all warning, adds show the
                // new-disk text, and RAID degree skips formatting.
                if (hdAction == HDManageAction.LVM_DEGREE){
                    mode = "LVM";
                    showFormatDialog(true);
                } else if (hdAction == HDManageAction.RAID_ADD) {
                    mode = "RAIDADD";
                    showFormatDialog(false);
                } else if (hdAction == HDManageAction.RAID_CHANGE) {
                    // A RAID change that needs every disk formatted rebuilds the group as "RAID1";
                    // otherwise only the new disk is added as "RAIDADD".
                    if (changeAll) {
                        mode = "RAID1";
                    } else {
                        mode = "RAIDADD";
                    }
                    showFormatDialog(changeAll);
                } else if (hdAction == HDManageAction.LVM_CHANGE) {
                    mode = "LVM";
                    showFormatDialog(true);
                } else if (hdAction == HDManageAction.LVM_ADD) {
                    mode = "LVMADD";
                    showFormatDialog(false);
                } else if (hdAction == HDManageAction.RAID_DEGREE) {
                    showContinueDialog();
                }
                break;
            case R.id.btn_exit:
                showPowerDialog();
                break;
        }
    }

    private void getGroupInfo() {
        // The session is read again on every call, including the delayed retries below, so each
        // request uses the session current after a token refresh.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        OneOSHdGroupAPI groupAPI = new OneOSHdGroupAPI(mLoginSession);
        groupAPI.setListener(new OneOSHdGroupAPI.OnGroupInfoListener() {

            @Override
            public void onStart(String reqId) {
                FL.d(TAG, " start get group info >>>>>>>>>>>>>>>>>>>>>>>");
                // Shown for each attempt and dismissed in both onSuccess and onFailure, so retries
                // do not stack loading dialogs.
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String reqId, boolean isRaid, String mode, int minDisk,
                                  int raid, int current, String group, ArrayList<HardDiskInfo> disks,
                                  ArrayList<String> newDisks, boolean state, String data) {

                FL.d(TAG, "get group info success >>>>>>>>>>>>>>>>>>>>>>");
                dismissLoading();
                mCurMode = mode;
                mCurCount = current;
                mGroupStatus = group;
                // Both lists are cleared before refilling so a repeated fetch replaces, not
                // appends to, earlier results.
                mHardDiskList.clear();
                mHardDiskList.addAll(disks);
                mNewDiskList.clear();
                mNewDiskList.addAll(newDisks);

                // A nonzero minDisk forces a full format when raid is at or below it, or when
                // current equals it. Example: minDisk 2, raid 2 gives true; minDisk 2, raid 3,
                // current 1 gives false; minDisk 0 always gives false.
                if ((raid <= minDisk && minDisk != 0) || (current == minDisk && minDisk != 0)) {
                    changeAll = true;
                } else {
                    changeAll = false;
                }

                initData();

            }

            @Override
            public void onFailure(String reqId, int errorNo, String strMsg) {
                FL.d(TAG, "get group info failed >>>>>>>>>>>>>>>>>>>>>>");
                dismissLoading();

                // expired session: refresh the token and retry later
                if (errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                    TokenManage.getInstance().refreshToken();
                    // The retry waits 2000 ms to give the token refresh time to complete. Each
                    // further -40001 schedules another retry. Other error numbers show the error
                    // message and the exit button.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Stops the retry chain once the activity is closing, so no request is
                            // sent for a screen that is going away.
                            if (isFinishing()) {
                                return;
                            }
                            getGroupInfo();
                        }
                    }, 2000);
                } else {
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                    // On other errors the double button row stays hidden from initViews, leaving
                    // exit, which leads to the power dialog, as the only visible action, since
                    // back is ignored.
                    mExitBtn.setVisibility(View.VISIBLE);
                    mExitBtn.setSelected(true);
                    mExitBtn.setTextColor(getResources().getColor(R.color.white));
                }
            }
        });
        groupAPI.getInfo();
    }

    /**
     * Runs only after a successful fetch; a status and mode pair outside the six branches changes
     * nothing on screen, and earlier hdAction and button states stay as they were.
     */
    private void initData(){
        FL.d(TAG, "start init data >>>>>>>>>>>>>>>>>>>");
        if (mGroupStatus.equalsIgnoreCase("degree") && mCurMode.equalsIgnoreCase("LVM") ) {
            FL.d(TAG, getString(R.string.txt_title_disk_degree));
            mTitleBackLayout.setTitle(R.string.txt_title_disk_degree);
            hdAction = HDManageAction.LVM_DEGREE;
            mFormatType = 0;
            // Every keyword from the "delete all data" string that appears in the LVM degree
            // message is drawn in red.
            setSpanable(getString(R.string.disk_format_delete_all_data), getString(R.string.disk_lvm_degree), mContentTv);
            mDoubleLayout.setVisibility(View.VISIBLE);
            mExitBtn.setVisibility(View.GONE);
            mCancelBtn.setText(R.string.txt_power);
            mCancelBtn.setTextColor(getResources().getColor(R.color.main_color));
            mConfirmBtn.setText(R.string.disk_format_reset);
            mConfirmBtn.setTextColor(getResources().getColor(R.color.main_color));
        } else if (mGroupStatus.equalsIgnoreCase("add") && mCurMode.equalsIgnoreCase("RAID1") ) {
            // add single disk raid mode
            FL.d(TAG, getString(R.string.txt_title_disk_add));
            mTitleBackLayout.setTitle(R.string.txt_title_disk_add);
            mFormatType = 1;
            hdAction = HDManageAction.RAID_ADD;
            // Adding to RAID1 requires the new disk to be at least as large as an existing one;
            // otherwise only exit is offered.
            if (isEnough()) {
                mContentTv.setText(R.string.disk_raid_add);
                mDoubleLayout.setVisibility(View.VISIBLE);
                mExitBtn.setVisibility(View.GONE);
                mCancelBtn.setText(R.string.txt_power);
                mCancelBtn.setTextColor(getResources().getColor(R.color.main_color));
                mConfirmBtn.setText(R.string.disk_format_next);
                // Selected state with white text marks the confirm button as the primary action;
                // the format-reset branches keep it unselected with the main color.
                mConfirmBtn.setSelected(true);
                mConfirmBtn.setTextColor(getResources().getColor(R.color.white));
            } else {
                // within the inserted disk, additional disk capacity is not large enough
                FL.d(TAG, "new disk space not enough");
                mContentTv.setText(R.string.disk_raid_add_space);
                mDoubleLayout.setVisibility(View.GONE);
                mExitBtn.setVisibility(View.VISIBLE);
                mExitBtn.setSelected(true);
                mExitBtn.setTextColor(getResources().getColor(R.color.white));
            }
        } else if (mGroupStatus.equalsIgnoreCase("change") && mCurMode.equalsIgnoreCase("RAID1") ) {
            // change single disk raid mode
            FL.d(TAG, getString(R.string.txt_title_disk_change));
            mTitleBackLayout.setTitle(R.string.txt_title_disk_change);
            mFormatType = 2;
            hdAction = HDManageAction.RAID_CHANGE;
            // changeAll comes from the minDisk check in onSuccess; when false, the new disk must
            // still pass the capacity check before a partial change is offered.
            if (changeAll) {
                FL.d(TAG, "change all hard disk, need format all");
                setSpanable(getString(R.string.disk_format_delete_all_data), getString(R.string.disk_raid_change_all), mContentTv);
                mDoubleLayout.setVisibility(View.VISIBLE);
                mExitBtn.setVisibility(View.GONE);
                mCancelBtn.setText(R.string.txt_power);
                mCancelBtn.setTextColor(getResources().getColor(R.color.main_color));
                mConfirmBtn.setText(R.string.disk_format_reset);
                mConfirmBtn.setTextColor(getResources().getColor(R.color.main_color));
            } else {
                if (isEnough()) {
                    // not need format all disk
                    mContentTv.setText(R.string.disk_raid_change_not_all);
                    mDoubleLayout.setVisibility(View.VISIBLE);
                    mExitBtn.setVisibility(View.GONE);
                    mCancelBtn.setText(R.string.txt_power);
                    mCancelBtn.setTextColor(getResources().getColor(R.color.main_color));
                    mConfirmBtn.setText(R.string.disk_format_next);
                    mConfirmBtn.setTextColor(getResources().getColor(R.color.main_color));
                } else {
                    // within the inserted disk, additional disk capacity is not large enough
                    FL.d(TAG, "new disk space not enough");
                    mContentTv.setText(R.string.disk_raid_change_space);
                    mDoubleLayout.setVisibility(View.GONE);
                    mExitBtn.setVisibility(View.VISIBLE);
                    mExitBtn.setSelected(true);
                    mExitBtn.setTextColor(getResources().getColor(R.color.white));
                }
            }
        } else if (mGroupStatus.equalsIgnoreCase("change") && mCurMode.equalsIgnoreCase("LVM") ) {
            // change single disk lvm mode
            FL.d(TAG, getString(R.string.txt_title_disk_change));
            mTitleBackLayout.setTitle(R.string.txt_title_disk_change);
            mFormatType = 3;
            hdAction = HDManageAction.LVM_CHANGE;
            setSpanable(getString(R.string.disk_format_delete_all_data), getString(R.string.disk_lvm_change), mContentTv);
            mDoubleLayout.setVisibility(View.VISIBLE);
            mExitBtn.setVisibility(View.GONE);
            mCancelBtn.setText(R.string.txt_power);
            mCancelBtn.setTextColor(getResources().getColor(R.color.main_color));
            mConfirmBtn.setText(R.string.disk_format_reset);
            mConfirmBtn.setTextColor(getResources().getColor(R.color.main_color));
        } else if (mGroupStatus.equalsIgnoreCase("add") && mCurMode.equalsIgnoreCase("LVM") ) {
            // add single disk LVM mode
            FL.d(TAG, getString(R.string.txt_title_disk_add));
            mTitleBackLayout.setTitle(R.string.txt_title_disk_add);
            mFormatType = 4;
            hdAction = HDManageAction.LVM_ADD;
            mContentTv.setText(R.string.disk_lvm_add);
            mDoubleLayout.setVisibility(View.VISIBLE);
            mExitBtn.setVisibility(View.GONE);
            mCancelBtn.setText(R.string.txt_power);
            mCancelBtn.setTextColor(getResources().getColor(R.color.main_color));
            mConfirmBtn.setText(R.string.disk_format_next);
            mConfirmBtn.setSelected(true);
            mConfirmBtn.setTextColor(getResources().getColor(R.color.white));
        } else if (mGroupStatus.equalsIgnoreCase("degree") && mCurMode.equalsIgnoreCase("RAID1") ) {
            // raid mode degraded to a single disk
            FL.d(TAG, getString(R.string.txt_title_disk_degree));
            mTitleBackLayout.setTitle(R.string.txt_title_disk_degree);
            mFormatType = 5;
            hdAction = HDManageAction.RAID_DEGREE;
            mContentTv.setText(R.string.disk_raid_degree);
            mDoubleLayout.setVisibility(View.VISIBLE);
            mExitBtn.setVisibility(View.GONE);
            mCancelBtn.setText(R.string.txt_power);
            mCancelBtn.setTextColor(getResources().getColor(R.color.main_color));
            mConfirmBtn.setText(R.string.disk_format_next);
            mConfirmBtn.setSelected(true);
            mConfirmBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * withHint picks the stronger "format all" wording for whole-group formats. Confirming opens
     * DiskFormatActivity with isInit false and leaves this screen open underneath.
     */
    private void showFormatDialog(boolean withHint) {
        String content;
        if (withHint) {
            content = getString(R.string.disk_format_all);
        } else {
            content = getString(R.string.disk_format_new_content);
        }

        new LenovoDialog.Builder(DiskChangeActivity.this)
                .title(content)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        Log.d(TAG, "formatType is " + mode);
                        Intent intent = new Intent(DiskChangeActivity.this, DiskFormatActivity.class);
                        intent.putExtra("formatType", mode);
                        intent.putExtra("isInit", false);
                        startActivity(intent);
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

    /**
     * Reached from both cancel and exit; nothing is sent until the user confirms.
     */
    private void showPowerDialog() {
        String content = getString(R.string.disk_power_recover);

        new LenovoDialog.Builder(DiskChangeActivity.this)
                .title(content)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        doPowerDevice();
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

    private void doPowerDevice() {
        OneOSPowerAPI oneOSPowerAPI = new OneOSPowerAPI(LoginManage.getInstance().getLoginSession());
        oneOSPowerAPI.setOnPowerListener(new OneOSPowerAPI.OnPowerListener() {

            @Override
            public void onStart(String reqId) {

            }

            @Override
            public void onSuccess(String reqId, boolean result) {
                // The toast and the move to the device screen wait until this loading dialog is
                // dismissed, after the power request has succeeded.
                showLoading(R.string.power_off_device, 5, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ToastHelper.showToast(R.string.success_power_off_device);
                        gotoDeviceActivity(false);
                    }
                });
            }

            @Override
            public void onFailure(String reqId, int errorNo, String description) {
                // On failure the screen stays as it was, so the user can try to power off again.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, description));
            }
        });
        oneOSPowerAPI.power(true);
    }

    private void showContinueDialog() {

        new LenovoDialog.Builder(DiskChangeActivity.this)
                .title(R.string.disk_one_continue)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        mLoginSession = LoginManage.getInstance().getLoginSession();
                        OneOSHdFlushAPI flushAPI = new OneOSHdFlushAPI(mLoginSession);
                        // The flush request is sent with no listener and the activity finishes at
                        // once, without waiting for its result.
                        flushAPI.update();
                        dialog.dismiss();
                        finish();
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Compares the first listed new disk against the existing disks: any disk whose name matches
     * (ignoring case) gives newCapacity, and each other disk overwrites oldCapacity, so the last
     * non-matching disk wins. Capacities lose spaces and are lower-cased, e.g. "2 TB" becomes
     * "2tb". A gb disk is never enough against a tb disk and a tb disk always beats a gb disk;
     * with the same unit, equal sizes count as enough. Example: new "2tb" against old "1.8tb"
     * returns true; new "500gb" against old "1tb" returns false.
     */
    private boolean isEnough() {
        if (EmptyUtils.isEmpty(mNewDiskList) || EmptyUtils.isEmpty(mHardDiskList)) {
            return false;
        }

        String newCapacity = "";
        String oldCapacity = "";
        String mData = mNewDiskList.get(0);

        for (HardDiskInfo disk : mHardDiskList) {
            if (disk.getName().equalsIgnoreCase(mData)) {
                newCapacity = disk.getCapacity().replace(" " , "").toLowerCase().trim();
            } else {
                oldCapacity = disk.getCapacity().replace(" " , "").toLowerCase().trim();
            }
        }

        // If either capacity was not found, e.g. no disk matched the new disk's name, the check
        // passes.
        if (EmptyUtils.isEmpty(newCapacity) || EmptyUtils.isEmpty(oldCapacity)) {
            return true;
        }

        if (newCapacity.endsWith("gb") && oldCapacity.endsWith("tb")) {
            return false;
        } else if (newCapacity.endsWith("tb") && oldCapacity.endsWith("gb")) {
            return true;
        } else {
            // Only the units "tb" and "gb" are stripped before parsing, so both strings must be
            // plain decimal numbers after that.
            double newSize = Double.parseDouble(newCapacity.replace("tb", "").replace("gb", ""));
            double oldSize = Double.parseDouble(oldCapacity.replace("tb", "").replace("gb", ""));
            return !(oldSize > newSize);

        }
    }

    /**
     * Colors every case-insensitive occurrence of each keyword from
     * Utils.searchKeywords(highlightString) red within sourceString. Each keyword is compiled as a
     * regular expression, so characters such as '.' or '(' keep their regex meaning, and empty
     * keywords are skipped.
     */
    private void setSpanable(String highlightString, String sourceString, TextView tv) {
        SpannableString mSpannableString = new SpannableString(sourceString);
        String[] renameSuffixArray = Utils.searchKeywords(highlightString);
        for (String s : renameSuffixArray) {
            if (!s.isEmpty()) {
                Pattern p = Pattern.compile(s, Pattern.CASE_INSENSITIVE);
                Matcher matcher = p.matcher(sourceString);
                while (matcher.find()) {
                    int start = matcher.start();
                    int end = matcher.end();
                    mSpannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        tv.setText(mSpannableString);
    }

    /**
     * With back ignored, the screen is left only through power off, the format dialog or the
     * degraded RAID continue dialog.
     */
    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }
}
