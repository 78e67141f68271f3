/*
 * Runs a feedback form with a message field and a contact field, where one shared text watcher
 * enables the post button only while both fields hold text. Tapping post hides the keyboard and
 * disables the button again until the next edit. Both network helpers wait for a token refresh
 * first: while isNeedRefreshToken() reports true, each reposts itself on a Handler every 2000 ms
 * and tries again. Once it is false, they read the current login session from LoginManage.
 */
package com.lenovo.smartpan.ui.mine.feedback;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.system.OneOSVersionAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.InputMethodUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;

public class FeedbackActivity extends BaseActivity{


    private static final String TAG = "FeedbackActivity";

    private EditText mFeedbackEdit;
    private EditText mUserContactEdit;
    private Button mPostBtn;

    /**
     * Both edit fields share this one watcher, so a change in either field re-checks both.
     */
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The state is read from the two fields, not from the changed text s. For example,
            // typing "a" into the message while the contact is still empty leaves the button
            // disabled.
            boolean isFeedbackEmpty = !(mFeedbackEdit.getText().length() > 0);
            boolean isUserContactEmpty = !(mUserContactEdit.getText().length() > 0);
            if (!isFeedbackEmpty && !isUserContactEmpty){
                mPostBtn.setEnabled(true);
            } else {
                mPostBtn.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Each retry schedules exactly one further attempt 2000 ms later, so it keeps polling until
     * the token no longer needs refreshing.
     */
    private void getOneOSVersion(){
        if (isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSVersion();
                }
            }, 2000);
        } else {
            // The IP and port come from the session as it stands after the refresh check has
            // passed.
            final LoginSession mLoginSession = LoginManage.getInstance().getLoginSession();
            String ip = mLoginSession.getIp();
            String port = mLoginSession.getPort();

            new OneOSVersionAPI(ip, port, true);
        }
    }

    private void initView(){
        TitleBackLayout layoutTitle = $(R.id.layout_title);
        layoutTitle.setOnClickBack(this);
        layoutTitle.setTitle(R.string.tool_help_feedback);

        mFeedbackEdit = $(R.id.edit_text_content);
        mUserContactEdit = $(R.id.edit_text_contact);

        mFeedbackEdit.addTextChangedListener(watcher);
        mUserContactEdit.addTextChangedListener(watcher);

        mPostBtn = $(R.id.btn_post, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling on click blocks repeated taps; any later edit that leaves both fields
                // non-empty enables it again.
                InputMethodUtils.hideKeyboard(FeedbackActivity.this);
                mPostBtn.setEnabled(false);
            }
        });

        // Starts disabled because the watcher only reacts to changes, and both fields begin empty.
        mPostBtn.setEnabled(false);
    }


    private void postFeedback(){
        // The loading indicator is shown before the token check, so it is shown again on every
        // 2-second retry.
        showLoading(R.string.loading);
        if (isNeedRefreshToken()){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    postFeedback();
                }
            },2000);
        }
        else {
            LoginSession loginSession = LoginManage.getInstance().getLoginSession();
            // With no session, the field contents are not read.
            if (loginSession != null){
                String feedback = mFeedbackEdit.getText().toString();
                String contact = mUserContactEdit.getText().toString();
                String username = loginSession.getSession();
                String deviceName = loginSession.getDeviceInfo().getSn();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_feedback);
        // Views are looked up only after setContentView has inflated the layout that holds their
        // ids.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
