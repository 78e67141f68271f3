/*
 * Runs file operations on the server, such as delete, move, copy, rename, mkdir, encrypt, extract,
 * recycle cleanup, sharing and starring. Each public method stores an action in the action field,
 * builds a parameter map with a "cmd" value, and hands it to doManageFiles. That method picks the
 * endpoint and request type from the action, posts the body, and passes the parsed result to the
 * one listener. The action, url and isPublic fields are shared by all calls and read again when a
 * response arrives, so starting a second operation before the first answers changes what the first
 * one reports. Cleaning the recycle bin chains two requests, private then public, through
 * isPublic.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.utils.EmptyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneOSFileManageAPI extends OneOSBaseAPI {
    private final static String TAG = "OneOSFileManageAPI";
    private OnFileManageListener listener;
    /**
     * Read inside the response callbacks, so it must still hold the action of the request in
     * flight.
     */
    private FileManageAction action;
    /**
     * Chooses which recycle bin cleanRecycle targets; only the response handling in doManageFiles
     * sets it back to false.
     */
    private boolean isPublic = false;

    public OneOSFileManageAPI(LoginSession session) {
        super(session);
    }

    public OneOSFileManageAPI(String userId, String session, String domainName) {
        super(userId, session, domainName);
    }

    /**
     * Expects action to be set already; equals is called on it directly.
     */
    private void doManageFiles(Map<String, Object> paramsMap) {
        url = genOneOSAPIUrl("/oneapi/file");
        // Share and cancel-share go to "/oneapi/v1/file"; every other action goes to
        // "/oneapi/file".
        if (action.equals(FileManageAction.SHARE) || action.equals(FileManageAction.CANCEL_SHARE)) {
            url = genOneOSAPIUrl("/oneapi/v1/file");
        }
        // Any action not matched below, for example MOVE, COPY or DELETE, is sent with type
        // "manage"; RECOVER goes as "recycle", ATTR_ID as "info".
        String reqType = "manage";
        if (action.equals(FileManageAction.RECOVER)) {
            reqType = "recycle";
        } else if (action.equals(FileManageAction.SHARE) || action.equals(FileManageAction.CANCEL_SHARE)) {
            reqType = "share";
        } else if (action.equals(FileManageAction.STAR) || action.equals(FileManageAction.CANCEL_STAR)) {
            reqType = "star";
        } else if (action.equals(FileManageAction.ATTR_ID)) {
            reqType = "info";
        }

        RequestBody requestBody = new RequestBody(reqType, session, paramsMap);
        httpUtils.postJson(url, requestBody, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String data) {
                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            // private recycle bin cleaned first, then the public one
                            if (action.equals(FileManageAction.CLEAN_RECYCLE) && !isPublic) {
                                // Setting isPublic before calling cleanRecycle again makes the
                                // second request target the public bin. The listener hears success
                                // only after that one, while onStart fires once per request.
                                // isPublic is reset when the public pass ends or a request fails.
                                isPublic = true;
                                cleanRecycle();
                            } else if (action.equals(FileManageAction.COPY) || action.equals(FileManageAction.MOVE)) {
                                // Copy and move report the destination directory to the listener
                                // instead of the raw response body.
                                listener.onSuccess(url, action, String.valueOf(paramsMap.get("todir")));
                            } else {
                                if (action.equals(FileManageAction.CLEAN_RECYCLE)) {
                                    isPublic = false;
                                }
                                listener.onSuccess(url, action, data);
                            }
                        } else {
                            // A server-side failure ends any private-then-public recycle chain, so
                            // the next cleanRecycle starts with the private bin.
                            isPublic = false;
                            JSONObject errorObject = jsonObject.getJSONObject("error");
                            int code = errorObject.getInt("code");
                            String msg = errorObject.getString("msg");
                            listener.onFailure(url, action, code, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        isPublic = false;
                        listener.onFailure(url, action, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // A transport failure also resets isPublic before the listener is told.
                Log.e(TAG, "Response Data: ErrorNo=" + errorNo + " ; ErrorMsg=" + strMsg);
                isPublic = false;
                if (listener != null) {
                    listener.onFailure(url, action, errorNo, strMsg);
                }
            }
        });

        if (listener != null) {
            listener.onStart(url, action);
        }
    }

    /**
     * show_hidden is sent as 1 or 0 rather than as a boolean.
     */
    public void attr(OneOSFile file, boolean showHiddenFiles) {
        action = FileManageAction.ATTR;
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("cmd", "attributes");
        paramsMap.put("path", file.getPath());
        paramsMap.put("show_hidden", showHiddenFiles ? 1 : 0);
        doManageFiles(paramsMap);
    }

    /**
     * Sends the same "path"/"id" lookup as OneOSFileInfoAPI, but here through doManageFiles with
     * type "info", so the listener gets the raw response text.
     */
    public void checkPath(boolean isUsePath, ArrayList path) {
        action = FileManageAction.ATTR_ID;
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("cmd", "info");
        if (isUsePath) {
            paramsMap.put("path", path);
        } else {
            paramsMap.put("id", path);
        }
        doManageFiles(paramsMap);
    }

    /**
     * A null or empty list gives no paths; the failure is then reported with whatever action the
     * previous call left, which is null on a new instance.
     */
    public void delete(ArrayList<OneOSFile> fileList, boolean isShift) {
        ArrayList<String> pathArrayList = genPathArray(fileList);
        if (pathArrayList.isEmpty()) {
            if (listener != null) {
                listener.onFailure(url, action, HttpErrorNo.ILLEGAL_ARGUMENT, getString(R.string.error_delete_refuse));
            }
        } else {
            // isShift selects cmd "deleteshift" and action DELETE_SHIFT instead of "delete".
            action = (isShift ? FileManageAction.DELETE_SHIFT : FileManageAction.DELETE);
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("cmd", (isShift ? "deleteshift" : "delete"));
            paramsMap.put("path", pathArrayList);
            doManageFiles(paramsMap);
        }
    }

    /**
     * Same as delete but takes paths directly; the empty check runs before action is updated.
     */
    public void deleteByPath(ArrayList<String> pathArrayList, boolean isShift) {
        if (pathArrayList.isEmpty()) {
            if (listener != null) {
                listener.onFailure(url, action, HttpErrorNo.ILLEGAL_ARGUMENT, getString(R.string.error_delete_refuse));
            }
        } else {
            action = (isShift ? FileManageAction.DELETE_SHIFT : FileManageAction.DELETE);
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("cmd", (isShift ? "deleteshift" : "delete"));
            paramsMap.put("path", pathArrayList);
            doManageFiles(paramsMap);
        }
    }

    public void chmod(OneOSFile file, String group, String other) {
        action = FileManageAction.CHMOD;
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("cmd", "chmod");
        paramsMap.put("path", file.getPath());
        paramsMap.put("group", group);
        paramsMap.put("other", other);
        doManageFiles(paramsMap);
    }

    /**
     * Removes entries from the caller's fileList. The loop walks the copy by index so those
     * removals do not shift its positions.
     */
    public void move(ArrayList<OneOSFile> fileList, String todir) {
        action = FileManageAction.MOVE;
        int count = fileList.size();
        ArrayList nowFileList = new ArrayList<>();
        nowFileList.addAll(fileList);
        // skip files already in the target directory
        for (int i = 0; i < count; i++) {
            OneOSFile file = (OneOSFile) nowFileList.get(i);
            String filePath = file.getPath();
            // For "/photos/a.jpg" the parent is "/photos", which becomes "/photos/" and is skipped
            // when todir is "/photos/". A root file "/a.jpg" gives "" and then "/". todir needs a
            // trailing slash to match.
            String parentPath = filePath.substring(0, filePath.lastIndexOf("/"));
            if (!parentPath.endsWith("/")) {
                parentPath += "/";
            }
            if (parentPath.equals(todir)) {
                fileList.remove(file);
            }
        }
        // When every file is already in place, a made-up success of {"result":true} is reported
        // without any request and without onStart.
        if (fileList.isEmpty()) {
            if (listener != null) {
                String _url = genOneOSAPIUrl("/oneapi/file");
                listener.onSuccess(_url, action, "{\"result\":true}");
            }
        } else {
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("cmd", "move");
            paramsMap.put("path", genPathArray(fileList));
            paramsMap.put("todir", todir);
            doManageFiles(paramsMap);
        }

    }

    /**
     * Action RECOVER makes doManageFiles send type "recycle" with cmd "restore".
     */
    public void recover(ArrayList<OneOSFile> fileList) {
        action = FileManageAction.RECOVER;
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("cmd", "restore");
        paramsMap.put("path", genPathArray(fileList));
        doManageFiles(paramsMap);
    }

    public void copy(ArrayList<OneOSFile> fileList, String todir) {
        action = FileManageAction.COPY;
        // Only a single-file copy is checked. A target path equal to or inside the source path is
        // rejected with code 40000, and no request is sent.
        if (fileList.size() == 1) {
            OneOSFile file = fileList.get(0);
            // Example: source "/docs/a" becomes "/docs/a/" and todir "/docs/a/sub" becomes
            // "/docs/a/sub/", which starts with it and is rejected. With no listener set the check
            // is skipped and the copy is sent.
            String srcDir = file.getPath().endsWith("/") ? file.getPath() : file.getPath() + "/";
            String destDir = todir.endsWith("/") ? todir : todir + "/";
            if (destDir.startsWith(srcDir) && listener != null) {
                String _url = genOneOSAPIUrl("/oneapi/file");
                listener.onFailure(_url, action, 40000, file.getName() + getString(R.string.error_copy_no_permission));
                return;
            }
        }
        // An empty list is reported as success with a made-up body and no request.
        if (fileList.isEmpty()) {
            if (listener != null) {
                String _url = genOneOSAPIUrl("/oneapi/file");
                listener.onSuccess(_url, action, "{\"result\":true}");
            }
        } else {
            copy(todir, genPathArray(fileList));
        }
    }

    /**
     * Asks the server to report progress with show_progress 1, and passes the destination as
     * "todir", which the success callback hands back.
     */
    public void copy(String dest, ArrayList<String> path) {
        action = FileManageAction.COPY;
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("cmd", "copy");
        paramsMap.put("path", path);
        paramsMap.put("todir", dest);
        paramsMap.put("show_progress", 1);
        doManageFiles(paramsMap);
    }

    public void rename(OneOSFile file, String newName) {
        action = FileManageAction.RENAME;
        String curPath = file.getPath();
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("cmd", "rename");
        paramsMap.put("path", curPath);
        paramsMap.put("newname", newName);
        doManageFiles(paramsMap);
    }

    /**
     * On Android File.separator is "/", so path "/docs" with folderName "new" is sent as
     * "/docs/new".
     */
    public void mkdir(String path, String folderName) {
        action = FileManageAction.MKDIR;
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        Map paramsMap = new HashMap<>();
        paramsMap.put("cmd", "mkdir");
        paramsMap.put("path", (path + folderName));
        Log.d(TAG, (path + folderName));
        doManageFiles(paramsMap);
    }

    /**
     * The password goes unchanged into the request map under "password".
     */
    public void crypt(OneOSFile file, String password, boolean encrypt) {
        action = encrypt ? FileManageAction.ENCRYPT : FileManageAction.DECRYPT;
        String curPath = file.getPath();
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("cmd", encrypt ? "encrypt" : "decrypt");
        paramsMap.put("path", curPath);
        paramsMap.put("password", password);
        doManageFiles(paramsMap);
    }

    public void extract(OneOSFile file, String todir) {
        action = FileManageAction.EXTRACT;
        Log.d(TAG, "extract file to: " + todir);
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("cmd", "extract");
        paramsMap.put("path", file.getPath());
        paramsMap.put("todir", todir);
        doManageFiles(paramsMap);
    }

    /**
     * Sends "private" while isPublic is false and "public" while it is true; the success handler
     * calls this again for the public pass.
     */
    public void cleanRecycle() {
        action = FileManageAction.CLEAN_RECYCLE;
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("cmd", "cleanrecycle");
        if (!isPublic)
            paramsMap.put("path", "private");
        else
            paramsMap.put("path", "public");
        doManageFiles(paramsMap);
    }

    /**
     * The share time is the device clock in milliseconds. Paths go under the key "pathes", and the
     * action selects the v1 endpoint and type "share".
     */
    public void share(ArrayList<OneOSFile> pathList, ArrayList<String> toUser) {
        action = FileManageAction.SHARE;
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("cmd", "new");
        paramsMap.put("touser", toUser);
        paramsMap.put("stime", System.currentTimeMillis());
        paramsMap.put("pathes", genPathArray(pathList));
        doManageFiles(paramsMap);
    }

    /**
     * Only sid is put in the map, as a single value under "sids", with cmd "del".
     */
    public void cancelshare(ArrayList<OneOSFile> path, int sid) {
        action = FileManageAction.CANCEL_SHARE;
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("cmd", "del");
        paramsMap.put("sids", sid);
        doManageFiles(paramsMap);
    }

    /**
     * cmd is "remove" only for CANCEL_STAR, and "add" for anything else. Non-empty fids take
     * precedence over filelist, and when both are empty neither "fid" nor "path" is sent.
     */
    public void star(FileManageAction action, ArrayList<OneOSFile> filelist, ArrayList fids) {
        this.action = action;
        String cmd = (action == FileManageAction.CANCEL_STAR) ? "remove" : "add";
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("cmd", cmd);
        if (!EmptyUtils.isEmpty(fids)) {
            paramsMap.put("fid", fids);
        } else if (!EmptyUtils.isEmpty(filelist)) {
            paramsMap.put("path", genPathArray(filelist));
        }
        doManageFiles(paramsMap);
    }

    /**
     * Returns an empty list for null or empty input, which delete treats as a refusal.
     */
    private ArrayList<String> genPathArray(ArrayList<OneOSFile> fileList) {
        ArrayList<String> pathArrayList = new ArrayList<String>();
        if (EmptyUtils.isEmpty(fileList))
            return pathArrayList;

        for (OneOSFile file : fileList) {
            pathArrayList.add(file.getPath());
        }
        return pathArrayList;
    }

    /**
     * Paths containing "public" anywhere get "storage/" in front, for example "public/a.txt"
     * becomes "storage/public/a.txt". All others get serverPrefix. The result is a JSON array
     * string.
     */
    private static String pathArray(ArrayList<OneOSFile> fileList, String serverPrefix) {
        ArrayList pathArrayList = new ArrayList();
        for (OneOSFile file : fileList) {
            Log.d(TAG, "pathArray path=" + file.getPath());
            if (file.getPath().indexOf("public") != -1) {
                pathArrayList.add("storage/" + file.getPath());
            } else {
                pathArrayList.add(serverPrefix + file.getPath());
            }
        }
        JSONArray jsonArray = new JSONArray(pathArrayList);
        Log.d(TAG, "JSON Array: " + jsonArray.toString());
        return jsonArray.toString();
    }

    /**
     * Only one listener is kept; setting another replaces it for requests still in flight.
     */
    public void setOnFileManageListener(OnFileManageListener listener) {
        this.listener = listener;
    }

    /**
     * action in each callback is read from the shared field when the callback runs.
     */
    public interface OnFileManageListener {
        void onStart(String url, FileManageAction action);

        void onFailure(String url, FileManageAction action, int errorNo, String strMsg);

        void onSuccess(String url, FileManageAction action, String data);
    }
}
