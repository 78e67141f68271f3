/*
 * Sends a permit code for a device to the server, together with the device's LAN IP. The
 * constructor captures the token, serial number, code and LAN IP. auth() fires onStart and posts
 * them as form fields. A true "result" calls onSuccess. Otherwise the server's error code and
 * message go to onFailure, and parse errors report -1.
 */
package com.lenovo.smartpan.model.serverapi;

import com.lenovo.smartpan.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器授权
 */
public class OneServerPermitAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerPermitAPI";
    private String url;
    private String token;
    private String sn;
    private String code;
    private String lanIp;

    private OnRequestListener onRequestListener;

    public OneServerPermitAPI(String token, String sn, String code, String lanIp) {
        this.token = token;
        this.sn = sn;
        this.code = code;
        this.lanIp = lanIp;
    }

    public void setRequestListener(OnRequestListener onRequestListener) {
        this.onRequestListener = onRequestListener;
    }

    /**
     * The posted field names are token, sn, code and lan_ip, with lanIp mapped to lan_ip.
     */
    public void auth() {
        url = "https://api.example/oneserver/api/v1/auth/permit/code";
        if (onRequestListener != null) {
            onRequestListener.onStart(url);
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("sn", sn);
        params.put("code", code);
        params.put("lan_ip", lanIp);
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (onRequestListener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("result")) {
                            onRequestListener.onSuccess(url);
                        } else {
                            String msg = jsonObject.getJSONObject("error").getString("msg");
                            // This local code shadows the permit-code field and holds the server's
                            // numeric error code.
                            int code = jsonObject.getJSONObject("error").getInt("code");
                            onRequestListener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Invalid JSON, or a missing "result" or "error" key, is reported as -1
                        // with the exception message.
                        onRequestListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable strMsg, int errorNo, String headers) {
                // A transport failure passes the helper's error number and third string through as
                // code and message.
                if (onRequestListener != null) {
                    onRequestListener.onFailure(url, errorNo, headers);
                }
            }
        });
    }

    public interface OnRequestListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int i, String s);
    }
}
