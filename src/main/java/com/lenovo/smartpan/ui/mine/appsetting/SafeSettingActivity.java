/*
 * Shows the app's unlock settings: a switch for fingerprint login, a switch for gesture login and
 * a button to change an existing gesture. initData reloads both switches from the
 * "isFingerprintLogin" and "gesture" preferences on each resume and after cancelled or failed
 * actions. A switch the user turned on therefore stays on only if its flow saved it. Turning one
 * method on while the other is on asks for confirmation and clears the other. Gestures go through
 * GestureNewActivity; fingerprints go through FingerPrintUtil and a FingerPrintView popup.
 */
package com.lenovo.smartpan.ui.mine.appsetting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.db.SharedPreferencesHelper;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.FingerPrintUtil;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.FingerPrintView;
import com.lenovo.smartpan.widget.SwitchButton;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

public class SafeSettingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SafeSettingActivity";
    private SwitchButton mFingerprintSwitch;
    private SwitchButton mGestureSwitch;
    private RelativeLayout mGestureUpdateLayout;
    /**
     * These mirror the saved preferences; the listener sets them to the new switch state before
     * the matching flow finishes, and initData resets them from storage.
     */
    private boolean isFingerprintLogin;
    private boolean isGestureLogin;
    /**
     * Popup created by makeSureFingerPrint; the authentication callbacks dismiss whichever popup
     * that method created last.
     */
    private FingerPrintView mPopupView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_setting);
        initViews();
    }

    private void initViews() {
        TitleBackLayout titleBackLayout = (TitleBackLayout) $(R.id.layout_title);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setTitle(R.string.txt_safe_setting);
        mFingerprintSwitch = (SwitchButton) $(R.id.switch_fingerprint);
        mGestureSwitch = (SwitchButton) $(R.id.switch_gesture);
        Button createupdateGesture = (Button) $(R.id.create_update_gesture, this);
        mGestureUpdateLayout = (RelativeLayout) $(R.id.layout_change_gesture);
        mFingerprintSwitch.setOnCheckedChangeListener(checkedChangeListener);
        mGestureSwitch.setOnCheckedChangeListener(checkedChangeListener);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up whatever GestureNewActivity saved, for example a gesture created
        // after the switch was turned on, or leaves the switch off if that screen was left without
        // saving.
        initData();
    }

    private void initData() {
        isFingerprintLogin = SharedPreferencesHelper.get("isFingerprintLogin", false);
        String gesturePsd = SharedPreferencesHelper.get("gesture", "");
        // Gesture login counts as on whenever the stored pattern is non-empty, and the
        // change-gesture row is only shown in that case.
        isGestureLogin = !gesturePsd.isEmpty();
        mFingerprintSwitch.setChecked(isFingerprintLogin);
        mGestureSwitch.setChecked(isGestureLogin);
        if (isGestureLogin) {
            mGestureUpdateLayout.setVisibility(View.VISIBLE);
        } else {
            mGestureUpdateLayout.setVisibility(View.GONE);
        }
    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Ignores changes not made by a press, so the setChecked calls in initData do not
            // start any flow.
            if (!buttonView.isPressed()) {
                return;
            }
            switch (buttonView.getId()) {
                case R.id.switch_fingerprint:
                    // The equality check skips events for the state already recorded.
                    if (isFingerprintLogin != isChecked) {
                        isFingerprintLogin = isChecked;
                        if (isFingerprintLogin) {
                            // With gesture off, fingerprint setup starts directly; with gesture
                            // on, showConfirm(false) asks to turn gesture off first. The
                            // preference is written as true only in onAuthenticationSucceeded.
                            if (!isGestureLogin) {
                                onFingerprintClick();
                            } else {
                                showConfirm(false);
                            }
                        } else {
                            // Turning fingerprint off is saved at once with no confirmation.
                            SharedPreferencesHelper.put("isFingerprintLogin", isFingerprintLogin);
                        }
                    }
                    break;
                case R.id.switch_gesture:
                    if (isGestureLogin != isChecked) {
                        isGestureLogin = isChecked;
                        if (isGestureLogin) {
                            if (!isFingerprintLogin) {
                                // The gesture is not saved here; GestureNewActivity writes it on a
                                // confirmed pattern, and onResume then reflects it.
                                Intent intent = new Intent(SafeSettingActivity.this, GestureNewActivity.class);
                                intent.putExtra("isCreateGesture", true);
                                startActivity(intent);
                            } else {
                                showConfirm(true);
                            }
                        } else {
                            // Turning gesture off clears the stored pattern, the empty-string
                            // state that initData reads as off.
                            SharedPreferencesHelper.put("gesture", "");
                            mGestureUpdateLayout.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_update_gesture:
                // Opens GestureNewActivity in modify mode, where the old pattern must be drawn
                // first.
                Intent intent = new Intent(this, GestureNewActivity.class);
                intent.putExtra("isCreateGesture", false);
                startActivity(intent);
                break;
        }
    }

    private void makeSureFingerPrint(final boolean isEnrolled, final boolean isSetting) {
        // isEnrolled picks the popup text (a prompt to use the sensor, or a note that no
        // fingerprint is set on the phone); isSetting makes the positive button open phone
        // settings.
        mPopupView = new FingerPrintView(this, isEnrolled, isSetting);
        mPopupView.setOnCallbackListener(new FingerPrintView.OnCallbackListener() {
            @Override
            public void onNegative() {
                // Cancel restores the switches from storage, closes the popup and cancels the
                // pending fingerprint request.
                initData();
                mPopupView.dismiss();
                FingerPrintUtil.cancel();
            }

            @Override
            public void onPositive() {
                if (isSetting) {
                    Utils.gotoPhoneSettings(SafeSettingActivity.this);
                }

            }
        });
        if (isEnrolled) {
            mPopupView.showDialog(getString(R.string.txt_fingerprint_by_phone));
        } else {
            mPopupView.showDialog(getString(R.string.txt_sys_not_set_fingerprint));
        }
    }


    /***
     * 指纹点击时调用
     */
    public void onFingerprintClick() {
        FingerPrintUtil.callFingerPrint(SafeSettingActivity.this, new FingerPrintUtil.OnCallBackListenr() {
            @Override
            public void onSupportFailed() {
                ToastHelper.showToast("当前设备不支持指纹");
                // Nothing was saved, so reloading turns the fingerprint switch back off.
                initData();
            }

            @Override
            public void onInsecurity() {
                // An unsecured device and one with no enrolled fingerprints both get the popup
                // that points to phone settings.
                makeSureFingerPrint(false, true);
            }

            @Override
            public void onEnrollFailed() {
                makeSureFingerPrint(false, true);
            }

            @Override
            public void onAuthenticationStart() {
                // Authentication start shows the sensor prompt, which the later callbacks dismiss.
                makeSureFingerPrint(true, false);
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                ToastHelper.showToast(errString.toString());
                // A hard error saves fingerprint login as off, so initData turns the switch back
                // off.
                SharedPreferencesHelper.put("isFingerprintLogin", false);
                mPopupView.dismiss();
                initData();
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

            }

            @Override
            public void onAuthenticationFailed() {
                // A failed match only toasts a retry hint; the popup stays open.
                ToastHelper.showToast("再试一次");
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                SharedPreferencesHelper.put("isFingerprintLogin", true);
                ToastHelper.showToast(R.string.setting_success);
                mPopupView.dismiss();
                initData();
            }
        });

    }

    /**
     * isOpenGesture is true when the user turned gesture on while fingerprint was on, and false
     * for the reverse; the title asks to close the method that is already on.
     */
    private void showConfirm(final boolean isOpenGesture) {
        String title = "";
        if (isOpenGesture)
            title = "是否关闭指纹解锁";
        else
            title = "是否关闭手势解锁";
        new LenovoDialog.Builder(SafeSettingActivity.this).title(title)
                .content("手势解锁不能与指纹解锁同时使用")
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // If gesture was chosen, fingerprint is saved as off before gesture
                        // creation opens. If fingerprint was chosen, the stored gesture is
                        // cleared, then fingerprint setup starts.
                        if (isOpenGesture) {
                            // 点了手势，关闭指纹
                            SharedPreferencesHelper.put("isFingerprintLogin", false);
                            Intent intent = new Intent(SafeSettingActivity.this, GestureNewActivity.class);
                            intent.putExtra("isCreateGesture", true);
                            startActivity(intent);
                        } else {
                            // 点了指纹，关闭手势
                            SharedPreferencesHelper.put("gesture", "");
                            onFingerprintClick();
                        }

                    }
                }).negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // Cancel or dismissal reloads the switches, which undoes the toggle the
                        // user just made because nothing was saved.
                        initData();
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialog.dismiss();
                        initData();
                    }
                })
                .show();
    }
}
