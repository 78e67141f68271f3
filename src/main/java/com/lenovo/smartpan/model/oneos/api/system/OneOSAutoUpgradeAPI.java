/*
 * Sends two automatic-upgrade commands to the device's /oneapi/sys endpoint and reports each
 * outcome through one OnUpgradeListener. manage posts a switchAutoUpgrade request with a cmd
 * string and reports whether the resulting state is on. delay posts a delayUpgrade request with a
 * minute count. Both store the URL in the inherited url field, hand the request to
 * httpUtils.postJson, then fire onStart; the response callbacks read the listener and url fields
 * when they run. Server rejections and unparsable bodies both reach onFailure as ERR_ONE_REQUEST
 * with an empty message.
 */
package com.lenovo.smartpan.model.oneos.api.system;

import android.util.Log;

import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSAutoUpgradeAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSAutoUpgradeAPI.class.getSimpleName();
    /**
     * Null means no callbacks, and both methods check it before every call. Because the callbacks
     * read this field when they run, a listener set after a request is sent still gets that
     * request's result, but not its onStart.
     */
    private OnUpgradeListener listener;

    public interface OnUpgradeListener {
        void onStart(String oneOSAPIUrl);

        void onSuccess(String oneOSAPIUrl, boolean onStat);

        void onFailure(String oneOSAPIUrl, int error_no, String error_msg);
    }

    public void setListener(OnUpgradeListener listener) {
        this.listener = listener;
    }


    public OneOSAutoUpgradeAPI(LoginSession session) {
        super(session);
    }


    /**
     * cmd is sent unchanged as the "cmd" value. The boolean handed to onSuccess is the state the
     * device reports afterwards, not an echo of cmd.
     */
    public void manage(String cmd) {
        url = genOneOSAPIUrl("/oneapi/sys");
        Map<String, Object> data = new HashMap<>();
        data.put("cmd", cmd);
        httpUtils.postJson(url, new RequestBody("switchAutoUpgrade", session, data), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    try {
                        JSONObject response = new JSONObject(result);
                        boolean isSuccess = response.getBoolean("result");
                        if (isSuccess) {
                            // The data member is fetched with getString and parsed again, so its
                            // content must be JSON text holding a state field.
                            JSONObject dataObj = new JSONObject(response.getString("data"));
                            String state = dataObj.getString("state");
                            // The match ignores case: "ON" or "on" gives true, while "off" or any
                            // other value gives false.
                            boolean onStat = state.equalsIgnoreCase("on");
                            listener.onSuccess(url, onStat);
                        } else {
                            // The error object is not read here, so the listener gets no server
                            // code or message.
                            listener.onFailure(url, HttpErrorNo.ERR_ONE_REQUEST, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(url, HttpErrorNo.ERR_ONE_REQUEST, "");
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errno, String errmsg) {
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

    /**
     * min is put into the request as an int under the "min" key.
     */
    public void delay(int min) {
        url = genOneOSAPIUrl("/oneapi/sys");
        Map<String, Object> data = new HashMap<>();
        data.put("min", min);
        httpUtils.postJson(url, new RequestBody("delayUpgrade", session, data), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    try {
                        JSONObject response = new JSONObject(result);
                        boolean isSuccess = response.getBoolean("result");
                        if (isSuccess) {
                            // A delay reply carries no state, so success is always reported as
                            // true.
                            listener.onSuccess(url, true);
                        } else {
                            listener.onFailure(url, HttpErrorNo.ERR_ONE_REQUEST, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(url, HttpErrorNo.ERR_ONE_REQUEST, "");
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errno, String errmsg) {
                Log.e(TAG, "Response Data: " + errno + " : " + errmsg);
                if (listener != null) {
                    listener.onFailure(url, errno, errmsg);
                }
            }
        });
        if (listener != null) listener.onStart(url);
    }
}
