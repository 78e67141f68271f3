/*
 * Runs a short-lived activity that asks the user for VPN consent or runtime permissions and hands
 * the outcome to one static PermissionResultCallback. Callers set the callback with setCallback,
 * then launch through startVpnRequest or startPermissionRequest, which pack a request type into
 * the intent; onCreate and onNewIntent route that intent through handleIntent. Each result path
 * takes the callback and clears the field before calling it, so a callback fires at most once, and
 * the activity finishes only when onResult returns true.
 */
package net.valnerel.cmapi.permission;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequestActivity extends Activity {
    /**
     * Shared by all instances; a later setCallback replaces an earlier callback that has not fired
     * yet.
     */
    private static PermissionResultCallback callback;

    /**
     * A non-null intent from VpnService.prepare means consent is still needed and the answer
     * arrives in onActivityResult; null means the app is already prepared, so success is reported
     * at once with RESULT_OK and no data.
     */
    private void requestVpn(int requestCode) {
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            // An explicit intent was created, but the request is not accepted at once.
            startActivityForResult(intent, requestCode);
        } else {
            // Already prepared
            if (callback != null) {
                PermissionResultCallback tmp = callback;
                callback = null;
                if (tmp.onResult(requestCode, Activity.RESULT_OK, null)) {
                    this.finish();
                }
            }
        }
    }

    /**
     * 请求用户允许 VPN 权限
     */
    public static void startVpnRequest(@NonNull Context context, int requestCode) {
        Intent intent = new Intent(context, PermissionRequestActivity.class);
        intent.putExtra("key_type", 1);
        intent.putExtra("key_request_code", requestCode);
        // FLAG_ACTIVITY_NEW_TASK is added only for an Application context, which has no task of
        // its own to start the activity in.
        if (context instanceof Application) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 动态申请权限
     */
    public static void startPermissionRequest(@NonNull Context context, @NonNull String... permissions) {
        Intent intent = new Intent(context, PermissionRequestActivity.class);
        intent.putExtra("key_type", 2);
        intent.putExtra("key_permissions", permissions);
        if (context instanceof Application) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void handleIntent(Intent intent) {
        // Type 1 is a VPN request, with request code 11011 when none was given; type 2 is a
        // permission request; any other value, including the -1 default, does nothing and leaves
        // the activity open.
        int type = intent.getIntExtra("key_type", -1);
        if (type == 1) {
            requestVpn(intent.getIntExtra("key_request_code", 11011));
        } else if (type == 2) {
            String[] permissions = intent.getStringArrayExtra("key_permissions");
            try {
                List<String> requestPermissions = new ArrayList<>();
                for (String permission : permissions) {
                    // Only permissions that PermissionChecker reports as requestable and not yet
                    // granted go into the system dialog.
                    if (PermissionChecker.isRequestable(permission)) {
                        if (!PermissionChecker.isGranted(this, permission)) {
                            requestPermissions.add(permission);
                        }
                    }
                }
                if (requestPermissions.size() > 0) {
                    ActivityCompat.requestPermissions(this, requestPermissions.toArray(new String[0]), 2);
                    // 在 onRequestPermissionsResult 中有回调
                } else {
                    // Nothing needs asking, so every passed permission, including those filtered
                    // out as not requestable, is reported as granted; the result code here is
                    // PERMISSION_GRANTED (0), not RESULT_OK (-1), so callers should read the
                    // per-permission extras.
                    if (callback != null) {
                        PermissionResultCallback tmp = callback;
                        callback = null;
                        Intent result = new Intent();
                        if (permissions != null && permissions.length > 0) {
                            for (String permission : permissions) {
                                result.putExtra(permission, PackageManager.PERMISSION_GRANTED);
                            }
                        }
                        if (tmp.onResult(2, PackageManager.PERMISSION_GRANTED, result)) {
                            this.finish();
                        }
                    }
                }
            } catch (Exception e) {
                // A null permissions extra makes the first loop throw and lands here with no
                // extras; otherwise each passed permission is marked PERMISSION_DENIED.
                e.printStackTrace();
                if (callback != null) {
                    PermissionResultCallback tmp = callback;
                    callback = null;
                    Intent result = new Intent();
                    if (permissions != null && permissions.length > 0) {
                        for (String permission : permissions) {
                            result.putExtra(permission, PackageManager.PERMISSION_DENIED);
                        }
                    }
                    if (tmp.onResult(2, PackageManager.PERMISSION_GRANTED, result)) {
                        this.finish();
                    }
                }
            }
        }
    }

    /**
     * Must be called before launching a request; with no callback set, results are dropped and the
     * activity stays open.
     */
    public static void setCallback(PermissionResultCallback cb) {
        callback = cb;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Receives the VPN consent result; results that no callback consumes go to the superclass.
        if (callback != null) {
            PermissionResultCallback tmp = callback;
            callback = null;
            if (tmp.onResult(requestCode, resultCode, data)) {
                this.finish();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key means the user cannot dismiss the activity this way, so it stays
        // until a callback returns true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (callback != null) {
            PermissionResultCallback tmp = callback;
            callback = null;
            Intent result = new Intent();
            // Each extra is keyed by permission name and holds its grant result, 0 for granted and
            // -1 for denied.
            for (int i = 0; i < permissions.length; i++) {
                result.putExtra(permissions[i], grantResults[i]);
            }
            if (tmp.onResult(requestCode, Activity.RESULT_OK, result)) {
                this.finish();
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
