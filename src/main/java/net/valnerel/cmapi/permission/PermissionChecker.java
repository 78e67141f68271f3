package net.valnerel.cmapi.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

/**
 * Runtime permission helpers for PermissionRequestActivity.
 */
public class PermissionChecker {

    /**
     * Whether asking the user for this permission can have any effect on this Android version.
     * Runtime prompts exist from Android 6. WRITE_EXTERNAL_STORAGE grants nothing from Android 11
     * on, so it is not requested there.
     */
    public static boolean isRequestable(String permission) {
        if (TextUtils.isEmpty(permission)) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permission)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return false;
        }
        return true;
    }

    public static boolean isGranted(Context context, String permission) {
        if (context == null || TextUtils.isEmpty(permission)) {
            return false;
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
