/*
 * Requests one page of share records, with page, direction and user filter fixed at construction,
 * and decodes the page counters and records for an OnListShareListener. Each call to list rebuilds
 * the same request and may be repeated. onStart fires before the post. Replies are parsed only
 * while a listener is set. A fresh instance is needed to ask for another page.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import android.util.Log;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.ShareRecord;
import com.lenovo.smartpan.utils.GsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists one page of the device shares of the session's user: POST /oneapi/file, method "share",
 * {"cmd": "list", "type": "from_me" (shares the user sent) | "to_me" (shares sent to the user),
 * "page" (from 0), "num": 20, "users": [user names; may be empty]}.
 * Answer {"result": true, "data": {"total", "page", "pages", "list": [ShareRecord]}} or
 * {"result": false, "error": {"code", "msg"}}.
 */
public class OneOSListShareAPI extends OneOSBaseAPI {
    private static final String TAG = "OneOSListShareAPI";
    /**
     * Sent as "num"; page counts in the reply are based on this size.
     */
    private static final int NUM_PER_PAGE = 20;

    /**
     * Sent as requested; also the fallback when the reply omits "page".
     */
    private int page;
    private String type;
    private ArrayList<String> users;
    private OnListShareListener listener;

    public OneOSListShareAPI(LoginSession loginSession, int page, String type, ArrayList<String> users) {
        super(loginSession);
        this.page = page;
        this.type = type;
        // A null user list becomes an empty list, so the "users" parameter is always a list.
        this.users = users == null ? new ArrayList<String>() : users;
    }

    public void setOnListShareListener(OnListShareListener listener) {
        this.listener = listener;
    }

    public void list() {
        url = genOneOSAPIUrl("/oneapi/file");
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "list");
        params.put("type", type);
        // Not range-checked; a negative page goes out as is.
        params.put("page", page);
        params.put("num", NUM_PER_PAGE);
        params.put("users", users);
        if (listener != null) {
            listener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("share", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        JSONObject data = json.getJSONObject("data");
                        // Missing counters fall back: the reply {"result":true,"data":{}} gives
                        // onSuccess(url, page, 0, []).
                        int curPage = data.optInt("page", page);
                        int pages = data.optInt("pages", 0);
                        ArrayList<ShareRecord> records = new ArrayList<>();
                        // optJSONArray returns null for a missing or non-array "list", which
                        // yields an empty record list instead of a failure.
                        if (data.optJSONArray("list") != null) {
                            Type listType = new TypeToken<ArrayList<ShareRecord>>() {
                            }.getType();
                            // The array was checked just above, so getJSONArray does not throw
                            // here.
                            ArrayList<ShareRecord> decoded = GsonUtils.decodeJSON(data.getJSONArray("list").toString(), listType);
                            if (decoded != null) {
                                // Copying into records keeps the list non-null even when decoding
                                // returns null.
                                records.addAll(decoded);
                            }
                        }
                        listener.onSuccess(url, curPage, pages, records);
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        // A failure reply without "code" or "msg" throws into the catch and is
                        // reported as a JSON error.
                        listener.onFailure(url, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException | JsonParseException e) {
                    // org.json and Gson parse errors are both reported as ERR_JSON_EXCEPTION with
                    // the localized message.
                    e.printStackTrace();
                    listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, getString(R.string.error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                // Network errors are logged and passed on unchanged.
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    public interface OnListShareListener {
        void onStart(String url);

        void onSuccess(String url, int page, int pages, ArrayList<ShareRecord> shares);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
