/*
 * Guides the user through binding a Baidu cloud account to the current device. Tapping the auth
 * button opens OauthActivity for a result. A non-empty "code" extra returned with RESULT_OK starts
 * a chain of three asynchronous calls, each started from the previous one's success callback:
 * exchange the code for tokens, register on the device with the access token, then bind the
 * returned device id and the tokens through the server. A failure at any step dismisses the
 * loading dialog, clears showLoading and shows a toast. The final success opens
 * BaiduFileListActivity and finishes this screen.
 */
package com.lenovo.smartpan.ui.main.baidu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.bosphere.filelogger.FL;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.oneos.api.baidu.OneOSBaiduRegisterAPI;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBDGetTokenAPI;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBaiduBindAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.main.baidutrans.BaiduFileListActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

/**
 * <pre>
 *     desc   : 百度登录引导界面
 * </pre>
 */

public class BaiduLoginActivity extends BaseActivity {

    private static final String TAG = BaiduLoginActivity.class.getSimpleName();

    /**
     * Set when the OAuth screen is opened, so that onStart, which runs again when this screen
     * comes back into view, shows the loading dialog again. It is cleared when the flow ends,
     * whether or not the bind succeeds.
     */
    private boolean showLoading = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_login);
        // The session is read once here and reused by both the register and the bind steps. When
        // it is null, those steps return early without making a request.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
    }

    private void initViews() {
        TitleBackLayout titleBackLayout = (TitleBackLayout) $(R.id.layout_title);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setBackground(R.color.bg_page);
        titleBackLayout.setTitle(R.string.txt_bind_baidu_yun);
        titleBackLayout.setLineNavBarShow(false);
        Button authBtn = (Button) $(R.id.auth_baidu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading = true;
                Intent intent = new Intent(BaiduLoginActivity.this, OauthActivity.class);
                // Request code 1 must match the check in onActivityResult, which ignores results
                // for any other code.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK and a non-empty code continues the flow. The early
        // return keeps the loading dialog up, because from here on the getToken chain shows and
        // dismisses it.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String code = data.getStringExtra("code");
            Log.d(TAG, "onActivityResult: code received, empty = " + EmptyUtils.isEmpty(code));
            if (!EmptyUtils.isEmpty(code)) {
                getToken(code);
                return;
            }
        }
        // A cancelled OAuth, any other result code, or an empty code ends the flow here. The flag
        // is cleared and the dialog shown by onStart is dismissed.
        if (requestCode == 1) {
            showLoading = false;
            dismissLoading();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After the OAuth screen closes, this shows the dialog again. It stays up until
        // onActivityResult or a later callback dismisses it.
        if (showLoading) {
            showLoading(R.string.loading, true);
        }
    }

    //获取token
    private void getToken(String code) {
        final ServerBDGetTokenAPI api = new ServerBDGetTokenAPI(code);
        api.setOnListener(new ServerBDGetTokenAPI.OnGetTokenListener() {
            @Override
            public void onStart(String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(R.string.loading, true);
                    }
                });

            }

            @Override
            public void onSuccess(String result, String accessToken, String refreshToken, int expiresIn) {
                // The tokens are passed on unchanged. expiresIn is not used here and travels
                // through register to bind.
                updateDevice(accessToken, refreshToken, expiresIn);
            }

            @Override
            public void onFailure(String result, int code, String errorMessage) {
                dismissLoading();
                showLoading = false;
                ToastHelper.showToast(HttpErrorNo.getServerMsg(code, errorMessage));
            }
        });
        // Results come back through the listener set above.
        api.auth();
    }

    //注册设备
    private void updateDevice(final String accessToken, final String refreshToken, final int expiresIn) {
        if (mLoginSession == null) {
            return;
        }
        OneOSBaiduRegisterAPI mDeviceAPI = new OneOSBaiduRegisterAPI(mLoginSession);
        mDeviceAPI.setListener(new OneOSBaiduRegisterAPI.OnRegisterListener() {
            @Override
            public void onStart(String result) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String result, final String deviceId) {
                FL.d(TAG, "onSuccess: device id is " + deviceId);
                bindBaidu(deviceId, accessToken, refreshToken, expiresIn);

            }

            @Override
            public void onFailure(String result, int code, String errorMessage) {
                dismissLoading();
                showLoading = false;
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(code, errorMessage));
            }
        });
        // The access token is sent to the device. The device id it reports on success is what the
        // bind step needs.
        mDeviceAPI.register(true, accessToken);
    }

    private void bindBaidu(String deviceId, final String accessToken, String refreshToken, int expiresIn) {
        if (mLoginSession == null) {
            return;
        }
        // The bind request carries the user session and the device's serial number, name and
        // version from the login session.
        ServerBaiduBindAPI mBindAPI = new ServerBaiduBindAPI(mLoginSession.getSession(),
            mLoginSession.getDeviceInfo().getSn(), mLoginSession.getDeviceInfo().getName(),
            mLoginSession.getDeviceInfo().getVersion());
        mBindAPI.setOnBindListener(new ServerBaiduBindAPI.OnBindListener() {
            @Override
            public void onStart(String result) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String result) {
                dismissLoading();
                showLoading = false;
                ToastHelper.showToast(BaiduLoginActivity.this.getString(R.string.tip_baidu_bind_success));
                Intent intent = new Intent(BaiduLoginActivity.this, BaiduFileListActivity.class);
                // CLEAR_TOP removes any activities above an existing BaiduFileListActivity in the
                // task. The finish below then drops this guide screen, so Back does not return to
                // it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String result, int code, String errorMessage) {
                dismissLoading();
                showLoading = false;
                ToastHelper.showToast(HttpErrorNo.getServerMsg(code, errorMessage));
            }
        });
        mBindAPI.bind(deviceId, accessToken, refreshToken, expiresIn);
    }

}
