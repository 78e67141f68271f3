/*
 * Runs the Lenovo ID sign-in flow and routes the user to the next screen. When the user taps the
 * start button or the activity starts, it checks the Lenovo ID status and, once online, fetches
 * the user ID and phone number on a background task. It then reads the uki alias, logs in to the
 * server, logs in through CMAPI with the mnet credentials returned by the server, and lists
 * devices. The network listener and the CMAPI result listener react to connection states and
 * errors with dialogs, retries or terminal management. The mnetUser and mnetMm fields carry the
 * server's credentials from the server-login callback to doLoginMemenet and to its retry.
 */
package com.lenovo.smartpan.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bosphere.filelogger.FL;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.eli.midialog.MiDialog;
import com.lenovo.lsf.lenovoid.AccountInfo;
import com.lenovo.lsf.lenovoid.LOGIN_STATUS;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.lsf.lenovoid.OnThirdLoginListener;
import com.lenovo.lsf.lenovoid.OnUkiInfoListener;
import com.lenovo.lsf.lenovoid.UkiInfo;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.SharedPreferencesHelper;
import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.serverapi.OneServerListDeviceAPI;
import com.lenovo.smartpan.model.serverapi.OneServerLoginAPI;
import com.lenovo.smartpan.receiver.NetworkStateManager;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.mine.usermanage.TerminalNewActivity;
import com.lenovo.smartpan.ui.start.DeviceListActivity;
import com.lenovo.smartpan.ui.start.StartUseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.protocal.ResultListener;

import org.json.JSONArray;

