/*
 * Fetches the smartkit person list from the device and decodes it into SmartPersonalBean objects.
 * list records the URL, calls onStart, and posts a "person" request with cmd "list" and the
 * show_hidden value. When "result" is true, onHttpListener decodes "data" with Gson and passes the
 * list to onSuccess. Otherwise it calls onFailure with the server's error, the JSON-error code, or
 * the transport error. The decoded list is kept in mSmartPersonalList and is replaced by each
 * successful reply.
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
import com.lenovo.smartpan.model.oneos.bean.SmartPersonalBean;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSSmartListAPI extends OneOSBaseAPI {
    private static final String TAG = "OneOSListPersonalAPI";

    /**
     * Rewritten by each list call; callbacks read it when they run, so they report the most recent
     * URL.
     */
    private String url;

    /**
     * Starts empty and changes only on a successful reply; a failed or unparsable reply leaves the
     * previous list in place.
     */
    private ArrayList<SmartPersonalBean> mSmartPersonalList = new ArrayList<SmartPersonalBean>();

    public OneOSSmartListAPI(LoginSession session) {
        super(session);
    }


    /**
     * httpUtils请求回调接口
     */
    private OnHttpListener onHttpListener = new OnHttpListener<String>() {

        @Override
        public void onSuccess(String result) {
            Log.d(TAG, "result = " + result);
            if (onListStarListener != null) {
                try {
                    JSONObject responseJSON = new JSONObject(result);
                    boolean isOk = responseJSON.getBoolean("result");
                    if (isOk) {
                        // On the previous success the listener received the old list object; it
                        // is left as it is, and the field points to the newly decoded list.
                        Type listType = new TypeToken<ArrayList<SmartPersonalBean>>() {
                        }.getType();
                        // getString returns the "data" array as JSON text, which decodeJSON parses
                        // against listType; an array of two objects becomes a two-element
                        // ArrayList.
                        mSmartPersonalList = (ArrayList<SmartPersonalBean>) GsonUtils.decodeJSON(responseJSON.getString("data"), listType);

                        onListStarListener.onSuccess(url, mSmartPersonalList);
                    } else {
                        String msg = responseJSON.getJSONObject("error").getString("msg");
                        int code = responseJSON.getJSONObject("error").getInt("code");
                        // If "result" is false but the error object, code or msg is missing, this
                        // throws and the listener gets the JSON-error code.
                        onListStarListener.onFailure(url, code, msg);
                    }
                } catch (JSONException e) {
                    onListStarListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            if (onListStarListener != null) {
                // Transport failures forward errorNo and strMsg unchanged and leave
                // mSmartPersonalList as it was.
                onListStarListener.onFailure(url, errorNo, strMsg);
            }
        }
    };

    public interface OnListPersonalListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<SmartPersonalBean> mSmartPersonalList);

        void onFailure(String url, int errorNo, String strMsg);
    }

    private OnListPersonalListener onListStarListener;

    public void setOnListListener(OnListPersonalListener onListStarListener) {
        this.onListStarListener = onListStarListener;
    }

    /**
     * show_hidden is forwarded unchanged as an integer parameter; list(1) posts cmd "list",
     * show_hidden 1.
     */
    public void list(int show_hidden) {
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> fdd = new HashMap<String, Object>();
        fdd.put("cmd", "list");
        fdd.put("show_hidden", show_hidden);

        if (onListStarListener != null) {
            onListStarListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("person", session, fdd), onHttpListener);
    }
}
