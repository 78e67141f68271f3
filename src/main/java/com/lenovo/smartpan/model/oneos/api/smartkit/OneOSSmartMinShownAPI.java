/*
 * Sends a smartkit "min_shown" setting with a count to the device. setting records the URL, calls
 * onStart, and posts a "person" request with cmd "min_shown" and the count. onHttpListener calls
 * onSuccess when the reply's "result" is true. Otherwise it calls onFailure with the server's
 * error code and message, the JSON-error code, or the transport error. The listener is fetched
 * when each callback runs, so with none set the reply is only logged.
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

public class OneOSSmartMinShownAPI extends OneOSBaseAPI {
    private static final String TAG = "OneOSRenamePersonalAPI";

    /**
     * Overwritten on each setting call and read by both callbacks when they run, so they report
     * the latest URL.
     */
    private String url;

    public OneOSSmartMinShownAPI(LoginSession session) {
        super(session);
    }


    /**
     * httpUtils请求回调接口
     */
    private OnHttpListener onHttpListener = new OnHttpListener<String>() {

        @Override
        public void onSuccess(String result) {
            Log.d(TAG, "result = " + result);
            if (onMinShownListener != null) {
                try {
                    JSONObject responseJSON = new JSONObject(result);
                    boolean isOk = responseJSON.getBoolean("result");
                    if (isOk) {
                        // Any data in the reply is ignored; onSuccess only confirms that "result"
                        // was true.
                        onMinShownListener.onSuccess(url);
                    } else {
                        String msg = responseJSON.getJSONObject("error").getString("msg");
                        int code = responseJSON.getJSONObject("error").getInt("code");
                        onMinShownListener.onFailure(url, code, msg);
                    }
                } catch (JSONException e) {
                    // Parse errors, including a false "result" without an error object, map to
                    // HttpErrorNo.ERR_JSON_EXCEPTION with a localized message.
                    onMinShownListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            if (onMinShownListener != null) {
                onMinShownListener.onFailure(url, errorNo, strMsg);
            }
        }
    };

    public interface OnMinShownPersonalListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String strMsg);
    }

    private OnMinShownPersonalListener onMinShownListener;

    public void setOnMinShownListener(OnMinShownPersonalListener onMinShownListener) {
        this.onMinShownListener = onMinShownListener;
    }

    /**
     * count is not range-checked, so zero or a negative value is posted as is; setting(3) sends
     * cmd "min_shown", count 3.
     */
    public void setting(int count) {
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> fdd = new HashMap<String, Object>();
        fdd.put("cmd", "min_shown");
        fdd.put("count", count);

        if (onMinShownListener != null) {
            onMinShownListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("person", session, fdd), onHttpListener);
    }
}
