/*
 * Shows a help screen whose three buttons each open WebViewActivity with a numeric "mLoadId" extra
 * and a localized "Title" extra. The title bar hides its content area and left text. The back
 * control calls finish(), which closes the screen with a left-to-right slide.
 */
package com.lenovo.smartpan.ui.mine.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.mine.WebViewActivity;
import com.lenovo.smartpan.widget.TitleBackLayout;

public class HelpFeedbackActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = HelpFeedbackActivity.class.getSimpleName();

    private TitleBackLayout mTitleBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_help_feedback);
        initViews();
    }

    @Override
    public void finish() {
        super.finish();
        // The animation is set right after super.finish(). Both exits go through here, because the
        // title's back listener also calls finish().
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        initTitleLayout();
        // Each button is looked up with this activity passed as the second argument. onClick below
        // switches on these same three ids.
        Button btnFaqs = $(R.id.btn_help_with_faqs, this);
        Button btnInstallGuide = $(R.id.btn_installation_guide, this);
        Button btnFuncBrief = $(R.id.btn_function_brief, this);
    }

    private void initTitleLayout() {
        mTitleBackLayout = $(R.id.layout_title);
        mTitleBackLayout.setTitle(R.string.tool_help_feedback);
        mTitleBackLayout.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Points the inherited mRootView at the title layout, as MyVipActivity also does.
        mRootView = mTitleBackLayout;
        mTitleBackLayout.setContentLayoutVisible(false);
        mTitleBackLayout.setLeftTextVisible(false);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent;
        // The cases differ only in the mLoadId value (3, 4 or 5) and the title string. An id
        // matching none of them falls through the switch with no action.
        switch (id) {
            case R.id.btn_help_with_faqs:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("mLoadId", 3);
                intent.putExtra("Title", getString(R.string.txt_help_with_faqs));
                startActivity(intent);
                break;

            case R.id.btn_installation_guide:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("mLoadId", 4);
                intent.putExtra("Title", getString(R.string.txt_installation_guide));
                startActivity(intent);
                break;

            case R.id.btn_function_brief:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("mLoadId", 5);
                intent.putExtra("Title", getString(R.string.txt_function_brief));
                startActivity(intent);
                break;
        }
    }
}
