/*
 * Entry screen for updates. It shows whether an app update is available and opens the app or
 * device update screen when the matching row is tapped. The version text is refreshed on every
 * resume. initView passes this activity to both rows, and onClick routes by view id.
 */
package com.lenovo.smartpan.ui.mine.appsetting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.tencent.bugly.beta.Beta;

public class UpdateAssistantActivity extends BaseActivity implements View.OnClickListener {

    private TextView mVersionTv;

    private TextView mDeviceVerTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_update);
        initView();
        initNewVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        appVersion();
        deviceVersion();
    }

    private void initView() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setTitle(R.string.tool_update_assistant);
        RelativeLayout layoutAppVer = $(R.id.layout_app_ver, this);
        mVersionTv = $(R.id.app_ver);
        RelativeLayout layoutDeviceVer = $(R.id.layout_device_version, this);
        mDeviceVerTv = $(R.id.device_version_info);
    }

    /**
     * Reads the upgrade info the library holds right after the check call: null is shown as "up to
     * date", anything else as "new version available".
     */
    private void appVersion() {
        Beta.checkUpgrade(false, true);
        if (Beta.getUpgradeInfo() == null) {
            mVersionTv.setText(getString(R.string.txt_app_ver_is_new));
        } else {
            mVersionTv.setText(getString(R.string.txt_app_ver_have_new));
        }
    }

    private void deviceVersion() {
        if (LoginManage.getInstance().getLoginSession() == null) {

        }
    }

    private void initNewVersion() {
        Button about = $(R.id.about);
        Button deviceVersion = $(R.id.device_version);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Ids other than the two rows return without starting an activity.
        switch (view.getId()) {
            case R.id.layout_app_ver:
                intent = new Intent(this, AppUpdateActivity.class);
                break;
            case R.id.layout_device_version:
                intent = new Intent(this, SysUpdateActivity.class);
                break;
            default:
                return;
        }
        startActivity(intent);
    }
}
