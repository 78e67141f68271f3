/*
 * Wraps a core that is reached through CoreIo. Each operation builds a JSON object with a numeric
 * "cmd", passes its text to coreIo.invoke and parses the JSON reply, and most callers treat a
 * "result" of 0 as success. init must succeed before login. It marks the class initialized,
 * restarts the one-second ticker on the main looper, registers the network and activity callbacks,
 * and starts two threads: a reader that pulls core events into eventQueue and a dispatcher that
 * handles them and posts listener work to mainHandler. Status changes from event 1 drive the login
 * flow, the start of ConnectionService through its Handler, and the connection listener callbacks.
 * baseInfo, realtimeInfo, devices and networks are refreshed from the core and read from the main
 * thread and both event threads, while the listener maps and the observer list each have their own
 * byte-array lock.
 */
package net.valnerel.cmapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import net.valnerel.cmapi.global.Constants;
import net.valnerel.cmapi.global.SystemInformation;
import net.valnerel.cmapi.manager.CmgLoginQrTokenManager;
import net.valnerel.cmapi.parser.JsonParser;
import net.valnerel.cmapi.permission.DeviceIdReader;
import net.valnerel.cmapi.permission.PermissionChecker2;
import net.valnerel.cmapi.permission.PermissionRequestActivity;
import net.valnerel.cmapi.permission.PermissionResultCallback;
import net.valnerel.cmapi.protocal.ASNotifyListener;
import net.valnerel.cmapi.protocal.ConnectStatusListener;
import net.valnerel.cmapi.protocal.ConnectStatusListenerPlus;
import net.valnerel.cmapi.protocal.EventObserver;
import net.valnerel.cmapi.protocal.LogCallback;
import net.valnerel.cmapi.protocal.ResultListener;
import net.valnerel.cmapi.receiver.NetworkBroadcastReceiver;
import net.valnerel.cmapi.util.CommonUtils;
import net.valnerel.cmapi.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The single instance is built lazily by InstanceHolder on the first getInstance call. Building it
 * posts the ticker to the main looper at once, and the ticker stops itself on that first run
 * unless init has already succeeded.
 */
public final class CMAPI {
    /**
     * vpn 服务关闭
     */
    public final static int STATUS_VPN_SERVICE_CLOSED = 1003;
    /**
     * vpn 服务开启
     */
    public final static int STATUS_VPN_SERVICE_OPENED = 1002;
    /**
     * 网络广播监听
     */
    private NetworkBroadcastReceiver networkReceiver;
    /**
     * Only read in destroy, which unregisters it from ConnectivityManager on API 23 and above when
     * it is non-null.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * 当前网络状态
     */
    private int connectStatus = 0;
    /**
     * 连接状态锁
     */
    private final byte[] connectionLock = new byte[0];
    /**
     * as服务器推送监听
     */
    private WeakHashMap<ASNotifyListener, Integer> asNotifyListeners;
    /**
     * as服务器推送锁
     */
    private final byte[] asNotifyLock = new byte[0];
    /**
     * 连接状态监听
     */
    private WeakHashMap<ConnectStatusListener, Integer> connectionListeners;
    /**
     * cmapi 回调监听
     */
    private List<EventObserver> eventObservers = new ArrayList<>();
    /**
     * cmapi回调监听 锁
     */
    private final byte[] observerLock = new byte[0];
    /**
     * Set by init before appId and partnerId are validated, so an init that throws for a bad id
     * still leaves it set. saveConfigBoolean uses its null check as the sign that init was called.
     */
    Context context;
    // application id
    private String appId;
    // partner id
    private String partnerId;
    // device class
    private int deviceClass;
    // 处于 resumed 状态的 Activity 数量
    private int foregroundCount;
    /**
     * Period of the ticker in milliseconds. It is also the unit of revokeCountdown, so a countdown
     * of 5 lasts about five seconds.
     */
    private int eventIntervalMs = 1000;
    /**
     * 配置信息
     */
    @NonNull
    private Config config = new Config(true);
    /**
     * Held in onLoginSuccess while loginListener is cleared and the choice between an immediate
     * and a delayed VPN start is made.
     */
    private final byte[] configLock = new byte[0];
    // 重连次数
    private int retryCount = 0;
    /**
     * Set by handler message 9 and cleared by the ticker once the countdown is spent and no VPN
     * network remains. While it is true, isRevoked reports true, and doLogin refuses with error
     * 2020 when the config disconnects on revoke.
     */
    private boolean revokeTunnel;
    /**
     * Set by disconnect and reset by doLogin. While it is true, restartTunnel and startVpnService
     * return early, and the 3-second check after status 4 sends message 1 to any service Handler.
     */
    private boolean userDisconnected = false;
    /**
     * Set by cancelLogin so that a login that still succeeds is torn down in onLoginSuccess. It is
     * cleared there, in doLogin and in onTunnelDisconnected. While it is set, a disconnect reason
     * from event 1 is not copied into baseInfo.
     */
    private boolean cancelReq;
    /**
     * net block 模式下，登录成功后允许因路由变化启动 vpn
     */
    private boolean netBlockPending = false;
    /**
     * Mirrors the last connected flag from the network receiver. pushNetworkInfo does nothing
     * while it is false, so no network info is pushed before the first broadcast arrives.
     */
    private boolean networkAvailable;
    /**
     * Chooses net_type in pushNetworkInfo: "wifi" when true and "4g" for any other connection.
     */
    private boolean wifiNetwork;
    /**
     * 当前网络名称
     */
    private String networkName = "";
    /**
     * Both event threads are created and started by init and interrupted by destroy. The ticker
     * also starts them when they exist but are not alive.
     */
    private EventReaderThread eventReadThread = null;
    private EventDispatchThread eventDispatchThread = null;
    private Thread logReadThread = null;
    private Thread logWriteThread = null;
    /**
     * Socket numbers from the protect section of the cmd 14 reply. loadRoutes replaces the list on
     * each call, and buildVpnInformation hands it to VpnInformation.
     */
    private List<Integer> protectSocks;
    /**
     * Hand-off from EventReaderThread to EventDispatchThread. It is unbounded, so put does not
     * wait for room, and the single dispatch thread handles events in arrival order.
     */
    private LinkedBlockingQueue<JSONObject> eventQueue = new LinkedBlockingQueue<>();
    /**
     * Unbounded hand-off from LogReaderThread to LogWriterThread. Batches keep queuing for as long
     * as the writer is slower than the reader.
     */
    private LinkedBlockingQueue<String> logQueue = new LinkedBlockingQueue<>();
    /**
     * Subnets from the cmd 14 reply. It stays null until loadRoutes first runs, and getSubnets
     * uses that null to load on demand.
     */
    private List<Route> subnetRoutes;
    /**
     * Listener of the login in flight. doLogin sets it. onLoginSuccess clears it, and so does a
     * move from status 2 to status 4. It also receives 2018 on a revoke and 2021 when a permission
     * re-check fails.
     */
    ResultListener loginListener;
    /**
     * 切换网络 监听
     */
    private ResultListener switchListener;
    /**
     * Ticks left before the ticker may clear revokeTunnel. Message 9 sets it to 5, and each tick
     * with disconnect-on-revoke enabled takes one off.
     */
    private int revokeCountdown;
    /**
     * Handler of the running connection service. Message 1002 sets it and message 1003 clears it.
     * Whether it is present decides if startVpnService starts the service or only asks it to
     * restart the tunnel. Messages 0, 1 and 4 are sent to it.
     */
    private Handler serviceHandler;
    private String appName;
    /**
     * Parsed from the cmd 2 reply by refreshBaseInfo. Many methods dereference it directly, so
     * refreshBaseInfo puts an empty BaseInfo in place when the first parse fails.
     */
    private BaseInfo baseInfo;

    /**
     * 登录时指定的 AS服务器 host
     */
    private String loginAsHost;
    private LogCallback logCallback;
    /**
     * cmapi 初始化成功
     */
    private boolean initialized;
    /**
     * 隧道连接建立标志
     */
    private boolean tunnelEstablished;
    /**
     * 上次推送网络信息时的网络名称
     */
    private String lastDnsNetwork = "";
    /**
     * Number of entries in the subnets array of the last cmd 14 reply. It is only updated when
     * that array is present and non-null.
     */
    private int subnetsCount = 0;
    /**
     * Number of conflict_routes in the last cmd 14 reply. It is reset to 0 when the array is
     * missing or null.
     */
    private int conflictCount = 0;
    /**
     * Current device list, with types 1, 50, 100 and 200 tagged by getDeviceById. A
     * CopyOnWriteArrayList lets the dispatch thread add and remove entries while other threads
     * iterate, and each iteration sees a snapshot.
     */
    private List<Device> devices = new CopyOnWriteArrayList<>();
    /**
     * Replaced wholesale by refreshNetworks. getNetworkList hands out copies of it.
     */
    private List<Network> networks = new ArrayList<>();

    private List<Route> buildRoutes() {
        Set<Route> cacheRoutes = new HashSet<Route>();
        // loadRoutes runs first, so the list that getSubnets returns below comes from this same
        // cmd 14 reply.
        List<Route> preRoutes = loadRoutes();
        if (config.isUseSubnets() && preRoutes.size() == 1 && "0.0.0.0".equals(preRoutes.get(0).net)) {
            cacheRoutes.addAll(getSubnets());
            logD("used subnets!");
        } else {
            cacheRoutes.addAll(preRoutes);
            logD("used routes!");
        }
        if (config.isNetBlock()) {
            cacheRoutes.add(new Route("0.0.0.0", 0));
        }
        return new ArrayList<Route>(cacheRoutes);
    }

    private void setServiceHandler(Handler handler) {
        this.serviceHandler = handler;
    }

    private int reconnectCount;

