/*
 * Sends an avatar command pairing one cid with a single fid to the smartkit endpoint and reports
 * the outcome. The flow matches the other smartkit calls: set stores the url, fires onStart and
 * posts via httpUtils, and the shared onHttpListener maps the JSON reply onto the registered
 * OnSetCoverListener. Unlike the list, remove and tag requests, the body is built with "person"
 * rather than "thing".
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

public class OneOSSmartSetCoverAPI extends OneOSBaseAPI {

    private static final String TAG = "OneOSSmartRemoveAPI";
    private OnSetCoverListener onSetCoverListener;
    /**
     * Callbacks read this field, so they report the url stored by the latest set call.
     */
    private String url;

    public interface OnSetCoverListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int code, String errorMsg);
    }

    public OneOSSmartSetCoverAPI(LoginSession session) {
        super(session);
    }

    public void setOnSetCoverListener(OnSetCoverListener onSetCoverListener) {
        this.onSetCoverListener = onSetCoverListener;
    }

    /**
     * Takes a single int fid, while remove takes a list of them.
     */
    public void set(String cid,int fid) {
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> map = new HashMap<>();
        map.put("cmd", "avatar");
        map.put("cid", cid);
        map.put("fid", fid);

        if (onSetCoverListener != null) {
            onSetCoverListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("person", session, map), onHttpListener);
    }

    private OnHttpListener onHttpListener = new OnHttpListener<String>() {
        @Override
        public void onSuccess(String result) {
            Log.d(TAG, "result = " + result);
            // Without a listener, the reply is only logged.
            if (onSetCoverListener != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    // A missing result key throws JSONException and ends in the catch below.
                    if (json.getBoolean("result")) {
                        onSetCoverListener.onSuccess(url);
                    } else {
                        // For {"result":false,"error":{"code":5,"msg":"denied"}} this leads to
                        // onFailure(url, 5, "denied").
                        String errorMsg = json.getJSONObject("error").getString("msg");
                        int errorCode = json.getJSONObject("error").getInt("code");
                        onSetCoverListener.onFailure(url, errorCode, errorMsg);
                    }
                } catch (JSONException e) {
                    // The message is read through context, so context must be usable when a reply
                    // fails to parse.
                    onSetCoverListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            if (onSetCoverListener != null) {
                onSetCoverListener.onFailure(url, errorNo, strMsg);
            }
        }
    };
}
