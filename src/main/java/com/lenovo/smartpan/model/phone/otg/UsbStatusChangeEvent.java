/*
 * Event posted on EventBus about USB state. Each constructor fills one group of fields and leaves
 * the rest at their defaults: false, an empty path, or a null device.
 */
package com.lenovo.smartpan.model.phone.otg;

import android.hardware.usb.UsbDevice;

public class UsbStatusChangeEvent {
    public boolean isConnected = false;
    public boolean isGetPermission = false;
    public String filePath = "";
    public UsbDevice usbDevice;

    public UsbStatusChangeEvent(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public UsbStatusChangeEvent(String path) {
        this.filePath = path;
    }

    public UsbStatusChangeEvent(boolean isGetPermission, UsbDevice usbDevice) {
        this.isGetPermission = isGetPermission;
        this.usbDevice = usbDevice;
    }

}
