/*
 * Shows the device's disk sleep settings and lets the user put the disks to sleep at once. On
 * every resume it asks the device for its sleep status, toasts for some restart codes, and fills
 * the summary line with sleep time, wake time and a weekday description built by setShowRepeat.
 * Tapping the auto row opens SetDiskDormantActivity. Tapping force sleep shows a confirmation,
 * then checks all users' transfer tasks, asks a second time if any exist, and finally sends the
 * standby request; a failed task check still goes on to sleep.
 */
package com.lenovo.smartpan.ui.mine.devicemanage;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogGravity;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.oneos.api.system.OneOSGetDormantStatusAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSStandbyAPI;
import com.lenovo.smartpan.model.oneos.api.taskmanage.OneOSAllUsersTaskListAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 磁盘休眠
 */
public class DiskDormantActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DiskDormantActivity";
    private TitleBackLayout mTitleLayout;
    /**
     * Weekday labels keyed "0" to "6", filled once in initData; key "0" holds the recording_day_7
     * label.
     */
    private HashMap<String, String> map = new HashMap<>();
    private TextView mInfoAutoDormant;

    /**
     * Mirrors isEnableTimingDormant from the latest status result.
     */
    private boolean isSetAuto;
    /**
     * Copied from the status result only when timed sleep is enabled, so otherwise they keep
     * whatever they held before.
     */
    private String mDormantTime,mAwakenTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disk_dormant);
        initViews();
        initData();
    }

    private void initViews() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTitle(R.string.txt_device_dormant);

        // The two-argument lookup is the only place these two views are tied to this activity,
        // whose onClick handles both of their ids.
        RelativeLayout mLayoutAutoDormant = $(R.id.btn_device_auto_dormant, this);
        TextView mLayoutForceDormant = $(R.id.layout_force_dormant, this);

        mInfoAutoDormant = $(R.id.info_disk_dormant);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Status is fetched here rather than in onCreate, so returning from SetDiskDormantActivity
        // shows the settings just saved.
        getDistDormantStatus();
    }

    private void initData() {
        map.put("0", getResources().getString(R.string.recording_day_7));
        map.put("1", getResources().getString(R.string.recording_day_1));
        map.put("2", getResources().getString(R.string.recording_day_2));
        map.put("3", getResources().getString(R.string.recording_day_3));
        map.put("4", getResources().getString(R.string.recording_day_4));
        map.put("5", getResources().getString(R.string.recording_day_5));
        map.put("6", getResources().getString(R.string.recording_day_6));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_device_auto_dormant:
                Intent intent = new Intent(this, SetDiskDormantActivity.class);
                startActivity(intent);
                break;
            case R.id.layout_force_dormant:
                showDormantDialog();
                break;
            default:
                break;
        }
    }

    /**
     * First of up to two confirmations: confirm leads to the transfer check, cancel only
     * dismisses.
     */
    private void showDormantDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.confirm_warning_dormant)
                .contentGravity(DialogGravity.CENTER)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        getAllUserTrans();
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Sleep decision: transfers found leads to a second warning dialog, none found sleeps at once,
     * and a failed query also sleeps, so a failed check never blocks sleep.
     */
    private void getAllUserTrans() {
        OneOSAllUsersTaskListAPI api = new OneOSAllUsersTaskListAPI(mLoginSession);
        api.setOnAllUsersTaskLisListener(new OneOSAllUsersTaskListAPI.OnAllUsersTaskLisListener() {
            @Override
            public void onStart(String devSn) {

            }

            @Override
            public void onSuccess(String devSn, boolean isHasTrans) {
                if (isHasTrans) {
                    showExistTransDialog();
                } else {
                    forceDormant();
                }
            }

            @Override
            public void onFailure(String devSn, int errorNo, String strMsg) {
                forceDormant();
            }
        });
        api.list();
    }

    private void showExistTransDialog() {
        // The task result arrives asynchronously and may come after the user has left, when a
        // dialog can no longer be shown on this activity.
        if (isFinishing()) {
            return;
        }
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.confirm_warning_exist_trans)
                .contentGravity(DialogGravity.CENTER)
                .positive(R.string.txt_device_force_dormant)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        forceDormant();
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void getDistDormantStatus() {
        OneOSGetDormantStatusAPI api = new OneOSGetDormantStatusAPI(
                mLoginSession.getSession(), mLoginSession.getIp());
        api.setOnSystemGetDormantStatusListener(new OneOSGetDormantStatusAPI.OnSystemGetDormantStatusListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, int restart, Boolean isDormant, Boolean isEnableTimingDormant, String timingDormantTime, String timingAwakeTime, String disCap, ArrayList<Integer> repeat) {
                // Codes 0 and 2 each raise their own toast; 1 and any other value stay silent.
                switch (restart) {
                    case 0:
                        ToastHelper.showToast(R.string.tip_domant_0);
                        break;
                    case 1:
                        break;

                    case 2:
                        ToastHelper.showToast(R.string.tip_domant_2);
                        break;
                    default:
                        break;
                }
                isSetAuto = isEnableTimingDormant;
                if (isSetAuto) {
                    // The right title text is hidden in this branch and in the other one alike.
                    mTitleLayout.setRightTxtVisible(View.GONE);
                    mDormantTime = timingDormantTime;
                    mAwakenTime = timingAwakeTime;
                    // Builds sleep time, first info text, wake time, second info text, then the
                    // repeat text. For example "23:00", "07:00" and repeat [1,2,3,4,5] give
                    // "23:00", info1, "07:00", info2 and the Monday-to-Friday label.
                    mInfoAutoDormant.setText(String.format("%s%s%s%s%s", mDormantTime, getResources().getString(R.string.txt_disk_dormant_info1),
                            mAwakenTime, getResources().getString(R.string.txt_disk_dormant_info2), setShowRepeat(repeat)));
                } else {
                    mTitleLayout.setRightTxtVisible(View.GONE);
                    // Timed sleep is off, so the summary shows the unset label and the stored
                    // times are left alone.
                    mInfoAutoDormant.setText(R.string.txt_unset);

                }

            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                // Turns the error number and the server message into device error text.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }
        });
        api.get();
    }

    /**
     * onStart shows the sleeping loader; a failure dismisses it and toasts the error, while the
     * success callback takes no action here.
     */
    private void forceDormant() {
        OneOSStandbyAPI api = new OneOSStandbyAPI(mLoginSession);
        api.setListener(new OneOSStandbyAPI.OnStandbyListener() {

            @Override
            public void onStart(String devSn) {
                showLoading(R.string.sleeping);
            }

            @Override
            public void onSuccess(String devSn) {

            }

            @Override
            public void onFailure(String devSn, int errorNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }
        });
        api.sleep();

    }


    /**
     * @param repeat 星期数据
     */
    private String setShowRepeat(ArrayList<Integer> repeat) {
        // A null or empty list yields the not-set label.
        if (repeat == null || repeat.isEmpty()) {
            return getResources().getString(R.string.recording_no_set);
        }
        // Seven entries mean every day; this is decided by the count alone, without checking the
        // values.
        if (7 == repeat.size()) {
            return getResources().getString(R.string.recording_every_day);
        }
        // Slots run Monday (index 0) to Sunday (index 6). Input uses 0 for Sunday and 1 to 6 for
        // Monday to Saturday, so value v goes to slot v-1 and 0 goes to slot 6.
        int[] day = {0, 0, 0, 0, 0, 0, 0};
        StringBuilder stringBuilder = new StringBuilder();
        // A duplicate value sets the same slot again, so it appears only once in the output.
        // Example: [0,6] sets day[6] and day[5].
        for (int i = 0; i < repeat.size(); i++) {
            if (repeat.get(i) == 0) {
                day[6] = 1;
            } else {
                day[repeat.get(i) - 1] = 1;
            }
        }

        // Walking the slots from Monday to Sunday orders the labels the same way whatever the
        // input order was, with each label followed by a comma.
        for (int i = 0; i < day.length; i++) {
            Log.e(TAG, day[i] + "");
            if (1 == day[i]) {
                switch (i) {
                    case 0:
                        stringBuilder.append("周一,");
                        break;
                    case 1:
                        stringBuilder.append("周二,");
                        break;
                    case 2:
                        stringBuilder.append("周三,");
                        break;
                    case 3:
                        stringBuilder.append("周四,");
                        break;
                    case 4:
                        stringBuilder.append("周五,");
                        break;
                    case 5:
                        stringBuilder.append("周六,");
                        break;
                    case 6:
                        stringBuilder.append("周日,");
                        break;
                    default:
                        break;
                }
            }
        }
        // replaceAll(".$", "") removes the last character, the trailing comma.
        Log.e(TAG, stringBuilder.toString().replaceAll(".$", ""));
        // Exactly Saturday and Sunday, as in [0,6] giving "周六,周日,", uses the recording_week_day
        // label. The string match works because the slot walk fixes the order.
        if("周六,周日,".equals(stringBuilder.toString())){
            return getResources().getString(R.string.recording_week_day);
        }
        // Exactly Monday to Friday uses the recording_mon_to_fri label.
        if("周一,周二,周三,周四,周五,".equals(stringBuilder.toString())){
            return getResources().getString(R.string.recording_mon_to_fri);
        }
        // Any other set is returned as the comma-joined list without its trailing comma, e.g.
        // [3,1] gives "周一,周三".
        return stringBuilder.toString().replaceAll(".$", "");
    }
}