    @SuppressLint("HandlerLeak")
    private android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            logD("handler what: " + msg.what);
            switch (msg.what) {
                case 1:
                    // The tunnel is gone. A status of 200 falls back to the core's connectStatus.
                    // Under net block the tunnel is rebuilt unless the user disconnected or the
                    // core is in status 4.
                    tunnelEstablished = false;
                    if (realtimeInfo != null && realtimeInfo.getCurrentStatus() == 200)
                        realtimeInfo.currentStatus = connectStatus;

                    if (config.isNetBlock() && !userDisconnected && connectStatus != 4) {
                        restartTunnel();
                    }
                    break;
                case 2:
                    // start vpn success
                    tunnelEstablished = true;
                    // The retry budget resets on success, so later creation failures get three
                    // fresh retries. Status 200 is what isEstablished checks.
                    retryCount = 0;
                    if (realtimeInfo != null)
                        realtimeInfo.currentStatus = 200;
                    notifyEstablished();

                    refreshSmartNodes();
                    break;
                case 3:
                    logE("retryCount: " + retryCount);
                    // At most three retries, 3 seconds apart, each only if the status is still 3
                    // when the delay ends. retryCount rises inside the delayed runnable. Example:
                    // failures seen with retryCount at 0, 1 and 2 each schedule a retry, and the
                    // next failure, at 3, asks the core to relogin the account instead. Status 4
                    // in the dispatcher also resets the count.
                    if (retryCount < 3) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                logE("getCurrentStatus: " + realtimeInfo.getCurrentStatus());
                                if (realtimeInfo != null && realtimeInfo.getCurrentStatus() == 3) {
                                    CMAPI.getInstance().logE("HC_CREATE_TUN_FAIL: " + retryCount);
                                    retryCount++;
                                    restartTunnel();
                                }
                            }
                        }, 3 * 1000);
                    } else {
                        logE("disconnect retryCount: " + retryCount);
                        logE("relogin!!!!!!!!!!!!!!!! ");
                        tunnelEstablished = false;
                        reloginAccount(baseInfo.getAccount());
                    }
                    break;
                case 9:
                    // revoke tunnel
                    if (config.isOnRevokeToDisconnect()) {
                        synchronized (observerLock) {
                            // A countdown of 5 keeps the ticker from clearing revokeTunnel for
                            // about five ticks, even if the VPN network disappears sooner.
                            revokeCountdown = 5;
                            revokeTunnel = true;
                            for (EventObserver observer : eventObservers.toArray(new EventObserver[0])) {
                                if (observer != null) {
                                    observer.onTunnelRevoke(true);
                                }
                            }
                        }
                        // Status 2 is reported to listeners as connecting, so a login in that
                        // state is cancelled. Any other status is disconnected, which also sets
                        // userDisconnected.
                        if (realtimeInfo.getCurrentStatus() == 2) {
                            cancelLogin();
                        } else {
                            disconnect();
                        }
                    }
                    break;
                case 1002: {
                    // The code matches STATUS_VPN_SERVICE_OPENED, and msg.obj must be a Handler or
                    // the cast throws on the main thread.
                    setServiceHandler((Handler) msg.obj);
                    break;
                }
                case 1003: {
                    // The code matches STATUS_VPN_SERVICE_CLOSED. Afterwards startVpnService
                    // starts a new service instead of signalling the old one.
                    clearServiceHandler();
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public static CMAPI getInstance() {
        // Lazy holder idiom: the JVM creates the instance once, on first access, under
        // class-initialisation locking.
        return CMAPI.InstanceHolder.instance;
    }

    @SuppressLint("WifiManagerPotentialLeak")
    private String getBroadcastAddress(Context context) {
        String broadcastIP = "";
        try {
            broadcastIP = InetAddress.getByName("255.255.255.255").getHostAddress();

            // Below API 24 the WifiManager is taken from the application context, which avoids
            // holding an Activity through it on those versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                context = context.getApplicationContext();
            }
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = wifi != null ? wifi.getDhcpInfo() : null;

            if (dhcp == null) {
                return broadcastIP;
            }
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            for (int k = 0; k < 4; k++) {
                quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
            }
            broadcastIP = InetAddress.getByAddress(quads).getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return broadcastIP;
    }

    /**
     * Creates the HandlerThread lazily. stopBackgroundThread first quits any thread left without a
     * handler. destroy stops the thread, so the next post builds a fresh one.
     */
    private void postBackground(Runnable runnable, long delayMs) {
        if (backgroundHandler == null) {
            stopBackgroundThread();
            backgroundThread = new HandlerThread("CMAPIBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
        backgroundHandler.postDelayed(runnable, delayMs);
    }

    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    /**
     * Result 0 runs onLoginSuccess, 23 produces no callback, and any other code goes to
     * loginListener. Malformed JSON is only printed, so the listener hears nothing in that case.
     */
    void onLoginResponse(String result) {
        try {
            JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
            int errcode = json.getInt("result");
            if (errcode == 0) {
                onLoginSuccess();
            } else if (errcode != 23) {
                if (loginListener != null) {
                    loginListener.onError(errcode);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //********************* login useraccount *************************

    /**
     * 登录
     *
     * @param account     用户账号
     * @param password    用户密码
     * @param thirdCode   用户三方code
     * @param auxAuthMode 二次验证方式
     * @param method      认证方式：1 账号密码 2 短信 3 ticket 4 三方code
     * @param listener    {@link ResultListener}
     */
    private void doLogin(String account, String password, String thirdCode, boolean hashedPassword, int auxAuthMode,
                         String auxAuthValue, int method, ResultListener listener) {
        if (!initialized) {
            throw new IllegalStateException("pls init");
        }
        int mErrCode;
        // A connected core rejects the new login, and -1 reaches the listener at the end of the
        // method. With a null listener this test fails, and the null check below throws instead.
        if (isConnected() && listener != null) {
            mErrCode = -1;
        } else {
            cancelReq = false;
            userDisconnected = false;

            // Under net block with VPN consent granted, the service starts before the login
            // request and even before the argument checks below.
            if (config.isNetBlock() && isVpnPrepared(context)) {
                startVpnService();
            }
            // Caps reconnectCount: any value above 3 becomes 2, so 5 becomes 2 while 3 or less is
            // kept. updateRealtimeStatus zeroes it after a session of over 60 online-time units.
            if (reconnectCount > 3) {
                reconnectCount = 2;
            }
            // The account may be empty only when a third-party code is given, as loginByCode does.
            if (isEmptyText(account) && isEmptyText(thirdCode)) {
                throw new IllegalArgumentException(
                        "The method login() parameter: 'account' cannot be null.");
            }
            if (null == listener) {
                throw new IllegalArgumentException(
                        "The method login() parameter: 'listener' cannot be null.");
            }
            // While the tunnel is revoked or a VPN network is up, and the config disconnects on
            // revoke, observers are told again and the listener gets 2020. No request is sent.
            if ((revokeTunnel || hasVpnNetwork()) && config.isOnRevokeToDisconnect()) {
                synchronized (observerLock) {
                    for (EventObserver observer : eventObservers.toArray(new EventObserver[0])) {
                        if (observer != null) {
                            observer.onTunnelRevoke(true);
                        }
                    }
                    mErrCode = 2020;
                }
            } else {
                loginListener = listener;
                try {
                    JSONObject json = new JSONObject();
                    json.put("cmd", 4);
                    // device_sn is left out when no UUID is stored.
                    String sn = SystemInformation.loadUUID(context);
                    if (!TextUtils.isEmpty(sn)) {
                        json.put("device_sn", sn);
                    }
                    // A third-party code replaces account and password in the request. The
                    // hashed_password flag and the auxiliary fields are sent either way.
                    if (TextUtils.isEmpty(thirdCode)) {
                        json.put("account", account);
                        json.put("password", password);
                    } else {
                        json.put("third_code", thirdCode);
                    }
                    json.put("hashed_password", hashedPassword);
                    json.put("auxAuthMode", auxAuthMode);
                    json.put("auxAuthValue", auxAuthValue);
                    json.put("auth_method", method);

                    // as_host is added only after setLoginAsHost supplied a non-empty host.
                    if (!TextUtils.isEmpty(loginAsHost)) {
                        json.put("as_host", loginAsHost);
                    }
                    sendLoginRequest(json);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null)
                        listener.onError(2017);
                }
                // Returning here leaves the shared error callback below to the -1 and 2020 cases
                // only.
                return;
            }
        }

        if (listener != null)
            listener.onError(mErrCode);
    }


    /**
     * 发送登录
     */
    private void sendLoginRequest(JSONObject json) {
        // Picks a permission path by API level before running VpnLoginTask. On API 29 and above
        // PermissionChecker2 decides, and a WRITE_EXTERNAL_STORAGE request is the fallback. On API
        // 26 to 28 reading the device id decides, and READ_PHONE_STATE is requested. Below 26 the
        // task runs directly.
        DeviceIdReader deviceIdReader = new DeviceIdReader(context);
        PermissionChecker2 permissionChecker = new PermissionChecker2();
        Runnable loginTask = new VpnLoginTask(this, json);
        Runnable permissionReadPhoneStateRequest = new Runnable() {
            @Override
            public void run() {
                // 设置权限回调
                PermissionRequestActivity.setCallback(new PermissionResultCallback() {
                    @Override
                    public boolean onResult(int requestCode, int resultCode, Intent data) {
                        // After the permission screen the device-id read is repeated. Success runs
                        // the login and returns false. Failure, or any throwable, reports 2021 to
                        // loginListener and returns true.
                        try {
                            logD("sdvn-login -->permissionReadPhoneStateCheck -result");
                            if (deviceIdReader.readDeviceId()) {
                                loginTask.run();
                                return false;
                            }
                            notifyRevokedError();
                        } catch (Throwable e) {
                            e.printStackTrace();
                            notifyRevokedError();
                        }
                        return true;
                    }
                });
                // 申请权限
                PermissionRequestActivity.startPermissionRequest(context, new String[]{"android.permission.READ_PHONE_STATE"});
            }
        };
        Runnable permissionStorageRequest = new Runnable() {
            @Override
            public void run() {
                // 设置权限回调
                PermissionRequestActivity.setCallback(new PermissionResultCallback() {
                    @Override
                    public boolean onResult(int requestCode, int resultCode, Intent data) {
                        // Same flow as the phone-state callback, but it re-checks
                        // PermissionChecker2 instead of reading the device id.
                        try {
                            logD("sdvn-login -->permissionReadPhoneStateCheck -result");
                            if (permissionChecker.hasPermission()) {
                                loginTask.run();
                                return false;
                            }
                            notifyRevokedError();
                        } catch (Throwable e) {
                            e.printStackTrace();
                            notifyRevokedError();
                        }
                        return true;
                    }
                });
                // 申请权限
                PermissionRequestActivity.startPermissionRequest(context, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            logD("sdvn-login -->permissionReadPhoneStateCheck -1");
            try {
                if (!permissionChecker.hasPermission()) {
                    permissionStorageRequest.run();
                } else {
                    // 有权限
                    loginTask.run();
                }
            } catch (Throwable e) {
                // A check that throws is treated as a missing permission and triggers the request.
                permissionStorageRequest.run();
            }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            try {
                if (!deviceIdReader.readDeviceId()) {
                    logD("sdvn-login -->permissionReadPhoneStateCheck -1");
                    // 读取失败，申请额外权限
                    permissionReadPhoneStateRequest.run();
                } else {
                    // 有权限
                    logD("sdvn-login -->vpnCheck -1");
                    loginTask.run();
                }
            } catch (Throwable e) {
                // A throwing device-id read is treated as a failed read, so READ_PHONE_STATE is
                // requested.
                e.printStackTrace();
                // 捕获异常，申请额外权限
                permissionReadPhoneStateRequest.run();
            }
        } else {
            logD("sdvn-login -->vpnCheck -1");
            loginTask.run();
        }
    }

    /**
     * Sends cmd 22 for the given account. The reply is only logged, and exceptions are printed and
     * dropped.
     */
    private void reloginAccount(String account) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 22);
            json.put("account", account);
            String result = coreIo.invoke(json.toString());
            logD("cmd UC_USER_RELOGIN  : result " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

//***********************JSON PARSER*************************

    private JsonParser deviceParser = new JsonParser();

    private void parseDevice(JSONObject json, Device device) throws JSONException {
        deviceParser.parseDevice(json, device);
    }

//********************* ASPI wrapper *************************

    CoreIo coreIo = new CoreIo();
    /**
     * Live status passed to observers. onTunnelDisconnected replaces it with a fresh object that
     * keeps only currentStatus. currentStatus is 200 while the tunnel is up and otherwise follows
     * the core status from event 1.
     */
    private RealtimeInfo realtimeInfo = new RealtimeInfo();
    /**
     * Kept in a final field because SharedPreferences holds its change listeners weakly. init
     * registers it and destroy unregisters it.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * Kept so that init can remove a pending copy before posting it again, which prevents two
     * tickers from running at once.
     */
    private final Runnable ticker;

    @SuppressLint("HandlerLeak")
    private CMAPI() {
        // The ticker runs every eventIntervalMs on the main looper. While the class is not
        // initialized it returns before rescheduling, so it stops after its first run until init
        // posts it again. manageLogThreads still runs on that pass.
        mainHandler.post(ticker = new Runnable() {
            @Override
            public void run() {
                manageLogThreads();
                if (!initialized)
                    return;

                // Starts event threads that exist but are not running. init has normally started
                // them already.
                if (eventReadThread != null && !eventReadThread.isAlive())
                    eventReadThread.start();

                if (eventDispatchThread != null && !eventDispatchThread.isAlive())
                    eventDispatchThread.start();
                //realtime info updater
                if (baseInfo != null && baseInfo.getStatus() == 3) {
                    // Polls the core only while baseInfo reports status 3, then pushes the same
                    // RealtimeInfo object to every observer.
                    updateRealtimeStatus();

                    List<EventObserver> observers = eventObservers;
                    if (observers.size() > 0) {
                        synchronized (observerLock) {
                            for (EventObserver observer : observers.toArray(new EventObserver[0])) {
                                if (observer != null) {
                                    observer.onRealTimeInfoChanged(realtimeInfo);
                                }
                            }
                        }
                    }
                }

                // revokeTunnel is cleared only once the countdown reached 0 and no VPN network
                // remains, and observers then get onTunnelRevoke(false). Example: message 9 sets
                // 5, five ticks bring it to 0, and the next tick that finds no VPN network clears
                // the flag.
                if (config.isOnRevokeToDisconnect()) {
                    if (revokeCountdown <= 0) {
                        if (!hasVpnNetwork() && revokeTunnel) {
                            logE("Revoke: false");
                            synchronized (observerLock) {
                                revokeTunnel = false;
                                for (EventObserver observer : eventObservers.toArray(new EventObserver[0])) {
                                    if (observer != null) {
                                        observer.onTunnelRevoke(false);
                                    }
                                }
                            }
                        }
                    } else {
                        revokeCountdown--;
                    }
                }
                // Reached only on the initialized path, after all steps above have run.
                mainHandler.postDelayed(this, eventIntervalMs);
            }
        });
        // Only config_b_inet_auto_block is acted on. Its new value becomes config's net block flag
        // and the tunnel restarts. The restart does nothing without a service Handler or after a
        // user disconnect.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                switch (key) {
                    case "config_b_inet_auto_block":
                        config.setNetBlock(sharedPreferences.getBoolean(key, false));
                        restartTunnel();
                        break;
                }
            }
        };
    }

    /**
     * foregroundCount counts resumed activities minus paused ones. It decides whether a fall back
     * to connecting is cancelled in the background, and whether the realtime poll may start the
     * VPN service.
     */
    private Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            logD(activity.getClass().getSimpleName() + " onActivityCreated");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            logD(activity.getClass().getSimpleName() + " onActivityDestroyed");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Paired with onActivityResumed. The count only stays meaningful when callbacks are
            // registered before any activity resumes, which init does.
            foregroundCount--;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            foregroundCount++;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }
    };

    /**
     * VpnService.prepare returns null when this app already holds VPN consent, so null means
     * prepared. A null context counts as not prepared.
     */
    boolean isVpnPrepared(Context context) {
        if (context == null) return false;
        Intent intent = VpnService.prepare(context);
        return intent == null;
    }


    private void notifyConnecting() {
        // Copies the listener keys under connectionLock and calls them outside it, so a listener
        // may add or remove listeners during its callback.
        Set<ConnectStatusListener> listeners = null;
        if (connectionListeners != null) {
            synchronized (connectionLock) {
                listeners = new HashSet<>(connectionListeners.keySet());
            }
            for (ConnectStatusListener listener : listeners) {
                if (listener != null) {
                    listener.onConnecting();
                }
            }
        }
    }

    /**
     * 创建隧道
     */
    private void notifyEstablished() {
        Set<ConnectStatusListener> listeners = null;
        if (connectionListeners != null) {
            synchronized (connectionLock) {
                listeners = new HashSet<>(connectionListeners.keySet());
            }
            for (ConnectStatusListener listener : listeners) {
                if (listener != null) {
                    listener.onEstablished();
                }
            }
        }
    }

    /**
     * Only ConnectStatusListenerPlus listeners get onAuthenticated. The instanceof test also skips
     * null keys.
     */
    private void notifyAuthenticated() {
        if (connectionListeners != null) {
            Set<ConnectStatusListener> listeners = null;
            synchronized (connectionLock) {
                listeners = new HashSet<ConnectStatusListener>(connectionListeners.keySet());
            }
            for (ConnectStatusListener listener : listeners) {
                if ((listener instanceof ConnectStatusListenerPlus)) {
                    ((ConnectStatusListenerPlus) listener).onAuthenticated();
                }
            }
        }
    }

    /**
     * Called for status 3 in the event dispatcher and by onLoginResponse. It refreshes base info,
     * networks and devices, tells Plus listeners onConnected, ends the pending login, then starts
     * the VPN service at once or, under net block, after a delay.
     */
    private void onLoginSuccess() {
        netBlockPending = false;
        // A cancelLogin that raced with a successful login wins: the session is disconnected and
        // no listener is notified.
        if (cancelReq) {
            cancelReq = false;
            disconnect();
            return;
        }
        refreshBaseInfo();
        refreshNetworks();
        if (connectionListeners != null) {
            Set<ConnectStatusListener> listeners = null;
            synchronized (connectionLock) {
                listeners = new HashSet<>(connectionListeners.keySet());
            }
            for (ConnectStatusListener listener : listeners) {
                if (listener != null && (listener instanceof ConnectStatusListenerPlus)) {
                    ((ConnectStatusListenerPlus) listener).onConnected();
                }
            }
        }
        synchronized (configLock) {
            loginListener = null;
            // Under net block the service start waits 4.5 seconds. netBlockPending then lets
            // route-change events (event 7) start the service as well, until status 8, status 9 or
            // the next success clears it.
            if (config.isNetBlock()) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        netBlockPending = true;
                        startVpnService();
                    }
                }, 4500);
            } else {
                startVpnService();
            }
        }
    }

    /**
     * Selects from getDevices, which covers types 1, 50 and 200 but not gateways, the devices
     * whose ids baseInfo marks as selected. An empty snid clears the list.
     */
    private void refreshSmartNodes() {
        if (!TextUtils.isEmpty(baseInfo.getSnid())) {
            List<Device> nodes = new ArrayList<Device>();
            for (Device device : getDevices()) {
                if (baseInfo.hadSelectedSn(device.getId())) {
                    nodes.add(device);
                }
            }
            realtimeInfo.setCurrentSmartNode(nodes);
        } else {
            realtimeInfo.currentSmartNode.clear();
        }
    }

    private void notifyDisconnecting() {
        if (connectionListeners != null) {
            Set<ConnectStatusListener> listeners = null;
            synchronized (connectionLock) {
                listeners = new HashSet<>(connectionListeners.keySet());
            }
            for (ConnectStatusListener listener : listeners) {
                if (listener != null) {
                    listener.onDisconnecting();
                }
            }
        }
    }

    /**
     * Replaces realtimeInfo so that every field but currentStatus starts from a new object. It
     * then refreshes baseInfo, so listeners receive the core's latest disconnect reason.
     */
    private void onTunnelDisconnected() {
        cancelReq = false;
        if (realtimeInfo != null) {
            int status = realtimeInfo.getCurrentStatus();
            realtimeInfo = new RealtimeInfo();
            realtimeInfo.currentStatus = status;
        }
        refreshBaseInfo();
        if (connectionListeners != null) {
            Set<ConnectStatusListener> listeners = null;
            synchronized (connectionLock) {
                listeners = new HashSet<>(connectionListeners.keySet());
            }
            for (ConnectStatusListener listener : listeners) {
                if (listener != null) {
                    listener.onDisconnected(baseInfo.getDisconnectReason());
                }
            }
        }
    }

    private void clearServiceHandler() {
        this.serviceHandler = null;
    }


    private void notifyRevokedError() {
        // Sent when the permission re-check after a request still fails or throws.
        if (loginListener != null) {
            loginListener.onError(2021);
        }
    }

    /**
     * A pending login listener gets 2018. Observers are told only while revokeTunnel is set or a
     * VPN network is visible.
     */
    final void onTunnelRevoke() {
        if (loginListener != null) {
            loginListener.onError(2018);
        }
        if (revokeTunnel || hasVpnNetwork()) {
            synchronized (observerLock) {
                for (EventObserver observer : eventObservers.toArray(new EventObserver[0])) {
                    if (observer != null) {
                        observer.onTunnelRevoke(true);
                    }
                }
            }
        }
    }


    /**
     * 加载当前用户配置路由规则
     */
    private List<Route> loadRoutes() {
        // Reads cmd 14 and, as side effects, replaces subnetRoutes and protectSocks and updates
        // the two counters. It returns the configured routes. On an error it returns what parsed
        // before the failure, and the side lists are just as partial.
        List<Route> mRoutes = new ArrayList<>();
        subnetRoutes = new ArrayList<>();
        protectSocks = new ArrayList<>();
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 14);
            String result = coreIo.invoke(json.toString());
            logD("routes_info: " + result);
            json = (JSONObject) new JSONTokener(result).nextValue();
            if (json.has("routes") && !json.isNull("routes")) {
                JSONArray jArrRoutes = json.getJSONArray("routes");
                for (int i = 0; i < jArrRoutes.length(); i++) {
                    JSONObject jRoute = jArrRoutes.getJSONObject(i);
                    Route route = new Route(jRoute.getString("net"), jRoute.getInt("mask"));
                    mRoutes.add(route);
                }
            }
            if (json.has("subnets") && !json.isNull("subnets")) {
                JSONArray jArrRoutes = json.getJSONArray("subnets");
                subnetsCount = jArrRoutes.length();
                for (int i = 0; i < jArrRoutes.length(); ++i) {
                    JSONObject jRoute = jArrRoutes.getJSONObject(i);
                    Route route = new Route(jRoute.getString("net"), jRoute.getInt("mask"));
                    subnetRoutes.add(route);
                }
            }
            if (json.has("protect") && !json.isNull("protect")) {
                JSONObject protect = json.getJSONObject("protect");
                if (protect.has("protect_socks") && !protect.isNull("protect_socks")) {
                    JSONArray protectSocks_Json = protect.getJSONArray("protect_socks");
                    for (int i = 0; i < protectSocks_Json.length(); ++i) {
                        JSONObject sock = protectSocks_Json.getJSONObject(i);
                        this.protectSocks.add(sock.getInt("protect_sock"));
                    }
                }
            }
            if (json.has("conflict_routes") && !json.isNull("conflict_routes")) {
                JSONArray conflict_routes = json.getJSONArray("conflict_routes");
                conflictCount = conflict_routes.length();
            } else {
                conflictCount = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mRoutes;
    }

    /**
     * 加载 本地子网 local_routes
     */
    private List<Route> getSubnets() {
        // Loads only on first use. Afterwards it returns the list from the latest loadRoutes,
        // which buildRoutes has just run.
        if (subnetRoutes == null) {
            loadRoutes();
        }
        logD("subnets: " + subnetRoutes.toString());
        return subnetRoutes;
    }

    /**
     * True when any network has the VPN transport and lacks the NOT_VPN capability. The check runs
     * only on API 21 and above, and any exception yields false.
     */
    private boolean hasVpnNetwork() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                android.net.Network[] networks = connectivityManager.getAllNetworks();
                if (networks == null) return false;
                for (android.net.Network network : networks) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * cmd 5 lists networks and the current netid. The entry whose id matches netid, ignoring case,
     * is marked current and stored as realtimeInfo.currentNetwork, and if none matches the old
     * value stays. Observers hear onNetworkChanged on the main thread, and devices are then
     * reloaded, so each call also costs a cmd 6.
     */
    private void refreshNetworks() {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 5);
            String result = coreIo.invoke(json.toString());
            json = (JSONObject) new JSONTokener(result).nextValue();
            String netId = "";
            if (json.has("netid")) {
                netId = json.getString("netid");
            }
            List<Network> list = new ArrayList<>();
            if (json.has("data") && !json.isNull("data")) {

                JSONArray jNets = json.getJSONArray("data");
                for (int i = 0; i < jNets.length(); ++i) {
                    JSONObject jNet = jNets.getJSONObject(i);
                    Network net = new Network();
                    net.setId(jNet.getString("id"));
                    net.setName(jNet.getString("name"));
                    net.setOwner(jNet.getString("owner"));
                    net.setUid(jNet.getString("uid"));
                    if (net.getId().equalsIgnoreCase(netId)) {
                        net.setIsCurrent(true);
                        realtimeInfo.currentNetwork = net;
                    } else {
                        net.setIsCurrent(false);
                    }
                    list.add(net);
                }
            }
            networks.clear();
            networks.addAll(list);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (observerLock) {
                        for (EventObserver observer : eventObservers.toArray(new EventObserver[0])) {
                            if (observer != null) {
                                observer.onNetworkChanged();
                            }
                        }
                    }
                }
            });
            refreshDevices();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class LogReaderThread extends Thread {
        public LogReaderThread() {
            super("SDVN_LOG_READ");
        }

        /**
         * Polls the core for log text with a timeout of 5 and queues each non-empty batch.
         * Exceptions are logged, and the loop continues.
         */
        public void run() {
            while (true) {
                try {
                    String logs = readLogs(5);
                    if (!TextUtils.isEmpty(logs))
                        logQueue.put(logs);
                } catch (Exception e) {
                    logE("e " + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * log 写线程
     */
    class LogWriterThread extends Thread {
        public LogWriterThread() {
            super("SDVN_LOG_HANDLE");
        }

        /**
         * Blocks on the queue and forwards each batch to logD, which reaches logCallback only when
         * one is set.
         */
        public void run() {
            while (true) {
                try {
                    String log = logQueue.take(); // 队列为空时阻塞
                    logD(log);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void setLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    /**
     * 管理异步日志线程
     */
    private void manageLogThreads() {
        // Called on every tick and by setLogLevel. With a log level above 0 it creates and starts
        // missing or dead threads. Otherwise it interrupts live ones and drops the references, so
        // the next positive level builds new threads.
        if (config.getLogLevel() > 0) {
            if (logReadThread == null || !logReadThread.isAlive())
                logReadThread = new LogReaderThread();

            if (logWriteThread == null || !logWriteThread.isAlive())
                logWriteThread = new LogWriterThread();

            if (logReadThread != null && !logReadThread.isAlive())
                logReadThread.start();

            if (logWriteThread != null && !logWriteThread.isAlive())
                logWriteThread.start();
        } else {
            if (logReadThread != null && logReadThread.isAlive()) {
                logReadThread.interrupt();
                logReadThread = null;
            }
            if (logWriteThread != null && logWriteThread.isAlive()) {
                logWriteThread.interrupt();
                logWriteThread = null;
            }
        }
    }

    /**
     * 定时器周期更新Realtime状态
     */
    private void updateRealtimeStatus() {
        try {
            JSONObject object = new JSONObject();
            object.put("cmd", 1);
            String result = coreIo.invoke(object.toString());
            if (realtimeInfo == null) {
                realtimeInfo = new RealtimeInfo();
            }
            JSONObject info = (JSONObject) new JSONTokener(result).nextValue();
            if (info.has("data") && !info.isNull("data")) {
                info = info.getJSONObject("data");
                if (info.has("network_status") && !info.isNull("network_status")) {
                    JSONObject network_status = info.getJSONObject("network_status");
                    realtimeInfo.netLatency = network_status.getInt("latency");
                }
                realtimeInfo.onlineTime = info.getLong("duration");
                if (!tunnelEstablished && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    if (serviceHandler == null && isApplicationInForeground() && isVpnPrepared(context)) {
                        startVpnService();
                    }
                }
                if (!tunnelEstablished && isApplicationInForeground()) {
                    // netLatency > 5s
                    if (realtimeInfo.netLatency > 5000 && isVpnPrepared(context)) {
                        startVpnService();
                    }
                }
                if (realtimeInfo.onlineTime > 60 && reconnectCount > 0) {
                    reconnectCount = 0;
                }
            }
        } catch (Exception e) {
            logE(e.toString());
        }
    }


    public BaseInfo getBaseInfo() {
        // Loads on first use. Afterwards it returns the cached object, which refreshBaseInfo
        // replaces.
        if (baseInfo == null) {
            refreshBaseInfo();
        }
        return baseInfo;
    }


    /**
     * Asks the service to rebuild its tunnel with message 1 on KitKat and 4 on other versions. It
     * sends nothing and returns false after a user disconnect or when there is no service Handler.
     */
    private boolean restartTunnel() {
        if (userDisconnected)
            return false;

        if (serviceHandler != null) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                serviceHandler.sendEmptyMessage(1);
            } else {
                serviceHandler.sendEmptyMessage(4);
            }
            return true;
        }
        return false;
    }

    /**
     * 推送当前网络信息（DNS、网络是否切换、网络类型、网关、掩码）
     */
    private void pushNetworkInfo() {
        if (!networkAvailable) {
            return;
        }

        // getDns returns a comma-separated list, which is rebuilt below. An entry is skipped only
        // when it equals both the gateway VIP and 0.0.0.0.
        String[] iDNSArray = SystemInformation.getDns(context).split(",");
        StringBuilder builder = new StringBuilder();

        for (String dns : iDNSArray) {
            if (baseInfo != null && baseInfo.mGateway != null && baseInfo.mGateway.vip != null
                    && baseInfo.mGateway.vip.equals(dns) && "0.0.0.0".equals(dns)) {
                // skip
            } else {
                // A comma is added only after a non-empty builder that does not already end in
                // one. Example: "a,,b" becomes "a", then "a,", and the empty entry adds nothing,
                // then "a,b".
                if (builder.length() != 0 && !builder.toString().endsWith(",")) {
                    builder.append(",");
                }
                builder.append(dns);
            }
        }

        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 27);
            // A fixed fallback list is sent when no DNS entry remains.
            if (TextUtils.isEmpty(builder)) {
                builder.append("180.76.76.76,8.8.8.8,114.114.114.114");
            }
            json.put("dns", builder.toString());
            // 网络名称与上次记录的不同时视为网络切换；首次连接时 networkName 可能为空
            boolean netChanged = false;
            // Example: with last "" and name "A", netChanged is false and last becomes "A". A
            // later name "B" gives true and last "B". An empty name gives false and keeps last, so
            // losing the name does not count as a switch.
            if (!TextUtils.isEmpty(lastDnsNetwork)
                    && !TextUtils.isEmpty(networkName)
                    && !lastDnsNetwork.equals(networkName)) {
                netChanged = true;
            }

            if (netChanged || TextUtils.isEmpty(lastDnsNetwork) && !TextUtils.isEmpty(networkName))
                lastDnsNetwork = networkName;

            json.put("net_changed", netChanged);
            json.put("net_type", wifiNetwork ? "wifi" : "4g");
            json.put("real_default_gw", SystemInformation.getRealDefaultGW(context));
            json.put("net_mask", SystemInformation.getNetMask(context));
            String invoke = coreIo.invoke(json.toString());
            logE("setNetworkInfo net_changed: " + netChanged);
            logD("network info -->" + json.toString());
            logD("invoke info -->" + invoke);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Hands the tunnel file descriptor to the core with cmd 4 and sets tunnelEstablished once
     * invoke returns. The reply is only logged, and an exception leaves the flag as it was.
     */
    void sendFd(int fd) {
        try {
            JSONObject object = new JSONObject();
            object.put("cmd", 4);
            object.put("fd", fd);
            logD(coreIo.invoke(object.toString()));
            tunnelEstablished = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    Handler getMainHandler() {
        return mainHandler;
    }

    void postBackground(Runnable runnable) {
        postBackground(runnable, 0);
    }


    /**
     * Without a service Handler it starts ConnectionService, as a foreground service on API 26 and
     * above, which then has to call startForeground promptly. With a Handler it only restarts the
     * tunnel. It does nothing after a user disconnect.
     */
    private void startVpnService() {
        if (userDisconnected) {
            return;
        }
        if (serviceHandler == null) {
            Intent intent = new Intent(context, ConnectionService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } else {
            restartTunnel();
        }
    }


    /**
     * quitSafely lets messages already due finish and drops delayed ones. Both references are then
     * cleared, so postBackground rebuilds the thread on demand.
     */
    private void stopBackgroundThread() {
        try {
            if (backgroundThread != null) {
                backgroundThread.quitSafely();
                backgroundThread = null;
                backgroundHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isApplicationInForeground() {
        return foregroundCount > 0;
    }

    /**
     * Sends message 1 whatever the API level, unlike restartTunnel, and ignores userDisconnected.
     * It returns false when there is no service Handler.
     */
    private boolean triggerReconnect() {
        if (serviceHandler != null) {
            serviceHandler.sendEmptyMessage(1);
            return true;
        }
        return false;
    }

    /**
     * Returns the core's result code, 1 when the reply lacks "result", or CE_JSON_EXCEPTION on any
     * exception. Only result 0 runs the setup below, so a failed init can be retried.
     */
    public int init(Context context, String appId, String partnerId, int devClass) {
        if (context == null)
            throw new IllegalArgumentException("The method init() parameter: 'context' cannot be null.");
        this.context = context;
        if (isEmptyText(appId))
            throw new IllegalArgumentException("The method init() parameter: 'appId' cannot be null or empty.");
        if (isEmptyText(partnerId))
            throw new IllegalArgumentException("The method init() parameter: 'partnerId' cannot be null or empty.");
        SystemInformation.reload(context);
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 13);
            json.put("os_version", SystemInformation.os_version);
            json.put("cname", SystemInformation.dev_model);
            json.put("device_sn", TextUtils.isEmpty(SystemInformation.dev_uuid) ? "0xFFFFFFFF" : SystemInformation.dev_uuid);
            json.put("data_directory", context.getFilesDir());
            json.put("keep_vnet", config.isKeepVnet());
            json.put("notify_dlt", config.isNotifyDlt());
            json.put("app_id", appId);
            json.put("partner_id", partnerId);
            json.put("device_class", devClass);

            logE(json.toString());
            String result = coreIo.invoke(json.toString());
            // The core's log level is set from config before the reply is checked, so it also
            // takes effect when init fails.
            coreIo.setLogLevel(config.getLogLevel());
            json = (JSONObject) new JSONTokener(result).nextValue();
            if (json.has("result")) {
                int errcode = json.getInt("result");
                if (errcode == 0) {
                    this.initialized = true;
                    // destroy() drops the ticker with the handler's other messages
                    mainHandler.removeCallbacks(ticker);
                    mainHandler.post(ticker);
                    this.config.put("config_app_id", appId);
                    this.config.put("config_partner_id", partnerId);
                    this.config.put("config_dev_class", devClass);
                    this.appId = appId;
                    this.partnerId = partnerId;
                    this.deviceClass = devClass;
                    // Loads baseInfo right away, so getters after init see the core's state
                    // without a lazy load.
                    refreshBaseInfo();

                    //register Network Broadcast Receiver
                    networkReceiver = new NetworkBroadcastReceiver();
                    networkReceiver.register(this.context);
                    networkReceiver.addListener(networkChangeListener);

                    ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(activityCallbacks);

                    try {
                        // appName becomes the session name in VpnInformation. "SDVN" is used when
                        // the label resource is missing.
                        this.appName = this.context.getResources().getString(
                                this.context.getApplicationInfo().labelRes);
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                        this.appName = "SDVN";
                        logE(e.getMessage());
                    }

                    // load config in asynchronously
                    postBackground(new Runnable() {
                        @Override
                        public void run() {
                            // The stored Config replaces the default one on the background thread.
                            // Until it does, calls use the default built with Config(true).
                            Config config = Config.load(CMAPI.this.context);
                            if (config != null) {
                                setConfig(config);
                            }
                        }
                    });

                    if (eventReadThread == null || !eventReadThread.isAlive()) {
                        eventReadThread = new EventReaderThread();
                        eventReadThread.start();
                    }

                    if (eventDispatchThread == null || !eventDispatchThread.isAlive()) {
                        eventDispatchThread = new EventDispatchThread();
                        eventDispatchThread.start();
                    }

                    LogUtils.mDebuggable = 0;

                    SharedPreferences sp = getConfigSP(context);
                    sp.registerOnSharedPreferenceChangeListener(prefsListener);
                    // Net block comes from shared preferences, not from the loaded Config, and
                    // starts the service at once when set.
                    config.setNetBlock(sp.getBoolean("config_b_inet_auto_block", false));
                    if (config.isNetBlock()) {
                        startVpnService();
                    }
                }
                return errcode;
            } else {
                logE(result);
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Constants.CE_JSON_EXCEPTION;
        }
    }

    @Deprecated
    public void onVpnPrepareResult(int requestCode, int resultCode) {
    }

    /**
     * Wraps the caller's JSON as apply_data of cmd 28. It returns true only for result 0, and any
     * error gives false.
     */
    public boolean applyCommand(JSONObject json) {
        try {
            JSONObject object = new JSONObject();
            object.put("cmd", 28);
            object.put("apply_data", json);
            String result = coreIo.invoke(object.toString());
            JSONObject info = (JSONObject) new JSONTokener(result).nextValue();
            if (info.getInt("result") == 0)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public RealtimeInfo getRealtimeInfo() {
        // updateRealtimeStatus creates the object after the core call returns, so a throwing call
        // leaves this returning null.
        if (realtimeInfo == null) {
            updateRealtimeStatus();
        }
        return realtimeInfo;
    }

    /**
     * 判断是否修改成功
     *
     * @return 修改成功返回true
     */
    public boolean addSmartNode(String id) {
        // BaseInfo computes the new selection string with id added, and selectSmartNode sends it
        // whole. The result is true only for result 0.
        return selectSmartNode(getBaseInfo().addAndGetNewSn(id));
    }

    /**
     * 判断是否修改成功
     *
     * @return 修改成功返回true
     */
    public boolean removeSmartNode(String id) {
        return selectSmartNode(getBaseInfo().removeAndGetNewSn(id));
    }

    /**
     * 判断是否修改成功
     *
     * @return 修改成功返回true
     */
    public boolean clearSmartNode() {
        // An empty id clears the selection in the core, and refreshSmartNodes then empties the
        // current list.
        return selectSmartNode("");
    }

    /**
     * Weak keys let a listener be collected without a remove call. Each value is 0, and a listener
     * already present is not added twice.
     */
    public void addASNotifyListener(ASNotifyListener asNotifyListener) {
        if (asNotifyListeners == null) {
            asNotifyListeners = new WeakHashMap<>();
        }
        synchronized (asNotifyLock) {
            if (!asNotifyListeners.containsKey(asNotifyListener)) {
                asNotifyListeners.put(asNotifyListener, 0);
            }
        }
    }

    public void removeASNotifyListener(ASNotifyListener asNotifyListener) {
        if (asNotifyListeners == null || asNotifyListener == null) {
            return;
        }
        synchronized (asNotifyLock) {
            asNotifyListeners.remove(asNotifyListener);
        }
    }

    /**
     * 在WIFI广播地址上搜索本地设备
     *
     * @param mContext mContext
     * @return list
     */
    public List<LocalDevice> SearchLocalDevice(Context mContext) {
        // Asks the core, with cmd 16, to search on the Wi-Fi broadcast address. Every field of an
        // entry is optional, and any error returns the devices parsed so far.
        List<LocalDevice> localDevices = new ArrayList<>();
        String vBroadcastIP = getBroadcastAddress(mContext);
        if (vBroadcastIP.isEmpty()) {
            return localDevices;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 16);
            json.put("broadcast_ip", vBroadcastIP);
            String result = coreIo.invoke(json.toString());
            JSONObject resultJson = (JSONObject) new JSONTokener(result).nextValue();
            // 如果请求数据成功，解析数据
            if (resultJson.getInt("result") == 0) {
                if (resultJson.has("devices") && !resultJson.isNull("devices")) {
                    JSONArray devices = resultJson.getJSONArray("devices");
                    for (int i = 0; i < devices.length(); i++) {
                        LocalDevice localDevice = new LocalDevice();
                        JSONObject jOb = devices.getJSONObject(i);
                        if (jOb.has("deviceId")) {
                            localDevice.setDeviceId(jOb.getString("deviceId"));
                        }
                        if (jOb.has("deviceSn")) {
                            localDevice.setDeviceSn(jOb.getString("deviceSn"));
                        }
                        if (jOb.has("appId")) {
                            localDevice.setAppId(jOb.getString("appId"));
                        }

                        if (jOb.has("deviceCode")) {
                            localDevice.setDeviceCode(jOb.getInt("deviceCode"));
                        }

                        if (jOb.has("device_ip")) {
                            localDevice.setDeviceIp(jOb.getString("device_ip"));
                        }
                        if (jOb.has("name")) {
                            localDevice.setName(jOb.getString("name"));
                        }
                        if (jOb.has("ver")) {
                            localDevice.setVer(jOb.getString("ver"));
                        }
                        if (jOb.has("vip")) {
                            localDevice.setVip(jOb.getString("vip"));
                        }
                        if (jOb.has("status")) {
                            localDevice.setStatus(jOb.getInt("status"));
                        }
                        if (jOb.has("disconnect_reason")) {
                            localDevice.setDisconnectReason(jOb.getInt("disconnect_reason"));
                        }
                        if (jOb.has("pre_auth_step")) {
                            localDevice.setPreAuthStep(jOb.getInt("pre_auth_step"));
                        }
                        if (jOb.has("pre_auth_code")) {
                            localDevice.setPreAuthCode(jOb.getInt("pre_auth_code"));
                        }
                        if (jOb.has("pre_disconnect_reason")) {
                            localDevice.setPreDisconnectReason(jOb.getInt("pre_disconnect_reason"));
                        }
                        if (jOb.has("partnerId")) {
                            localDevice.setPartnerId(jOb.getString("partnerId"));
                        }
                        if (jOb.has("disco_token")){
                            localDevice.setDiscoToken(jOb.getString("disco_token"));
                        }

                        localDevices.add(localDevice);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localDevices;
    }

    /**
     * Returns the core's result for cmd 19, or CE_JSON_EXCEPTION when building, sending or parsing
     * fails.
     */
    public int rebootDevice(String ip) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 19);
            json.put("ip", ip);
            String result = coreIo.invoke(json.toString());
            JSONObject resultJson = (JSONObject) new JSONTokener(result).nextValue();
            return resultJson.getInt("result");
        } catch (Exception e) {
            e.printStackTrace();
            return Constants.CE_JSON_EXCEPTION;
        }
    }

    public UpdateInfo getDeviceUpdateInfo(String ip) {
        // The result code is always stored on the returned object. Only result 0 parses
        // update_info, so other codes return a blank UpdateInfo carrying the code.
        UpdateInfo updateInfo = new UpdateInfo();
        // 请求 本地设备 是否需要升级
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 23);
            json.put("ip", ip);
            String result = coreIo.invoke(json.toString());
            logD("cmd 23 -> " + result);
            JSONObject resultJson = (JSONObject) new JSONTokener(result).nextValue();
            int resultCode = resultJson.getInt("result");
            // 如果结果成功则解析
            if (resultCode == 0) {
                JSONObject jOb = resultJson.getJSONObject("update_info");
                updateInfo = deviceParser.parseUpdateInfo(jOb);
            }
            updateInfo.setResult(resultCode);
        } catch (Exception e) {
            e.printStackTrace();
            updateInfo.setResult(Constants.CE_JSON_EXCEPTION);
        }

        return updateInfo;
    }

    /**
     * cmd 18 with start true names the device and the log_file target. stopGetLocalDeviceLog sends
     * start false without them.
     */
    public boolean startGetLocalDeviceLog(String ip, String smb) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 18);
            json.put("start", true);
            json.put("ip", ip);
            json.put("log_file", smb);
            String result = coreIo.invoke(json.toString());
            JSONObject resultJson = (JSONObject) new JSONTokener(result).nextValue();
            if (resultJson.getInt("result") == 0)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean stopGetLocalDeviceLog() {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 18);
            json.put("start", false);
            String result = coreIo.invoke(json.toString());
            JSONObject resultJson = (JSONObject) new JSONTokener(result).nextValue();
            if (resultJson.getInt("result") == 0)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getPartnerId() {
        return this.partnerId;
    }

    public String getAppId() {
        return this.appId;
    }

    public int getDevClass() {
        return this.deviceClass;
    }

    public Config getConfig() {
        return this.config;
    }

    /**
     * Replaces the whole Config. init's background load calls it, and later reads of config see
     * the new object.
     */
    public void setConfig(@NonNull Config config) {
        this.config = config;
    }

    public int getConflictCount() {
        return conflictCount;
    }

    public int getSubnetsCount() {
        return subnetsCount;
    }

    /**
     * Weak keys let a listener be collected without a remove call. Duplicate registration is
     * ignored.
     */
    public void addConnectionStatusListener(ConnectStatusListener listener) {
        if (connectionListeners == null) {
            connectionListeners = new WeakHashMap<>();
        }
        synchronized (connectionLock) {
            if (!connectionListeners.containsKey(listener)) {
                connectionListeners.put(listener, 0);
            }
        }
    }

    public void removeConnectionStatusListener(ConnectStatusListener listener) {
        if (connectionListeners == null || listener == null) {
            return;
        }
        synchronized (connectionLock) {
            connectionListeners.remove(listener);
        }
    }

    /**
     * Writes into the "sdvn" preferences with apply(), which saves asynchronously. Changing
     * config_b_inet_auto_block here fires prefsListener and so restarts the tunnel.
     */
    public void saveConfigBoolean(String key, boolean value) {
        if (context == null) {
            throw new IllegalStateException("pls init!!!");
        }
        SharedPreferences sp = getConfigSP(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Search SmartNodes
     */
    public List<Device> getSmartNodeList() {
        // Type codes are the ones getDeviceById assigns by source array: 1 devices, 50 smart
        // nodes, 100 gateways and 200 virtual nodes.
        List<Device> deviceList = new ArrayList<>();
        for (Device device : devices) {
            if (50 == device.getDeviceType()) {
                deviceList.add(device);
            }
        }
        return deviceList;
    }

    /**
     * Search devices
     */
    public List<Device> getDeviceList() {
        List<Device> deviceList = new ArrayList<>();
        for (Device device : devices) {
            if (1 == device.getDeviceType()) {
                deviceList.add(device);
            }
        }
        return deviceList;
    }

    /**
     * Search gateways
     */
    public List<Device> getGateWayList() {
        List<Device> deviceList = new ArrayList<>();
        for (Device device : devices) {
            if (100 == device.getDeviceType()) {
                deviceList.add(device);
            }
        }
        return deviceList;
    }

    /**
     * Search virtual nodes
     */
    public List<Device> getVNodeList() {
        List<Device> list = new ArrayList<>();
        for (Device device : devices) {
            if (200 == device.getDeviceType()) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * Search devices, SmartNodes and virtual nodes
     */
    public List<Device> getDevices() {
        // Leaves out gateways, so refreshSmartNodes never marks a gateway as a current smart node.
        List<Device> deviceList = new ArrayList<>();
        for (Device device : devices) {
            if (1 == device.getDeviceType()
                    || 50 == device.getDeviceType()
                    || 200 == device.getDeviceType()) {
                deviceList.add(device);
            }
        }
        return deviceList;
    }

    /**
     * True when a smart node, or a gateway whose selectable flag is set, has the current snid as
     * its id, ignoring case. Example: snid "ab" with an unselectable gateway "AB" gives false, and
     * the same gateway when selectable gives true.
     */
    public boolean getSmartNodeAlive() {
        boolean globalDltAlive = false;
        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.get(i);
            // find the global dlt
            if ((50 == device.getDeviceType() || 100 == device.getDeviceType())) {
                if (100 == device.getDeviceType()) {
                    if (!device.getSelectable())
                        continue;
                }
                if (50 == device.getDeviceType() &&
                        device.getId().equalsIgnoreCase(baseInfo.getSnid())) {
                    globalDltAlive = true;
                }
                if (100 == device.getDeviceType() &&
                        device.getId().equalsIgnoreCase(baseInfo.getSnid())) {
                    globalDltAlive = true;
                }
            }
        }
        return globalDltAlive;
    }

    public List<Network> getNetworkList() {
        return new ArrayList<Network>(networks);
    }

    /**
     * 登录
     * 返回数据异步回调 {@link ConnectStatusListener}
     *
     * @param account  用户账号
     * @param password 登录密码
     * @param listener 登录监听
     */
    public void login(String account, String password, ResultListener listener) {
        // Every overload funnels into the full login with method 1, an empty third code, and
        // auxiliary mode 0 unless one is given.
        login(account, password, "", false, 0, null, 1, listener, 0);
    }

    public void login(String account, String password, ResultListener listener, long timeout) {
        login(account, password, "", false, 0, null, 1, listener, timeout);
    }

    public void login(String account, String password, boolean hashedPassword, ResultListener listener) {
        login(account, password, "", hashedPassword, 0, null, 1, listener, 0);
    }

    /**
     * 二次验证登录：
     *
     * @param account     用户账号
     * @param password    登录密码
     * @param auxAuthMode 二次验证方式
     * @param listener    登录监听
     */
    public void login(String account, String password, int auxAuthMode,
                      String auxAuthValue, ResultListener listener) {
        login(account, password, "", false, auxAuthMode, auxAuthValue, 1, listener, 0);
    }

    /**
     * 使用三方 code 登录
     *
     * @param thirdCode 三方code
     * @param listener  登录监听 {@link ResultListener}
     */
    public void loginByCode(String thirdCode, ResultListener listener) {
        // The empty account passes doLogin's check because thirdCode is set.
        login("", "", thirdCode, false, 0, null, 4, listener, 0);
    }

    /**
     * 短信登录
     *
     * @param mobile   登录手机号
     * @param smsCode  手机验证码
     * @param listener 登录监听
     */
    public void loginBySms(String mobile, String smsCode, ResultListener listener) {
        // The mobile number travels as account and the SMS code as password, with method 2.
        login(mobile, smsCode, "", false, 0, null, 2, listener, 0);
    }

    /**
     * ticket 登录
     *
     * @param ticket   登录码
     * @param listener 登录监听
     */
    public void loginByTicket(String ticket, ResultListener listener) {
        // The ticket travels in the account field, with method 3.
        login(ticket, "", "", false, 0, null, 3, listener, 0);
    }



    public void cancelLogin() {
        // cancelReq is set before cmd 3 is sent, so a success already on its way disconnects in
        // onLoginSuccess.
        cancelReq = true;
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 3);
            String result = coreIo.invoke(json.toString());
            logD("cmd UC_CANCEL_LOGON  : result " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends cmd 8, then stops the service and sets userDisconnected, which blocks tunnel restarts
     * and VPN starts until the next login. If invoke throws, neither of those steps runs.
     */
    public void disconnect() {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 8);
            String result = coreIo.invoke(json.toString());
            logD("cmd " + "disconnect :" + result);
            stopConnectionService();
            userDisconnected = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Message 0 asks the service to stop. The result is false when there is no service Handler to
     * receive it.
     */
    public boolean stopConnectionService() {
        if (serviceHandler != null) {
            serviceHandler.sendEmptyMessage(0);
            return true;
        }
        return false;
    }

    public boolean switchRemoteMaint(String ip, boolean enable) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 20);
            json.put("ip", ip);
            // rt_type is 1 to enable and 0 to disable. Only result 0 counts as success.
            json.put("rt_type", enable ? 1 : 0);
            String result = coreIo.invoke(json.toString());
            JSONObject aspRes = (JSONObject) new JSONTokener(result).nextValue();

            if (aspRes.getInt("result") == 0)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Observers are kept in an ArrayList under observerLock, and an observer already present is
     * not added twice.
     */
    public void subscribe(EventObserver observer) {
        if (observer == null) {
            throw new IllegalArgumentException(
                    "The method subscribe() parameter: 'observer' cannot be null.");
        }
        synchronized (observerLock) {
            if (!eventObservers.contains(observer)) {
                eventObservers.add(observer);
            }
        }
    }

    public int setOptionAlgoLevel(int level) {
        // Works only when bit 0 of the VIP feature mask is set and options are loaded, and returns
        // -1 otherwise. A copy is sent, so baseInfo changes only through setOption's per-field
        // result.
        if (isGlobalDltEnable()) {
            BaseInfo.Option opt = getBaseInfo().mOption;
            if (opt != null) {
                opt = opt.copy();
                opt.algo_level = level;
                return setOption(opt).getAlgo_level();
            } else {
                return -1;
            }
        }
        return -1;
    }

    public void switchNetwork(String networkId, ResultListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException(
                    "The method switchNetwork() parameter: 'listener' cannot be null.");
        }
        logD("try switch network ");
        // Switching to the current network sends an empty id. The outcome arrives later as event
        // 3, where switchListener.onError gets the core's code, 0 on success, after base info and
        // networks were refreshed.
        if (networkId.equalsIgnoreCase(baseInfo.getNetid()))
            networkId = "";

        switchListener = listener;
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 7);
            json.put("id", networkId);
            String result = coreIo.invoke(json.toString());
            logD("revoke switch network: " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends cmd 15 and reloads base info only when the result is 0. Any failure returns false
     * without a reload.
     */
    public boolean removeUser(String account) {
        boolean result = false;
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 15);
            json.put("acc", account);
            String rm_result = coreIo.invoke(json.toString());
            logD(rm_result);
            json = (JSONObject) new JSONTokener(rm_result).nextValue();
            result = json.getInt("result") == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result == false)
            return false;

        refreshBaseInfo();
        return true;
    }

    /**
     * Returns the core's result for cmd 21, or CE_JSON_EXCEPTION when the call or the parse fails.
     */
    public int deviceUpgrade(String ip) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 21);
            json.put("ip", ip);
            String result = coreIo.invoke(json.toString());
            logD("cmd:21 " + result);
            JSONObject resultJson = (JSONObject) new JSONTokener(result).nextValue();
            return resultJson.getInt("result");
        } catch (Exception e) {
            e.printStackTrace();
            return Constants.CE_JSON_EXCEPTION;
        }
    }


    public void setLoginAsHost(String loginAsHost) {
        this.loginAsHost = loginAsHost;
    }

    /**
     * Parses cmd 2 with JsonParser and copies a non-empty AS host into config. On failure the
     * previous baseInfo stays, or a new empty BaseInfo is put in its place when there is none.
     */
    public void refreshBaseInfo() {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 2);
            String getResult = coreIo.invoke(json.toString());
            logD(getResult);

            baseInfo = deviceParser.parseBaseInfo(getResult);
            String asHost = baseInfo.getASHost();
            if (!isEmptyText(asHost) && config != null) {
                config.setBaseHost(asHost);
            }

            logD(getResult);
        } catch (Exception e) {
            e.printStackTrace();
            if (baseInfo == null)
                baseInfo = new BaseInfo();
        }
    }

    /**
     * Removing an observer that was never subscribed, or null, does nothing.
     */
    public void unsubscribe(EventObserver observer) {
        if (observer == null) {
            return;
        }
        synchronized (observerLock) {
            if (eventObservers.contains(observer)) {
                eventObservers.remove(observer);
            }
        }
    }

    private boolean isEmptyText(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public void login(String account, String password, String thirdCode, boolean hashedPassword,
                      int auxAuthMode, String auxAuthValue, int method, ResultListener listener, long timeout) {
        // Runs doLogin on the caller's thread. The login result arrives later through the listener
        // and the status events.
        doLogin(account, password, thirdCode, hashedPassword, auxAuthMode, auxAuthValue, method, listener);
    }

    /**
     * Recreates coreIo if it has been nulled. Errors yield an empty string, which the reader
     * thread skips.
     */
    private String readEvents(int timeout) {
        String info = "";
        try {
            if (coreIo == null) {
                coreIo = new CoreIo();
            }
            info = coreIo.readEvents(timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    private String readLogs(int timeout) {
        String info = "";
        try {
            info = coreIo.readLogs(timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * networkAvailable and wifiNetwork are updated before pushNetworkInfo runs. The push happens
     * only when the network name changes, so rejoining the same Wi-Fi sends nothing.
     */
    private NetworkBroadcastReceiver.NetworkChangeListener networkChangeListener = new NetworkBroadcastReceiver.NetworkChangeListener() {
        @Override
        public void onNetworkChanged(BroadcastReceiver receiver, boolean connected, boolean isWifi, String WIFIName) {
            // network switch
            if (networkAvailable != connected) {
                // 网络可用状态
                networkAvailable = connected;
            }
            wifiNetwork = isWifi;
            // networkName tweak
            if (!networkName.equals(WIFIName)) {
                networkName = WIFIName;
                logE("update current network name: " + WIFIName);
                pushNetworkInfo();
            }
        }
    };

    //******************** network status en. ************************

    private void stopNetworkStateReceiver() {
        // Needs both the receiver and a context. Without init neither exists, and the call does
        // nothing.
        if (networkReceiver != null && context != null) {
            networkReceiver.removeListener(networkChangeListener);
            networkReceiver.unregister(context);
        }
    }

    /**
     * Teardown. initialized goes false first so both event threads stop taking events, and the
     * interrupt below ends them. Listeners are told of the disconnect before the core disconnects.
     * removeCallbacksAndMessages also drops the ticker, which init starts again, and any delayed
     * retries, and config is written back before the receivers go.
     */
    public void destroy() {
        // reset status
        this.initialized = false;
        onTunnelDisconnected();
        // stop thread
        stopBackgroundThread();
        // 主动调用断开vpn
        disconnect();
        // Message 1 still goes out if a service Handler is registered at this point.
        triggerReconnect();

        if (context != null) {
            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(activityCallbacks);
            SharedPreferences sp = getConfigSP(context);
            sp.unregisterOnSharedPreferenceChangeListener(prefsListener);
            config.commit(context);
        }
        // 释放网络监听
        stopNetworkStateReceiver();
        // kill connection service
        stopConnectionService();
        mainHandler.removeCallbacksAndMessages(null);
        if (eventReadThread != null && eventReadThread.isAlive()) {
            eventReadThread.interrupt();
            eventReadThread = null;
        }

        if (eventDispatchThread != null && eventDispatchThread.isAlive()) {
            eventDispatchThread.interrupt();
            eventDispatchThread = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (networkCallback != null) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null)
                    cm.unregisterNetworkCallback(networkCallback);
            }
        }
    }

    public void logE(String message) {
        logE(LOG_TAG, message);
    }

    /**
     * Every level and tag goes to the same logCallback, and the tag is dropped. With no callback
     * set, nothing is logged.
     */
    public void logE(String logTag, String message) {
        if (logCallback != null) {
            logCallback.log(message);
        }
    }

    public void logW(String message) {
        logW(LOG_TAG, message);
    }

    public void logW(String logTag, String message) {
        if (logCallback != null) {
            logCallback.log(message);
        }
    }

    public void logD(String message) {
        logD(LOG_TAG, message);

    }

    public void logD(String logTag, String message) {
        if (logCallback != null) {
            logCallback.log(message);
        }
    }

    public void logI(String message) {
        logI(LOG_TAG, message);
    }

    public void logI(String logTag, String message) {
        if (logCallback != null) {
            logCallback.log(message);
        }
    }

    /**
     * Combines the revoke flag with a live VPN check, so another VPN on the device also counts as
     * revoked.
     */
    public boolean isRevoked() {
        return revokeTunnel || hasVpnNetwork();
    }

    VpnInformation buildVpnInformation() {
        if (baseInfo != null && baseInfo.getStatus() == 3) {
            BaseInfo base = getBaseInfo();
            VpnInformation info = new VpnInformation();
            if (base.getVip().equals("0.0.0.0")) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (realtimeInfo != null && realtimeInfo.getCurrentStatus() == 3) {
                            restartTunnel();
                        }
                    }
                }, 500);
            } else {
                info.setVip(base.getVip());
                info.setRoutes(buildRoutes());
                info.setProtectSocks(protectSocks);
                info.setGatewayVip(base.mGateway.vip);
                info.setAddDns(config.isAddDNS());
                info.setSession(appName);
                info.setVmask(CommonUtils.calcPrefixLengthByNetMask(base.getVmask()));
                BaseInfo.Tunnel tunnel = base.mTunnel;
                // The MTU falls back to 1380 when the tunnel block is missing or reports 0.
                info.setMtu(tunnel != null && tunnel.mtu != 0 ? tunnel.mtu : 1380);
                info.setNetBlock(config.isNetBlock());
                logD(info.toString());
                return info;
            }
        }
        return null;
    }

    /**
     * Sets the core's level first, then lets manageLogThreads start or stop the log threads to
     * match config's level.
     */
    void setLogLevel(int level) {
        try {
            coreIo.setLogLevel(level);
            manageLogThreads();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class InstanceHolder {
        private static final CMAPI instance = new CMAPI();
    }

    /**
     * cmapi event observer
     * 1  连接状态变化
     * 2  设备状态变化
     * 3  切换网络结果
     * 5  网络列表更新
     * 7  路由变化
     * 8  扫码登录申请
     * 11 AS 推送消息
     */
    private class EventDispatchThread extends Thread {
        CountDownLatch mCountDown = new CountDownLatch(0);

        public EventDispatchThread() {
            super("SDVN_EVENT_HANDLE");
        }

        @Override
        public void run() {
            // Idles in 10 ms sleeps while not initialized, then blocks on eventQueue. Refreshes
            // run on this thread, while listener and observer callbacks are posted to mainHandler.
            while (true) {
                try {
                    if (!initialized) {
                        Thread.sleep(10);
                        continue;
                    }
                    JSONObject json = eventQueue.take();
                    final JSONObject message = json.has("message") ? json.getJSONObject("message") : null;
                    int event_type = json.getInt("event");
                    switch (event_type) {
                        // connect status
                        case 1:
                            if (message != null && message.has("to") && message.has("from")) {

                                final int prevStatus = message.getInt("from");
                                final int currStatus = message.getInt("to");
                                // A missing dr counts as reason 0.
                                final int disconnectReason = (message.has("dr") ? message.getInt("dr") : 0);

                                try {
                                    mCountDown.await();
                                } catch (Exception e) {
                                    logE(LOG_TAG, e.getMessage());
                                }

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (message.has("dr")) {
                                            if (!cancelReq && baseInfo != null) {
                                                // A reason is recorded only when no cancel is
                                                // pending. Reason 3 counts one more reconnect, which
                                                // doLogin caps and updateRealtimeStatus zeroes.
                                                baseInfo.setDisconnectReason(disconnectReason);
                                            }
                                            if (disconnectReason == 3) {
                                                reconnectCount++;
                                            }
                                        } else if (baseInfo != null) {
                                            baseInfo.setDisconnectReason(0);
                                        }
                                        if (realtimeInfo == null) {
                                            realtimeInfo = new RealtimeInfo();
                                        }
                                        // 状态 1 -> 4 时保持状态 1
                                        if (prevStatus == 1 && currStatus == 4) {
                                            // Example: from 1 to 4 sets connectStatus to 1, yet
                                            // the switch still runs case 4. prevStatus 1 then
                                            // skips onTunnelDisconnected, and the 3-second check
                                            // sees 1, not 4, so no message is sent.
                                            realtimeInfo.currentStatus = 1;
                                            connectStatus = 1;
                                        } else {
                                            realtimeInfo.currentStatus = currStatus;
                                            connectStatus = currStatus;
                                        }
                                        if (baseInfo != null && baseInfo.mInformation != null) {
                                            baseInfo.mInformation.status = connectStatus;
                                        }
                                        // Leaving status 3 without net block sends message 1 to
                                        // the service Handler, if any. Under net block, cases 8
                                        // and 9 restart the tunnel instead.
                                        if (prevStatus == 3 && !config.isNetBlock()) {
                                            triggerReconnect();
                                        }
                                        switch (currStatus) {
                                            case 2:
                                                notifyConnecting();
                                                // A fall from 3 back to 2 while in the background,
                                                // with no service Handler and background reconnect
                                                // off, cancels the login instead of waiting.
                                                if (prevStatus == 3 && !isApplicationInForeground() && serviceHandler == null
                                                        && !config.isBackgroundReconnect()) {
                                                    cancelLogin();
                                                }
                                                break;
                                            case 3:
                                                onLoginSuccess();
                                                break;
                                            case 4:
                                                retryCount = 0;
                                                // A failed login, 2 to 4, hands the disconnect
                                                // reason to the login listener as its error and
                                                // clears the listener.
                                                if (prevStatus == 2 && loginListener != null) {
                                                    loginListener.onError(disconnectReason);
                                                    loginListener = null;
                                                }
                                                // From 0 or 1 no session existed, so no disconnect
                                                // is reported.
                                                if (prevStatus != 0 && prevStatus != 1) {
                                                    onTunnelDisconnected();
                                                }
                                                // Three seconds later, if the status is still 4
                                                // after a user disconnect, message 1 goes to any
                                                // remaining service Handler.
                                                mainHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (connectStatus == 4 && userDisconnected) {
                                                            triggerReconnect();
                                                        }
                                                    }
                                                }, 3 * 1000);
                                                break;
                                            case 5:
                                                notifyAuthenticated();
                                                break;
                                            case 8:
                                                // Clears netBlockPending so route changes no longer
                                                // start the service, and under net block restarts
                                                // the tunnel before listeners hear of the state.
                                                netBlockPending = false;
                                                if (config.isNetBlock()) {
                                                    restartTunnel();
                                                    logI("restartTunnel by cs-disconnecting");
                                                }
                                                notifyDisconnecting();
                                                break;
                                            case 9:
                                                netBlockPending = false;
                                                if (config.isNetBlock()) {
                                                    restartTunnel();
                                                    logI("restartTunnel by wait-reconnecting");
                                                }
                                                if (prevStatus == 8 && !isApplicationInForeground() && serviceHandler == null && !config.isBackgroundReconnect()) {
                                                    cancelLogin();
                                                }
                                                // Status 9 sends network info again, so the core
                                                // gets the current DNS, gateway and mask while
                                                // waiting to reconnect.
                                                pushNetworkInfo();
                                                notifyConnecting();
                                                break;
                                            default:
                                                break;
                                        }
                                        mCountDown.countDown();
                                    }
                                });
                            }
                            break;
                        case 2:
                            if (message != null) {
                                logD("onDeviceStatusChange " + message.toString());
                                // A parse failure leaves the Device partly filled. An entry
                                // without an id still reaches onDeviceStatusChange below but never
                                // changes the list.
                                final Device device = new Device();
                                try {
                                    parseDevice(message, device);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (!isEmptyText(device.getId())) {
                                    final String status = device.getStatus();
                                    boolean found = false;
                                    // The CopyOnWriteArrayList iterator walks a snapshot, so
                                    // removing inside the loop does not throw. break stops at the
                                    // first match.
                                    for (Device dev : devices) {
                                        if (Objects.equals(dev.getId(), device.getId())) {
                                            if ("offline".equalsIgnoreCase(status)) {
                                                logD("devices offline: remove ");
                                                devices.remove(dev);
                                            } else {
                                                dev.refreshData(device);
                                            }
                                            found = true;
                                            break;
                                        }
                                    }
                                    // A device is added only when it is online, not yet listed,
                                    // and the feature bit with value 8 is clear.
                                    if ("online".equalsIgnoreCase(status) && !found && (device.getFeature() & 8) == 0) {
                                        // plug in
                                        logD("devices online: add ");
                                        devices.add(device);
                                    }
                                    // dev and snode changed
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            synchronized (observerLock) {
                                                // With useGatewayAsSn, the gateway becomes the smart
                                                // node whenever the current snid differs from the
                                                // gateway id. That call runs on the main thread
                                                // under observerLock.
                                                if (config.isUseGatewayAsSn()) {
                                                    final String snid = getBaseInfo().getSnid();
                                                    final String gatewayId = getBaseInfo().getGatewayId();
                                                    if (!Objects.equals(snid, gatewayId)) {
                                                        CMAPI.getInstance().selectSmartNode(gatewayId);
                                                    }
                                                }
                                                for (EventObserver observer : eventObservers.toArray(new EventObserver[0])) {
                                                    if (observer != null) {
                                                        observer.onDeviceChanged();
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (observerLock) {
                                            for (EventObserver observer : eventObservers.toArray(new EventObserver[0])) {
                                                if (observer != null) {
                                                    observer.onDeviceStatusChange(device);
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                            break;
                        case 3:
                            if (message != null) {
                                // errcode starts at 1, so a message without a result reports 1. A
                                // JSON error reports CE_JSON_EXCEPTION.
                                int errcode = 1;
                                try {
                                    if (message.has("result")) {
                                        errcode = message.getInt("result");
                                        if (errcode == 0) {
                                            // Refreshes on this thread before the listener hears
                                            // of success, so the network list is current when
                                            // onError(0) arrives.
                                            refreshBaseInfo();
                                            refreshNetworks();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    errcode = Constants.CE_JSON_EXCEPTION;
                                }
                                final int error = errcode;
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (switchListener != null) {
                                            switchListener.onError(error);
                                        }
                                    }
                                });
                            }
                            break;
                        case 5:
                            refreshNetworks();
                            break;
                        case 7:
                            logI("startVpnService by route changed");
                            // Route changes start or restart the VPN service only without net
                            // block, or under net block once onLoginSuccess has set
                            // netBlockPending.
                            if (!config.isNetBlock() || netBlockPending) {
                                startVpnService();
                            }
                            break;
                        case 8: {
                            if (message != null) {
                                // A non-zero as_errno is stored in CmgLoginQrTokenManager.
                                // apply_data is parsed with Gson and added on the main thread only
                                // when it carries a reqid.
                                if (message.has("as_errno")) {
                                    int as_errno = message.getInt("as_errno");
                                    if (as_errno != 0) {
                                        CmgLoginQrTokenManager.getInstance().setAsErrno(as_errno);
                                    }
                                }

                                if (message.has("apply_data")) {
                                    String apply_data = message.getString("apply_data");
                                    Gson gson = new Gson();
                                    PCLoginTokenBean bean = gson.fromJson(apply_data, PCLoginTokenBean.class);
                                    if (!TextUtils.isEmpty(bean.reqid)) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                CmgLoginQrTokenManager.getInstance().addTokenData(bean);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                        break;
                        // as notify
                        case 11:
                            // Only posted when a listener map exists. Keys are copied under
                            // asNotifyLock before any listener is called.
                            if (message != null && message.has("facmessage")) {
                                final String asMsg = message.getString("facmessage");
                                // notify
                                if (asNotifyListeners != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Set<ASNotifyListener> listeners = null;
                                            synchronized (asNotifyLock) {
                                                listeners = new HashSet<>(asNotifyListeners.keySet());
                                            }
                                            for (ASNotifyListener listener : listeners) {
                                                listener.asNotify(asMsg);
                                            }
                                        }
                                    });
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (InterruptedException e) {
                    // destroy() interrupts the thread to end it
                    return;
                } catch (Exception e) {
                    // Other errors, malformed events among them, are logged, and the loop goes on
                    // to the next event.
                    logE("e " + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    private class EventReaderThread extends Thread {
        public EventReaderThread() {
            super("SDVN_EVENT_READ");
        }

        /**
         * Parses each non-empty read as a JSON object and queues only objects that have an "event"
         * key. A read that is not an object throws ClassCastException, which is logged and
         * skipped.
         */
        public void run() {
            while (true) {
                try {
                    if (!initialized) {
                        Thread.sleep(10);
                        continue;
                    }
                    String result = readEvents(-1);
                    if (TextUtils.isEmpty(result))
                        continue;

                    logD("result >>> " + result);

                    JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
                    if (json.has("event"))
                        eventQueue.put(json);
                } catch (InterruptedException e) {
                    // destroy() interrupts the thread to end it
                    return;
                } catch (Exception e) {
                    logE("e " + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isConnected() {
        // Status 3 from the last event 1. doLogin refuses a new login in this state.
        return connectStatus == 3;
    }

    /**
     * 连接断开：状态 4 或小于 2
     */
    public boolean isDisconnected() {
        return connectStatus == 4 || connectStatus < 2;
    }

    public boolean isEstablished() {
        // Handler message 2 sets 200, message 1 reverts it to connectStatus, and each status event
        // overwrites it.
        return realtimeInfo != null && realtimeInfo.currentStatus == 200;
    }

    public boolean isGlobalDlt() {
        return getBaseInfo().getDlt();
    }

    public boolean isGlobalDltEnable() {
        // Tests bit 0 of the VIP feature mask. Example: a mask of 5 enables it and 4 does not.
        return (getBaseInfo().getVipFeature() & 0x01) > 0;
    }

    /**
     * Sends all three options. The reply gives a code per field, and only fields with code 0 are
     * copied into baseInfo.mOption. Example: dlt 0, algo_level 1 and autologin 0 update dlt and
     * autologin but leave algo_level. On failure the default OptionResult is returned.
     */
    public BaseInfo.OptionResult setOption(BaseInfo.Option option) {
        BaseInfo.OptionResult retret = new BaseInfo.OptionResult();
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 9);

            json.put("autologin", option.autologin);
            json.put("dlt", option.dlt);
            json.put("algo_level", option.algo_level);
            String result = coreIo.invoke(json.toString());
            json = (JSONObject) new JSONTokener(result).nextValue();

            retret.setAlgo_level(json.getInt("algo_level"));
            retret.setDlt(json.getInt("dlt"));
            retret.setAutologin(json.getInt("autologin"));

            if (retret.getDlt() == 0)
                baseInfo.mOption.dlt = option.dlt;
            if (retret.getAlgo_level() == 0)
                baseInfo.mOption.algo_level = option.algo_level;
            if (retret.getAutologin() == 0)
                baseInfo.mOption.autologin = option.autologin;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retret;
    }

    public int setGlobalDlt(boolean enable) {
        // Same gate and copy as setOptionAlgoLevel. The return value is the dlt code from the
        // reply, or -1 when the feature is off.
        if (isGlobalDltEnable()) {
            BaseInfo.Option opt = getBaseInfo().mOption;
            if (opt != null) {
                opt = opt.copy();
                opt.dlt = enable;
                return setOption(opt).getDlt();
            } else {
                return -1;
            }
        }
        return -1;
    }

    /**
     * The reply is ignored. A null items array throws inside the try, so nothing is sent.
     */
    public void setPacOptionEnable(boolean enable, String file, boolean negation, String[] items) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 26);

            JSONObject jOption = new JSONObject();

            jOption.put("enable", enable);
            jOption.put("file", file);
            jOption.put("negation", negation);
            json.put("options", jOption);

            JSONArray jArr = new JSONArray();
            for (String item : items) {
                jArr.put(item);
            }
            json.put("items", jArr);

            coreIo.invoke(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null on a non-zero result or any error. A network_status block must carry all nine
     * fields, or the whole call returns null.
     */
    public LocalDeviceStatus getLocalDeviceStatus(String ip) {
        LocalDeviceStatus status = new LocalDeviceStatus();
        // 请求 本地设备 状态
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 17);
            json.put("ip", ip);
            String result = coreIo.invoke(json.toString());
            JSONObject objectresult = (JSONObject) new JSONTokener(result).nextValue();
            if (objectresult.getInt("result") != 0)
                return null;

            if (objectresult.has("data") && !objectresult.isNull("data")) {
                JSONObject statusObject = objectresult.getJSONObject("data");
                if (statusObject.has("duration"))
                    status.setDuration(statusObject.getString("duration"));
                if (statusObject.has("remote_maint"))
                    status.setRemoteMaint(statusObject.getBoolean("remote_maint"));
                if (statusObject.has("network_status") && !statusObject.isNull("network_status")) {
                    JSONObject network_status = statusObject.getJSONObject("network_status");
                    status.setRxBytes(network_status.getString("rx_bytes"));
                    status.setRxSpeed(network_status.getString("rx_speed"));
                    status.setTxBytes(network_status.getString("tx_bytes"));
                    status.setTxSpeed(network_status.getString("tx_speed"));
                    status.setDltRxBytes(network_status.getString("dlt_rx_bytes"));
                    status.setDltRxSpeed(network_status.getString("dlt_rx_speed"));
                    status.setDltTxBytes(network_status.getString("dlt_tx_bytes"));
                    status.setDltTxSpeed(network_status.getString("dlt_tx_speed"));
                    String latency = network_status.getString("latency");
                    status.setLatency(latency);
                }
                if (statusObject.has("new_version"))
                    status.setNew_version(statusObject.getString("new_version"));
                if (statusObject.has("status"))
                    status.setStatus(statusObject.getInt("status"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return status;
    }

    public void refreshDevices() {
        // Null id and null dev select the full-reload mode of getDeviceById.
        getDeviceById(null, null);
    }


    /**
     * update device && smartnode info
     * @param id
     * @param dev
     */
    public void getDeviceById(String id, Device dev) {
        try {

            JSONObject json = new JSONObject();
            json.put("cmd", 6);
            if (!isEmptyText(id)) {
                json.put("id", id);
            }

            String result = coreIo.invoke(json.toString());
            logD("device_info :>> " + result);
            JSONObject deviceResult = (JSONObject) new JSONTokener(result).nextValue();

            List<Device> localDevices = new ArrayList<Device>();
            List<Device> smartNodes = new ArrayList<>();
            if (deviceResult.has("devices") && !deviceResult.isNull("devices")) {
                JSONArray devices = deviceResult.getJSONArray("devices");
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject jOb = devices.getJSONObject(i);
                    if (id != null && dev != null) {
                        // 说明是搜索单个设备
                        parseDevice(jOb, dev);
                    } else if (id == null && dev == null) {
                        Device device = new Device();
                        parseDevice(jOb, device);
                        device.setDeviceType(1);
                        // Duplicates across the four arrays are dropped as far as Device.equals
                        // treats them as equal, keeping the first entry and its type tag.
                        if (!localDevices.contains(device)) {
                            localDevices.add(device);
                        }
                    }
                }
            }

            if (deviceResult.has("smartnodes") && !deviceResult.isNull("smartnodes")) {
                JSONArray smartnodes = deviceResult.getJSONArray("smartnodes");
                for (int i = 0; i < smartnodes.length(); i++) {
                    JSONObject jOb = smartnodes.getJSONObject(i);
                    if (id != null && dev != null) {
                        // 说明是搜索单个设备
                        parseDevice(jOb, dev);
                    } else if (id == null && dev == null) {
                        Device device = new Device();
                        parseDevice(jOb, device);
                        device.setDeviceType(50);
                        // Selected smart nodes are also collected for realtimeInfo's current smart
                        // node list.
                        if (baseInfo.hadSelectedSn(device.getId())) {
                            smartNodes.add(device);
                        }
                        if (!localDevices.contains(device)) {
                            localDevices.add(device);
                        }
                    }
                }
            }

            if (deviceResult.has("gateways") && !deviceResult.isNull("gateways")) {
                JSONArray gateways = deviceResult.getJSONArray("gateways");
                for (int i = 0; i < gateways.length(); i++) {
                    JSONObject jOb = gateways.getJSONObject(i);
                    if (id != null && dev != null) {
                        // 说明是搜索单个设备
                        parseDevice(jOb, dev);
                    } else if (id == null && dev == null) {
                        Device device = new Device();
                        parseDevice(jOb, device);
                        device.setDeviceType(100);
                        if (!localDevices.contains(device)) {
                            localDevices.add(device);
                        }
                    }
                }
            }

            if (deviceResult.has("vnodes") && !deviceResult.isNull("vnodes")) {
                JSONArray vnodes = deviceResult.getJSONArray("vnodes");
                Log.e("????","vnodes: "+vnodes.toString());
                for (int i = 0; i < vnodes.length(); i++) {
                    JSONObject jOb = vnodes.getJSONObject(i);
                    if (id != null && dev != null) {
                        // 说明是搜索单个设备
                        parseDevice(jOb, dev);
                    } else if (id == null && dev == null) {
                        Device device = new Device();
                        parseDevice(jOb, device);
                        device.setDeviceType(200);
                        if (!localDevices.contains(device)) {
                            localDevices.add(device);
                        }
                    }
                }
            }
            // Only the full reload replaces devices and notifies observers. A single lookup only
            // fills dev.
            if (id == null && dev == null) {
                realtimeInfo.setCurrentSmartNode(smartNodes);
                devices.clear();
                devices.addAll(localDevices);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (observerLock) {
                            /**
                             * Use Gateway as the smart node and automatically switch the default link
                             */
                            if (config.isUseGatewayAsSn()) {
                                final String snid = getBaseInfo().getSnid();
                                final String gatewayId = getBaseInfo().getGatewayId();
                                if (!Objects.equals(snid, gatewayId)) {
                                    CMAPI.getInstance().selectSmartNode(gatewayId);
                                }
                            }
                            for (EventObserver observer : eventObservers.toArray(new EventObserver[0])) {
                                if (observer != null) {
                                    observer.onDeviceChanged();
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            logE("SNTest 3.refreshDevices:" + e.toString());
        }
    }

    /**
     * Select or delete the smart node or virtual gateway instance
     *
     * @param id {@link Device#getId()}
     * @return If the modification is successful, it returns true.
     */
    public boolean selectSmartNode(String id) {
        // On result 0 the id is stored as baseInfo's snid and the smart node list is rebuilt. -1
        // remains when the call fails before a result is read.
        int errcode = -1;
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 12);
            json.put("id", id);
            String result = coreIo.invoke(json.toString());
            JSONObject jResult = (JSONObject) new JSONTokener(result).nextValue();
            errcode = jResult.getInt("result");
            if (errcode == 0) {
                logD("Tunnel selectSmartNode!!!");
                baseInfo.mInformation.snid = id;
                refreshSmartNodes();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errcode == 0;
    }

    private final static String LOG_TAG = "{SDVN} CMAPI";

    /**
     * One private preferences file named "sdvn" holds both the saveConfigBoolean values and the
     * net block flag that init reads.
     */
    public SharedPreferences getConfigSP(@NonNull Context context) {
        return context.getSharedPreferences("sdvn", Context.MODE_PRIVATE);
    }
}
