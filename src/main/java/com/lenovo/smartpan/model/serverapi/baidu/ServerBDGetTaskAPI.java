/*
 * Polls the nas endpoint with method "progress" for one page of tasks of a given type. It decodes
 * them into BaiduTaskInfo objects, orders them with BaiduTaskTimeComparator and hands the list to
 * an OnGetTaskListener. Unlike the listing and download calls, this request sends no rand value.
 * onStart fires before the request is built and sent.
 */
package com.lenovo.smartpan.model.serverapi.baidu;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.baidu.BaiduTaskInfo;
import com.lenovo.smartpan.model.comp.BaiduTaskTimeComparator;
import com.lenovo.smartpan.model.serverapi.OneServerBaseAPI;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerBDGetTaskAPI extends OneServerBaseAPI {

    private static final String TAG = "ServerBDGetTaskAPI";

    private String bdToken;
    private String deviceId;
    /**
     * Listener that receives the sorted task list or the failure for each getTask call.
     */
    private OnGetTaskListener onListener;

    public ServerBDGetTaskAPI(String bdToken, String deviceId){
        this.bdToken = bdToken;
        this.deviceId = deviceId;
    }

    public void setOnListener(OnGetTaskListener onListener) {
        this.onListener = onListener;
    }

    public interface OnGetTaskListener{
        void onStart(String serverAPIUrl);
        void onSuccess(String serverAPIUrl, ArrayList<BaiduTaskInfo> taskList);
        void onFailure(String serverAPIUrl, int errno, String result);
    }

    /**
     * page is sent as given, not turned into an offset the way the file listings turn a page index
     * into start.
     */
    public void getTask(int type, int page){
        url = "https://pan.baidu.com/rest/2.0/xpan/nas";
        // onStart is signalled here, ahead of the request, so a caller can show progress before
        // any network work happens.
        if(onListener != null) onListener.onStart(url);
        //params
        Map<String, String> params = new HashMap<String, String>();
        params.put("channel","chuangmi");
        params.put("client_id", "YOUR_BAIDU_CLIENT_ID");
        params.put("clienttype", "109");
        // Whole seconds since the epoch: 7999 ms becomes "7".
        params.put("time",String.valueOf(System.currentTimeMillis()/1000));
        params.put("method", "progress");
        params.put("device_id", deviceId);
        params.put("access_token", bdToken);
        params.put("type", String.valueOf(type));
        params.put("page", String.valueOf(page));
        httpUtils.get(url, params, new OnHttpListener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jb = new JSONObject(String.valueOf(response));
                    // errno 0 is the only success value. Any other value skips decoding and goes
                    // to onFailure.
                    int errno = jb.getInt("errno");
                    if(errno == 0) {
                        Type type = new TypeToken<List<BaiduTaskInfo>>(){}.getType();
                        // Tasks are read from the "list" key and decoded by Gson into a mutable
                        // list that can be sorted in place.
                        ArrayList<BaiduTaskInfo> taskList = GsonUtils.decodeJSON(jb.getString("list"),type);
                        //Sort by time_created
                        Collections.sort(taskList, new BaiduTaskTimeComparator());
                        // The list passed on is the one sorted in place just above, so the
                        // server's original order is not kept.
                        onListener.onSuccess(url,taskList);
                    }else{
                        String errmessage = "";
                        // errmsg is optional, and its absence yields an empty message.
                        if(jb.has("errmsg"))
                            errmessage = jb.getString("errmsg");
                        onListener.onFailure(url,errno,errmessage);
                    }
                } catch (JSONException e) {
                    // Parse problems, including a missing errno or "list", become
                    // ERR_JSON_EXCEPTION with the localized message.
                    e.printStackTrace();
                    onListener.onFailure(url,
                            HttpErrorNo.ERR_JSON_EXCEPTION,
                            MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
                }
            }
            @Override
            public void onFailure(Throwable error, int errno, String result) {
                // HTTP-level failures pass through unchanged.
                if(onListener != null){
                    onListener.onFailure(url, errno, result);
                }
            }
        });
    }

}
