/* Stand-in for the sign-in SDK (Lenovo ID, com.lenovo.lsf.lenovoid): a local sign-in service, see LenovoIDApi. */
package com.lenovo.lsf.lenovoid.utility;

import android.util.Log;

public final class LogUtils2 {
    private LogUtils2() {
    }

    /** Debug log. */
    public static void a(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /** Error log. */
    public static void c(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
