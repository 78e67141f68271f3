/*
 * Manages the safe box through "safebox" requests to /oneapi/file. set() sends a caller-chosen
 * command with the password and a list of QnaInfo entries. manage() sends a caller-chosen command
 * with the password only. modify() changes the password. Each public method rebuilds url and a
 * fresh parameter map and hands them to request(). request() posts the map and reports onStart.
 * The reply's result flag then becomes either onSuccess or onFailure carrying the server's error
 * code and message.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.QnaInfo;
import com.lenovo.smartpan.utils.GsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneOSSetBoxAPI extends OneOSBaseAPI {

    private static final String TAG = "OneOSSetBoxAPI";

    private OnRequestListener listener;

    public OneOSSetBoxAPI(LoginSession session) {
        super(session);
    }

    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }


    /**
     * 设置保险箱密码
     */
    public void set(String cmd,String passwd, List<QnaInfo> list) {
        url = genOneOSAPIUrl("/oneapi/file");

        Map<String, Object> params = new HashMap<>();
        params.put("passwd", passwd);
        params.put("cmd", cmd);
        // The QnaInfo list is encoded with Gson and parsed back into a JSONArray for the "qna"
        // parameter. If that parse throws, the stack trace is printed, "qna" is left out, and the
        // request is still sent.
        String json = GsonUtils.encodeJSON(list);
        try {
            params.put("qna", new JSONArray(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(params);
    }

    /**
     * 密保箱管理请求参数
     */
    public void manage(String cmd, String passwd) {
        // The command name is passed through unchanged, so which operation the server performs
        // depends entirely on cmd.
        url = genOneOSAPIUrl("/oneapi/file");

        Map<String, Object> params = new HashMap<>();
        params.put("passwd", passwd);
        params.put("cmd", cmd);

        request(params);
    }

    /**
     * 修改保险箱密码
     */
    public void modify(String oldPasswd,String newPasswd) {
        url = genOneOSAPIUrl("/oneapi/file");

        Map<String, Object> params = new HashMap<>();
        params.put("oldpass", oldPasswd);
        params.put("newpass", newPasswd);
        // The old and new passwords travel under oldpass and newpass; cmd is fixed to "modify".
        params.put("cmd", "modify");
        request(params);
    }

    /**
     * 发送请求
     */
    private void request(Map<String, Object> params) {
        httpUtils.postJson(url, new RequestBody("safebox", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                // Without a listener the reply is ignored.
                if (listener != null) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj.getBoolean("result")) {
                            listener.onSuccess(url);
                        } else {
                            JSONObject errObj = obj.getJSONObject("error");
                            int errCode = errObj.getInt("code");
                            String errMsg = errObj.getString("msg");
                            // The server's error code and message reach the listener unchanged.
                            listener.onFailure(url,errCode, errMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not JSON, or that lacks result, error, code or msg,
                        // becomes ERR_JSON_EXCEPTION with a localized message.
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

        // onStart is reported only after the post has been handed to httpUtils.
        if (listener != null)
            listener.onStart(url);
    }

    /**
     * 监听器
     */
    public interface OnRequestListener {
        void onSuccess(String url);

        void onFailure(String url,int errno, String errmsg);

        void onStart(String url);
    }
}
