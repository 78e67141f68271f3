/*
 * Asks the smartkit endpoint for the video of one item, identified by cid, and turns the reply
 * into a video path plus a OneOSFile describing its cover. video builds the URL and a map with cmd
 * "video", calls the listener's onStart, then posts the request. The reply comes back to
 * onHttpListener, which parses it and calls either onSuccess or onFailure. The url field and the
 * listener are shared between the request and the reply handler, so callbacks report the URL set
 * by the most recent video call.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSSmartRecallDetailVideoAPI extends OneOSBaseAPI {

    private static final String TAG = "OneOSVideoPersonalAPI";

    private String url;
    /**
     * Receives onStart, onSuccess and onFailure. When it is null, requests are still sent, but
     * replies are not parsed at all.
     */
    private OnGetVideoPersonalListener onGetVideoStarListener;

    public OneOSSmartRecallDetailVideoAPI(LoginSession session) {
        super(session);
    }

    /**
     * May be called after video. The new listener then misses onStart for the request already
     * sent, but that request's reply still reaches it, because the handler reads this field when
     * the reply arrives.
     */
    public void setOnGetVideoListener(OnGetVideoPersonalListener onGetVideoStarListener) {
        this.onGetVideoStarListener = onGetVideoStarListener;
    }

    public void video(String cid) {
        // Rebuilt on every call and kept in a field so both reply callbacks can pass it back.
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("cmd", "video");
        jsonMap.put("cid", cid);

        if (onGetVideoStarListener != null) {
            onGetVideoStarListener.onStart(url);
        }
        // The body wraps the map with the tag "person" and the login session. The reply arrives in
        // onHttpListener.
        httpUtils.postJson(url, new RequestBody("person", session, jsonMap), onHttpListener);
    }

    /**
     * Expected reply shape: {"result":true,"data":{"cover":{...},"video":{"path":...}}} on
     * success, or {"result":false,"error":{"code":...,"msg":...}} otherwise.
     */
    private OnHttpListener onHttpListener = new OnHttpListener<String>() {
        @Override
        public void onSuccess(String t) {
            Log.d(TAG, "result = " + t);
            if (onGetVideoStarListener != null) {
                try {
                    JSONObject responseJSONObject = new JSONObject(t);
                    // getBoolean throws if "result" is missing or not a boolean, which routes the
                    // reply to the JSON error branch below.
                    boolean isSuccess = responseJSONObject.getBoolean("result");
                    if (isSuccess) {
                        JSONObject dataJSONObject = responseJSONObject.getJSONObject("data");
                        JSONObject coverJSONObject = dataJSONObject.getJSONObject("cover");
                        JSONObject videoJSONObject = dataJSONObject.getJSONObject("video");
                        // Every key read from cover and video is required. A missing or mistyped
                        // key throws JSONException, and the whole reply becomes an
                        // ERR_JSON_EXCEPTION failure.
                        String videoPath = videoJSONObject.getString("path");
                        int id = coverJSONObject.getInt("id");
                        String name = coverJSONObject.getString("name");
                        String dir = coverJSONObject.getString("dir");
                        String path = coverJSONObject.getString("path");
                        String type = coverJSONObject.getString("type");
                        int uid = coverJSONObject.getInt("uid");
                        int gid = coverJSONObject.getInt("gid");
                        long size = coverJSONObject.getLong("size");
                        long time = coverJSONObject.getLong("time");
                        long cttime = coverJSONObject.getLong("cttime");
                        long udtime = coverJSONObject.getLong("udtime");
                        String md5 = coverJSONObject.getString("md5");
                        long accessAt = coverJSONObject.getLong("access_at");
                        int has_exif = coverJSONObject.getInt("has_exif");
                        int star = coverJSONObject.getInt("star");
                        String perm = coverJSONObject.getString("perm");
                        OneOSFile file = new OneOSFile();
                        file.setName(name);
                        file.setPath(path);
                        file.setType(type);
                        file.setMd5(md5);
                        file.setStar(star);
                        file.setId(id);
                        file.setSrcDir(dir);
                        file.setUid(uid);
                        file.setGid(gid);
                        file.setCttime(cttime);
                        // Both the creation time and the time field are set from cttime. The
                        // display string comes from FileUtils.fmtTimeByZone on that same value.
                        file.setTime(cttime);
                        file.setFmtTime(FileUtils.fmtTimeByZone(cttime));
                        file.setSize(size);
                        file.setFmtSize(FileUtils.fmtFileSize(size));
                        onGetVideoStarListener.onSuccess(url, videoPath, file);
                    } else {
                        // Example: {"result":false,"error":{"code":-1,"msg":"x"}} leads to
                        // onFailure(url, -1, "x").
                        JSONObject errorJSONObject = responseJSONObject.getJSONObject("error");
                        String errorMsg = errorJSONObject.getString("msg");
                        int errorCode = errorJSONObject.getInt("code");

                        onGetVideoStarListener.onFailure(url, errorCode, errorMsg);
                    }

                } catch (JSONException e) {
                    // Reached for malformed text or any missing or mistyped key. The message is
                    // the localized request_error_json_exception string from the inherited
                    // context.
                    onGetVideoStarListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            if (onGetVideoStarListener != null) {
                onGetVideoStarListener.onFailure(url, errorNo, strMsg);
            }
        }
    };

    /**
     * For each reply, callbacks come in the order onStart, then one of onSuccess or onFailure.
     */
    public interface OnGetVideoPersonalListener {

        void onStart(String url);

        /**
         * video is the string from data.video.path, and file is built from data.cover.
         */
        void onSuccess(String url, String video, OneOSFile file);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
