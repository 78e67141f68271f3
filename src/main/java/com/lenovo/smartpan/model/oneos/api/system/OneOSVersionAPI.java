// Wire: POST http://<ip>:<port>/oneapi/sys {"method":"version","session":S,"params":{}} -> data {"version":"5.3.0","revision":int}; S = current session (third ctor arg true) or "".
package com.lenovo.smartpan.model.oneos.api.system;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the firmware version running on a device at a given address. The callers treat -40001
 * (expired token) by refreshing the token and asking again, so the logged-in session is sent when
 * the third constructor argument is true.
 */
public class OneOSVersionAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSVersionAPI.class.getSimpleName();
    private OnSystemVersionListener listener;

    public interface OnSystemVersionListener {
        void onStart(String url);

        void onSuccess(String url, String version, int revision);

        void onFailure(String url, int errorNo, String errorMsg);
    }

    /**
     * @param withSession true sends the current login session, false an empty one
     */
    public OneOSVersionAPI(String ip, String port, boolean withSession) {
        super(ip, port, withSession ? OneOSGetSNAPI.currentSession() : "");
    }

    public void setOnSystemVersionListener(OnSystemVersionListener listener) {
        this.listener = listener;
    }

    public void query() {
        url = genOneOSAPIUrl(OneOSAPIs.SYSTEM_SYS);
        final String requestUrl = url;
        httpUtils.postJson(requestUrl, new RequestBody("version", session, new HashMap<String, Object>()), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        JSONObject data = json.getJSONObject("data");
                        listener.onSuccess(requestUrl, data.getString("version"), data.optInt("revision", 0));
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        listener.onFailure(requestUrl, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(requestUrl, HttpErrorNo.ERR_JSON_EXCEPTION, getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if (listener != null) {
                    listener.onFailure(requestUrl, errorNo, strMsg);
                }
            }
        });
        if (listener != null) listener.onStart(requestUrl);
    }
}
