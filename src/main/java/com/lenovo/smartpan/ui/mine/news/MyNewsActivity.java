/*
 * Shows a news screen made of a title bar with only a back action and an empty-state layout with
 * an image and a "no news" message. The login session is read once in onCreate. Each onResume
 * checks it and closes the screen if it was null. Every close, including the back button, goes
 * through the overridden finish, which adds a slide-out-to-the-right transition.
 */
package com.lenovo.smartpan.ui.mine.news;

import android.os.Bundle;
import android.view.View;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.TitleBackLayout;

public class MyNewsActivity extends BaseActivity implements View.OnClickListener{



    private static final String TAG = "MyNewsActivity";
    private EmptyLayout mEmptyLayout;

    private LoginSession mLoginSession;



    private void initDatas(){
        // This checks the session captured in onCreate, not a fresh one, so a session created
        // later does not keep the screen open.
        if (mLoginSession == null){
            this.finish();
        }
    }

    private void initTitleLayout(){
        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setTitle(R.string.tool_my_news);
        titleLayout.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going through finish() here also plays the custom slide animation.
                MyNewsActivity.this.finish();
            }
        });
        titleLayout.setContentLayoutVisible(false);
        mRootView = titleLayout;
        titleLayout.setLeftTextVisible(false);
        // 8 is the value of View.GONE, so the upload and transfer buttons are removed from the
        // layout.
        titleLayout.setUploadBtnVisible(8);
        titleLayout.setTransBtnVisible(8);
    }

    private void initEmptyLayout(){
        mEmptyLayout = $(R.id.layout_empty, 0);
        mEmptyLayout.setEmptyImage(R.drawable.empty_doc);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_news_no_result);
    }


    private void initViews(){
        initTitleLayout();
        initEmptyLayout();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_my_news);
        // The session is read before the views are built, and initDatas uses the same value on
        // every resume.
        mLoginSession = LoginManage.getInstance().getLoginSession();

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initDatas();
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is set right after super.finish(), so it applies to this closing screen.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }


}
