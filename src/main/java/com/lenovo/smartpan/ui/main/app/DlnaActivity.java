/*
 * Shows whether the DLNA plugin named by the launching intent is running, lets an admin switch it,
 * and lists the folders DLNA scans. On each resume it reads the plugin state through
 * OneOSAppManageAPI into isOpen and the switch. It also reads the scan paths through
 * OneOSDlnaConfAPI to fill the info text. A user toggle sends an on or off request, then after
 * 2000 ms hides the loading view and reads the state again, so the switch ends up showing what the
 * server reports rather than what was tapped. Non-admin users get a dialog instead of a request.
 */
package com.lenovo.smartpan.ui.main.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.oneos.api.app.OneOSAppManageAPI;
import com.lenovo.smartpan.model.oneos.api.app.OneOSDlnaConfAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.SwitchButton;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * DLNA  插件管理页
 */
public class DlnaActivity extends BaseActivity {

    private static final String TAG = "SambaActivity";

    private TextView mSambaInfoTv;

    private SwitchButton mStatSwitch;
    /**
     * Package name from the intent extra "pack", used as the plugin key in every state, on and off
     * call; stays null when the extra is absent.
     */
    private String pack = null;
    /**
     * Last plugin state reported by the server, false until the first state query succeeds. The
     * path-settings row only opens DlnaPathActivity while this is true.
     */
    private boolean isOpen = false;

