/* Stand-in for the sign-in SDK (Lenovo ID, com.lenovo.lsf.lenovoid): a local sign-in service, see LenovoIDApi. */
package com.lenovo.lsf.lenovoid.utility;

import android.content.Context;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** The "source" the sign-in requests carry: the calling package. */
    public static String g(Context context) {
        return context.getPackageName();
    }
}
