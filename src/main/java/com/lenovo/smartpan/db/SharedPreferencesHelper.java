/*
 * Reads and writes app settings in one private preferences file, reopened from the application
 * context on each call. put chooses the typed editor call from the runtime class of the value and
 * commits with apply, which updates memory at once and writes to disk in the background. get
 * returns the stored object as long as it fits the class of the default.
 */
package com.lenovo.smartpan.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.smartpan.MyApplication;

import java.util.Set;

/**
 * Key-value settings of the app in one SharedPreferences file. get returns the stored value in
 * the type of the default (String, Boolean, Integer, Long, Float); a missing key, or a value
 * stored with another type, gives the default.
 */
public class SharedPreferencesHelper {

    private static final String PREFS_NAME = "smartpan_prefs";

    private static SharedPreferences getPreferences() {
        return MyApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T defValue) {
        SharedPreferences sp = getPreferences();
        if (!sp.contains(key)) {
            return defValue;
        }
        Object value = sp.getAll().get(key);
        if (value == null) {
            return defValue;
        }
        // A stored Integer 5 read with default 0L fails isInstance against Long, so the call gives
        // 0L. With a null default no check is made, and any stored type is returned.
        if (defValue != null && !defValue.getClass().isInstance(value)) {
            return defValue;
        }
        return (T) value;
    }

    @SuppressWarnings("unchecked")
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        } else {
            // Any other type, e.g. a Double 1.5, is saved as its text "1.5" and reads back only as
            // a String.
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    public static void remove(String key) {
        getPreferences().edit().remove(key).apply();
    }
}
