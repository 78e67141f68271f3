/*
 * Asks the cloud to remove the net-disk binding of one device and reports the outcome to an
 * OnUnbindListener. The cloud token and serial are fixed at construction. setBaidu chooses the
 * endpoint and must be called before unbind to take effect. unbind posts the two values as a form.
 * The callback turns result true into onSuccess and a false result into onFailure with the
 * server's code and message, while transport errors pass through unchanged.
 */
package com.lenovo.smartpan.model.serverapi.baidu;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.serverapi.OneServerBaseAPI;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Unbinds the net-disk account (Baidu by default, Tianyi after setBaidu(false)) from the device on
 * the cloud: POST (form) https://api.example/oneserver/api/v1/user/device/baidu/unbind or
 * https://api.example/oneserver/api/v2/user/device/tianyi/unbind with token (cloud access token)
 * and sn. Answer {"result", "error": {"code", "msg"}}; -48001 / -49001 = authorization expired.
 */
public class ServerBaiduUnbindAPI extends OneServerBaseAPI {
    private static final String TAG = "ServerBaiduUnbindAPI";

    private String token;
    private String sn;
    /**
     * Defaults to true, so an instance whose setBaidu is never called unbinds Baidu.
     */
    private boolean isBaidu = true;
    private OnUnbindListener listener;

    public ServerBaiduUnbindAPI(String token, String sn) {
        this.token = token;
        this.sn = sn;
    }

    /**
     * true (default) unbinds Baidu pan, false unbinds the Tianyi cloud.
     */
    public void setBaidu(boolean isBaidu) {
        this.isBaidu = isBaidu;
    }

    /**
     * The listener is read when each callback fires, so replacing it during a request redirects
     * the outcome.
     */
    public void setOnBindListener(OnUnbindListener listener) {
        this.listener = listener;
    }

    public void unbind() {
        // Chosen anew on each call, so toggling setBaidu between calls sends them to different
        // services.
        url = isBaidu ? "https://api.example/oneserver/api/v1/user/device/baidu/unbind"
                : "https://api.example/oneserver/api/v2/user/device/tianyi/unbind";
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("sn", sn);
        if (listener != null) {
            listener.onStart(url);
        }
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                // Without a listener the answer is dropped without being parsed.
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        listener.onSuccess(url);
                    } else {
                        // A false result needs an error object holding both code and msg. Any
                        // missing key throws and is reported as ERR_JSON_EXCEPTION with a
                        // localized message instead.
                        JSONObject error = json.getJSONObject("error");
                        listener.onFailure(url, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                            MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    public interface OnUnbindListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
