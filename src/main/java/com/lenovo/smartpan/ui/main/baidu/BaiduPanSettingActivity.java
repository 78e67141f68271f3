/*
 * Shows the bound Baidu account (name, VIP badge and avatar) and lets the user unbind it or
 * authorize again when the token is rejected. On every resume it rereads the login session and the
 * cached BaiduInfo and asks for the user info with the cached access token; the loading dialog
 * that onStart shows is dismissed by that lookup. An errno of -6 in a 400 or default-error reply,
 * or a token error on unbind, opens a dialog that relaunches OAuth with request code 1. A returned
 * code is exchanged for tokens and pushed to the server, and the access token is then cached and
 * used to refresh the user info and re-register the device. Unbinding tells the server first, then
 * the device, and returns to MainActivity.
 */
package com.lenovo.smartpan.ui.main.baidu;

import android.annotation.SuppressLint;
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
import com.lenovo.smartpan.model.serverapi.baidu.ServerBDGetTokenAPI;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBDUserInfoAPI;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBaiduTokenAPI;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBaiduUnbindAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.MainActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.GlideRoundTransform;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *     desc   : 百度网盘设置界面
 * </pre>
 */

public class BaiduPanSettingActivity extends BaseActivity {

    private static final String TAG = "BaiduPanSettingActivity";

    //用户信息显示
    private ImageView mAvatarIv;
    private TextView mUsernameTv;
    private ImageView mVipTypeIv;

