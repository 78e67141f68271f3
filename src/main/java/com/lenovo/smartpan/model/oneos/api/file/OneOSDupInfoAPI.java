/*
 * Asks the server about duplicate files by posting a "redundant" request with cmd "info", a list
 * of MD5 values and an optional list of directories to "/oneapi/file". The single listener set
 * through setListener gets onStart once the post is issued, then either the decoded DupInfo list
 * or an error code and message. A true "result" with no "data" key still counts as success but
 * hands the listener a null list. A body that cannot be parsed is reported as ERR_JSON_EXCEPTION
 * with a localized message.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.DupInfo;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看重复文件详细信息
 */
public class OneOSDupInfoAPI extends OneOSBaseAPI {
    private static String TAG = "OneOSDupInfoAPI";
    private OnListListener listener;
    private int uid;

    public OneOSDupInfoAPI(LoginSession session) {
        super(session);
        // Replaces the inherited session field with session.getSession(); this is the value later
        // handed to RequestBody.
        this.session = session.getSession();
        uid = session.getUserInfo().getUid();
    }

    public void setListener(OnListListener listener) {
        this.listener = listener;
    }

    /**
     * @param dir 可以为null,也可以为数组
     */
    public void list(ArrayList md5, ArrayList dir) {
        // Each call overwrites the inherited url field, which the callbacks read back when
        // reporting.
        url = genOneOSAPIUrl("/oneapi/file");

        Map<String, Object> paramMap = new HashMap<>();
        // md5 is always put in the map, even when null or empty; only dir is filtered.
        paramMap.put("md5", md5);
        paramMap.put("cmd", "info");
        // A null or empty dir list leaves out the "dir" key entirely.
        if (!EmptyUtils.isEmpty(dir)) {
            paramMap.put("dir", dir);
        }

        RequestBody requestBody = new RequestBody("redundant", session, paramMap);

        httpUtils.postJson(url, requestBody, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String data) {
                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            // Stays null when the response has no "data" key, and the listener
                            // receives that null.
                            ArrayList<DupInfo> list = null;
                            if (jsonObject.has("data")) {
                                Type type = new TypeToken<List<DupInfo>>() {
                                }.getType();
                                // Gson builds a List type as an ArrayList, which this cast depends
                                // on.
                                list = (ArrayList<DupInfo>) GsonUtils.decodeJSON(jsonObject.getString("data"), type);
                            }
                            // Called on every true "result", whether or not data was present.
                            listener.onSuccess(url, list);
                        } else {
                            JSONObject errorObject = jsonObject.getJSONObject("error");
                            int code = errorObject.getInt("code");
                            String msg = errorObject.getString("msg");
                            listener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Transport failures pass the HTTP layer's error number and message straight
                // through.
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });

        if (listener != null) {
            listener.onStart(url);
        }
    }


    public interface OnListListener {
        void onStart(String url);

        void onFailure(String url, int errorNo, String strMsg);

        /**
         * @param list 重复的文件信息
         */
        void onSuccess(String url, ArrayList<DupInfo> list);

    }

}
