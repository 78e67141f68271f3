/*
 * Runs the VPN tunnel as an Android VpnService. It builds a tun interface from a VpnInformation
 * that CMAPI supplies, hands the raw descriptor to CMAPI, and reports each outcome by posting
 * numbered empty messages to CMAPI's main handler. On creation the service goes foreground and
 * passes its own handler to the main handler, which can then send close (1), rebuild (4) or
 * close-and-stop (0). tunInterface, currentConfig and the wake and Wi-Fi locks are shared state. A
 * successful establish sets them, closeTunnel and releaseLocks clear them, and updateNotification
 * stops the service once both the tunnel and the wake lock are gone.
 */
package net.valnerel.cmapi;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.util.List;
import java.util.Objects;

import net.valnerel.cmapi.util.CommonUtils;
import net.valnerel.cmapi.util.LogUtils;
import net.valnerel.cmapi.util.RomUtils;

public class ConnectionService extends VpnService {
    /**
     * Log tag; it also names the wake lock and the Wi-Fi lock.
     */
    private final String tag = "{SDVN} CMAPI " + ConnectionService.class.getSimpleName();

    /**
     * Null whenever no tunnel is open. onStartCommand tests it to decide whether to build a
     * tunnel, and updateNotification tests it to decide whether to stop.
     */
    private ParcelFileDescriptor tunInterface = null;

