// Wire: POST <device>/oneapi/sys {"method":"upgrade","session":S,"params":{"url":<firmware package url>}} -> {"result":true}; progress then comes as events sys/upgrade {percent,errno,status}.
package com.lenovo.smartpan.model.oneos.api.system;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the device to download and install a firmware package. onSuccess only means the device
 * took the request (its boolean is true); the download and install progress arrives through the
 * device events (channel "sys", action "upgrade").
 */
public class OneOSInstallAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSInstallAPI.class.getSimpleName();
    /**
     * May be null; then the reply is ignored and onStart is not called.
     */
    private OnSystemInstallListener listener;

    public interface OnSystemInstallListener {
        void onStart(String url);

        /**
         * accepted is true on every success call this class makes; a refused request arrives as
         * onFailure instead.
         */
        void onSuccess(String url, boolean accepted);

        void onFailure(String url, int errorNo, String errorMsg);
    }

    public OneOSInstallAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnSystemInstallListener(OnSystemInstallListener listener) {
        this.listener = listener;
    }

    /**
     * packageUrl is sent unchanged as the "url" parameter.
     */
    public void install(String packageUrl) {
        url = genOneOSAPIUrl(OneOSAPIs.SYSTEM_SYS);
        // Kept in a final local, so the callbacks report this request's url even if url is
        // assigned again by another call.
        final String requestUrl = url;
        Map<String, Object> params = new HashMap<>();
        params.put("url", packageUrl);
        httpUtils.postJson(requestUrl, new RequestBody("upgrade", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // A missing "result" key throws and is reported as ERR_JSON_EXCEPTION; false
                    // passes on the device's own error code and message.
                    if (json.getBoolean("result")) {
                        listener.onSuccess(requestUrl, true);
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        // A false result without an "error" object, code or msg also throws and
                        // ends in the JSON failure below.
                        listener.onFailure(requestUrl, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(requestUrl, HttpErrorNo.ERR_JSON_EXCEPTION, getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Transport failures are logged even with no listener, then passed on with the
                // transport's own code and message.
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if (listener != null) {
                    listener.onFailure(requestUrl, errorNo, strMsg);
                }
            }
        });
        // onStart comes only after postJson returns.
        if (listener != null) listener.onStart(requestUrl);
    }
}
