/*
 * Registers a net-disk account with the device on the cloud service. setBaidu picks one of two
 * bind endpoints. bind posts the cloud token, the device's identity and the net-disk tokens, and
 * the callback checks "result". On success, the access token and device id are stored in
 * LoginManage before the listener hears of it; on failure, the server's error code and message are
 * forwarded.
 */
package com.lenovo.smartpan.model.serverapi.baidu;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.baidu.BaiduInfo;
import com.lenovo.smartpan.model.serverapi.OneServerBaseAPI;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds a net-disk account (Baidu by default, Tianyi after setBaidu(false)) to the device on the
 * cloud: POST (form) https://api.example/oneserver/api/v1/user/device/baidu/bind or
 * https://api.example/oneserver/api/v2/user/device/tianyi/bind with token (cloud access token),
 * sn, name and version (of the device), device_id (from the device's net-disk "register"),
 * access_token, refresh_token, expires_in (seconds). Answer {"result", "error": {"code", "msg"}}.
 */
public class ServerBaiduBindAPI extends OneServerBaseAPI {
    private static final String TAG = "ServerBaiduBindAPI";

    private String token;
    private String sn;
    private String devName;
    private String devVersion;
    /**
     * Read when bind builds the URL, so setBaidu must be called before bind to take effect.
     */
    private boolean isBaidu = true;
    private OnBindListener listener;

    public ServerBaiduBindAPI(String token, String sn, String devName, String devVersion) {
        this.token = token;
        this.sn = sn;
        this.devName = devName;
        this.devVersion = devVersion;
    }

    /**
     * true (default) binds Baidu pan, false binds the Tianyi cloud.
     */
    public void setBaidu(boolean isBaidu) {
        this.isBaidu = isBaidu;
    }

    public void setOnBindListener(OnBindListener listener) {
        this.listener = listener;
    }

    /**
     * deviceId and accessToken are final because the success callback stores them.
     */
    public void bind(final String deviceId, final String accessToken, String refreshToken, int expiresIn) {
        url = isBaidu ? "https://api.example/oneserver/api/v1/user/device/baidu/bind"
                : "https://api.example/oneserver/api/v2/user/device/tianyi/bind";
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("sn", sn);
        params.put("name", devName);
        params.put("version", devVersion);
        params.put("device_id", deviceId);
        params.put("access_token", accessToken);
        params.put("refresh_token", refreshToken);
        // expires_in is sent as a decimal string; for example, 3600 becomes "3600".
        params.put("expires_in", String.valueOf(expiresIn));
        if (listener != null) {
            listener.onStart(url);
        }
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // getBoolean throws when "result" is missing, and getJSONObject throws when a
                    // false result carries no "error", so both cases end in the JSON error branch.
                    if (json.getBoolean("result")) {
                        // the net-disk screens opened next read the bound account from LoginManage
                        LoginManage.getInstance().setBaiduInfo(new BaiduInfo(accessToken, deviceId));
                        // The listener is told only after the account is stored, so its handler
                        // can read it at once.
                        listener.onSuccess(url);
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        listener.onFailure(url, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON stores nothing and reports the JSON error code with
                    // the app's localized message.
                    listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                            MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (listener != null) {
                    // Transport failures store nothing and are forwarded unchanged.
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    public interface OnBindListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
