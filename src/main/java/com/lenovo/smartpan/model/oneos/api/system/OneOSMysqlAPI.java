// Wire: POST <device>/oneapi/sys {"method":"mysql","session":S,"params":{"cmd":"status"|"rebuild"}} -> data {"status":int} (0 database sound, 1 rebuilt, other = damaged).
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
 * Checks ("status") or rebuilds ("rebuild") the device's file database. onSuccess gets the
 * database state: 0 sound, 1 rebuilt (a reboot is then due), any other value damaged.
 */
public class OneOSMysqlAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSMysqlAPI.class.getSimpleName();
    /**
     * May be null; replies are then dropped without parsing.
     */
    private OnMysqlListener listener;

    public interface OnMysqlListener {
        void onStart(String url);

        /**
         * status is passed through as the device sent it.
         */
        void onSuccess(String url, int status);

        void onFailure(String url, int errorNo, String errorMsg);
    }

    public OneOSMysqlAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setListener(OnMysqlListener listener) {
        this.listener = listener;
    }

    /**
     * cmd is sent unchanged; no value is checked here, so any other word reaches the device as is.
     */
    public void action(String cmd) {
        url = genOneOSAPIUrl(OneOSAPIs.SYSTEM_SYS);
        // Final local copy, so the callbacks report this request's url even if the url field is
        // set again.
        final String requestUrl = url;
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", cmd);
        httpUtils.postJson(requestUrl, new RequestBody("mysql", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        // Needs both the "data" object and an integer "status". If either is
                        // missing, the JSONException path reports ERR_JSON_EXCEPTION instead of
                        // using a default.
                        listener.onSuccess(requestUrl, json.getJSONObject("data").getInt("status"));
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        // On a false result, the device's error code and message are passed on
                        // unchanged.
                        listener.onFailure(requestUrl, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(requestUrl, HttpErrorNo.ERR_JSON_EXCEPTION, getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Network or HTTP failure: logged, then handed to the listener if one is set.
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if (listener != null) {
                    listener.onFailure(requestUrl, errorNo, strMsg);
                }
            }
        });
        // onStart fires once the request has been passed to httpUtils, after postJson returns.
        if (listener != null) listener.onStart(requestUrl);
    }
}
