/*
 * Sends a "delete" command with a contact id to the backup endpoint and reports the outcome
 * through an optional listener. The request goes out tagged "contacts" through RequestBody along
 * with the login session. delete builds and posts the request asynchronously, then calls onStart.
 * The response callback later maps the server reply onto onSuccess or onFailure.
 */
package com.lenovo.smartpan.model.oneos.api.contacts;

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

/**
 * 删除联系人 API
 */
public class OneOSContactsDeleteAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSContactsDeleteAPI.class.getSimpleName();
    /**
     * Optional; when it is null the request is still sent, but every response is discarded without
     * being parsed.
     */
    private OnRequestListener listener;

    public OneOSContactsDeleteAPI(LoginSession session) {
        super(session);
    }

    public interface OnRequestListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorNo, String strMsg);
    }

    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }

    public void delete(int id) {
        // url is an inherited field, not a local, so the callbacks read it when they run; a later
        // call on the same instance that reassigns it changes the url they report.
        url = genOneOSAPIUrl("/oneapi/backup");
        Map<String, Object> data = new HashMap<>();
        data.put("cmd", "delete");
        data.put("id", id);

        httpUtils.postJson(url, new RequestBody("contacts", session, data), new OnHttpListener<String>() {

            @Override
            public void onSuccess(String response) {
                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A reply such as {"result":false,"error":{"code":...,"msg":...}} goes to
                        // onFailure with the server's code and text; a missing "result" key throws
                        // and lands in the catch.
                        if (jsonObject.getBoolean("result")) {
                            listener.onSuccess(url);
                        }else{
                            JSONObject jsonError = jsonObject.getJSONObject("error");
                            int errorNo = jsonError.getInt("code");
                            String errorMsg = jsonError.getString("msg");
                            listener.onFailure(url, errorNo, errorMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // An unparsable body, or a false result without a well-formed error
                        // object, is reported as ERR_JSON_EXCEPTION with a localized message read
                        // through the base class context.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Log.e(TAG, "Response Data: ErrorNo=" + errorNo + " ; ErrorMsg=" + strMsg);
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });

        // onStart is called only after postJson has been handed the request.
        if (listener != null) {
            listener.onStart(url);
        }
    }

}
