/*
 * Sends a transfer request for a given uuid to the device's /oneapi/v1/user endpoint and reports
 * the outcome to an OnTransferListener. check stores the URL in the inherited url field, posts the
 * request, then fires onStart. Success carries only the URL. A false result passes the server's
 * error code and message through, and a body that cannot be parsed becomes ERR_JSON_EXCEPTION with
 * the localized error_json_exception text.
 */
package com.lenovo.smartpan.model.oneos.api.system;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSDiskTransferAPI extends OneOSBaseAPI {

    private OnTransferListener listener;

    public interface OnTransferListener {
        void onStart(String oneOSAPIUrl);

        void onSuccess(String oneOSAPIUrl);

        void onFailure(String oneOSAPIUrl, int error_no, String error_msg);
    }

    public void setOnListener(OnTransferListener listener) {
        this.listener = listener;
    }

    public OneOSDiskTransferAPI(LoginSession session) {
        super(session);
    }

    /**
     * The action name sent is transfer, with uuid passed unchanged as the "uuid" value.
     */
    public void check(String uuid) {
        url = genOneOSAPIUrl("/oneapi/v1/user");
        Map<String, Object> data = new HashMap<>();
        data.put("uuid", uuid);
        httpUtils.postJson(url, new RequestBody("transfer", session, data), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (listener != null) {
                    try {
                        JSONObject root = new JSONObject(response);
                        boolean isSuccess = root.getBoolean("result");
                        if (isSuccess) {
                            listener.onSuccess(url);
                        } else {
                            // A false result with no error object, code or msg throws, so it is
                            // reported as ERR_JSON_EXCEPTION.
                            JSONObject error = root.getJSONObject("error");
                            int error_no = error.getInt("code");
                            String error_msg = error.getString("msg");
                            listener.onFailure(url, error_no, error_msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int error_no, String error_msg) {
                // Transport failures are forwarded exactly as received, without logging.
                if (listener != null) listener.onFailure(url, error_no, error_msg);
            }
        });
        if (listener != null) listener.onStart(url);
    }
}
