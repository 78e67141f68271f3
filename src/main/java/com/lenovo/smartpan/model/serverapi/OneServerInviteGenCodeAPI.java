/*
 * Asks the cloud service to generate an invite code for the device sn, with a free-text remark,
 * and hands the code to an OnGenCodeListener. genCode() stores the url, posts token, sn and remark
 * as form parameters, and then calls onStart. The response callback reads "data.code" when
 * "result" is true. Otherwise it passes the server's error code and message to onFailure. Any JSON
 * parse problem yields onFailure with -1.
 */
package com.lenovo.smartpan.model.serverapi;

import android.util.Log;

import com.lenovo.smartpan.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneNas(智云)加入家庭邀请基本密码/二维码 API
 */

public class OneServerInviteGenCodeAPI extends OneServerBaseAPI{
    //OneNas(智云)链接地址
    private String url;
    //token
    private String token;

    /**
     * Device serial for which the invite is generated.
     */
    private String sn;

    /**
     * Free-text note sent unchanged with the request.
     */
    private String remark;

    private static final String TAG = "InviteGenCodeAPI";

    public interface OnGenCodeListener {
        void onStart(String url);
        void onSuccess(String url, String code);
        void onFailure(String url, int errorNo, String strMsg);
    }

    private OnGenCodeListener genCodeListener;

    /**
     * 构造方法
     * @param token .
     * @param sn .
     * @param remark .
     */
    public OneServerInviteGenCodeAPI(String token, String sn, String remark){
        this.token = token;
        this.sn = sn;
        this.remark = remark;
    }

    public void setGenCodeListener(OnGenCodeListener genCodeListener) {
        this.genCodeListener = genCodeListener;
    }

    /**
     * url is set first because both the HTTP callbacks and the trailing onStart read it.
     */
    public void genCode() {
        url = "https://nas-cloud.example/oneserver/api/v1/user/invite/gen/code";
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("sn", sn);
        params.put("remark", remark);

        httpUtils.post(url, params, new OnHttpListener<String>() {

            @Override
            public void onSuccess(String strResult) {
                // Without a listener the reply is neither logged nor parsed.
                if (null != genCodeListener) {
                    Log.d(TAG, "onSuccess: result =" + strResult);
                    try {
                        JSONObject obj = new JSONObject(strResult);
                        boolean result = obj.getBoolean("result");
                        if (result) {
                            // A missing or non-object "data" makes getJSONObject throw, which is
                            // reported as onFailure with -1.
                            JSONObject data = obj.getJSONObject("data");
                            if (data != null) {
                                // The generated code is passed on as text; a missing "code" key
                                // also ends in onFailure with -1.
                                String code = data.getString("code");
                                genCodeListener.onSuccess(url, code);
                            }
                        } else {
                            JSONObject error = obj.getJSONObject("error");
                            String strMsg = error.getString("msg");
                            int errorNo = obj.getJSONObject("error").getInt("code");
                            genCodeListener.onFailure(url, errorNo, strMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        genCodeListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (null != genCodeListener) {
                    genCodeListener.onFailure(url, errorNo, strMsg);
                }
            }
        });

        // onStart is sent after the post has been issued.
        if (null != genCodeListener){
            genCodeListener.onStart(url);
        }
    }
}
