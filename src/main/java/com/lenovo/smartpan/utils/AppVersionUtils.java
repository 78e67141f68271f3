package com.lenovo.smartpan.utils;

import android.content.Context;

import com.lenovo.smartpan.MyApplication;

/**
 * Version name of this app and its display form.
 */
public class AppVersionUtils {

    private AppVersionUtils() {
    }

    /**
     * versionName of this app (DeviceUtils.getAppVersion), or "" when it cannot be read.
     */
    public static String getAppVersion() {
        Context context = MyApplication.getAppContext();
        if (context == null) {
            return "";
        }
        String version = DeviceUtils.getAppVersion(context);
        return version == null ? "" : version;
    }

    /**
     * Display form "V" + version, e.g. "1.2.0" gives "V1.2.0"; an empty version stays "".
     */
    public static String formatAppVersion(String version) {
        if (EmptyUtils.isEmpty(version)) {
            return "";
        }
        if (version.startsWith("V") || version.startsWith("v")) {
            return "V" + version.substring(1);
        }
        return "V" + version;
    }
}
