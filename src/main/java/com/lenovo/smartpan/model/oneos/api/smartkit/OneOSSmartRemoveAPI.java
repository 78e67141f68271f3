/*
 * Sends a remove command for a cid and a list of fid values to the smartkit endpoint under the
 * body tag "person", and reports the outcome through OnRemovePersonalListener. remove fires
 * onStart before posting. The reply is judged only by its "result" flag: true yields onSuccess
 * with no data, and false forwards the server's error code and message. Unreadable JSON or missing
 * keys become ERR_JSON_EXCEPTION.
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

public class OneOSSmartRemoveAPI extends OneOSBaseAPI {

    private static final String TAG = "OneOSSmartRemoveAPI";

    private String url;
    /**
     * If null, requests still go out, but replies are dropped without being parsed.
     */
    private OnRemovePersonalListener onRemovePersonalListener;

    public OneOSSmartRemoveAPI(LoginSession session) {
        super(session);
    }

    public void setOnRemoveListener(OnRemovePersonalListener onRemovePersonalListener) {
        this.onRemovePersonalListener = onRemovePersonalListener;
    }

    /**
     * Nothing here checks fid. An empty list is sent as given, placed into the map under "fid".
     */
    public void remove(String cid, ArrayList<Integer> fid) {
        // Stored in a field so both callbacks report the URL of the latest call.
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("cmd", "remove");
        jsonMap.put("cid", cid);
        jsonMap.put("fid", fid);

        if (onRemovePersonalListener != null) {
            onRemovePersonalListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("person", session, jsonMap), onHttpListener);
    }

    private OnHttpListener onHttpListener = new OnHttpListener<String>() {
        @Override
        public void onSuccess(String t) {
            Log.d(TAG, "result = " + t);
            if (onRemovePersonalListener != null) {
                try {
                    JSONObject responseJSONObject = new JSONObject(t);
                    boolean isSuccess = responseJSONObject.getBoolean("result");
                    if (isSuccess) {
                        // No "data" is read, so a success reply needs only "result": true.
                        onRemovePersonalListener.onSuccess(url);
                    } else {
                        // A false result without an "error" object, or without its msg or code,
                        // throws and is reported as ERR_JSON_EXCEPTION instead.
                        JSONObject errorJSONObject = responseJSONObject.getJSONObject("error");
                        String errorMsg = errorJSONObject.getString("msg");
                        int errorCode = errorJSONObject.getInt("code");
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
            // Transport-level failure, passed through with the HTTP layer's number and message.
            if (onRemovePersonalListener != null) {
                onRemovePersonalListener.onFailure(url, errorNo, strMsg);
            }
        }
    };

    public interface OnRemovePersonalListener {

        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
