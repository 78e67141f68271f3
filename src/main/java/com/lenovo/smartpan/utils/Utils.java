package com.lenovo.smartpan.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.model.LoginManage;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.protocal.ResultListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Assorted helpers: sizes, network state, settings screens, avatars, search keywords.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();
    /**
     * Avatars that the cloud server names by a relative path ("a.png") are served from the same
     * static host as the launcher picture (LauncherActivity).
     */
    private static final String AVATAR_HOST = "https://launcher-pictures.example/";

    private Utils() {
    }

    /**
     * True when the app is built debuggable.
     */
    public static boolean isDebug() {
        Context context = MyApplication.getAppContext();
        if (context == null) {
            return false;
        }
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static int dipToPx(float dip) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        Context context = MyApplication.getAppContext();
        if (context != null) {
            density = context.getResources().getDisplayMetrics().density;
        }
        return (int) (dip * density + 0.5f);
    }

    /**
     * Byte count in the largest fitting unit with two decimals, e.g. 1536 gives "1.50 KB" and
     * 0 gives "0 B".
     */
    public static String formatSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        final String[] units = {"B", "KB", "MB", "GB", "TB", "PB"};
        int group = 0;
        double value = size;
        while (value >= 1024 && group < units.length - 1) {
            value /= 1024;
            group++;
        }
        if (group == 0) {
            return size + " B";
        }
        return new DecimalFormat("0.00").format(value) + " " + units[group];
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is a connected Wi-Fi (or Ethernet) link.
     */
    public static boolean isWifiAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) {
            context = MyApplication.getAppContext();
        }
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * True when a service of this class name runs in this app.
     */
    public static boolean isServiceRunning(Context context, String className) {
        if (context == null || EmptyUtils.isEmpty(className)) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null && className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens this app's page in the system settings (to grant a denied permission).
     */
    public static void gotoAppDetailsSettings(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        startSafely(activity, intent);
    }

    /**
     * Opens the phone's security settings, where a fingerprint is enrolled.
     */
    public static void gotoPhoneSettings(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        if (!startSafely(activity, intent)) {
            startSafely(activity, new Intent(Settings.ACTION_SETTINGS));
        }
    }

    private static boolean startSafely(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity for " + intent.getAction());
            return false;
        }
    }

    /**
     * Full URL of an avatar: an http(s) URL is kept, a relative path is put under the static
     * picture host. Null or empty gives "".
     */
    public static String getPhotoUrl(String avatar) {
        if (EmptyUtils.isEmpty(avatar)) {
            return "";
        }
        if (avatar.startsWith("http://") || avatar.startsWith("https://")) {
            return avatar;
        }
        while (avatar.startsWith("/")) {
            avatar = avatar.substring(1);
        }
        return AVATAR_HOST + avatar;
    }

    /**
     * Splits a search filter at blanks into its keywords, e.g. "a  b" gives {"a", "b"}. Null gives
     * an empty array. Keywords are returned as typed (callers match them with searchPattern).
     */
    public static String[] searchKeywords(String filter) {
        if (filter == null) {
            return new String[0];
        }
        String[] parts = filter.trim().split("\\s+");
        ArrayList<String> keywords = new ArrayList<>();
        for (String part : parts) {
            if (!part.isEmpty()) {
                keywords.add(part);
            }
        }
        return keywords.toArray(new String[0]);
    }

    /**
     * The case-insensitive pattern of one search keyword. A keyword that is not a valid pattern,
     * such as "(", is matched as literal text.
     */
    public static Pattern searchPattern(String keyword) {
        try {
            return Pattern.compile(keyword, Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            return Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);
        }
    }

    /**
     * Logs in to the remote-access network again with the memenet account of the current cloud
     * user. Does nothing without a cloud user.
     */
    public static void reStartLoginMemenet(Activity activity) {
        OneServerUserInfo userInfo = LoginManage.getInstance().getOneServerUserInfo();
        if (userInfo == null || EmptyUtils.isEmpty(userInfo.getMnetUsername())) {
            Log.e(TAG, "reStartLoginMemenet: no cloud user");
            return;
        }
        Log.d(TAG, "reStartLoginMemenet from " + (activity == null ? "-" : activity.getClass().getSimpleName()));
        CMAPI.getInstance().login(userInfo.getMnetUsername(), userInfo.getMnetmm(), new ResultListener() {
            @Override
            public void onError(int code) {
                Log.e(TAG, "reStartLoginMemenet: error " + code);
            }
        });
    }
}
