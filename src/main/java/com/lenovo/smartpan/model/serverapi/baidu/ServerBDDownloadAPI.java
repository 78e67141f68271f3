/*
 * Asks the nas endpoint to start a download task into savePath and reports the outcome through an
 * OnDownloadListener. Optional details (sha1, source path, task name, selected indexes) are staged
 * by setDownloadInfo and read by download. setDownloadInfo must therefore be called first when
 * they are needed. The staged values stay on the instance and are reused by later download calls
 * until they are replaced. The POST is built with a rand value from the token, the device id and
 * the shared timestamp. The result is decided by the body's errno, and onStart is called after
 * dispatch.
 */
package com.lenovo.smartpan.model.serverapi.baidu;

import android.util.Log;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.serverapi.OneServerBaseAPI;
import com.lenovo.smartpan.utils.BaiduPanUtils;
import com.lenovo.smartpan.utils.EmptyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerBDDownloadAPI extends OneServerBaseAPI {

    private static final String TAG = "ServerBDDownloadAPI";

    private String bdToken;
    private String deviceId;
    private OnDownloadListener onListener;
    /**
     * sha1, srcPath, taskName and selectedList are read by every download call. A null or empty
     * value simply leaves its parameter out.
     */
    private String sha1;
    private String srcPath;
    private String taskName;
    private String selectedList;

    public ServerBDDownloadAPI(String bdToken, String deviceId){
        this.bdToken = bdToken;
        this.deviceId = deviceId;
    }

    public void setOnListener(OnDownloadListener onListener) {
        this.onListener = onListener;
    }

    public interface OnDownloadListener {
        void onStart(String serverAPIUrl);
        void onSuccess(String serverAPIUrl);
        void onFailure(String serverAPIUrl, int errno, String result);
    }

    /**
     * The selectList argument is stored as selectedList, which gates whether sha1 and task_name
     * are sent at all.
     */
    public void setDownloadInfo(String sha1, String srcPath, String taskName, String selectList){
        this.sha1 = sha1;
        this.srcPath = srcPath;
        this.taskName = taskName;
        this.selectedList = selectList;
    }

    /**
     * type is always sent and also selects the extra parameter: 3 adds sha1 and 4 adds task_name,
     * but only when selectedList is non-empty.
     */
    public void download(ArrayList fsIdList, String savePath, int type){
        url = "https://pan.baidu.com/rest/2.0/xpan/nas";
        String timen = String.valueOf(System.currentTimeMillis()/1000);
        //params
        Map<String, String> params = new HashMap<String, String>();
        params.put("channel","chuangmi");
        params.put("client_id", "YOUR_BAIDU_CLIENT_ID");
        params.put("clienttype", "109");
        // The same timen goes into "time" and into the rand value so that they agree.
        params.put("time",timen);
        params.put("method", "download");
        params.put("device_id", deviceId);
        params.put("access_token", bdToken);
        params.put("rand", BaiduPanUtils.sha256Encode(bdToken,deviceId,timen));
        params.put("save_path", savePath);
        params.put("type", String.valueOf(type));
        if(!EmptyUtils.isEmpty(fsIdList)){
            // ArrayList.toString sets the format, so ids 11 and 22 are sent as "[11, 22]". A list
            // that EmptyUtils reports as empty leaves fs_ids out entirely.
            params.put("fs_ids", fsIdList.toString());
        }
        if(!EmptyUtils.isEmpty(selectedList)){
            // With an empty selectedList, neither sha1 nor task_name is sent, whatever the type.
            params.put("selected_idx", selectedList);
            //for type 3
            if(type == 3){
                params.put("sha1", sha1);
            }
            //for type 4
            if(type == 4){
                params.put("task_name", taskName);
            }
        }
        //source_path
        if(!EmptyUtils.isEmpty(srcPath)){
            // source_path does not depend on selectedList or type; it is added whenever srcPath is
            // non-empty.
            params.put("source_path", srcPath);
        }
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    Log.d(TAG, "onSuccess: result is " + response);
                    JSONObject jb = new JSONObject(String.valueOf(response));
                    int errno = jb.getInt("errno");
                    // errno 0 means the task was accepted. Other codes pass errmsg, or an empty
                    // string when it is absent.
                    if(errno == 0) {
                        onListener.onSuccess(url);
                    }else{
                        String errmessage = "";
                        if(jb.has("errmsg"))
                            errmessage = jb.getString("errmsg");
                        onListener.onFailure(url,errno,errmessage);
                    }
                } catch (JSONException e) {
                    // Malformed bodies are reported as ERR_JSON_EXCEPTION with the localized
                    // message.
                    e.printStackTrace();
                    onListener.onFailure(url,
                            HttpErrorNo.ERR_JSON_EXCEPTION,
                            MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable error, int errno, String result) {
                // HTTP-level failures keep the transport's errno and result.
                if(onListener != null){
                    onListener.onFailure(url, errno, result);
                }
            }
        });
        // onStart comes after the post has been handed to httpUtils.
        if(onListener != null) onListener.onStart(url);
    }
}
