/*
 * Lets the user set a first safebox password, open an existing safebox with its password, or set a
 * new password after the forgot-password flow. The mode comes from two fields: isInited, read once
 * from the launching intent, and reqid, filled in only when QuestionActivity returns a result. The
 * confirm button checks the length, then either passes a new password to QuestionActivity or sends
 * it to the device through OneOSSetBoxAPI ("open") or OneOSResetBoxMMAPI. A successful open or
 * reset opens CloudDirActivity at the safebox root and closes this screen. A failure shows the
 * device error and leaves the screen open for another try.
 */
package com.lenovo.smartpan.ui.main.safebox;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.file.OneOSResetBoxMMAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSSetBoxAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.main.cloud.CloudDirActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

/**
 * 保险箱初次密码设置/或密码输入
 */
public class BoxPasswdActivity extends BaseActivity {

    private static final String TAG = "BoxPasswdActivity";

    private ImageView mUserPhotoIv;
    private TextView mTipInputTv;
    private EditText mInputEdit, mInputAgainEdit;
    private TitleBackLayout mTitleBackLayout;

    /**
     * Read in onCreate before initViews; both mount and reset build their API objects from it.
     */
    private LoginSession mLoginSession;

    // 当前保险箱是否初始化过
    private boolean isInited = false;
    // 如果存在reqid，则是通过忘记密码
    private String reqid = null;

