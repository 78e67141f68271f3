/*
 * Fetches torrent task lists with a GET to /qbt/api/v2/torrents/info, narrowed by the caller's
 * filter and category values. The JSON array reply is decoded into QbtTaskInfo objects with Gson.
 * The OnGetTaskListener gets onStart before the request. It then gets either onSuccess with the
 * decoded list, or onFailure with the transport's code or with ERR_JSON_EXCEPTION when the body is
 * not a JSON array.
 */
package com.lenovo.smartpan.model.oneos.api.download;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.qbt.QbtTaskInfo;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class QbtGetTorrentListAPI extends OneOSBaseAPI {
    private OnGetTaskListener onListener;

    public interface OnGetTaskListener {
        void onFailure(String url, int errorNo, String errorMsg);

        void onStart(String url);

        void onSuccess(String url, ArrayList<QbtTaskInfo> taskList);
    }

    public QbtGetTorrentListAPI(LoginSession session) {
        super(session);
    }

    public void setOnListener(OnGetTaskListener onListener) {
        this.onListener = onListener;
    }

    /**
     * Both filter and category are put into params exactly as given, with no empty check.
     * QbtGetFilesAPI, by contrast, drops an empty hash.
     */
    public void getTask(String filter, String category) {
        this.url = genOneOSAPIUrl("/qbt/api/v2/torrents/info");
        OnGetTaskListener onGetTaskListener = this.onListener;
        if (onGetTaskListener != null) {
            onGetTaskListener.onStart(this.url);
        }
        Map<String, String> params = new HashMap<>();
        params.put("filter", filter);
        params.put("category", category);
        // The reply arrives untyped through a raw OnHttpListener and is read as text with
        // String.valueOf.
        this.httpUtils.get(this.url, params, new OnHttpListener() {
            @Override
            public void onSuccess(Object result) {
                // With no listener set, the reply is dropped without being parsed.
                if (QbtGetTorrentListAPI.this.onListener == null) {
                    return;
                }
                try {
                    // The JSONArray parse checks that the body is an array, and any other body is
                    // reported as ERR_JSON_EXCEPTION. The checked array is then serialized again
                    // and decoded into QbtTaskInfo objects.
                    JSONArray jsonArray = new JSONArray(String.valueOf(result));
                    Type listType = new TypeToken<List<QbtTaskInfo>>() {
                    }.getType();
                    ArrayList<QbtTaskInfo> taskList = (ArrayList) GsonUtils.decodeJSON(String.valueOf(jsonArray), listType);
                    QbtGetTorrentListAPI.this.onListener.onSuccess(QbtGetTorrentListAPI.this.url, taskList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The message is resolved through MyApplication's context, not the inherited
                    // one.
                    QbtGetTorrentListAPI.this.onListener.onFailure(QbtGetTorrentListAPI.this.url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable e, int errorNo, String strMsg) {
                if (QbtGetTorrentListAPI.this.onListener != null) {
                    QbtGetTorrentListAPI.this.onListener.onFailure(QbtGetTorrentListAPI.this.url, errorNo, strMsg);
                }
            }
        });
    }
}
