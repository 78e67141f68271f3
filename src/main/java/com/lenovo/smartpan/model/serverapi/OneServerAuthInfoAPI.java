/*
 * Looks up which name a code belongs to and reports it to an OnGetCodeInfoListener. getCodeInfo
 * signs a fresh random value with the local sign method and sends code, random and sign as query
 * parameters of a GET. A true "result" yields "data.name"; a false one yields the server's error
 * code and message. A parse error is reported with code -1. This request has no start callback,
 * and replies and failures are logged.
 */
package com.lenovo.smartpan.model.serverapi;

import android.util.Log;

import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.utils.MD5Utils;
import com.lenovo.smartpan.utils.VerifyUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerAuthInfoAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerAuthInfoAPI";
    private String token;
    private String code;
    public OneServerAuthInfoAPI(String accessToken, String code) {
        this.token = accessToken;
        this.code = code;
    }

    /**
     * Builds "appid=onespace&random=<random>" and returns MD5Utils.MD5 of that string; for random
     * "42" the hashed text is "appid=onespace&random=42".
     */
    private static String sign(String random) {
        String data = "";
        String appid = "onespace";

        data = String.format("appid=%s&random=%s", appid, random);
        return MD5Utils.MD5(data);
    }

    private OnGetCodeInfoListener onGetCodeInfoListener;
    public void setOnGetCodeInfoListener(OnGetCodeInfoListener l) {
        this.onGetCodeInfoListener = l;
    }
    private String url;
    public void getCodeInfo() {
        url = "https://nas-cloud.example/oneserver/api/v1/auth/code";
        String random = VerifyUtils.random();
        String sign = sign(random);
        // The query is built by plain string concatenation, so code is sent as given; the
        // callbacks receive url without this query part.
        httpUtils.get(url + "?code=" + code + "&random=" + random + "&sign=" + sign, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "result = " + result);
                if (onGetCodeInfoListener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("result")) {
                            String name = jsonObject.getJSONObject("data").getString("name");
                            onGetCodeInfoListener.onSuccess(url, name);
                        } else {
                            String errMsg = jsonObject.getJSONObject("error").getString("msg");
                            int errCode = jsonObject.getJSONObject("error").getInt("code");
                            onGetCodeInfoListener.onFailure(url, errCode, errMsg);
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "onSuccess: JSONException e = " + e);
                        e.printStackTrace();
                        onGetCodeInfoListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Transport failures are logged first and then passed on with their original code
                // and message.
                Log.d(TAG, "onFailure: strMsg = " + strMsg);
                if (onGetCodeInfoListener != null) {
                    onGetCodeInfoListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    public interface OnGetCodeInfoListener {
        void onSuccess(String url, String name);
        void onFailure(String url, int errorNo, String strMsg);
    }
}
