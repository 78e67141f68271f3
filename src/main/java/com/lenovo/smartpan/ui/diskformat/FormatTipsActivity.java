/*
 * First step of disk setup: shows a formatting explanation and, on Next, sends one hard-coded
 * device model straight to DiskFormatActivity with RAID1 and every other model to
 * DiskInfoActivity, both with isInit true. The needFinish extra decides whether the back arrow
 * shows and where a back press leads.
 */
package com.lenovo.smartpan.ui.diskformat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.widget.TitleBackLayout;

public class FormatTipsActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "FormatTipsActivity";

    /**
     * Defaults to true when the extra is missing. In that case the back arrow is hidden and back
     * presses open the device screen.
     */
    private boolean needFinish = true;
    private String model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_disk_format_tips);
        initViews();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            needFinish = intent.getBooleanExtra("needFinish", true);
        }

        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        mRootView = titleBackLayout;
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setBackVisible(!needFinish);

        titleBackLayout.setLeftTextVisible(false);

        $(R.id.layout_next, this);

        TextView tv_startFormatDesc = $(R.id.tv_start_format_desc);

        mLoginSession = LoginManage.getInstance().getLoginSession();

        // Read once here and compared in onClick, so the session must hold device info when this
        // screen opens.
        model = mLoginSession.getDeviceInfo().getModel();

        tv_startFormatDesc.setText(R.string.disk_format_tips1_1);

        titleBackLayout.setTitle(R.string.disk_format_title1);

    }

    @Override
    public void onBackPressed() {
        // When needFinish is true, the device screen is opened instead of returning to the
        // previous activity, and finish is not called here.
        if (needFinish) {
            gotoDeviceActivity(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_next:
                // Only this model skips DiskInfoActivity and goes straight to formatting with mode
                // RAID1 and needSure set.
                if (model.equalsIgnoreCase("L-SSC101")) {
                    Intent intent = new Intent(FormatTipsActivity.this, DiskFormatActivity.class);
                    intent.putExtra("formatType", "RAID1");
                    intent.putExtra("needSure", true);
                    intent.putExtra("isInit", true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(FormatTipsActivity.this, DiskInfoActivity.class);
                    intent.putExtra("isInit", true);
                    startActivity(intent);
                }
                break;
        }
    }


}
