/*
 * Posts freshly obtained net-disk tokens for one device to the cloud and reports the outcome to an
 * OnTokenListener. The cloud token and serial are fixed at construction, while the cloud type and
 * listener are set afterwards. refresh picks the endpoint, builds the form and sends it. The
 * response callback maps result true to onSuccess and a false result to onFailure with the
 * server's code and message. Transport errors pass through unchanged.
 */
package com.lenovo.smartpan.model.serverapi.baidu;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.serverapi.OneServerBaseAPI;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores new net-disk tokens of the device's bound account on the cloud (after a new OAuth
 * authorization): POST (form) https://api.example/oneserver/api/v1/user/device/baidu/token
 * (cloud type 0, default) or https://api.example/oneserver/api/v2/user/device/tianyi/token (cloud
 * type 1) with token (cloud access token), sn, access_token, refresh_token, expires_in (seconds).
 * Answer {"result", "error": {"code", "msg"}}; -48004 / -49004 = another account than the bound
 * one.
 */
public class ServerBaiduTokenAPI extends OneServerBaseAPI {
    private static final String TAG = "ServerBaiduTokenAPI";

    private String token;
    private String sn;
    /**
     * Only 1 selects Tianyi; 0 and every other value fall back to the Baidu endpoint.
     */
    private int cloudType = 0;
    private OnTokenListener listener;

    public ServerBaiduTokenAPI(String token, String sn) {
        this.token = token;
        this.sn = sn;
    }

    /**
     * 0 (default) Baidu pan, 1 Tianyi cloud.
     */
    public void setCloudType(int cloudType) {
        this.cloudType = cloudType;
    }

    public void setOnTokenListener(OnTokenListener listener) {
        this.listener = listener;
    }

    public void refresh(String accessToken, String refreshToken, int expiresIn) {
        // Stored in the inherited url field, which the callbacks below read when they run, not
        // when the request was sent.
        url = cloudType == 1 ? "https://api.example/oneserver/api/v2/user/device/tianyi/token"
                : "https://api.example/oneserver/api/v1/user/device/baidu/token";
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("sn", sn);
        params.put("access_token", accessToken);
        params.put("refresh_token", refreshToken);
        // Sent as decimal text, e.g. 2592000 seconds becomes "2592000".
        params.put("expires_in", String.valueOf(expiresIn));
        // Here onStart fires before the request is handed to httpUtils.
        if (listener != null) {
            listener.onStart(url);
        }
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                // Without a listener the answer is dropped unparsed.
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // A missing result key, a missing error object, or an error without code or
                    // msg all throw and end in the JSON-error branch below.
                    if (json.getBoolean("result")) {
                        listener.onSuccess(url);
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        listener.onFailure(url, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                            MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    /**
     * When a listener is set, a call reports its start through onStart and its outcome through
     * onSuccess or onFailure, each with the endpoint url.
     */
    public interface OnTokenListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
