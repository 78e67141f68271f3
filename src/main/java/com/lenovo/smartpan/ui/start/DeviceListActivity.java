/*
 * Lists the devices bound to the signed-in account and opens a session on the one the user taps.
 * On resume it may log in to CMAPI, subscribes to CMAPI device changes and network events, and
 * requests the server device list. Each server entry is matched by domain against CMAPI's peer
 * list to fill in its WAN and LAN addresses. A tap runs a device access login: success stores the
 * session and opens MainActivity, while failure shows a dialog, retries once on 401, or queries
 * the disk dormant state. Back either finishes or asks to log out, depending on the isChangeDevice
 * extra.
 */
package com.lenovo.smartpan.ui.start;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogGravity;
import com.eli.midialog.LenovoDialog;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.SharedPreferencesHelper;
import com.lenovo.smartpan.db.bean.DeviceInfo;
import com.lenovo.smartpan.db.dao.OneServerUserInfoDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.DeviceListAdapter;
import com.lenovo.smartpan.model.oneos.api.OneOSAccessAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSGetDormantStatusAPI;
import com.lenovo.smartpan.model.serverapi.OneServerListDeviceAPI;
import com.lenovo.smartpan.receiver.NetworkStateManager;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.MainActivity;
import com.lenovo.smartpan.ui.mine.devicemanage.DiskAwakenActivity;
import com.lenovo.smartpan.utils.ActivityCollector;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;
import java.util.List;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.Device;
import net.valnerel.cmapi.protocal.EventObserver;
import net.valnerel.cmapi.protocal.ResultListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that is entered both after sign-in and from a change-device flow; the isChangeDevice
 * extra selects the title and the back behaviour.
 */
