/*
 * Searches the device's file database by file type and name pattern with a "searchdb" request to
 * /oneapi/file, and returns one page of results with paging counts. The constructor decides once
 * whether hidden files are included. setPath and setOnFileListListener configure the instance. The
 * public search(type, pattern) stores its arguments in fields, and the private search() then reads
 * those fields to build the parameters. On success each returned OneOSFile gets an icon, a
 * formatted size and a formatted time. The listener then receives the list together with total,
 * pages and page.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSSearchAPI extends OneOSBaseAPI {

    private static final String TAG = "OneOSSearchAPI";

    private OnSearchFileListener listener;

    /**
     * Null until setPath is called; a null path is still put into the parameter map.
     */
    private String path = null;
    private String ftype = null;
    private String pattern = null;
    /**
     * Optional date bounds, sent only when both are non-empty.
     */
    private String pdate1 = null;
    private String pdate2 = null;
    private int uid;
    /**
     * Sent as show_hidden with the value 1 or 0.
     */
    private boolean showAllFiles;

    public OneOSSearchAPI(LoginSession loginSession) {
        super(loginSession);
        this.session = loginSession.getSession();
        this.uid = loginSession.getUserInfo().getUid();
        // Integer.parseInt throws NumberFormatException if the device version string is not a
        // plain decimal integer, so construction fails in that case.
        int iVersionNo = Integer.parseInt(loginSession.getDeviceInfo().getVerno());
        // For a version number of 5020801 or higher, hidden files are always included. Below that,
        // the user's show-hidden-files setting decides.
        if (iVersionNo >= 5020801) {
            showAllFiles = true;
        } else {
            showAllFiles = loginSession.getUserSettings().getShowHiddenFiles();
        }
    }

    /**
     * 设置请求的文件路径
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * 设置文件列表监听器
     */
    public void setOnFileListListener(OnSearchFileListener listener) {
        this.listener = listener;
    }

    /**
     * 按类型搜索文件
     */
    private void search() {
        url = genOneOSAPIUrl("/oneapi/file");

        Map<String, Object> params = new HashMap<>();
        params.put("path", path);
        params.put("ftype", ftype);
        params.put("pattern", pattern);
        // The request asks for up to 200 entries ordered by time descending; no page index is
        // sent.
        params.put("order", "time_desc");
        params.put("num", 200);
        // Both dates must be non-empty. If either is empty, neither is sent, so a one-sided range
        // is dropped silently.
        if (!EmptyUtils.isEmpty(pdate1) && !EmptyUtils.isEmpty(pdate2)) {
            params.put("pdate1", pdate1);
            params.put("pdate2", pdate2);
        }
        params.put("show_hidden", showAllFiles ? 1 : 0);

        httpUtils.postJson(url, new RequestBody("searchdb", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (listener != null) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj.getBoolean("result")) {
                            JSONObject datObj = obj.getJSONObject("data");
                            int total = datObj.getInt("total");
                            int page = datObj.getInt("page");
                            int pages = datObj.getInt("pages");
                            ArrayList<OneOSFile> files = null;
                            // When the reply has no "files" key, files stays null and the listener
                            // receives null alongside the counts.
                            if (datObj.has("files")) {
                                Type type = new TypeToken<List<OneOSFile>>() {
                                }.getType();
                                files = GsonUtils.decodeJSON(datObj.getString("files"), type);
                                if (!EmptyUtils.isEmpty(files)) {
                                    for (OneOSFile file : files) {
                                        // Directories get the folder icon and an empty size
                                        // string. Other entries get an icon chosen from their name
                                        // and a size formatted from their byte count.
                                        if (file.isDirectory()) {
                                            file.setIcon(R.drawable.file_icon_folder);
                                            file.setFmtSize("");
                                        } else {
                                            file.setIcon(FileUtils.fmtFileIcon(file.getName()));
                                            file.setFmtSize(FileUtils.fmtFileSize(file.getSize()));
                                        }
                                        // Every entry, directory or not, gets its time formatted
                                        // by fmtTimeByZone.
                                        file.setFmtTime(FileUtils.fmtTimeByZone(file.getTime()));
                                    }
                                }
                            }
                            // pages is passed before page, matching the listener's parameter
                            // order.
                            listener.onSuccess(url,total, pages, page, files);
                        } else {
                            JSONObject errObj = obj.getJSONObject("error");
                            int errCode = errObj.getInt("code");
                            String errMsg = errObj.getString("msg");
                            listener.onFailure(url,errCode, errMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A missing total, page or pages field, or a body that is not JSON, is
                        // reported as ERR_JSON_EXCEPTION.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // The transport error is logged even when no listener is registered.
                Log.e(TAG, "Response Data: ErrorNo=" + errorNo + " ; ErrorMsg=" + strMsg);
                if (listener != null)
                    listener.onFailure(url,errorNo, strMsg);
            }
        });

        if (listener != null)
            listener.onStart(url);

    }

    /**
     * 按类型搜索文件
     */
    public void search(OneOSFileType type, String pattern) {
        // The enum is turned into the server's type string, and both values are stored in fields
        // for the private search() to read. A later call overwrites them.
        this.ftype = OneOSFileType.getSearchType(type);
        this.pattern = pattern;
        search();
    }


    /**
     * 监听器
     */
    public interface OnSearchFileListener {
        void onSuccess(String url,int total, int pages, int page, ArrayList<OneOSFile> files);

        void onFailure(String url,int errno, String errmsg);

        void onStart(String url);
    }
}
