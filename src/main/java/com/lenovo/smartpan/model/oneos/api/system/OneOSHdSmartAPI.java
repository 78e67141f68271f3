// Wire: POST <device>/oneapi/v1/sys {"method":"smart","session":S,"params":{}} -> data {"slots":int,"status":str,"disks":[{"slot":int,"name":"sda","model","sn","capacity":"1.8 TB","temp":int C,"time":int power-on hours,"status":"online"|...}]}.
package com.lenovo.smartpan.model.oneos.api.system;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSHardDisk;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the SMART data of the device's disks (temperature, power-on time, serial, capacity) as
 * two disks: the first and second entry of the reply's list, null where the device has fewer
 * disks. OneOSGetHDSmartInfoAPI asks the same and hands on the whole list.
 */
public class OneOSHdSmartAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSHdSmartAPI.class.getSimpleName();
    /**
     * Method name placed in the request body; it has package visibility rather than private, so
     * other classes in this package can refer to it.
     */
    static final String METHOD_SMART = "smart";
    /**
     * May be null; then replies are dropped unparsed and onStart is skipped.
     */
    private OnSmartListener listener;

    public interface OnSmartListener {
        void onStart(String url);

        void onSuccess(String url, OneOSHardDisk hardDisk1, OneOSHardDisk hardDisk2);

        void onFailure(String url, int errorNo, String errorMsg);
    }

    public OneOSHdSmartAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnListener(OnSmartListener listener) {
        this.listener = listener;
    }

    /**
     * Posts the smart request and passes on at most two disks from the reply; the other reply
     * fields are not read.
     */
    public void getInfo() {
        url = genOneOSAPIUrl(OneOSAPIs.NET_GET_HD_SMART);
        // Local copy of the url field, so both callbacks report the url of this request even if a
        // later call on the same object assigns url again.
        final String requestUrl = url;
        httpUtils.postJson(requestUrl, new RequestBody(METHOD_SMART, session, new HashMap<String, Object>()), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                // The listener is checked when the reply arrives, not when the request is sent, so
                // clearing it in between drops the reply.
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // A reply without a boolean "result" throws here and ends in the
                    // ERR_JSON_EXCEPTION failure.
                    if (json.getBoolean("result")) {
                        JSONObject data = json.getJSONObject("data");
                        // optJSONArray gives null when "disks" is missing or is not an array, and
                        // both disks then stay null.
                        JSONArray disks = data.optJSONArray("disks");
                        OneOSHardDisk disk1 = null;
                        OneOSHardDisk disk2 = null;
                        // Only the first two entries are read: one entry gives disk1 and a null
                        // disk2, and with three entries the third is unused.
                        if (disks != null && disks.length() > 0) {
                            disk1 = toDisk(disks.getJSONObject(0));
                        }
                        if (disks != null && disks.length() > 1) {
                            disk2 = toDisk(disks.getJSONObject(1));
                        }
                        listener.onSuccess(requestUrl, disk1, disk2);
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        listener.onFailure(requestUrl, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    // Any JSONException, including one from a list entry that is not an object, is
                    // reported as ERR_JSON_EXCEPTION with the localized message.
                    e.printStackTrace();
                    listener.onFailure(requestUrl, HttpErrorNo.ERR_JSON_EXCEPTION, getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Logged whether or not a listener is set.
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if (listener != null) {
                    listener.onFailure(requestUrl, errorNo, strMsg);
                }
            }
        });
        // onStart runs after postJson returns, so it is the last step of getInfo.
        if (listener != null) listener.onStart(requestUrl);
    }

    /**
     * Copies one reply entry. Missing keys fall back to slot -1, empty strings, temperature 0 and
     * time 0 rather than throwing.
     */
    private static OneOSHardDisk toDisk(JSONObject item) {
        OneOSHardDisk disk = new OneOSHardDisk();
        disk.setSlot(item.optInt("slot", -1));
        disk.setName(item.optString("name", ""));
        disk.setSerial(item.optString("sn", ""));
        disk.setCapacity(item.optString("capacity", ""));
        disk.setTmp(item.optInt("temp", 0));
        disk.setTime(item.optLong("time", 0));
        return disk;
    }
}
