/*
 * Sets the hidden value of one smartkit person entry on the device. hide records the URL, calls
 * onStart, and posts a "person" request with cmd "state", the given cid and the hidden value.
 * onHttpListener turns the reply into onSuccess when "result" is true. Otherwise it calls
 * onFailure with the server's error code and message, or with the JSON-error code if the reply
 * can't be parsed. The listener is looked up when each callback runs; with none set, the reply is
 * only logged.
 */
package com.lenovo.smartpan.model.oneos.api.smartkit;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.SmartPersonalBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSSmartHideAPI extends OneOSBaseAPI {
    private static final String TAG = "OneOSHidePersonalAPI";

    /**
     * Set on each hide call and read by the callbacks when they run, so overlapping calls both
     * report the latest URL.
     */
    private String url;

    private ArrayList<SmartPersonalBean> mSmartPersonalList = new ArrayList<SmartPersonalBean>();

    public OneOSSmartHideAPI(LoginSession session) {
        super(session);
    }


    /**
     * httpUtils请求回调接口
     */
    private OnHttpListener onHttpListener = new OnHttpListener<String>() {

        @Override
        public void onSuccess(String result) {
            Log.d(TAG, "result = " + result);
            if (onHideStarListener != null) {
                try {
                    JSONObject responseJSON = new JSONObject(result);
                    boolean isOk = responseJSON.getBoolean("result");
                    if (isOk) {
                        // Only the URL is passed back, so this callback doesn't tell the listener
                        // which cid or hidden value was applied.
                        onHideStarListener.onSuccess(url);
                    } else {
                        String msg = responseJSON.getJSONObject("error").getString("msg");
                        int code = responseJSON.getJSONObject("error").getInt("code");
                        // If "result" is false but the error object, its code or its msg is
                        // missing, this throws and the catch reports the JSON-error code instead.
                        onHideStarListener.onFailure(url, code, msg);
                    }
                } catch (JSONException e) {
                    onHideStarListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            if (onHideStarListener != null) {
                // Network-level failures forward errorNo and strMsg as received.
                onHideStarListener.onFailure(url, errorNo, strMsg);
            }
        }
    };

    public interface OnHidePersonalListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String strMsg);
    }

    private OnHidePersonalListener onHideStarListener;

    public void setOnHideListener(OnHidePersonalListener onHideStarListener) {
        this.onHideStarListener = onHideStarListener;
    }

    /**
     * cid and hidden are sent as given, with no checks; for example, hide("7", 1) posts the params
     * cmd "state", cid "7", hidden 1.
     */
    public void hide(String cid, int hidden) {
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> fdd = new HashMap<String, Object>();
        fdd.put("cmd", "state");
        fdd.put("cid", cid);
        fdd.put("hidden", hidden);

        if (onHideStarListener != null) {
            onHideStarListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("person", session, fdd), onHttpListener);
    }
}
