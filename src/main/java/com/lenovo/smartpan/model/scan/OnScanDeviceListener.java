/*
 * Callback contract for a device scan: its start, each device found, and its end.
 */
package com.lenovo.smartpan.model.scan;

import java.util.ArrayList;

public interface OnScanDeviceListener {
    void onScanning(String name, String sn, String ip);
    void onScanOver(ArrayList scanList, boolean isTimerFinish, boolean isStop);
    void onScanStart();
}
