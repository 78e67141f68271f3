package com.lenovo.smartpan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.lenovo.smartpan.MyApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.protocal.ConnectStatusListenerPlus;

/**
 * One place where screens hear about the phone's network and the remote-access (CMAPI) link.
 * <p>
 * onChanged(available, wifi) follows connectivity broadcasts and is only sent when availability or
 * the Wi-Fi state (or the Wi-Fi name) differs from the last one seen.
 * onStatusConnection(status, err) follows CMAPI: 0 connecting, 1 connected (login finished, device
 * list loaded), 2 disconnected with the core's reason as err (e.g. 10 terminal limit, 13 forced
 * offline). CMAPI may report one login as connected twice; a repeated 1 within 3 s, without a 0
 * or 2 in between, is not passed on.
 * Listeners are called on the main thread and may remove themselves while being called.
 */
public class NetworkStateManager {
    private static final String TAG = NetworkStateManager.class.getSimpleName();
    public static final int STATUS_CONNECTING = 0;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_DISCONNECTED = 2;

    private static NetworkStateManager INSTANCE;

    private final List<OnNetworkStateChangedListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean receiverRegistered = false;
    private boolean lastAvailable = true;
    private boolean lastWifi = false;
    private String lastExtra = null;
    private int lastStatus = -1;
    private long lastStatusTime = 0;
    /**
     * A second "connected" within this time, with no other status between, belongs to the same
     * login.
     */
    private static final long REPEAT_WINDOW_MS = 3000;

    public interface OnNetworkStateChangedListener {
        void onChanged(boolean available, boolean wifi);

        void onStatusConnection(int status, int err);
    }

    /**
     * CMAPI keeps its listeners in a WeakHashMap, so this field holds the strong reference.
     */
    private final ConnectStatusListenerPlus connectListener = new ConnectStatusListenerPlus() {
        @Override
        public void onAuthenticated() {
        }

        @Override
        public void onConnected() {
            notifyStatus(STATUS_CONNECTED, 0);
        }

        @Override
        public void onConnecting() {
            notifyStatus(STATUS_CONNECTING, 0);
        }

        @Override
        public void onEstablished() {
        }

        @Override
        public void onDisconnecting() {
        }

        @Override
        public void onDisconnected(int reason) {
            notifyStatus(STATUS_DISCONNECTED, reason);
        }
    };

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkNetwork(context);
        }
    };

    private NetworkStateManager() {
        try {
            CMAPI.getInstance().addConnectionStatusListener(connectListener);
        } catch (Throwable e) {
            Log.e(TAG, "cannot listen to CMAPI status", e);
        }
    }

    public static synchronized NetworkStateManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NetworkStateManager();
        }
        return INSTANCE;
    }

    public void addNetworkStateChangedListener(OnNetworkStateChangedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        registerReceiver();
    }

    public void removeNetworkStateChangedListener(OnNetworkStateChangedListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Registered once on the application context. The current state is read first, so the initial
     * (sticky) broadcast does not count as a change.
     */
    private synchronized void registerReceiver() {
        if (receiverRegistered) {
            return;
        }
        Context context = MyApplication.getAppContext();
        if (context == null) {
            return;
        }
        readState(context);
        try {
            context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            receiverRegistered = true;
        } catch (Exception e) {
            Log.e(TAG, "register connectivity receiver failed", e);
        }
    }

    private boolean readState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean available = info != null && info.isConnected();
        boolean wifi = available && info.getType() == ConnectivityManager.TYPE_WIFI;
        String extra = available ? info.getExtraInfo() : null;
        boolean changed = available != lastAvailable || wifi != lastWifi
                || (wifi && extra != null && !extra.equals(lastExtra));
        lastAvailable = available;
        lastWifi = wifi;
        lastExtra = extra;
        return changed;
    }

    private void checkNetwork(Context context) {
        boolean changed;
        synchronized (this) {
            changed = readState(context);
        }
        if (!changed) {
            return;
        }
        final boolean available = lastAvailable;
        final boolean wifi = lastWifi;
        Log.d(TAG, "network changed: available=" + available + ", wifi=" + wifi);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (OnNetworkStateChangedListener listener : listeners) {
                    listener.onChanged(available, wifi);
                }
            }
        });
    }

    private void notifyStatus(final int status, final int err) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.uptimeMillis();
                if (status == STATUS_CONNECTED && lastStatus == STATUS_CONNECTED
                        && now - lastStatusTime < REPEAT_WINDOW_MS) {
                    Log.d(TAG, "repeated connected status dropped");
                    return;
                }
                lastStatus = status;
                lastStatusTime = now;
                Log.d(TAG, "connection status " + status + ", err " + err);
                for (OnNetworkStateChangedListener listener : listeners) {
                    listener.onStatusConnection(status, err);
                }
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
