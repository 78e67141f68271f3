/*
 * Sends one "batch" request to the remote nas endpoint, carrying an action and a status for the
 * task type fixed at construction, and reports the outcome through an OnBatchListener. The caller
 * builds the object with a token, device id and task type, sets the listener, then calls batch.
 * onStart fires before the request is sent, and onSuccess or onFailure follows when the response
 * arrives or the transport fails.
 */
package com.lenovo.smartpan.model.serverapi.baidu;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.serverapi.OneServerBaseAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerBDBatchAPI extends OneServerBaseAPI {

    private static final String TAG = "ServerBDOperateAPI";

    private String bdToken;
    private String deviceId;
    /**
     * Sent as the "type" parameter on every batch call from this instance; only action and status
     * change from call to call.
     */
    private int taskType;
    private OnBatchListener onListener;

    public ServerBDBatchAPI(String bdToken, String deviceId, int taskType){
        this.bdToken = bdToken;
        this.deviceId = deviceId;
        this.taskType = taskType;
    }

    public void setOnListener(OnBatchListener onListener) {
        this.onListener = onListener;
    }

    public interface OnBatchListener{
        void onStart(String serverAPIUrl);
        void onSuccess(String serverAPIUrl);
        void onFailure(String serverAPIUrl, int errno, String result);
    }

    public void batch(int action,int status){
        url = "https://pan.baidu.com/rest/2.0/xpan/nas";
        // onStart is reported here, before the parameters are built and the request is dispatched.
        if(onListener != null) onListener.onStart(url);
        //params
        Map<String, String> params = new HashMap<String, String>();
        params.put("channel","chuangmi");
        params.put("client_id", "YOUR_BAIDU_CLIENT_ID");
        params.put("clienttype", "109");
        // Seconds since the epoch, using integer division that drops the milliseconds; 12345 ms
        // becomes "12".
        params.put("time",String.valueOf(System.currentTimeMillis()/1000));
        params.put("method", "batch");
        params.put("device_id", deviceId);
        params.put("access_token", bdToken);
        params.put("type", String.valueOf(taskType));
        params.put("status", String.valueOf(status));
        params.put("action", String.valueOf(action));
        httpUtils.get(url, params, new OnHttpListener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jb = new JSONObject(String.valueOf(response));
                    int errno = jb.getInt("errno");
                    // A zero errno in the body means success even though the HTTP call itself
                    // already succeeded. Any other value is passed on with the server's errmsg, or
                    // with an empty string when that key is absent.
                    if(errno == 0) {
                        onListener.onSuccess(url);
                    }else{
                        String errmessage = "";
                        if(jb.has("errmsg"))
                            errmessage = jb.getString("errmsg");
                        onListener.onFailure(url,errno,errmessage);
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or that lacks an integer errno, ends up here. It is
                    // reported as ERR_JSON_EXCEPTION with the app's localized message instead of
                    // the raw body.
                    e.printStackTrace();
                    onListener.onFailure(url,
                            HttpErrorNo.ERR_JSON_EXCEPTION,
                            MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
                }
            }
            @Override
            public void onFailure(Throwable error, int errno, String result) {
                // Transport-level failures pass the HTTP layer's errno and result through
                // unchanged.
                if(onListener != null){
                    onListener.onFailure(url, errno, result);
                }
            }
        });
    }

}
