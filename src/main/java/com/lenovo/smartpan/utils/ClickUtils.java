package com.lenovo.smartpan.utils;

import android.os.SystemClock;

/**
 * Guard against double taps.
 */
public class ClickUtils {
    /**
     * Taps closer together than this are dropped.
     */
    private static final long MIN_CLICK_DELAY_TIME = 500;
    private static long lastClickTime = 0;

    private ClickUtils() {
    }

    /**
     * Returns true when the click is ALLOWED, that is when the last allowed click lies at least
     * MIN_CLICK_DELAY_TIME ms back; callers act only on true. An allowed click starts a new
     * interval, a dropped one does not.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime == 0 || now - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = now;
            return true;
        }
        return false;
    }
}
