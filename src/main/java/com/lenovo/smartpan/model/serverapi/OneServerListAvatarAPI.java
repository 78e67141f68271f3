/*
 * Fetches the list of default avatar image URLs from the cloud service and delivers them to an
 * OnListAvatarListener. list() stores the url, reports onStart and sends a GET without parameters.
 * The callback reads "data" as text and decodes it with Gson into an ArrayList of strings. A false
 * result passes the server's error code and message to onFailure, and a JSON problem reported by
 * org.json gives -1.
 */
package com.lenovo.smartpan.model.serverapi;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneNas(智云) 默认头像列表
 */

public class OneServerListAvatarAPI extends OneServerBaseAPI{
    //OneNas(智云)链接地址
    private String url;

    private static final String TAG = "OneServerListAvatarAPI";
    /**
     * Only set through setListener; when it is null the reply is only logged.
     */
    private OnListAvatarListener listener;

    public interface OnListAvatarListener {
        void onStart(String url);
        void onSuccess(String url, ArrayList<String> urlList);
        void onFailure(String url, int errorNo, String strMsg);
    }

    /**
     * 构造方法
     */
    public OneServerListAvatarAPI(){
    }

    public void setListener(OnListAvatarListener listener) {
        this.listener = listener;
    }

    /**
     * No token or other parameters are sent, so every call issues the same GET.
     */
    public void list() {
        url = "https://nas-cloud.example/oneserver/api/v2/user/list/avatar";
        if (null != listener) {
            // onStart fires before the GET.
            listener.onStart(url);
        }

        httpUtils.get(url, new OnHttpListener<String>() {

            @Override
            public void onSuccess(String strResult) {
                Log.d(TAG, "result = " + strResult);
                if (null != listener) {
                    try {
                        JSONObject obj = new JSONObject(strResult);
                        boolean result = obj.getBoolean("result");
                        if (result) {
                            // Android's org.json getString returns the "data" value as JSON text
                            // even when it is an array, and Gson then decodes that text.
                            String strData = obj.getString("data");
                            // The TypeToken keeps the ArrayList<String> element type, which Java
                            // erases from a plain class literal.
                            Type type = new TypeToken<ArrayList<String>>(){}.getType();
                            ArrayList<String> urlList = (ArrayList<String>) GsonUtils.decodeJSON(strData, type);
                            listener.onSuccess(url, urlList);
                        } else {
                            JSONObject error = obj.getJSONObject("error");
                            String strMsg = error.getString("msg");
                            int errorNo = obj.getJSONObject("error").getInt("code");
                            // Server-reported failures pass the error code and message through
                            // unchanged.
                            listener.onFailure(url, errorNo, strMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A missing "result" or "data" key, or a false result without an "error"
                        // object, becomes onFailure with -1.
                        listener.onFailure(url, -1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (null != listener) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }
}
