/*
 * Sends a "correct" command to the smartkit endpoint under the "person" tag, carrying a source
 * cid, a destination dst_cid and the fid list. correct posts the request, and the shared
 * onHttpListener reports only success or failure; no data from the reply is read. The listener is
 * read when the reply arrives, so it must be set before calling correct to receive onStart as well
 * as the outcome.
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

public class OneOSSmartCorrectAPI extends OneOSBaseAPI {
    private static final String TAG = "OneOSSmartCorrectAPI";
    private OnCorrectPersonalListener onCorrectPersonalListener;
    private String url;
    private OnHttpListener onHttpListener = new OnHttpListener<String>() {
        @Override
        public void onSuccess(String result) {
            Log.d(TAG, "result = " + result);
            if (onCorrectPersonalListener != null) {
                try {
                    JSONObject obj = new JSONObject(result);
                    // Success carries nothing back but the URL; any data block in the reply is
                    // ignored.
                    if (obj.getBoolean("result")) {
                        onCorrectPersonalListener.onSuccess(url);

                    } else {
                        // A false result without an error object makes getJSONObject throw, which
                        // is reported as ERR_JSON_EXCEPTION rather than the server code.
                        String msg = obj.getJSONObject("error").getString("msg");
                        int code = obj.getJSONObject("error").getInt("code");
                        onCorrectPersonalListener.onFailure(url, code, msg);
                    }
                } catch (JSONException e) {
                    onCorrectPersonalListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            // Network-level failure: the errorNo and message are forwarded unchanged, and the
            // Throwable itself is not passed on.
            if (onCorrectPersonalListener != null) {
                onCorrectPersonalListener.onFailure(url, errorNo, strMsg);
            }
        }
    };

    public OneOSSmartCorrectAPI(LoginSession session) {
        super(session);
    }

    public void setOnCorrectPersonalListener(OnCorrectPersonalListener listener) {
        this.onCorrectPersonalListener = listener;
    }

    /**
     * fid goes into the body under "fid" exactly as given. onStart fires before the post.
     * Without a listener the request is still sent, but its outcome is not reported.
     */
    public void correct(String cid,String dstCid,ArrayList fid) {
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "correct");
        // cid and dstCid are put in as given; no check is made that they differ or are non-null.
        params.put("cid", cid);
        params.put("dst_cid", dstCid);
        params.put("fid", fid);
        if (onCorrectPersonalListener != null) {
            onCorrectPersonalListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("person", session, params), onHttpListener);
    }

    public interface OnCorrectPersonalListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
