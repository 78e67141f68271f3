/*
 * Touches the device's telephony identifiers when it has telephony hardware: below Android Q it
 * reads the device ID, and from Q on it asks for the software version instead. readDeviceId
 * returns true whenever it returns normally, so any exception from these telephony calls reaches
 * the caller.
 */
package net.valnerel.cmapi.permission;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

public final class DeviceIdReader {
    private Context context;

    public DeviceIdReader(@NonNull Context context) {
        this.context = context;
    }

    @SuppressLint("MissingPermission")
    public boolean readDeviceId() {
        boolean canReadPhoneState = true;
        PackageManager pkgManager = context.getPackageManager();
        // Without FEATURE_TELEPHONY the TelephonyManager is never fetched and the method returns
        // true at once.
        boolean hasCalling = pkgManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (hasCalling) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only touches the phone identifiers; the returned values are not used
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                telephonyManager.getDeviceId();
            } else {
                telephonyManager.getDeviceSoftwareVersion();
            }
        }
        return canReadPhoneState;
    }
}
