package com.lenovo.smartpan.ui.mine.devicemanage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.oneos.api.app.clock.ClockListener;
import com.lenovo.smartpan.model.oneos.api.app.clock.OneSpaceClockAPI;
import com.lenovo.smartpan.model.oneos.bean.ClockSetting;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

/**
 * 定时开关机: the device's clock state and schedule, and the way into SetAutoPowerActivity, which is
 * opened with the state and schedule shown here.
 */
public class AutoPowerActivity extends BaseActivity implements View.OnClickListener, ClockListener {
    private TitleBackLayout mTitleLayout;
    private LinearLayout mLinearLayout;
    private TextView stateInfo, onTimeInfo, offTimeInfo, repeatInfo;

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
        stateInfo = $(R.id.tv_auto_power_state);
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

    }

    @Override
    public void updateClockSettingSuccess() {

    }

    @Override
    public void onFailure(String url, int errorCode, String response) {
        dismissLoading();
        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, response));
    }

    /**
     * Shows the reported state; the schedule is shown while the clock is on.
     */
    private void resetRealState() {
        stateInfo.setText(isOpen ? R.string.auto_power_state_on : R.string.auto_power_state_off);
        mLinearLayout.setVisibility(isOpen && mClockSetting != null ? View.VISIBLE : View.GONE);
    }
}
