/*
 * Exchanges the stored token for a new refresh token and access token, and reports the outcome
 * through OnRefreshListener. refresh() sets the shared url field, signals onStart and posts the
 * token as a form. It then reads the JSON reply: a true "result" yields both tokens and their
 * lifetimes, and a false one yields the server's error code and message. Parse errors and
 * transport failures also end in onFailure.
 */
package com.lenovo.smartpan.model.serverapi;

import com.lenovo.smartpan.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerRefreshTokenAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerRefreshTokenAPI";
    private String token;
    /**
     * Set on each refresh() call and read later by the callbacks, so listener calls report the
     * endpoint of the latest request.
     */
    private String url;

    public OneServerRefreshTokenAPI(String token ) {
        this.token = token;
    }

    private OnRefreshListener listener;

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Without a listener set beforehand, the request is still sent but its outcome is dropped.
     */
    public void refresh() {
        url = "https://cloud.example/oneserver/api/v1/user/refresh/token";
        if (null != listener) {
            listener.onStart(url);
        }
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("token", token);
        httpUtils.post(url, paramMap, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (null != listener) {

                    try {
                        JSONObject json = new JSONObject(result);
                        // A missing key or a value of the wrong type throws JSONException, which
                        // the catch below reports as onFailure with code -1.
                        if (json.getBoolean("result")) {
                            String refreshToken = json.getJSONObject("data").getString("refresh_token");

                            String accessToken = json.getJSONObject("data").getString("access_token");
                            // For example, an at_expires_in of 7200 reaches the listener as
                            // 7200000.
                            long atExpiresIn = json.getJSONObject("data").getLong("at_expires_in");
                            long rtExpiresIn = json.getJSONObject("data").getLong("rt_expires_in");
                            // expiry values arrive in seconds, listener expects milliseconds
                            listener.onSuccess(url, refreshToken,accessToken,atExpiresIn * 1000,rtExpiresIn * 1000);
                        } else {

                            String errorMSg = json.getJSONObject("error").getString("msg");
                            int errorCode = json.getJSONObject("error").getInt("code");
                            listener.onFailure(url, errorCode, errorMSg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(url, -1, e.getMessage());
                    }

                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (null != listener) {
                    // Transport failures pass the HTTP layer's own code and message through,
                    // whereas parse errors use -1.
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    public interface OnRefreshListener {
        void onStart(String url);

        void onSuccess(String url,  String refreshToken, String accessToken, long atExpiresIn, long rtExpiresIn);


        void onFailure(String url, int errorNo, String strMsg);
    }
}
