/*
 * Fetches the device's file-operation records for a given date and hands them back as ActionRecord
 * objects. list posts a "group" command to the v1 file endpoint inside an "operation" request
 * body, parses the JSON reply, and routes it to the listener as a list or as an error code and
 * message. The listener's onStart is called after the request has been handed to httpUtils.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.ActionRecord;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSActionRecordAPI extends OneOSBaseAPI {

    private static String TAG = "OneOSActionRecordAPI";
    private OnListListener listener;

    public OneOSActionRecordAPI(LoginSession session) {
        super(session);
        // Swaps the inherited session for the value from getSession(); this is what is sent inside
        // every request body.
        this.session = session.getSession();
    }

    public void setListener(OnListListener listener) {
        this.listener = listener;
    }

    /**
     * date is passed through unchanged as the filter, and no format checks are made here.
     */
    public void list(String date) {
        url = genOneOSAPIUrl("/oneapi/v1/file");

        Map<String, Object> requestBodyData = new HashMap<String, Object>();
        requestBodyData.put("cmd", "group");
        requestBodyData.put("date", date);
        httpUtils.postJson(url, new RequestBody("operation", session, requestBodyData),
                new OnHttpListener<String>() {
                    @Override
                    public void onSuccess(String o) {
                        // Parsing runs only when a listener is set, so without one the reply is
                        // discarded.
                        if (listener != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(o);
                                if (jsonObject.getBoolean("result")) {
                                    ArrayList<ActionRecord> list = null;
                                    // A successful reply with no data key gives onSuccess a null
                                    // list rather than an empty one, so callers must handle null.
                                    if (jsonObject.has("data")) {
                                        Type type = new TypeToken<List<ActionRecord>>() {
                                        }.getType();
                                        list = (ArrayList<ActionRecord>) GsonUtils.decodeJSON(jsonObject.getString("data"), type);
                                    }
                                    listener.onSuccess(url, list);
                                } else {
                                    // On result false the reply must carry error.code and
                                    // error.msg; if either is missing, the JSONException path
                                    // below reports a JSON error instead.
                                    jsonObject = jsonObject.getJSONObject("error");
                                    int errorNo = jsonObject.getInt("code");
                                    String errorMsg = jsonObject.getString("msg");
                                    listener.onFailure(url, errorNo, errorMsg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Malformed JSON is reported as ERR_JSON_EXCEPTION with a
                                // localized message taken from the inherited context.
                                listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                                        context.getResources().getString(R.string.request_error_json_exception));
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

        // onStart comes after postJson has been called rather than before, so any UI progress is
        // started only once the request is queued.
        if (this.listener != null) {
            this.listener.onStart(url);
        }
    }

    public interface OnListListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<ActionRecord> list);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
