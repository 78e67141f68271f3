// Wire: POST <device>/oneapi/standby {"method":"sleep"|"wake"|"setauto"|"closeauto","session":S,"params":{} | setauto {"time_off":"HH:mm","time_on":"HH:mm","repeat":[day 0=Sun..6]}} -> {"result":true}; state read by OneOSGetDormantStatusAPI ("status").
package com.lenovo.smartpan.model.oneos.api.system;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Disk standby (dormancy) of the device: put the disks to sleep now, wake them, set or clear the
 * daily standby schedule. Works through the login session or, before a login (waking a sleeping
 * device from the device list), by cloud access token and remote ip on port 80. The device
 * announces the change with the events standby/sleep and standby/wake.
 */
public class OneOSStandbyAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSStandbyAPI.class.getSimpleName();
    private OnStandbyListener listener;

    public interface OnStandbyListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String errorMsg);
    }

    public OneOSStandbyAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public OneOSStandbyAPI(String accessToken, String ip) {
        super(ip, OneOSAPIs.ONE_API_DEFAULT_PORT, accessToken);
    }

    public void setListener(OnStandbyListener listener) {
        this.listener = listener;
    }

    public void sleep() {
        request("sleep", new HashMap<String, Object>());
    }

    public void wake() {
        request("wake", new HashMap<String, Object>());
    }

    /**
     * Daily standby from sleepTime to wakeTime ("HH:mm") on the given days (0 = Sunday ... 6).
     */
    public void setAuto(String sleepTime, String wakeTime, ArrayList<Integer> days) {
        Map<String, Object> params = new HashMap<>();
        params.put("time_off", sleepTime);
        params.put("time_on", wakeTime);
        params.put("repeat", days == null ? new ArrayList<Integer>() : days);
        request("setauto", params);
    }

    public void closeAuto() {
        request("closeauto", new HashMap<String, Object>());
    }

    private void request(String method, Map<String, Object> params) {
        url = genOneOSAPIUrl(OneOSAPIs.SYSTEM_STANDBY);
        final String requestUrl = url;
        httpUtils.postJson(requestUrl, new RequestBody(method, session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        listener.onSuccess(requestUrl);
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
