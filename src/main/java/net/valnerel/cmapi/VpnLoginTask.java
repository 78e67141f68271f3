/*
 * Runs one login: it first makes sure VPN permission is granted, then sends the login request to
 * the core and hands back the reply. Without permission, it registers a VpnResultListener and
 * opens the permission screen with request code 11011. The listener then calls sendLoginRequest,
 * or revokes the tunnel if permission is refused. The callback is set before the request starts so
 * the result has somewhere to go.
 */
package net.valnerel.cmapi;

import android.text.TextUtils;

import net.valnerel.cmapi.global.SystemInformation;
import net.valnerel.cmapi.permission.PermissionRequestActivity;

import org.json.JSONException;
import org.json.JSONObject;

class VpnLoginTask implements Runnable {

    final CMAPI cmapi;
    final JSONObject request;

    VpnLoginTask(CMAPI cmapi, JSONObject request) {
        this.cmapi = cmapi;
        this.request = request;
    }

    /**
     * Adds device_sn to the same request object and calls coreIo.invoke synchronously on the
     * current thread. It passes the reply to onLoginResponse, and a null request does nothing. A
     * JSON failure is reported as error 2017.
     */
    final void sendLoginRequest() {
        if (request != null) {
            try {
                String sn = SystemInformation.loadUUID(cmapi.context);
                if (!TextUtils.isEmpty(sn)) {
                    request.put("device_sn", sn);
                }
                cmapi.logD("sdvn-login request--> " + request.toString());
                String result = cmapi.coreIo.invoke(request.toString());
                cmapi.onLoginResponse(result);
                cmapi.logD("sdvn-login result-->" + result);

            } catch (JSONException e) {
                e.printStackTrace();
                if (cmapi.loginListener != null) {
                    cmapi.loginListener.onError(2017);
                }
            }
        }
    }

    @Override
    public void run() {
        // check vpn permission
        if (!cmapi.isVpnPrepared(cmapi.context)) {
            try {
                PermissionRequestActivity.setCallback(new VpnResultListener(this));
                PermissionRequestActivity.startVpnRequest(cmapi.context, 11011);
            } catch (Exception e) {
                cmapi.logE("vpnPrepare exception:" + e);
                cmapi.onTunnelRevoke();
            }
        } else {
            sendLoginRequest();
        }
    }
}
