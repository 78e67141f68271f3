/*
 * Locks the app behind a gesture pattern or a fingerprint before the user may continue. The intent
 * extra "isGesture" picks the mode in initViews. Gesture mode compares each drawn pattern with the
 * one stored in SharedPreferencesHelper, while fingerprint mode drives FingerPrintUtil and shows a
 * FingerPrintView popup. Either success opens DeviceListActivity when the session's user info is
 * marked logged out, otherwise MainActivity. The forget link and the gesture attempt limit both
 * clear the stored credential and call doLoginOut. mLoginSession is set in onCreate and read by
 * both success paths.
 */
package com.lenovo.smartpan.ui.mine.appsetting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.db.SharedPreferencesHelper;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.MainActivity;
import com.lenovo.smartpan.ui.start.DeviceListActivity;
import com.lenovo.smartpan.utils.ActivityCollector;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FingerPrintUtil;
import com.lenovo.smartpan.utils.JDFinancePainter;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.FingerPrintView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.wangnan.library.GestureLockView;
import com.wangnan.library.listener.OnGestureLockListener;

public class GestureLoginActivity extends BaseActivity {

    private static final String TAG = "GestureLoginActivity";
    private GestureLockView mGestureLockView;
    private TextView mErrorInfoTv;
    private boolean isGestureLogin;//判断是否是手势密码登录
    /**
     * Time of the last back press in milliseconds, used by onBackPressed for its 2000 ms
     * double-press window.
     */
    private long mExitTime = 0;
    /**
     * Counts the non-empty gestures handled so far; nothing resets it while this screen exists.
     */
    private int trys = 0;                               //尝试登陆次数

