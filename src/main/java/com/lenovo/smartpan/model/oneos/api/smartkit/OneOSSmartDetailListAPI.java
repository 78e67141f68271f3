/*
 * Fetches the image entries of one cid with the "images" command under the "person" tag and turns
 * each one into a OneOSFile. list posts the request. The shared onHttpListener parses the data
 * array item by item into a fresh list, then replaces the contents of mSmartDetailList and hands
 * that same list to onSuccess. Malformed replies, false results and transport errors all end in
 * onFailure, and only a fully parsed reply changes the held list.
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

public class OneOSSmartDetailListAPI extends OneOSBaseAPI {
    private static final String TAG = "OneOSDetailListAPI";
    /**
     * One list object lives for the whole API instance. Each success clears and refills it in
     * place, so a listener that keeps the reference sees it change on the next successful reply.
     */
    private ArrayList<OneOSFile> mSmartDetailList = new ArrayList<>();
    private String url;
    private OnDetailListPersonalListener onListStarListener;
    private OnHttpListener onHttpListener = new OnHttpListener<String>() {
        @Override
        public void onSuccess(String result) {
            Log.d(TAG, "result = " + result);
            // The listener is checked once here; if none is set, the reply is not parsed and
            // mSmartDetailList stays unchanged.
            if (onListStarListener != null) {
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.getBoolean("result")) {
                        JSONArray listA = obj.getJSONArray("data");
                        // Cleared only after every item of the data array has parsed. A false
                        // result, or a missing data array, leaves the previous contents in place.
                        ArrayList<OneOSFile> parsedList = new ArrayList<>();
                        // An empty data array is valid: the loop does nothing, the held list ends
                        // up empty and onSuccess still fires.
                        for (int i = 0; i < listA.length(); i++) {
                            // For example, with three items where the second lacks md5, getString
                            // throws on item 2 and parsedList is dropped. The listener gets
                            // ERR_JSON_EXCEPTION, and mSmartDetailList keeps its earlier entries.
                            JSONObject obj1 = listA.getJSONObject(i);
                            int id = obj1.getInt("id");
                            String name = obj1.getString("name");
                            String dir = obj1.getString("dir");
                            String path = obj1.getString("path");
                            String type = obj1.getString("type");
                            int uid = obj1.getInt("uid");
                            int gid = obj1.getInt("gid");
                            long size = obj1.getLong("size");
                            // unused fields are still read so that a missing one fails the parse
                            obj1.getLong("time");
                            long cttime = obj1.getLong("cttime");
                            obj1.getLong("udtime");
                            String md5 = obj1.getString("md5");
                            obj1.getLong("access_at");
                            obj1.getInt("has_exif");
                            int star = obj1.getInt("star");
                            String fmtTime;
                            String fmtSize;
                            obj1.getString("perm");

                            OneOSFile oneOSFile = new OneOSFile();
                            oneOSFile.setName(name);
                            oneOSFile.setPath(path);
                            oneOSFile.setType(type);
                            oneOSFile.setMd5(md5);
                            oneOSFile.setStar(star);
                            oneOSFile.setId(id);
                            oneOSFile.setSrcDir(dir);
                            oneOSFile.setUid(uid);
                            oneOSFile.setGid(gid);
                            oneOSFile.setCttime(cttime);
                            // The server's time field is read but not stored; both cttime and time
                            // on the file take the cttime value.
                            oneOSFile.setTime(cttime);

                            // Both formatted strings come from FileUtils, so the display form of
                            // time and size follows its rules, not this class.
                            fmtTime = FileUtils.fmtTimeByZone(cttime);
                            oneOSFile.setFmtTime(fmtTime);

                            oneOSFile.setSize(size);
                            fmtSize = FileUtils.fmtFileSize(size);
                            oneOSFile.setFmtSize(fmtSize);
                            parsedList.add(oneOSFile);
                        }

                        mSmartDetailList.clear();
                        mSmartDetailList.addAll(parsedList);
                        // The listener receives the internal list itself, not a copy.
                        onListStarListener.onSuccess(url, mSmartDetailList);

                    } else {
                        // A false result must come with an error object; without one,
                        // getJSONObject throws and the reply is reported as ERR_JSON_EXCEPTION.
                        String msg = obj.getJSONObject("error").getString("msg");
                        int code = obj.getJSONObject("error").getInt("code");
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
                onListStarListener.onFailure(url, errorNo, strMsg);
            }
        }
    };

    public OneOSSmartDetailListAPI(LoginSession session) {
        super(session);
    }

    public void setOnListListener(OnDetailListPersonalListener listener) {
        this.onListStarListener = listener;
    }

    /**
     * Every call overwrites url and fires onStart before posting. The held list is not cleared
     * here, only when a reply parses.
     */
    public void list(String cid) {
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "images");
        params.put("cid", cid);
        if (onListStarListener != null) {
            onListStarListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("person", session, params), onHttpListener);
    }

    public interface OnDetailListPersonalListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<OneOSFile> mSmartDetailList);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
