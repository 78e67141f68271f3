// Wire: POST <device>/oneapi/v1/app {"method":"state"|"on"|"off","session":S,"params":{"pack":<app>}} -> state: data {"stat":"on"|"off","ver":str}; on/off: {"result":true} (data {} as for pack "clock").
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
 * Reads and switches a device app (package "samba", "netatalk", "dlna", ...). After state() the
 * boolean of onSuccess says whether the app runs; after on() and off() it says that the switch
 * was done, so it is true for a successful "off" too.
 */
public class OneOSAppManageAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSAppManageAPI.class.getSimpleName();
    /**
     * The one receiver for replies. While it is null, replies are not parsed and onStart is
     * skipped.
     */
    private OnManagePluginListener listener;

    public interface OnManagePluginListener {
        void onStart(String url);

        void onSuccess(String url, String pack, String ver, boolean result);

        void onFailure(String url, String pack, int errorNo, String errorMsg);
    }

    public OneOSAppManageAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnManagePluginListener(OnManagePluginListener listener) {
        this.listener = listener;
    }

    /**
     * Only for this command does the boolean of onSuccess come from the reply's "stat" value.
     */
    public void state(String pack) {
        request("state", pack);
    }

    public void on(String pack) {
        request("on", pack);
    }

    public void off(String pack) {
        request("off", pack);
    }

    /**
     * All three commands share one endpoint and differ only in the JSON "method". The app package
     * is the only parameter, and it is passed back in every callback so one listener can tell
     * replies for different apps apart.
     */
    private void request(final String cmd, final String pack) {
        url = genOneOSAPIUrl(OneOSAPIs.ONE_API_V1_APP);
        // The URL of this call is copied, so the callback reports it even if a later call on the
        // same object changes url.
        final String requestUrl = url;
        Map<String, Object> params = new HashMap<>();
        params.put("pack", pack);
        httpUtils.postJson(requestUrl, new RequestBody(cmd, session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        JSONObject data = json.optJSONObject("data");
                        // ver is "" when data is absent, as in on/off replies that carry no
                        // version.
                        String ver = data == null ? "" : data.optString("ver", "");
                        boolean value;
                        if ("state".equals(cmd)) {
                            // Example: {"stat":"ON"} gives true because case is ignored.
                            // {"stat":"off"}, a missing "stat" or missing data all give false.
                            value = data != null && "on".equalsIgnoreCase(data.optString("stat", ""));
                        } else {
                            // For on and off a true "result" is enough: the value is true
                            // whichever way the app was switched.
                            value = true;
                        }
                        listener.onSuccess(requestUrl, pack, ver, value);
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        // A false result without a readable "error" object throws JSONException
                        // and falls through to the generic JSON failure.
                        listener.onFailure(requestUrl, pack, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(requestUrl, pack, HttpErrorNo.ERR_JSON_EXCEPTION, getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if (listener != null) {
                    listener.onFailure(requestUrl, pack, errorNo, strMsg);
                }
            }
        });
        // onStart comes after the request has been handed to httpUtils.
        if (listener != null) listener.onStart(requestUrl);
    }
}
