/*
 * Opens a share by its code and password and returns the files it contains as OneOSFile beans.
 * list() puts the code, the encoded password and the serial number into the query, fires onStart
 * and issues a GET. On a true "result" the file list is taken from data.share.files and given to
 * onSuccess. Otherwise the server's error code and message go to onFailure, and JSON errors report
 * -1.
 */
package com.lenovo.smartpan.model.serverapi;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.utils.GsonUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看分享的文件列表
 */
public class OneServerListShareFilesAPI extends OneServerBaseAPI {
    private static final String TAG = "ListShareFilesAPI";
    private OnRequestListener onListShareListener;
    private String url;
    private String code;
    private String mAuthInfo;
    private String sn;

    public OneServerListShareFilesAPI(String code, String mAuthInfo, String sn) {
        this.code = code;
        this.mAuthInfo = mAuthInfo;
        this.sn = sn;
    }

    public void setOnListListener(OnRequestListener onListShareListener) {
        this.onListShareListener = onListShareListener;
    }

    public void list() {
        // Only the password passes through encodeParam; code and sn are inserted exactly as given.
        url = "https://api.example/oneserver/api/v2/share/file" + "?" + "code=" + code + "&password=" + encodeParam(mAuthInfo) + "&sn=" + sn;
        if (onListShareListener != null) {
            onListShareListener.onStart(url);
        }

        httpUtils.get(url, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {

                try {
                    if (onListShareListener != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("result")) {
                            JSONObject data = jsonObject.getJSONObject("data");

                            // The files sit two levels down, under data.share. A missing "share"
                            // or "files" key throws JSONException and ends in onFailure with -1.
                            JSONObject  share = data.getJSONObject("share");
                            Type type = new TypeToken<ArrayList<OneOSFile>>() {
                            }.getType();
                            ArrayList<OneOSFile> info = GsonUtils.decodeJSON(share.getString("files"), type);

                            onListShareListener.onSuccess(url, info);

                        } else {
                            String msg = jsonObject.getJSONObject("error").getString("msg");
                            // This local code shadows the share-code field and holds the server's
                            // error code.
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
                    onListShareListener.onFailure(url, errorNo, headers);
                }
            }
        });
    }

    /**
     * Form-encodes the value as UTF-8. For example, "a b&c" becomes "a+b%26c". String.valueOf
     * turns null into the text "null". The raw-value fallback would run only if UTF-8 were
     * unsupported, and every Java platform must support it.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    public interface OnRequestListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<OneOSFile> list);

        void onFailure(String url, int i, String s);
    }
}
