/*
 * Fetches the images for one cid (cmd "images", body tag "thing") and delivers them as OneOSFile
 * objects. Unlike the field-by-field parsing in the other list calls, the "data" array is mapped
 * with Gson through a TypeToken. list fires onStart and posts the request. The reply handler fills
 * the reused mSmartDetailList and passes it to onSuccess, or calls onFailure for error replies and
 * JSON failures.
 */
package com.lenovo.smartpan.model.oneos.api.smartkit;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSSmartSceneDetailListAPI extends OneOSBaseAPI {

    private static final String TAG = "OneOSDetailListAPI";

    private String url;
    /**
     * When null, replies are not parsed.
     */
    private OnDetailListPersonalListener onListStarListener;
    /**
     * Shared with the listener by reference. Each successful reply clears and refills this same
     * instance.
     */
    private ArrayList<OneOSFile> mSmartDetailList = new ArrayList<>();

    public OneOSSmartSceneDetailListAPI(LoginSession session) {
        super(session);
    }

    public void setOnListListener(OnDetailListPersonalListener onListStarListener) {
        this.onListStarListener = onListStarListener;
    }

    public void list(String cid) {
        // Stored so the reply callbacks report the URL of the latest list call.
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("cmd", "images");
        jsonMap.put("cid", cid);

        if (onListStarListener != null) {
            onListStarListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("thing", session, jsonMap), onHttpListener);
    }

    private OnHttpListener onHttpListener = new OnHttpListener<String>() {
        @Override
        public void onSuccess(String t) {
            Log.d(TAG, "result = " + t);
            if (onListStarListener != null) {
                try {
                    JSONObject responseJSONObject = new JSONObject(t);
                    boolean isSuccess = responseJSONObject.getBoolean("result");
                    if (isSuccess) {
                        // The anonymous TypeToken subclass keeps the generic type
                        // ArrayList<OneOSFile> at runtime, which a plain class literal would lose,
                        // so Gson knows the element type.
                        Type listType = new TypeToken<ArrayList<OneOSFile>>() {
                        }.getType();
                        // getString returns the JSON text of "data", which Gson then decodes. A
                        // missing "data" throws JSONException.
                        String dataJsonArray = responseJSONObject.getString("data");
                        ArrayList<OneOSFile> files = (ArrayList<OneOSFile>) GsonUtils.decodeJSON(dataJsonArray, listType);
                        // Clearing happens only after "data" has been read. A failed reply leaves
                        // the previous contents in place.
                        mSmartDetailList.clear();
                        // If decoding yields null or an empty list, the list stays cleared and
                        // onSuccess still reports zero items.
                        if (!EmptyUtils.isEmpty(files)){
                            mSmartDetailList.addAll(files);
                        }

                        onListStarListener.onSuccess(url, mSmartDetailList);
                    } else {
                        // Example: {"result":false,"error":{"code":-1,"msg":"x"}} leads to
                        // onFailure(url, -1, "x").
                        JSONObject errorJSONObject = responseJSONObject.getJSONObject("error");
                        String errorMsg = errorJSONObject.getString("msg");
                        int errorCode = errorJSONObject.getInt("code");

                        onListStarListener.onFailure(url, errorCode, errorMsg);
                    }

                } catch (JSONException e) {
                    // The localized request_error_json_exception text from the inherited context
                    // takes the place of a server message.
                    onListStarListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            // Transport failures pass through unchanged.
            if (onListStarListener != null) {
                onListStarListener.onFailure(url, errorNo, strMsg);
            }
        }
    };

    /**
     * For each request, callbacks come in the order onStart, then one of onSuccess or onFailure.
     */
    public interface OnDetailListPersonalListener {

        void onStart(String url);

        void onSuccess(String url, ArrayList<OneOSFile> files);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
