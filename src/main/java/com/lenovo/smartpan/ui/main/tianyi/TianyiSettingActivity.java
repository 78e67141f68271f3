/*
 * Shows the linked Tianyi account and manages its lifecycle. onResume reloads the session and
 * stored account info from LoginManage, then fetches the user's name and avatar with the stored
 * access token. Unbinding goes through a confirm dialog and a server call. On success the device
 * is notified and the app returns to MainActivity. A token error during unbind opens
 * reauthorization through OauthActivity (request code 1). The new code flows through getToken to
 * updateToServer, which pushes the tokens to the server, saves the new access token locally,
 * refreshes the profile and re-registers the token on the device.
 */
package com.lenovo.smartpan.ui.main.tianyi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.baidu.BaiduInfo;
import com.lenovo.smartpan.model.glide.EliCacheGlideUrl;
import com.lenovo.smartpan.model.oneos.api.baidu.OneOSBDUnbindAPI;
import com.lenovo.smartpan.model.oneos.api.baidu.OneOSBaiduRegisterAPI;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBaiduTokenAPI;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBaiduUnbindAPI;
import com.lenovo.smartpan.model.serverapi.tianyi.ServerTYGetTokenAPI;
import com.lenovo.smartpan.model.serverapi.tianyi.ServerTYUserInfoAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.MainActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.GlideRoundTransform;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

public class TianyiSettingActivity extends BaseActivity {
    private static final String TAG = "TianyiSettingActivity";
    /**
     * Loaded from LoginManage in onCreate and again in each onResume. unBind and notifyDevice
     * return early when it is null.
     */
    private LoginSession mLoginSession;
    /**
     * The account info that LoginManage returns from getBaiduInfo. getUserInfo reads its access
     * token, and updateToServer writes a new token into it and stores it back.
     */
    private BaiduInfo mTianyiInfo;

