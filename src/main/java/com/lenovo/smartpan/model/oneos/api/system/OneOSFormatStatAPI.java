/*
 * Reads the device's formatting status with a formatting request to /oneapi/sys and reports it to
 * an OnFormatListener. getStat sends an empty data map, stores the URL in the inherited url field,
 * then fires onStart. A successful reply must carry both the formatting and success booleans in
 * its data object. Server rejections pass their code and message through. Unparsable or incomplete
 * replies become ERR_JSON_EXCEPTION with the request_error_json_exception text.
 */
package com.lenovo.smartpan.model.oneos.api.system;

import android.util.Log;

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

public class OneOSFormatStatAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSFormatStatAPI.class.getSimpleName();
    private OnFormatListener listener;

    public interface OnFormatListener {
        void onStart(String oneOSAPIUrl);

        void onSuccess(String oneOSAPIUrl, boolean formatting, boolean success);

        void onFailure(String oneOSAPIUrl, int error_no, String error_msg);
    }

    public void setListener(OnFormatListener listener) {
        this.listener = listener;
    }


    public OneOSFormatStatAPI(LoginSession session) {
        super(session);
    }

    public void getStat() {
        url = genOneOSAPIUrl("/oneapi/sys");
        // The formatting request takes no parameters, but RequestBody is still given an empty map.
        Map<String, Object> data = new HashMap<>();
        httpUtils.postJson(url, new RequestBody("formatting", session, data), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    try {
                        JSONObject response = new JSONObject(result);
                        boolean isSuccess = response.getBoolean("result");
                        if (isSuccess) {
                            JSONObject dataObj = response.getJSONObject("data");
                            // Both flags are required; if either is missing or not a boolean, the
                            // reply is reported as ERR_JSON_EXCEPTION.
                            boolean formatting = dataObj.getBoolean("formatting");
                            boolean success = dataObj.getBoolean("success");
                            // For example, {"formatting":false,"success":true} gives
                            // onSuccess(url, false, true).
                            listener.onSuccess(url, formatting, success);
                        } else {
                            JSONObject error = response.getJSONObject("error");
                            int error_no = error.getInt("code");
                            String error_msg = error.getString("msg");
                            listener.onFailure(url, error_no, error_msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errno, String errmsg) {
                // Transport failures are logged, then forwarded unchanged.
                Log.e(TAG, "Response Data: " + errno + " : " + errmsg);
                if (listener != null) {
                    listener.onFailure(url, errno, errmsg);
                }
            }
        });
        // In code order, onStart is fired only after postJson has been given the request and its
        // callback.
        if (listener != null) listener.onStart(url);
    }

}
