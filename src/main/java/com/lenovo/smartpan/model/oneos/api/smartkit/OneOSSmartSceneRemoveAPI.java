/*
 * Sends a remove command with one cid and a list of fid values to the smartkit endpoint and
 * reports the outcome. remove stores the url, builds the map, fires onStart and posts through
 * httpUtils with the shared onHttpListener. That listener turns the JSON reply into onSuccess or
 * onFailure on the registered OnRemovePersonalListener.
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

public class OneOSSmartSceneRemoveAPI extends OneOSBaseAPI{
    private static final String TAG = "OneOSSmartRemoveAPI";
    private OnRemovePersonalListener onRemovePersonalListener;
    /**
     * Set by remove and read by both callbacks, so every report carries the url of the latest
     * remove call.
     */
    private String url;

    public interface OnRemovePersonalListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int code, String errorMsg);
    }

    public OneOSSmartSceneRemoveAPI(LoginSession session) {
        super(session);
    }

    public void setOnRemoveListener(OnRemovePersonalListener onRemovePersonalListener) {
        this.onRemovePersonalListener = onRemovePersonalListener;
    }

    /**
     * Neither cid nor the fid list is checked here, so a null or empty list goes into the map as
     * given.
     */
    public void remove(String cid,ArrayList<Integer> fid) {
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> map = new HashMap<>();
        map.put("cmd", "remove");
        map.put("cid", cid);
        map.put("fid", fid);

        if (onRemovePersonalListener != null) {
            onRemovePersonalListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("thing", session, map), onHttpListener);
    }

    private OnHttpListener onHttpListener = new OnHttpListener<String>() {
        @Override
        public void onSuccess(String result) {
            // Logging happens before the listener check, so the reply is logged even when no
            // listener is set.
            Log.d(TAG, "result = " + result);
            if (onRemovePersonalListener != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    // Success needs only result true. Any other content of the reply is ignored.
                    if (json.getBoolean("result")) {
                        onRemovePersonalListener.onSuccess(url);
                    } else {
                        // The error object must hold both msg and code. Without them the catch
                        // reports ERR_JSON_EXCEPTION instead.
                        String errorMsg = json.getJSONObject("error").getString("msg");
                        int errorCode = json.getJSONObject("error").getInt("code");
                        onRemovePersonalListener.onFailure(url, errorCode, errorMsg);
                    }
                } catch (JSONException e) {
                    onRemovePersonalListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            if (onRemovePersonalListener != null) {
                // Transport failures keep their own error number and message; the Throwable is
                // dropped.
                onRemovePersonalListener.onFailure(url, errorNo, strMsg);
            }
        }
    };
}
