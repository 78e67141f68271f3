/*
 * Sends one upload request for a list of device files. upload stamps the current time in seconds,
 * signs it together with the token and device id into rand, encodes the file list as JSON, and
 * posts the form. The callback treats errno 0 as success and forwards any other errno with its
 * message. The url field set at the start is the one every callback reports.
 */
package com.lenovo.smartpan.model.serverapi.baidu;

import android.util.Log;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.serverapi.OneServerBaseAPI;
import com.lenovo.smartpan.utils.BaiduPanUtils;
import com.lenovo.smartpan.utils.GsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks Baidu pan to fetch files of the bound device into a Baidu folder:
 * POST https://pan.baidu.com/rest/2.0/xpan/nas, form method=upload, files (JSON array of the
 * beans, e.g. [{"path","fileSize"}]), save_path, plus the common channel, client_id, clienttype,
 * time, device_id, access_token and rand (BaiduPanUtils.sha256Encode). Answer {"errno", "errmsg"}.
 */
public class ServerBDUploadAPI extends OneServerBaseAPI {
    private static final String TAG = "ServerBDUploadAPI";

    private String bdToken;
    private String deviceId;
    private OnUploadListener onListener;

    public ServerBDUploadAPI(String bdToken, String deviceId) {
        this.bdToken = bdToken;
        this.deviceId = deviceId;
    }

    public void setOnListener(OnUploadListener onListener) {
        this.onListener = onListener;
    }

    public void upload(ArrayList<?> uploadList, String savePath) {
        url = "https://pan.baidu.com/rest/2.0/xpan/nas";
        // One timestamp feeds both "time" and the rand signature, so the two always agree.
        String timen = String.valueOf(System.currentTimeMillis() / 1000);
        Map<String, String> params = new HashMap<>();
        params.put("channel", "chuangmi");
        params.put("client_id", "YOUR_BAIDU_CLIENT_ID");
        params.put("clienttype", "109");
        params.put("time", timen);
        params.put("method", "upload");
        params.put("device_id", deviceId);
        params.put("access_token", bdToken);
        // rand is derived from the token, the device id and that same timestamp, so none of the
        // three can change between signing and sending.
        params.put("rand", BaiduPanUtils.sha256Encode(bdToken, deviceId, timen));
        // A null list is sent as an encoded empty list rather than failing.
        params.put("files", GsonUtils.encodeJSON(uploadList == null ? new ArrayList<>() : uploadList));
        params.put("save_path", savePath);
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "onSuccess: result is " + response);
                if (onListener == null) {
                    return;
                }
                try {
                    JSONObject jb = new JSONObject(response);
                    // getInt throws when errno is absent or not a number, which lands in the JSON
                    // error branch below.
                    int errno = jb.getInt("errno");
                    if (errno == 0) {
                        onListener.onSuccess(url);
                    } else {
                        // The server's errno is passed on as the error code, so listeners see both
                        // these values and HttpErrorNo codes.
                        onListener.onFailure(url, errno, jb.optString("errmsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON gets the JSON error code with the app's localized
                    // message.
                    onListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                            MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable error, int errno, String result) {
                if (onListener != null) {
                    // Failures from the HTTP layer keep their own code and text.
                    onListener.onFailure(url, errno, result);
                }
            }
        });
        // The start notice goes out after post has been called.
        if (onListener != null) {
            onListener.onStart(url);
        }
    }

    public interface OnUploadListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errno, String errmsg);
    }
}
