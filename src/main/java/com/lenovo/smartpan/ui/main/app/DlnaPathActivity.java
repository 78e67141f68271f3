/*
 * Lets an admin choose whether the USB disk and finished-download folders are DLNA scan paths, and
 * links to the public-folder settings. Each resume reads the current default and appended paths
 * into two lists. Each switch is then set by whether its fixed path is in the appended list. A
 * user toggle opens a confirm dialog. Confirming rebuilds the appended list from the switches and
 * sends it through the same dlnaConf method, which on success re-reads the lists and asks the
 * device to rescan. Cancelling only re-reads the server state, which undoes the toggle on screen.
 */
package com.lenovo.smartpan.ui.main.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.app.OneOSDlnaAPI;
import com.lenovo.smartpan.model.oneos.api.app.OneOSDlnaConfAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.widget.SwitchButton;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class DlnaPathActivity  extends BaseActivity {
    private static final String TAG = "DlnaPathActivity";

    private SwitchButton mUSBSwitch;
    private SwitchButton mDownloadSwitch;

    /**
     * Switch states come from an exact, case-sensitive contains check of these paths against the
     * appended list.
     */
    private static final String USB_PATH = "/sata/usbdisk";
    private static final String DOWNLOAD_PATH = "/sata/download/complete";

    /**
     * Refilled on each successful read; only the appended list is used to set switches and to
     * build the list sent back.
     */
    private ArrayList<String> mDefalutPathList = new ArrayList<>();

    /**
     * Appended paths from the last successful read. updatePath keeps its entries other than the
     * two fixed paths, and onFailure restores the switches from it.
     */
    private ArrayList<String> mAppendPathList = new ArrayList<>();

    /**
     * Both switches open the same confirm dialog. Which switch changed doesn't matter, because
     * updatePath reads the state of both. The press check ignores the setChecked calls made in
     * dlnaConf.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!buttonView.isPressed()) { // 来自用户的交互
                return;
            }
            int viewId = buttonView.getId();
            if (viewId == R.id.btn_download) {
                showSureDialog();
            } else if (viewId == R.id.btn_usb) {
                showSureDialog();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlna_path);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        dlnaConf(null);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    private void initViews() {

        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setLeftTextVisible(false);
        titleLayout.setOnClickBack(this);
        titleLayout.setTitle(R.string.dlna_path_setting);
        titleLayout.setRightTxtVisible(View.VISIBLE);

        mUSBSwitch = $(R.id.btn_usb);
        mUSBSwitch.setOnCheckedChangeListener(checkedChangeListener);
        mDownloadSwitch = $(R.id.btn_download);
        mDownloadSwitch.setOnCheckedChangeListener(checkedChangeListener);

        // Without a session the button does nothing; non-admins get the admin dialog instead of
        // the public path screen.
        Button publicBtn = $(R.id.btn_public_path_setting, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginSession session = LoginManage.getInstance().getLoginSession();
                if (session == null) {
                    return;
                } else if (session.isAdmin()){
                    Intent intent = new Intent(DlnaPathActivity.this, DlnaPubPathActivity.class);
                    startActivity(intent);
                } else {
                    showAdminDialog();
                }
            }
        });

    }

    private void showAdminDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.please_login_lenovo_with_admin)
                .neutral(R.string.confirm)
                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * With pathArray null this only reads the configuration; with a list, setPath is applied
     * before the same conf() call. A success replaces both lists and resets the switches in either
     * case. Only a call that carried a list is followed by reloadDlna, so a rescan follows only a
     * path change.
     */
    private void dlnaConf(final ArrayList pathArray) {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) {
            return;
        }
        OneOSDlnaConfAPI dlnaConfAPI = new OneOSDlnaConfAPI(loginSession);
        dlnaConfAPI.setListener(new OneOSDlnaConfAPI.OnConfListener() {
            @Override
            public void onStart(String request_id) {

            }

            @Override
            public void onSuccess(String request_id, JSONArray defaultPath, JSONArray appendPath) {
                mDefalutPathList.clear();
                mAppendPathList.clear();
                for (int i = 0; i < defaultPath.length(); i++) {
                    try {
                        String path = (String) defaultPath.get(i);
                        mDefalutPathList.add(path);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                for (int i = 0; i < appendPath.length(); i++) {
                    try {
                        String path = (String) appendPath.get(i);
                        mAppendPathList.add(path);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (mAppendPathList.contains(DOWNLOAD_PATH)) {
                    mDownloadSwitch.setChecked(true);
                } else {
                    mDownloadSwitch.setChecked(false);
                }

                if (mAppendPathList.contains(USB_PATH)) {
                    mUSBSwitch.setChecked(true);
                } else {
                    mUSBSwitch.setChecked(false);
                }
                if (pathArray != null) {
                    reloadDlna();
                }
            }

            @Override
            public void onFailure(String request_id, int errcode, String errmsg) {
                // Put the switches back to the last state read from the server.
                mDownloadSwitch.setChecked(mAppendPathList.contains(DOWNLOAD_PATH));
                mUSBSwitch.setChecked(mAppendPathList.contains(USB_PATH));
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errcode, errmsg));
            }
        });
        if (pathArray != null) {
            dlnaConfAPI.setPath(pathArray);
        }
        dlnaConfAPI.conf();
    }

    private void showSureDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.tip_sure_dlna_path)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        // The switches already show the toggled value, so updatePath sends the new
                        // state without further input.
                        updatePath();
                        dialog.dismiss();
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        // 取消还原数据
                        dlnaConf(null);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Builds the new appended list in this order: the USB path if its switch is on, then the
     * download path if its switch is on, then every other appended path in its old order. Example:
     * appended ["/sata/usbdisk", "/data/x"] with the download switch turned on gives
     * ["/sata/usbdisk", "/sata/download/complete", "/data/x"].
     */
    private void updatePath() {
        ArrayList<String> strings = new ArrayList<>();
        if (mUSBSwitch.isChecked()) {
            strings.add(USB_PATH);
        }
        if (mDownloadSwitch.isChecked()) {
            strings.add(DOWNLOAD_PATH);
        }
        for (String path : mAppendPathList) {
            if (!path.equalsIgnoreCase(USB_PATH) && !path.equalsIgnoreCase(DOWNLOAD_PATH)) {
                strings.add(path);
            }
        }

        dlnaConf(strings);
    }

    /**
     * Sends the "rescan" command after a path change. It is skipped when there is no session, and
     * no listener is attached, so its result is not observed.
     */
    private void reloadDlna() {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null) return;

        OneOSDlnaAPI dlnaAPI = new OneOSDlnaAPI(session);
        dlnaAPI.cmd("rescan");
    }
}
