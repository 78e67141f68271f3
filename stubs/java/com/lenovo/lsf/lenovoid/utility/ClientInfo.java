/* Stand-in for the sign-in SDK (Lenovo ID, com.lenovo.lsf.lenovoid): a local sign-in service, see LenovoIDApi. */
package com.lenovo.lsf.lenovoid.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/** The calling app's name, kept between init and release. */
public final class ClientInfo {
    private static final ClientInfo INSTANCE = new ClientInfo();
    private String appName;

    private ClientInfo() {
    }

    public static ClientInfo c() {
        return INSTANCE;
    }

    public synchronized void a(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = info.loadLabel(context.getPackageManager());
        appName = label == null ? context.getPackageName() : label.toString();
    }

    public synchronized void a() {
        appName = null;
    }

    public synchronized String b() {
        return appName;
    }
}
