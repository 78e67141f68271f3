/*
 * Fetches the net-disk binding record of one device from the cloud, for a cloud token and serial,
 * and hands it to an OnGetInfoListener. The constructor fixes which of two endpoints is used.
 * getInfo builds the query string and issues a GET through the inherited httpUtils. The response
 * callback turns the JSON into either onSuccess with a decoded BaiduInfo or onFailure with the
 * server's error code. The listener is read when each callback runs, so it must be set before the
 * answer arrives.
 */
package com.lenovo.smartpan.model.serverapi.baidu;

import android.net.Uri;
import android.util.Log;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.baidu.BaiduInfo;
import com.lenovo.smartpan.model.serverapi.OneServerBaseAPI;
import com.lenovo.smartpan.utils.GsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the cloud server whether the device is bound to a Baidu netdisk (or, built with false, a
 * Tianyi cloud) account, and for the account's token:
 * GET https://nas-cloud.example/oneserver/api/v1/user/device/baidu?token=T&sn=SN (Tianyi:
 * .../api/v2/user/device/tianyi?token=T&sn=SN) → {"result":true,"data":{access_token,device_id,
 * oauth}} or {"result":false,"error":{code,msg}} (Baidu: -48003 not bound, -48001 authorisation
 * expired; Tianyi: -49003, -49001).
 */
public class ServerBaiduInfoAPI extends OneServerBaseAPI {
    private static final String TAG = ServerBaiduInfoAPI.class.getSimpleName();
    private static final String BAIDU_INFO_URL = "https://nas-cloud.example/oneserver/api/v1/user/device/baidu";
    private static final String TIANYI_INFO_URL = "https://nas-cloud.example/oneserver/api/v2/user/device/tianyi";

    /**
     * Fixed at construction, so one instance always queries the same endpoint.
     */
    private final boolean isBaidu;
    private OnGetInfoListener listener;

    /** Baidu netdisk. */
    public ServerBaiduInfoAPI() {
        this(true);
    }

    /** @param isBaidu true for Baidu netdisk, false for Tianyi cloud */
    public ServerBaiduInfoAPI(boolean isBaidu) {
        this.isBaidu = isBaidu;
    }

    public void setOnGetInfoListener(OnGetInfoListener listener) {
        this.listener = listener;
    }

    public void getInfo(String token, String sn) {
        url = isBaidu ? BAIDU_INFO_URL : TIANYI_INFO_URL;
        // Kept in a final local so each callback reports the url this call requested, even if a
        // later call overwrites the inherited url field.
        final String requestUrl = url;
        // A null token or sn is sent as an empty value. Uri.encode escapes reserved characters,
        // e.g. an sn of "AB 12" is sent as "AB%2012".
        String query = "?token=" + Uri.encode(token == null ? "" : token) + "&sn=" + Uri.encode(sn == null ? "" : sn);
        httpUtils.get(requestUrl + query, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        BaiduInfo info = null;
                        // A true result whose data key is absent or JSON null still counts as
                        // success, with info left null, so listeners must accept a null BaiduInfo.
                        if (json.has("data") && !json.isNull("data")) {
                            info = GsonUtils.decodeJSON(json.getString("data"), BaiduInfo.class);
                        }
                        listener.onSuccess(requestUrl, info);
                    } else {
                        // A false result must carry an error object with an integer code, or the
                        // catch below reports ERR_JSON_EXCEPTION. A missing msg only yields an
                        // empty string.
                        JSONObject error = json.getJSONObject("error");
                        listener.onFailure(requestUrl, error.getInt("code"), error.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any parse failure, including a missing result key, is reported with a
                    // localized message in place of the server's text.
                    listener.onFailure(requestUrl, HttpErrorNo.ERR_JSON_EXCEPTION,
                            MyApplication.getAppContext().getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Transport failures are logged, then passed on with the transport's own code and
                // message.
                Log.e(TAG, "Response Data: ErrorNo=" + errorNo + " ; ErrorMsg=" + strMsg);
                if (listener != null) {
                    listener.onFailure(requestUrl, errorNo, strMsg);
                }
            }
        });
        if (listener != null) {
            listener.onStart(requestUrl);
        }
    }

    public interface OnGetInfoListener {
        void onStart(String url);

        void onSuccess(String url, BaiduInfo info);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
