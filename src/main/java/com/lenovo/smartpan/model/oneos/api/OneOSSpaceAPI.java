// Wire: POST <device>/oneapi/sys {"method":"space","session":S,"params":{"all":true} | {"username":u}} -> data {"hd1":{"name","slot","total","used"},"hd2":{...}} (either may be absent).
package com.lenovo.smartpan.model.oneos.api;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.bean.OneOSHardDisk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the storage space of the device or of one user.
 * <p>
 * query(true) asks for the whole device: "hd1" and "hd2" are its two disks (or disk A and the
 * rest), the screens add their totals and used bytes. query(false) asks for the session's user and
 * query(username) for the named user: "hd1" then holds that user's used bytes (and the total the
 * user may fill), "hd2" what the user holds in the public space. A missing "hdN" reaches the
 * listener as a disk of 0 bytes, never as null. Reply keys per disk: "name", "slot", "total" and
 * "used" (bytes).
 */
public class OneOSSpaceAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSSpaceAPI.class.getSimpleName();
    private OnSpaceListener listener;

    public interface OnSpaceListener {
        void onStart(String url);

        void onSuccess(String url, boolean isSuccess, OneOSHardDisk hd1, OneOSHardDisk hd2);

        void onFailure(String url, int errorNo, String errorMsg);
    }

    public OneOSSpaceAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnSpaceListener(OnSpaceListener listener) {
        this.listener = listener;
    }

    /**
     * @param all true for the whole device, false for the session's user
     */
    public void query(boolean all) {
        Map<String, Object> params = new HashMap<>();
        params.put("all", all);
        request(params);
    }

    /**
     * Space of one user (the user's name on the device).
     */
    public void query(String username) {
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        request(params);
    }

    private void request(Map<String, Object> params) {
        url = genOneOSAPIUrl(OneOSAPIs.SYSTEM_SYS);
        final String requestUrl = url;
        httpUtils.postJson(requestUrl, new RequestBody("space", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        JSONObject data = json.optJSONObject("data");
                        if (data == null) {
                            data = new JSONObject();
                        }
                        listener.onSuccess(requestUrl, true, toDisk(data.optJSONObject("hd1")),
                                toDisk(data.optJSONObject("hd2")));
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

    private static OneOSHardDisk toDisk(JSONObject item) {
        OneOSHardDisk disk = new OneOSHardDisk();
        if (item != null) {
            disk.setName(item.optString("name", ""));
            disk.setSlot(item.optInt("slot", -1));
            disk.setTotal(item.optLong("total", 0));
            disk.setUsed(item.optLong("used", 0));
        }
        return disk;
    }
}
