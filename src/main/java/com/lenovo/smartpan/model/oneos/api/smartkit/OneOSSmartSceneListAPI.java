/*
 * Retrieves a list of entries from the smartkit endpoint (body tag "thing") and delivers them as
 * SmartPersonalBean objects. list sends cmd "list" and listAll sends cmd "list_all". Both share
 * the URL, listener, reply handler and result list, so a callback cannot tell which command
 * produced it. The handler parses every element of "data" into a bean, swaps the results into
 * mSmartPersonalList and calls onSuccess, or calls onFailure for error replies and JSON failures.
 */
package com.lenovo.smartpan.model.oneos.api.smartkit;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneOSSmartSceneListAPI extends OneOSBaseAPI {

    private static final String TAG = "OneOSListPersonalAPI";

    private String url;
    /**
     * Null means replies from both list and listAll go unparsed.
     */
    private OnListSceneListener onListSceneListener;
    /**
     * Reused by both commands and passed by reference to onSuccess. A later successful reply from
     * either command clears and refills it.
     */
    private ArrayList<SmartPersonalBean> mSmartPersonalList = new ArrayList<>();

    public OneOSSmartSceneListAPI(LoginSession session) {
        super(session);
    }

    public void setOnListListener(OnListSceneListener onListSceneListener) {
        this.onListSceneListener = onListSceneListener;
    }

    /**
     * Differs from listAll only in the cmd value.
     */
    public void list() {
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("cmd", "list");

        if (onListSceneListener != null) {
            onListSceneListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("thing", session, jsonMap), onHttpListener);
    }

    /**
     * Same flow as list but with cmd "list_all". The reply is parsed by the same handler into the
     * same list.
     */
    public void listAll() {
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("cmd", "list_all");

        if (onListSceneListener != null) {
            onListSceneListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("thing", session, jsonMap), onHttpListener);
    }

    private OnHttpListener onHttpListener = new OnHttpListener<String>() {
        @Override
        public void onSuccess(String t) {
            if (onListSceneListener != null) {
                try {
                    JSONObject responseJSONObject = new JSONObject(t);
                    boolean isSuccess = responseJSONObject.getBoolean("result");
                    if (isSuccess) {
                        JSONArray dataJSONArray = responseJSONObject.getJSONArray("data");
                        // The list is cleared only after every item of "data" has parsed.
                        ArrayList<SmartPersonalBean> parsedList = new ArrayList<>();
                        for (int i = 0; i < dataJSONArray.length(); i++) {
                            JSONObject fileJSONObject = dataJSONArray.getJSONObject(i);
                            // Each element must provide cid, uid, name, is_hide, avatar and desc
                            // with these types. One bad element fails the whole reply as
                            // ERR_JSON_EXCEPTION.
                            String cid = fileJSONObject.getString("cid");
                            int uid = fileJSONObject.getInt("uid");
                            String name = fileJSONObject.getString("name");
                            // is_hide is kept as the raw int from the reply.
                            int is_hide = fileJSONObject.getInt("is_hide");
                            String avatar = fileJSONObject.getString("avatar");
                            String desc = fileJSONObject.getString("desc");

                            SmartPersonalBean smartPersonalBean = new SmartPersonalBean(cid, uid, name, is_hide, avatar, desc);

                            parsedList.add(smartPersonalBean);
                        }

                        // With an empty "data" array this empties the list, and onSuccess reports
                        // zero items.
                        mSmartPersonalList.clear();
                        mSmartPersonalList.addAll(parsedList);
                        onListSceneListener.onSuccess(url, mSmartPersonalList);
                    } else {
                        // Example: {"result":false,"error":{"code":-1,"msg":"x"}} gives
                        // onFailure(url, -1, "x") and leaves the list as it was.
                        JSONObject errorJSONObject = responseJSONObject.getJSONObject("error");
                        String errorMsg = errorJSONObject.getString("msg");
                        int errorCode = errorJSONObject.getInt("code");

                        onListSceneListener.onFailure(url, errorCode, errorMsg);
                    }

                } catch (JSONException e) {
                    // The message is the localized request_error_json_exception string from the
                    // inherited context.
                    onListSceneListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            // Transport-level failure, forwarded with its own number and message.
            if (onListSceneListener != null) {
                onListSceneListener.onFailure(url, errorNo, strMsg);
            }
        }
    };

    /**
     * Both list and listAll report through this one interface, in the order onStart, then
     * onSuccess or onFailure.
     */
    public interface OnListSceneListener {

        void onStart(String url);

        void onSuccess(String url, ArrayList<SmartPersonalBean> files);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
