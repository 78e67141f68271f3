/*
 * Renames a device on the cloud service. It posts the token, serial and new name to the
 * device/info endpoint, the same path the bind check reads with GET. setDeviceName() stores the
 * url, posts the form parameters, and routes the reply to OnSetNameListener. A true result gives
 * onSuccess, a false one passes the server's error code and message to onFailure, and a parse
 * error gives -1. This class never calls the listener's onStart.
 */
package com.lenovo.smartpan.model.serverapi;

import android.util.Log;

import com.lenovo.smartpan.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneNas(智云) 设备重命名
 */

public class OneServerDeviceNameAPI extends OneServerBaseAPI{
    //OneNas(智云)链接地址
    private String url;
    private String accessToken;
    private String sn;
    private String name;

    private static final String TAG = "OneServerDeviceNameAPI";

    public interface OnSetNameListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorNo, String strMsg);
    }

    private OnSetNameListener setNameListener;

    /**
     * 构造方法
     * @param accessToken .
     */
    public OneServerDeviceNameAPI(String accessToken, String sn, String name){
        this.accessToken = accessToken;
        this.sn = sn;
        this.name = name;
    }

    public void setSetNameListener(OnSetNameListener setNameListener) {
        this.setNameListener = setNameListener;
    }

    /**
     * sn and name go into the form as given, with no checks here.
     */
    public void setDeviceName() {
        url = "https://nas-cloud.example/oneserver/api/v1/device/info";
        Map<String, String> params = new HashMap<>();
        params.put("token", accessToken);
        params.put("sn", sn);
        params.put("name", name);

        httpUtils.post(url, params, new OnHttpListener<String>() {

            @Override
            public void onSuccess(String strResult) {
                // Without a listener the reply is neither logged nor parsed.
                if (null != setNameListener) {
                    Log.d(TAG, "result = " + strResult);
                    try {
                        JSONObject obj = new JSONObject(strResult);
                        boolean result = obj.getBoolean("result");
                        // Only the boolean "result" is read on success; any other data in the
                        // reply is ignored.
                        if (result) {
                            setNameListener.onSuccess(url);
                        } else {
                            JSONObject error = obj.getJSONObject("error");
                            String strMsg = error.getString("msg");
                            int errorNo = obj.getJSONObject("error").getInt("code");
                            setNameListener.onFailure(url, errorNo, strMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Any JSON shape problem, such as a missing "result" key or error object,
                        // becomes onFailure with -1.
                        setNameListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (null != setNameListener) {
                    // Transport errors pass through with the HTTP layer's own code and message.
                    setNameListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }


}
