/*
 * Lists one page of entries in a remote directory through the file endpoint with method "list",
 * and passes the Gson-decoded BaiduFileInfo list to an OnFileListListener. The caller sets the
 * listener and calls list with a directory, a zero-based page index, a page size and a folder
 * flag. Those become a start offset and a limit alongside the token, the device id, the timestamp
 * and a rand value derived from them. The page index is echoed back on success. onStart is called
 * after the GET has been dispatched.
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

public class ServerBDFileListAPI extends OneServerBaseAPI {

    private static final String TAG = "ServerBDUserInfoAPI";

    public interface OnFileListListener{
        void onStart(String serverAPIUrl);
        void onSuccess(String serverAPIUrl, int startPage, ArrayList<BaiduFileInfo> fileList);
        void onFailure(String serverAPIUrl, int errno, String result);
    }

    private String bdToken;
    private String deviceId;
    private OnFileListListener onListener;

    public ServerBDFileListAPI(String bdToken, String deviceId){
        this.bdToken = bdToken;
        this.deviceId = deviceId;
    }

    public void setOnListener(OnFileListListener onListener) {
        this.onListener = onListener;
    }

    /**
     * dir is sent as given. folder is forwarded as an integer, and this code does not interpret
     * it.
     */
    public void list(String dir, int startPage, int limit, int folder){
        url = "https://pan.baidu.com/rest/2.0/xpan/file";
        // One timestamp is shared by "time" and rand, so both are computed from the same second.
        String timen = String.valueOf(System.currentTimeMillis()/1000);
        //params
        Map<String, String> params = new HashMap<String, String>();
        params.put("channel","chuangmi");
        params.put("client_id", "YOUR_BAIDU_CLIENT_ID");
        params.put("clienttype", "109");
        params.put("time",timen);
        params.put("method", "list");
        params.put("device_id", deviceId);
        params.put("access_token", bdToken);
        // rand comes from BaiduPanUtils.sha256Encode over the token, the device id and timen.
        params.put("rand", BaiduPanUtils.sha256Encode(bdToken,deviceId,timen));
        params.put("dir", dir);
        params.put("order", "time");
        params.put("desc", "1");
        params.put("web", "1");
        params.put("limit", String.valueOf(limit));
        // The offset is the page index times limit. For example,
        // startPage 2 with limit 100 gives start 200.
        params.put("start", String.valueOf(startPage*limit));
        // folder is passed through untouched, so whatever the server does with it depends only on
        // the caller's value.
        params.put("folder", String.valueOf(folder));
        String str = "channel=chuangmi";
        str += "&client_id=" + "YOUR_BAIDU_CLIENT_ID";
        str += "&clienttype=" + "109";
        str += "&time=" + timen;
        str += "&method=list";
        str += "&device_id=" + deviceId;
        str += "&access_token=" + bdToken;
        str += "&rand=" + BaiduPanUtils.sha256Encode(bdToken,deviceId,timen);

        httpUtils.get(url, params, new OnHttpListener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jb = new JSONObject(String.valueOf(response));
                    int errno = jb.getInt("errno");
                    // Any errno other than 0 is a server-side failure, even on a successful HTTP
                    // response.
                    if(errno == 0) {
                        Type type = new TypeToken<List<BaiduFileInfo>>(){}.getType();
                        // Entries are read from the "list" key here, unlike the category listing,
                        // which reads them from "info".
                        ArrayList<BaiduFileInfo> fileList = GsonUtils.decodeJSON(jb.getString("list"),type);
                        onListener.onSuccess(url,startPage,fileList);
                    }else{
                        String errmessage = "";
                        if(jb.has("errmsg"))
                            errmessage = jb.getString("errmsg");
                        onListener.onFailure(url,errno,errmessage);
                    }
                } catch (JSONException e) {
                    // A non-JSON body, a missing errno or a missing "list" key all surface as
                    // ERR_JSON_EXCEPTION.
                    e.printStackTrace();
                    onListener.onFailure(url,
                            HttpErrorNo.ERR_JSON_EXCEPTION,
                            MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable error, int errno, String result) {
                if(onListener != null){
                    // Transport errors are forwarded with the HTTP layer's own errno and result.
                    onListener.onFailure(url, errno, result);
                }
            }
        });
        // onStart is reported after httpUtils.get returns, so it follows the dispatch of the
        // request.
        if(onListener != null) onListener.onStart(url);
    }


}
