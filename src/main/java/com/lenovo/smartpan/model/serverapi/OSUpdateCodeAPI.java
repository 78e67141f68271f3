/*
 * Submits a code together with a token and an integer state, and reports the result to an
 * OnRequestListener. update announces the start and posts the three values. It then maps a true
 * "result" to success and anything else to the server's error code and message. A reply that is
 * not the expected JSON becomes a failure with -1 and the parse message. Callbacks are skipped
 * when no listener is set.
 */
package com.lenovo.smartpan.model.serverapi;

import com.lenovo.smartpan.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OSUpdateCodeAPI extends OneServerBaseAPI {
    private static final String TAG = "OSUpdateCodeAPI";
    private String token;
    private String code;
    private int state;
    public OSUpdateCodeAPI(String token, String code, int state) {
        this.token = token;
        this.code = code;
        this.state = state;
    }

    private OnRequestListener onRequestListener;
    public void setRequestListener(OnRequestListener onRequestListener) {
        this.onRequestListener = onRequestListener;
    }

    private String url;
    public void update() {
        url = "https://nas-cloud.example/oneserver/api/v1/auth/update/code";
        // onStart fires before the request is sent, with the same url that is later passed to
        // onSuccess or onFailure.
        if (onRequestListener != null) {
            onRequestListener.onStart(url);
        }
        // The map holds Object values so that state stays an int, which needs postObject rather
        // than the String-only post used by the other requests.
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("code", code);
        params.put("state", state);
        httpUtils.postObject(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (onRequestListener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("result")) {
                            onRequestListener.onSuccess(url);
                        } else {
                            // Both error fields are required; a reply with result false but no
                            // error object ends in the catch and is reported with code -1.
                            String errMsg = jsonObject.getJSONObject("error").getString("msg");
                            int errCode = jsonObject.getJSONObject("error").getInt("code");
                            onRequestListener.onFailure(url, errCode, errMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onRequestListener.onFailure(url, -1, e.getMessage());
                    }
                }

            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (onRequestListener != null) {
                    onRequestListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }
    public interface OnRequestListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorNo, String strMsg);
    }
}
