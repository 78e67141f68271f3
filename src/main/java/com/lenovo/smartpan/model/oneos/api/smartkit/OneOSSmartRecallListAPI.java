/*
 * Fetches a list of recall entries from the smartkit endpoint (cmd "list", body tag "memory") and
 * hands them to a listener as SmartRecallBean objects. list fires onStart and posts the request.
 * onHttpListener parses each element of "data" into a bean, swaps the results into
 * mSmartRecallList and reports that list. Error replies and parse failures go to onFailure. The
 * same list instance is reused across calls.
 */
package com.lenovo.smartpan.model.oneos.api.smartkit;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.SmartRecallBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneOSSmartRecallListAPI extends OneOSBaseAPI {

    private static final String TAG = "OneOSListRecallAPI";

    private String url;
    /**
     * When null, list still posts, but replies are ignored without being parsed.
     */
    private OnListRecallListener onListRecallListener;
    /**
     * Owned by this object and passed by reference to onSuccess. A later successful reply clears
     * and refills this same instance, so a caller holding it sees the contents change.
     */
    private ArrayList<SmartRecallBean> mSmartRecallList = new ArrayList<>();

    public OneOSSmartRecallListAPI(LoginSession session) {
        super(session);
    }

    public void setOnListListener(OnListRecallListener onListRecallListener) {
        this.onListRecallListener = onListRecallListener;
    }

    public void list() {
        // Kept in a field so both reply callbacks can report it.
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("cmd", "list");

        if (onListRecallListener != null) {
            onListRecallListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("memory", session, jsonMap), onHttpListener);
    }

    private OnHttpListener onHttpListener = new OnHttpListener<String>() {
        @Override
        public void onSuccess(String t) {
            if (onListRecallListener != null) {
                try {
                    JSONObject responseJSONObject = new JSONObject(t);
                    boolean isSuccess = responseJSONObject.getBoolean("result");
                    if (isSuccess) {
                        JSONArray dataJSONArray = responseJSONObject.getJSONArray("data");
                        // Clearing happens only after every item of "data" has parsed.
                        ArrayList<SmartRecallBean> parsedList = new ArrayList<>();
                        // Each item must hold id, theme, path, create_at and cover.path. One bad
                        // item throws and turns the whole reply into an ERR_JSON_EXCEPTION
                        // failure.
                        for (int i = 0; i < dataJSONArray.length(); i++) {
                            JSONObject fileJSONObject = dataJSONArray.getJSONObject(i);
                            String id = fileJSONObject.getString("id");
                            String theme = fileJSONObject.getString("theme");
                            String path = fileJSONObject.getString("path");
                            // create_at is read with getInt and widened to long for the bean.
                            long createAt = fileJSONObject.getInt("create_at");
                            JSONObject coverJSONObject = fileJSONObject.getJSONObject("cover");
                            String coverPath = coverJSONObject.getString("path");
                            SmartRecallBean smartRecallFile = new SmartRecallBean(id, theme,path,createAt, coverPath);

                            parsedList.add(smartRecallFile);
                        }

                        // An empty "data" array still reaches this point, leaving the list empty
                        // and calling onSuccess with zero items.
                        mSmartRecallList.clear();
                        mSmartRecallList.addAll(parsedList);
                        onListRecallListener.onSuccess(url, mSmartRecallList);
                    } else {
                        // Example: {"result":false,"error":{"code":-2,"msg":"x"}} gives
                        // onFailure(url, -2, "x"), and the shared list keeps its last contents.
                        JSONObject errorJSONObject = responseJSONObject.getJSONObject("error");
                        String errorMsg = errorJSONObject.getString("msg");
                        int errorCode = errorJSONObject.getInt("code");

                        onListRecallListener.onFailure(url, errorCode, errorMsg);
                    }

                } catch (JSONException e) {
                    // Covers malformed text, a missing "result" and any missing item field. The
                    // message is the localized request_error_json_exception string.
                    onListRecallListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            if (onListRecallListener != null) {
                onListRecallListener.onFailure(url, errorNo, strMsg);
            }
        }
    };

    public interface OnListRecallListener {

        void onStart(String url);

        void onSuccess(String url, ArrayList<SmartRecallBean> files);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
