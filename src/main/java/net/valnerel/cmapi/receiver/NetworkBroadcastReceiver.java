/*
 * Listens for connectivity broadcasts, works out whether a network is connected, whether it is
 * Wi-Fi or Ethernet and an identifying string, and passes these to registered
 * NetworkChangeListener objects. onReceive raises the dispatching flag before calling
 * notifyListeners, which checks and clears it under the object lock, so each broadcast yields at
 * most one dispatch and a direct notifyListeners call with no pending broadcast does nothing.
 * Listeners are called outside the lock, on a snapshot of the list.
 */
package net.valnerel.cmapi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class NetworkBroadcastReceiver extends BroadcastReceiver {
    /**
     * Set by onReceive and consumed by notifyListeners; read and written only under this object's
     * lock.
     */
    private boolean dispatching;
    private ArrayList<NetworkChangeListener> listeners;

    public NetworkBroadcastReceiver() {
        dispatching = false;

        if (listeners == null) {
            listeners = new ArrayList<NetworkChangeListener>();
        }
    }

    /**
     * Returns whatever registerReceiver hands back for the connectivity filter, or null when it
     * has nothing.
     */
    public Intent register(@NonNull Context context) {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        return context.registerReceiver(this, filter);
    }

    protected synchronized void clearDispatching() {
        this.dispatching = false;
    }

    /**
     * This method is used to add an object that implements
     * "NetworkChangeListener" to receive callback events onNetworkChanged()
     *
     * @param listener The object that implements "NetworkChangeListener".
     */
    public synchronized void addListener(NetworkChangeListener listener) {
        // Null is rejected; a listener already present by equals is not added twice.
        if (listener == null) {
            throw new NullPointerException("Can't add a null object!!!");
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notifyListeners(boolean connectivity, boolean wifi,
                                String extraInfo) {
        NetworkChangeListener[] objects = null;
        synchronized (this) {
            if (!isDispatching()) {
                return;
            }

            // The snapshot lets listeners add or remove listeners from inside onNetworkChanged
            // without affecting this round.
            objects = listeners.toArray(new NetworkChangeListener[listeners
                    .size()]);
            clearDispatching();
        }

        // Listeners run in reverse order of registration, most recently added first.
        for (int i = objects.length - 1; i >= 0; --i) {
            objects[i].onNetworkChanged(this, connectivity, wifi, extraInfo);
        }
    }

    public boolean equalObjects(Object obj1, Object obj2) {
        // Null-tolerant equality: two nulls are equal, a null and a non-null are not.
        return (obj1 == obj2) || (obj1 != null && obj1.equals(obj2));
    }

    public void unregister(@NonNull Context context) {
        context.unregisterReceiver(this);
    }

    public synchronized boolean isDispatching() {
        return dispatching;
    }

    /**
     * This method is used to remove the object that implements
     * "NetworkChangeListener" from the list.
     *
     * @param listener The object that implements "NetworkChangeListener".
     */
    public synchronized void removeListener(NetworkChangeListener listener) {
        // Removing a listener that is not registered has no effect.
        listeners.remove(listener);
    }

    protected synchronized void markDispatching() {
        this.dispatching = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (equalObjects(ConnectivityManager.CONNECTIVITY_ACTION, action)) {

            ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mgr == null)
                return;

            NetworkInfo info = mgr.getActiveNetworkInfo();
            // The flag is raised before the network details are gathered so that the
            // notifyListeners call at the end actually dispatches.
            markDispatching();
            boolean connectivity = false;
            boolean wifi = false;
            String extraInfo = "";
            if (info != null && info.isConnected()) {
                connectivity = true;
            }

            // Ethernet counts as wifi here; both need an active connected network, so a
            // disconnected state reports false for both.
            if (connectivity && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET)) {
                wifi = true;
            }

            // From Android N on, a Wi-Fi or Ethernet connection reports the WifiManager network ID
            // as a decimal string; otherwise the NetworkInfo extra info is used, and a null value
            // becomes an empty string below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && wifi) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                assert wifiManager != null;
                extraInfo = String.valueOf(wifiManager.getConnectionInfo().getNetworkId());
            } else if (info != null) {
                extraInfo = info.getExtraInfo();
            }

            notifyListeners(connectivity, wifi, extraInfo == null ? "" : extraInfo);
        }
    }

    public interface NetworkChangeListener {
        /**
         * Whenever a network change happens, this method will be called to
         * inform the object.
         *
         * @param receiver     The NetworkBroadcastReceiver object.
         * @param connectivity If the network is connected or disconnected.
         * @param wifi         If the connected network is Wifi or other wired connection.
         */
        void onNetworkChanged(BroadcastReceiver receiver,
                              boolean connectivity,
                              boolean wifi,
                              String extraInfo);
    }
}
