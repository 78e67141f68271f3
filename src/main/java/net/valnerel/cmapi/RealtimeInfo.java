package net.valnerel.cmapi;

import java.util.ArrayList;
import java.util.List;

/**
 * Live state of the connection, kept by CMAPI and handed to EventObserver.onRealTimeInfoChanged.
 * currentStatus holds the core status (2 connecting, 3 connected, 4 disconnected; 200 while the
 * VPN service is open), netLatency the last measured latency in ms, onlineTime the seconds since
 * the connection came up.
 */
public class RealtimeInfo {
    public int currentStatus;
    public Network currentNetwork;
    public List<Device> currentSmartNode = new ArrayList<>();
    public int netLatency;
    public long onlineTime;

    public int getCurrentStatus() {
        return currentStatus;
    }

    /**
     * Replaces the selected smart nodes with a copy of nodes; null clears them.
     */
    public void setCurrentSmartNode(List<Device> nodes) {
        List<Device> copy = new ArrayList<>();
        if (nodes != null) {
            copy.addAll(nodes);
        }
        currentSmartNode = copy;
    }

    @Override
    public String toString() {
        return "RealtimeInfo{currentStatus=" + currentStatus + ", currentNetwork=" + currentNetwork
                + ", currentSmartNode=" + currentSmartNode + ", netLatency=" + netLatency
                + ", onlineTime=" + onlineTime + "}";
    }
}
