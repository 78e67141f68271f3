/* Stand-in for the sign-in SDK (Lenovo ID, com.lenovo.lsf.lenovoid): a local sign-in service, see LenovoIDApi. */
package com.lenovo.lsf.lenovoid.net;

import android.content.Context;

import com.lenovo.lsf.lenovoid.userauth.QuickLoginHelper;

/**
 * The sign-in service's requests, answered by the local service (QuickLoginHelper): a ticket is
 * valid while it is the one handed out for the signed-in account.
 */
public final class AuthRequestFactory {
    private AuthRequestFactory() {
    }

    /** Account of a valid ticket, or null. */
    private static String accountOf(Context context, String st) {
        String account = QuickLoginHelper.accountOfTicket(st);
        return account != null && account.equals(QuickLoginHelper.b(context)) ? account : null;
    }

    /** Checks a ticket: who it is for. */
    public static AccountAuthInfo f(Context context, String st, String realm) {
        AccountAuthInfo info = new AccountAuthInfo();
        String account = accountOf(context, st);
        if (account == null) {
            info.errorCode = "USS-0540";
            return info;
        }
        info.userId = QuickLoginHelper.a(context);
        info.primary = account;
        info.alias = b(context, realm, st).e();
        info.verified = true;
        return info;
    }

    /** The profile of a ticket's user. */
    public static UserProfile b(Context context, String serviceId, String st) {
        UserProfile p = new UserProfile();
        String account = accountOf(context, st);
        if (account == null) {
            p.errorCode = "USS-0540";
            return p;
        }
        int at = account.indexOf('@');
        p.alias = at > 0 ? account.substring(0, at) : account;
        p.firstName = p.alias;
        p.lastName = "";
        p.gender = "0";
        return p;
    }

    public static UserProfile c(Context context, String serviceId, String st) {
        return b(context, serviceId, st);
    }

    public static AvatarInfo a(Context context, String serviceId, String st) {
        AvatarInfo a = new AvatarInfo();
        if (accountOf(context, st) == null) a.errorCode = "USS-0540";
        return a;
    }
}
