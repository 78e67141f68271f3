/*
 * Creates a share for a set of files on a device and returns its code, password, title and time
 * window through OnShareListener. The constructor copies the file list and fixes the token, device
 * serial, title and duration. share() builds an object body from these plus fixed client and type
 * values, posts it and parses the reply. Unlike the sibling request classes, it calls onStart
 * after the request has been handed to httpUtils rather than before.
 */
package com.lenovo.smartpan.model.serverapi;

import android.util.Log;

import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.serverapi.bean.ShareFileInfo;
import com.lenovo.smartpan.utils.GsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneServerShareFileAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerShareFileAPI";
    private String token;
    private String url;
    private String sn;
    private String title;

    public OneServerShareFileAPI(String token, String sn, long duration, List<ShareFileInfo> files, String title) {
        this.token = token;
        this.sn = sn;
        this.duration = duration;
        this.title = title;
        // addAll copies the caller's list, so later changes to that list do not alter what is
        // shared; a null list throws NullPointerException here.
        this.files.addAll(files);
    }

    private long duration;
    private List<ShareFileInfo> files = new ArrayList<>();
    private OnShareListener onShareListener;

    public void setOnShareListener(OnShareListener listener) {
        this.onShareListener = listener;
    }

    public void share() {
        url = "https://cloud.example/oneserver/api/v2/user/share/file";
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("token", token);
        paramMap.put("client", "android");
        // type is sent as the string "1", while duration is sent as a number.
        paramMap.put("type", "1");
        paramMap.put("sn", sn);
        paramMap.put("title", title);
        paramMap.put("duration", duration);
        // Gson serializes the ShareFileInfo list, and the result is reparsed into a JSONArray so
        // the body nests the files as an array. If that fails, the "files" key is absent and the
        // request is still posted.
        String fileInfos = GsonUtils.encodeJSON(files);
        try {
            JSONArray array = new JSONArray(fileInfos);
            paramMap.put("files", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpUtils.postObject(url, paramMap, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (null != onShareListener) {
                    Log.d(TAG, "onSuccess: result received");
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.getBoolean("result")) {
                            // All five fields must be present; a missing one throws JSONException
                            // and becomes onFailure with code -1.
                            JSONObject data = json.getJSONObject("data");
                            String code = data.getString("code");
                            String title = data.getString("title");
                            String password = data.getString("password");
                            long createAt = data.getLong("create_at");
                            long expiredAt = data.getLong("expired_at");

                            // The arguments go in the interface's order (code, password, title),
                            // not the order in which they were read.
                            onShareListener.onSuccess(url, code,password,title,createAt,expiredAt);
                        } else {
                            String errorMSg = json.getJSONObject("error").getString("msg");
                            int errorCode = json.getJSONObject("error").getInt("code");
                            onShareListener.onFailure(url, errorCode, errorMSg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        onShareListener.onFailure(url, -1, e.getMessage());
                    }

                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (null != onShareListener) {
                    onShareListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
        // Runs only after post() has been invoked, so onStart precedes the reply callbacks only if
        // httpUtils delivers them later.
        if (null != onShareListener) {
            onShareListener.onStart(url);
        }
    }

    public interface OnShareListener {
        void onStart(String url);

        void onSuccess(String url, String code, String password, String title, long createAt, long expiredAt);


        void onFailure(String url, int errorNo, String strMsg);
    }
}
