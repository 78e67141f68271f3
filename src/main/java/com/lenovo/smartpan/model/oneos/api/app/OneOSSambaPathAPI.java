// Wire: POST <device>/oneapi/v1/app/samba {"method":"conf","session":S,"params":{"cmd":"path"[,"download":0|1,"usbdisk":0|1,"owapp":0|1]}} -> data {"download":int,"usbdisk":int,"owapp":int} (no values = read).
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
 * Reads (null map) or sets which folders the Samba share offers besides the user's own: the
 * download folder, USB disks and the app download folder, each 1 shared or 0 not. onSuccess gets
 * the state after the call.
 */
public class OneOSSambaPathAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSSambaPathAPI.class.getSimpleName();
    /**
     * Optional receiver. When it is null, replies are not parsed and onStart is skipped.
     */
    private OnRequestListener listener;

    public interface OnRequestListener {
        void onStart(String url);

        void onSuccess(String url, int download, int usbdisk, int owapp);

        void onFailure(String url, int errorNo, String errorMsg);
    }

    public OneOSSambaPathAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setListener(OnRequestListener listener) {
        this.listener = listener;
    }

    /**
     * paths holds any of "download", "usbdisk" and "owapp" with 1 for shared or 0 for not. A null
     * or empty map sends only "cmd" and so only reads.
     */
    public void conf(Map<String, Object> paths) {
        url = genOneOSAPIUrl(OneOSAPIs.SAMBA_API);
        final String requestUrl = url;
        // A fresh map is used so the caller's map is never changed by the added "cmd" entry.
        Map<String, Object> params = new HashMap<>();
        if (paths != null) {
            params.putAll(paths);
        }
        // "cmd" is put after putAll, so a "cmd" key in the caller's map is overwritten and the
        // request always targets the path settings.
        params.put("cmd", "path");
        httpUtils.postJson(requestUrl, new RequestBody("conf", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        // "data" is required on success. Without it the listener gets
                        // ERR_JSON_EXCEPTION instead of onSuccess.
                        JSONObject data = json.getJSONObject("data");
                        // A key missing from the reply reads as 0, not shared. Example: data
                        // {"usbdisk":1} gives 0, 1, 0.
                        listener.onSuccess(requestUrl, data.optInt("download", 0), data.optInt("usbdisk", 0),
                                data.optInt("owapp", 0));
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
        // Called after the request is handed off, and only when a listener is set.
        if (listener != null) listener.onStart(requestUrl);
    }
}
