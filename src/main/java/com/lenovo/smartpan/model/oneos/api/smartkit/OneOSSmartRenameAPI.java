/*
 * Sends a rename command for one cid with a new name to the smartkit endpoint under body tag
 * "person", and reports the outcome through OnRenamePersonalListener. rename fires onStart before
 * posting. The reply handler checks only "result": false replies map to the server's error, and
 * parse failures map to ERR_JSON_EXCEPTION.
 */
package com.lenovo.smartpan.model.oneos.api.smartkit;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSSmartRenameAPI extends OneOSBaseAPI {

    private static final String TAG = "OneOSRenamePersonalAPI";

    private String url;
    /**
     * Null means the request is sent but its reply is never parsed.
     */
    private OnRenamePersonalListener onRenameStarListener;

    public OneOSSmartRenameAPI(LoginSession session) {
        super(session);
    }

    public void setOnRenameListener(OnRenamePersonalListener onRenameStarListener) {
        this.onRenameStarListener = onRenameStarListener;
    }

    /**
     * name goes into the map unchecked, so an empty or null value is passed on as given.
     */
    public void rename(String cid, String name) {
        // Kept in a field, so replies report the URL of the most recent rename.
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("cmd", "rename");
        jsonMap.put("cid", cid);
        jsonMap.put("name", name);

        if (onRenameStarListener != null) {
            onRenameStarListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("person", session, jsonMap), onHttpListener);
    }

    private OnHttpListener onHttpListener = new OnHttpListener<String>() {
        @Override
        public void onSuccess(String t) {
            Log.d(TAG, "result = " + t);
            if (onRenameStarListener != null) {
                try {
                    JSONObject responseJSONObject = new JSONObject(t);
                    boolean isSuccess = responseJSONObject.getBoolean("result");
                    if (isSuccess) {
                        // Success carries no data, so the caller keeps track of the new name
                        // itself.
                        onRenameStarListener.onSuccess(url);
                    } else {
                        // Example: {"result":false,"error":{"code":-3,"msg":"x"}} gives
                        // onFailure(url, -3, "x").
                        JSONObject errorJSONObject = responseJSONObject.getJSONObject("error");
                        String errorMsg = errorJSONObject.getString("msg");
                        int errorCode = errorJSONObject.getInt("code");
                        onRenameStarListener.onFailure(url, errorCode, errorMsg);
                    }
                } catch (JSONException e) {
                    // Also reached when "result" or any of the error fields is missing or
                    // mistyped.
                    onRenameStarListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            // Transport failures pass through with their own number and message.
            if (onRenameStarListener != null) {
                onRenameStarListener.onFailure(url, errorNo, strMsg);
            }
        }
    };

    public interface OnRenamePersonalListener {

        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
