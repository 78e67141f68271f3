/* Stand-in for the sign-in SDK (Lenovo ID, com.lenovo.lsf.lenovoid): a local sign-in service, see LenovoIDApi. */
package com.lenovo.lsf.lenovoid.net;

/** A user's avatar: error code and picture address (none in the local service). */
public class AvatarInfo {
    String errorCode;
    String url;

    public String a() {
        return errorCode;
    }

    public String b() {
        return url;
    }
}
