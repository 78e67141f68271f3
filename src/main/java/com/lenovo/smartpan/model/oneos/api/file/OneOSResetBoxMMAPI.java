/*
 * Submits a new safe-box password tied to a request id, sending cmd "forgot" with act "setpasswd"
 * as a "safebox" request to /oneapi/file. set() builds the url and parameters. request() then
 * posts them and reports onStart. The post callback maps the JSON reply onto the listener's
 * onSuccess or onFailure. Success carries no payload, only the url.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSResetBoxMMAPI extends OneOSBaseAPI {

    private static final String TAG = "OneOSResetBoxMMAPI";

    private OnRequestListener listener;

    public OneOSResetBoxMMAPI(LoginSession session) {
        super(session);
    }

    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }


    /**
     * 设置保险箱密码
     */
    public void set(String reqid,String passwd) {
        // url is an inherited field that the callbacks read when they fire; it is not captured
        // here.
        url = genOneOSAPIUrl("/oneapi/file");

        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "forgot");
        params.put("act", "setpasswd");
        // reqid and passwd are sent as given; nothing here checks them for null or empty values.
        params.put("reqid", reqid);
        params.put("passwd", passwd);
        request(params);
    }

    /**
     * 发送请求
     */
    private void request(Map<String, Object> params) {
        httpUtils.postJson(url, new RequestBody("safebox", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                // With no listener set, the reply is discarded without being parsed.
                if (listener != null) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj.getBoolean("result")) {
                            listener.onSuccess(url);
                        } else {
                            JSONObject errObj = obj.getJSONObject("error");
                            int errCode = errObj.getInt("code");
                            String errMsg = errObj.getString("msg");
                            // The server's own error code and message are forwarded as they
                            // arrive.
                            listener.onFailure(url,errCode, errMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A missing result, error, code or msg field, or an unparsable body,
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

        // onStart is reported after postJson has been called, not before it.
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