public class DeviceListActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = DeviceListActivity.class.getSimpleName();
    /**
     * Rows shown by the adapter. The same list instance is handed to DeviceListAdapter, so it is
     * cleared and refilled in place and each rebuild must be followed by notifyDataSetChanged.
     */
    private ArrayList<DeviceInfo> mDeviceLists = new ArrayList<>();
    private DeviceListAdapter mAdapter;
    private LoginSession mLoginSession;
    /**
     * Snapshot of CMAPI's peer list, refilled at the start of every getDevice call and read by the
     * domain lookups below.
     */
    private List<Device> devicesList = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private NormalHeaderView mRefreshHeaderView;
    private EmptyLayout mEmptyLayout;
    /**
     * Read from the launching intent. When true, back just finishes; when false, back asks to log
     * out.
     */
    private boolean isChangeDevice = false;
    /**
     * True from the start of a device login until its success or failure callback. While it is
     * set, the list-loading callbacks neither show nor dismiss the loading dialog, so the
     * connecting dialog is left in place.
     */
    private boolean isLoginning = false;
    /**
     * Cleared on every item tap, so each tap allows exactly one delayed retry after a 401
     * response.
     */
    private boolean isLoginRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before the subscribe and list fetch, so a CMAPI login may already be under way when
        // the peer snapshot is taken.
        doLoginMement();
        CMAPI.getInstance().subscribe(observer);
        // Runs on every resume, so coming back from the add-device screen reloads the list.
        getDevice();
        NetworkStateManager.getInstance().addNetworkStateChangedListener(mNetworkListener);
    }

    /**
     * Reads CMAPI's base status and logs in again with the stored credentials only when that
     * status is 4 or 1. Login errors are reported to resultListener.
     */
    private void doLoginMement() {
        int status = CMAPI.getInstance().getBaseInfo().getStatus();
        Log.d(TAG, "onSuccess: status is " + status);
        if (status == 4 || status == 1) {
            String mnetUsername = LoginManage.getInstance().getOneServerUserInfo().getMnetUsername();
            String mnetmm = LoginManage.getInstance().getOneServerUserInfo().getMnetmm();
            CMAPI.getInstance().login(mnetUsername, mnetmm, resultListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the subscribe and listener registration in onResume, so no device or network
        // callbacks reach this screen while it is paused.
        CMAPI.getInstance().unsubscribe(observer);
        NetworkStateManager.getInstance().removeNetworkStateChangedListener(mNetworkListener);
    }


    @Override
    public void onBackPressed() {
        // The default handling is not called, so the system back key never finishes the screen
        // directly; it always goes through doBackAction.
        doBackAction();
    }


    @Override
    public void onClick(View v) {
        // Both title back controls share doBackAction. The add-device button opens
        // BindDeviceActivity, and onResume reloads the list when this screen returns.
        switch (v.getId()) {
            case R.id.txt_title_back:
            case R.id.ibtn_back:
                doBackAction();
                break;
            case R.id.layout_add_device:
                Intent intent = new Intent(DeviceListActivity.this, BindDeviceActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_nav_in_from_right, R.anim.slide_nav_out_to_left);
                break;
        }
    }

    private void initViews() {
        initTitleLayout();

        // The empty placeholder starts hidden and is toggled by getDevice after each successful
        // load.
        mEmptyLayout = (EmptyLayout) $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_device);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);

        mRefreshHeaderView = $(R.id.pull_refresh_header);
        Button layoutAddCustom = $(R.id.layout_add_device, this);
        // A pull starts getDevice after 300 ms. The header is stopped inside getDevice's
        // callbacks, not here.
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView header) {
                header.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getDevice();

                    }
                }, 300);
            }
        });
        mRecyclerView = $(R.id.recycler_view);
        // A grid with a span count of 1 lays the items out as a single column.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        mAdapter = new DeviceListAdapter(this, R.layout.item_device_list, mDeviceLists);
        mAdapter.setAddView(false);
        mRecyclerView.setAdapter(mAdapter);
        // The position indexes mDeviceLists directly, which matches the adapter because both share
        // the same list.
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                DeviceInfo deviceInfo = mDeviceLists.get(position);
                isLoginRetried = false;
                doLogin(deviceInfo);
                // Notify the media notification service of the button state
                Intent intentAction = new Intent();
                intentAction.setAction("media_notification_action_service");
                intentAction.putExtra("media_notification_btn_state", 0);
                sendBroadcast(intentAction);
            }
        });
    }


    private void initTitleLayout() {
        // mLoginSession is only read when an intent is present. getDevice uses it to mark the
        // current device as selected by serial number.
        Intent intent = getIntent();
        if (intent != null) {
            isChangeDevice = intent.getBooleanExtra("isChangeDevice", false);
            mLoginSession = LoginManage.getInstance().getLoginSession();
        }

        TitleBackLayout layoutTitle = $(R.id.layout_title);
        layoutTitle.setContentLayoutVisible(false);
        layoutTitle.addBackClickListener(this);
        layoutTitle.setTransBtnVisible(View.GONE);
        layoutTitle.setLeftTextVisible(false);
        layoutTitle.addLeftTextOnClickListener(this);

        // When changing device, the back button is shown. Otherwise the left text is shown with
        // the logout label, and the back button is hidden.
        if (isChangeDevice) {
            layoutTitle.setTitle(R.string.device_change);
            layoutTitle.setBackBtnVisible(true);
        } else {
            layoutTitle.setTitle(R.string.device_list);
            layoutTitle.setLeftTxt(R.string.pre_user_logout);
            layoutTitle.setLeftTextVisible(true);
            layoutTitle.setBackBtnVisible(false);
        }
    }

    /**
     * Synchronized, so the pull-refresh, network and device-change paths cannot interleave the
     * clear and refill of the peer snapshot. The server request itself completes asynchronously.
     */
    private synchronized void getDevice() {
        // The snapshot is taken before the request, and onSuccess reads it through getDeviceIP and
        // getDeviceLanIP to resolve addresses.
        devicesList.clear();
        devicesList.addAll(CMAPI.getInstance().getDeviceList());
        for (int i = 0; i < devicesList.size(); i++) {
            Log.d(TAG, "getDevice: "+devicesList.get(i).getDomain()+"  ||  "+devicesList.get(i).getVip()+"  ||  "+devicesList.get(i).getDeviceType());
        }
        // Without stored user info there is no access token, so only the snapshot is refreshed and
        // no server call is made.
        if (LoginManage.getInstance().getOneServerUserInfo()==null) return;
        String accessToken = LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
        OneServerListDeviceAPI api = new OneServerListDeviceAPI(accessToken);
        api.setOnListDeviceListener(new OneServerListDeviceAPI.OnListDeviceListener() {
            @Override
            public void onStart(String url) {
                if (!isLoginning) {
                    showLoading(R.string.device_getting_list);
                }
            }

            @Override
            public void onSuccess(String url, JSONArray zonesArray) throws JSONException {
                if (!isLoginning) {
                    dismissLoading();
                }
                mRefreshHeaderView.stopRefresh();
                // The list is rebuilt from scratch on every successful response. An empty array
                // leaves it empty, and the placeholder is then shown.
                mDeviceLists.clear();
                if (zonesArray.length() != 0) {
                    // The sn stays empty when no session device exists, so only an entry whose own
                    // sn is empty would be marked as selected.
                    String sn = "";
                    if (mLoginSession != null && mLoginSession.getDeviceInfo() != null) {
                        sn = mLoginSession.getDeviceInfo().getSn();
                    }
                    for (int i = 0; i < zonesArray.length(); i++) {
                        DeviceInfo deviceInfo = new DeviceInfo();
                        JSONObject device = zonesArray.getJSONObject(i);
                        String domain = device.getString("domain");
                        // For example, if domain "a" matches a peer, that peer's vip becomes the
                        // WAN IP. If no peer matches, both addresses are "", and a later tap on
                        // that row stops at doLogin's empty-WAN check.
                        String wan = getDeviceIP(domain);
                        String lan = getDeviceLanIP(domain);
                        String statusSn = device.getString("sn");
                        deviceInfo.setWanIp(wan);
                        deviceInfo.setLanIp(lan);
                        deviceInfo.setDomain(domain);
                        deviceInfo.setSn(statusSn);
                        // The LAN port is always set to "80"; the server response is not read for
                        // it.
                        deviceInfo.setLanPort("80");
                        deviceInfo.setAdmin(device.getInt("admin"));
                        deviceInfo.setSelected(statusSn.equalsIgnoreCase(sn));
                        // The app name is a fallback label that the device object's name replaces
                        // when present.
                        deviceInfo.setName(getResources().getString(R.string.app_name));

                        // isNull is true both for a missing key and for a JSON null. In either
                        // case version, model, mac and the other details stay unset. A missing key
                        // inside the device object throws a JSONException out of onSuccess.
                        if (!device.isNull("device")) {
                            JSONObject deviceobj = device.getJSONObject("device");
                            String name = deviceobj.getString("name");
                            String version = deviceobj.getString("version");
                            String verno = deviceobj.getString("verno");
                            String product = deviceobj.getString("product");
                            String model = deviceobj.getString("model");
                            String mac = deviceobj.getString("mac");
                            deviceInfo.setName(name);
                            deviceInfo.setVersion(version);
                            deviceInfo.setVerno(verno);
                            deviceInfo.setProduct(product);
                            deviceInfo.setModel(model);
                            deviceInfo.setMac(mac);
                        }
                        mDeviceLists.add(deviceInfo);
                    }
                }
                mAdapter.notifyDataSetChanged();

                if (EmptyUtils.isEmpty(mDeviceLists)) {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                } else {
                    mEmptyLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String url, int errorno, String strMsg) {
                // The token case is detected by message text. The check either logs out and closes
                // the screen, or refreshes the token and calls getDevice again after 1500 ms. Each
                // repeated failure schedules another attempt.
                if (strMsg.contains("Invalid access token")) {
                    if (TokenManage.getInstance().isNeedLogOut()) {
                        doLoginOut();
                        finish();
                    }else {
                        TokenManage.getInstance().refreshToken();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    getDevice();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        },1500);
                    }
                } else {
                    if (!isLoginning) {
                        dismissLoading();
                    }
                    mAdapter.notifyDataSetChanged();
                    mRefreshHeaderView.stopRefresh();
                    // The server error number is mapped to a display message, with the raw message
                    // used as fallback input.
                    strMsg = HttpErrorNo.getServerMsg(errorno, strMsg);
                    ToastHelper.showToast(strMsg);
                }
                Log.d(TAG, "onFailure: errorMsg = " + strMsg);
            }
        });
        api.list();
    }

    /**
     * Returns the vip of the first peer whose domain equals the given one, or "" when there is
     * none.
     */
    private String getDeviceIP(String domain) {
        for (int i = 0; i < devicesList.size(); i++) {
            if (domain.equals(devicesList.get(i).getDomain())) {
                Log.d(TAG, "device domain is " + devicesList.get(i).getDomain() + ", ip is " + devicesList.get(i).getVip());
                return devicesList.get(i).getVip();
            }
        }
        return "";
    }
    /**
     * True when any peer in the current snapshot has this domain.
     */
    private boolean isOnline(String domain) {
        for (int i = 0; i < devicesList.size(); i++) {
            if (domain.equals(devicesList.get(i).getDomain())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the peer's private IP. When that is empty, it uses dlt.peer_ip if that value is
     * non-empty and does not contain "null". Otherwise the private IP is returned as is, which may
     * be empty. With no matching peer, it returns "".
     */
    private String getDeviceLanIP(String domain) {
        for (int i = 0; i < devicesList.size(); i++) {
            if (domain.equals(devicesList.get(i).getDomain())) {
                Log.d(TAG, "device domain is " + devicesList.get(i).getDomain() + ", ip is " + devicesList.get(i).getVip());
                String lanIp = devicesList.get(i).getPriIp();
                if (EmptyUtils.isEmpty(lanIp)) {
                    Device.Dlt dlt = devicesList.get(i).getDlt();
                    if (dlt != null) {
                        String dltip = dlt.peer_ip;
                        if (!EmptyUtils.isEmpty(dltip) && (!dltip.contains("null"))) {
                            lanIp = dltip;
                        }
                    }
                }
                return lanIp;
            }
        }
        return "";
    }

    private void doLogin(final DeviceInfo itemDevice) {
        // No WAN address means no CMAPI peer matched this domain at the last load. A dialog is
        // shown instead of sending a request, and the isDestroyed check avoids showing a dialog
        // over a finishing activity.
        if (itemDevice.getWanIp().isEmpty()) {
            dismissLoading();
            if (!isDestroyed()){
                new LenovoDialog.Builder(DeviceListActivity.this)
                        .title(R.string.tips)
                        .content(R.string.request_connection_refused)
                        .neutral(R.string.confirm)
                        .onNeutral(new LenovoDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }

            return;
        }

        // Set before the request, so a list refresh that lands during the login does not dismiss
        // the connecting dialog.
        isLoginning = true;
        String accessToken = LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
        OneOSAccessAPI oneOSAccessAPI = new OneOSAccessAPI(accessToken,itemDevice);
        oneOSAccessAPI.setOnLoginListener(new OneOSAccessAPI.OnAccessListener() {
            @Override
            public void onStart(String url) {
                showLoading(R.string.device_connecting, false);

            }

            @Override
            public void onSuccess(String url, LoginSession session) {
                // The session is stored both in the field and in LoginManage, because
                // gotoMainActivity reads the field.
                isLoginning = false;
                dismissLoading();
                mLoginSession = session;
                LoginManage.getInstance().setLoginSession(mLoginSession);
                gotoMainActivity();
            }

            // isDestroyed is only available from API 17, which this annotation declares.
            @TargetApi(17)
            @Override
            public void onFailure(String url, int errorno, String strMsg) {
                dismissLoading();
                isLoginning = false;
                Log.d(TAG, "onFailure: errorno is " + errorno);
                // Connection refused and unknown host end here with a dialog, and neither the 401
                // retry nor the dormant query runs.
                if (errorno == HttpErrorNo.ERR_CONNECT_REFUSED || errorno == HttpErrorNo.ERR_UNABLE_HOST) {
                    if (!isDestroyed()){
                        new MiDialog.Builder(DeviceListActivity.this)
                                .title(R.string.tips)
                                .content(R.string.request_connection_refused)
                                .neutral(R.string.confirm)
                                .onNeutral(new MiDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }

                    return;
                }

                // The first 401 after a tap retries doLogin once after 1500 ms and stops here. A
                // repeated 401 falls through to the errorno checks below.
                if (strMsg.equals("Http error: 401") && !isLoginRetried) {
                    isLoginRetried = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                doLogin(itemDevice);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    },1500);
                    return;
                }
                // For the not-logged-in error, the message is compared with two version-error
                // strings. A match shows it in a dialog titled as a version error; any other
                // message is mapped and toasted.
                if (errorno==HttpErrorNo.ERR_ONE_NO_LOGIN){
                    if (strMsg.equalsIgnoreCase(getResources().getString(R.string.device_version_error_one))||strMsg.equalsIgnoreCase(getResources().getString(R.string.device_version_error_two))) {
                        new LenovoDialog.Builder(DeviceListActivity.this)
                                .title(R.string.device_version_error)
                                .content(strMsg)
                                .contentGravity(DialogGravity.LEFT)
                                .neutral(R.string.confirm)
                                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }else {
                        strMsg = HttpErrorNo.getDeviceMsg(errorno, strMsg);
                        ToastHelper.showToast(strMsg);
                    }
                }else {
                    // For other errors the mapped message is held and the disk dormant state is
                    // queried. The message is shown only if that query reports status 1, an
                    // unlisted status with isSetup true, or fails.
                    strMsg = HttpErrorNo.getDeviceMsg(errorno, strMsg);
                    String finalStrMsg = strMsg;
                    // The mapped message is passed along so the dormant-status callbacks can still
                    // show it.
                    getDistDormantStatus(itemDevice, finalStrMsg);
                }
            }
        });
        // The listener is attached before login() so that no callback is missed.
        oneOSAccessAPI.login();
    }

    /**
     * Status 3 opens DiskAwakenActivity with the device. Statuses 2 and 0 show fixed tips, and 1
     * shows the original login error. Any other status opens the awaken screen only when isSetup
     * is false. A failed query shows the original login error.
     */
    private void getDistDormantStatus(DeviceInfo device,String errmsg){
        String accessToken = LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
        String wanIp = device.getWanIp();
        // The dormant query is addressed by the device's WAN IP, which doLogin has already checked
        // is non-empty.
        OneOSGetDormantStatusAPI oneOSGetDormantStatusAPI = new OneOSGetDormantStatusAPI(accessToken,wanIp);
        oneOSGetDormantStatusAPI.setOnSystemGetDormantStatusListener(new OneOSGetDormantStatusAPI.OnSystemGetDormantStatusListener() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onSuccess(String url, int status, Boolean isSetup, Boolean inUse, String mac, String sn, String bmac, ArrayList<Integer> gpt) {
                // The intent is built up front but only started for status 3, or for an unlisted
                // status when isSetup is false.
                Intent intent = new Intent(DeviceListActivity.this, DiskAwakenActivity.class);
                intent.putExtra("device",device);
                switch (status){
                    case 3:
                        startActivity(intent);
                        break;
                    case 2:
                        ToastHelper.showToast(R.string.tip_domant_2);
                        break;
                    case 1:
                        ToastHelper.showToast(errmsg);
                        break;
                    case 0:
                        ToastHelper.showToast(R.string.tip_domant_0);
                        break;
                    default:
                        if (!isSetup){
                            startActivity(intent);
                        }else {
                            ToastHelper.showToast(errmsg);
                        }
                        break;
                }

            }

            @Override
            public void onFailure(String url, int errorno, String strMsg) {
                // The query's own error is ignored, and the held login error is shown instead.
                ToastHelper.showToast(errmsg);
            }
        });
        oneOSGetDormantStatusAPI.get();
    }



    /**
     * Stores the session again and replaces the cached server user info with the database record
     * for the session's user name, before opening MainActivity.
     */
    private void gotoMainActivity() {
        LoginManage loginManager = LoginManage.getInstance();
        loginManager.setLoginSession(mLoginSession);
        LoginManage.getInstance().setOneServerUserInfo(OneServerUserInfoDao.query(mLoginSession.getUserInfo().getName()));
        // When logged in but the service is null, the method returns before MainActivity is
        // started and this screen stays open.
        if (loginManager.isLogin()) {
            OneSpaceService service = MyApplication.getService();
            if (service == null) {
                return;
            }
            service.notifyUserLogin();
        }

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with NEW_TASK, together with finish(), leaves MainActivity on top without this
        // list behind it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }


    /**
     * Reloads only when CMAPI reports at least one peer. A change that leaves the peer list empty
     * keeps the current rows. The local copy is used only for that emptiness test, because
     * getDevice takes its own snapshot.
     */
    private EventObserver observer = new EventObserver() {
        @Override
        public void onDeviceChanged() {
            Log.d(TAG, "======================onDeviceChanged=======================");
            List<Device> devices = new ArrayList<>();
            devices.addAll(CMAPI.getInstance().getDeviceList());
            if (!devices.isEmpty()) {
                getDevice();
            }
        }
    };

    /**
     * Error handler for CMAPI logins started from doLoginMement and onStatusConnection. Codes 0
     * and 1 leave the loading dialog untouched, while every other code dismisses it.
     */
    private ResultListener resultListener = new ResultListener() {

        @Override
        public void onError(int code) {
            if (code == 0 || code == 1) {
                // nothing to show
            } else if (code == 6) {//  Wrong password
                dismissLoading();
                ToastHelper.showToast(getString(R.string.tip_password_error));
            } else if (code == 5) {//  User does not exist
                dismissLoading();
                ToastHelper.showToast(getString(R.string.tip_user_no_exist));
            } else if (code == 7) {
                dismissLoading();
            } else {
                dismissLoading();
                // Any code not handled above is shown to the user as its raw number.
                ToastHelper.showToast("error code: " + String.valueOf(code));
            }
            Log.d(TAG, "resultListener onError: " + code);
        }

    };



    private NetworkStateManager.OnNetworkStateChangedListener mNetworkListener = new NetworkStateManager.OnNetworkStateChangedListener() {
        @Override
        public void onChanged(boolean isConnected, boolean isWifi) {
            // The toast is only shown while this activity is in the foreground, and reconnection
            // needs no action here.
            if (!isConnected) {
                if (ActivityCollector.isForeground(DeviceListActivity.this)) {
                    ToastHelper.showToast(R.string.network_not_available);
                }
            }
        }

        @Override
        public void onStatusConnection(int status, int err) {
            // Status 2 with err 13 forces a logout. Any other err logs in to CMAPI again while user
            // info is stored, after 2000 ms when isNeedRefreshToken is true and at once otherwise.
            // Status 1 reloads the list after 2000 ms.
            if (status == 2) {
                if (err == 13) {
                    // Shows a fixed message and logs out, without finishing this screen here.
                    ToastHelper.showToast("当前终端被强制下线");
                    doLoginOut();
                } else if (LoginManage.getInstance().getOneServerUserInfo() != null) {
                    // On the delayed path the credentials are read only when the runnable runs,
                    // 2000 ms later.
                    if (isNeedRefreshToken()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String mnetUsername = LoginManage.getInstance().getOneServerUserInfo().getMnetUsername();
                                String mnetmm = LoginManage.getInstance().getOneServerUserInfo().getMnetmm();
                                CMAPI.getInstance().login(mnetUsername, mnetmm, resultListener);
                            }
                        }, 2000);
                    } else {
                        String mnetUsername = LoginManage.getInstance().getOneServerUserInfo().getMnetUsername();
                        String mnetmm = LoginManage.getInstance().getOneServerUserInfo().getMnetmm();
                        CMAPI.getInstance().login(mnetUsername, mnetmm, resultListener);
                    }
                }
            } else if (status == 1) {
                // After the delay, getDevice takes a fresh peer snapshot, so the reloaded rows use
                // the addresses known at that time.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getDevice();
                    }
                }, 2000);
            }
        }
    };

    /**
     * In the change-device flow a session already exists, so back simply returns. Otherwise this
     * screen is the root after sign-in, and leaving it means logging out.
     */
    private void doBackAction() {
        if (isChangeDevice) {
            finish();
        } else {
            loginOutDialog();
        }
    }

    /**
     * Confirming shows a logout progress dialog, stores isNeedGuide as false and logs out. Cancel
     * only closes the dialog.
     */
    private void loginOutDialog() {
        new LenovoDialog.Builder(DeviceListActivity.this)
                .title(R.string.tips)
                .content(R.string.confirm_warning_logout)
                .positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
                    /**
                     * A callback used for regular (positive, negative, neutral) presses.
                     *
                     * @param dialog This is the dialog instance which has been clicked.
                     * @param which  An enum representing if the positive action, negative action, or neutral action was clicked.
                     */
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(R.string.loading_logout);
                            }
                        });
                        SharedPreferencesHelper.put("isNeedGuide", false);
                        // Both subscriptions are dropped before logging out, so a device change or
                        // a connection status callback cannot start a reload or a CMAPI re-login
                        // during logout.
                        CMAPI.getInstance().unsubscribe(observer);
                        NetworkStateManager.getInstance().removeNetworkStateChangedListener(mNetworkListener);
                        doLoginOut();
                    }
                }).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
            /**
             * A callback used for regular (positive, negative, neutral) presses.
             *
             * @param dialog This is the dialog instance which has been clicked.
             * @param which  An enum representing if the positive action, negative action, or neutral action was clicked.
             */
            @Override
            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }
}
