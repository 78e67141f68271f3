/*
 * Sends an invite code to the cloud join endpoint together with the user's token, and reports
 * whether the server accepted it. join() stores the url, posts "token" and "code" as form
 * parameters, and only afterwards calls onStart. If httpUtils delivered a result synchronously,
 * the listener could therefore see onSuccess or onFailure before onStart. A true "result" gives
 * onSuccess, a false one passes the server's error code and message to onFailure, and an
 * unparseable reply gives onFailure with -1.
 */
package com.lenovo.smartpan.model.serverapi;

import android.util.Log;

import com.lenovo.smartpan.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneNas(智云)通过键码加入家庭 API
 */

public class OneServerCodeJoinAPI extends OneServerBaseAPI{
    //OneNas(智云)链接地址
    private String url;
    //token
    private String token;

    private String code;

    private static final String TAG = "OneServerCodeJoinAPI";

    public interface OnJoinListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorNo, String strMsg);
    }

    private OnJoinListener onJoinListener;

    /**
     * 构造方法
     * @param token .
     * @param code .
     */
    public OneServerCodeJoinAPI(String token, String code){
        this.token = token;
        this.code = code;
    }

    public void setJoinListener(OnJoinListener onJoinListener) {
        this.onJoinListener = onJoinListener;
    }

    /**
     * url is stored in the field before posting because the callbacks read it when the response
     * arrives.
     */
    public void join() {
        url = "https://nas-cloud.example/oneserver/api/v1/user/invite/code/join";
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("code", code);

        httpUtils.post(url, params, new OnHttpListener<String>() {

            @Override
            public void onSuccess(String strResult) {
                if (null != onJoinListener) {
                    // The reply is logged and parsed only when a listener is set.
                    Log.d(TAG, "onSuccess: result =" + strResult);
                    try {
                        JSONObject obj = new JSONObject(strResult);
                        boolean result = obj.getBoolean("result");
                        if (result) {
                            onJoinListener.onSuccess(url);
                        } else {
                            JSONObject error = obj.getJSONObject("error");
                            String strMsg = error.getString("msg");
                            // A missing "msg" or "code" in the error object throws and is reported
                            // as -1 instead.
                            int errorNo = obj.getJSONObject("error").getInt("code");
                            onJoinListener.onFailure(url, errorNo, strMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onJoinListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (null != onJoinListener) {
                    onJoinListener.onFailure(url, errorNo, strMsg);
                }
            }
        });

        // onStart runs after post() has been issued, unlike the list and info APIs, which signal
        // first.
        if (null != onJoinListener){
            onJoinListener.onStart(url);
        }
    }
}
