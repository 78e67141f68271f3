/*
 * Asks the device whether a firmware upgrade exists and turns the JSON reply into a
 * DeviceVersionInfo for one listener. getVersion builds the system URL into the inherited url
 * field and posts a "checkUpgrade" request with empty params through the inherited httpUtils and
 * session. It calls onStart after the request is handed off, and the HTTP callback later parses
 * the reply and calls onSuccess or onFailure. A reply with "result" false passes on the device's
 * own error code and message, while unreadable JSON becomes ERR_JSON_EXCEPTION with a local
 * message.
 */
package com.lenovo.smartpan.model.oneos.api;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.upgrade.DeviceVersionInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the device whether a newer firmware is available.
 * <p>
 * Request: POST &lt;device&gt;/oneapi/sys, {"method":"checkUpgrade","session":S,"params":{}}.
 * Reply: {"result":true,"data":{"new":bool,"version":{"ver":str,"url":str,"size":long,
 * "time":str,"log":[str],"tip":[str],"warning":[str],"force":int}}}; "version" may be absent
 * when "new" is false, and the callback then gets null.
 */
public class OneOSNewVersionAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSNewVersionAPI.class.getSimpleName();
    /**
     * Single receiver for all three callbacks. It is read when each callback runs, so while it is
     * null a reply is not parsed at all and onStart is skipped.
     */
    private OnVersionListener listener;

    public interface OnVersionListener {
        void onStart(String url);

        void onSuccess(String url, boolean isNew, DeviceVersionInfo info);

        void onFailure(String url, int errorNo, String errorMsg);
    }

    public OneOSNewVersionAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnSystemListener(OnVersionListener listener) {
        this.listener = listener;
    }

    /**
     * The callbacks read the shared url field when they run, not a copy taken here, so they report
     * whatever url holds at that moment.
     */
    public void getVersion() {
        url = genOneOSAPIUrl(OneOSAPIs.SYSTEM_SYS);
        httpUtils.postJson(url, new RequestBody("checkUpgrade", session, new HashMap<String, Object>()), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        JSONObject data = json.getJSONObject("data");
                        // A missing "new" counts as no update. "version" is still parsed whenever
                        // it is present, whatever "new" says.
                        boolean isNew = data.optBoolean("new", false);
                        DeviceVersionInfo info = null;
                        JSONObject version = data.optJSONObject("version");
                        if (version != null) {
                            info = new DeviceVersionInfo();
                            info.setVer(version.optString("ver", ""));
                            info.setUrl(version.optString("url", ""));
                            info.setSize(version.optLong("size", 0));
                            info.setTime(version.optString("time", ""));
                            // toList returns an empty list for a missing array, never null, so
                            // log, tip and warning can be iterated without checks.
                            info.setLog(toList(version.optJSONArray("log")));
                            info.setTip(toList(version.optJSONArray("tip")));
                            info.setWarning(toList(version.optJSONArray("warning")));
                            info.setForce(version.optInt("force", 0));
                        }
                        listener.onSuccess(url, isNew, info);
                    } else {
                        // A false result with no "error" object, or without "code" or "msg",
                        // throws JSONException and ends in the generic JSON failure below.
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

    /**
     * Copies the array's elements in order. Example: ["fix a", "fix b"] gives [fix a, fix b], and
     * a null array gives [].
     */
    private static ArrayList<String> toList(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }
}
