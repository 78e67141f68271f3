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
 * Reads the state of the device's disk group (the storage pool built from its disks).
 * <p>
 * Request: POST &lt;device&gt;/oneapi/sys, {"method":"hdgroup","session":S,"params":{}}.
 * Reply data (all keys optional except "active"):
 * <pre>
 * {"active":bool,            group built and mounted
 *  "mode":"lvm"|"raid1"|"none",
 *  "active_count":int,       group member disks that are online
 *  "total":int,              disks the group was built with
 *  "count":int,              disks present in the device
 *  "status":str,             "" normal, "degree" a member is missing, "add" a new disk can join,
 *                            "error" unusable disk, "continue" an unfinished format
 *  "disks":[{"slot":int (1 = A, 0 = B),"name":"sda","sn":str,"model":str,
 *            "capacity":"1.8 TB","status":"online"|"new"|...}],
 *  "new":["sdb",...],        names of disks that are not part of the group
 *  "ogroup":bool,            a group made on another device was found
 *  "uuid":str}               that group's uuid
 * </pre>
 * Errors: the usual {"result":false,"error":{code,msg}}; -43007 no formatted disk, -40010 no disk.
 */
public class OneOSHdGroupAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSHdGroupAPI.class.getSimpleName();
    private OnGroupInfoListener listener;

    public interface OnGroupInfoListener {
        void onStart(String url);

        void onSuccess(String url, boolean isActive, String mode, int activeCount, int totalCount,
                       int diskCount, String status, ArrayList<HardDiskInfo> disks,
                       ArrayList<String> newDisks, boolean isOgroup, String uuid);

        void onFailure(String url, int errorNo, String errorMsg);
    }

    public OneOSHdGroupAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setListener(OnGroupInfoListener listener) {
        this.listener = listener;
    }

    public void getInfo() {
        url = genOneOSAPIUrl(OneOSAPIs.SYSTEM_SYS);
        httpUtils.postJson(url, new RequestBody("hdgroup", session, new HashMap<String, Object>()), new OnHttpListener<String>() {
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
                        JSONArray diskArray = data.optJSONArray("disks");
                        if (diskArray != null) {
                            for (int i = 0; i < diskArray.length(); i++) {
                                JSONObject item = diskArray.getJSONObject(i);
                                HardDiskInfo disk = new HardDiskInfo();
                                disk.setSlot(item.optInt("slot", -1));
                                disk.setName(item.optString("name", ""));
                                disk.setSn(item.optString("sn", ""));
                                disk.setModel(item.optString("model", ""));
                                disk.setCapacity(item.optString("capacity", ""));
                                disk.setStatus(item.optString("status", ""));
                                disks.add(disk);
                            }
                        }
                        ArrayList<String> newDisks = new ArrayList<>();
                        JSONArray newArray = data.optJSONArray("new");
                        if (newArray != null) {
                            for (int i = 0; i < newArray.length(); i++) {
                                newDisks.add(newArray.getString(i));
                            }
                        }
                        listener.onSuccess(url, data.getBoolean("active"), data.optString("mode", "none"),
                                data.optInt("active_count", 0), data.optInt("total", 0), data.optInt("count", disks.size()),
                                data.optString("status", ""), disks, newDisks,
                                data.optBoolean("ogroup", false), data.optString("uuid", ""));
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
