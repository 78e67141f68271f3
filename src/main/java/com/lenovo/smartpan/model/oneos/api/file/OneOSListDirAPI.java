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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists one device folder (or several at once, e.g. the three recycle bins) one page at a time:
 * POST /oneapi/file, method "manage", cmd "list" with path (a string, or a list of paths), ftype,
 * order, page, num and show_hidden. The reply's data holds total, pages, page, the listed path and
 * files (OneOSFile objects).
 */
public class OneOSListDirAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSListDirAPI.class.getSimpleName();
    /** Page size of paged listings. */
    private static final int PAGE_NUM = 100;
    /** Page size of the unpaged list() calls, whose callers read only the first page. */
    private static final int ALL_NUM = 10000;

    private final Object path;
    private final String firstPath;
    private String order = null;
    /**
     * While true, ftype is sent unchanged; otherwise it becomes a list that also holds "dir", so
     * folders stay listed next to the files of that type.
     */
    private boolean isDirType = true;
    private boolean showAllFiles;
    private OnFileListListener listener;

    public OneOSListDirAPI(LoginSession session, String path) {
        super(session);
        this.path = path;
        this.firstPath = path;
        initShowHidden(session);
    }

    public OneOSListDirAPI(LoginSession session, ArrayList<String> paths) {
        super(session);
        this.path = paths;
        this.firstPath = EmptyUtils.isEmpty(paths) ? null : paths.get(0);
        initShowHidden(session);
    }

    /**
     * From device version 5020801 on hidden files are always listed; below it the user's setting
     * decides. A version that is not a number counts as old.
     */
    private void initShowHidden(LoginSession session) {
        boolean newDevice = false;
        try {
            newDevice = Integer.parseInt(session.getDeviceInfo().getVerno()) >= 5020801;
        } catch (Exception e) {
            Log.e(TAG, "device version unknown", e);
        }
        if (newDevice) {
            showAllFiles = true;
        } else {
            Boolean show = session.getUserSettings() == null ? null : session.getUserSettings().getShowHiddenFiles();
            showAllFiles = show != null && show;
        }
    }

    public void setOnFileListListener(OnFileListListener listener) {
        this.listener = listener;
    }

    /**
     * Sort order as the device names it, e.g. "name_asc" (FileOrderType.toString()).
     */
    public void setOrder(String order) {
        this.order = order;
    }

    public void setDirType(boolean flag) {
        isDirType = flag;
    }

    /** Lists everything in the folder. */
    public void list() {
        list("all");
    }

    /** Lists the folder's entries of one type ("all", "dir", "pic", "bt", ...). */
    public void list(String ftype) {
        request(0, ALL_NUM, ftype);
    }

    /** Lists one page (0-based) of the folder's entries of one type. */
    public void list(int page, String ftype) {
        request(page, PAGE_NUM, ftype);
    }

    private void request(int page, int num, String ftype) {
        url = genOneOSAPIUrl("/oneapi/file");
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "list");
        params.put("path", path);
        params.put("page", page);
        params.put("num", num);
        params.put("show_hidden", showAllFiles ? 1 : 0);
        if (!EmptyUtils.isEmpty(order)) {
            params.put("order", order);
        }
        if (ftype == null) {
            ftype = "all";
        }
        if (isDirType || "all".equalsIgnoreCase(ftype) || "dir".equalsIgnoreCase(ftype)) {
            params.put("ftype", ftype);
        } else {
            ArrayList<String> ftypes = new ArrayList<>();
            ftypes.add("dir");
            if ("doc".equals(ftype)) {
                ftypes.add("txt");
                ftypes.add("doc");
                ftypes.add("xls");
                ftypes.add("pdf");
                ftypes.add("ppt");
            } else {
                ftypes.add(ftype);
            }
            params.put("ftype", ftypes);
        }

        final String requestUrl = url;
        httpUtils.postJson(requestUrl, new RequestBody("manage", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        JSONObject data = json.getJSONObject("data");
                        int total = data.optInt("total");
                        int pages = data.optInt("pages");
                        int curPage = data.optInt("page");
                        String curPath = data.optString("path", firstPath);
                        ArrayList<OneOSFile> files = new ArrayList<>();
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
                        listener.onSuccess(requestUrl, curPath, total, pages, curPage, files);
                    } else {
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

        if (listener != null) {
            listener.onStart(requestUrl);
        }
    }

    /**
     * Icon, formatted size and time, as the other listings set them. USB disks shown in the public
     * folder ("USBDISK1") get their display name ("U盘1").
     */
    private static void fillClientFields(OneOSFile file) {
        if (file.isDirectory()) {
            file.setIcon(R.drawable.file_icon_folder);
            file.setFmtSize("");
            String filePath = file.getPath();
            if (filePath != null && (filePath.startsWith("public/USBDISK") || filePath.startsWith("/sata/usbdisk/USBDISK"))
                    && file.getName() != null && file.getName().startsWith("USBDISK")) {
                file.setName(file.getName().replace("USBDISK", "U盘"));
            }
        } else {
            file.setIcon(FileUtils.fmtFileIcon(file.getName()));
            file.setFmtSize(FileUtils.fmtFileSize(file.getSize()));
        }
        file.setFmtTime(FileUtils.fmtTimeByZone(file.getTime()));
    }

    /**
     * Listing callbacks. Screens that page implement the six-argument onSuccess; screens that read
     * one page implement the three-argument one, which the six-argument form calls by default.
     */
    public interface OnFileListListener {
        void onStart(String url);

        default void onSuccess(String url, String path, int total, int pages, int page, ArrayList<OneOSFile> files) {
            onSuccess(url, path, files);
        }

        default void onSuccess(String url, String path, ArrayList<OneOSFile> files) {
        }

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