    /**
     * Configuration of the last successful establish. It is null after a net-block-only tunnel, so
     * a later rebuild request that carries a real configuration always differs from it.
     */
    private VpnInformation currentConfig;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Last virtual IP taken from a configuration; a net-block-only tunnel reuses it as its
     * single-host address.
     */
    private String localAddress;

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    LogUtils.i(tag, "HC_CLOSE_TUN .");
                    closeTunnel();
                    break;
                case 4:
                    // Rebuild the tunnel only when the configuration has changed
                    VpnInformation vpnConfig = CMAPI.getInstance().buildVpnInformation();
                    // Compared with VpnInformation.equals, so an unchanged configuration leaves
                    // the running tunnel alone. This path skips closeTunnel, so the locks and the
                    // foreground notification stay and no message 1 is posted.
                    if (!Objects.equals(currentConfig, vpnConfig)) {
                        if (tunInterface != null) {
                            try {
                                tunInterface.close();
                                tunInterface = null;
                                LogUtils.i(tag, "Tun closed.");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        establishTunnel(vpnConfig);
                    }
                    break;
                case 0:
                    // closeTunnel also posts message 1 to the main handler before the service
                    // stops.
                    closeTunnel();
                    stopSelf();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Recreates the wake lock on each call, but re-acquires it (for one hour) only when the
     * previous lock was held. On the first call the field is null, so the new wake lock stays
     * unacquired. The Wi-Fi lock, by contrast, is replaced and acquired every time, with no
     * timeout.
     */
    private void acquireLocks() {
        boolean enableStage;
        if (wakeLock != null) {
            enableStage = wakeLock.isHeld();
            if (enableStage) {
                wakeLock.release();
            }
            wakeLock = null;
        } else {
            enableStage = false;
        }
        final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, tag);
            // Not reference counted, so one release frees it no matter how often acquire ran.
            wakeLock.setReferenceCounted(false);
            if (enableStage) {
                wakeLock.acquire(60 * 60 * 1000L /*1 hour*/);
            }
        }
        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager != null) {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, tag);
            wifiLock.acquire();
        }
    }


    /**
     * The config may supply its own builder under "notification_builder"; only the default builder
     * gets the app icon and title filled in here. The channel id is set on whichever builder is
     * used, so it matches the channel made in startForegroundNotification.
     */
    private Notification buildNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this, "SDVN_service_channel");
        final NotificationCompat.Builder builder1 = CMAPI.getInstance()
                .getConfig().get("notification_builder", builder);
        if (builder1 == builder) {
            builder.setSmallIcon(getApplicationInfo().icon);
            builder.setContentTitle(getString(R.string.tunnel_established));
        }
        builder1.setChannelId("SDVN_service_channel");
        return builder1.build();
    }

    /**
     * Releases and clears both locks. Any exception is printed and swallowed, so callers such as
     * closeTunnel and onDestroy carry on.
     */
    private void releaseLocks() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
            if (wifiLock != null) {
                wifiLock.release();
                wifiLock = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startForegroundNotification() {
        // Notification channels exist from API 26, and the channel must exist before the
        // foreground notification that names it. Creating an existing channel again does not
        // duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "SDVN_service_channel",
                    "SDVN foreground service",
                    NotificationManager.IMPORTANCE_LOW);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        // updateNotification and stopForegroundNotification use this same notification id.
        startForeground(1808091010, buildNotification());
        CMAPI.getInstance().logW(tag, "service startForeground.");
    }

    private void stopForegroundNotification() {
        // Acts only on API 26 and 27; on every other level this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(1808091010);
                stopForeground(true);
            }
        }
    }


    /**
     * Closes the tun if it is open, leaves the foreground and releases the locks; if any step
     * throws, the service stops itself. Either way the field ends null and message 1 goes to the
     * main handler, even when no tunnel was open.
     */
    public void closeTunnel() {
        try {
            if (tunInterface != null) {
                tunInterface.close();
                tunInterface = null;
                CMAPI.getInstance().logW(tag, "close tunnel.");
            }
            stopForegroundNotification();
            releaseLocks();
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
        tunInterface = null;
        CMAPI.getInstance().logW(tag, "tunnel closed.");
        CMAPI.getInstance().getMainHandler().sendEmptyMessage(1);
    }

    /**
     * Returns true only when a tun interface was built. Given a VpnInformation, it builds the full
     * tunnel; given none but with net block enabled, it builds a capture-all tunnel. Success posts
     * message 2, and failures past the first check post 3.
     */
    public boolean establishTunnel(VpnInformation vpnInformation) {
        try {
            Builder builder = new Builder();
            // A null configuration without net block returns false here without posting any
            // message.
            if (vpnInformation == null && !CMAPI.getInstance().getConfig().isNetBlock()) {
                return false;//Does not meet the conditions for setting up the Tun
            }
            // Decides at the end whether the descriptor is detached and sent to CMAPI; only the
            // net-block-only branch clears it.
            boolean isProtectSocket = true;
            if (vpnInformation != null) {
                LogUtils.i(tag, vpnInformation.toString());
                builder.addAddress(vpnInformation.getVip(), vpnInformation.getVmask());
                localAddress = vpnInformation.getVip();
                // The gateway's virtual IP becomes the DNS server only when the configuration asks
                // for it.
                if (vpnInformation.isAddDns()) {
                    builder.addDnsServer(vpnInformation.getGatewayVip());
                }
                boolean hasDfRoute = false;
                List<Route> routes = vpnInformation.getRoutes();
                if (routes != null) {
                    for (Route route : routes) {
                        builder.addRoute(route.net, route.mask);
                        if (Objects.equals("0.0.0.0", route.net))
                            hasDfRoute = true;
                    }
                }
                if (!hasDfRoute && vpnInformation.isNetBlock()) {
                    builder.addRoute("0.0.0.0", 0);
                }
                // addDisallowedApplication exists from API 21; the settings app is excluded from
                // the tunnel only when RomUtils.isMIUI is false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !RomUtils.isMIUI()) {
                    builder.addDisallowedApplication("com.android.settings");
                }
                builder.setMtu(vpnInformation.getMtu());
                // protect() sends these sockets through the underlying network, so the gateway,
                // server and listed sockets do not loop back into the tunnel.
                List<Integer> protectSocks = vpnInformation.getProtectSocks();
                if (protectSocks != null) {
                    for (Integer sock : protectSocks) {
                        protect(sock);
                    }
                }
                protect(vpnInformation.getGatewaySocket());
                protect(vpnInformation.getServerSocket());
                builder.setSession(vpnInformation.getSession());
            } else {
                //netblock
                if (CMAPI.getInstance().getConfig().isNetBlock()) {
                    // Reuses the last virtual IP when it is a valid address, otherwise a fixed
                    // private address, as a /32.
                    String ip = localAddress;
                    if (TextUtils.isEmpty(ip) || !CommonUtils.isIPAddress(ip)) {
                        ip = "10.0.0.111";
                    }
                    builder.addAddress(ip, 32);
                    // With a default route and the app's own package excluded, traffic from all
                    // other apps enters this tun, while the app itself keeps using the normal
                    // network.
                    builder.addRoute("0.0.0.0", 0);
                    builder.addDisallowedApplication(getPackageName());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !RomUtils.isMIUI()) {
                        builder.addDisallowedApplication("com.android.settings");
                    }
                    // In this mode the descriptor stays owned by tunInterface and is not sent to
                    // CMAPI.
                    isProtectSocket = false;
                } else {
                    CMAPI.getInstance().logE(tag, "tunnel can not establish. vpnConfig is null");
                    CMAPI.getInstance().getMainHandler().sendEmptyMessage(3);
                    return false;
                }
            }

            try {
                // establish() returns null when the app is not prepared for VPN, and throws on
                // invalid builder parameters.
                tunInterface = builder.establish();
            } catch (Exception e) {
                e.printStackTrace();
                CMAPI.getInstance().logE(tag, "tunnel can not establish." + e.toString());
                CMAPI.getInstance().getMainHandler().sendEmptyMessage(3);
                return false;
            }
            if (tunInterface != null) {
                // Set only on success, so a failed rebuild keeps the older configuration for the
                // next comparison.
                currentConfig = vpnInformation;

                // detachFd passes ownership of the fd to the caller, so closing tunInterface later
                // does not close the fd that CMAPI received. getFd leaves ownership with
                // tunInterface.
                int rawFd = isProtectSocket ? tunInterface.detachFd() : tunInterface.getFd();
                if (isProtectSocket) {
                    CMAPI.getInstance().sendFd(rawFd);
                }

                CMAPI.getInstance().logI(tag, "Tunnel established: " + rawFd);
                CMAPI.getInstance().getMainHandler().sendEmptyMessage(2);
                // Runs before acquireLocks while tunInterface is already set, so
                // updateNotification reposts the notification rather than stopping the service.
                updateNotification();
                acquireLocks();
                return true;
            } else {
                CMAPI.getInstance().logE(tag, "tunnel can not establish. tunInterface is null");
                CMAPI.getInstance().getMainHandler().sendEmptyMessage(3);
                return false;
            }
        } catch (Exception e) {
            CMAPI.getInstance().logE(tag, "Tunnel exception:" + e.toString());
            e.printStackTrace();
            CMAPI.getInstance().getMainHandler().sendEmptyMessage(3);
        }
        return false;
    }

    /**
     * On API 26 and up only, it stops the service when neither a wake lock nor a tunnel exists,
     * and otherwise reposts the foreground notification from a freshly built builder.
     */
    void updateNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (wakeLock == null && tunInterface == null) {
                stopSelf();
            } else {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.notify(1808091010,
                            buildNotification());
                }
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // VpnService returns its binder only for the system's VPN bind action.
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CMAPI.getInstance().logW(tag, "service onCreate.");
        // Goes foreground first; then the handler travels to the main handler as message 1002,
        // carried in obj.
        startForegroundNotification();
        Message msg = CMAPI.getInstance().getMainHandler().obtainMessage();
        msg.obj = handler;
        msg.what = 1002;
        msg.sendToTarget();
    }

    @Override
    public void onDestroy() {
        // Closing the tunnel posts message 1 before message 1003 is posted below.
        closeTunnel();
        super.onDestroy();
        CMAPI.getInstance().getMainHandler().sendEmptyMessage(1003);
        CMAPI.getInstance().logW(tag, "service onDestroy.");
        releaseLocks();
        stopForegroundNotification();
    }


    @Override
    public void onRevoke() {
        // The system calls this when VPN permission is revoked; the tunnel is closed before
        // message 9 is posted.
        closeTunnel();
        CMAPI.getInstance().getMainHandler().sendEmptyMessage(9);
        super.onRevoke();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CMAPI.getInstance().logW(tag, "service onStartCommand.");
        // A sticky restart delivers a null intent, so a restarted service does not rebuild the
        // tunnel by itself, and an open tunnel is never replaced here. A failed establish posts
        // 15, on top of any 3 from establishTunnel.
        if (intent != null && tunInterface == null) {
            if (!establishTunnel(CMAPI.getInstance().buildVpnInformation())) {
                CMAPI.getInstance().getMainHandler().sendEmptyMessage(15);
            }
        }
        return START_STICKY;
    }
}
