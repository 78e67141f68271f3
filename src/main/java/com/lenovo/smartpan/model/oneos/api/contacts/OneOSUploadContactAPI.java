/*
 * Uploads a batch of contacts into a backup identified by id. The asynchronous push reports
 * through the listener, and the blocking pushSync returns a timestamp instead. Both serialize the
 * ContactsBean list with Gson, re-parse it into a JSONArray under "contacts", and post a "push"
 * command tagged "contacts". push maps the reply to onSuccess with the stored count and create_at,
 * while pushSync ignores the listener and returns create_at or 0.
 */
package com.lenovo.smartpan.model.oneos.api.contacts;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.backup.comcontacts.ContactsBean;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.GsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录    上传联系人
 */

public class OneOSUploadContactAPI extends OneOSBaseAPI {
    private final static String TAG = OneOSUploadContactAPI.class.getSimpleName();
    private OnRequestListener listener;

    public OneOSUploadContactAPI(LoginSession session) {
        super(session);
    }

    public interface OnRequestListener {
        void onStart(String url);
        void onSuccess(String url,int count, long create_at);
        void onFailure(String url, int errorNo, String strMsg);
    }

    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }

    public void push(int id, List<ContactsBean> contactsBeanList) {
        url = genOneOSAPIUrl("/oneapi/backup");
        Map<String, Object> data = new HashMap<>();
        data.put("cmd", "push");
        data.put("id", id);
        // The Gson output is re-parsed into a JSONArray so the map holds a JSON array value, not a
        // string. If parsing fails, the exception is only printed and the request goes out without
        // a "contacts" key.
        String json = GsonUtils.encodeJSON(contactsBeanList);
        try {
            data.put("contacts", new JSONArray(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        httpUtils.postJson(url, new RequestBody("contacts", session, data), new OnHttpListener<String>() {

            @Override
            public void onSuccess(String response) {
                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getBoolean("result")) {
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            int count = jsonData.getInt("count");
                            // create_at is read as an int and widened to long for the listener.
                            long create_at=jsonData.getInt("create_at");
                            listener.onSuccess(url, count ,create_at);
                        } else {
                            JSONObject jsonError = jsonObject.getJSONObject("error");
                            int errorNo = jsonError.getInt("code");
                            String errorMsg = jsonError.getString("msg");
                            listener.onFailure(url, errorNo, errorMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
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

        if (listener != null) {
            listener.onStart(url);
        }
    }

    /**
     * Blocks the calling thread on postSync and never touches the listener. It returns create_at
     * from the reply, or 0 when the body is empty, result is false, or parsing fails, so 0 is the
     * only failure signal and it carries no error code.
     */
    public long pushSync(int id, List<ContactsBean> contactsBeanList) {
        url = genOneOSAPIUrl("/oneapi/backup");
        Map<String, Object> data = new HashMap<>();
        data.put("cmd", "push");
        data.put("id", id);
        String json = GsonUtils.encodeJSON(contactsBeanList);
        try {
            data.put("contacts", new JSONArray(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String responseContent = httpUtils.postSync(url, new RequestBody("contacts", session, data));

        try {
            // An empty response, as judged by EmptyUtils, returns 0 before any parsing is
            // attempted.
            if (EmptyUtils.isEmpty(responseContent)) {
                return 0;
            }
            JSONObject jsonObject = new JSONObject(responseContent);
            if (jsonObject.getBoolean("result")) {
                JSONObject jsonData = jsonObject.getJSONObject("data");
                // A reply like {"result":true,"data":{"create_at":N}} returns N, while a false
                // result falls through to the final return of 0.
                return jsonData.getInt("create_at");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 0;
    }
}
