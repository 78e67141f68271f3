// Wire: POST <device>/oneapi/sys {"method":"format","session":S,"params":{"mode":"LVM"|"RAID1"|"RAIDADD"|"LVMADD"}} -> {"result":true}; progress then by "formatting" polls and events sys/format {step,state}.
package com.lenovo.smartpan.model.oneos.api.system;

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
 * Starts formatting the device's disks into a group: "LVM" (one large volume), "RAID1" (mirror),
 * "RAIDADD" / "LVMADD" (add a new disk to the existing group). onSuccess means the format has
 * started; OneOSFormatStatAPI and the device events follow it.
 */
public class OneOSHdFormatAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSHdFormatAPI.class.getSimpleName();
    /**
     * Optional; without it, the format request is still sent.
     */
    private OnFormatListener listener;

    public interface OnFormatListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String errorMsg);
    }

    public OneOSHdFormatAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setListener(OnFormatListener listener) {
        this.listener = listener;
    }

    /**
     * mode is sent as given without checks. onSuccess only means the device accepted the request.
     */
    public void start(String mode) {
        url = genOneOSAPIUrl(OneOSAPIs.SYSTEM_SYS);
        // Final copy of the url, so the callbacks report this call's address.
        final String requestUrl = url;
        Map<String, Object> params = new HashMap<>();
        params.put("mode", mode);
        httpUtils.postJson(requestUrl, new RequestBody("format", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // No data is read on success; the "result" flag alone decides the outcome.
                    if (json.getBoolean("result")) {
                        listener.onSuccess(requestUrl);
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        // A failure reply lacking "code" or "msg" throws into the catch below.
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
        // onStart fires after the post has been handed off.
        if (listener != null) listener.onStart(requestUrl);
    }
}
