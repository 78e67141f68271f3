/*
 * Lets the user type a folder name and asks the device to create it under the directory passed in
 * the "path" intent extra, or under the root if that extra is missing or empty. Tapping the title
 * bar's right text or pressing Enter calls makeDir. While a token refresh is needed, makeDir
 * reschedules itself every two seconds; otherwise it calls the file API, which closes the screen
 * on success or shows an error toast on failure. onDestroy cancels any pending retry.
 */
package com.lenovo.smartpan.ui.main.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.file.OneOSFileManageAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.InputMethodUtils;
import com.lenovo.smartpan.widget.ClearEditText;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

/**
 * description: make folder,set folder name;
 */
public class MakeDirActivity extends BaseActivity {

    private ClearEditText mEditText;
    private LoginSession mLoginSession;
    /**
     * Default target directory, replaced only by a non-empty "path" extra.
     */
    private String mCurPath = "/";
    private String mFileName = null;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, so
     * retries run on that thread.
     */
    private final Handler mRetryHandler = new Handler();
    /**
     * A single shared Runnable instance lets removeCallbacks find and cancel a pending retry.
     */
    private final Runnable mRetryMakeDir = new Runnable() {
        @Override
        public void run() {
            makeDir();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_makedir);

        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Drops a queued retry so makeDir cannot run after the activity is destroyed.
        mRetryHandler.removeCallbacks(mRetryMakeDir);
        super.onDestroy();
    }

    /**
     * Initialize views.
     */
    private void initViews() {
        TitleBackLayout titleBackLayout = (TitleBackLayout) $(R.id.layout_title);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setTitle(R.string.file_manage_new_folder);
        titleBackLayout.setRightTxt(R.string.complete);
        titleBackLayout.setRightTxtColor(R.color.main_color);
        titleBackLayout.addRightTxtClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeDir();
            }
        });
        //get intent extra
        Intent intent = getIntent();
        if (intent != null) {
            String path = intent.getStringExtra("path");
            if (!EmptyUtils.isEmpty(path)) {
                mCurPath = path;
            }
        }

        mEditText = (ClearEditText) $(R.id.makedir_edit);
        mEditText.requestFocus();
        //auto show soft input window
        InputMethodUtils.showKeyboard(this, mEditText, 200);
        mEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // react only once per key press, not on both down and up
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    makeDir();
                }
                // Returning false leaves the key event unconsumed, so the edit field still gets
                // its normal handling.
                return false;
            }
        });
    }

    private void makeDir() {
        if (isNeedRefreshToken()) {
            // Removing before posting keeps at most one retry queued. For example, two taps within
            // two seconds still lead to a single retry two seconds after the last tap.
            mRetryHandler.removeCallbacks(mRetryMakeDir);
            mRetryHandler.postDelayed(mRetryMakeDir, 2000);
        } else {
            // A fresh API object and listener are built on each attempt, so callbacks from one
            // request never reach another request's listener.
            OneOSFileManageAPI oneOSFileManageAPI = new OneOSFileManageAPI(mLoginSession);
            oneOSFileManageAPI.setOnFileManageListener(new OneOSFileManageAPI.OnFileManageListener() {
                @Override
                public void onStart(String path, FileManageAction action) {
                    //stop showing soft input window
                    InputMethodUtils.hideKeyboard(MakeDirActivity.this);
                    showLoading(R.string.making_folder);
                }

                @Override
                public void onSuccess(String path, FileManageAction action, String result) {
                    dismissLoading();
                    ToastHelper.showToast(R.string.new_folder_success);
                    // The screen closes only on success; after a failure it stays open so the name
                    // can be changed and tried again.
                    finish();
                }

                @Override
                public void onFailure(String path, FileManageAction action, int errorNo, String strMsg) {
                    dismissLoading();
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                }
            });

            // The name is read when the request is sent, so a delayed retry uses any edits made
            // while it waited.
            mFileName = String.valueOf(mEditText.getText());
            //点击完成时，隐藏输入法
            InputMethodUtils.hideKeyboard(MakeDirActivity.this);
            oneOSFileManageAPI.mkdir(mCurPath, mFileName);
        }
    }
}
