/*
 * Fetches the account behind an access token. getInfo notifies onStart and sends the uinfo GET.
 * The callback maps a zero errno to the account fields and any other errno to onFailure with the
 * server message. HTTP-level failures, such as an expired token, pass through onFailure unchanged.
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
 * Reads the Baidu pan account of an access token:
 * GET https://pan.baidu.com/rest/2.0/xpan/nas?method=uinfo&access_token=...
 * Answer {"errno": 0, "uk" (user id), "baidu_name", "netdisk_name", "avatar_url", "vip_type"
 * (0 normal, 1 VIP, 2 super VIP)}; a non-zero errno (with "errmsg") goes to onFailure. An expired
 * token is answered with HTTP 400 and {"errno": -6}, which reaches onFailure as code 400 with
 * that body as message.
 */
public class ServerBDUserInfoAPI extends OneServerBaseAPI {
    private static final String TAG = "ServerBDUserInfoAPI";

    private String accessToken;
    private OnGetUserInfoListener onListener;

    public ServerBDUserInfoAPI(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setOnListener(OnGetUserInfoListener onListener) {
        this.onListener = onListener;
    }

    /**
     * Each call rebuilds the parameters from the token given to the constructor.
     */
    public void getInfo() {
        url = "https://pan.baidu.com/rest/2.0/xpan/nas";
        Map<String, String> params = new HashMap<>();
        params.put("method", "uinfo");
        params.put("access_token", accessToken);
        if (onListener != null) {
            onListener.onStart(url);
        }
        httpUtils.get(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (onListener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // A body with no errno counts as success, since the default is 0.
                    int errno = json.optInt("errno", 0);
                    if (errno == 0) {
                        // Absent fields arrive as empty strings and vip_type as 0, so onSuccess
                        // never receives null.
                        onListener.onSuccess(json.optString("uk"), json.optString("baidu_name"),
                                json.optString("netdisk_name"), json.optString("avatar_url"),
                                json.optInt("vip_type", 0));
                    } else {
                        onListener.onFailure(url, errno, json.optString("errmsg"));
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
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Error codes and messages from the HTTP layer are forwarded as they come.
                if (onListener != null) {
                    onListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    /**
     * With a listener set, each getInfo call gives onStart first, then onSuccess or onFailure.
     */
    public interface OnGetUserInfoListener {
        void onStart(String url);

        void onSuccess(String userId, String userName, String netDiskName, String avatarUrl, int vipType);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