    /**
     * Both fields are reloaded in onResume, so the values read in onCreate are replaced before any
     * request uses them.
     */
    private LoginSession mLoginSession;
    private BaiduInfo mBaiduInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_pan_setting);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        mBaiduInfo = LoginManage.getInstance().getBaiduInfo();
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onStart and onResume also run when OAuth returns: they show the dialog and start a
        // user-info lookup that dismisses it. So a cancelled result needs no cleanup here.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String code = data.getStringExtra("code");
            Log.d(TAG, "onActivityResult: code received, empty = " + EmptyUtils.isEmpty(code));
            if (!EmptyUtils.isEmpty(code)) {
                getToken(code);
            }
        }
    }

    private void initViews() {
        TitleBackLayout titleBackLayout = (TitleBackLayout) $(R.id.layout_title);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setTitle(R.string.title_my_baidu_yun_file);
        titleBackLayout.setRightTxtVisible(View.GONE);
        Button unBindBtn = (Button) $(R.id.btn_unbind, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnbindView();
            }
        });
        mAvatarIv = (ImageView) $(R.id.user_avatar);
        mUsernameTv = (TextView) $(R.id.user_name);
        mVipTypeIv = (ImageView) $(R.id.user_vip);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The dialog is shown on every start. getUserInfo, called from onResume, dismisses it,
        // either in its callbacks or in its early return.
        showLoading(R.string.loading, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These are reread on each resume, so a token cached in the meantime is used by the lookup
        // below.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        mBaiduInfo = LoginManage.getInstance().getBaiduInfo();
        getUserInfo();
    }

    /**
     * 获取百度用户信息
     */
    private void getUserInfo() {
        // With no cached Baidu info there is no token to query with. The dialog from onStart is
        // dismissed and the views keep their layout defaults.
        if (mBaiduInfo == null) {
            dismissLoading();
            return;
        }
        String token = mBaiduInfo.getAccessToken();
        ServerBDUserInfoAPI mUserInfoAPI = new ServerBDUserInfoAPI(token);
        mUserInfoAPI.setOnListener(new ServerBDUserInfoAPI.OnGetUserInfoListener() {
            @Override
            public void onStart(String result) {
            }

            @SuppressLint("CheckResult")
            @Override
            public void onSuccess(String userId, String userName, String netDiskName, String avatarUrl, int vipType) {
                dismissLoading();
                Log.d(TAG, "onSuccess: avatar url is " + avatarUrl);
                mUsernameTv.setText(userName);
                // vipType 0 shows the grey super-VIP icon, 1 the VIP icon and 2 the super-VIP
                // icon. Any other value leaves the badge image unchanged.
                if (vipType == 0) {
                    mVipTypeIv.setImageResource(R.drawable.pic_supervip_grey);
                } else if (1 == vipType) {
                    mVipTypeIv.setImageResource(R.drawable.pic_vip);
                } else if (2 == vipType) {
                    mVipTypeIv.setImageResource(R.drawable.pic_supervip);
                }
                RequestOptions glideOption = new RequestOptions();
                RequestOptions.bitmapTransform(new CircleCrop());
                // The avatar uses every disk cache strategy and is fitted to center. It is rounded
                // by GlideRoundTransform, which is given 40, and falls back to the default head
                // image on error.
                glideOption.diskCacheStrategy(DiskCacheStrategy.ALL);
                glideOption.fitCenter();
                glideOption.error(R.drawable.mine_head_default);
                glideOption.transform(new GlideRoundTransform(BaiduPanSettingActivity.this, 40));
                // The reply can arrive after the user has left. Glide refuses a destroyed
                // activity, so the load is skipped once the screen is finishing.
                if (!isFinishing()) {
                    Glide.with(BaiduPanSettingActivity.this).load(new EliCacheGlideUrl(avatarUrl))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(glideOption).into(mAvatarIv);
                }
            }

            @Override
            public void onFailure(String result, int code, String errorMessage) {
                dismissLoading();
                // For a 400 or the default error, the message is parsed as JSON. Only errno -6
                // leads to the re-authorization dialog. Other errno values, and bodies that fail
                // to parse, show nothing beyond the printed stack trace.
                if (code == 400 || code == HttpErrorNo.ERR_DEFAULT) {
                    try {
                        JSONObject object = new JSONObject(errorMessage);
                        if (object.has("errno")) {
                            int errno = object.getInt("errno");
                            if (errno == -6) {
                                showAuthView();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(code, errorMessage));
                }
            }
        });
        mUserInfoAPI.getInfo();
    }

    /**
     * AccessToken过期 重新授权
     */
    private void showAuthView() {
        new LenovoDialog.Builder(this)
            .title(R.string.tips)
            .content(R.string.tip_baidu_login_invalid)
            .neutral(R.string.baidupan_authorization_again)
            .onNeutral(new LenovoDialog.SingleButtonCallback() {
                @Override
                public void onClick(LenovoDialog dialog, DialogAction which) {
                    dialog.dismiss();
                    // Request code 1 routes the returned code to onActivityResult, which starts
                    // the token exchange. The URL asks Baidu's OAuth endpoint for an authorization
                    // code with netdisk scope and redirects to the app's own scheme.
                    Intent intent1 = new Intent(BaiduPanSettingActivity.this, OauthActivity.class);
                    String url =
                        "http://openapi.baidu.com/oauth/2.0/authorize?response_type=code&client_id=YOUR_BAIDU_CLIENT_ID&redirect_uri=lenovosmartpan://baidu_netdisk&scope=netdisk&confirm_login=1&display=mobile";
                    intent1.putExtra("Url", url);
                    startActivityForResult(intent1, 1);
                }
            })
            .show();
    }

    //解绑
    private void showUnbindView() {
        new LenovoDialog.Builder(this)
            .title(R.string.tips)
            .content(R.string.tips_baidu_pan_unbind)
            .positive(R.string.confirm)
            .onPositive(new LenovoDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                    // The confirm dialog is closed first; the server request then shows its own
                    // loading dialog through onStart.
                    unBindBaiduYun();
                }
            })
            .negative(R.string.cancel)
            .onNegative(new LenovoDialog.SingleButtonCallback() {
                @Override
                public void onClick(LenovoDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            })
            .show();

    }

    /**
     * 百度云解绑
     */
    private void unBindBaiduYun() {
        if (mLoginSession == null) {
            return;
        }
        // The unbind is keyed by the user session and the device serial number.
        ServerBaiduUnbindAPI mUnbindAPI = new ServerBaiduUnbindAPI(mLoginSession.getSession(),
            mLoginSession.getDeviceInfo().getSn());
        mUnbindAPI.setOnBindListener(new ServerBaiduUnbindAPI.OnUnbindListener() {
            @Override
            public void onStart(String result) {
                showLoading(R.string.loading_unbound, true);
            }

            @Override
            public void onSuccess(String result) {
                dismissLoading();
                // The device is told only after the server unbind succeeds. No listener is set on
                // that notify, so its result is not checked before this screen is left.
                notifyDevice();
                Intent intent = new Intent(BaiduPanSettingActivity.this, MainActivity.class);
                // CLEAR_TOP brings back an existing MainActivity by removing the activities above
                // it, and finish closes this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String result, int code, String errorMessage) {
                dismissLoading();
                // A Baidu token error from the server is handled like an expired token: the user
                // is offered re-authorization instead of a toast.
                if (code == HttpErrorNo.ERR_ONESERVER_BAIDU_TOKEN_ERROR) {
                    showAuthView();
                } else {
                    ToastHelper.showToast(HttpErrorNo.getServerMsg(code, errorMessage));
                }

            }
        });
        mUnbindAPI.unbind();
    }

    /**
     * 通知设备 百度云已解绑
     */
    private void notifyDevice() {
        // The notify is skipped when there is no session or no device info, because the API is
        // built from the session.
        if (mLoginSession == null || mLoginSession.getDeviceInfo() == null) {
            return;
        }
        OneOSBDUnbindAPI mUnbindAPI = new OneOSBDUnbindAPI(mLoginSession);
        // true sends the unbind to the device's Baidu endpoint (false would unbind Tianyi).
        mUnbindAPI.setBaidu(true);
        mUnbindAPI.notifys();
    }

    /**
     * 获取token
     */
    private void getToken(String code) {
        //获取服务器token
        final ServerBDGetTokenAPI api = new ServerBDGetTokenAPI(code);
        api.setOnListener(new ServerBDGetTokenAPI.OnGetTokenListener() {
            @Override
            public void onStart(String result) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String result, String accessToken, String refreshToken, int expiresIn) {
                // The new tokens go on to updateToServer. The loading dialog stays up until that
                // call's own callbacks dismiss it.
                updateToServer(accessToken, refreshToken, expiresIn);
            }

            @Override
            public void onFailure(String result, int code, String errorMessage) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(code, errorMessage));
            }
        });
        api.auth();
    }

    /**
     * 更新token到服务器
     */
    private void updateToServer(final String accessToken, String refreshToken, int expiresIn) {
        // The refresh is keyed by the user session and the device serial number. It sends the
        // access token, the refresh token and the lifetime.
        ServerBaiduTokenAPI mTokenAPI = new ServerBaiduTokenAPI(mLoginSession.getSession(),
            mLoginSession.getDeviceInfo().getSn());
        mTokenAPI.setOnTokenListener(new ServerBaiduTokenAPI.OnTokenListener() {
            @Override
            public void onStart(String result) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String result) {
                dismissLoading();
                // Only the access token is replaced in the cached BaiduInfo, when one is cached.
                // The refresh token is sent to the server but not stored locally.
                if (mBaiduInfo != null) {
                    mBaiduInfo.setAccessToken(accessToken);
                    LoginManage.getInstance().setBaiduInfo(mBaiduInfo);
                }
                // Both calls start at once and are not chained. getUserInfo reads the access token
                // just cached, and updateDevice re-registers the device with the same token.
                getUserInfo();
                updateDevice(accessToken);
            }

            @Override
            public void onFailure(String result, int code, String errorMessage) {
                dismissLoading();
                // A bind-account error shows the account-mismatch tip and offers OAuth again with
                // the same URL and request code 1, so a new code re-enters getToken through
                // onActivityResult.
                if (code == HttpErrorNo.ERR_ONESERVER_BAIDU_BIND_ACCOUNT) {
                    new LenovoDialog.Builder(BaiduPanSettingActivity.this)
                        .title(R.string.tips)
                        .content(R.string.tip_baidu_account_not_same)
                        .neutral(R.string.baidupan_authorization_again)
                        .onNeutral(new LenovoDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(LenovoDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                Intent intent = new Intent(BaiduPanSettingActivity.this, OauthActivity.class);
                                String url =
                                    "http://openapi.baidu.com/oauth/2.0/authorize?response_type=code&client_id=YOUR_BAIDU_CLIENT_ID&redirect_uri=lenovosmartpan://baidu_netdisk&scope=netdisk&confirm_login=1&display=mobile";
                                intent.putExtra("Url", url);
                                startActivityForResult(intent, 1);
                            }
                        }).show();
                } else {
                    ToastHelper.showToast(HttpErrorNo.getServerMsg(code, errorMessage));
                }
            }
        });
        mTokenAPI.refresh(accessToken, refreshToken, expiresIn);
    }

    //注册设备
    private void updateDevice(final String accessToken) {
        // The session is read from LoginManage directly rather than from the field, and the method
        // returns without a request when there is none.
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null) {
            return;
        }
        OneOSBaiduRegisterAPI mDeviceAPI = new OneOSBaiduRegisterAPI(session);
        mDeviceAPI.setListener(new OneOSBaiduRegisterAPI.OnRegisterListener() {
            @Override
            public void onStart(String result) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String result, String deviceId) {
                // On success the loading dialog is dismissed and the device id is logged. Unlike in
                // the login flow, no bind follows.
                dismissLoading();
                Log.d(TAG, "onSuccess: device id is " + deviceId);
            }

            @Override
            public void onFailure(String result, int code, String errorMessage) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(code, errorMessage));
            }
        });
        // This is the same registration call as in the login flow: true plus the newly obtained
        // access token, sent to the device.
        mDeviceAPI.register(true, accessToken);
    }
}