    /**
     * Only the state switch is handled. The press check filters out the setChecked calls made by
     * the status query, so only a user's tap reaches the server.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (!buttonView.isPressed()) { // 来自用户的交互
                return;
            }
            int viewId = buttonView.getId();
            if (viewId == R.id.btn_state) {
                if (LoginManage.getInstance().getLoginSession().isAdmin()) {
                    doOperatePluginToServer(isChecked);
                } else {
                    // A non-admin's tap is undone on screen so the switch keeps showing the server
                    // state, and no request is sent.
                    mStatSwitch.setChecked(!isChecked);
                    showAdminDialog();
                    return;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the base activity reports that the token needs refreshing, the status query waits
        // 2000 ms, while the path query below still runs at once.
        if (isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getPluginsStatusFromServer();
                }
            }, 2000L);
        } else {
            getPluginsStatusFromServer();
        }
        dlnaConf();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    private void initViews() {
        String appLabel = null;
        Intent intent = getIntent();
        if (intent != null) {
            appLabel = intent.getStringExtra("appname");
            pack = intent.getStringExtra("pack");
        }
        LinearLayout layoutSmb = $(R.id.layout_samba, View.GONE);
        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setLeftTextVisible(false);
        titleLayout.setOnClickBack(this);
        titleLayout.setTitle(appLabel);

        TextView textState = $(R.id.txt_app_info);
        TextView textConfigPath = $(R.id.tv_app_path);

        // Reused to show the scan-path summary built in dlnaConf; it is made visible here and
        // hidden again if the server returns no paths.
        mSambaInfoTv = $(R.id.txt_smb_info);
        RelativeLayout layoutPath = $(R.id.btn_set_path);
        layoutPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean admin = LoginManage.getInstance().getLoginSession().isAdmin();
                if (!isOpen) {
                    ToastHelper.showToast(R.string.tip_please_open_dlna);
                } else if (admin) {
                    Intent intent = new Intent(DlnaActivity.this, DlnaPathActivity.class);
                    startActivity(intent);
                } else {
                    showAdminDialog();
                }
            }
        });
        textState.setText(R.string.txt_app_dlna);
        textConfigPath.setText(R.string.dlna_path_setting);
        mSambaInfoTv.setVisibility(View.VISIBLE);
        TextView textState2 = $(R.id.text_app_state);
        // The label is the app name followed by a protocol suffix; if the intent lacked "appname",
        // String.format renders the null label as the text "null".
        String state = String.format("%s%s", appLabel, getResources().getString(R.string.txt_app_protocol));
        textState2.setText(state);

        mStatSwitch = $(R.id.btn_state);
        mStatSwitch.setOnCheckedChangeListener(checkedChangeListener);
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
     * Queries whether the plugin in pack is running. On ERR_ONE_NO_LOGIN it asks TokenManage to
     * refresh and retries after 2000 ms, skipping the retry once the activity is finishing. The
     * retry repeats for as long as that error comes back; other errors are shown as a toast.
     */
    private void getPluginsStatusFromServer() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSAppManageAPI appManageAPI = new OneOSAppManageAPI(loginSession);
        appManageAPI.setOnManagePluginListener(new OneOSAppManageAPI.OnManagePluginListener() {
            @Override
            public void onStart(String action) {

            }

            @Override
            public void onSuccess(String action, String name, String pack, boolean state) {
                // These setChecked calls are not presses, so the listener ignores them and no on
                // or off request is sent back.
                isOpen = state;
                if (state) {
                    mStatSwitch.setChecked(true);
                } else {
                    mStatSwitch.setChecked(false);
                }
            }

            @Override
            public void onFailure(String action, String name, int errcode, String errmsg) {
                if (errcode == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                    // 自动刷新token
                    TokenManage.getInstance().refreshToken();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            getPluginsStatusFromServer();
                        }
                    }, 2000L);
                } else {
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errcode, errmsg));
                }
            }
        });
        appManageAPI.state(pack);
    }

    /**
     * Sends an on or off request for pack. Success and failure are handled alike: both go through
     * refreshListDelayed. So after a failed request the switch returns to the server's actual
     * state 2000 ms later.
     */
    private void doOperatePluginToServer(final boolean open) {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSAppManageAPI appManageAPI = new OneOSAppManageAPI(loginSession);
        appManageAPI.setOnManagePluginListener(new OneOSAppManageAPI.OnManagePluginListener() {
            @Override
            public void onStart(String action) {
                showLoading(loading);
            }

            @Override
            public void onSuccess(String action, String name, String pack, boolean state) {
                refreshListDelayed();
            }

            @Override
            public void onFailure(String action, String name, int errcode, String errmsg) {
                refreshListDelayed();
            }
        });
        // onStart reads loading to pick the progress message, so it is assigned before the on or
        // off call that leads to onStart.
        if (!open) {
            loading = R.string.tip_closing_plugin;
            appManageAPI.off(pack);
        } else {
            loading = R.string.tip_opening_plugin;
            appManageAPI.on(pack);
        }
    }

    /**
     * String resource for the loading message, 0 until the first toggle.
     */
    private int loading = 0;

    /**
     * Used after every toggle response: 2000 ms later it closes the loading view opened in onStart
     * and re-reads the plugin state.
     */
    private void refreshListDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                getPluginsStatusFromServer();
            }
        }, 2000L);
    }

    /**
     * Fetches the default and appended scan paths and writes them, defaults first, into
     * mSambaInfoTv as one readable line. Nothing happens without a login session, and failures are
     * ignored, so the text keeps its last value.
     */
    private void dlnaConf() {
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
                ArrayList<String> arrayAllPath = new ArrayList<>();
                // Elements that fail to read are logged and skipped, so the list can be shorter
                // than the two arrays combined.
                for (int i = 0; i < defaultPath.length(); i++) {
                    try {
                        String path = (String) defaultPath.get(i);
                        arrayAllPath.add(path);
                        Log.d(TAG, "onSuccess: defaultPath is " + path);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                for (int i = 0; i < appendPath.length(); i++) {
                    try {
                        String path = (String) appendPath.get(i);
                        arrayAllPath.add(path);
                        Log.d(TAG, "onSuccess: appendPath is " + path);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Checked after parsing so that views of a closing activity are not touched.
                if (isFinishing()) {
                    return;
                }

                if (EmptyUtils.isEmpty(arrayAllPath)) {
                    mSambaInfoTv.setVisibility(View.GONE);
                } else {
                    mSambaInfoTv.setVisibility(View.VISIBLE);
                    String sharePath = "";
                    for (String path :
                            arrayAllPath) {
                        // Order matters: the download and USB paths also start with "/", so they
                        // are tested before the private-folder branch. Example:
                        // "/sata/download/complete" (any case) becomes the download label.
                        // "public/Movies" becomes the public label plus "/Movies". Any path under
                        // "/sata/usbdisk" becomes just the USB label. "/home/a" becomes the
                        // private label plus "home/a". Other paths are shown unchanged.
                        if (path.equalsIgnoreCase("/sata/download/complete")) {
                            path = getString(R.string.type_pop_aria);
                        } else if (path.startsWith("public")) {
                            path = getString(R.string.item_type_public) + path.replaceFirst("public", "");
                        } else if (path.startsWith("/sata/usbdisk")) {
                            path = getString(R.string.item_tool_usb);
                        } else if (path.startsWith("/")) {
                            path = getString(R.string.item_type_private) + path.replaceFirst("/", "");
                        }
                        // The first path gets the scan-path prefix; each later one is appended
                        // after a full-width comma, each wrapped in full-width quotation marks.
                        if (EmptyUtils.isEmpty(sharePath)) {
                            sharePath = "扫描路径：“" + path + "”";
                        } else {
                            sharePath = sharePath + "，“" + path + "”";
                        }
                    }
                    mSambaInfoTv.setText(sharePath);
                }
            }

            @Override
            public void onFailure(String request_id, int errcode, String errmsg) {

            }
        });
        dlnaConfAPI.conf();
    }
}
