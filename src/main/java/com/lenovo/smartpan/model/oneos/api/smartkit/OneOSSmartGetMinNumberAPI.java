/*
 * Asks the smartkit endpoint for a single setting with the "min_shown" command under the "person"
 * tag and reports it as a string. get takes no arguments: it stores the URL, fires onStart and
 * posts. The shared onHttpListener reads data.value on success or routes errors to onFailure.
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

public class OneOSSmartGetMinNumberAPI extends OneOSBaseAPI {
    private static final String TAG = "OneOSRenamePersonalAPI";
    private OnGetMinNumberListener onGetMinNumberListener;
    private String url;
    private OnHttpListener onHttpListener = new OnHttpListener<String>() {
        @Override
        public void onSuccess(String result) {
            Log.d(TAG, "result = " + result);
            // If no listener is set when the reply arrives, the reply is logged and otherwise
            // discarded.
            if (onGetMinNumberListener != null) {
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.getBoolean("result")) {
                        JSONObject listA = obj.getJSONObject("data");

                        // The value is handed on as a String; no parsing or range check is done
                        // here.
                        String value = listA.getString("value");

                        onGetMinNumberListener.onSuccess(url, value);

                    } else {
                        // A false result must carry an error object; without it, getJSONObject
                        // throws and ERR_JSON_EXCEPTION is reported.
                        String msg = obj.getJSONObject("error").getString("msg");
                        int code = obj.getJSONObject("error").getInt("code");
                        onGetMinNumberListener.onFailure(url, code, msg);
                    }
                } catch (JSONException e) {
                    // A data object without a value key also ends here, so onSuccess never
                    // receives a missing value.
                    onGetMinNumberListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            if (onGetMinNumberListener != null) {
                onGetMinNumberListener.onFailure(url, errorNo, strMsg);
            }
        }
    };

    public OneOSSmartGetMinNumberAPI(LoginSession session) {
        super(session);
    }

    public void setOnGetMinNumberListener(OnGetMinNumberListener listener) {
        this.onGetMinNumberListener = listener;
    }

    /**
     * Each call overwrites url. Since the path is fixed, callbacks from overlapping calls all pass
     * back the same URL.
     */
    public void get() {
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "min_shown");
        if (onGetMinNumberListener != null) {
            onGetMinNumberListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("person", session, params), onHttpListener);
    }

    public interface OnGetMinNumberListener {
        void onStart(String url);

        void onSuccess(String url, String value);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
