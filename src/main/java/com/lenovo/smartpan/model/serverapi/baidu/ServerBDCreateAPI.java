/*
 * Creates a directory at a given path through the file endpoint by POSTing with isdir set to 1,
 * then reports the result through an OnCreateListener. The request carries a rand value built from
 * the token, the device id and the same timestamp sent as "time". The raw response is logged, and
 * then errno decides between onSuccess and onFailure. onStart is called after the post has been
 * handed off.
 */
package com.lenovo.smartpan.model.serverapi.baidu;

import android.util.Log;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.serverapi.OneServerBaseAPI;
import com.lenovo.smartpan.utils.BaiduPanUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerBDCreateAPI extends OneServerBaseAPI {

    private static final String TAG = "ServerBDCreateAPI";

    private String bdToken;
    private String deviceId;
    private OnCreateListener onListener;

    public ServerBDCreateAPI(String bdToken, String deviceId){
        this.bdToken = bdToken;
        this.deviceId = deviceId;
    }

    public void setOnListener(OnCreateListener onListener) {
        this.onListener = onListener;
    }

    public interface OnCreateListener{
        void onStart(String serverAPIUrl);
        void onSuccess(String serverAPIUrl);
        void onFailure(String serverAPIUrl, int errno, String result);
    }

    public void create(String path){
        // method=create travels in the URL's query string, while every other value goes through
        // the params map.
        url = "https://pan.baidu.com/rest/2.0/xpan/file?method=create";
        // A single timestamp is shared by "time" and rand so that the two always match.
        String timen = String.valueOf(System.currentTimeMillis()/1000);
        //params
        Map<String, String> params = new HashMap<String, String>();
        params.put("channel","chuangmi");
        params.put("client_id", "YOUR_BAIDU_CLIENT_ID");
        params.put("clienttype", "109");
        params.put("time",timen);
        params.put("rand", BaiduPanUtils.sha256Encode(bdToken,deviceId,timen));
        params.put("device_id", deviceId);
        params.put("access_token", bdToken);
        params.put("path", path);
        // "1" asks for a directory. path is sent exactly as given, with no check for null or
        // empty.
        params.put("isdir", "1");
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The full response is logged before parsing, so malformed bodies still show
                    // up in the log.
                    Log.d(TAG, "onSuccess: result is " + response);
                    JSONObject jb = new JSONObject(String.valueOf(response));
                    int errno = jb.getInt("errno");
                    // Only errno 0 counts as created. Other codes carry errmsg, or an empty string
                    // when it is missing.
                    if(errno == 0) {
                        onListener.onSuccess(url);
                    }else{
                        String errmessage = "";
                        if(jb.has("errmsg"))
                            errmessage = jb.getString("errmsg");
                        onListener.onFailure(url,errno,errmessage);
                    }
                } catch (JSONException e) {
                    // Unparseable bodies, or bodies with no integer errno, become
                    // ERR_JSON_EXCEPTION with the localized message.
                    e.printStackTrace();
                    onListener.onFailure(url,
                            HttpErrorNo.ERR_JSON_EXCEPTION,
                            MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable error, int errno, String result) {
                // Transport failures are forwarded as received.
                if(onListener != null){
                    onListener.onFailure(url, errno, result);
                }
            }
        });
        // onStart is reported after the post has been issued, not before it.
        if(onListener != null) onListener.onStart(url);
    }
}
