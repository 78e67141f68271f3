/*
 * Fetches startup configuration for the Android client from the cloud launcher endpoint, with no
 * token. It hands the first "data" element to OnRequestListener as a raw JSONObject. getInfo()
 * sets url, logs it and issues a GET, and the callback parses the reply only if a listener is set.
 * The listener has no onStart, so callers get no signal before the request goes out.
 */
package com.lenovo.smartpan.model.serverapi;

import android.util.Log;

import com.lenovo.smartpan.http.OnHttpListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneNas(智云)获取启动信息
 */

public class OneServerLauncherAPI extends OneServerBaseAPI{
    //OneNas(智云)链接地址
    private String url;
    private static final String TAG = "OneServerLauncherAPI";

    /**
     * Callbacks for getInfo(); onSuccess receives the JSONObject as parsed, so callers read its
     * fields themselves.
     */
    public interface OnRequestListener {
        void onSuccess(String url, JSONObject jsonData);
        void onFailure(String url, int errorNo, String strMsg);
    }

    private OnRequestListener onRequestListener;

    /**
     * 构造方法
     */
    public OneServerLauncherAPI(){
    }

    public void setOnRequestListener(OnRequestListener onRequestListener) {
        this.onRequestListener = onRequestListener;
    }

    /**
     * Fetches launcher info and hands back only the first element of "data". onSuccess needs a
     * true result. onFailure is called only on a transport or parse error.
     */
    public void getInfo() {
        // The client type is fixed in the query string.
        url = "https://nas-cloud.example/oneserver/api/v1/app/launcher?client=android";
        Log.d(TAG, "onSuccess: url is " + url);
        httpUtils.get(url, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String strResult) {
                Log.d(TAG, "result = " + strResult);
                if (null != onRequestListener) {
                    try {
                        JSONObject obj = new JSONObject(strResult);
                        boolean result = obj.getBoolean("result");
                        if (result) {
                            JSONArray data = obj.getJSONArray("data");
                            // An empty "data" array makes get(0) throw JSONException, which is
                            // reported as onFailure with -1.
                            JSONObject temp = (JSONObject)data.get(0);
                            onRequestListener.onSuccess(url, temp);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onRequestListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Transport failures are logged before being passed on, even when no listener is
                // set.
                Log.d(TAG, "onFailure: strMsg = " + strMsg);
                if (null != onRequestListener) {
                    onRequestListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }
}
