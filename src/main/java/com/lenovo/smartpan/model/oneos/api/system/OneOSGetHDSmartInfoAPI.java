// Wire: POST <device>/oneapi/v1/sys {"method":"smart","session":S,"params":{}} -> data {"slots":int,"status":str,"disks":[{"slot","name","model","sn","capacity":"1.8 TB","temp","time","status"}]} (same call as OneOSHdSmartAPI).
package com.lenovo.smartpan.model.oneos.api.system;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.HardDiskInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the device's disks from its SMART data. onSuccess gets the number of disks present, the
 * number of disk bays ("slots", 2 when absent), the overall SMART status text and the disks. The
 * capacity of each disk is handed on as "name [capacity]" (e.g. "sda [1.8 TB]"), the form the disk
 * screens cut the size out of.
 */
public class OneOSGetHDSmartInfoAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSGetHDSmartInfoAPI.class.getSimpleName();
    /**
     * Null means the reply is ignored, but the request is still sent.
     */
    private OnGetHDSmartInfoListener listener;

    public interface OnGetHDSmartInfoListener {
        void onStart(String url);

        void onSuccess(String url, int diskCount, int slotCount, String status, ArrayList<HardDiskInfo> disks);

        void onFailure(String url, int errorNo, String errorMsg);
    }

    public OneOSGetHDSmartInfoAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnGetHDSmartInfoListener(OnGetHDSmartInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Posts OneOSHdSmartAPI.METHOD_SMART with empty params to NET_GET_HD_SMART. onStart fires
     * after the post is issued.
     */
    public void getSmart() {
        url = genOneOSAPIUrl(OneOSAPIs.NET_GET_HD_SMART);
        // Final copy for the callbacks, so they always report this call's url.
        final String requestUrl = url;
        httpUtils.postJson(requestUrl, new RequestBody(OneOSHdSmartAPI.METHOD_SMART, session, new HashMap<String, Object>()), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        JSONObject data = json.getJSONObject("data");
                        ArrayList<HardDiskInfo> disks = new ArrayList<>();
                        // A missing "disks" array gives an empty list and a diskCount of 0.
                        JSONArray array = data.optJSONArray("disks");
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                // A non-object element throws, and the whole reply is reported as
                                // a JSON error rather than skipped.
                                JSONObject item = array.getJSONObject(i);
                                HardDiskInfo disk = new HardDiskInfo();
                                // A missing slot becomes -1; missing text fields become "".
                                disk.setSlot(item.optInt("slot", -1));
                                disk.setName(item.optString("name", ""));
                                disk.setSn(item.optString("sn", ""));
                                disk.setModel(item.optString("model", ""));
                                String capacity = item.optString("capacity", "");
                                // Capacity is wrapped unless it already contains both '[' and ']',
                                // using the name read above. For example, "sda" with "1.8 TB"
                                // gives "sda [1.8 TB]", while "sdb [2 TB]" is kept. A missing
                                // capacity gives "sda []".
                                if (capacity.indexOf('[') < 0 || capacity.lastIndexOf(']') < 0) {
                                    capacity = disk.getName() + " [" + capacity + "]";
                                }
                                disk.setCapacity(capacity);
                                disk.setStatus(item.optString("status", ""));
                                disks.add(disk);
                            }
                        }
                        // diskCount is the number of parsed entries, not a field of the reply.
                        // slots falls back to 2 and status to "".
                        listener.onSuccess(requestUrl, disks.size(), data.optInt("slots", 2),
                                data.optString("status", ""), disks);
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        // A failure reply without "code" or "msg" ends in the catch below.
                        listener.onFailure(requestUrl, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse errors are reported as ERR_JSON_EXCEPTION with the localized message.
                    listener.onFailure(requestUrl, HttpErrorNo.ERR_JSON_EXCEPTION, getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Network errors are logged and forwarded unchanged.
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if (listener != null) {
                    listener.onFailure(requestUrl, errorNo, strMsg);
                }
            }
        });
        if (listener != null) listener.onStart(requestUrl);
    }
}
