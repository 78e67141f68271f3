// Wire: POST <device>/oneapi/v1/app/dlna {"method":<cmd, e.g. "rescan">,"session":S,"params":{}} -> {"result":true}.
package com.lenovo.smartpan.model.oneos.api.app;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a command to the device's DLNA server, e.g. "rescan" to index its folders again. The
 * listener is optional.
 */
public class OneOSDlnaAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSDlnaAPI.class.getSimpleName();
    /**
     * Optional receiver. When it is null, the reply is not parsed and onStart is skipped.
     */
    private OnListFileListener listener;

    public interface OnListFileListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String errorMsg);
    }

    public OneOSDlnaAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setListener(OnListFileListener listener) {
        this.listener = listener;
    }

    /**
     * cmd is sent as the JSON "method" exactly as given, with empty params. Nothing here checks
     * it, so the device alone decides which commands are valid.
     */
    public void cmd(String cmd) {
        url = genOneOSAPIUrl(OneOSAPIs.DLNA_API);
        // This copy keeps the callback reporting this request's URL even if a later cmd() call
        // changes url.
        final String requestUrl = url;
        httpUtils.postJson(requestUrl, new RequestBody(cmd, session, new HashMap<String, Object>()), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        // Success carries no data. Only the "result" flag is read.
                        listener.onSuccess(requestUrl);
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        // If "error", "code" or "msg" is missing, getJSONObject or getInt throws,
                        // and the catch below reports a JSON error instead.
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
        // Called after the request is handed off, and only when a listener is set.
        if (listener != null) listener.onStart(requestUrl);
    }
}
