// Wire: POST <device>/oneapi/v1/app/samba {"method":"conf","session":S,"params":{"cmd":"guest","guest":""|"yes"|"no"}} -> data {"guest":"yes"|"no"} ("" only reads).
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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads or sets guest access (login without password) of the device's Samba share: "yes" turns it
 * on, "no" off, "" only reads it. onSuccess gets whether guest access is on afterwards.
 */
public class OneOSSambaGuestAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSSambaGuestAPI.class.getSimpleName();
    /**
     * Optional receiver. When it is null, the reply is ignored and onStart is skipped.
     */
    private OnRequestListener listener;

    public interface OnRequestListener {
        void onStart(String url);

        void onSuccess(String url, boolean isGuest);

        void onFailure(String url, int errorNo, String errorMsg);
    }

    public OneOSSambaGuestAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setListener(OnRequestListener listener) {
        this.listener = listener;
    }

    /**
     * option "yes" turns guest access on, "no" turns it off, and "" only reads it. Other strings
     * are sent unchanged and left for the device to judge.
     */
    public void conf(String option) {
        url = genOneOSAPIUrl(OneOSAPIs.SAMBA_API);
        final String requestUrl = url;
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "guest");
        // null is sent as "", so conf(null) is a read.
        params.put("guest", option == null ? "" : option);
        // The method is always "conf". The "cmd" parameter is what selects the guest setting on
        // the shared Samba endpoint.
        httpUtils.postJson(requestUrl, new RequestBody("conf", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        // "data" must be present on success. Without it getJSONObject throws and
                        // the listener gets ERR_JSON_EXCEPTION.
                        JSONObject data = json.getJSONObject("data");
                        // Example: "YES" gives true because case is ignored, and "no" gives false.
                        // A missing key defaults to "no", and any other string also counts as off.
                        listener.onSuccess(requestUrl, "yes".equalsIgnoreCase(data.optString("guest", "no")));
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
        // The request has already been handed to httpUtils when this runs.
        if (listener != null) listener.onStart(requestUrl);
    }
}
