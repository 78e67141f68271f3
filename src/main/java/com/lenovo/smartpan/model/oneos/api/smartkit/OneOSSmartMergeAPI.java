/*
 * Asks the device to merge several smartkit person entries into one. merge records the URL, calls
 * onStart, and posts a "person" request carrying cmd "merge", the target dst and the source list
 * src. onHttpListener reports onSuccess when the reply's "result" is true. Otherwise it calls
 * onFailure with the server's error, the JSON-error code, or the transport error. The listener is
 * registered through setOnHideListener and is read when each callback runs.
 */
package com.lenovo.smartpan.model.oneos.api.smartkit;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSSmartMergeAPI extends OneOSBaseAPI {
    private static final String TAG = "OneOSSmartMergeAPI";

    /**
     * Replaced by each merge call; callbacks use whatever value it holds when they run.
     */
    private String url;

    public OneOSSmartMergeAPI(LoginSession session) {
        super(session);
    }


    /**
     * httpUtils请求回调接口
     */
    private OnHttpListener onHttpListener = new OnHttpListener<String>() {

        @Override
        public void onSuccess(String result) {
            Log.d(TAG, "result = " + result);
            if (onMergePersonalListener != null) {
                try {
                    JSONObject responseJSON = new JSONObject(result);
                    boolean isOk = responseJSON.getBoolean("result");
                    if (isOk) {
                        // Success carries only the URL; no merged entry is parsed from the reply.
                        onMergePersonalListener.onSuccess(url);
                    } else {
                        String msg = responseJSON.getJSONObject("error").getString("msg");
                        int code = responseJSON.getJSONObject("error").getInt("code");
                        onMergePersonalListener.onFailure(url, code, msg);
                    }
                } catch (JSONException e) {
                    // Any parse error reports HttpErrorNo.ERR_JSON_EXCEPTION with a localized
                    // message from the inherited context.
                    onMergePersonalListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            if (onMergePersonalListener != null) {
                onMergePersonalListener.onFailure(url, errorNo, strMsg);
            }
        }
    };

    public interface OnMergePersonalListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String strMsg);
    }

    private OnMergePersonalListener onMergePersonalListener;

    public void setOnHideListener(OnMergePersonalListener onMergePersonalListener) {
        this.onMergePersonalListener = onMergePersonalListener;
    }

    /**
     * Neither argument is checked, and src goes into the map as the caller's own list object; for
     * dst "a" and src ["b","c"], the params are cmd "merge", dst "a", src ["b","c"].
     */
    public void merge(String dst, ArrayList<String> src) {
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> fdd = new HashMap<String, Object>();
        fdd.put("cmd", "merge");
        fdd.put("dst", dst);
        fdd.put("src", src);

        if (onMergePersonalListener != null) {
            onMergePersonalListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("person", session, fdd), onHttpListener);
    }
}
