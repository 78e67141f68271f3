/*
 * Lets the signed-in user set a password for LAN access to the device. When the confirm button is
 * pressed, the two text fields are checked for length, then equality, then an alphanumeric
 * pattern. A passing value is sent through OneOSUserManageAPI.chpwdsmb with an empty old password.
 * The API listener shows loading and closes the screen on success. On failure it either offers to
 * go to the device screen for connection errors or toasts a device error message.
 */
package com.lenovo.smartpan.ui.mine.appsetting;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSUserManageAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * 设置局域网访问密码
 */
public class LanSettingActivity extends BaseActivity {
    private final static String TAG = "LanSettingActivity";
    private EditText mInputEdit;
    private EditText mInputEditConfirm;
    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mLoginSession must be set before initViews, which reads the user name from it for the
        // account label.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        setContentView(R.layout.activity_lan_setting);
        initViews();
    }

    private void initViews() {
        TitleBackLayout titleBackLayout = (TitleBackLayout) $(R.id.layout_title);
        titleBackLayout.setTitle(R.string.txt_app_setting_lan);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setShadowRadius(0f);
        
        mInputEdit = (EditText) $(R.id.edit_p);
        // Both fields share one filter that drops a typed single space.
        mInputEdit.setFilters(new InputFilter[]{filter});
        mInputEditConfirm = (EditText) $(R.id.edit_p_c);
        mInputEditConfirm.setFilters(new InputFilter[]{filter});
        mTextView = (TextView) $(R.id.tv_lan_id);
        mTextView.setText(String.format(getString(R.string.tv_setting_lan_id), mLoginSession.getUserInfo().getName()));
        Button button = (Button) $(R.id.btn_confirm);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = String.valueOf(LanSettingActivity.this.mInputEdit.getText());
                String inputConfirm = String.valueOf(LanSettingActivity.this.mInputEditConfirm.getText());
                // A field outside 6 to 20 characters fails first; for example, "abc12" (5
                // characters) or a 21-character value shows the same input error.
                if (input.length() > 20 || input.length() < 6||inputConfirm.length() > 20 || inputConfirm.length() < 6) {
                    ToastHelper.showToast(R.string.tip_input_not_right);
                } else if (!input.equals(inputConfirm)) {
                    ToastHelper.showToast(R.string.box_password_not_same);
                } 
                else if(!checkPassword(input)){
                    ToastHelper.showToast(R.string.tip_input_not_right);
                }else {
                    // The old password is passed as an empty string; only the new value comes from
                    // the form.
                    modifyPassword("",input);
                }

            }
        });
    }


    private void modifyPassword(String oldPwd, String newPwd) {
        // Takes the current session from LoginManage at call time for the API object rather than
        // reusing the field.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSUserManageAPI userAPI = new OneOSUserManageAPI(loginSession);
        userAPI.setOnUserManageListener(new OneOSUserManageAPI.OnUserManageListener() {
            @Override
            public void onStart(String action) {
                showLoading(R.string.loading_modify);
            }

            @Override
            public void onSuccess(String action, String response) {
                dismissLoading();
                ToastHelper.showToast(R.string.modify_succeed);
                finish();
            }

            @Override
            public void onFailure(String action, int errorNo, String strMsg) {
                dismissLoading();
                // Connection-refused and unknown-host errors get a dialog whose confirm button
                // calls gotoDeviceActivity(false); the isDestroyed check keeps it from showing on
                // a destroyed activity.
                if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED || errorNo == HttpErrorNo.ERR_UNABLE_HOST) {
                    if (!isDestroyed()) {
                        new LenovoDialog.Builder(LanSettingActivity.this).title(R.string.tips)
                                .content(R.string.request_connection_refused)
                                .neutral(R.string.confirm)
                                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        gotoDeviceActivity(false);
                                    }
                                }).show();
                    }
                } else {
                    // Any other error number is mapped to a display message by
                    // HttpErrorNo.getDeviceMsg, with the server text passed in.
                    String msg = HttpErrorNo.getDeviceMsg(errorNo, strMsg);
                    ToastHelper.showToast(msg);
                }
            }
        });
        userAPI.chpwdsmb(oldPwd, newPwd);
    }
    public boolean checkPassword(String password) {
        // Accepts only ASCII letters and digits, 6 to 20 of them, across the whole string; the
        // pattern is compiled on each call.
        Pattern pattern = Pattern.compile("^[0-9a-zA-Z]{6,20}$");
        Matcher m = pattern.matcher(password);
        if (m.matches()) {
            return true;
        }
        return false;
    }
    

    private InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only a source equal to exactly one space is removed (returning "" drops it); longer
            // inserted text that contains spaces passes through, and returning null keeps the
            // input unchanged.
            if (source.equals(" "))
                return "";

            return null;
        }
    };
}
