/*
 * Fetches timeline entries with a "timeline" request to /oneapi/file, sending a caller-given step
 * value and an optional file type. The decoded TimeLineInfo list goes to a listener. list() sets
 * url, posts the request, then reports onStart. The post callback either decodes the "data" array
 * and calls onSuccess, or forwards the server's error code and message to onFailure.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.TimeLineInfo;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSTimelineAPI extends OneOSBaseAPI {

    private static final String TAG = "OneOSTimelineAPI";

    private OnListListener listener;

    public OneOSTimelineAPI(LoginSession session) {
        super(session);
    }

    /**
     * 设置请求的监听器
     */
    public void setOnListener(OnListListener listener) {
        this.listener = listener;
    }

    /**
     * 获取时间轴列表
     */
    public void list(String step,String ftype) {
        Map<String, Object> params = new HashMap<>();
        url = genOneOSAPIUrl("/oneapi/file");

        // step is always sent, even when null or empty. ftype is added only when it is non-empty.
        params.put("step", step);
        if (!EmptyUtils.isEmpty(ftype))
            params.put("ftype", ftype);

        httpUtils.postJson(url, new RequestBody("timeline", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                // With no listener registered, the reply is not parsed.
                if (listener != null) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj.getBoolean("result")) {
                            // The TypeToken keeps the List<TimeLineInfo> element type so Gson
                            // builds typed entries rather than generic maps.
                            Type type = new TypeToken<List<TimeLineInfo>>() {}.getType();
                            ArrayList<TimeLineInfo> files = GsonUtils.decodeJSON(obj.getString("data"), type);
                            listener.onSuccess(url,files);
                        } else {
                            JSONObject errObj = obj.getJSONObject("error");
                            int errCode = errObj.getInt("code");
                            String errMsg = errObj.getString("msg");
                            // A false result forwards the server's error code and message
                            // unchanged.
                            listener.onFailure(url,errCode, errMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A missing field or a body that is not JSON maps to ERR_JSON_EXCEPTION
                        // with a localized message.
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

        // onStart comes after the post call, not before it.
        if (listener != null)
            listener.onStart(url);
    }

    /**
     * 监听器
     */
    public interface OnListListener {
        void onSuccess(String url,ArrayList<TimeLineInfo> list);

        void onFailure(String url,int errno, String errmsg);

        void onStart(String url);
    }
}
