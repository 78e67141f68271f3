/*
 * Base class whose event hooks all have empty bodies, so a subclass overrides only the tunnel,
 * device, network or realtime events it needs.
 */
package net.valnerel.cmapi.protocal;

import net.valnerel.cmapi.Device;
import net.valnerel.cmapi.RealtimeInfo;

public abstract class EventObserver {
    public void onTunnelRevoke(boolean tunnelExist) {
    }

    public void onDeviceStatusChange(Device dev) {
    }

    public void onDeviceChanged() {
    }

    public void onNetworkChanged() {
    }

    public void onRealTimeInfoChanged(RealtimeInfo rti) {
    }
}
