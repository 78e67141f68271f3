/*
 * Fetches the file list of one Qbt torrent with a GET to /qbt/api/v2/torrents/files, passing the
 * torrent hash in the request params. The JSON array reply is decoded into QbtFileInfo objects
 * with Gson. The OnGetTaskListener gets onStart before the request. It then gets either onSuccess
 * with the decoded list, or onFailure with the transport's error or with ERR_JSON_EXCEPTION when
 * the body is not a JSON array.
 */
package com.lenovo.smartpan.model.oneos.api.download;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.qbt.QbtFileInfo;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class QbtGetFilesAPI extends OneOSBaseAPI {
    private OnGetTaskListener onListener;

    public interface OnGetTaskListener {
        void onFailure(String url, int errorNo, String errorMsg);

        void onStart(String url);

        void onSuccess(String url, ArrayList<QbtFileInfo> fileList);
    }

    public QbtGetFilesAPI(LoginSession session) {
        super(session);
    }

    public void setOnListener(OnGetTaskListener onListener) {
        this.onListener = onListener;
    }

    /**
     * When EmptyUtils reports hash as empty, no hash parameter is added at all rather than sending
     * a blank value.
     */
    public void getFiles(String hash) {
        this.url = genOneOSAPIUrl("/qbt/api/v2/torrents/files");
        OnGetTaskListener onGetTaskListener = this.onListener;
        if (onGetTaskListener != null) {
            onGetTaskListener.onStart(this.url);
        }
        Map<String, String> params = new HashMap<>();
        if (!EmptyUtils.isEmpty(hash)) {
            params.put("hash", hash);
        }
        // This is a raw OnHttpListener, so the reply arrives as an Object and is turned into text
        // with String.valueOf before parsing.
        this.httpUtils.get(this.url, params, new OnHttpListener() {
            @Override
            public void onSuccess(Object result) {
                // Without a listener the reply is dropped unparsed.
                if (QbtGetFilesAPI.this.onListener == null) {
                    return;
                }
                try {
                    // Parsing into JSONArray first rejects a body that is not an array, such as a
                    // JSON object or plain text, as ERR_JSON_EXCEPTION. The checked array is then
                    // serialized again for Gson.
                    JSONArray jsonArray = new JSONArray(String.valueOf(result));
                    Type listType = new TypeToken<List<QbtFileInfo>>() {
                    }.getType();
                    ArrayList<QbtFileInfo> taskList = (ArrayList) GsonUtils.decodeJSON(String.valueOf(jsonArray), listType);
                    QbtGetFilesAPI.this.onListener.onSuccess(QbtGetFilesAPI.this.url, taskList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The message comes from MyApplication's context rather than the inherited
                    // one.
                    QbtGetFilesAPI.this.onListener.onFailure(QbtGetFilesAPI.this.url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable e, int errorNo, String strMsg) {
                if (QbtGetFilesAPI.this.onListener != null) {
                    QbtGetFilesAPI.this.onListener.onFailure(QbtGetFilesAPI.this.url, errorNo, strMsg);
                }
            }
        });
    }
}
