package com.lenovo.smartpan.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.lenovo.smartpan.MyApplication;

/**
 * Facts about this phone sent along with backup and order requests.
 */
public class SystemUtil {

    private SystemUtil() {
    }

    /**
     * Phone model, e.g. "Pixel 6".
     */
    public static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * Version name of this app (same as AppVersionUtils.getAppVersion()).
     */
    public static String getAppVersion() {
        return AppVersionUtils.getAppVersion();
    }

    /**
     * A stable id of this phone: MD5 of ANDROID_ID plus manufacturer and model, so the raw id is
     * never sent.
     */
    public static String getDeviceMd5() {
        String androidId = null;
        Context context = MyApplication.getAppContext();
        if (context != null) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (androidId == null) {
            androidId = "";
        }
        return MD5Utils.MD5(androidId + Build.MANUFACTURER + Build.MODEL);
    }
}
