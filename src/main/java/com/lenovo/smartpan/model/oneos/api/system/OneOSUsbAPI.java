/*
 * Sends one unmount command for the folder given to action() and reports back through
 * OnUsbListener. The result callbacks carry the path that was passed in rather than the request
 * url; only onStart gets the url, so a reply can be matched to the disk it concerns. A true
 * "result" gives onSuccess, while a false one, a parse error or a transport failure gives
 * onFailure.
 */
package com.lenovo.smartpan.model.oneos.api.system;

// Request: POST /oneapi/sys {"method":"usb","session":S,"params":{"cmd":"umount","path":USB_DIR}} (USB_DIR e.g. "/sata/usbdisk/USBDISK1/") → {"result":true} or the error object.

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
 * Safely removes (unmounts) a USB disk plugged into the device, named by its folder.
 */
public class OneOSUsbAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSUsbAPI.class.getSimpleName();

    /**
     * May be null; the unmount is still sent but no callback runs.
     */
    private OnUsbListener listener;

    public OneOSUsbAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setListener(OnUsbListener listener) {
        this.listener = listener;
    }

    /**
     * Unmounts the disk mounted at path.
     */
    public void action(final String path) {
        url = genOneOSAPIUrl(OneOSAPIs.SYSTEM_SYS);
        Map<String, Object> params = new HashMap<>();
        // The command is fixed to "umount"; this class sends no other.
        params.put("cmd", "umount");
        params.put("path", path);
        final String requestUrl = url;
        httpUtils.postJson(requestUrl, new RequestBody("usb", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        listener.onSuccess(path);
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        // Failure callbacks also take the path, together with the device's code
                        // and message.
                        listener.onFailure(path, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(path, HttpErrorNo.ERR_JSON_EXCEPTION, getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // A transport failure is logged, then reported against the path.
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if (listener != null) {
                    listener.onFailure(path, errorNo, strMsg);
                }
            }
        });
        if (listener != null) {
            listener.onStart(requestUrl);
        }
    }

    public interface OnUsbListener {
        void onStart(String url);

        void onSuccess(String path);

        void onFailure(String path, int errorNo, String errorMsg);
    }
}
