/*
 * Turns USB broadcasts into UsbStatusChangeEvent posts on the default EventBus. An attach posts a
 * connected event only when the intent carries a device. A detach always posts a disconnected
 * event. A permission reply posts the device only when it was granted and present. Every other
 * outcome just shows a toast.
 */
package com.lenovo.smartpan.model.phone.otg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.lenovo.smartpan.widget.toast.ToastHelper;

import org.greenrobot.eventbus.EventBus;

public class UsbIntentReceiver extends BroadcastReceiver {
    private static final String TAG = "UsbIntentReceiver";
    /**
     * Kept per instance; UsbOtgManager builds a new receiver on each registration, so this starts
     * false each time.
     */
    private boolean isConnected;

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                isConnected = true;
                UsbDevice attachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (null != attachedDevice) {
                    EventBus.getDefault().post(new UsbStatusChangeEvent(isConnected));
                } else {
                    ToastHelper.showToast("手机USB设备为空！");
                }
                break;

            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                isConnected = false;
                EventBus.getDefault().post(new UsbStatusChangeEvent(isConnected));

                break;

            // Matches the action of the PendingIntent that UsbOtgManager passes to
            // requestPermission; a reply without the grant extra counts as denied.
            case UsbOtgManager.ACTION_USB_PERMISSION:
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (usbDevice != null) {
                        // The two-argument constructor leaves isConnected false, so subscribers
                        // must check isGetPermission on this event, not isConnected.
                        EventBus.getDefault().post(new UsbStatusChangeEvent(true, usbDevice));
                    } else {
                        ToastHelper.showToast("没有插入手机USB设备");
                    }
                } else {
                    ToastHelper.showToast("未获取到手机USB设备权限");
                }
                break;
        }
    }
}
