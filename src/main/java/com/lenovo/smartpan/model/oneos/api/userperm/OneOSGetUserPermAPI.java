/*
 * Requests a user's permission entries from the device's user API and hands them to a registered
 * listener as a list. getPerm builds the URL, posts an "auth" command with the username and
 * permission names, and calls onStart first. The shared onHttpListener then parses the reply and
 * routes it to onSuccess or onFailure. The url field is written by getPerm and read by the
 * callbacks, so they report the URL of the most recent call. With no listener set, replies are
 * dropped without being parsed.
 */
package com.lenovo.smartpan.model.oneos.api.userperm;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSUserPerm;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSGetUserPermAPI extends OneOSBaseAPI {

    private static final String TAG = "OneOSGetUserPermAPI";
    private String url;
    /**
     * Holds the list decoded from the latest successful reply; it is empty until one arrives.
     */
    private ArrayList<OneOSUserPerm> oneOSUserPermsList = new ArrayList<>();
    private OnGetUserPermListener onGetUserPermListener;
    /**
     * Reply handler given to postJson; it turns the raw JSON string into calls on the listener.
     */
    private OnHttpListener onHttpListener = new OnHttpListener<String>() {
        @Override
        public void onSuccess(String result) {
            Log.d(TAG, "result = "+result);
            if (onGetUserPermListener != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing or non-boolean "result" key throws JSONException, so the catch
                    // block reports it as a JSON error.
                    if (jsonObject.getBoolean("result")) {
                        // The list handed over by the previous success stays intact; the field is
                        // replaced by a newly decoded list.
                        Type type = new TypeToken<ArrayList<OneOSUserPerm>>(){}.getType();
                        oneOSUserPermsList = GsonUtils.decodeJSON(jsonObject.getString("data"), type);
                        onGetUserPermListener.onSuccess(url, oneOSUserPermsList);

                    } else {
                        // Error replies must carry an "error" object with both "msg" and "code";
                        // if either is absent, the catch reports a JSON error instead.
                        String msg = jsonObject.getJSONObject("error").getString("msg");
                        int code = jsonObject.getJSONObject("error").getInt("code");
                        onGetUserPermListener.onFailure(url, code, msg);
                    }
                } catch (JSONException e) {
                    onGetUserPermListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            if (onGetUserPermListener != null) {
                onGetUserPermListener.onFailure(url, errorNo, strMsg);
            }
        }

    };

    public OneOSGetUserPermAPI(LoginSession session) {
        super(session);
    }

    public interface OnGetUserPermListener {
        void onStart(String url);
        void onSuccess(String url, ArrayList<OneOSUserPerm> oneOSUserPermList);
        void onFailure(String url, int errorNo, String strMsg);
    }


    public void setOnGetUserPermListener(OnGetUserPermListener onGetUserPermListener) {
        this.onGetUserPermListener = onGetUserPermListener;
    }

    /**
     * perm_name is sent as a JSON array of permission names, on the same endpoint that the set
     * call uses.
     */
    public void getPerm(String usrname, ArrayList<String> perm_name) {
        url = genOneOSAPIUrl("/oneapi/v1/user");
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("cmd", "auth");
        dataMap.put("username", usrname);
        dataMap.put("perm_name", perm_name);
        // onStart fires before the request is sent, so the listener must be set before this call
        // to see it.
        if (onGetUserPermListener != null) {
            onGetUserPermListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("fperm", session, dataMap), onHttpListener);
    }
}