/**
 * getAppStatus runs on every onStart, so whenever this activity becomes visible while the Lenovo
 * ID status is ONLINE, the whole login chain starts again without a tap.
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Matches the single case handled in onRequestPermissionsResult; any other request code is
     * passed to the superclass.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS_ACCOUNTMANAGER = 1;
    /**
     * Registered in onResume, and removed in onDestroy or as soon as getDeviceList navigates away,
     * so connection events stop driving this screen once it is finishing.
     */
    private NetworkStateManager.OnNetworkStateChangedListener mNetworkListener = new NetworkStateManager.OnNetworkStateChangedListener() {
        @Override
        public void onChanged(boolean availability, boolean quota) {
            // The dialog is shown only when the network is lost and the activity is not destroyed,
            // so a late callback cannot show a dialog on a dead activity. The quota flag is
            // ignored.
            if (!availability && !LoginActivity.this.isDestroyed()) {
                new MiDialog.Builder(LoginActivity.this)
                        .title(R.string.tips)
                        .content(R.string.network_not_available)
                        .neutral(R.string.confirm)
                        .onNeutral(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }

        }

        @Override
        public void onStatusConnection(int status, int errorCode) {
            // Status 1 continues the chain by listing devices. For status 2, only error code 10 is
            // acted on: it shows the terminal dialog and dismisses the loading view. Other codes
            // and statuses are only logged.
            if (status == 1) {
                Log.d(TAG, "onStatusConnection: ================= onEstablished");
                getDeviceList();
            } else if (status == 2) {
                Log.d(TAG, "onStatusConnection: error code is " + errorCode);
                if (errorCode == 10) {
                    showDeleteTerminalDialog();
                    dismissLoading();
                }
            }
        }
    };
    /**
     * Written by the server-login success callback just before doLoginMemenet runs. Each retry
     * after CMAPI error 7 reads the same values again.
     */
    private String mnetUser;
    private String mnetMm;
    private OnThirdLoginListener onThirdLoginListener = new OnThirdLoginListener() {
        @Override
        public void chooseThridPlatform(String platForm) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result with request code 20001 is handled, and then its data string is
        // only logged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 20001:
                    Log.d(TAG, "onActivityResult: " + data.getDataString());
                    break;
            }
        }
    }

    /**
     * Confirm opens terminal management for the current user ID. Cancel logs out of Lenovo ID,
     * notifies the service and disconnects CMAPI, but only when the application's service is
     * available; with no service, cancel just closes the dialog.
     */
    private void showDeleteTerminalDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.txt_sure_delete_terminal)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        OneSpaceService service = MyApplication.getService();
                        if(service != null) {
                            LenovoIDApi.setLogout(LoginActivity.this);
                            service.notifyUserLogout();
                            CMAPI.getInstance().disconnect();
                        }
                    }
                })
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        // The dialog is already dismissed, so an empty uid leaves the user on this
                        // screen with nothing started.
                        if(EmptyUtils.isEmpty(LoginManage.getInstance().getOneServerUserInfo().getUid())) {
                            return;
                        }
                        Log.d(TAG, "onStatusConnection: error code is " + LoginManage.getInstance().getOneServerUserInfo().getUid());
                        Intent intent = new Intent(LoginActivity.this, TerminalNewActivity.class);
                        intent.putExtra("username", LoginManage.getInstance().getOneServerUserInfo().getUid());
                        startActivity(intent);
                    }
                }).show();

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ====================");
        getAppStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ====================");
        NetworkStateManager.getInstance().addNetworkStateChangedListener(mNetworkListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ======================");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetworkStateManager.getInstance().removeNetworkStateChangedListener(mNetworkListener);
    }

    private void initViews() {
        // The Lenovo ID API is initialised before the button exists, so every showLoginView call
        // runs after init. A granted permission calls initViews again, which repeats the init and
        // replaces the click listener.
        LenovoIDApi.init(this,"com.lenovo.smartpan",null);
        Button btnStartUse = findViewById(R.id.btn_start_use);
        btnStartUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoginView();
            }
        });
    }

    private void showLoginView() {
        // Not online opens the account page and stops. Online goes straight to getUserID, the same
        // path getAppStatus takes.
        boolean isLogin = LenovoIDApi.getStatus(this) == LOGIN_STATUS.ONLINE;
        Log.d(TAG, "showLoginView: getUserID ");
        if (!isLogin) {
            LenovoIDApi.showAccountPage(this,"com.lenovo.smartpan", onThirdLoginListener);
            return;
        } else {
            getUserID();
        }
    }

    private void getAppStatus() {
        boolean isLogin = LenovoIDApi.getStatus(this) == LOGIN_STATUS.ONLINE;
        Log.d(TAG, "getAppStatus: getUserID");

        if (isLogin) {
            getUserID();
        }
    }

    /**
     * Login proceeds whether or not the uki lookup succeeds. A non-empty error code only replaces
     * the alias with an empty name. The result is moved to the UI thread before doLogin runs.
     */
    private void getUkiInfo(final String userid,final String phone) {
        LenovoIDApi.getUkiInfo(LoginActivity.this, new OnUkiInfoListener() {
            @Override
            public void onResult(final UkiInfo ukiInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String errorcode = ukiInfo.getErrorcode();
                        Log.d(TAG, "uki info is " + ukiInfo.toString());
                        if (TextUtils.isEmpty(errorcode)) {
                            ukiInfo.getGender();
                            String alias = ukiInfo.getAlias();
                            doLogin(userid,phone, alias);
                        } else {
                            doLogin(userid,phone, "");
                            Log.d(TAG, "getUkiInfo Error :" + errorcode);
                        }
                    }
                });
            }
        }, "com.lenovo.smartpan");
    }


    /**
     * Shows the loading view, which later steps dismiss on each failure. The two blocking Lenovo
     * ID calls run on a background thread, and their results come back in onPostExecute on the UI
     * thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void getUserID() {
        //在后台线程获取联想账号的用户ID和手机号
        showLoading(R.string.loading);
        AsyncTask<Void, Void, AccountInfo> task = new AsyncTask<Void, Void, AccountInfo>() {
            @Override
            protected AccountInfo doInBackground(Void... params) {
                // The same st data string feeds both lookups. The user ID comes from getUserId,
                // and only the phone number is copied over from getAccountInfo, so the returned
                // object holds both.
                String tempEncryStr = LenovoIDApi.getStData(LoginActivity.this, "com.lenovo.smartpan");
                AccountInfo accountInfo = LenovoIDApi.getUserId(LoginActivity.this, tempEncryStr, "com.lenovo.smartpan");
                AccountInfo accoutinfo = LenovoIDApi.getAccountInfo(LoginActivity.this,tempEncryStr,"com.lenovo.smartpan");
                String phone = accoutinfo.getPhoneNumber();
                accountInfo.setPhoneNumber(phone);
                return accountInfo;
            }
            @Override
            protected void onPostExecute(AccountInfo result) {
                String userId = result.getUserId();
                String phone = result.getPhoneNumber();
                Log.d(TAG, "User ID:" + userId);
                Log.d(TAG, "User phone :" + result.getPhoneNumber());
                // An empty user ID ends the chain here: the loading view is dismissed and the
                // error message is logged, with no toast. Otherwise the ID is saved under
                // "lenovoUid" before the alias lookup.
                if (TextUtils.isEmpty(userId)) {
                    dismissLoading();
                    String errMsg = result.getErrorMessage();
                    Log.e(TAG, "User ID Error: " + errMsg);
                } else {
                    SharedPreferencesHelper.put("lenovoUid",userId);
                    getUkiInfo(userId, phone);
                }
            }
        };

        task.execute();
    }

    /**
     * Sends the user ID, phone, display name and a freshly read st data string to the server. On
     * success, CMAPI status 3 skips the CMAPI login and lists devices directly; any other status
     * stores the mnet credentials from the response and logs in through CMAPI. On failure, a
     * message built from the error code and the response body is shown.
     */
    private void doLogin(String userid,String phone, String name) {
        OneServerLoginAPI loginAPI = new OneServerLoginAPI();
        loginAPI.setOnListener(new OneServerLoginAPI.OnServerLoginListener() {
            @Override
            public void onSuccess(String msg, OneServerUserInfo userInfo, boolean isNext) {
                Log.d(TAG, "onSuccess: useInfo is " + userInfo.toString());
                int status = CMAPI.getInstance().getBaseInfo().getStatus();
                Log.d(TAG, "onSuccess: status is " + status);
                if (status != 3) {
                    mnetUser = userInfo.getMnetUsername();
                    mnetMm = userInfo.getMnetmm();
                    doLoginMemenet();
                } else {
                    getDeviceList();
                }
            }

            @Override
            public void onFailure(String msg, int err, String body) {
                dismissLoading();
                msg = HttpErrorNo.getServerMsg(err, body);
                ToastHelper.showToast(msg);
            }
        });
        // The st data is read again here because getUserID passes on only the user ID and phone
        // number.
        String tempEncryStr = LenovoIDApi.getStData(LoginActivity.this, "com.lenovo.smartpan");
        loginAPI.doLogin(userid, phone, name,tempEncryStr);
    }

    private void doLoginMemenet() {
        // resultListener overrides only onError, so this activity reacts directly only to failed
        // CMAPI logins; progress after a successful login comes through the network listener's
        // onStatusConnection.
        CMAPI.getInstance().login(mnetUser, mnetMm, resultListener);
    }

    /**
     * Each error first dismisses the loading view, even for error 7, where a new login attempt
     * then starts with no loading shown.
     */
    private ResultListener resultListener = new ResultListener() {
        @Override
        public void onError(int err) {
            dismissLoading();
            // Error 10 opens terminal management with the user name, as the dialog path does.
            // Error 7 repeats the same login, and -1 shows no toast. Every error is still logged
            // to the file logger.
            if (2018 == err) {
                ToastHelper.showToast("系统已开启其他VPN，请先前往设置里将其关闭");
            } else if (err == 10) {
                Intent intent = new Intent(LoginActivity.this, TerminalNewActivity.class);
                intent.putExtra("username", LoginManage.getInstance().getOneServerUserInfo().getUid());
                startActivity(intent);
            } else if (err == 7) {
                doLoginMemenet();
            } else if (err != -1) {
                ToastHelper.showToast("登录VPN失败, " + err);
            }
            FL.d(TAG, "memenet login failed, errMsg = " + err);
        }
    };

    /**
     * An empty grantResults array, such as a cancelled request, counts as not granted. A denial
     * shows the explanatory toast only while the system still allows a rationale; otherwise
     * nothing happens.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_ACCOUNTMANAGER:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    initViews();
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                    Toast.makeText(this, getString(R.string.permission_accountmanager), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void getDeviceList() {
        // With no server user info there is no access token, so the method returns without
        // requesting devices or navigating.
        if (LoginManage.getInstance().getOneServerUserInfo() == null) {
            Log.d(TAG, "getDeviceList: server userinfo is null ");
            return;
        }
        // The access token comes from the user info stored after the server login and authorises
        // the device list request.
        String accessToken = LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
        OneServerListDeviceAPI deviceListAPI = new OneServerListDeviceAPI(accessToken);
        deviceListAPI.setOnListDeviceListener(new OneServerListDeviceAPI.OnListDeviceListener() {
            @Override
            public void onStart(String msg) {
            }

            @Override
            public void onSuccess(String msg, JSONArray arr) {
                // This activity finishes on both paths (device list, or the start page when there
                // are no devices). Both paths unregister the network
                // listener so it cannot trigger another device fetch or dialog.
                if (arr.length() > 0) {
                    Intent intent = new Intent(LoginActivity.this, DeviceListActivity.class);
                    startActivity(intent);
                    finish();
                    NetworkStateManager.getInstance().removeNetworkStateChangedListener(mNetworkListener);
                } else {
                    Intent intent = new Intent(LoginActivity.this, StartUseActivity.class);
                    startActivity(intent);
                    finish();
                    NetworkStateManager.getInstance().removeNetworkStateChangedListener(mNetworkListener);
                }
            }

            @Override
            public void onFailure(String msg, int err, String body) {
                dismissLoading();
                msg = HttpErrorNo.getServerMsg(err, body);
                ToastHelper.showToast(msg);
            }
        });
        // Starts the request; the outcome arrives only through the listener set above.
        deviceListAPI.list();
    }



}