    /**
     * Returns "" to drop a change whose inserted text is exactly one space, and null to keep
     * anything else as typed. Typing " " inserts nothing, typing "a" goes through, and a pasted "a
     * b" is not equal to " ", so it keeps its space.
     */
    private InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start,
                                   int end, Spanned dest, int dstart, int dend) {
            if (source.equals(" "))
                return "";
            return null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box_passwd);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
    }

    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra counts as false, so the screen then opens in set-password mode.
            isInited = intent.getBooleanExtra("isInitialized", false);
        }
        mUserPhotoIv = $(R.id.iv_photo);
        mTipInputTv = $(R.id.tv_please_input_passwd);
        TextView mUserNameTv = $(R.id.tv_username);
        mTitleBackLayout = $(R.id.layout_title);
        mTitleBackLayout.setOnClickBack(this);
        // Only an initialized box offers the forgot-password link; its result is handled in
        // onActivityResult.
        if (isInited) {
            mTitleBackLayout.setTitle(R.string.box_password);
            mTitleBackLayout.setRightTxt(R.string.box_forget_password);
            mTitleBackLayout.setOnRightTxtClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoForget();
                }
            });
        } else {
            mTitleBackLayout.setTitle(R.string.box_set_password);
        }

        OneServerUserInfo userInfo = LoginManage.getInstance().getOneServerUserInfo();
        // With no user info, the photo and name views keep their layout defaults.
        if (userInfo != null) {
            String avatar = userInfo.getAvatar();
            String nickname = userInfo.getNickname();
            String username = userInfo.getUsername();
            String uid = userInfo.getUid();
            if (!EmptyUtils.isEmpty(avatar)) {
                Glide.with(BoxPasswdActivity.this)
                        .load(Utils.getPhotoUrl(avatar))
                        .apply(RequestOptions.bitmapTransform(new CircleCrop())
                                .error(R.drawable.mine_head_default))
                        .into(mUserPhotoIv);
            } else {
                Glide.with(BoxPasswdActivity.this)
                        .load(R.drawable.mine_head_default)
                        .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                        .into(mUserPhotoIv);
            }
            // The name shown falls back in order: nickname, then username, then uid.
            if (!EmptyUtils.isEmpty(nickname)) {
                mUserNameTv.setText(nickname);
            } else {
                if (!EmptyUtils.isEmpty(username)) {
                    mUserNameTv.setText(username);
                }else {
                    mUserNameTv.setText(uid);
                }
            }
        }

        mInputEdit = $(R.id.password_edit);
        mInputEdit.setFilters(new InputFilter[]{filter});
        mInputAgainEdit = $(R.id.password_edit_again, View.GONE);
        mInputAgainEdit.setFilters(new InputFilter[]{filter});
        // The confirmation field is shown only when setting a first password here; initContent
        // also shows it for the reset mode.
        if (!isInited) {
            mInputAgainEdit.setVisibility(View.VISIBLE);
        }

        Button mBtnConfirm = $(R.id.btn_confirm);
        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = String.valueOf(mInputEdit.getText());
                String password_again = String.valueOf(mInputAgainEdit.getText());
                // Every mode checks the length first; 6 to 20 characters are accepted. For
                // example, 5 or 21 characters only show the hint toast.
                if (password.length() > 20 || password.length() < 6) {
                    ToastHelper.showToast(R.string.hint_please_input_password);

                } else {
                    // Initialized with no reqid means a plain open, and the hidden confirmation
                    // field is ignored. Initialized with a reqid means a reset, and both entries
                    // must match.
                    if (isInited) {
                        if (EmptyUtils.isEmpty(reqid)) {
                            mount(password);
                        } else {// 如果reqid不为空，则认为是通过忘记密码
                            if(password.equals(password_again)) {
                                reset(password);
                            }else{
                                ToastHelper.showToast(R.string.box_password_not_same);
                            }
                        }
                    } else {
                        // A first password is only passed on to QuestionActivity (mCmdType 0)
                        // together with the typed text. Nothing is sent to the device here, and
                        // finish keeps Back from returning to this screen.
                        if(password.equals(password_again)) {
                            // 跳转到问题答案设置页面
                            Intent intent = new Intent(BoxPasswdActivity.this, QuestionActivity.class);
                            intent.putExtra("mCmdType", 0);
                            intent.putExtra("inputContent", password);
                            startActivity(intent);
                            finish();
                        }else{
                            ToastHelper.showToast(R.string.box_password_not_same);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends the "open" command with the password; the listener drives the loading dialog and what
     * comes next.
     */
    private void mount(String password) {
        // 发送命令
        OneOSSetBoxAPI setBoxAPI = new OneOSSetBoxAPI(mLoginSession);
        setBoxAPI.setOnRequestListener(new OneOSSetBoxAPI.OnRequestListener() {
            @Override
            public void onStart(String reqid) {
                showLoading(R.string.loading,false);
            }

            @Override
            public void onSuccess(String path) {
                // 进入保险箱
                dismissLoading();
                Intent intent = new Intent(BoxPasswdActivity.this, CloudDirActivity.class);
                intent.putExtra("type", OneOSFileType.SAFEBOX);
                intent.putExtra("path", "/.SafeBox/");
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String reqid, int code, String msg) {
                // The dialog is closed before the toast so the user can edit the password and
                // press confirm again.
                dismissLoading();
                // 其他错误提示
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(code, msg));
            }
        });
        setBoxAPI.manage("open", password);
    }

    /**
     * Request code 1 pairs with the check in onActivityResult; mCmdType 2 is the value this screen
     * sends for the forgot-password case.
     */
    private void gotoForget() {
        // 跳转到问题答案设置页面
        Intent intent = new Intent(BoxPasswdActivity.this, QuestionActivity.class);
        intent.putExtra("mCmdType", 2);
        startActivityForResult(intent,1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data for request 1 sets reqid, which switches later confirm
        // presses to the reset branch.
        if (resultCode == RESULT_OK && requestCode == 1 && data != null){
            reqid = data.getStringExtra("reqid");

            initContent();
        }
    }

    /**
     * Changes the screen into new-password mode. The forget link is hidden so the flow cannot
     * start twice, and the first field is cleared so the old entry is not reused.
     */
    private void initContent(){
        mTitleBackLayout.setRightTxtVisible(View.GONE);
        mTitleBackLayout.setTitle(R.string.box_modify_password);
        mInputAgainEdit.setVisibility(View.VISIBLE);
        mTipInputTv.setText(R.string.hint_input_new_pawwsord);
        mInputEdit.setText("");
    }

    private void reset(final String password){
        // Sends the reqid from the question step together with the new password. On success the
        // safebox opens exactly as in mount.
        OneOSResetBoxMMAPI resetBoxMMAPI = new OneOSResetBoxMMAPI(mLoginSession);
        resetBoxMMAPI.setOnRequestListener(new OneOSResetBoxMMAPI.OnRequestListener() {
            @Override
            public void onStart(String s) {
                showLoading(R.string.loading,false);
            }

            @Override
            public void onSuccess(String s) {
                dismissLoading();
                Intent intent = new Intent(BoxPasswdActivity.this, CloudDirActivity.class);
                intent.putExtra("type", OneOSFileType.SAFEBOX);
                intent.putExtra("path", "/.SafeBox/");
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String raw_url, int code, String msg) {
                dismissLoading();
                // 其他错误提示
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(code, msg));
            }
        });
        resetBoxMMAPI.set(reqid,password);
    }
}
