/*
 * Removes entries from the recent-operations list on the device by sending their tags in a
 * "remove" command inside an "operation" request body. The reply's result flag decides between
 * onSuccess and the server's error code and message. Malformed JSON becomes ERR_JSON_EXCEPTION,
 * transport failures are logged and passed on, and onStart is reported after the request is
 * queued.
 */
package com.lenovo.smartpan.model.oneos.api.file;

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

public class OneOSDeleteRecentAPI extends OneOSBaseAPI {
    private static String TAG = "OneOSDeleteRecentAPI";
    private OnRecentDeleteListener listener;

    public OneOSDeleteRecentAPI(LoginSession loginSession) {
        super(loginSession);
        // Replaces the inherited session with getSession(), as OneOSActionRecordAPI does, so both
        // operation requests send the same session value.
        this.session = loginSession.getSession();
    }

    public void setListener(OnRecentDeleteListener listener) {
        this.listener = listener;
    }

    /**
     * taglist is sent as-is under the singular key tag; an empty list is still posted and no local
     * check is made.
     */
    public void delete(ArrayList<String> taglist) {
        url = genOneOSAPIUrl("/oneapi/v1/file");

        Map<String, Object> requestBodyData = new HashMap<String, Object>();
        requestBodyData.put("cmd", "remove");
        requestBodyData.put("tag", taglist);

        httpUtils.postJson(url, new RequestBody("operation", session, requestBodyData),
                new OnHttpListener<String>() {
                    @Override
                    public void onSuccess(String o) {
                        if (listener != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(o);
                                // Success returns no data, only the endpoint, so callers must
                                // refresh the list themselves to see what was removed.
                                if (jsonObject.getBoolean("result")) {
                                    listener.onSuccess(url);
                                } else {
                                    jsonObject = jsonObject.getJSONObject("error");
                                    int errorNo = jsonObject.getInt("code");
                                    String errorMsg = jsonObject.getString("msg");
                                    listener.onFailure(url, errorNo, errorMsg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                                        context.getResources().getString(R.string.request_error_json_exception));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        // Logged before the listener check, so the failure is recorded even with
                        // no listener.
                        Log.e(TAG, "Response Data: " + "ErrorNo=" + errorNo + " ; " + "ErrorMsg=" + strMsg);
                        if (listener != null) {
                            listener.onFailure(url, errorNo, strMsg);
                        }
                    }
                });
        // Fires after the request is queued, in line with the other operation APIs.
        if (this.listener != null) {
            this.listener.onStart(url);
        }
    }


    public interface OnRecentDeleteListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String strMsg);
    }


}
