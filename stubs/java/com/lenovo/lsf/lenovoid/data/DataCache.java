/* Stand-in for the sign-in SDK (Lenovo ID, com.lenovo.lsf.lenovoid): a local sign-in service, see LenovoIDApi. */
package com.lenovo.lsf.lenovoid.data;

import android.content.Context;
import android.content.SharedPreferences;

/** The sign-in cache: tickets, user ids and aliases, kept in the app's preferences file "lenovoid_cache". */
public final class DataCache {
    private static final DataCache INSTANCE = new DataCache();

    private DataCache() {
    }

    public static DataCache a() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("lenovoid_cache", Context.MODE_PRIVATE);
    }

    /** Drops a cached ticket (invalidate) or keeps it. */
    public void a(Context context, String stData, boolean invalidate) {
        if (invalidate && stData != null) {
            SharedPreferences p = prefs(context);
            SharedPreferences.Editor e = p.edit();
            for (String key : p.getAll().keySet()) {
                if (stData.equals(p.getString(key, null))) e.remove(key);
            }
            e.apply();
        }
    }

    /** A value cached for an account and service under a key. */
    public String b(Context context, String accountName, String authType, String key) {
        return prefs(context).getString(accountName + "#" + authType + "#" + key, null);
    }

    public void a(Context context, String kind, String accountName, String value, String extra) {
        prefs(context).edit().putString(kind + "#" + accountName, value).apply();
    }

    /** The user id cached for an account (or ticket). */
    public void d(Context context, String accountName, String userId) {
        prefs(context).edit().putString("Userid#" + accountName, userId).apply();
    }

    public String d(Context context, String accountName) {
        return prefs(context).getString("Userid#" + accountName, null);
    }

    public void c(Context context, String accountName, String alias) {
        prefs(context).edit().putString("Alias#" + accountName, alias).apply();
    }
}
