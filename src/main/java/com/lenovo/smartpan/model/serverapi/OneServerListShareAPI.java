/*
 * Fetches one page of the shares the user has made on a device and decodes them into ShareInfo
 * beans. The constructor fixes the token, page and serial number. list() builds the query URL,
 * fires onStart and issues a GET. When "result" is true, the "data" object supplies the page
 * number, the page count and the share list to onSuccess. Otherwise error.code and error.msg go to
 * onFailure, and parse errors report -1.
 */
package com.lenovo.smartpan.model.serverapi;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.serverapi.bean.ShareInfo;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备分享列表
 */
public class OneServerListShareAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerListShareAPI";
    private String url;
    private String token;
    private String sn;
    /**
     * The default of 0 is always replaced by the constructor argument, while num fixes the page
     * size at 100 entries.
     */
    private int page = 0;
    private int num = 100;
    private OnListShareListener onListShareListener;

    public OneServerListShareAPI(String token, int page, String sn) {
        this.page = page;
        this.token = token;
        this.sn = sn;
    }

    public void setOnListShareListener(OnListShareListener onListShareListener) {
        this.onListShareListener = onListShareListener;
    }

    public void list() {
        // For example, token "t", page 2 and sn "S" give …/share/file?token=t&num=100&page=2&sn=S.
        // None of the values are URL-encoded.
        url = "https://api.example/oneserver/api/v2/user/share/file" + "?token=" + token + "&num=" + num + "&page=" + page + "&sn=" + sn;
        if (onListShareListener != null) {
            onListShareListener.onStart(url);
        }
        httpUtils.get(url, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "result = " + result);
                try {
                    if (onListShareListener != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("result")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            data.getInt("total");
                            int pages = data.getInt("pages");
                            // This local shadows the page field. It is the page number the server
                            // reports back, not necessarily the one requested.
                            int page = data.getInt("page");
                            Type type = new TypeToken<ArrayList<ShareInfo>>() {
                            }.getType();
                            // The "list" value is read back as text and decoded by Gson, through a
                            // TypeToken, into ArrayList<ShareInfo>. If the key is missing,
                            // getString throws and the request ends in onFailure with -1.
                            ArrayList<ShareInfo> shares = GsonUtils.decodeJSON(data.getString("list"), type);

                            onListShareListener.onSuccess(url, page, pages, shares);
                        } else {
                            String msg = jsonObject.getJSONObject("error").getString("msg");
                            int code = jsonObject.getJSONObject("error").getInt("code");
                            onListShareListener.onFailure(url, code, msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (onListShareListener != null) {
                        onListShareListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable strMsg, int errorNo, String headers) {
                if (onListShareListener != null) {
                    // A transport failure passes the helper's error number and third string
                    // through as code and message.
                    onListShareListener.onFailure(url, errorNo, headers);
                }
            }
        });
    }

    public interface OnListShareListener {
        void onStart(String url);

        void onSuccess(String url, int page, int pages, ArrayList<ShareInfo> shares);

        void onFailure(String url, int i, String s);
    }
}
