/*
 * Looks up file details on the server by path or by id, posting an "info" request with cmd "info"
 * to "/oneapi/v1/file". The one listener set through setOnListener gets onStart once the post is
 * issued, then a list of OneOSFile objects decoded with Gson from the response's "data" field, or
 * an error code and message. A body that cannot be parsed, including one with a true "result" but
 * no "data", is reported as ERR_JSON_EXCEPTION.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps one url and one listener, and both are read again when the response arrives.
 */
public class OneOSFileInfoAPI extends OneOSBaseAPI {
    private static final String TAG = "OneOSFileInfoAPI";
    private OnListListener listener;

    public OneOSFileInfoAPI(LoginSession session) {
        super(session);
    }

    public void setOnListener(OnListListener listener) {
        this.listener = listener;
    }

    /**
     * The same list is sent under "path" when isUsePath is true, otherwise under "id"; the values
     * themselves are never changed.
     */
    public void checkPath(boolean isUsePath, ArrayList path) {
        Map<String, Object> paramsMap = new HashMap<>();
        url = genOneOSAPIUrl("/oneapi/v1/file");
        paramsMap.put("cmd", "info");
        if (isUsePath) {
            paramsMap.put("path", path);
        } else {
            paramsMap.put("id", path);
        }
        // The request type "info" goes with the session and parameter map into the JSON body.
        RequestBody requestBody = new RequestBody("info", session, paramsMap);

        httpUtils.postJson(url, requestBody, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String data) {
                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            Type type = new TypeToken<List<OneOSFile>>() {
                            }.getType();
                            // getString throws when "data" is absent, so a true result without
                            // data lands in the JSON-error branch.
                            ArrayList<OneOSFile> fileList = (ArrayList<OneOSFile>) GsonUtils.decodeJSON(jsonObject.getString("data"), type);
                            listener.onSuccess(url, fileList);
                        } else {
                            JSONObject errorObject = jsonObject.getJSONObject("error");
                            int code = errorObject.getInt("code");
                            String msg = errorObject.getString("msg");
                            listener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The fallback message is a localized resource string, not text from the
                        // server.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Transport failures are forwarded with the HTTP layer's own error number and
                // message.
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });

        // Called after postJson, so it reports the url set at the top of checkPath.
        if (listener != null) {
            listener.onStart(url);
        }
    }


    public interface OnListListener {

        void onStart(String url);

        void onFailure(String url, int errorNo, String strMsg);

        void onSuccess(String url, ArrayList<OneOSFile> fileList);

    }
}
