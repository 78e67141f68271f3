/*
 * Sends a permission-change command for one user to the device's user API and reports plain
 * success or failure to a registered listener. setPerm builds the URL, posts the caller's command
 * with the username and one permission name, and calls onStart before sending. onHttpListener
 * parses the reply, and a successful reply passes on only the URL, with no payload. Every callback
 * reports the url that setPerm last stored.
 */
package com.lenovo.smartpan.model.oneos.api.userperm;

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

public class OneOSSetUserPermAPI extends OneOSBaseAPI {

    private static final String TAG = "OneOSSetUserPermAPI";
    private String url;
    private OnSetUserPermListener onSetUserPermListener;
    private OnHttpListener onHttpListener = new OnHttpListener<String>() {
        @Override
        public void onSuccess(String result) {
            Log.d(TAG, "result = "+result);
            if (onSetUserPermListener != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The reply has the same shape as in the get call: true means success,
                    // otherwise an "error" object; missing keys raise JSONException.
                    if (jsonObject.getBoolean("result")) {
                        onSetUserPermListener.onSuccess(url);
                    } else {
                        String msg = jsonObject.getJSONObject("error").getString("msg");
                        int code = jsonObject.getJSONObject("error").getInt("code");
                        onSetUserPermListener.onFailure(url, code, msg);
                    }
                } catch (JSONException e) {
                    // Malformed JSON or missing keys become ERR_JSON_EXCEPTION, with a localized
                    // message read from the context's resources.
                    onSetUserPermListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            if (onSetUserPermListener != null) {
                onSetUserPermListener.onFailure(url, errorNo, strMsg);
            }
        }

    };

    public OneOSSetUserPermAPI(LoginSession session) {
        super(session);
    }

    public interface OnSetUserPermListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorNo, String strMsg);
    }


    public void setOnSetUserPermListener(OnSetUserPermListener onSetUserPermListener) {
        this.onSetUserPermListener = onSetUserPermListener;
    }

    /**
     * cmd is forwarded as the request's "cmd" without any check; unlike the get call, perm_name
     * here is a single string, not a list.
     */
    public void setPerm(String usrname, String perm_name, String cmd) {
        url = genOneOSAPIUrl("/oneapi/v1/user");
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("cmd", cmd);
        dataMap.put("username", usrname);
        dataMap.put("perm_name", perm_name);
        if (onSetUserPermListener != null) {
            onSetUserPermListener.onStart(url);
        }
        // The "fperm" tag and the session go into the RequestBody envelope that wraps dataMap.
        httpUtils.postJson(url, new RequestBody("fperm", session, dataMap), onHttpListener);
    }
}
