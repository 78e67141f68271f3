/* Stand-in for the sign-in SDK (Lenovo ID, com.lenovo.lsf.lenovoid): a local sign-in service, see LenovoIDApi. */
package com.lenovo.lsf.lenovoid.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class SystemUtils {
    /** The account type of the system-wide sign-in app's accounts. */
    public static final String ACCOUNT_TYPE = "com.lenovo.lsf.account";

    private SystemUtils() {
    }

    /** Whether the phone has the system-wide sign-in app (an account of its type); else the in-app sign-in runs. */
    public static boolean a(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
            return accounts != null && accounts.length > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static String b(Context context) {
        return ACCOUNT_TYPE;
    }

    /** Fetches an avatar picture; null when it cannot be had. */
    public static Bitmap b(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
