/*
 * Lists the files of one smartkit memory entry as OneOSFile items. list records the URL, calls
 * onStart, and posts a "memory" request with cmd "images" and the given mid. onHttpListener reads
 * the "data" array and builds one OneOSFile per entry into a temporary list. Only after every
 * entry has parsed does it swap those items into mSmartDetailList and pass that list to onSuccess.
 * A false "result" reports the server's error, a parse problem reports the JSON-error code, and a
 * transport failure reports its own code and message.
 */
package com.lenovo.smartpan.model.oneos.api.smartkit;

import android.util.Log;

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

public class OneOSSmartRecallDetailListAPI extends OneOSBaseAPI {
    private static final String TAG = "RecallDetailListAPI";

    /**
     * Set by each list call and read by the callbacks when they run, so they report the most
     * recent URL.
     */
    private String url;

    /**
     * One list object for the life of the instance: each success clears and refills it, so the
     * listener gets the same reference every time, and anyone holding it sees later results.
     */
    private ArrayList<OneOSFile> mSmartDetailList = new ArrayList<OneOSFile>();

    public OneOSSmartRecallDetailListAPI(LoginSession session) {
        super(session);
    }


    /**
     * httpUtils请求回调接口
     */
    private OnHttpListener onHttpListener = new OnHttpListener<String>() {

        @Override
        public void onSuccess(String result) {
            Log.d(TAG, "result = " + result);
            if (onListStarListener != null) {
                try {
                    JSONObject responseJSON = new JSONObject(result);
                    boolean isOk = responseJSON.getBoolean("result");
                    if (isOk) {
                        JSONArray resultObjects = responseJSON.getJSONArray("data");
                        // Entries go into this separate list so that mSmartDetailList is touched
                        // only once the whole array has been read.
                        ArrayList<OneOSFile> parsedList = new ArrayList<OneOSFile>();
                        // An empty "data" array skips the loop, so the shared list is cleared and
                        // onSuccess receives zero items.
                        for (int i = 0; i < resultObjects.length(); i++) {
                            JSONObject obj = resultObjects.getJSONObject(i);
                            // Every key read below must be present with a matching type, including
                            // keys not copied onto the item. A single bad entry throws: the list
                            // keeps its previous contents, and the listener receives code 5000
                            // instead of onSuccess.
                            int id = obj.getInt("id");
                            String name = obj.getString("name");
                            String dir = obj.getString("dir");
                            String path = obj.getString("path");
                            String type = obj.getString("type");
                            int uid = obj.getInt("uid");
                            int gid = obj.getInt("gid");
                            long size = obj.getLong("size");
                            long time = obj.getLong("time");
                            long cttime = obj.getLong("cttime");
                            long udtime = obj.getLong("udtime");
                            String md5 = obj.getString("md5");
                            long access_at = obj.getLong("access_at");
                            int has_exif = obj.getInt("has_exif");
                            int star = obj.getInt("star");
                            String perm = obj.getString("perm");

                            // Only part of the values read above is copied onto the item, and
                            // setTime receives cttime, so the item's time and cttime hold the same
                            // number.
                            OneOSFile fileChildItem = new OneOSFile();
                            fileChildItem.setName(name);
                            fileChildItem.setPath(path);
                            fileChildItem.setType(type);
                            fileChildItem.setMd5(md5);
                            fileChildItem.setStar(star);
                            fileChildItem.setId(id);
                            fileChildItem.setSrcDir(dir);
                            fileChildItem.setUid(uid);
                            fileChildItem.setGid(gid);
                            fileChildItem.setCttime(cttime);
                            fileChildItem.setTime(cttime);
                            // The display strings are derived by FileUtils from the same cttime
                            // and size values that are stored raw, so the two forms agree.
                            fileChildItem.setFmtTime(FileUtils.fmtTimeByZone(cttime));
                            fileChildItem.setSize(size);
                            fileChildItem.setFmtSize(FileUtils.fmtFileSize(size));

                            parsedList.add(fileChildItem);
                        }
                        // Clearing and refilling in place keeps the reference stable; for example,
                        // a previous list of 3 items followed by a reply of 2 leaves the same
                        // object holding those 2.
                        mSmartDetailList.clear();
                        mSmartDetailList.addAll(parsedList);
                        onListStarListener.onSuccess(url, mSmartDetailList);

                    } else {
                        String msg = responseJSON.getJSONObject("error").getString("msg");
                        int code = responseJSON.getJSONObject("error").getInt("code");
                        // A false "result" leaves the shared list unchanged; a missing error
                        // object, code or msg throws and is reported as the JSON-error code
                        // instead.
                        onListStarListener.onFailure(url, code, msg);
                    }
                } catch (JSONException e) {
                    onListStarListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            if (onListStarListener != null) {
                // Transport failures forward errorNo and strMsg as received and leave
                // mSmartDetailList unchanged.
                onListStarListener.onFailure(url, errorNo, strMsg);
            }
        }
    };

    public interface OnDetailListPersonalListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<OneOSFile> mSmartPersonalList);

        void onFailure(String url, int errorNo, String strMsg);
    }

    private OnDetailListPersonalListener onListStarListener;

    public void setOnListListener(OnDetailListPersonalListener onListStarListener) {
        this.onListStarListener = onListStarListener;
    }

    /**
     * mid is passed unchecked as a string parameter; list("12") posts cmd "images", mid "12".
     */
    public void list(String mid) {
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> fdd = new HashMap<String, Object>();
        fdd.put("cmd", "images");
        fdd.put("mid", mid);

        if (onListStarListener != null) {
            onListStarListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("memory", session, fdd), onHttpListener);
    }
}
