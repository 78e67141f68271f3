/*
 * Callback receiving a request's outcome; its return value controls closing.
 */
package net.valnerel.cmapi.permission;

import android.content.Intent;

public interface PermissionResultCallback {
    /**
     * @return 是否关掉 PermissionRequestActivity
     */
    boolean onResult(int requestCode, int resultCode, Intent data);
}
