/*
 * Deletes the entry with a given cid through the smartkit endpoint, using the "delete" command
 * under the "person" tag. delete stores the URL, fires onStart and posts. The shared
 * onHttpListener maps a true result to onSuccess, and a false result, a malformed reply or a
 * transport error to onFailure. Nothing beyond the result flag is read from a successful reply.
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

public class OneOSSmartDeleteAPI extends OneOSBaseAPI {
    private static final String TAG = "OneOSSmartDeleteAPI";
    private OnDeletePersonalListener onDeletePersonalListener;
    private String url;
    private OnHttpListener onHttpListener = new OnHttpListener<String>() {
        @Override
        public void onSuccess(String result) {
            Log.d(TAG, "result = " + result);
            // If no listener is set when the reply arrives, the reply is only logged.
            if (onDeletePersonalListener != null) {
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.getBoolean("result")) {
                        onDeletePersonalListener.onSuccess(url);

                    } else {
                        // Reading msg and code both need an error object; without it, the
                        // JSONException path reports ERR_JSON_EXCEPTION.
                        String msg = obj.getJSONObject("error").getString("msg");
                        int code = obj.getJSONObject("error").getInt("code");
                        onDeletePersonalListener.onFailure(url, code, msg);
                    }
                } catch (JSONException e) {
                    onDeletePersonalListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            // A transport failure passes errorNo and strMsg through, and the Throwable is dropped.
            if (onDeletePersonalListener != null) {
                onDeletePersonalListener.onFailure(url, errorNo, strMsg);
            }
        }
    };

    public OneOSSmartDeleteAPI(LoginSession session) {
        super(session);
    }

    public void setOnDeleteListener(OnDeletePersonalListener listener) {
        this.onDeletePersonalListener = listener;
    }

    /**
     * cid is sent unchecked. Each call overwrites url, so the callbacks of earlier calls pass back
     * the latest URL, which is the same path every time.
     */
    public void delete(String cid) {
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "delete");
        params.put("cid", cid);
        if (onDeletePersonalListener != null) {
            onDeletePersonalListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("person", session, params), onHttpListener);
    }

    public interface OnDeletePersonalListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
