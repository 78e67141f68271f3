/*
 * Records a device operation, such as a version change, on the server. The constructor captures
 * the token, serial number, action and both version strings. submit() posts them as form fields
 * together with a fixed client value. A true "result" calls onSuccess. A false one passes the
 * server's error code and message to onFailure, and parse errors report -1.
 */
package com.lenovo.smartpan.model.serverapi;

import com.lenovo.smartpan.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 操作日志
 */
public class OneServerOperationLogAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerOperationLogAPI";
    private String url;
    private String token;
    private String sn;
    private String action;
    private String oldVersion;
    private String newVersion;
    /**
     * This value is always "android"; no constructor parameter or setter changes it.
     */
    private String client = "android";
    private OnSubmitListener onSubmitListener;

    public OneServerOperationLogAPI(String token, String sn, String action, String oldVersion, String newVersion) {
        this.token = token;
        this.sn = sn;
        this.action = action;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    public void setListener(OnSubmitListener onSubmitListener) {
        this.onSubmitListener = onSubmitListener;
    }

    /**
     * The old and new versions are sent as dev_src_ver and dev_dst_ver.
     */
    public void submit() {
        url = "https://api.example/oneserver/api/v1/user/device/operation";
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("sn", sn);
        params.put("client", client);
        params.put("action", action);
        params.put("dev_src_ver", oldVersion);
        params.put("dev_dst_ver", newVersion);
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (onSubmitListener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("result")) {
                            // submit() notifies the listener only through onSuccess and onFailure.
                            onSubmitListener.onSuccess(url);
                        } else {
                            String msg = jsonObject.getJSONObject("error").getString("msg");
                            int code = jsonObject.getJSONObject("error").getInt("code");
                            onSubmitListener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A response that is not valid JSON, or lacks the expected keys, ends here
                        // with code -1.
                        onSubmitListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable strMsg, int errorNo, String headers) {
                if (onSubmitListener != null) {
                    onSubmitListener.onFailure(url, errorNo, headers);
                }
            }
        });
    }

    public interface OnSubmitListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int i, String s);
    }
}
