/*
 * Runs device system checks: a database check via OneOSMysqlAPI, and buttons that open separate
 * disk and file-system check screens. The database check calls deviceSql with "status". A result
 * of 0 shows a normal toast, 1 offers a reboot, and any other value offers a rebuild that calls
 * deviceSql again with "rebuild". The reboot goes through OneOSPowerAPI. After a timed loading
 * dialog it reports logout and returns to the device list.
 */
package com.lenovo.smartpan.ui.mine.devicemanage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.oneos.api.system.OneOSMysqlAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSPowerAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.start.DeviceListActivity;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

/**
 * 系统检测（数据库检测、硬盘检测、文件系统检测）
 */

public class SysCheckActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_check);
        initViews();
    }

    private void initViews() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setTitle(R.string.check_system);
        titleBackLayout.setOnClickBack(this);

        $(R.id.btn_check_sql, this);
        $(R.id.btn_check_hd, this);
        $(R.id.btn_check_file_sys, this,View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_check_sql://数据库检测
                // The "status" command only queries the database; "rebuild" reaches the same
                // method from showRebuildDialog, and both share one listener.
                deviceSql("status");
                break;
            case R.id.btn_check_hd://硬盘状态
                startActivity(new Intent(SysCheckActivity.this, CheckDiskActivity.class));
                break;
            case R.id.btn_check_file_sys://文件系统检测
                startActivity(new Intent(SysCheckActivity.this, CheckFileSysActivity.class));
                break;
        }
    }

    /***
     * 数据库检测
     */
    private void deviceSql(final String cmd) {
        OneOSMysqlAPI oneOSMysqlAPI = new OneOSMysqlAPI(mLoginSession);
        oneOSMysqlAPI.setListener(new OneOSMysqlAPI.OnMysqlListener() {
            // Picks the loading text by command, ignoring case; any other command opens no loading
            // dialog, though the callbacks below still dismiss one.
            @Override
            public void onStart(String tag) {
                // Loading
                if (cmd.equalsIgnoreCase("rebuild")) {
                    SysCheckActivity.this.showLoading(R.string.tip_sql_rebuild, false);
                } else if (cmd.equalsIgnoreCase("status")) {
                    SysCheckActivity.this.showLoading(R.string.tip_sql_checking, false);
                }
            }

            @Override
            public void onSuccess(String tag, int value) {
                // Dismissal and the normal toast are both posted 350 ms later, so the loading
                // dialog stays visible briefly even on a fast reply.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SysCheckActivity.this.dismissLoading();

                    }
                }, 350);
                // The server value selects the outcome: 0 means healthy, 1 follows a successful
                // rebuild, anything else is taken as a database error.
                if (value == 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.showToast(R.string.tip_sql_normal);
                        }
                    }, 350);
                } else if (value == 1) { // 重建成功，重启
                    new LenovoDialog.Builder(SysCheckActivity.this)
                            .title(R.string.tip_sql_rebuild_success)
                            .positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            // Passing false requests a reboot, not a power-off, so the rebuilt
                            // database is loaded on restart.
                            doPowerOffOrRebootDevice(false);
                        }
                    })
                            .negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(LenovoDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                            .show();
                } else if (value != 0) {
                    // Any other value, for example 2 or -1, lands here and asks the user whether
                    // to rebuild.
                    showRebuildDialog();
                }
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                // Unlike success, failure closes the loading dialog at once and shows a message
                // derived from the error number and server text.
                SysCheckActivity.this.dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }
        });

        oneOSMysqlAPI.action(cmd);
    }

    private void showRebuildDialog() {
        new LenovoDialog.Builder(SysCheckActivity.this)
                .title(R.string.tip_sql_error_info)
                .positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                // Confirming starts the chain status → rebuild; if the rebuild returns 1, the
                // reboot prompt above follows.
                deviceSql("rebuild");
            }
        })
                .negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        })
                .show();
    }

    private void doPowerOffOrRebootDevice(boolean powerOff) {
        // Takes the session from LoginManage rather than the mLoginSession used by deviceSql.
        OneOSPowerAPI powerAPI = new OneOSPowerAPI(LoginManage.getInstance().getLoginSession());
        powerAPI.setOnPowerListener(new OneOSPowerAPI.OnPowerListener() {
            @Override
            public void onStart(String strInfo) {
            }

            @Override
            public void onSuccess(String strInfo, final boolean isPowerOff) {
                // Reboot waits with duration 40 and power-off with 5; this count goes to
                // showLoading, whose dismiss listener then runs the toast and navigation.
                int duration = 40;
                int textResId = R.string.rebooting_device;
                if (isPowerOff) {
                    duration = 5;
                    textResId = R.string.power_off_device;//设备关机中...
                }
                SysCheckActivity.this.showLoading(textResId, duration, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SysCheckActivity.this.dismissLoading();
                        if (isPowerOff) {
                            ToastHelper.showToast(R.string.success_power_off_device);
                            gotoDeviceView();
                        } else {
                            ToastHelper.showToast(R.string.success_reboot_device);
                            gotoDeviceView();
                        }
                    }
                });
            }

            @Override
            public void onFailure(String strInfo, int errorNo, String strMsg) {
                // No loading dialog was opened in onStart, so failure only shows the error
                // message.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }
        });
        powerAPI.power(powerOff);
    }

    /**
     * 去设备列表界面
     */
    private void gotoDeviceView() {
        // Logout is reported first. The device list opens 1500 ms later with
        // FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing list instance are cleared.
        MyApplication.getService().notifyUserLogout();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If starting the activity throws, the exception is only printed, and the loading
                // dismissal and finish below are skipped, so this screen stays open.
                try {
                    Intent intent = new Intent(SysCheckActivity.this, DeviceListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    SysCheckActivity.this.dismissLoading();
                    SysCheckActivity.this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1500);
    }

}
