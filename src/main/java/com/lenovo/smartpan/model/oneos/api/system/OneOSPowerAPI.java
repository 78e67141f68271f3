/*
 * Issues one power request per power() call and reports the reply through OnPowerListener. A true
 * "result" gives onSuccess with the flag that was passed in, and a false one gives onFailure with
 * the device's error code and message. A parse error or a transport failure also ends in
 * onFailure.
 */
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
 * Powers the device off or reboots it.
 * <p>
 * Request: POST &lt;device&gt;/oneapi/sys, {"method":"power","session":S,"params":{"cmd":"halt"}}
 * for power off, "reboot" for a restart. Reply: {"result":true} or the usual error object.
 * onSuccess passes on whether a power off was asked for. A null listener is allowed.
 */
public class OneOSPowerAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSPowerAPI.class.getSimpleName();
    /**
     * Null means no callbacks at all; the request is still sent.
     */
    private OnPowerListener listener;

    public interface OnPowerListener {
        void onStart(String url);

        void onSuccess(String url, boolean isPowerOff);

        void onFailure(String url, int errorNo, String errorMsg);
    }

    public OneOSPowerAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnPowerListener(OnPowerListener listener) {
        this.listener = listener;
    }

    /**
     * Final so the anonymous callback can echo it back in onSuccess.
     */
    public void power(final boolean isPowerOff) {
        url = genOneOSAPIUrl(OneOSAPIs.SYSTEM_SYS);
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", isPowerOff ? "halt" : "reboot");
        // The callbacks read the url field when they run rather than a local copy, so they report
        // whatever url the latest call on this object stored.
        httpUtils.postJson(url, new RequestBody("power", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        listener.onSuccess(url, isPowerOff);
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        // A false result without an "error" object or its keys throws and falls
                        // through to the ERR_JSON_EXCEPTION report.
                        listener.onFailure(url, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });
        // Called after postJson returns, once the request has been handed over.
        if (listener != null) listener.onStart(url);
    }
}