    /**
     * Current fingerprint popup; each makeSureFingerPrint call replaces it, and the error and
     * success callbacks dismiss it if it is still showing.
     */
    private FingerPrintView mPopupView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_login);
        mLoginSession = LoginManage.getInstance().getLoginSession();

        initViews();
    }

    @Override
    public void onBackPressed() {
        // A first press shows a toast, and a second within 2000 ms moves the task to the
        // background instead of finishing, so the lock screen stays on top. Example: presses at 0
        // ms and 1500 ms send the app back; presses at 0 ms and 2500 ms only show the toast twice.
        if (System.currentTimeMillis() - mExitTime > 2000) {
            ToastHelper.showToast(R.string.press_again_to_exit);
            mExitTime = System.currentTimeMillis();
        } else {
            moveTaskToBack(false);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // In fingerprint mode, authentication starts again on every resume, so coming back from
        // the background asks for a finger at once.
        if (!isGestureLogin) {
            onFingerprintClick();
        }
    }

    private void initViews() {
        Intent intent = getIntent();
        // With no intent the flag keeps its default false and fingerprint mode is used; an intent
        // without the extra selects gesture mode.
        if (intent != null) {
            isGestureLogin = intent.getBooleanExtra("isGesture", true);
        }
        mErrorInfoTv = (TextView) $(R.id.tip_error_info, View.INVISIBLE);
        TextView forgetGestureTv = (TextView) $(R.id.tv_forget_gesture, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.txt_fingerprint_error);
                String str = getString(R.string.tip_login_again_info_fingerprint);
                if (isGestureLogin) {
                    title = getString(R.string.title_forget_gesture);
                    str = getResources().getString(R.string.txt_forget_gesture) + ", "
                            + getResources().getString(R.string.tip_login_again_info_gesture);
                }
                new LenovoDialog.Builder(GestureLoginActivity.this)
                        .title(title)
                        .content(str)
                        .positive(R.string.txt_login_again)
                        .onPositive(new LenovoDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(LenovoDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                showLoading(R.string.loading_logout);
                                // Only the credential for the current mode is cleared, and in both
                                // modes needInpuntAccount is set to true before doLoginOut runs.
                                if (isGestureLogin) {
                                    SharedPreferencesHelper.put("gesture", "");
                                } else {
                                    SharedPreferencesHelper.put("isFingerprintLogin", false);
                                }
                                SharedPreferencesHelper.put("needInpuntAccount", true);
                                doLoginOut();
                            }
                        }).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
        mGestureLockView = (GestureLockView) $(R.id.view_gestureLockView);
        LinearLayout layoutFingerprint = (LinearLayout) $(R.id.layout_fingerprint);
        if (isGestureLogin) {
            layoutFingerprint.setVisibility(View.GONE);
            mGestureLockView.setVisibility(View.VISIBLE);
            forgetGestureTv.setText(getString(R.string.txt_forget_gesture));
            initGestureView();
        } else {
            mGestureLockView.setVisibility(View.GONE);
            layoutFingerprint.setVisibility(View.VISIBLE);
            forgetGestureTv.setText(getString(R.string.txt_fingerprint_error));
            layoutFingerprint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onFingerprintClick();

                }
            });

        }
        ImageView imgHead = (ImageView) $(R.id.user_photo);
        final LoginManage instance = LoginManage.getInstance();
        // Without server user info, the avatar view keeps its layout image; an empty avatar field
        // loads the default head, which is also the fallback when the photo fails to load.
        if (instance != null && instance.getOneServerUserInfo() != null) {
            String userPhoto = instance.getOneServerUserInfo().getAvatar();
            if (!EmptyUtils.isEmpty(userPhoto)) {
                Glide.with(this).load(Utils.getPhotoUrl(userPhoto))
                        .apply(RequestOptions.bitmapTransform(new CircleCrop()).error(R.drawable.mine_head_default))
                        .into(imgHead);
            } else {
                Glide.with(this).load(R.drawable.mine_head_default)
                        .apply(RequestOptions.bitmapTransform(new CircleCrop())).into(imgHead);
            }
        }


    }

    private void initGestureView() {
        mGestureLockView.setGestureLockListener(mGestureLockLIstener);
        mGestureLockView.setLineThickness(Utils.dipToPx(2f));
        JDFinancePainter painter = new JDFinancePainter();
        painter.initPainter();
        mGestureLockView.setPainter(painter);
        mGestureLockView.setLineTop(true);
        mGestureLockView.setRadiusRatio(1f);
    }

    private OnGestureLockListener mGestureLockLIstener = new OnGestureLockListener() {
        @Override
        public void onStarted() {

        }

        @Override
        public void onProgress(String pwd) {

        }

        @Override
        public void onComplete(String pwd) {
            // An empty pattern is ignored and does not count as an attempt.
            if (pwd.isEmpty()) {
                return;
            }
            // trys is checked before it is incremented, so four gestures are compared, and at the
            // fifth trys is 4 and the reset dialog appears without any comparison. Example: four
            // wrong patterns raise trys to 4, and the next pattern opens the dialog.
            if (trys < 4) {
                String gesture = SharedPreferencesHelper.get("gesture", "");
                if (!gesture.equals(pwd)) {
                    mErrorInfoTv.setVisibility(View.VISIBLE);
                    mErrorInfoTv.setText(R.string.tip_input_gesture_error);
                    // The error text is hidden after 1500 ms; the view is also cleared at once
                    // below, so this delayed clearView repeats that.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mErrorInfoTv.setVisibility(View.INVISIBLE);
                            mGestureLockView.clearView();
                        }
                    }, 1500);
                } else {
                    // The route depends on the session's logout flag: when set, the user goes to
                    // the device list with isChangeDevice false, otherwise straight to
                    // MainActivity, and this screen finishes either way.
                    if (mLoginSession.getUserInfo().getLogout()) {
                        Intent intent = new Intent(GestureLoginActivity.this, DeviceListActivity.class);
                        intent.putExtra("isChangeDevice", false);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(GestureLoginActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                    finish();
                }
                trys++;
            } else {                    //尝试次数用尽，重置手势
                // The dialog cannot be closed by back or an outside touch, so its confirm button
                // is the only way on; it clears the stored gesture and logs out.
                new LenovoDialog.Builder(GestureLoginActivity.this)
                        .title(R.string.tip_input_password_error_five)
                        .content(getResources().getString(R.string.tip_input_gesture_error_five) + ", "
                                + getResources().getString(R.string.tip_login_again_info_gesture))
                        .neutral(R.string.confirm)
                        .onNeutral(new LenovoDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                SharedPreferencesHelper.put("gesture", "");

                                doLoginOut();
                            }
                        }).setCancelable(false).setTouchCancelable(false).show();
            }
            // Runs after every non-empty pattern so the next attempt starts from a blank grid.
            mGestureLockView.clearView();
        }
    };

    //指纹识别view
    private void makeSureFingerPrint(boolean isCallFinger, final boolean isSetting) {
        // isCallFinger is true only once authentication has started; every caller in this class
        // passes isSetting false, so onPositive never opens the app settings from here.
        mPopupView = new FingerPrintView(this, isCallFinger, isSetting);
        mPopupView.setOnCallbackListener(new FingerPrintView.OnCallbackListener() {
            @Override
            public void onNegative() {
                mPopupView.dismiss();
                FingerPrintUtil.cancel();
            }

            @Override
            public void onPositive() {
                if (isSetting) {
                    Utils.gotoAppDetailsSettings(GestureLoginActivity.this);
                }
            }
        });
        mPopupView.showDialog(getString(R.string.txt_fingerprint_by_phone));
    }

    /**
     * 指纹识别
     */
    public void onFingerprintClick() {
        // FingerPrintUtil reports the outcome through these callbacks: missing support gives a
        // toast, a fingerprint that is off or not enrolled shows the popup in its non-scanning
        // form, and the start of authentication shows it in scanning form.
        FingerPrintUtil.callFingerPrint(this, new FingerPrintUtil.OnCallBackListenr() {

            @Override
            public void onSupportFailed() {
                ToastHelper.showToast("当前设备不支持指纹");
            }

            @Override
            public void onInsecurity() {
                //相应指纹没有打开
                makeSureFingerPrint(false, false);

            }

            @Override
            public void onEnrollFailed() {
                //没有添加指纹
                makeSureFingerPrint(false, false);

            }

            @Override
            public void onAuthenticationStart() {
                //指纹识别开始
                makeSureFingerPrint(true, false);
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                //指纹验证错误
                ToastHelper.showToast(errString.toString());
                // An error ends the attempt: the scan is cancelled and the popup closed, so the
                // user must tap the fingerprint area or resume the screen to try again.
                FingerPrintUtil.cancel();

                if (!isFinishing() && mPopupView.isShow()) {
                    mPopupView.dismiss();
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

            }

            @Override
            public void onAuthenticationFailed() {
                // A failed match only shows a toast; no cancel is called here, so the same scan
                // goes on and the user can try again.
                ToastHelper.showToast("再试一次");
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {

                //指纹识别成功
                if (!isFinishing() && mPopupView.isShow()) {
                    mPopupView.dismiss();
                }
                if (mLoginSession.getUserInfo().getLogout()) {

                    Intent intent = new Intent(GestureLoginActivity.this, DeviceListActivity.class);

                    intent.putExtra("isChangeDevice", false);
                    startActivity(intent);
                } else {

                    Intent intent = new Intent(GestureLoginActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                // Unlike the gesture path, which finishes only this screen, success here calls
                // ActivityCollector.finishAll after starting the next activity.
                ActivityCollector.finishAll();
            }
        });


    }
}
