package com.lenovo.smartpan.ui.mine.devicemanage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.oneos.api.app.clock.ClockListener;
import com.lenovo.smartpan.model.oneos.api.app.clock.OneSpaceClockAPI;
import com.lenovo.smartpan.model.oneos.bean.ClockSetting;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.widget.SwitchButton;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

/**
 * 定时开关机: the device's clock state and schedule, the switch that turns the clock on or off, and
 * the way into SetAutoPowerActivity, which is opened with the state and schedule shown here.
 */
public class AutoPowerActivity extends BaseActivity implements View.OnClickListener, ClockListener {
    private TitleBackLayout mTitleLayout;
    private SwitchButton mSwitchButton;
    private LinearLayout mLinearLayout;
    private TextView onTimeInfo, offTimeInfo, repeatInfo;

    /**
     * The state the device last reported; the schedule is null until the device has sent it.
     */
    private boolean isOpen;
    private ClockSetting mClockSetting;

    private OneSpaceClockAPI oneSpaceClockApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_power);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        oneSpaceClockApi = new OneSpaceClockAPI(mLoginSession);
        oneSpaceClockApi.setClockListener(this);
        initView();
    }

    /**
     * The state and schedule are read on every resume, so a schedule saved in
     * SetAutoPowerActivity shows on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showLoading(R.string.loading);
        oneSpaceClockApi.getClockStat("state");
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTitle(R.string.txt_device_auto_power);
        mSwitchButton = $(R.id.switch_auto_power);
        mSwitchButton.setOnCheckedChangeListener(mCheckedChangeListener);
        mLinearLayout = $(R.id.layout_auto_power_info);
        onTimeInfo = $(R.id.tv_device_on_time);
        offTimeInfo = $(R.id.tv_device_off_time);
        repeatInfo = $(R.id.tv_device_auto_repeat);
        $(R.id.btn_device_set_auto_time, this);
        resetRealState();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_device_set_auto_time:
                // SetAutoPowerActivity needs the schedule, so it opens once the device has sent it.
                if (mClockSetting != null) {
                    Intent intent = new Intent(this, SetAutoPowerActivity.class);
                    intent.putExtra("isOpen", isOpen);
                    intent.putExtra("ClockSetting", mClockSetting);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only taps count; resetRealState sets the switch without sending anything.
            if (!buttonView.isPressed()) {
                return;
            }
            showLoading(R.string.loading);
            oneSpaceClockApi.getClockStat(isChecked ? "on" : "off");
        }
    };

    @Override
    public void getClockStat(String clockStat) {
        isOpen = "on".equals(clockStat);
        oneSpaceClockApi.getClockSetting();
    }

    @Override
    public void getClockSetting(ClockSetting clockSetting) {
        dismissLoading();
        mClockSetting = clockSetting;
        onTimeInfo.setText(clockSetting.getTimeOn());
        offTimeInfo.setText(clockSetting.getTimeOff());
        repeatInfo.setText(clockSetting.getWeekInfo());
        resetRealState();
    }

    @Override
    public void setClockStatSuccess() {
        // The device took the state the switch was turned to.
        dismissLoading();
        isOpen = mSwitchButton.isChecked();
        resetRealState();
        ToastHelper.showToast(R.string.setting_success);
    }

    @Override
    public void updateClockSettingSuccess() {

    }

    @Override
    public void onFailure(String url, int errorCode, String response) {
        dismissLoading();
        // The switch goes back to the state the device last reported.
        resetRealState();
        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, response));
    }

    /**
     * Shows the reported state on the switch; the schedule is shown while the clock is on.
     */
    private void resetRealState() {
        mSwitchButton.setChecked(isOpen);
        mLinearLayout.setVisibility(isOpen && mClockSetting != null ? View.VISIBLE : View.GONE);
    }
}
