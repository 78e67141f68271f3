/*
 * Requests the file list of one share from the device and turns each JSON entry into a OneOSFile.
 * The constructor fixes the share id and whether hidden files are asked for. list posts an info
 * command to /oneapi/file under the share tag, and the asynchronous reply is routed to the
 * listener set with setOnListListener. A listener should be set before list is called, because
 * list fires onStart from it and the reply handler does nothing at all when the listener is null.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the files of a share.
 */
public class OneOSListShareFilesAPI extends OneOSBaseAPI {
    private final static String TAG = OneOSListShareFilesAPI.class.getSimpleName();

    /**
     * Share id sent as sid with every info request this instance makes.
     */
    private int sid;
    private OneOSListShareFilesAPI.OnRequestListener onListShareListener;
    private String url;
    /**
     * Sent as show_hidden 1 or 0; fixed once in the constructor, with no setter.
     */
    private boolean showAllFiles;

    public OneOSListShareFilesAPI(LoginSession session, int sid) {
        super(session);
        this.sid = sid;
        // Device versions that parse to 5020801 or higher always ask for hidden files, and lower
        // ones follow the user's setting. A version string that is not an integer makes parseInt
        // throw NumberFormatException out of the constructor.
        if(Integer.parseInt(session.getDeviceInfo().getVerno()) >= 5020801){
            showAllFiles = true;
        }else{
            showAllFiles = session.getUserSettings().getShowHiddenFiles();
        }
    }

    public void setOnListListener(OneOSListShareFilesAPI.OnRequestListener onListListener) {
        this.onListShareListener = onListListener;
    }

    /**
     * When isMyShare is false, every returned path gets a /.Share prefix. url is a field that is
     * rebuilt on each call and read again by the callbacks, so a second list call before the first
     * reply changes the url the first reply reports.
     */
    public void list(final boolean isMyShare) {
        url = genOneOSAPIUrl("/oneapi/file");
        if (onListShareListener != null) {
            onListShareListener.onStart(url);
        }

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("cmd", "info");
        data.put("sid", sid);
        data.put("show_hidden",showAllFiles?1:0);

        httpUtils.postJson(url, new RequestBody("share", session, data), new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (onListShareListener != null) {
                    onListShareListener.onFailure(url, errorNo, strMsg);
                }
            }

            @Override
            public void onSuccess(String result) {
                if (onListShareListener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean resultFlag = jsonObject.getBoolean("result");
                        if (resultFlag) {
                            ArrayList<OneOSFile> fileList = new ArrayList<>();
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            // A files value that reads back as the text "null" (org.json's
                            // getString renders a JSON null that way) means an empty share. It is
                            // tested before getJSONArray, which would throw and turn the reply
                            // into a JSON error.
                            if("null".equals(dataObject.getString("files"))){
                                onListShareListener.onSuccess(url, fileList);
                                return;
                            }
                            JSONArray filesArray = dataObject.getJSONArray("files");
                            // An empty array also yields an empty list, so onSuccess never
                            // receives null.
                            if (filesArray.length() == 0) {
                                onListShareListener.onSuccess(url, fileList);
                                return;
                            }
                            String name;
                            String path;
                            String type;
                            String md5;
                            long cttime;
                            long size;
                            int fid;

                            for (int i = 0; i < filesArray.length(); i++) {
                                JSONObject object = filesArray.getJSONObject(i);
                                name = object.getString("name");
                                path = object.getString("path");
                                // Example: with isMyShare false, "/photos/a.jpg" becomes
                                // "/.Share/photos/a.jpg".
                                if(!isMyShare) path = "/.Share" + path;
                                type = object.getString("type");
                                md5 = object.getString("md5");
                                // Every key read here is required: a missing or mistyped name,
                                // path, type, md5, cttime, size or fid throws JSONException and
                                // fails the whole list, not just that entry.
                                cttime = object.getLong("cttime");
                                size = object.getLong("size");

                                fid = object.getInt("fid");

                                OneOSFile file = new OneOSFile();
                                file.setName(name);
                                file.setPath(path);
                                file.setMd5(md5);
                                file.setCttime(cttime);
                                // cttime serves as both the creation time and the display time,
                                // and is also formatted with fmtTimeByZone.
                                file.setTime(cttime);
                                file.setFmtTime(FileUtils.fmtTimeByZone(cttime));
                                file.setSize(size);
                                file.setFmtSize(FileUtils.fmtFileSize(size));
                                file.setType(type);
                                file.setFid(fid);
                                // fid doubles as the generic id of the file.
                                file.setId(fid);
                                // The icon is picked from the name alone; type is only stored.
                                file.setIcon(FileUtils.fmtFileIcon(name));
                                fileList.add(file);
                            }
                            onListShareListener.onSuccess(url, fileList);
                        } else {
                            // A false result must carry an error object with msg and code, or the
                            // reply falls through to the JSON-error path.
                            String strMsg = jsonObject.getJSONObject("error").getString("msg");
                            int errorNo = jsonObject.getJSONObject("error").getInt("code");
                            onListShareListener.onFailure(url, errorNo, strMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Any parse failure is reported as ERR_JSON_EXCEPTION with a localized
                        // message taken from the inherited context.
                        onListShareListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }
        });

    }

    /**
     * onStart is called synchronously from list; onSuccess always gets a non-null list, which may
     * be empty.
     */
    public interface OnRequestListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<OneOSFile> fileInfoList);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
