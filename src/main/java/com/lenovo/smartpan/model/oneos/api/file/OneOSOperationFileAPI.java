/*
 * Fetches one page of recent files, limited to num entries and filtered by a tag, using the file
 * command under the operation tag. list posts the request and then signals onStart. On success,
 * directories are dropped from the Gson-decoded entries, and the remaining files get icon, size
 * and time text. The files are then handed, with the server's total, page count and current page,
 * to an OnRecentListListener.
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
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneOS相册接口，请求最近文件列表
 */
public class OneOSOperationFileAPI extends OneOSBaseAPI {
    private static String TAG = OneOSOperationFileAPI.class.getSimpleName();
    /**
     * Entries per page, set once in the constructor.
     */
    private int num;
    private OnRecentListListener listener;

    public OneOSOperationFileAPI(LoginSession session, int num) {
        super(session);
        this.session = session.getSession();
        this.num = num;
    }

    public void setOnRecentListListener(OnRecentListListener listener) {
        this.listener = listener;
    }

    /**
     * page is sent as a string and num as a number. The listener gets the page the server reports,
     * not this argument.
     */
    public void list(final int page, String tag) {
        url = genOneOSAPIUrl("/oneapi/v1/file");

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("page", String.valueOf(page));
        data.put("cmd", "file");
        data.put("tag", tag);
        data.put("num", num);

        httpUtils.postJson(url, new RequestBody("operation", session, data), new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Log.e(TAG, "Response Data: ErrorNo=" + errorNo + " ; ErrorMsg=" + strMsg);
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }

            @Override
            public void onSuccess(final String result) {
                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean resultFlag = jsonObject.getBoolean("result");
                        if (resultFlag) {
                            // These stay zero, and files stays null, when a successful reply has
                            // no data.
                            int total = 0;
                            int pages = 0;
                            int curpage = 0;
                            ArrayList<OneOSFile> files = null;
                            if (jsonObject.has("data")) {
                                JSONObject dataObject = jsonObject.getJSONObject("data");
                                total = dataObject.getInt("total");
                                curpage = dataObject.getInt("page");
                                pages = dataObject.getInt("pages");

                                Type type = new TypeToken<List<OneOSFile>>() {
                                }.getType();
                                // Gson decodes the files text into OneOSFile objects; the result
                                // is cast to ArrayList and may be null.
                                files = (ArrayList<OneOSFile>) GsonUtils.decodeJSON(dataObject.getString("files"), type);
                                if (!EmptyUtils.isEmpty(files)) {
                                    // Iterator.remove drops directories while walking the list,
                                    // avoiding ConcurrentModificationException. Example: [folder,
                                    // a.jpg, folder] becomes [a.jpg].
                                    Iterator<OneOSFile> iterator = files.iterator();
                                    while (iterator.hasNext()) {
                                        OneOSFile file = iterator.next();
                                        if (file.isDirectory()) {
                                            iterator.remove();
                                        }else{
                                            file.setIcon(FileUtils.fmtFileIcon(file.getName()));
                                            file.setFmtSize(FileUtils.fmtFileSize(file.getSize()));
                                            file.setFmtTime(FileUtils.fmtTimeByZone(file.getTime()));
                                        }
                                    }
                                }
                            }

                            // total and pages are the server's counts from before directories were
                            // removed, so total can exceed the number of entries delivered.
                            listener.onSuccess(url, total, pages, curpage, files);
                        } else {
                            JSONObject errorObject = jsonObject.getJSONObject("error");
                            int errorNo = errorObject.getInt("code");
                            String strMsg = errorObject.getString("msg");
                            listener.onFailure(url, errorNo, strMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Parse failures are reported as ERR_JSON_EXCEPTION with a localized
                        // message.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }

                }
            }
        });
        // onStart is called only after postJson returns.
        if (listener != null) {
            listener.onStart(url);
        }
    }

    /**
     * onSuccess may receive a null list; the counts are zero when the reply had no data.
     */
    public interface OnRecentListListener {
        void onStart(String url);

        void onSuccess(String url, int total, int pages, int page, ArrayList<OneOSFile> fileInfoList);

        void onFailure(String url, int errorNo, String strMsg);

    }
}
