/*
 * Loads the CMAPICore native library when the class is first used and exposes its calls, which all
 * exchange strings or ints, to Java.
 */
package net.valnerel.cmapi;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class CoreIo {
    static {
        System.loadLibrary("CMAPICore");
    }

    public native String readEvents(int count);

    public native String readLogs(int count);

    public native void setLogLevel(int level);

    public native String invoke(String cmdBody);

    public native String invokeRemoteDevice(String cmdBody);
}
