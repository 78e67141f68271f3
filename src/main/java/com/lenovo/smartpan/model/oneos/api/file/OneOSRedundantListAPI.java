/*
 * Sends a "list" command of request type "redundant" to the device's /oneapi/file endpoint,
 * optionally limited to a set of directories, and passes the decoded RedundantInfo list to a
 * listener. The caller first sets the listener and paths, then calls list(). list() builds the url
 * and posts the request, then reports onStart. The post callback later reports either onSuccess or
 * onFailure. The callbacks read the inherited url field when they run, so the listener gets
 * whatever url is current at that moment.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.RedundantInfo;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSRedundantListAPI extends OneOSBaseAPI {

    private static final String TAG = "OneOSRedundantListAPI";

    private OnListListener listener;
    /**
     * Directory paths sent as "dir". This object owns the list, and setPath replaces its contents
     * wholesale.
     */
    private ArrayList<String> pathList;

    public OneOSRedundantListAPI(LoginSession session) {
        super(session);
        pathList = new ArrayList<>();
    }

    /**
     * 设置请求的监听器
     */
    public void setOnListener(OnListListener listener) {
        this.listener = listener;
    }

    /**
     * 设置请求的文件路径
     */
    public void setPath(ArrayList<String> list) {
        // Clearing first makes setPath replace the paths rather than append to them. Copying with
        // addAll means later edits to the caller's list do not change the request. A null argument
        // makes addAll throw NullPointerException.
        pathList.clear();
        pathList.addAll(list);
    }

    /**
     * 列目录
     */
    public void list() {
        Map<String, Object> params = new HashMap<>();
        url = genOneOSAPIUrl("/oneapi/file");

        params.put("cmd", "list");
        // An empty path list leaves the "dir" key out entirely rather than sending an empty array.
        if (!EmptyUtils.isEmpty(pathList))
            params.put("dir", pathList);

        httpUtils.postJson(url, new RequestBody("redundant", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                // With no listener registered, the reply is not parsed at all.
                if (listener != null) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        // A false "result" comes with an "error" object, and its code and msg are
                        // passed to the listener unchanged.
                        if (obj.getBoolean("result")) {
                            // The TypeToken keeps the List<RedundantInfo> element type so Gson
                            // builds typed entries rather than generic maps.
                            Type type = new TypeToken<List<RedundantInfo>>() {}.getType();
                            ArrayList<RedundantInfo> files = GsonUtils.decodeJSON(obj.getString("data"), type);
                            listener.onSuccess(url,files);
                        } else {
                            JSONObject errObj = obj.getJSONObject("error");
                            int errCode = errObj.getInt("code");
                            String errMsg = errObj.getString("msg");
                            listener.onFailure(url,errCode, errMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not JSON, or that lacks result, error, code or msg, is
                        // reported as ERR_JSON_EXCEPTION with a localized message instead of being
                        // thrown.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (listener != null)
                    listener.onFailure(url,errorNo, strMsg);
            }
        });

        // onStart is only called after postJson returns, so it follows handing the request to
        // httpUtils rather than preceding it.
        if (listener != null)
            listener.onStart(url);
    }

    /**
     * 监听器
     */
    public interface OnListListener {
        void onSuccess(String url,ArrayList<RedundantInfo> list);

        void onFailure(String url,int errno, String errmsg);

        void onStart(String url);
    }
}
