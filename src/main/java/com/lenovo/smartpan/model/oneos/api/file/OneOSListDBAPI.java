/*
 * Builds a "listdb" query from the filters held in its fields, posts it, and reports the decoded
 * page through one listener. Setters only store values, and each takes effect on the next list()
 * call; later calls reuse them until they are changed. request() puts together the parameter map
 * and leaves out every filter still at its unset value (null, empty or -1). The response callback
 * parses the JSON, adds display fields to each file through fillClientFields, and reports total,
 * pages and page. Whether hidden files are listed is fixed once, in the constructor.
 */
package com.lenovo.smartpan.model.oneos.api.file;

// Request: POST /oneapi/file {"method":"listdb","session":S,"params":{"ftype":"pic"|"video"|"audio"|"doc"|"bt"|["txt","doc",...],"page":P,"num":N,"show_hidden":0|1,["order":"name_asc"|"cttime_desc"|...],["path":DIR],["cttime":[startSec,endSec]],["duration":[minSec,maxSec]],["area":[0,1,3]]}} → data {total,page,pages,files:[OneOSFile]}.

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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the files of one kind (pictures, videos, audio, documents, torrents) from the device's
 * media database, page by page, whatever folder they are in. Optional filters: a folder (albums),
 * a shot-time range, a duration range (videos), document sub-types, storage areas (torrents) and
 * a sort order.
 */
