// Stand-in for Tencent MTA analytics (com.tencent.stat), written from its callers; records nothing remote.
package com.tencent.stat;

/**
 * Stand-in for Tencent MTA analytics: its settings. Only the debug switch is used; with it on,
 * StatService writes the page events it sees to logcat.
 */
public class StatConfig {

    private static volatile boolean debugEnable = false;

    private StatConfig() {
    }

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }

    static boolean isDebugEnable() {
        return debugEnable;
    }
}
