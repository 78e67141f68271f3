/*
 * Unbinds a device from the user's cloud account in two steps. unbind() first asks the device,
 * through OneOSUserManageAPI on the current login session, to clear its user data. Only when that
 * succeeds does doUnbind() post the token and serial to the server's unbind endpoint. A failure in
 * either step reaches OnUnbindListener.onFailure, so the server step never runs after a failed
 * clear, and success is reported only after both steps succeed.
 */
package com.lenovo.smartpan.model.serverapi;

import android.util.Log;

import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.oneos.api.OneOSUserManageAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerUnbindAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerUnbindAPI";
    private String token;
    private String sn;
    private String url;

    public OneServerUnbindAPI(String token, String sn) {
        this.token = token;
        this.sn = sn;
    }

    private OnUnbindListener unbindListener;

    public void setUnbindListener(OnUnbindListener unbindListener) {
        this.unbindListener = unbindListener;
    }

    public void unbind() {
        // clear the user data on the device first, then unbind it from the server
        OneOSUserManageAPI oneOSUserManageAPI = new OneOSUserManageAPI(LoginManage.getInstance().getLoginSession())
                .setOnUserManageListener(new OneOSUserManageAPI.OnUserManageListener() {
                    @Override
                    public void onStart(String url) {

                    }

                    @Override
                    public void onSuccess(String url, String extra) {
                        // The server request is started only from this callback, so it always
                        // follows a successful device clear.
                        doUnbind();
                    }

                    @Override
                    public void onFailure(String url, int errorNo, String strMsg) {
                        // Here url is the device request's parameter, not the field, so the
                        // listener receives the device endpoint rather than the unbind endpoint.
                        if (null != unbindListener) {
                            unbindListener.onFailure(url, errorNo, strMsg);
                        }
                    }
                });

        boolean isLSSC101 = "L-SSC101".equalsIgnoreCase(LoginManage.getInstance().getLoginSession().getDeviceInfo().getModel());

        // Starts the device request. The server step is triggered later from its success callback
        // rather than here.
        oneOSUserManageAPI.clear();
    }

    /**
     * Private, so the server step can only be reached through a successful device clear.
     */
    private void doUnbind() {
        url = "https://cloud.example/oneserver/api/v1/user/unbind";
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("token", token);
        paramMap.put("sn", sn);
        httpUtils.post(url, paramMap, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (null != unbindListener) {

                    try {
                        JSONObject json = new JSONObject(result);
                        // The flag is read before logging, so a reply without "result" is never
                        // logged and goes straight to onFailure with -1.
                        boolean temp = json.getBoolean("result");
                        Log.d(TAG, "result = " + result);
                        if (temp) {
                            unbindListener.onSuccess(url);
                        } else {

                            String errorMSg = json.getJSONObject("error").getString("msg");
                            int errorCode = json.getJSONObject("error").getInt("code");
                            unbindListener.onFailure(url, errorCode, errorMSg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        unbindListener.onFailure(url, -1, e.getMessage());
                    }

                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (null != unbindListener) {
                    // Transport failures of the server step pass the HTTP layer's code and message
                    // through unchanged.
                    unbindListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    public interface OnUnbindListener {
        void onStart(String url);

        void onSuccess(String url);


        void onFailure(String url, int errorNo, String strMsg);
    }
}
