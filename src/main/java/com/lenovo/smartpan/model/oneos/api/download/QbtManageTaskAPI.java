/*
 * Sends torrent-management requests to the device's qBittorrent web API: pausing, resuming or
 * deleting torrents, adding a download link, uploading a .torrent file, and setting a file's
 * download priority. Most calls post a form map through the shared httpUtils helper; the upload
 * builds its own multipart OkHttp request instead. Each call first stores its endpoint in the
 * inherited url field, and the callbacks report that field back to the single OnManageListener.
 * The listener must be set before a call, or results are dropped silently.
 */
package com.lenovo.smartpan.model.oneos.api.download;

import android.net.Uri;
import android.util.Log;

import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OkhttpUtil;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.qbt.QbtAction;
import com.lenovo.smartpan.utils.EmptyUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class QbtManageTaskAPI extends OneOSBaseAPI {

    private final static String TAG = "QbtManageTaskAPI";

    /**
     * Single receiver for all results; every callback checks it for null, so with no listener the
     * requests still run but nothing is reported.
     */
    private OnManageListener onListener;

    public QbtManageTaskAPI(LoginSession session) {
        super(session);
    }

    public void setOnListener(OnManageListener onListener) {
        this.onListener = onListener;
    }

    /**
     * Builds a form for the chosen action and posts it; hashes selects which torrents, and
     * savePath is sent as the category field.
     */
    public void manage(QbtAction action, String hashes, String savePath) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("category", savePath);
        // When hashes is null or empty the key is left out, so the form carries only category
        // (plus deleteFiles for deletes).
        if (!EmptyUtils.isEmpty(hashes)) {
            data.put("hashes", hashes);
        }
        // The ALL variants share the endpoint of their single counterparts; the only difference is
        // what the caller passes in hashes.
        if (action == QbtAction.PAUSE || action == QbtAction.PAUSEALL) {
            url = genOneOSAPIUrl("/qbt/api/v2/torrents/pause");
        }else if (action == QbtAction.RESUME || action == QbtAction.RESUMEALL) {
            url = genOneOSAPIUrl("/qbt/api/v2/torrents/resume");
        }else if (action == QbtAction.DELETE) {
            url = genOneOSAPIUrl("/qbt/api/v2/torrents/delete");
            // DELETE and DELETESHIFT hit the same endpoint and differ only in this flag: false
            // keeps the downloaded data on disk, while DELETESHIFT's true asks for it to be
            // removed too.
            data.put("deleteFiles", false);
        }else if (action == QbtAction.DELETESHIFT) {
            url = genOneOSAPIUrl("/qbt/api/v2/torrents/delete");
            data.put("deleteFiles", true);
        }

        // The callbacks read the url field when they fire, not when the request was sent, so they
        // report whatever endpoint the object last stored.
        httpUtils.postObject(url, data, new OnHttpListener<Object>() {
            @Override
            public void onSuccess(Object value) {
                if (onListener != null) {
                    onListener.onSuccess(url);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (onListener != null) {
                    onListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    /**
     * Queues a link for download into the savePath category. The parameter named url shadows the
     * field, so the endpoint must be written and read as this.url.
     */
    public void addUrl(String url, String savePath){
        this.url = genOneOSAPIUrl("/qbt/api/v2/torrents/add");
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("urls", url);
        data.put("category", savePath);
        httpUtils.postObject(this.url, data, new OnHttpListener<Object>() {
            @Override
            public void onSuccess(Object value) {
                if (onListener != null) {
                    // Inside the callback a bare url would mean the captured download link, so
                    // QbtManageTaskAPI.this.url is used to report the endpoint.
                    onListener.onSuccess(QbtManageTaskAPI.this.url);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (onListener != null) {
                    // Whatever errorNo httpUtils gives is replaced with ERR_ONE_REQUEST; only the
                    // message is passed on.
                    onListener.onFailure(QbtManageTaskAPI.this.url, HttpErrorNo.ERR_ONE_REQUEST, strMsg);
                }
            }
        });
    }

    /**
     * Uploads a local torrent file as multipart form data. onStart fires before the file check, so
     * a missing file yields onStart followed straight by onFailure.
     */
    public void uploadBtTorrent(String filePath, String fileName){
        url = genOneOSAPIUrl("/qbt/api/v2/torrents/add");
        if (onListener != null) {
            onListener.onStart(url);
        }

        // 创建OKHttpClient对象
        OkHttpClient client = OkhttpUtil.getInstance().getOkHttpClient();

        // 要上传的文件
        File file = new File(filePath);
        // Stops before any network work; callers get ERR_ONE_NO_FOUND instead of a request error.
        if (!file.exists()) {
            if (onListener != null) {
                onListener.onFailure(url, HttpErrorNo.ERR_ONE_NO_FOUND, "文件不存在");
            }
            return;
        }

        // 创建请求体
        RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        // The file goes in the torrents part with its name URL-encoded by Uri.encode, so names
        // with spaces or non-ASCII characters stay valid in the part header.
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("torrents", Uri.encode(fileName), requestFile)
                .addFormDataPart("category", "")
                .build();

        // 创建请求对象
        Request request = new Request.Builder()
                .post(requestBody)
                .url(url)
                .build();

        // 发送请求
        client.newCall(request).enqueue(new Callback() {
            // OkHttp calls enqueue callbacks on its own worker thread, so listener methods here do
            // not run on the main thread.
            @Override
            public void onFailure(Call call, IOException e) {
                String errmsg = e.toString();
                Log.e(TAG, "Request failed: " + errmsg);
                if (onListener != null) {
                    onListener.onFailure(url, HttpErrorNo.ERR_ONE_REQUEST, errmsg);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only HTTP 200 counts as success; the body is read and logged but not parsed, so
                // any 200 reply is reported as onSuccess.
                if (200 == response.code()) {
                    String str = null;
                    try {
                        str = response.body().string();
                        Log.e(TAG, "Request successed: " + str);
                        if (onListener != null) {
                            onListener.onSuccess(url);
                        }
                    } catch (IOException e) {
                        // Reading the body can fail after a 200; that case is reported as a
                        // request failure rather than a success.
                        e.printStackTrace();
                        if (onListener != null) {
                            onListener.onFailure(url, HttpErrorNo.ERR_ONE_REQUEST, e.toString());
                        }
                    }
                } else {
                    // Starts from the HTTP status text and replaces it with the response body when
                    // that can be read, so the server's own error text is preferred.
                    String errmsg = response.message();
                    try {
                        errmsg = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (onListener != null) {
                        onListener.onFailure(url, HttpErrorNo.ERR_ONE_REQUEST, errmsg);
                    }
                }
            }
        });
    }

    /**
     * Sets the download priority of one file inside a torrent, with id naming the file and
     * priority the level. Unlike manage, this reports onStart before posting.
     */
    public void priority(String hash, String id, int priority){
        url = genOneOSAPIUrl("/qbt/api/v2/torrents/filePrio");

        if (onListener != null) {
            onListener.onStart(url);
        }

        Map<String, Object> data = new HashMap<String, Object>();
        // The hash key is sent only when non-empty; id and priority are always included.
        if (!EmptyUtils.isEmpty(hash)) {
            data.put("hash", hash);
        }
        data.put("id", id);
        data.put("priority", priority);
        httpUtils.postObject(url, data, new OnHttpListener<Object>() {
            @Override
            public void onSuccess(Object value) {
                if (onListener != null) {
                    onListener.onSuccess(url);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (onListener != null) {
                    onListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    /**
     * Callback contract shared by every method here; each passes the endpoint URL so one listener
     * can tell which request finished.
     */
    public interface OnManageListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorNo, String strMsg);
    }
}
