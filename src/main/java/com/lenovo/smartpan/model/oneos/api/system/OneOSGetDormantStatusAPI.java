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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the disk standby (dormancy) state of a device, either through the login session or, before
 * a login (device list), by token and remote ip on port 80.
 * <p>
 * Request: POST &lt;device&gt;/oneapi/standby, {"method":"status","session":token,"params":{}}.
 * Reply: {"result":true,"data":{"status":int,"setup":bool,"auto":bool,"time_off":"HH:mm",
 * "time_on":"HH:mm","repeat":[int day 0-6,...]}}. status: 0 and 2 are states with their own tip,
 * 1 normal, 3 disks asleep (the device list then offers to wake them). setup: a standby schedule has
 * been configured; auto: timed standby is on, from time_off to time_on on the repeat days.
 * The callback gets the repeat days both as the JSON text (e.g. "[1,3]", "null" when absent) and as
 * a list.
 */
public class OneOSGetDormantStatusAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSGetDormantStatusAPI.class.getSimpleName();
    private OnSystemGetDormantStatusListener listener;

    public interface OnSystemGetDormantStatusListener {
        void onStart(String url);

        void onSuccess(String url, int status, Boolean isSetup, Boolean isAuto, String timeOff,
                       String timeOn, String repeatText, ArrayList<Integer> repeat);

        void onFailure(String url, int errorNo, String errorMsg);
    }

    public OneOSGetDormantStatusAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public OneOSGetDormantStatusAPI(String token, String ip) {
        super(ip, OneOSAPIs.ONE_API_DEFAULT_PORT, token);
    }

    public void setOnSystemGetDormantStatusListener(OnSystemGetDormantStatusListener listener) {
        this.listener = listener;
    }

    public void get() {
        url = genOneOSAPIUrl(OneOSAPIs.SYSTEM_STANDBY);
        httpUtils.postJson(url, new RequestBody("status", session, new HashMap<String, Object>()), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        JSONObject data = json.getJSONObject("data");
                        int status = data.getInt("status");
                        boolean setup = data.optBoolean("setup", false);
                        boolean auto = data.optBoolean("auto", false);
                        String timeOff = data.optString("time_off", "00:00");
                        String timeOn = data.optString("time_on", "00:00");
                        JSONArray repeatArray = data.optJSONArray("repeat");
                        ArrayList<Integer> repeat = new ArrayList<>();
                        String repeatText = "null";
                        if (repeatArray != null) {
                            for (int i = 0; i < repeatArray.length(); i++) {
                                repeat.add(repeatArray.getInt(i));
                            }
                            repeatText = repeatArray.toString();
                        }
                        listener.onSuccess(url, status, setup, auto, timeOff, timeOn, repeatText, repeat);
                    } else {
                        JSONObject error = json.getJSONObject("error");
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
        if (listener != null) listener.onStart(url);
    }
}
