/* Stand-in for the sign-in SDK (Lenovo ID, com.lenovo.lsf.lenovoid): a local sign-in service, see LenovoIDApi. */
package com.lenovo.lsf.lenovoid.net;

/** What the sign-in service says of a ticket: error code, alias, user id, primary account name, verified, adjunct. */
public class AccountAuthInfo {
    String errorCode;
    String alias;
    String userId;
    String primary;
    boolean verified;
    AdjunctInfo adjunct;

    public AdjunctInfo a() {
        return adjunct;
    }

    public String b() {
        return errorCode;
    }

    public String c() {
        return alias;
    }

    public String d() {
        return userId;
    }

    public String e() {
        return primary;
    }

    public boolean f() {
        return verified;
    }
}
