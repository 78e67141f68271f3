/*
 * Shows a member screen built entirely inside the title layout: a remaining-days caption and
 * value, a VIP icon, and the user's photo and name from the cached server user info. The login
 * session is captured once in onCreate, and each onResume closes the screen if that captured
 * session was null. Helpers sit alongside for reading the Lenovo ID avatar, showing an admin-login
 * dialog and checking login state. getUkiInfo replaces the photo on the UI thread when its result
 * arrives.
 */
package com.lenovo.smartpan.ui.mine.membercenter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.lsf.lenovoid.OnUkiInfoListener;
import com.lenovo.lsf.lenovoid.UkiInfo;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

public class MyVipActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = MyVipActivity.class.getSimpleName();

    private LoginSession mLoginSession;
    private TitleBackLayout mTitleBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_my_vip);
        // Read once here. initData checks this same captured reference on every resume rather than
        // asking LoginManage again.
        mLoginSession = LoginManage.getInstance().getLoginSession();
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
        initData();
    }

    private void initViews() {
        initTitleLayout();
    }

    private void initTitleLayout() {
        mTitleBackLayout = $(R.id.layout_title);
        mTitleBackLayout.setTitle(R.string.tool_my_vip);
        mTitleBackLayout.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleBackLayout.setContentLayoutVisible(true);
        mTitleBackLayout.setSpaceProgressVisible(false);
        mTitleBackLayout.setSpaceTvRes("会员剩余天数");
        mTitleBackLayout.setDateTvVisible(true);
        mTitleBackLayout.setDateTvRes("26天");
        mTitleBackLayout.setVipIconVisible(true);
        mTitleBackLayout.setVipIcon(R.drawable.mine_vip_info);
        mRootView = mTitleBackLayout;

        // With no cached user info, the photo and name views keep whatever the layout defines.
        OneServerUserInfo oneServerUserInfo = LoginManage.getInstance().getOneServerUserInfo();
        if (oneServerUserInfo != null) {
            String avatar = oneServerUserInfo.getAvatar();
            String name = oneServerUserInfo.getNickname();
            String accountName = oneServerUserInfo.getUsername();
            String userId = oneServerUserInfo.getUid();
            // A non-empty avatar path is turned into a URL by Utils.getPhotoUrl; otherwise the
            // default head drawable is shown.
            if (!EmptyUtils.isEmpty(avatar)) {
                String photoUrl = Utils.getPhotoUrl(avatar);
                mTitleBackLayout.setUserPhoto(photoUrl);
            } else {
                mTitleBackLayout.setUserPhoto(true, R.drawable.mine_head_default);
            }

            // The name falls back in order: nickname, then username, then uid. For example, an
            // empty nickname with a username of "amy" shows "amy". The uid is shown as is, even
            // when it is empty.
            if (!EmptyUtils.isEmpty(name)) {
                mTitleBackLayout.setNameTvRes(name);
            } else if (!EmptyUtils.isEmpty(accountName)) {
                mTitleBackLayout.setNameTvRes(accountName);
            } else {
                mTitleBackLayout.setNameTvRes(userId);
            }
        }
    }

    private void initData() {
        // Runs on every resume. finish() is not followed by a return, but nothing comes after it.
        if (mLoginSession == null) {
            finish();
        }
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
    }

    /**
     * The result is handled through runOnUiThread, so the title layout is updated on the main
     * thread whichever thread delivers it. The last argument is this app's package name, passed to
     * LenovoIDApi.
     */
    private void getUkiInfo() {
        LenovoIDApi.getUkiInfo(this, new OnUkiInfoListener() {
            @Override
            public void onResult(final UkiInfo uki) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String err = null;
                        Bitmap ava = null;
                        err = uki.getErrorcode();
                        // An empty error code counts as success, and only then is the avatar read.
                        // A null avatar is only logged and leaves the current photo in place.
                        if (TextUtils.isEmpty(err)) {
                            ava = uki.getAvatar();
                            if (ava != null) {
                                mTitleBackLayout.setUserPhoto(ava);
                            } else {
                                Log.d(TAG, "getUkiInfo Avatar not set");
                            }
                        } else {
                            Log.d(TAG, "getUkiInfo Error :" + err);
                        }

                    }
                });
            }
        }, "com.lenovo.smartpan");

    }

    /**
     * Builds a single-button tips dialog whose neutral button only dismisses it.
     */
    private void showAdminDialog() {
        MiDialog.Builder builder = new MiDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.please_login_lenovo_with_admin)
                .neutral(R.string.confirm)
                .onNeutral(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * 是否登录
     */
    private boolean isLogin(boolean showToast) {
        // Asks LoginManage on each call, not the session captured in onCreate. showToast decides
        // whether the false case also prompts the user to log in.
        if (LoginManage.getInstance().isLogin()) {
            return true;
        } else {
            if (showToast) {
                ToastHelper.showToast(R.string.please_login_lenovo);
            }
            return false;
        }
    }

}
