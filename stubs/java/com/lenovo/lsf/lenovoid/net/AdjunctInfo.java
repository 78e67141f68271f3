/* Stand-in for the sign-in SDK (Lenovo ID, com.lenovo.lsf.lenovoid): a local sign-in service, see LenovoIDApi. */
package com.lenovo.lsf.lenovoid.net;

/** A second (bound) account name of a user and whether it is verified ("1"). */
public class AdjunctInfo {
    private final String value;
    private final String verified;

    public AdjunctInfo(String value, String verified) {
        this.value = value;
        this.verified = verified;
    }

    public String a() {
        return value;
    }

    public String b() {
        return verified;
    }
}
