/*
 * Sends a set_img_cluster command carrying one mid and a list of cid values to the smartkit
 * endpoint. setTag stores the url, fires onStart and posts the map through httpUtils with the
 * shared onHttpListener. That listener reads the JSON reply and calls onSuccess or onFailure on
 * the registered OnSetPicTagsListener, giving up silently when none is set.
 */
package com.lenovo.smartpan.model.oneos.api.smartkit;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSSmartSetPicTagsAPI extends OneOSBaseAPI {

    private static final String TAG = "OneOSSmartSetPicTagsAPI";
    private OnSetPicTagsListener onSetPicTagsListener;
     /**
      * Written by setTag and read by both callbacks, so every report carries the url of the latest
      * call.
      */
     private String url;

    public interface OnSetPicTagsListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int code, String errorMsg);
    }

    public OneOSSmartSetPicTagsAPI(LoginSession session) {
        super(session);
    }

    public void setOnPicTagsListener(OnSetPicTagsListener onSetPicTagsListener) {
        this.onSetPicTagsListener = onSetPicTagsListener;
    }

    /**
     * The cid list is put into the map unchecked, so a null or empty list is not rejected here.
     */
    public void setTag(String mid,ArrayList<String> cid) {
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> map = new HashMap<>();
        map.put("cmd", "set_img_cluster");
        map.put("mid", mid);
        map.put("cid", cid);

        // onStart fires before the post, so the listener hears of the request before any reply can
        // arrive.
        if (onSetPicTagsListener != null) {
            onSetPicTagsListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("thing", session, map), onHttpListener);
    }

    private OnHttpListener onHttpListener = new OnHttpListener<String>() {
        @Override
        public void onSuccess(String result) {
            Log.d(TAG, "result = " + result);
            if (onSetPicTagsListener != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    // Only result true counts as success. A missing result key throws and reaches
                    // the catch below.
                    if (json.getBoolean("result")) {
                        onSetPicTagsListener.onSuccess(url);
                    } else {
                        // Both msg and code must be present under error, or the reply is reported
                        // as ERR_JSON_EXCEPTION instead.
                        String errorMsg = json.getJSONObject("error").getString("msg");
                        int errorCode = json.getJSONObject("error").getInt("code");
                        onSetPicTagsListener.onFailure(url, errorCode, errorMsg);
                    }
                } catch (JSONException e) {
                    onSetPicTagsListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            // Network-level failures keep their own error number and message; the Throwable is not
            // passed on.
            if (onSetPicTagsListener != null) {
                onSetPicTagsListener.onFailure(url, errorNo, strMsg);
            }
        }
    };
}