    private ImageView mAvatarIv;
    private TextView mUsernameTv;
    private ImageView mVipTypeIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_pan_setting);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        mTianyiInfo = LoginManage.getInstance().getBaiduInfo();

        initViews();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String code = data.getStringExtra("code");
            Log.d(TAG, "onActivityResult: code is " + code);

            if (!EmptyUtils.isEmpty(code)) {
                getToken(code);
            }
        }
    }

    private void initViews() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setTitle(R.string.title_my_tianyi_file);
        titleBackLayout.setRightTxtVisible(View.GONE);

        // The button only opens the confirm dialog. The unbind request is sent from the dialog's
        // positive action.
        Button unbindButton = $(R.id.btn_unbind, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnbindView();
            }
        });

        mAvatarIv = $(R.id.user_avatar);
        mUsernameTv = $(R.id.user_name);
        mVipTypeIv = $(R.id.user_vip, View.GONE);
    }

    /**
     * Shown on every start. It is dismissed by getUserInfo's callbacks, or by getUserInfo itself
     * when mTianyiInfo is null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        showLoading(R.string.loading, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up what LoginManage holds now, including a token saved
        // by updateToServer, before the profile is fetched.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        mTianyiInfo = LoginManage.getInstance().getBaiduInfo();
        getUserInfo();
    }

    /**
     * Fetches the user id, name and avatar URL with the stored access token. On success it sets
     * the name text and loads the avatar. On failure it shows the server message.
     */
    private void getUserInfo() {
        // With no stored account info, the dialog shown in onStart is closed, and the name and
        // avatar keep their layout defaults.
        if (mTianyiInfo == null) {
            dismissLoading();
            return;
        }

        Log.d(TAG, "getUserInfo: mTianyiInfo is " + mTianyiInfo);
        String accessToken = mTianyiInfo.getAccessToken();
        ServerTYUserInfoAPI api = new ServerTYUserInfoAPI(accessToken);
        api.setOnListener(new ServerTYUserInfoAPI.OnGetUserInfoListener() {
            @Override
            public void onStart(String session) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String session, String userId, String userName, String avatarUrl) {
                dismissLoading();
                Log.d(TAG, "onSuccess: avatar url is " + avatarUrl);
                mUsernameTv.setText(userName);
                // The options cache on disk, fit-center the image, use mine_head_default if the
                // avatar URL fails to load, and apply GlideRoundTransform with 40.
                RequestOptions options = new RequestOptions();
                BitmapTransformation transformation = new CircleCrop();
                RequestOptions.bitmapTransform(transformation);
                options.diskCacheStrategy(DiskCacheStrategy.ALL);
                options.fitCenter();
                options.error(R.drawable.mine_head_default);
                options.transform(new GlideRoundTransform(TianyiSettingActivity.this, 40));
                // The callback can arrive after the user has left. The image load is skipped for a
                // finishing activity, although the name text above has already been set.
                if (isFinishing()) {
                    return;
                }
                Glide.with(TianyiSettingActivity.this).load(new EliCacheGlideUrl(avatarUrl))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(options)
                        .into(mAvatarIv);
            }

            @Override
            public void onFailure(String session, int errorCode, String message) {
                dismissLoading();
                ToastHelper.showToast(message);
            }
        });
        api.getInfo();
    }

    /**
     * Reauthorization for unbind error -49001. It opens the Tianyi OauthActivity with request code
     * 1, so the returned code goes to getToken.
     */
    private void showAuthView() {
        LenovoDialog.Builder builder = new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.tip_baidu_login_invalid)
                .neutral(R.string.baidupan_authorization_again)
                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        Intent intent = new Intent(TianyiSettingActivity.this, OauthActivity.class);
                        startActivityForResult(intent, 1);
                    }
                });
        builder.show();
    }

    /**
     * The positive button dismisses the dialog and then calls unBind. The negative button only
     * dismisses it, and nothing is sent.
     */
    private void showUnbindView() {
        LenovoDialog.Builder builder = new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.tips_tianyi_unbind)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        unBind();
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Removes the binding on the server for this session and device serial, with setBaidu(false).
     */
    private void unBind() {
        if (mLoginSession == null) {
            return;
        }
        ServerBaiduUnbindAPI api = new ServerBaiduUnbindAPI(mLoginSession.getSession(), mLoginSession.getDeviceInfo().getSn());
        api.setOnBindListener(new ServerBaiduUnbindAPI.OnUnbindListener() {
            @Override
            public void onStart(String session) {
                showLoading(R.string.loading_unbound, true);
            }

            @Override
            public void onSuccess(String session) {
                // The device is notified before navigating away. CLEAR_TOP returns to an existing
                // MainActivity and clears the screens above it, and finish() closes this one.
                dismissLoading();
                notifyDevice();
                Intent intent = new Intent(TianyiSettingActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String session, int errorCode, String message) {
                dismissLoading();
                // ERR_ONESERVER_TIANYI_TOKEN_ERROR leads to reauthorization instead of a toast.
                // After a new token is stored, the user has to press unbind again. Other errors
                // are shown through getServerMsg.
                if (errorCode == HttpErrorNo.ERR_ONESERVER_TIANYI_TOKEN_ERROR) {
                    showAuthView();
                } else {
                    ToastHelper.showToast(HttpErrorNo.getServerMsg(errorCode, message));
                }
            }
        });
        api.setBaidu(false);
        api.unbind();
    }

    /**
     * Tells the device about the unbind with setBaidu(false). No listener is attached, so its
     * outcome is not reported on this screen. It returns early without a session or device info.
     */
    private void notifyDevice() {
        if (mLoginSession == null || mLoginSession.getDeviceInfo() == null) {
            return;
        }
        OneOSBDUnbindAPI api = new OneOSBDUnbindAPI(mLoginSession);
        api.setBaidu(false);
        api.notifys();
    }

    /**
     * The token exchange is the same as on the bind screen. Here, success updates the existing
     * binding through updateToServer, and failures are mapped through getBaiduMsg.
     */
    private void getToken(String code) {
        ServerTYGetTokenAPI api = new ServerTYGetTokenAPI(code);
        api.setOnListener(new ServerTYGetTokenAPI.OnGetTokenListener() {
            @Override
            public void onStart(String session) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String session, String accessToken, String refreshToken, int expiresIn) {
                updateToServer(accessToken, refreshToken, expiresIn);
            }

            @Override
            public void onFailure(String session, int errorCode, String message) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorCode, message));
            }
        });
        api.auth();
    }

    /**
     * Sends the new tokens to the server for this session and device serial through refresh. Only
     * after the server accepts them is the access token saved locally, the profile reloaded and
     * the token registered on the device.
     */
    private void updateToServer(String accessToken, String refreshToken, int expiresIn) {
        final String token = accessToken;
        ServerBaiduTokenAPI api = new ServerBaiduTokenAPI(mLoginSession.getSession(), mLoginSession.getDeviceInfo().getSn());
        api.setOnTokenListener(new ServerBaiduTokenAPI.OnTokenListener() {
            @Override
            public void onStart(String session) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String session) {
                dismissLoading();
                // mTianyiInfo is null when no account info is stored, and then nothing is saved.
                // The token is saved to LoginManage before getUserInfo. onResume reloads
                // mTianyiInfo from LoginManage, so an unsaved token would be replaced by the old one.
                if (mTianyiInfo != null) {
                    mTianyiInfo.setAccessToken(token);
                    LoginManage.getInstance().setBaiduInfo(mTianyiInfo);
                }
                // The profile fetch and the device registration are started one after the other,
                // and neither waits for the other.
                getUserInfo();

                updateDevice(token);
            }

            @Override
            public void onFailure(String session, int errorCode, String message) {
                dismissLoading();
                // ERR_ONESERVER_TIANYI_BIND_ACCOUNT gets a reauthorize dialog. Its button reopens
                // OauthActivity under request code 1, so a new code runs through getToken and
                // updateToServer again.
                if (errorCode == HttpErrorNo.ERR_ONESERVER_TIANYI_BIND_ACCOUNT) {
                    LenovoDialog.Builder builder = new LenovoDialog.Builder(TianyiSettingActivity.this)
                            .title(R.string.tips)
                            .content(R.string.tip_baidu_account_not_same)
                            .neutral(R.string.baidupan_authorization_again)
                            .onNeutral(new LenovoDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(LenovoDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(TianyiSettingActivity.this, OauthActivity.class);
                                    startActivityForResult(intent, 1);
                                }
                            });
                    builder.show();
                } else {
                    ToastHelper.showToast(HttpErrorNo.getServerMsg(errorCode, message));
                }
            }
        });
        // Cloud type 1 matches the value that updateDevice passes to the device API.
        api.setCloudType(1);
        api.refresh(accessToken, refreshToken, expiresIn);
    }

    /**
     * Registers the refreshed access token on the device, using the session read fresh from
     * LoginManage and not the field. The returned id is only logged, and no server bind follows.
     */
    private void updateDevice(String accessToken) {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) {
            return;
        }
        OneOSBaiduRegisterAPI deviceApi = new OneOSBaiduRegisterAPI(loginSession);
        deviceApi.setListener(new OneOSBaiduRegisterAPI.OnRegisterListener() {
            @Override
            public void onStart(String session) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String session, String id) {
                dismissLoading();
                Log.d(TAG, "onSuccess: device id is " + id);
            }

            @Override
            public void onFailure(String session, int errorCode, String message) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, message));
            }
        });
        deviceApi.setCloudType(1);
        deviceApi.register(true, accessToken);
    }
}
