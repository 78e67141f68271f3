/*
 * Fetches one page of files of a given category from the categorylist endpoint and hands the
 * Gson-decoded BaiduFileInfo list to an OnFileListListener. The caller sets the listener and calls
 * list with a category, a zero-based page index and a page size. The request carries a rand value
 * derived from the token, the device id and the same timestamp sent as "time". onStart is invoked
 * only after the request has been handed to httpUtils. On success the page index is echoed back so
 * the caller can tell which page the list belongs to.
 */
package com.lenovo.smartpan.model.serverapi.baidu;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.baidu.BaiduFileInfo;
import com.lenovo.smartpan.model.serverapi.OneServerBaseAPI;
import com.lenovo.smartpan.utils.BaiduPanUtils;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerBDCategoryListAPI extends OneServerBaseAPI {

    private static final String TAG = "ServerBDCategoryListAPI";

    public interface OnFileListListener{
        void onStart(String serverAPIUrl);
        void onSuccess(String serverAPIUrl, int startPage, ArrayList<BaiduFileInfo> fileList);
        void onFailure(String serverAPIUrl, int errno, String result);
    }

    private String bdToken;
    private String deviceId;
    private OnFileListListener onListener;

    public ServerBDCategoryListAPI(String bdToken, String deviceId){
        this.bdToken = bdToken;
        this.deviceId = deviceId;
    }

    public void setOnListener(OnFileListListener onListener) {
        this.onListener = onListener;
    }

    public void list(int category, int startPage, int limit){
        url = "https://pan.baidu.com/api/categorylist";
        // The timestamp is computed once because the same string feeds both "time" and the rand
        // value. Reading the clock twice could make the two differ across a second boundary.
        String timen = String.valueOf(System.currentTimeMillis()/1000);
        Map<String, String> params = new HashMap<String, String>();
        params.put("channel","chuangmi");
        params.put("client_id", "YOUR_BAIDU_CLIENT_ID");
        params.put("clienttype", "109");
        params.put("time",timen);
        params.put("device_id", deviceId);
        params.put("access_token", bdToken);
        // rand is produced by BaiduPanUtils.sha256Encode from the token, the device id and the
        // timestamp above.
        params.put("rand", BaiduPanUtils.sha256Encode(bdToken,deviceId,timen));
        params.put("category", String.valueOf(category));
        params.put("order", "time");
        params.put("desc", "1");
        params.put("web", "1");
        params.put("limit", String.valueOf(limit));
        // Converts the zero-based page index into an item offset: startPage 3 with limit 50 sends
        // start 150, and page 0 always starts at 0.
        params.put("start", String.valueOf(startPage*limit));
        httpUtils.get(url, params, new OnHttpListener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jb = new JSONObject(String.valueOf(response));
                    int errno = jb.getInt("errno");
                    // errno 0 means success. Any other value goes to onFailure with errmsg, or
                    // with an empty string when errmsg is missing.
                    if(errno == 0) {
                        Type type = new TypeToken<List<BaiduFileInfo>>(){}.getType();
                        // The files are read from the "info" key and decoded by Gson. startPage is
                        // passed back unchanged next to them.
                        ArrayList<BaiduFileInfo> fileList = GsonUtils.decodeJSON(jb.getString("info"),type);
                        onListener.onSuccess(url,startPage,fileList);
                    }else{
                        String errmessage = "";
                        if(jb.has("errmsg"))
                            errmessage = jb.getString("errmsg");
                        onListener.onFailure(url,errno,errmessage);
                    }
                } catch (JSONException e) {
                    // Bad JSON, or a missing errno or "info", is reported as ERR_JSON_EXCEPTION
                    // with the localized message.
                    e.printStackTrace();
                    onListener.onFailure(url,
                            HttpErrorNo.ERR_JSON_EXCEPTION,
                            MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable error, int errno, String result) {
                if(onListener != null){
                    // HTTP-level failures are forwarded with the transport's own errno and result.
                    onListener.onFailure(url, errno, result);
                }
            }
        });
        // This runs after httpUtils.get has returned, so it follows the dispatch of the request
        // instead of preceding it.
        if(onListener != null) onListener.onStart(url);
    }
}
