/*
 * Lets the user view and change the device's three Samba path flags (download, usbdisk, owapp),
 * shown as three switches. Each onResume fetches the current flags with
 * OneOSSambaPathAPI.conf(null) and copies each 0/1 value onto its switch. The title bar's save
 * text opens a confirm dialog. Confirming sends the switch states back as 0/1 parameters, then
 * shows a toast and closes on success, while cancelling fetches the stored flags again so unsaved
 * toggles are reverted. Which rows are visible depends on the launching intent's isGuest extra,
 * the device model and its numeric firmware version.
 */
package com.lenovo.smartpan.ui.main.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.app.OneOSSambaPathAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.widget.SwitchButton;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.HashMap;
import java.util.Map;

public class SambaPathActivity extends BaseActivity {

    private static final String TAG = SambaPathActivity.class.getSimpleName();

    private SwitchButton mUSBSwitch;
    private SwitchButton mDownloadSwitch;
    private SwitchButton mWanWuSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samba_path);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        sambaPath(false);
    }

    /**
     * Shared by all three switches. The isPressed check separates user taps from the setChecked
     * calls made in sambaPath's onSuccess, which return here at once.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            switch (compoundButton.getId()) {
                case R.id.btn_usb:
                    if (!compoundButton.isPressed()) {
                        return;
                    }
                    break;
                case R.id.btn_download:
                    if (!compoundButton.isPressed()) {
                        return;
                    }
                    break;
                default:
                    if (!compoundButton.isPressed()) {
                        return;
                    }
                    break;
            }
        }
    };

    @Override
    public void finish() {
        // The reverse slide animation also runs for the finish() called after a successful save.
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left,
                R.anim.slide_nav_out_to_right);
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setTitle(R.string.samba_path_setting);
        titleBackLayout.setRightTxtVisible(View.VISIBLE);
        titleBackLayout.setRightTxt(R.string.save);
        titleBackLayout.addRightTxtClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSureDialog();
            }
        });
        mUSBSwitch = $(R.id.btn_usb);
        mUSBSwitch.setOnCheckedChangeListener(checkedChangeListener);
        mDownloadSwitch = $(R.id.btn_download);
        mDownloadSwitch.setOnCheckedChangeListener(checkedChangeListener);
        mWanWuSwitch = $(R.id.btn_wanwu);
        mWanWuSwitch.setOnCheckedChangeListener(checkedChangeListener);
        RelativeLayout layoutPrivatePath = $(R.id.layout_private_path, View.GONE);
        Intent intent = getIntent();
        // The private path row is made visible only when the isGuest extra is false; with no
        // intent its visibility is left as the lookup set it.
        if (intent != null) {
            boolean isGuest = intent.getBooleanExtra("isGuest", false);
            layoutPrivatePath.setVisibility(isGuest ? View.GONE : View.VISIBLE);
        }
        RelativeLayout layoutDownload = $(R.id.layout_download);
        RelativeLayout layoutGuest = $(R.id.layout_guest);
        RelativeLayout layoutWW = $(R.id.layout_wanwu, View.GONE);
        // Sets the inherited session field. A missing session or device info here would throw,
        // since onCreate does no null check before initViews.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        String model = mLoginSession.getDeviceInfo().getModel();
        if (model.equalsIgnoreCase("L-SSC101")) {
            layoutDownload.setVisibility(View.GONE);
        } else {
            layoutDownload.setVisibility(View.VISIBLE);
        }
        boolean isWirelessVersion = !model.equalsIgnoreCase("L-SSC101");
        // The firmware version string must parse as an integer, or this throws
        // NumberFormatException and the screen fails to open.
        int verno = Integer.parseInt(mLoginSession.getDeviceInfo().getVerno());
        boolean mVersionFlag = false;
        if (verno < 5030000) {
            mVersionFlag = false;
        } else if (verno >= 5030000) {
            mVersionFlag = true;
        }
        // For model L-SSC101 the owapp row does not need the 5030000 check. For any other model it
        // needs verno of at least 5030000.
        boolean isOpenWWAPP = isWirelessVersion ? mVersionFlag : true;
        // Combined effect: with verno 5025000, an L-SSC101 shows the owapp row (5025000 ≥
        // 5020801), while any other model hides it (5025000 < 5030000).
        if (verno >= 5020801 && isOpenWWAPP) {
            layoutWW.setVisibility(View.VISIBLE);
        }
    }

    private void showSureDialog() {
        new LenovoDialog.Builder(SambaPathActivity.this)
                .title(R.string.tips)
                .content(R.string.tip_sure_samba_path)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        sambaPath(true);
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // Cancel reloads the saved flags, so the switches drop any toggles that
                        // were not saved.
                        sambaPath(false);
                    }
                }).show();
    }

    /**
     * 请求samba路径
     * @param isSave true表示保存
     */
    private void sambaPath(final boolean isSave){
        // A new API object and listener are built on every call, and each callback reads the
        // captured isSave to decide between loading and saving behaviour.
        LoginSession mLoginSession = LoginManage.getInstance().getLoginSession();
        OneOSSambaPathAPI sambaPathAPI = new OneOSSambaPathAPI(mLoginSession);
        sambaPathAPI.setListener(new OneOSSambaPathAPI.OnRequestListener() {
            @Override
            public void onStart(String tag) {
                if (isSave){
                    showLoading(R.string.saving);
                } else {
                    showLoading(R.string.loading);
                }
            }

            @Override
            public void onSuccess(String tag, int download, int usbdisk, int owapp) {
                dismissLoading();
                // Only the value 1 turns a switch on; any other number leaves it unchecked.
                boolean isDownloadDisk = download == 1;
                boolean isUSBDisk = usbdisk == 1;
                boolean isWanWuDisk = owapp == 1;
                mDownloadSwitch.setChecked(isDownloadDisk);
                mUSBSwitch.setChecked(isUSBDisk);
                mWanWuSwitch.setChecked(isWanWuDisk);

                // On save, the switches are set from the device's reply before closing. On a plain
                // load the screen stays open.
                if (isSave){
                    ToastHelper.showToast(R.string.tip_save_success);
                    finish();
                }
            }

            @Override
            public void onFailure(String tag, int errorCode, String errorMsg) {
                // A failed save leaves the switches as the user set them, and the screen stays
                // open so saving can be retried.
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, errorMsg));
            }
        });
        // Checked switches are encoded as 1 and unchecked as 0, under the same keys the reply
        // reports. Passing null instead makes conf a read-only query.
        if (isSave){
            int downloadDisk = mDownloadSwitch.isChecked() ? 1 : 0;
            int USBDisk = mUSBSwitch.isChecked() ? 1 : 0;
            int wanWuDisk = mWanWuSwitch.isChecked() ? 1 : 0;
            Map<String, Object> params = new HashMap<>();
            params.put("download", downloadDisk);
            params.put("usbdisk", USBDisk);
            params.put("owapp", wanWuDisk);
            sambaPathAPI.conf(params);
        } else {
            sambaPathAPI.conf(null);
        }
    }

}
