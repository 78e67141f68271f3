/*
 * Screen that reads the device's disk sleep schedule, lets the user turn automatic sleep on or off
 * and pick a sleep time, a wake time and repeat days, then sends the result to the device. Each
 * onResume fetches the status through OneOSGetDormantStatusAPI and fills both the working fields
 * (isSetAuto, mDormantTime, mAwakenTime, mRepeatDay) and their default copies. The switch, pickers
 * and day dialogs then edit only the working fields, and after each edit setSaveTxt asks isChanged
 * whether they differ from the defaults, enabling or greying the save text. Saving either sends
 * the schedule through OneOSStandbyAPI.setAuto after local checks or calls closeAuto, and finishes
 * the screen on success.
 */
package com.lenovo.smartpan.ui.mine.devicemanage;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogGravity;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.SharedPreferencesHelper;
import com.lenovo.smartpan.model.oneos.api.system.OneOSGetDormantStatusAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSStandbyAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.tools.base.BaseDialog;
import com.lenovo.smartpan.ui.tools.dialog.SelectDialog;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.SwitchButton;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.timepicker.PickerDialog;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>设置硬盘休眠界面</p>
 */

public class SetDiskDormantActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "SetDiskDormantActivity";

    /**
     * 是否设置了自动休眠
     */
    private boolean isSetAuto = false;

    /**
     * 默认是否开启为自动休眠
     */
    private boolean isDefaultSet;

    private TitleBackLayout mTitleLayout;

    private SwitchButton mDiskDormantSwitch;

    private LinearLayout mAutoDormantLayout;

    /**
     * 自动休眠时间
     */
    private String mDormantTime = "00:00";

    /**
     * 默认自动休眠时间
     */
    private String mDefaultDormantTime;

    /**
     * 自动唤醒时间
     */
    private String mAwakenTime = "00:00";

    /**
     * 默认自动唤醒时间
     */
    private String mDefaultAwakenTime;

    /**
     * 自动休眠日期
     */
    private ArrayList<Integer> mRepeatDay = new ArrayList<>();

    /**
     * 重复日期类型在选择列表中的位置
     */
    private int initRepeatType = 2;
    private String showRepeatDay = "";

    private TextView mDormantTimeTv;
    private TextView mAwakenTimeTv;
    private TextView mReuseTv;
    /**
     * Today's date at the chosen sleep hour and minute, in milliseconds; it is read only by the
     * 30-minute gap check on save, together with mAwakenTimeInMillis.
     */
    private long mDormantTimeInMillis;
    private long mAwakenTimeInMillis;
    /**
     * Raw repeat-day string from the status response, parsed into day numbers by stringToIntArray.
     */
    private String mAutoRepeat;
    private HashMap<String, String> map = new HashMap<>();

    /**
     * Repeat days as last loaded from the device, compared with mRepeatDay as a set by
     * checkRepeatDay to detect unsaved edits.
     */
    private ArrayList<Integer> mDefaultRepeatDay = new ArrayList<>();
    /**
     * Created on the thread that builds the activity and used only for the delayed status retry;
     * onDestroy clears its pending callbacks.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_disk_dormant);
        // Views must exist before any status result arrives, because the status callback writes
        // straight into the text views and the switch.
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        // Status is fetched again on every resume, so coming back to this screen replaces unsaved
        // edits and the defaults with the device's current values.
        super.onResume();
        //获取休眠状态
        getDistDormantStatus();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending status retry so getDistDormantStatus cannot run again after the screen
        // is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 初始化各个控件
     */
    private void initViews() {
        mTitleLayout = (TitleBackLayout) $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.txt_set_device_dormant);
        mTitleLayout.setRightTxt(R.string.save);
        mTitleLayout.setRightTxtColor(R.color.gray);
        // With the switch on, checks run in this order and the first failure shows its toast and
        // stops: empty sleep time, empty wake time, equal times, a FileUtils.clockDistance result
        // of 1800000 ms (30 minutes) or less, then an empty day list. With the switch off, saving
        // closes automatic sleep without these checks.
        mTitleLayout.setOnRightTxtClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 选择自动休眠
                if (isSetAuto) {
                    // 判断入参是否为空
                    if (EmptyUtils.isEmpty(mDormantTime)) {
                        ToastHelper.showToast(R.string.set_dormant_tips1);
                    } else if (EmptyUtils.isEmpty(mAwakenTime)) {
                        ToastHelper.showToast(R.string.set_dormant_tips2);
                    } else if (mDormantTime.equals(mAwakenTime)) {
                        // 休眠时间和唤醒时间相等时
                        ToastHelper.showToast(R.string.set_dormant_tips4);
                    } else if (FileUtils.clockDistance(mDormantTimeInMillis, mAwakenTimeInMillis) <= 1800000) {
                        // 休眠时间和唤醒时间相差不超过0.5H
                        ToastHelper.showToast(R.string.set_dormant_tips5);
                    } else if (EmptyUtils.isEmpty(mRepeatDay)) {
                        ToastHelper.showToast(R.string.set_dormant_tips3);
                    } else {
                        // The preference defaults to true, so the warning dialog appears until its
                        // check box is ticked; only its positive button goes on to send the
                        // schedule.
                        if (SharedPreferencesHelper.get("SHOW_TIP_AUTO_DORMANT", true)) {
                            new LenovoDialog.Builder(SetDiskDormantActivity.this)
                                    .title(R.string.tips)
                                    .content(R.string.set_dormant_tip_content)
                                    .positive(R.string.continue_settings)
                                    .contentGravity(DialogGravity.CENTER)
                                    .onPositive(new LenovoDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                            setDormantTime();
                                            dialog.dismiss();
                                        }
                                    })
                                    .negativeBgRes(R.drawable.selector_bg_lenovo_dialog_button_left_orange)
                                    .negativeColorRes(R.color.orange)
                                    .negative(R.string.cancel)
                                    .onNegative(new LenovoDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .checkBox(true).checkCallback(new LenovoDialog.CheckBoxCallback() {
                                @Override
                                public void onCheckBoxChange(@NonNull LenovoDialog dialog, boolean isCheck) {
                                    // Stores the inverse of the box, so ticking it writes false
                                    // and later saves skip straight to setDormantTime.
                                    SharedPreferencesHelper.put("SHOW_TIP_AUTO_DORMANT", !isCheck);
                                }
                            })
                                    .show();
                        } else {
                            setDormantTime();
                        }
                    }
                } else {
                    // 关闭自动休眠
                    unsetAutoDormant();
                }
            }
        });
        // Save starts disabled; setSaveTxt enables it only when isChanged reports a difference
        // from the loaded defaults.
        mTitleLayout.setRightTxtClickable(false);
        // Back finishes at once when nothing differs from the defaults; otherwise showDialog asks
        // before discarding the edits.
        mTitleLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 判断设置是否发生改变
                if (isChanged()) {
                    showDialog();
                } else {
                    finish();
                }
            }
        });
        // These buttons are given this activity, whose onClick dispatches on their ids to the two
        // time pickers and the repeat-day dialog.
        final Button btnDormantTime = (Button) $(R.id.btn_device_auto_dormant_time, this);
        final Button btnAwakenTime = (Button) $(R.id.btn_device_auto_awaken_time, this);
        final Button btnReuse = (Button) $(R.id.btn_device_auto_reuse, this);
        // The panel holding the time and day rows is shown only while automatic sleep is on;
        // checkedChangeListener and the status callback toggle it.
        mAutoDormantLayout = (LinearLayout) $(R.id.layout_setting_auto_dormant, View.GONE);
        mDiskDormantSwitch = (SwitchButton) $(R.id.switch_disk_dormant);
        mDiskDormantSwitch.setChecked(false);
        mDormantTimeTv = (TextView) $(R.id.tv_device_auto_dormant_time);
        mDormantTimeTv.setText(mDormantTime);
        mAwakenTimeTv = (TextView) $(R.id.tv_device_auto_awaken_time);
        mAwakenTimeTv.setText(mAwakenTime);
        mReuseTv = (TextView) $(R.id.tv_device_auto_reuse);
        // Attached after the initial setChecked(false); the listener's isPressed check ignores
        // programmatic changes either way.
        mDiskDormantSwitch.setOnCheckedChangeListener(checkedChangeListener);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // 默认每天
        for (int i = 0; i < 7; i++) {
            // Every day, 0 through 6, is the starting schedule until the device status replaces
            // it.
            mRepeatDay.add(i);
        }

        // Both millis values start at today's midnight to match the "00:00" text defaults; seconds
        // and milliseconds are left as they are here, unlike in the pickers.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        mDormantTimeInMillis = mAwakenTimeInMillis = calendar.getTimeInMillis();
        map.put("0", getResources().getString(R.string.recording_day_7));
        map.put("1", getResources().getString(R.string.recording_day_1));
        map.put("2", getResources().getString(R.string.recording_day_2));
        map.put("3", getResources().getString(R.string.recording_day_3));
        map.put("4", getResources().getString(R.string.recording_day_4));
        map.put("5", getResources().getString(R.string.recording_day_5));
        map.put("6", getResources().getString(R.string.recording_day_6));
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void onClick(View view) {
        // Routes the three row buttons set up in initViews; other ids do nothing.
        switch (view.getId()) {
            case R.id.btn_device_auto_dormant_time:
                // 自动休眠时间
                showDormantTimeDialog();
                break;
            case R.id.btn_device_auto_awaken_time:
                // 自动唤醒时间
                showAwakenTimeDialog();
                break;
            case R.id.btn_device_auto_reuse:
                // 自动唤醒重复日期
                showSetRepeatDayDialog();
                break;
            default:
                break;
        }
    }

    /**
     * 用来监听开关按钮的状态
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Changes not made by a press, such as the setChecked calls in this class, are ignored
            // so they cannot flip isSetAuto.
            if (!buttonView.isPressed()) {
                return;
            }
            switch (buttonView.getId()) {
                case R.id.switch_disk_dormant:
                    // isChanged reads the switch's checked state, which has already changed, so
                    // calling this before isSetAuto is toggled still sees the new value.
                    setSaveTxt();
                    // isSetAuto is toggled rather than copied from isChecked, and the switch and
                    // panel are set to match it.
                    if (isSetAuto) {
                        isSetAuto = false;
                        mDiskDormantSwitch.setChecked(isSetAuto);
                        mAutoDormantLayout.setVisibility(View.GONE);
                    } else {
                        isSetAuto = true;
                        mDiskDormantSwitch.setChecked(isSetAuto);
                        mAutoDormantLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 选择休眠时间
     */
    private void showDormantTimeDialog() {
        // The picker needs an "HH:mm" string: for "23:30", substring(0, 2) gives hour "23" and
        // substring(3, 5) gives minute "30".
        if (EmptyUtils.isEmpty(mDormantTime)) {
            return;
        }
        new PickerDialog.Builder(this)
                .setGravity(Gravity.BOTTOM)
                .setTitle(getString(R.string.time_title))
                .setConfirm(getString(R.string.confirm))
                .setCancel(getString(R.string.cancel))
                .setHour(mDormantTime.substring(0, 2))
                .setMinute(mDormantTime.substring(3, 5))
                .initTimeData()
                .setListener(new PickerDialog.OnListener() {
                    @Override
                    public void onSelected(BaseDialog dialog, int hour, int minute) {
                        // Builds today's date at the picked time with seconds and milliseconds
                        // zeroed, so hour 1 and minute 5 become "01:05" for both the text and
                        // mDormantTime.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        mDormantTimeInMillis = calendar.getTimeInMillis();
                        String time = FileUtils.formatTime(calendar.getTimeInMillis(), "HH:mm");
                        mDormantTimeTv.setText(time);
                        mDormantTime = time;
                        setSaveTxt();
                    }

                    @Override
                    public void onCancel(BaseDialog dialog) {
                        // Cancelling changes nothing but still refreshes the save state.
                        setSaveTxt();
                    }
                })
                .show();
    }

    /**
     * 选择唤醒时间
     */
    private void showAwakenTimeDialog() {
        // Same "HH:mm" rule and slicing as the sleep time picker, applied to mAwakenTime.
        if (EmptyUtils.isEmpty(mAwakenTime)) {
            return;
        }
        new PickerDialog.Builder(this)
                .setGravity(Gravity.BOTTOM)
                .setTitle(getString(R.string.time_title))
                .setConfirm(getString(R.string.confirm))
                .setCancel(getString(R.string.cancel))
                .setHour(mAwakenTime.substring(0, 2))
                .setMinute(mAwakenTime.substring(3, 5))
                .initTimeData()
                .setListener(new PickerDialog.OnListener() {
                    @Override
                    public void onSelected(BaseDialog dialog, int hour, int minute) {
                        // Same construction as the sleep picker; the result feeds
                        // mAwakenTimeInMillis for the 30-minute gap check.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        mAwakenTimeInMillis = calendar.getTimeInMillis();
                        String time = FileUtils.formatTime(calendar.getTimeInMillis(), "HH:mm");
                        mAwakenTimeTv.setText(time);
                        mAwakenTime = time;
                        setSaveTxt();
                    }

                    @Override
                    public void onCancel(BaseDialog dialog) {
                        setSaveTxt();
                    }
                })
                .show();
    }

    /**
     * 选择重复日期
     */
    private void showSetRepeatDayDialog() {
        // List positions 0 to 3 are weekdays, weekend, every day and custom; initRepeatType
        // preselects the last pattern chosen or derived by setShowRepeat.
        new SelectDialog.Builder(this)
                .setGravity(Gravity.BOTTOM)
                .setTitle(R.string.txt_device_auto_reuse)
                .setList(new String[]{getResources().getString(R.string.recording_mon_to_fri), getResources().getString(R.string.recording_week_day), getResources().getString(R.string.recording_every_day), getResources().getString(R.string.recording_custom_day)})
                .setSingleSelect()
                .setSelect(initRepeatType)
                .setListener(new SelectDialog.OnListener<String>() {
                    @Override
                    public void onSelected(BaseDialog dialog, HashMap<Integer, String> data) {
                        // The custom position is tested first; it opens the day dialog and leaves
                        // mRepeatDay unchanged here, so the setSaveTxt below runs before the
                        // custom choice is made.
                        if (data.keySet().contains(3)) {
                            showCustomDayDialog();
                        } else if (data.keySet().contains(0)) {
                            // Days 1 to 5, which setShowRepeat labels Monday to Friday; day 0 is
                            // Sunday in that mapping.
                            mRepeatDay.clear();
                            mRepeatDay.add(1);
                            mRepeatDay.add(2);
                            mRepeatDay.add(3);
                            mRepeatDay.add(4);
                            mRepeatDay.add(5);
                            mReuseTv.setText(data.get(0));
                            initRepeatType = 0;
                        } else if (data.keySet().contains(1)) {
                            // Days 0 and 6, which setShowRepeat labels Sunday and Saturday.
                            mRepeatDay.clear();
                            mRepeatDay.add(0);
                            mRepeatDay.add(6);
                            mReuseTv.setText(data.get(1));
                            initRepeatType = 1;
                        } else if (data.keySet().contains(2)) {
                            // All seven days, 0 to 6.
                            mRepeatDay.clear();
                            mRepeatDay.add(0);
                            mRepeatDay.add(1);
                            mRepeatDay.add(2);
                            mRepeatDay.add(3);
                            mRepeatDay.add(4);
                            mRepeatDay.add(5);
                            mRepeatDay.add(6);
                            mReuseTv.setText(data.get(2));
                            initRepeatType = 2;
                        }
                        setSaveTxt();
                    }

                    @Override
                    public void onCancel(BaseDialog dialog) {
                        setSaveTxt();
                    }
                })
                .show();
    }

    /**
     * 提供用户自定义日期
     */
    private void showCustomDayDialog() {
        // The current days become the preselected positions, where position i lists the label for
        // day i, so position 0 is day 0.
        int[] select = new int[mRepeatDay.size()];
        for (int i = 0; i < mRepeatDay.size(); i++) {
            select[i] = mRepeatDay.get(i);
        }
        new SelectDialog.Builder(this)
                .setGravity(Gravity.BOTTOM)
                .setTitle(R.string.txt_device_auto_reuse)
                .setList(new String[]{getResources().getString(R.string.recording_day_7), getResources().getString(R.string.recording_day_1), getResources().getString(R.string.recording_day_2), getResources().getString(R.string.recording_day_3), getResources().getString(R.string.recording_day_4), getResources().getString(R.string.recording_day_5), getResources().getString(R.string.recording_day_6), })
                .setMaxSelect(7)
                .setMinSelect(1)
                .setSelect(select)
                .setListener(new SelectDialog.OnListener<String>() {
                    @Override
                    public void onSelected(BaseDialog dialog, HashMap<Integer, String> data) {
                        // The selected positions replace the days; their order does not matter
                        // because checkRepeatDay compares as sets.
                        mRepeatDay.clear();
                        Set<Integer> keys = data.keySet();
                        mRepeatDay.addAll(keys);
                        Log.e(TAG, mRepeatDay.toString());
                        // setShowRepeat also sets initRepeatType, so choosing exactly Saturday and
                        // Sunday here later preselects the weekend option in the repeat dialog.
                        mReuseTv.setText(setShowRepeat(mRepeatDay));
                        setSaveTxt();
                    }

                    @Override
                    public void onCancel(BaseDialog dialog) {
                        setSaveTxt();
                    }
                })
                .show();
    }

    /**
     * 设置硬盘自动休眠
     */
    private void setDormantTime() {
        // Runs only after all save checks pass; the request is asynchronous and its callbacks
        // drive the loading view and the result.
        OneOSStandbyAPI autoDormantAPI = new OneOSStandbyAPI(mLoginSession);
        autoDormantAPI.setListener(new OneOSStandbyAPI.OnStandbyListener() {
            @Override
            public void onStart(String cookie) {
                showLoading(R.string.setting);
            }

            @Override
            public void onSuccess(String cookie) {
                dismissLoading();
                ToastHelper.showToast(R.string.setting_success);
                // Defaults take the saved values before finish, so nothing counts as changed
                // afterwards.
                mDefaultAwakenTime = mAwakenTime;
                mDefaultDormantTime = mDormantTime;
                mDefaultRepeatDay = mRepeatDay;
                finish();
            }

            @Override
            public void onFailure(String cookie, int errorNo, String strMsg) {
                dismissLoading();
                // On failure the screen stays open with the edits intact so the user can retry.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }
        });
        // Sends the "HH:mm" sleep and wake strings and the day numbers from mRepeatDay.
        autoDormantAPI.setAuto(mDormantTime, mAwakenTime, mRepeatDay);
    }

    /**
     * 获取硬盘休眠状态
     */
    private void getDistDormantStatus() {
        // While the session token needs refreshing, the status request is put off and retried
        // every 2 seconds until the refresh is done or the screen is destroyed.
        if (isNeedRefreshToken()) {
            // Reschedules itself every 2000 ms while isNeedRefreshToken is true; onDestroy removes
            // any pending retry.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getDistDormantStatus();
                }
            }, 2000);
        } else {
            OneOSGetDormantStatusAPI getDormantStatusAPI = new OneOSGetDormantStatusAPI(mLoginSession);
            getDormantStatusAPI.setOnSystemGetDormantStatusListener(new OneOSGetDormantStatusAPI.OnSystemGetDormantStatusListener() {
                @Override
                public void onStart(String cookie) {

                }

                @Override
                public void onSuccess(String cookie, int isHardDiskNeedDormant, Boolean isDormantSet, Boolean isAutoDormant,
                                      String hardDiskDormantTime, String hardDiskWeakTime, String hardDiskDormantRepeat, ArrayList<Integer> repeat) {
                    // Values 0 and 2 each show their own toast; any other value shows nothing and
                    // the rest of the status is applied either way.
                    switch (isHardDiskNeedDormant) {
                        case 0:
                            ToastHelper.showToast(R.string.tip_domant_0);
                            break;
                        case 2:
                            ToastHelper.showToast(R.string.tip_domant_2);
                            break;
                        default:
                            break;
                    }
                    // Working fields and defaults get the same values, so isChanged reports no
                    // change right after a load.
                    isSetAuto = isAutoDormant;
                    isDefaultSet = isAutoDormant;
                    mDormantTime = hardDiskDormantTime;
                    mDefaultDormantTime = hardDiskDormantTime;
                    mDormantTimeTv.setText(mDormantTime);
                    mAwakenTime = hardDiskWeakTime;
                    mDefaultAwakenTime = hardDiskWeakTime;
                    mAwakenTimeTv.setText(mAwakenTime);
                    mAutoRepeat = hardDiskDormantRepeat;
                    // stringToIntArray returns null for "null" or empty text; an empty list stands
                    // in so later code can use it.
                    mRepeatDay = stringToIntArray(mAutoRepeat);
                    if (mRepeatDay == null) {
                        mRepeatDay = new ArrayList<>();
                    }
                    // Defaults are copied element by element, so later edits to mRepeatDay leave
                    // them untouched.
                    mDefaultRepeatDay.clear();
                    mDefaultRepeatDay.addAll(mRepeatDay);
                    // The label is built from the response's parsed repeat list, not from
                    // mRepeatDay; if that list is null or empty, setShowRepeat resets both
                    // mRepeatDay and mDefaultRepeatDay to all seven days.
                    mReuseTv.setText(setShowRepeat(repeat));
                    Calendar calendar = Calendar.getInstance();
                    // Each time is split on ":", so "07:45" sets hour 7 and minute 45. The millis
                    // are rebuilt so the gap check on save matches the loaded times.
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hardDiskDormantTime.split(":")[0]));
                    calendar.set(Calendar.MINUTE, Integer.valueOf(hardDiskDormantTime.split(":")[1]));
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    mDormantTimeInMillis = calendar.getTimeInMillis();
                    Calendar calendar2 = Calendar.getInstance();
                    calendar2.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hardDiskWeakTime.split(":")[0]));
                    calendar2.set(Calendar.MINUTE, Integer.valueOf(hardDiskWeakTime.split(":")[1]));
                    calendar2.set(Calendar.SECOND, 0);
                    calendar2.set(Calendar.MILLISECOND, 0);
                    mAwakenTimeInMillis = calendar2.getTimeInMillis();
                    // Syncs the switch and panel with the loaded state; the listener's isPressed
                    // check ignores this setChecked.
                    if (isSetAuto) {
                        mDiskDormantSwitch.setChecked(true);
                        mAutoDormantLayout.setVisibility(View.VISIBLE);
                    } else {
                        mDiskDormantSwitch.setChecked(false);
                        mAutoDormantLayout.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onFailure(String cookie, int errorNo, String strMsg) {
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                }
            });
            getDormantStatusAPI.get();
        }

    }

    /**
     * 将string类型的日期转换为int
     */
    private ArrayList<Integer> stringToIntArray(String autoRepeat) {
        // "null" in any case, or empty text, yields null, which the caller replaces with an empty
        // list.
        if (autoRepeat.equalsIgnoreCase("null") || EmptyUtils.isEmpty(autoRepeat)) {
            return null;
        }
        ArrayList<Integer> repeat = new ArrayList<>();
        // Skips the first and last characters and reads only odd positions, so entries must be
        // single digits with one separator between them. For example "[1,0]" reads '1' then '0',
        // and 0 is put at the front, giving [0, 1].
        for (int i = 1; i < autoRepeat.length() - 1; i++) {
            if (i % 2 == 1) {
                if (Integer.parseInt(String.valueOf(autoRepeat.charAt(i))) == 0) {
                    repeat.add(0, Integer.parseInt(String.valueOf(autoRepeat.charAt(i))));
                } else {
                    repeat.add(Integer.parseInt(String.valueOf(autoRepeat.charAt(i))));
                }
            }
        }
        Log.e(TAG, repeat.toString());
        return repeat;
    }

    /**
     * 关闭自动休眠
     */
    private void unsetAutoDormant() {
        // Closing sends no times or days and shows no loading view; success finishes the screen.
        OneOSStandbyAPI autoDormantAPI = new OneOSStandbyAPI(mLoginSession);
        autoDormantAPI.setListener(new OneOSStandbyAPI.OnStandbyListener() {
            @Override
            public void onStart(String cookie) {

            }

            @Override
            public void onSuccess(String cookie) {
                ToastHelper.showToast(R.string.closing_success);
                finish();
            }

            @Override
            public void onFailure(String cookie, int errorNo, String strMsg) {
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));

            }
        });
        autoDormantAPI.closeAuto();
    }

    /**
     * 弹窗提示是否放弃设置
     */
    private void showDialog() {
        // Confirm discards the edits and finishes; cancel only closes the dialog and keeps the
        // screen.
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.hint_back)
                .contentGravity(DialogGravity.CENTER)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        finish();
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
     * 设置是否更改
     */
    private boolean isChanged() {
        try {
            // Checks the switch against isDefaultSet, then both times as strings, then the days as
            // sets. Before the first status load the default times are null, so equals throws and
            // the catch below reports a change.
            if (isDefaultSet != mDiskDormantSwitch.isChecked() || !mDefaultAwakenTime.equals(mAwakenTime) || !mDefaultDormantTime.equals(mDormantTime)) {
                return true;
            }
            return checkRepeatDay();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * 根据设置是否更改来更新保存按钮状态
     */
    private void setSaveTxt() {
        // Save is enabled in the main color only while there are unsaved differences; otherwise it
        // stays grey and not clickable.
        if (isChanged()) {
            mTitleLayout.setRightTxtColor(R.color.main_color);
            mTitleLayout.setRightTxtClickable(true);
        } else {
            mTitleLayout.setRightTxtColor(R.color.gray);
            mTitleLayout.setRightTxtClickable(false);
        }
    }

    /**
     * 判断日期是否改变
     */
    private boolean checkRepeatDay() {
        // Set comparison ignores order and duplicates, so [1, 2] and [2, 1] count as unchanged.
        return !new HashSet<>(mDefaultRepeatDay).equals(new HashSet<>(mRepeatDay));
    }

    /**
     * 根据重复日期生成显示文字，并记录对应的重复日期类型
     */
    private String setShowRepeat(ArrayList<Integer> repeatDay) {
        ArrayList<Integer> days;
        // Index 0 is Monday through index 6 Sunday; day 0 maps to index 6 and day d to index d -
        // 1.
        int[] week = new int[]{0, 0, 0, 0, 0, 0, 0}; //初始化一周都没有选
        // A null or empty list resets both the working and default days to all seven and reports
        // every day, so this case is not seen as an edit.
        if (repeatDay == null || repeatDay.isEmpty()) {
            mRepeatDay.clear();
            mRepeatDay.add(0);
            mRepeatDay.add(1);
            mRepeatDay.add(2);
            mRepeatDay.add(3);
            mRepeatDay.add(4);
            mRepeatDay.add(5);
            mRepeatDay.add(6);
            initRepeatType = 2;

            mDefaultRepeatDay.clear();
            mDefaultRepeatDay.addAll(mRepeatDay);
            return getResources().getString(R.string.recording_every_day);
        }
        // Any seven-element list counts as every day without checking which days it holds.
        if (7 == repeatDay.size()) {
            initRepeatType = 2;
            return getResources().getString(R.string.recording_every_day);
        }

        days = repeatDay;
        // Example: days [0, 6] mark index 6 and index 5, producing "周六,周日," and the weekend type
        // 1.
        for (int i = 0; i < days.size(); i++) {
            if (days.get(i) == 0) {
                week[6] = 1; // 周日赋值给week数组的最后一个值
            } else {
                week[days.get(i) - 1] = 1;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < week.length; i++) {
            Log.e(TAG, String.valueOf(week[i]));
            if (1 == week[i]) {
                switch (i) {
                    case 0:
                        sb.append("周一,");
                        break;
                    case 1:
                        sb.append("周二,");
                        break;
                    case 2:
                        sb.append("周三,");
                        break;
                    case 3:
                        sb.append("周四,");
                        break;
                    case 4:
                        sb.append("周五,");
                        break;
                    case 5:
                        sb.append("周六,");
                        break;
                    case 6:
                        sb.append("周日,");
                        break;
                    default:
                        break;
                }
            }
        }
        // The regex ".$" drops the final character, the trailing comma.
        Log.e(TAG, sb.toString().replaceAll(".$", ""));
        if ("周六,周日,".equals(sb.toString())) {
            initRepeatType = 1;
            return getResources().getString(R.string.recording_week_day);
        }
        if ("周一,周二,周三,周四,周五,".equals(sb.toString())) {
            initRepeatType = 0;
            return getResources().getString(R.string.recording_mon_to_fri);
        }
        // Any other combination is custom and returns the joined names without the trailing comma,
        // so [1, 3] gives "周一,周三".
        initRepeatType = 3;
        return sb.toString().replaceAll(".$", "");
    }
}
