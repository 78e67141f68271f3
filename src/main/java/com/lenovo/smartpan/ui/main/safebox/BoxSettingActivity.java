/*
 * Safebox settings screen whose four buttons lead to changing the password, changing the secret
 * questions, closing the box, or resetting (deleting) it. Changing the password opens
 * ModifyPwdActivity. Changing the questions asks for the password and hands it to
 * QuestionActivity. Close asks for confirmation and reset asks for the password, and both then
 * send a command through OneOSSetBoxAPI.manage. On success the safebox upload and download tasks
 * are cancelled, their stored records for this user and device are cleared, and the app returns to
 * MainActivity. For a delete, that cleanup runs 5 seconds later through mHandler, with the
 * activity as the token, so onDestroy can drop it.
 */
package com.lenovo.smartpan.ui.main.safebox;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogGravity;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.dao.SafeBoxTransferDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.file.OneOSSetBoxAPI;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.MainActivity;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

/**
 * 保险箱设置
 */
public class BoxSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created while the activity is built on the main thread, so its runnables run there; only the
     * delayed delete cleanup is posted to it.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box_setting);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The token matches the one given to postAtTime. If the screen is destroyed within the 5
        // seconds, the pending cleanup, including the task cancel and record clearing, does not
        // run.
        mHandler.removeCallbacksAndMessages(this);
    }

    private void initViews() {
        TitleBackLayout mTitleBackLayout = $(R.id.layout_title);
        mTitleBackLayout.setTitle(R.string.box_setting);
        mTitleBackLayout.setOnClickBack(this);
        $(R.id.btn_modify_password, this);
        $(R.id.btn_modify_secret, this);
        $(R.id.btn_close_box, this);
        $(R.id.btn_reset_box, this);
    }

    @Override
    public void onClick(View v) {
        // Button ids map directly to actions. Both "secret" and "delete" go through the password
        // dialog first, while close uses a plain confirmation.
        switch (v.getId()) {
            case R.id.btn_modify_password:
                startActivity(new Intent(this, ModifyPwdActivity.class));
                break;
            case R.id.btn_modify_secret:
                showPasswordDialog("secret");
                break;
            case R.id.btn_close_box:
                showCloseDialog();
                break;
            case R.id.btn_reset_box:
                showPasswordDialog("delete");
                break;
            default:
                break;

        }
    }

    private void showCloseDialog() {
        LenovoDialog.Builder builder = new LenovoDialog.Builder(this)
                .title(R.string.box_confirm_close)
                .content(R.string.box_confirm_close_info)
                .contentGravity(DialogGravity.LEFT)
                .negativeBgRes(R.drawable.selector_bg_lenovo_dialog_button_left_red)
                .negativeColorRes(R.color.red)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        // Closing needs no password, so an empty string is sent with the "close"
                        // command.
                        manageBox("close", "");
                    }
                });
        builder.show();
    }

    private void showPasswordDialog(final String cmd) {
        // The only callers pass "delete" or "secret", so titleRes is always replaced before use.
        int titleRes = 0;
        if (cmd.equals("delete")) {
            titleRes = R.string.box_reset;
        } else if (cmd.equals("secret")) {
            titleRes = R.string.box_password;
        }

        LenovoDialog.Builder builder = new LenovoDialog.Builder(this)
                .title(titleRes)
                .content(R.string.tip_reset_safebox)
                .contentGravity(DialogGravity.LEFT)
                .contentColor(R.color.red)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .input(
                        getResources().getString(R.string.hint_please_input_password),
                        "",
                        false,
                        new LenovoDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                                // The typed text is not checked for length or emptiness here. For
                                // "secret" it goes to QuestionActivity with mCmdType 1, and this
                                // screen stays open underneath. For "delete" it is sent as the
                                // password of that command.
                                dialog.dismiss();
                                String content = input.toString();
                                if(cmd.equalsIgnoreCase("secret")){
                                    Intent i = new Intent(BoxSettingActivity.this, QuestionActivity.class);
                                    i.putExtra("inputContent", content);
                                    i.putExtra("mCmdType",1);
                                    startActivity(i);
                                }else{
                                    manageBox(cmd, content);
                                }
                            }
                        });
        builder.show();
    }

    private void manageBox(final String cmd, String password) {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        // 发送命令
        OneOSSetBoxAPI setBoxAPI = new OneOSSetBoxAPI(loginSession);
        // Captured before the request so the success callback clears records for the user and
        // device that sent the command.
        final int uid = loginSession.getUserInfo().getUid();
        final String sn = loginSession.getDeviceInfo().getSn();
        setBoxAPI.setOnRequestListener(new OneOSSetBoxAPI.OnRequestListener() {

            @Override
            public void onStart(String reqid) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String path) {
                // 清空所有传输任务，并清空数据库记录
                if ("delete".equals(cmd)) {
                    // uptimeMillis plus 5000 ms is a 5 second delay. The loading dialog stays up
                    // until the runnable runs, and the activity is passed as the token that
                    // onDestroy removes.
                    mHandler.postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            // 清空所有传输任务
                            OneSpaceService mTransferService = MyApplication.getService();
                            if (mTransferService != null) {
                                // 取消所有上传队列和等待队列
                                mTransferService.cancelBoxUpload();
                                // 取消所有下载队列和等待队列
                                mTransferService.cancelBoxDownload();
                                // 清空传输任务数据库
                                SafeBoxTransferDao.clear(uid, sn);
                            }
                            // 返回首页
                            Intent intent = new Intent(BoxSettingActivity.this, MainActivity.class);
                            // CLEAR_TOP removes any activities above an existing MainActivity in
                            // the task; finish also removes this screen.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }, BoxSettingActivity.this, SystemClock.uptimeMillis() + 5 * 1000);
                } else {
                    // For "close", the same cleanup and return happen at once, with no delay.
                    dismissLoading();
                    // 清空所有传输任务
                    OneSpaceService mTransferService = MyApplication.getService();
                    if (mTransferService != null) {
                        // 取消所有上传队列和等待队列
                        mTransferService.cancelBoxUpload();
                        // 取消所有下载队列和等待队列
                        mTransferService.cancelBoxDownload();
                        // 清空传输任务数据库
                        SafeBoxTransferDao.clear(uid, sn);
                    }
                    // 返回首页
                    Intent intent = new Intent(BoxSettingActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFailure(String reqid, int code, String msg) {
                // On failure nothing is cleared, and the user stays on the settings screen.
                dismissLoading();
                // 其他错误提示
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(code, msg));
            }
        });
        setBoxAPI.manage(cmd, password);
    }
}
