/*
 * Receives the VPN permission result for request code 11011, and either resumes the pending login
 * or revokes the tunnel.
 */
package net.valnerel.cmapi;

import android.app.Activity;
import android.content.Intent;

import net.valnerel.cmapi.permission.PermissionResultCallback;

class VpnResultListener implements PermissionResultCallback {
    final VpnLoginTask loginTask;

    VpnResultListener(VpnLoginTask vpnLoginTask) {
        this.loginTask = vpnLoginTask;
    }

    @Override
    public boolean onResult(int requestCode, int resultCode, Intent data) {
        // Only 11011 is handled; returning true marks the result as consumed, and other codes
        // return false.
        if (requestCode == 11011) {
            loginTask.cmapi.logD("sdvn-login -->vpnCheck result" + resultCode);
            // Any result other than RESULT_OK, such as a cancel, is treated as a refusal.
            if (Activity.RESULT_OK != resultCode) {
                loginTask.cmapi.onTunnelRevoke();
                return true;
            }
            loginTask.sendLoginRequest();
            return true;
        }
        loginTask.cmapi.logD("sdvn-login -->vpnCheck -problems -error");
        return false;
    }
}
