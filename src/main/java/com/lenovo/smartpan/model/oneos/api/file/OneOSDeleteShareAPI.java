/*
 * Posts a request of type "share" to the "/oneapi/file" endpoint, carrying command "del" from
 * remove or "quit" from refuse, plus an optional list of share ids. Both public methods set the
 * inherited url field and then hand the parameter map to request, which sends it and reports to
 * the one listener set through setOnRequestListener. The response's "result" flag selects
 * onSuccess or onFailure with the server's code and message, and a body that cannot be parsed is
 * reported as ERR_JSON_EXCEPTION.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.utils.EmptyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除/拒绝分享
 */
public class OneOSDeleteShareAPI extends OneOSBaseAPI {
    private static final String TAG = "OneOSDeleteShareAPI";
    /**
     * May stay null; every callback checks it, so the request is still sent but its outcome is
     * dropped.
     */
    private OnRequestListener listener;

    public OneOSDeleteShareAPI(LoginSession session) {
        super(session);
    }

    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }

    /**
     * A null or empty sids leaves out the "sids" key, so the request carries only cmd "del".
     */
    public void remove(ArrayList sids) {
        url = genOneOSAPIUrl("/oneapi/file");

        Map<String, Object> map = new HashMap<>();
        map.put("cmd", "del");
        if (!EmptyUtils.isEmpty(sids)) {
            map.put("sids", sids);
        }
        request(map);
    }


    /**
     * Same shape as remove but with cmd "quit"; sids is left out when null or empty.
     */
    public void refuse(ArrayList sids) {
        url = genOneOSAPIUrl("/oneapi/file");

        Map<String, Object> map = new HashMap<>();
        map.put("cmd", "quit");
        if (!EmptyUtils.isEmpty(sids)) {
            map.put("sids", sids);
        }
        request(map);
    }

    private void request(Map<String, Object> data) {
        RequestBody requestBody = new RequestBody("share", session, data);

        httpUtils.postJson(url, requestBody, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String data) {
                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // getBoolean throws JSONException when "result" is missing, which sends
                        // control to the catch below.
                        boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            listener.onSuccess(url);
                        } else {
                            JSONObject errorObject = jsonObject.getJSONObject("error");
                            int code = errorObject.getInt("code");
                            String msg = errorObject.getString("msg");
                            listener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The fallback message is a localized resource string, not text from the
                        // server.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });

        // onStart is raised only after postJson has been called, not before the request is issued.
        if (listener != null) {
            listener.onStart(url);
        }
    }


    public interface OnRequestListener {

        void onStart(String url);

        void onFailure(String url, int errorNo, String strMsg);

        void onSuccess(String url);

    }

}
