/*
 * Shows the app's about screen: a title bar whose back action closes the activity, a line with the
 * current app version, and a set of buttons. Each button is fetched through $ with this activity
 * as the second argument, and onClick dispatches on the clicked view's id. The three legal-text
 * buttons open WebViewActivity and differ only in the integer "mLoadId" extra and the "Title"
 * extra. Two buttons only show a toast, and the test button opens OtgFilesActivity.
 */
package com.lenovo.smartpan.ui.mine.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.local.OtgFilesActivity;
import com.lenovo.smartpan.ui.mine.WebViewActivity;
import com.lenovo.smartpan.utils.AppVersionUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = AboutUsActivity.class.getSimpleName();
    private TextView mAppVersion;
    private LoginSession mLoginSession;
    private TitleBackLayout mTitleBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_about_us);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
    }

    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish() so the closing transition slides the previous screen
        // in from the left and this one out to the right, instead of using the default animation.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        initTitleLayout();
        mAppVersion = $(R.id.app_version);
        // The version text is the label string followed directly by the formatted version, with no
        // separator added by "%s%s".
        mAppVersion.setText(String.format("%s%s", getString(R.string.txt_app_cur_version),
                AppVersionUtils.formatAppVersion(AppVersionUtils.getAppVersion())));
        // 隐私政策/授权书/版权
        Button btnPrivacyPolicy = $(R.id.btn_about_privacy_policy, this);
        Button btnLicenses = $(R.id.btn_about_licenses, this);
        Button btnCopyright = $(R.id.btn_about_copyright, this);
        // 软件授权协议
        Button btnSoftLicenses = $(R.id.btn_about_software_licenses, this);
        // 软件源代码
        Button btnCodeLicenses = $(R.id.btn_about_code_licenses, this);
        // 测试入口,默认隐藏
        Button btnTestWrap = $(R.id.btn_about_test_wrap, this);
        // The test container is fetched with View.GONE, matching the comment that this entry is
        // hidden by default.
        LinearLayout layoutTestWrap = $(R.id.layout_test_wrap, View.GONE);
    }

    private void initTitleLayout() {
        mTitleBackLayout = $(R.id.layout_title);
        mTitleBackLayout.setTitle(R.string.tool_about_us);
        mTitleBackLayout.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRootView = mTitleBackLayout;
        // The title bar only shows the title and the back control, because the content area and
        // the left text are both switched off.
        mTitleBackLayout.setContentLayoutVisible(false);
        mTitleBackLayout.setLeftTextVisible(false);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.btn_about_privacy_policy:
                intent = new Intent(this, WebViewActivity.class);
                int privacy_policy_type = 0;
                intent.putExtra("mLoadId",privacy_policy_type);
                intent.putExtra("Title",getString(R.string.txt_about_privacy_policy));
                startActivity(intent);
                break;
            case R.id.btn_about_licenses:
                intent = new Intent(this, WebViewActivity.class);
                int licenses_type = 1;
                intent.putExtra("mLoadId",licenses_type);
                intent.putExtra("Title",getString(R.string.txt_about_licenses));
                startActivity(intent);
                break;
            case R.id.btn_about_copyright:
                intent = new Intent(this, WebViewActivity.class);
                int copyright_type = 2;
                intent.putExtra("mLoadId",copyright_type);
                intent.putExtra("Title",getString(R.string.txt_about_copyright));
                startActivity(intent);
                break;
            case R.id.btn_about_software_licenses:
                // These two entries open no page and only show their label text as a toast.
                ToastHelper.showToast(getResources().getString(R.string.txt_about_software_licenses));
                break;
            case R.id.btn_about_code_licenses:
                ToastHelper.showToast(getResources().getString(R.string.txt_about_code_licenses));
                break;
            case R.id.btn_about_test_wrap:
                 // The test entry starts OtgFilesActivity with no extras.
                 intent = new Intent(this, OtgFilesActivity.class);
                 startActivity(intent);
                break;
            default:
                break;
        }
    }
}
