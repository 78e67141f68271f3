/*
 * Account info screen that shows the user's avatar and nickname and lets the user change the
 * nickname, open the Lenovo account page or log out. onCreate reads the login session and the
 * server user info once, and every onResume redraws the avatar and name and then checks the Lenovo
 * ID status. If that status is not online, the screen logs out at once. The rows and the account
 * button share the activity's onClick. A nickname edit goes through a dialog and
 * OSModifyUserInfoAPI; on success it writes the new name into the same OneServerUserInfo object,
 * stores it through OneServerUserInfoDao and redraws. Both logout paths show a loading message,
 * set "isNeedGuide" to false and then call doLoginOut.
 */
package com.lenovo.smartpan.ui.mine.accountmanage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogGravity;
import com.eli.midialog.LenovoDialog;
import com.lenovo.lsf.lenovoid.LOGIN_STATUS;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.lsf.lenovoid.OnThirdLoginListener;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.SharedPreferencesHelper;
import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.db.dao.OneServerUserInfoDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.serverapi.OSModifyUserInfoAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

public class AccountManageActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = AccountManageActivity.class.getSimpleName();
    private RelativeLayout mLayoutAccountIcon;
    private RelativeLayout mLayoutAccountName;
    private RelativeLayout mLayoutAccountEmail;
    private RelativeLayout mLayoutAccountPhoto;
    private TextView mAccountNameTv;
    private TextView mAccountEmailTv;
    private TextView mAccountPhotoTv;
    private ImageView mAccountIconIv;

    private LoginSession mLoginSession;
    private TextView mLayoutAccountLogout;
    private Button mLenovoBtn;
    /**
     * Read once in onCreate, then both read by initData and modified by setUserName, so the screen
     * always shows this object's current nickname and avatar.
     */
    private OneServerUserInfo serverUserInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_account_manage);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        serverUserInfo = LoginManage.getInstance().getOneServerUserInfo();
        initViews();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 更新头像和昵称
        initData();
        // Runs after the redraw on every resume, so returning from the avatar picker or the
        // account page also re-checks the login state.
        checkStatus();
    }

    private void initViews() {
        initTitleLayout();
        mLayoutAccountIcon = $(R.id.layout_account_icon, this);
        mLayoutAccountName = $(R.id.layout_account_nick, this);
        mLayoutAccountEmail = $(R.id.layout_account_email, this);
        mLayoutAccountPhoto = $(R.id.layout_account_phone, this);
        mLayoutAccountLogout = $(R.id.layout_account_logout, this);
        mLenovoBtn = $(R.id.btn_lenovo_account, this);
        mAccountNameTv = $(R.id.tv_nick_info);
        mAccountEmailTv = $(R.id.tv_email_info);
        mAccountPhotoTv = $(R.id.tv_phone_info);
        mAccountIconIv = $(R.id.iv_account_icon);
    }

    private void initTitleLayout() {
        TitleBackLayout layout = $(R.id.layout_title);
        layout.setTitle(R.string.account_info);
        layout.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRootView = layout;
        layout.setContentLayoutVisible(false);
        layout.setLeftTextVisible(false);
        layout.setUploadBtnVisible(View.GONE);
        layout.setTransBtnVisible(View.GONE);
    }


    private void initData() {
        if (mLoginSession == null) {
            finish();
        }
        // 昵称/头像
        String sName = serverUserInfo.getNickname();
        String sAvatar = serverUserInfo.getAvatar();
        // Glide refuses to start a load for a destroyed activity, so the avatar is only requested
        // while this one is alive. The nickname below is set in either case.
        if (!isDestroyed()) {
            // With no avatar string, the default head drawable is shown, circle-cropped like a
            // real avatar, and the same drawable is the error fallback.
            if (EmptyUtils.isEmpty(sAvatar)) {
                Glide.with(this)
                .load(R.drawable.mine_head_default)
                .apply(RequestOptions.bitmapTransform(new CircleCrop())
                        .error(R.drawable.mine_head_default)
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(mAccountIconIv);
            } else {
                // The stored avatar value is turned into a loadable URL by Utils.getPhotoUrl.
                // DiskCacheStrategy.ALL keeps both the original and the cropped image on disk.
                Glide.with(this)
                .load(Utils.getPhotoUrl(sAvatar))
                .apply(RequestOptions.bitmapTransform(new CircleCrop())
                        .error(R.drawable.mine_head_default)
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(mAccountIconIv);
            }
        }
        mAccountNameTv.setText(sName);
    }

    /**
     * 检查登录状态
     */
    private void checkStatus() {
        // This asks the Lenovo ID SDK directly, unlike isLogin below, which asks LoginManage.
        boolean isLogin = (LenovoIDApi.getStatus(this) == LOGIN_STATUS.ONLINE);
        if (!isLogin) {
            // runOnUiThread runs the loading display at once when called on the main thread, as it
            // is here from onResume, and posts it otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading(R.string.loading_logout);
                }
            });
            // These are the same two steps as the confirmed logout in loginOutDialog.
            SharedPreferencesHelper.put("isNeedGuide", false);
            doLoginOut();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_account_icon: // 修改头像,未登录时不可用
                // Passing true makes a logged-out user see a toast instead of the avatar picker.
                if (isLogin(true)) {
                    Intent intent = new Intent(this, AvatarActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.layout_account_nick: // 修改昵称
                // Unlike the avatar row, the nickname row opens its dialog without the isLogin
                // check.
                showModifyNameDialog();
                break;
            case R.id.btn_lenovo_account: //打开联想账号平台
                // The listener's only callback is left empty, so a chosen third-party platform is
                // ignored.
                LenovoIDApi.showAccountPage(AccountManageActivity.this,
                        "com.lenovo.smartpan", new OnThirdLoginListener() {

                            @Override
                            public void chooseThridPlatform(String thridPlatform) {
                            }

                        });
                break;
            case R.id.layout_account_logout:
                loginOutDialog();
                break;
            default:
                break;
        }
    }

    /**
     * 登录状态
     * @param hasToast 未登录时是否提示
     * @return 是否已登录
     */
    private boolean isLogin(boolean hasToast) {
        // Returns false, with an optional toast, whenever LoginManage reports no login, and true
        // otherwise.
        if(!LoginManage.getInstance().isLogin()) {
            if (hasToast) {
                ToastHelper.showToast(R.string.please_login_lenovo);
            }
            return false;
        }
        return true;
    }

    /**
     * 退出提示
     */
    private void loginOutDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.confirm_logout)
                .content(R.string.warning_logout)
                .contentGravity(DialogGravity.LEFT)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        // The dialog is dismissed before the loading message appears, so the two
                        // never overlap.
                        dialog.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(R.string.loading_logout);
                            }
                        });
                        SharedPreferencesHelper.put("isNeedGuide", false);
                        doLoginOut();
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 修改昵称
     */
    private void showModifyNameDialog() {
        String currentName = serverUserInfo.getNickname();
        final String finalCurrentName = currentName;
        new LenovoDialog.Builder(this)
                .title(R.string.setting_modify_user_name)
                .inputMaxLength(20)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                // 最大长度20
                .input(getString(R.string.please_input_user_name), finalCurrentName, false,
                        new LenovoDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                                String newName = input.toString();
                                // For example, a 21-character name shows the too-long toast and
                                // returns before dismiss, so the dialog stays open for another
                                // edit.
                                if (newName.length() > 20) {
                                    ToastHelper.showToast(R.string.tip_user_name_too_long);
                                    return;
                                }
                                // An unchanged name sends no request, but the dialog still closes.
                                if (!newName.equals(finalCurrentName)) {
                                    setUserName(newName);
                                }
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /**
     * 设置昵称
     *
     * @param newName 新昵称
     */
    private void setUserName(final String newName) {
        // The avatar argument is left empty and only the nickname is supplied; AvatarActivity does
        // the reverse.
        OSModifyUserInfoAPI modifyUserInfoAPI = new OSModifyUserInfoAPI(mLoginSession.getSession(), "",newName);
        modifyUserInfoAPI.setUpdateListener(new OSModifyUserInfoAPI.OnUpdateListener(){
            @Override
            public void onStart(String action) {
            }

            @Override
            public void onSuccess(String jsonObject) {
                ToastHelper.showToast(R.string.modify_succeed);
                // The local copy is updated and persisted only after the server accepts the
                // change, and initData then redraws the name from it.
                serverUserInfo.setNickname(newName);
                OneServerUserInfoDao.update(serverUserInfo);
                initData();
            }
        
            @Override
            public void onFailure(String type, int errorNo, String errorMsg) {
                // The toast text comes from HttpErrorNo.getServerMsg using both the error number
                // and the server message. The cached user info is left as it was.
                ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo, errorMsg));
            }
        });
        // This starts the request, and its outcome arrives only through the listener set above.
        modifyUserInfoAPI.update();
    }

}
