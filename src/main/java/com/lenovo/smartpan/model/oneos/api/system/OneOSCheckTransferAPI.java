/*
 * Asks the device's /oneapi/v1/user endpoint, through a transferCheck request naming a uuid,
 * whether a transfer is allowed, and reports the answer to an OnCheckListener. check stores the
 * URL in the inherited url field, posts the request, then fires onStart. Success carries no data,
 * and a rejection passes the server's error code and message through. A body that cannot be
 * parsed, or that lacks the expected fields, becomes ERR_JSON_EXCEPTION with a localized message
 * taken from the inherited context.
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

public class OneOSCheckTransferAPI extends OneOSBaseAPI {
    private OnCheckListener listener;

    public interface OnCheckListener {
        void onStart(String oneOSAPIUrl);

        void onSuccess(String oneOSAPIUrl);

        void onFailure(String oneOSAPIUrl, int error_no, String error_msg);
    }

    /**
     * Replaces any earlier listener. With null, all callbacks are off and the response is not
     * parsed.
     */
    public void setOnListener(OnCheckListener listener) {
        this.listener = listener;
    }

    public OneOSCheckTransferAPI(LoginSession session) {
        super(session);
    }

    /**
     * uuid is sent unchanged as the "uuid" value.
     */
    public void check(String uuid) {
        url = genOneOSAPIUrl("/oneapi/v1/user");
        Map<String, Object> data = new HashMap<>();
        data.put("uuid", uuid);
        httpUtils.postJson(url, new RequestBody("transferCheck", session, data), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (listener != null) {
                    try {
                        JSONObject root = new JSONObject(response);
                        boolean isSuccess = root.getBoolean("result");
                        if (isSuccess) {
                            listener.onSuccess(url);
                        } else {
                            // A false result with no error object, code or msg throws
                            // JSONException, so it is reported as ERR_JSON_EXCEPTION instead.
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
