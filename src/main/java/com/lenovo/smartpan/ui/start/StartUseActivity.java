/*
 * Shows the start screen before device binding: a title bar whose left text logs the user out, a
 * button that opens BindDeviceActivity, and a banner. The banner is rebuilt in onResume, so its
 * page is recreated each time the screen returns to the foreground.
 */
package com.lenovo.smartpan.ui.start;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.bumptech.glide.Glide;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.widget.TitleBackLayout;

import java.util.ArrayList;
import java.util.List;

public class StartUseActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_use);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the banner on every resume, not once in onCreate.
        initData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start_use:
                // BindDeviceActivity is opened without finishing this screen, so Back returns
                // here.
                startActivity(new Intent(StartUseActivity.this, BindDeviceActivity.class));
                break;
        }
    }

    private void initViews() {
        TitleBackLayout mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setBackBtnVisible(false);
        mTitleLayout.setLeftTextVisible(true);
        mTitleLayout.setShadowRadius(0.0f);
        mTitleLayout.setTitle(R.string.pre_bind_device);
        mTitleLayout.setLeftTxt(R.string.pre_user_logout);
        mTitleLayout.setLeftTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a loading indicator, then calls doLoginOut.
                showLoading(R.string.loading_logout);
                doLoginOut();
            }
        });

        // Registered with this activity as click listener, which is what routes taps to onClick.
        Button mUseBtn = $(R.id.btn_start_use, this);

        ImageView mUseImage = $(R.id.im_start_user);
    }

    private void initData() {
        BGABanner mBanner = $(R.id.banner);

        List<View> mTabViews = new ArrayList<>();
        // 第一页
        View mPagerOne = View.inflate(this, R.layout.layout_start_use, null);
        TextView mResultTextTwo = $(mPagerOne, R.id.empty_text_two);
        mResultTextTwo.setText(R.string.txt_pre_scan_desc2);
        ImageView mErrorImage = $(mPagerOne, R.id.im_start_user);
        Glide.with(this).load(R.drawable.icon_start_use_t1_a1).centerInside().into(mErrorImage);
        mTabViews.add(mPagerOne);

        // The banner gets a single page: the inflated layout with its description text and an
        // image that Glide loads scaled to fit inside its view.
        mBanner.setData(mTabViews);
    }
}
