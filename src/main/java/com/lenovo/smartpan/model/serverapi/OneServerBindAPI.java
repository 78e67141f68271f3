/*
 * Binds a device, identified by its serial number, to the account behind an access token, and
 * reports the outcome to an OnBindListener. bind signals the start and posts token and sn. It then
 * maps a true "result" to success, and anything else to the server's error code and message.
 * Unparseable replies become failures with code -1, and transport failures pass through unchanged.
 */
package com.lenovo.smartpan.model.serverapi;

import android.util.Log;

import com.lenovo.smartpan.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerBindAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerBindAPI";
    private String accessToken;
    private String sn;
    private String deviceName;
    public OneServerBindAPI(String accessToken, String sn, String deviceName) {
        this.accessToken = accessToken;
        this.sn = sn;
        this.deviceName = deviceName;
    }

    private OnBindListener onBindListener;
    public void setOnBindListener(OnBindListener l) {
        this.onBindListener = l;
    }
    /**
     * Hides the base class url; the callbacks read this field, which is set at the start of bind.
     */
    private String url;
    public void bind() {
        url = "https://nas-cloud.example/oneserver/api/v1/user/bind";
        if (onBindListener != null) {
            onBindListener.onStart(url);
        }
        Map<String, String> params  = new HashMap<>();
        params.put("token", accessToken);
        params.put("sn", sn);
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                // The raw reply is logged before the listener check, so it is logged even when no
                // listener is set.
                Log.d(TAG, "result = " + result);
                if (onBindListener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A reply such as {"result":false,"error":{"code":5,"msg":"busy"}} reaches
                        // onFailure(url, 5, "busy"); one without the error object falls into the
                        // catch and is reported with -1.
                        if (jsonObject.getBoolean("result")) {
                            onBindListener.onSuccess(url);
                        } else {
                            String errMsg = jsonObject.getJSONObject("error").getString("msg");
                            int errCode = jsonObject.getJSONObject("error").getInt("code");
                            onBindListener.onFailure(url, errCode, errMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onBindListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (onBindListener != null) {
                    onBindListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    public interface OnBindListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorNo, String strMsg);
    }
}
