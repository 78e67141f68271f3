/*
 * Screen reached when an existing disk group is found, offering three ways forward: power the
 * device off, run a transfer check, or open the format tips. The uuid from the launching intent is
 * sent with the transfer check and handed on to DiskTransferActivity. The title's back arrow is
 * hidden, and system back always leads to the device screen through gotoDeviceActivity(false).
 */
package com.lenovo.smartpan.ui.diskformat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.oneos.api.system.OneOSCheckTransferAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSPowerAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

public class DiskOGroupActivity extends BaseActivity implements View.OnClickListener {

    private TitleBackLayout mTitleBackLayout;
    /**
     * Group id from the "uuid" extra. It stays null if the extra is absent and is passed on as-is.
     */
    private String uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disk_other_group);
        // mLoginSession is inherited from BaseActivity. It is set before the views are wired, so
        // both device APIs built on button taps get the current session.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
    }

    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            uuid = intent.getStringExtra("uuid");
        }
        mTitleBackLayout = $(R.id.title_layout);
        mTitleBackLayout.setBackVisible(false);
        mTitleBackLayout.setShadowRadius(0f);
        mTitleBackLayout.setVisibility(View.VISIBLE);
        mTitleBackLayout.setTitle(R.string.disk_find_old_group);

        $(R.id.btn_power, this);
        $(R.id.btn_transfer, this);
        $(R.id.btn_format, this);
    }

    @Override
    public void onBackPressed() {
        gotoDeviceActivity(false);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_power:
                showPowerDialog();
                break;
            case R.id.btn_transfer:
                checkTransfer();
                break;
            case R.id.btn_format:
                Intent intent = new Intent(this, FormatTipsActivity.class);
                // This screen is not finished, so it stays beneath the tips screen.
                intent.putExtra("needFinish", false);
                startActivity(intent);
                break;
        }
    }

    private void showPowerDialog() {
        String message = getString(R.string.disk_power_recover);
        new LenovoDialog.Builder(this)
                .title(message)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // The device call runs only from the positive button, after the dialog is
                        // dismissed; the negative button just closes the dialog.
                        doPowerDevice();
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    private void doPowerDevice() {
        OneOSPowerAPI oneOSPowerAPI = new OneOSPowerAPI(mLoginSession);
        oneOSPowerAPI.setOnPowerListener(new OneOSPowerAPI.OnPowerListener() {
            @Override
            public void onSuccess(String target, boolean result) {
                // On success a loading dialog with the power-off text is shown. Only when that
                // dialog is dismissed does the success toast appear and the app move to the device
                // screen.
                showLoading(R.string.power_off_device, 5, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ToastHelper.showToast(R.string.success_power_off_device);
                        gotoDeviceActivity(false);
                    }
                });
            }

            @Override
            public void onFailure(String target, int errorNo, String strMsg) {
                // HttpErrorNo maps the error number and message to a device message, and the user
                // stays on this screen.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }

            @Override
            public void onStart(String target) {
            }
        });
        oneOSPowerAPI.power(true);
    }

    private void checkTransfer() {
        OneOSCheckTransferAPI checkTransferAPI = new OneOSCheckTransferAPI(mLoginSession);
        checkTransferAPI.setOnListener(new OneOSCheckTransferAPI.OnCheckListener() {
            @Override
            public void onStart(String s) {
            }

            @Override
            public void onSuccess(String s) {
                // A successful check opens the transfer screen with the same uuid; this screen is
                // not finished.
                Intent intent = new Intent(DiskOGroupActivity.this, DiskTransferActivity.class);
                intent.putExtra("uuid", uuid);
                startActivity(intent);
            }

            @Override
            public void onFailure(String s, int errorNo, String strMsg) {
                // On failure any loading dialog is closed, the mapped error is shown, and no
                // screen is opened.
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }
        });
        checkTransferAPI.check(uuid);
    }
}