public class OneOSListDBAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSListDBAPI.class.getSimpleName();
    /**
     * Default page size, used by both list() overloads unless setPageNum changes it.
     */
    private static final int DEFAULT_PAGE_NUM = 100;

    private final OneOSFileType fileType;
    private OnFileDBListListener listener;
    private int pageNum = DEFAULT_PAGE_NUM;
    private String path = null;
    private String order = null;
    /**
     * A value of -1 means unset; a range is sent only when both of its ends are zero or more.
     */
    private long startTime = -1;
    private long endTime = -1;
    private long durationStart = -1;
    private long durationEnd = -1;
    private ArrayList<String> documentTypes = null;
    private ArrayList<Integer> areaList = null;
    /**
     * Decided in the constructor and sent as show_hidden 1 or 0 on every request.
     */
    private boolean showAllFiles;

    public OneOSListDBAPI(LoginSession loginSession, OneOSFileType fileType) {
        super(loginSession);
        this.fileType = fileType;
        initShowHidden(loginSession);
    }

    /**
     * From device version 5020801 on hidden files are always listed; below it the user's setting
     * decides.
     */
    private void initShowHidden(LoginSession loginSession) {
        boolean newDevice = false;
        try {
            // A null device info or a version that is not a number throws, is caught and logged,
            // and counts as an old device; for example, "5020801" gives true and "5020800" gives
            // false.
            newDevice = Integer.parseInt(loginSession.getDeviceInfo().getVerno()) >= 5020801;
        } catch (Exception e) {
            Log.e(TAG, "device version unknown", e);
        }
        if (newDevice) {
            showAllFiles = true;
        } else {
            // Missing settings or a null flag both give false, so old devices hide hidden files
            // unless the user has turned them on.
            Boolean show = loginSession.getUserSettings() == null ? null : loginSession.getUserSettings().getShowHiddenFiles();
            showAllFiles = show != null && show;
        }
    }

    public void setOnFileListListener(OnFileDBListListener listener) {
        this.listener = listener;
    }

    /** Files per page. */
    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    /** Only files inside this folder (an album). */
    public void setPath(String path) {
        this.path = path;
    }

    /** Only files shot (or created) between these times, in seconds. */
    public void setTime(long startSec, long endSec) {
        this.startTime = startSec;
        this.endTime = endSec;
    }

    /** Only media lasting between these durations, in seconds. */
    public void setDuration(long startSec, long endSec) {
        this.durationStart = startSec;
        this.durationEnd = endSec;
    }

    /** Sort order as the device names it, e.g. "name_asc" or "cttime_desc". */
    public void setOrder(String order) {
        this.order = order;
    }

    /** Document sub-types ("txt", "doc", "xls", "ppt", "pdf"); empty means all documents. */
    public void setDocumentType(ArrayList<String> types) {
        this.documentTypes = types;
    }

    /** Storage areas to look in (torrent search). */
    public void setAreaList(ArrayList<Integer> areaList) {
        this.areaList = areaList;
    }

    /** Lists one page (0-based). */
    public void list(int page) {
        request(page, pageNum);
    }

    /**
     * Lists pages page..lastPage in one request (a silent reload of what is already shown); the
     * reply reports page as its page number.
     */
    public void list(int page, int lastPage) {
        // The count never drops below 1, even when lastPage is below page. Example: page 0 and
        // lastPage 2 give a count of 3, so one request asks for page 0 with 300 files. Any page
        // above 0 ignores lastPage and fetches a single normal page.
        int count = Math.max(1, lastPage - page + 1);
        if (page == 0) {
            request(0, pageNum * count);
        } else {
            request(page, pageNum);
        }
    }

    private Object getFtype() {
        // A document search with sub-types sends a copy of that list as ftype. Null or empty
        // sub-types fall through to the plain server name for documents.
        if (fileType == OneOSFileType.DOC && !EmptyUtils.isEmpty(documentTypes)) {
            return new ArrayList<>(documentTypes);
        }
        // Torrents are always sent as the literal "bt", whatever the server type name would give.
        if (fileType == OneOSFileType.BT) {
            return "bt";
        }
        return OneOSFileType.getServerTypeName(fileType);
    }

    private void request(int page, int num) {
        // The shared url field is reassigned on every call. The callbacks below use the requestUrl
        // copy, so each reply reports the URL of its own request.
        url = genOneOSAPIUrl("/oneapi/file");
        Map<String, Object> params = new HashMap<>();
        params.put("ftype", getFtype());
        params.put("page", page);
        params.put("num", num);
        params.put("show_hidden", showAllFiles ? 1 : 0);
        if (!EmptyUtils.isEmpty(order)) {
            params.put("order", order);
        }
        if (!EmptyUtils.isEmpty(path)) {
            params.put("path", path);
        }
        // Setting only one end is not possible through setTime, but a negative end passed there
        // also drops the whole range.
        if (startTime >= 0 && endTime >= 0) {
            ArrayList<Long> range = new ArrayList<>();
            range.add(startTime);
            range.add(endTime);
            params.put("cttime", range);
        }
        if (durationStart >= 0 && durationEnd >= 0) {
            ArrayList<Long> range = new ArrayList<>();
            range.add(durationStart);
            range.add(durationEnd);
            params.put("duration", range);
        }
        // Sent as a copy, so later changes to the caller's list do not alter this request.
        if (!EmptyUtils.isEmpty(areaList)) {
            params.put("area", new ArrayList<>(areaList));
        }

        final String requestUrl = url;
        httpUtils.postJson(requestUrl, new RequestBody("listdb", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                // With no listener the reply is not parsed at all.
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        JSONObject data = json.getJSONObject("data");
                        // optInt gives 0 when a field is missing, so a bare reply reports total 0,
                        // pages 0 and page 0.
                        int total = data.optInt("total");
                        int pages = data.optInt("pages");
                        int curPage = data.optInt("page");
                        ArrayList<OneOSFile> files = new ArrayList<>();
                        // A missing or null "files" still leads to onSuccess, with an empty list.
                        if (data.has("files") && !data.isNull("files")) {
                            Type type = new TypeToken<ArrayList<OneOSFile>>() {
                            }.getType();
                            ArrayList<OneOSFile> list = GsonUtils.decodeJSON(data.getString("files"), type);
                            if (!EmptyUtils.isEmpty(list)) {
                                for (OneOSFile file : list) {
                                    fillClientFields(file);
                                    files.add(file);
                                }
                            }
                        }
                        listener.onSuccess(requestUrl, fileType, total, pages, curPage, files);
                    } else {
                        // A false result with no "error" object, or one without code or msg,
                        // throws JSONException. That lands in the catch below and is reported as
                        // the generic JSON error.
                        JSONObject error = json.getJSONObject("error");
                        listener.onFailure(requestUrl, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(requestUrl, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Log.e(TAG, "Response Data: ErrorNo=" + errorNo + " ; ErrorMsg=" + strMsg);
                if (listener != null) {
                    listener.onFailure(requestUrl, errorNo, strMsg);
                }
            }
        });

        // onStart fires only after the request has been handed to postJson.
        if (listener != null) {
            listener.onStart(requestUrl);
        }
    }

    /**
     * Directories get the folder icon and an empty size string. Files get an icon chosen by their
     * name and a formatted size. Every entry gets a time formatted for the local zone.
     */
    private static void fillClientFields(OneOSFile file) {
        if (file.isDirectory()) {
            file.setIcon(R.drawable.file_icon_folder);
            file.setFmtSize("");
        } else {
            file.setIcon(FileUtils.fmtFileIcon(file.getName()));
            file.setFmtSize(FileUtils.fmtFileSize(file.getSize()));
        }
        file.setFmtTime(FileUtils.fmtTimeByZone(file.getTime()));
    }

    public interface OnFileDBListListener {
        void onStart(String url);

        /**
         * total, pages and page are the device's values, or 0 where the reply left them out. files
         * is never null.
         */
        void onSuccess(String url, OneOSFileType type, int total, int pages, int page, ArrayList<OneOSFile> files);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
