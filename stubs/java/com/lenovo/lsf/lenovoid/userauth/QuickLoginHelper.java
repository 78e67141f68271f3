/* Stand-in for the sign-in SDK (Lenovo ID, com.lenovo.lsf.lenovoid): a local sign-in service, see LenovoIDApi. */
package com.lenovo.lsf.lenovoid.userauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lenovo.lsf.lenovoid.OnSTInfoListener;
import com.lenovo.lsf.lenovoid.STInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The in-app sign-in of the local service: the account typed on AccountPageActivity is kept in
 * the preferences file "lenovoid_signin" until logout. Its ticket (ST) is "st-" + the account in
 * URL-safe Base64 (the cloud stand-in reads it so); its user id is derived from the account.
 */
public final class QuickLoginHelper {
    private QuickLoginHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("lenovoid_signin", Context.MODE_PRIVATE);
    }

    public static void signIn(Context context, String account) {
        prefs(context).edit().putString("account", account).apply();
    }

    public static void signOut(Context context) {
        prefs(context).edit().remove("account").apply();
    }

    /** The signed-in account, or null. */
    public static String b(Context context) {
        return prefs(context).getString("account", null);
    }

    /** The signed-in account's user id, or null. */
    public static String a(Context context) {
        String account = b(context);
        return account == null ? null : String.valueOf(10000000L + (account.hashCode() & 0x7fffffffL) % 90000000L);
    }

    public static String ticketOf(String account) {
        return "st-" + Base64.getUrlEncoder().withoutPadding().encodeToString(account.getBytes(StandardCharsets.UTF_8));
    }

    public static String accountOfTicket(String st) {
        if (st == null || !st.startsWith("st-")) return null;
        try {
            return new String(Base64.getUrlDecoder().decode(st.substring(3)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The ticket of the signed-in account; error "USS-C0202" when nobody is signed in. */
    public static STInfo a(Context context, String serviceId, boolean renew) {
        String account = b(context);
        if (account == null) return UserAuthHelper.createSTInfo(false, "USS-C0202", null);
        return UserAuthHelper.createSTInfo(true, ticketOf(account), "86400");
    }

    public static void a(final Context context, final String serviceId, final OnSTInfoListener listener, final boolean renew,
                         Bundle options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onFinished(a(context, serviceId, renew));
            }
        }, "QuickLoginHelper").start();
    }
}
