/*
 * Fetches one page of a Tianyi cloud folder listing and hands it to an OnFileListListener as
 * separate folder and file lists. list sends the query parameters by GET. The response callback
 * rejects any non-zero errno, then decodes folderList and fileList through decode. decode marks
 * folders and fills in missing paths from the listed folder's own path. Parse failures of either
 * kind become ERR_JSON_EXCEPTION, and transport errors pass through unchanged.
 */
package com.lenovo.smartpan.model.serverapi.tianyi;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneServerAPIs;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.baidu.TianyiFileInfo;
import com.lenovo.smartpan.model.serverapi.OneServerBaseAPI;
import com.lenovo.smartpan.utils.GsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists one page of a Tianyi cloud folder:
 * GET https://api.cloud.189.cn/app/open/api/listFiles?accessToken&folderId (-10000 = the root)
 * &pageNum (from 1)&pageSize&mediaType (0 = all).
 * Answer {"pageNum", "path" (the folder's cloud path), "folderList": [{"id", "name",
 * "createDate"}], "fileList": [TianyiFileInfo]}; {"errno" (non-zero), "errmsg"} goes to onFailure
 * (an expired token: HTTP 400 with {"errno": -6}). Folders are given mediaType -1, and entries
 * without a path get "path/name".
 */
public class ServerTYFileListAPI extends OneServerBaseAPI {
    private static final String TAG = "ServerTYFileListAPI";

    private String accessToken;
    private OnFileListListener onListener;

    public ServerTYFileListAPI(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setOnListener(OnFileListListener onListener) {
        this.onListener = onListener;
    }

    /**
     * pageNo is final so the callback can fall back to it when the answer lacks pageNum.
     */
    public void list(long folderId, final int pageNo, int pageSize, int mediaType) {
        url = OneServerAPIs.ONE_TIANYI_API_URL + "/listFiles";
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", accessToken);
        params.put("folderId", String.valueOf(folderId));
        params.put("pageNum", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        params.put("mediaType", String.valueOf(mediaType));
        if (onListener != null) {
            onListener.onStart(url);
        }
        httpUtils.get(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                // Without a listener the answer is not parsed at all.
                if (onListener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    int errno = json.optInt("errno", 0);
                    if (errno != 0) {
                        onListener.onFailure(url, errno, json.optString("errmsg"));
                        return;
                    }
                    // Base for the paths of entries that lack one. An absent path gives an empty
                    // string, so a name "a.jpg" then becomes "/a.jpg".
                    String parent = json.optString("path", "");
                    // A missing key or a non-array value gives null and so an empty list, not an
                    // error. The array is turned back into text because decode works on JSON text.
                    ArrayList<TianyiFileInfo> dirs = decode(json.optJSONArray("folderList") == null
                            ? null : json.getJSONArray("folderList").toString(), parent, true);
                    ArrayList<TianyiFileInfo> files = decode(json.optJSONArray("fileList") == null
                            ? null : json.getJSONArray("fileList").toString(), parent, false);
                    // The answer's pageNum is preferred; if it is absent, the requested page
                    // number is echoed back.
                    onListener.onSuccess(url, json.optInt("pageNum", pageNo), dirs, files);
                } catch (JSONException | JsonParseException e) {
                    e.printStackTrace();
                    onListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                            MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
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
     * Turns JSON array text into TianyiFileInfo entries and always returns a non-null list. Null
     * input or a null decode result gives an empty list, and null elements are skipped.
     */
    private static ArrayList<TianyiFileInfo> decode(String array, String parent, boolean isFolder) {
        ArrayList<TianyiFileInfo> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        Type type = new TypeToken<ArrayList<TianyiFileInfo>>() {
        }.getType();
        ArrayList<TianyiFileInfo> decoded = GsonUtils.decodeJSON(array, type);
        if (decoded == null) {
            return list;
        }
        for (TianyiFileInfo info : decoded) {
            if (info == null) {
                continue;
            }
            if (isFolder) {
                // Folders get mediaType -1 so callers can tell them from files, whose mediaType
                // comes from the answer.
                info.setMediaType(-1);
            }
            if (info.getPath() == null || info.getPath().isEmpty()) {
                // Avoids a doubled slash: parent "/photos" and name "a.jpg" give "/photos/a.jpg",
                // while parent "/" gives "/a.jpg".
                String base = parent.endsWith("/") ? parent : parent + "/";
                info.setPath(base + info.getName());
            }
            list.add(info);
        }
        return list;
    }

    /**
     * onSuccess receives folders and files as separate lists, each possibly empty but never null.
     */
    public interface OnFileListListener {
        void onStart(String url);

        void onSuccess(String url, int pageNo, ArrayList<TianyiFileInfo> dirList, ArrayList<TianyiFileInfo> fileList);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
