/*
 * Lets the user change the safe-box password. The confirm button checks the three fields locally;
 * if they pass, it sends the old and new password through OneOSSetBoxAPI with the current login
 * session. The request listener shows a loading indicator, closes the screen on success and shows
 * the device error text on failure.
 */
package com.lenovo.smartpan.ui.main.safebox;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.file.OneOSSetBoxAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

public class ModifyPwdActivity extends BaseActivity{
    private EditText mOldPwdEdit, mNewPwdEdit, mNewConfirmPwdEdit;
    private LoginSession mLoginSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box_passwd_modify);
        // The session is captured once at creation and passed to each request.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
    }

    private void initViews(){
        TitleBackLayout layout = (TitleBackLayout) $(R.id.layout_title);
        layout.setOnClickBack(this);
        layout.setTitle(R.string.box_modify_password);
        mOldPwdEdit = (EditText) $(R.id.old_password_edit);
        mNewPwdEdit = (EditText) $(R.id.new_password_edit);
        mNewConfirmPwdEdit = (EditText) $(R.id.confirm_new_password_edit);
        Button button = (Button) $(R.id.btn_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPwd = String.valueOf(mOldPwdEdit.getText());
                String newPwd = String.valueOf(mNewPwdEdit.getText());
                String confirmPwd = String.valueOf(mNewConfirmPwdEdit.getText());
                // The checks run in order, and the first that fails shows its toast and stops: any
                // empty field, new and confirm differing (compared case-sensitively), then old
                // equal to new ignoring case. Example: old "Abc1" and new "abc1" are rejected as
                // the same.
                if (EmptyUtils.isEmpty(oldPwd) || EmptyUtils.isEmpty(newPwd) || EmptyUtils.isEmpty(confirmPwd)) {
                    ToastHelper.showToast(R.string.please_input_password);
                    return;
                }
                if (!newPwd.equals(confirmPwd)) {
                    ToastHelper.showToast(R.string.box_password_not_same);
                    return;
                }
                if (oldPwd.equalsIgnoreCase(newPwd)) {
                    ToastHelper.showToast(R.string.box_new_same_to_old);
                    return;
                }
                modify(oldPwd, newPwd);
            }
        });
    }

    private void modify(String oldPwd, String newPwd){
        OneOSSetBoxAPI api = new OneOSSetBoxAPI(mLoginSession);
        api.setOnRequestListener(new OneOSSetBoxAPI.OnRequestListener() {
            @Override
            public void onStart(String path) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String path) {
                dismissLoading();
                ToastHelper.showToast(R.string.modify_succeed);
                // The screen closes only on success; on failure the fields stay filled for another
                // try.
                finish();
            }

            @Override
            public void onFailure(String path, int errorNo, String strMsg) {
                dismissLoading();
                // HttpErrorNo.getDeviceMsg turns the error number and the server message into the
                // text shown.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }
        });
        api.modify(oldPwd, newPwd);
    }
}
