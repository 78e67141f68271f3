/*
 * Lists the devices bound to the signed-in user and hands them to an OnListDeviceListener. list()
 * fires onStart and then sends a GET request. The response's boolean "result" decides the outcome:
 * true gives onSuccess with the raw "data" array, and false gives onFailure with the server's
 * error code and message. A response that cannot be parsed as expected becomes onFailure with code
 * -1.
 */
package com.lenovo.smartpan.model.serverapi;

import android.util.Log;

import com.lenovo.smartpan.http.OnHttpListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备列表
 */
public class OneServerListDeviceAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerListDeviceAPI";
    private String url;
    private String accessToken;
    private OnListDeviceListener onListDeviceListener;

    public OneServerListDeviceAPI(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setOnListDeviceListener(OnListDeviceListener onListDeviceListener) {
        this.onListDeviceListener = onListDeviceListener;
    }

    /**
     * The callbacks read the listener field when the reply arrives, not when list() runs. A
     * listener set after list() still gets onSuccess or onFailure, but it misses onStart.
     */
    public void list() {
        url = "https://api.example/oneserver/api/v1/user/devices";
        if (onListDeviceListener != null) {
            onListDeviceListener.onStart(url);
        }
        new HashMap<>();
        // The token is concatenated into the query as it is, with no URL encoding, so it must
        // already be valid in a query string.
        httpUtils.get(url + "?token=" + accessToken , new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "result = " + result);
                try {
                    if (onListDeviceListener != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("result")) {
                            JSONArray array = jsonObject.getJSONArray("data");

                            // The listener's onSuccess is declared to throw JSONException. If it
                            // does, the catch below traps it and also reports onFailure with -1,
                            // so one response can produce both callbacks.
                            onListDeviceListener.onSuccess(url, array);

                        } else {
                            String msg = jsonObject.getJSONObject("error").getString("msg");
                            int code = jsonObject.getJSONObject("error").getInt("code");
                            onListDeviceListener.onFailure(url, code, msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (onListDeviceListener != null) {
                        onListDeviceListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable strMsg, int errorNo, String headers) {
                if (onListDeviceListener != null) {
                    // On a transport failure the helper's error number and its third string
                    // argument are passed on unchanged as the code and message.
                    onListDeviceListener.onFailure(url, errorNo, headers);
                }
            }
        });
    }

    public interface OnListDeviceListener {
        void onStart(String url);

        void onSuccess(String url, JSONArray array) throws JSONException;

        void onFailure(String url, int i, String s);
    }
}
