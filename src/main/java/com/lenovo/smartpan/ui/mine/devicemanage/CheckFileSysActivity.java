/*
 * Runs a file system check on the logged-in device, reusing the disk-check layout. Opening the
 * screen sends a "read" request, and its reply picks one of three views in initStatus: 0 for never
 * checked, 1 for passed and 2 for errors, plus the last-check time when it is above zero. The
 * button asks for confirmation in a dialog, then sends "run"; five seconds after that succeeds,
 * the screen shows a wait hint and calls gotoDeviceActivity(false). Each request shows a loading
 * view from onStart, which every reply path dismisses.
 */
package com.lenovo.smartpan.ui.mine.devicemanage;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.oneos.api.system.OneOSFileSysCheckAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

public class CheckFileSysActivity extends BaseActivity {
    private Button mActionBtn;
    private TextView mTitleCheckTv;
    private TextView mDescCheckTv;
    private TextView mLastTimeTv;
    private ImageView mStatusIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_disk);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
    }

    private void initViews() {
        // The result panel is hidden and the status panel shown once, since this screen only uses
        // the status part of the shared layout.
        LinearLayout mResultLayout = $(R.id.layout_result,View.GONE);
        LinearLayout mStatusLayout = $(R.id.layout_status,View.VISIBLE);
        TitleBackLayout titlebackLayout = $(R.id.layout_title);
        titlebackLayout.setOnClickBack(this);
        titlebackLayout.setTitle(R.string.check_file_system);

        mTitleCheckTv = $(R.id.title_check);
        mTitleCheckTv.setVisibility(View.INVISIBLE);
        mDescCheckTv = $(R.id.tv_desc);
        mDescCheckTv.setVisibility(View.INVISIBLE);
        mLastTimeTv = $(R.id.last_check_time, View.GONE);

        mActionBtn = $(R.id.btn_action, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
        // Stays invisible until a read reply reaches initStatus, so a failed read with any error
        // other than ERR_CHECK_DISK_NO_TEST leaves no button.
        mActionBtn.setVisibility(View.INVISIBLE);

        mStatusIv = $(R.id.iv_check_status);
        mStatusIv.setImageResource(R.drawable.icon_check_tip);

        checkStatus(true);
    }

    /**
     * "run" is sent only after the user confirms; cancel just closes the dialog.
     */
    private void showDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.check_file_system_tip)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        checkStatus(false);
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
     * isRead true sends "read", false sends "run"; one listener serves both and branches on
     * isRead.
     */
    private void checkStatus(boolean isRead) {
        OneOSFileSysCheckAPI fileSysCheckAPI = new OneOSFileSysCheckAPI(mLoginSession);
        fileSysCheckAPI.setListener(new OneOSFileSysCheckAPI.OnFileSysListener() {
            @Override
            public void onStart(String savePath) {
                showLoading(R.string.loading,false);
            }

            @Override
            public void onSuccess(String url, boolean isOK, int value) {
                if (isRead){
                    dismissLoading();
                    // With a value of zero or less there is no time to show, and the line stays
                    // hidden.
                    if (value>0){
                        mLastTimeTv.setVisibility(View.VISIBLE);
                        mLastTimeTv.setText(String.format(getString(R.string.disk_check_last_time), FileUtils.fmtTimeByZone(value)));
                    }
                    if (isOK){
                        initStatus(1);
                    } else {
                        initStatus(2);
                    }
                } else {
                    // The loading view stays up for 5 seconds (5 * 1000 ms) after the run is
                    // accepted, then the wait hint is shown and gotoDeviceActivity(false) is
                    // called.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            ToastHelper.showToast(R.string.check_file_system_wait_tip);
                            gotoDeviceActivity(false);
                        }
                    }, 5 * 1000);
                }
            }

            @Override
            public void onFailure(String url, int error, String msg) {
                dismissLoading();
                // -43014 检测未执行
                if (error == HttpErrorNo.ERR_CHECK_DISK_NO_TEST){
                    initStatus(0);
                } else {
                    String errorStrings = HttpErrorNo.getDeviceMsg(error, msg);
                    ToastHelper.showToast(errorStrings);
                }
            }
        });

        String action = isRead ? "read" : "run";
        fileSysCheckAPI.check(action);
    }

    /**
     * Maps lastState to icon, title, description and button text. 0 offers a first check, 1 shows
     * the pass icon and 2 shows the error icon with the error description; both 1 and 2 label the
     * button as a repeat check. Any other value only marks the button selected.
     */
    private void initStatus(int lastState) {
        mActionBtn.setSelected(true);
        if (lastState == 0) {
            mActionBtn.setText(R.string.check_start);
            mActionBtn.setVisibility(View.VISIBLE);
            mStatusIv.setImageResource(R.drawable.icon_check_tip);
            mDescCheckTv.setText(R.string.check_file_system_desc);
            mDescCheckTv.setVisibility(View.VISIBLE);
            mTitleCheckTv.setText(R.string.check_start_desc);
            mTitleCheckTv.setVisibility(View.VISIBLE);
        } else if (lastState == 1) {
            mActionBtn.setText(R.string.check_start_again);
            mActionBtn.setVisibility(View.VISIBLE);
            mStatusIv.setImageResource(R.drawable.icon_check_pass);
            mDescCheckTv.setText(R.string.check_file_system_desc);
            mDescCheckTv.setVisibility(View.VISIBLE);
            mTitleCheckTv.setText(R.string.file_system_check_pass);
            mTitleCheckTv.setVisibility(View.VISIBLE);
        } else  if (lastState == 2) {
            mActionBtn.setText(R.string.check_start_again);
            mActionBtn.setVisibility(View.VISIBLE);
            mStatusIv.setImageResource(R.drawable.icon_check_error);
            mDescCheckTv.setText(R.string.file_system_check_error_desc);
            mDescCheckTv.setVisibility(View.VISIBLE);
            mTitleCheckTv.setText(R.string.file_system_check_error);
            mTitleCheckTv.setVisibility(View.VISIBLE);
        }
    }
}
