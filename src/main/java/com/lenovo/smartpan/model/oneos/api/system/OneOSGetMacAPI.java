/*
 * Posts "getmac" to a device given by ip and port and reports its MAC and LAN ip to an
 * OnGetMacListener. The session token is fixed once in the constructor, so a later login or logout
 * does not change what is sent. Callbacks run only while a listener is set, and onStart fires
 * after the post is issued.
 */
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
 * Reads the device's network identity: MAC address and LAN ip.
 * <p>
 * Request: POST http://&lt;ip&gt;:&lt;port&gt;/oneapi/net, {"method":"getmac","session":S,"params":{}}
 * (S as in OneOSGetSNAPI). Reply: {"result":true,"data":{"mac":"AA:BB:CC:DD:EE:FF","ip":str}}.
 */
public class OneOSGetMacAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSGetMacAPI.class.getSimpleName();
    /**
     * May be null; replies are then read by nobody.
     */
    private OnGetMacListener listener;

    public interface OnGetMacListener {
        void onStart(String url);

        void onSuccess(String url, String mac, String lanIp);

        void onFailure(String url, int errorNo, String errorMsg);
    }

    public OneOSGetMacAPI(String ip, String port, boolean withoutSession) {
        // withoutSession true sends ""; otherwise OneOSGetSNAPI.currentSession supplies the
        // current token, itself "" when nobody is logged in.
        super(ip, port, withoutSession ? "" : OneOSGetSNAPI.currentSession());
    }

    public void setOnGetMacListener(OnGetMacListener listener) {
        this.listener = listener;
    }

    public void getMac() {
        url = genOneOSAPIUrl(OneOSAPIs.NET_GET_MAC);
        httpUtils.postJson(url, new RequestBody("getmac", session, new HashMap<String, Object>()), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        JSONObject data = json.getJSONObject("data");
                        // "mac" is required, and a missing value throws into the catch. "ip" is
                        // optional and falls back to "".
                        listener.onSuccess(url, data.getString("mac"), data.optString("ip", ""));
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        listener.onFailure(url, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse errors are reported as ERR_JSON_EXCEPTION with the localized message.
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
        // Fires after postJson returns, not before the request.
        if (listener != null) listener.onStart(url);
    }
}
