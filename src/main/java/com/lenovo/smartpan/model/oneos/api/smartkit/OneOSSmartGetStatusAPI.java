/*
 * Asks the device's smartkit endpoint for a status number and hands it to a listener. getStatus
 * builds the URL, stores it in url, calls onStart, then posts a "status" request with an empty
 * parameter map. onHttpListener later parses the reply and calls onSuccess with data.status, or
 * onFailure with the server's error code and message. The listener is read when each callback
 * runs, so one set after getStatus still gets the result; with none set, the reply is only logged.
 */
package com.lenovo.smartpan.model.oneos.api.smartkit;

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

public class OneOSSmartGetStatusAPI extends OneOSBaseAPI {
    private static final String TAG = "OneOSSmartGetStatusAPI";

    /**
     * Overwritten by every getStatus call and read by both callbacks, so each callback reports the
     * URL of the latest call, whichever request it answers.
     */
    private String url;


    public OneOSSmartGetStatusAPI(LoginSession session) {
        super(session);
    }




    /**
     * httpUtils请求回调接口
     */
    private OnHttpListener onHttpListener = new OnHttpListener<String>() {

        @Override
        public void onSuccess(String result) {
            Log.d(TAG, "result = " + result);
            if (onGetStatusListener != null) {
                try {
                    JSONObject responseJSON = new JSONObject(result);
                    // A missing or non-boolean "result", a missing data.status, or a missing error
                    // object each throws JSONException and ends in the catch below.
                    boolean isOk = responseJSON.getBoolean("result");
                    if (isOk) {
                        JSONObject dataJSON = responseJSON.getJSONObject("data");
                       int status = dataJSON.getInt("status");
                        onGetStatusListener.onSuccess(url, status);
                    } else {
                        String msg = responseJSON.getJSONObject("error").getString("msg");
                        int code = responseJSON.getJSONObject("error").getInt("code");
                        onGetStatusListener.onFailure(url, code, msg);
                    }
                } catch (JSONException e) {
                    // Parse failures are reported as HttpErrorNo.ERR_JSON_EXCEPTION with a
                    // localized message from the inherited context's resources.
                    onGetStatusListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            if (onGetStatusListener != null) {
                // Transport failures pass errorNo and strMsg through unchanged; the Throwable is
                // not forwarded.
                onGetStatusListener.onFailure(url, errorNo, strMsg);
            }
        }
    };


    public interface OnGetStatusListener {
        void onStart(String url);

        void onSuccess(String url, int status);

        void onFailure(String url, int errorNo, String strMsg);
    }

    private OnGetStatusListener onGetStatusListener;

    public void setOnGetStatusListener(OnGetStatusListener onGetStatusListener) {
        this.onGetStatusListener = onGetStatusListener;
    }

    public void getStatus() {
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> fdd = new HashMap<String, Object>();
        if (onGetStatusListener != null) {
            onGetStatusListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("status", session, fdd), onHttpListener);
    }
}
