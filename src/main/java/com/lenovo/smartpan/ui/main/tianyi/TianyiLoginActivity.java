/*
 * Links a Tianyi cloud account to the current device through a chain of asynchronous calls. The
 * button opens OauthActivity under request code 1. A non-empty "code" returned to onActivityResult
 * is exchanged for tokens by getToken. On success, updateDevice registers the access token on the
 * device, and the device id it returns goes to bindBaidu for the server-side bind. Each step
 * starts the next from its success callback. Every failure callback dismisses the loading dialog,
 * clears showLoading and shows a toast. A successful bind opens TianyiFileListActivity and closes
 * this screen.
 */
package com.lenovo.smartpan.ui.main.tianyi;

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
import com.lenovo.smartpan.model.serverapi.baidu.ServerBaiduBindAPI;
import com.lenovo.smartpan.model.serverapi.tianyi.ServerTYGetTokenAPI;
import com.lenovo.smartpan.model.serverapi.tianyi.ServerTYOauthAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

public class TianyiLoginActivity extends BaseActivity {
    private static final String TAG = TianyiLoginActivity.class.getSimpleName();

    /**
     * Set once a code arrives so that onStart shows the loading dialog again when the screen
     * returns to the foreground mid-chain. It is cleared when the bind succeeds or a step fails.
     */
    private boolean showLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tianyi_login);
        // This field has no declaration in this class, so it is inherited from BaseActivity. It is
        // read only here, and updateDevice and bindBaidu return early when it is null.
        mLoginSession = LoginManage.getInstance().getLoginSession();

        initViews();

    }

    private void initViews() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setBackground(R.color.bg_page);
        titleBackLayout.setTitle(R.string.tianyi_bind);
        titleBackLayout.setLineNavBarShow(false);

        // The intent carries no "url" extra, unlike getOauthUrl's. Request code 1 is the only code
        // that onActivityResult accepts.
        Button authButton = $(R.id.auth_baidu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TianyiLoginActivity.this, OauthActivity.class);
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or a different request code is ignored, so the screen stays idle with
        // no loading dialog.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String code = data.getStringExtra("code");
            Log.d(TAG, "onActivityResult: code is " + code);
            // A null or empty code starts nothing, and showLoading stays false.
            if (!EmptyUtils.isEmpty(code)) {
                showLoading = true;
                getToken(code);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (showLoading) {
            showLoading(R.string.loading, true);
        }
    }

    /**
     * Asks the server for an authorization URL and passes it to OauthActivity as the "url" extra
     * under request code 1. The returned code is then handled by onActivityResult in the same way
     * as for the button. A failure only shows the server message.
     */
    private void getOauthUrl() {
        ServerTYOauthAPI api = new ServerTYOauthAPI();
        api.setOnListener(new ServerTYOauthAPI.OnOauthListener() {
            @Override
            public void onStart(String session) {

            }

            @Override
            public void onSuccess(String session, String url) {
                Intent intent = new Intent(TianyiLoginActivity.this, OauthActivity.class);
                intent.putExtra("url", url);
                startActivityForResult(intent, 1);
            }

            @Override
            public void onFailure(String session, int errorCode, String message) {
                ToastHelper.showToast(message);
            }
        });
        api.auth();
    }

    /**
     * Exchanges the authorization code for an access token, a refresh token and an expiry. It is
     * the first network step of the bind chain, and all three values are passed on unchanged.
     */
    private void getToken(String code) {
        ServerTYGetTokenAPI api = new ServerTYGetTokenAPI(code);
        api.setOnListener(new ServerTYGetTokenAPI.OnGetTokenListener() {
            @Override
            public void onStart(String session) {
                // showLoading is posted through runOnUiThread, so it runs on the main thread
                // whichever thread delivers onStart.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(R.string.loading, true);
                    }
                });
            }

            @Override
            public void onSuccess(String session, String accessToken, String refreshToken, int expiresIn) {
                updateDevice(accessToken, refreshToken, expiresIn);
            }

            @Override
            public void onFailure(String session, int errorCode, String message) {
                dismissLoading();
                showLoading = false;
                ToastHelper.showToast(message);
            }
        });
        api.auth();
    }

    /**
     * Registers the access token on the device through OneOSBaiduRegisterAPI and gets back an id
     * that the server bind needs. The refresh token and expiry are only carried through to
     * bindBaidu.
     */
    private void updateDevice(String accessToken, String refreshtoken, int expiresIn) {
        if (mLoginSession == null) {
            return;
        }
        OneOSBaiduRegisterAPI deviceApi = new OneOSBaiduRegisterAPI(mLoginSession);
        deviceApi.setListener(new OneOSBaiduRegisterAPI.OnRegisterListener() {
            @Override
            public void onStart(String session) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String session, String id) {
                FL.d(TAG, "onSuccess: device id is " + id);
                // The id returned by the device becomes the baiduId argument of the server bind.
                bindBaidu(id, accessToken, refreshtoken, expiresIn);
            }

            @Override
            public void onFailure(String session, int errorCode, String message) {
                dismissLoading();
                showLoading = false;
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, message));
            }
        });
        // Cloud type 1 and register(true, accessToken) are the same values that
        // TianyiSettingActivity.updateDevice sends.
        deviceApi.setCloudType(1);
        deviceApi.register(true, accessToken);
    }

    /**
     * Binds the account on the server, keyed by the session and the device's serial, name and
     * version, using the device-issued id and the tokens. setBaidu(false) is set before bind on
     * the shared API.
     */
    private void bindBaidu(String baiduId, String accessToken, String refreshToken, int expiresIn) {
        if (mLoginSession == null) {
            return;
        }
        ServerBaiduBindAPI api = new ServerBaiduBindAPI(mLoginSession.getSession(),
                mLoginSession.getDeviceInfo().getSn(), mLoginSession.getDeviceInfo().getName(),
                mLoginSession.getDeviceInfo().getVersion());
        api.setOnBindListener(new ServerBaiduBindAPI.OnBindListener() {
            @Override
            public void onStart(String session) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String session) {
                dismissLoading();
                showLoading = false;
                ToastHelper.showToast(getString(R.string.tip_baidu_bind_success));
                Intent intent = new Intent(TianyiLoginActivity.this, TianyiFileListActivity.class);
                // With CLEAR_TOP, an existing TianyiFileListActivity in the back stack is brought
                // forward and the activities above it are cleared. finish() also removes this
                // screen, so Back does not return to the bind page.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String session, int errorCode, String message) {
                dismissLoading();
                showLoading = false;
                ToastHelper.showToast(HttpErrorNo.getServerMsg(errorCode, message));
            }
        });
        api.setBaidu(false);
        api.bind(baiduId, accessToken, refreshToken, expiresIn);
    }
}
