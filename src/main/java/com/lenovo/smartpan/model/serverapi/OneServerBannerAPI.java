/*
 * Downloads a JSON list of banner entries from a config address, decodes it into BannerInfo
 * objects through GsonUtils, and hands the list to an OnConfigListener. config signals the start
 * and issues the GET. On success it passes the decoded list; transport failures pass the HTTP
 * layer's code and message.
 */
package com.lenovo.smartpan.model.serverapi;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.serverapi.bean.BannerInfo;
import com.lenovo.smartpan.utils.GsonUtils;

import java.util.ArrayList;

public class OneServerBannerAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerBannerAPI";
    public OneServerBannerAPI() {

    }

    private OnConfigListener onConfigListener;
    public void setOnConfigListener(OnConfigListener l) {
        this.onConfigListener = l;
    }
    private String url;
    public void config() {
        // The url given to the listener is this stored value, not the config address that is
        // actually fetched below.
        url = "https://nas-cloud.example/oneserver/api/v1/user/devices";
        if (onConfigListener != null) {
            onConfigListener.onStart(url);
        }
        httpUtils.get("https://cloud-config.example/lunbo/config.json", new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "result = " + result);
                if (onConfigListener != null) {
                    // There is no try/catch here, so the reply goes straight to GsonUtils; what a
                    // malformed reply produces depends on GsonUtils.decodeJSON.
                    ArrayList<BannerInfo> bannerInfos = (ArrayList<BannerInfo>) GsonUtils.decodeJSON(result, new TypeToken<ArrayList<BannerInfo>>(){}.getType());
                    onConfigListener.onSuccess(url, bannerInfos);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (onConfigListener != null) {
                    onConfigListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    public interface OnConfigListener {
        void onStart(String url);
        void onSuccess(String url, ArrayList<BannerInfo> bannerInfos);
        void onFailure(String url, int errorNo, String strMsg);
    }
}
