package com.lenovo.smartpan.utils;

import android.util.Log;

/**
 * App log helper. Every line goes to logcat at the given level; the four-argument form logs only
 * when its flag is set.
 */
public class LogUtils {

    private LogUtils() {
    }

    public static void p(LogLevel level, String tag, String msg) {
        if (msg == null) {
            msg = "null";
        }
        if (level == null) {
            level = LogLevel.DEBUG;
        }
        switch (level) {
            case ERROR:
                Log.e(tag, msg);
                break;
            case WARN:
                Log.w(tag, msg);
                break;
            case INFO:
                Log.i(tag, msg);
                break;
            case VERBOSE:
                Log.v(tag, msg);
                break;
            case DEBUG:
            default:
                Log.d(tag, msg);
                break;
        }
    }

    /**
     * Logs only when isLog is true, so a class can switch its own output with one flag.
     */
    public static void p(LogLevel level, boolean isLog, String tag, String msg) {
        if (isLog) {
            p(level, tag, msg);
        }
    }
}
