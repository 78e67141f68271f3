/*
 * Fetches the video and its cover for one cid with the "video" command under the "person" tag.
 * video posts the request, and the shared onHttpListener expects a data object holding both a
 * cover and a video object. The video's path is passed on as a plain string, while every file
 * attribute of the OneOSFile comes from the cover. A false result, a missing key or a transport
 * error all end in onFailure, and only a complete reply reaches onSuccess.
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

public class OneOSSmartDetailVideoAPI extends OneOSBaseAPI {
    private static final String TAG = "OneOSVideoPersonalAPI";
    private OnGetVideoPersonalListener onGetVideoStarListener;
    private String url;
    private OnHttpListener onHttpListener = new OnHttpListener<String>() {
        @Override
        public void onSuccess(String result) {
            Log.d(TAG, "result = " + result);
            // If no listener is set when the reply arrives, the reply is logged but not parsed.
            if (onGetVideoStarListener != null) {
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.getBoolean("result")) {
                        JSONObject listA = obj.getJSONObject("data");

                        // Both objects are fetched before any field is read, so a reply lacking
                        // either one fails as ERR_JSON_EXCEPTION even if the other is complete.
                        JSONObject coverJSON = listA.getJSONObject("cover");
                        JSONObject videoJSON = listA.getJSONObject("video");
                        // Only path is read from the video object; every other key on it is
                        // ignored.
                        String videoPath = videoJSON.getString("path");
                        int id = coverJSON.getInt("id");
                        String name = coverJSON.getString("name");
                        String dir = coverJSON.getString("dir");
                        String path = coverJSON.getString("path");
                        String type = coverJSON.getString("type");
                        int uid = coverJSON.getInt("uid");
                        int gid = coverJSON.getInt("gid");
                        long size = coverJSON.getLong("size");
                        // unused fields are still read so that a missing one fails the parse
                        coverJSON.getLong("time");
                        long cttime = coverJSON.getLong("cttime");
                        coverJSON.getLong("udtime");
                        String md5 = coverJSON.getString("md5");
                        coverJSON.getLong("access_at");
                        coverJSON.getInt("has_exif");
                        int star = coverJSON.getInt("star");
                        String fmtTime;
                        String fmtSize;
                        coverJSON.getString("perm");

                        // The OneOSFile describes the cover, so its id, name, path and size are
                        // the cover's, not the video's.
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
                        // time on the file is given the cttime value, so both fields hold the same
                        // number.
                        oneOSFile.setTime(cttime);

                        fmtTime = FileUtils.fmtTimeByZone(cttime);
                        oneOSFile.setFmtTime(fmtTime);

                        oneOSFile.setSize(size);
                        fmtSize = FileUtils.fmtFileSize(size);
                        oneOSFile.setFmtSize(fmtSize);

                        // videoPath and the cover file are delivered together in one callback;
                        // there is no separate callback for either half.
                        onGetVideoStarListener.onSuccess(url, videoPath, oneOSFile);

                    } else {
                        // A false result needs an error object; if it is missing, the catch below
                        // reports ERR_JSON_EXCEPTION instead of the server code.
                        String msg = obj.getJSONObject("error").getString("msg");
                        int code = obj.getJSONObject("error").getInt("code");
                        onGetVideoStarListener.onFailure(url, code, msg);
                    }
                } catch (JSONException e) {
                    onGetVideoStarListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            // A transport failure forwards errorNo and strMsg, and the Throwable is dropped.
            if (onGetVideoStarListener != null) {
                onGetVideoStarListener.onFailure(url, errorNo, strMsg);
            }
        }
    };

    public OneOSSmartDetailVideoAPI(LoginSession session) {
        super(session);
    }

    public void setOnGetVideoListener(OnGetVideoPersonalListener listener) {
        this.onGetVideoStarListener = listener;
    }

    /**
     * cid is sent unchecked. url is overwritten on each call, and onStart fires before the post.
     */
    public void video(String cid) {
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "video");
        params.put("cid", cid);
        if (onGetVideoStarListener != null) {
            onGetVideoStarListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("person", session, params), onHttpListener);
    }

    public interface OnGetVideoPersonalListener {
        void onStart(String url);

        void onSuccess(String url, String videoPath, OneOSFile file);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
