/*
 * Asks a cloud service which account an access token belongs to, and passes the answer to an
 * OnGetUserInfoListener. getInfo builds the request from the token given to the constructor and
 * reports onStart. It then sends a GET through the inherited httpUtils. The answer arrives later
 * on the listener, as onSuccess with the user id, name and picture URL, or as onFailure with an
 * error number and message. setOnListener must be called before getInfo, because every callback is
 * skipped while the listener is null.
 */
package com.lenovo.smartpan.model.serverapi.tianyi;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneServerAPIs;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.serverapi.OneServerBaseAPI;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the Tianyi cloud account of an access token:
 * GET https://api.cloud.189.cn/app/open/api/getUserInfo?accessToken=...
 * Answer {"userId", "userName", "pictureUrl"}; {"errno" (non-zero), "errmsg"} goes to onFailure
 * (an expired token: HTTP 400 with {"errno": -6}).
 */
public class ServerTYUserInfoAPI extends OneServerBaseAPI {
    private static final String TAG = "ServerTYUserInfoAPI";

    private String accessToken;
    private OnGetUserInfoListener onListener;

    public ServerTYUserInfoAPI(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setOnListener(OnGetUserInfoListener onListener) {
        this.onListener = onListener;
    }

    /**
     * Stores the request URL in the inherited url field, and every callback reports that field
     * back; a second call overwrites it.
     */
    public void getInfo() {
        url = OneServerAPIs.ONE_TIANYI_API_URL + "/getUserInfo";
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", accessToken);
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
                    // A body without errno counts as success because optInt falls back to 0; a
                    // non-zero value goes to onFailure unchanged.
                    int errno = json.optInt("errno", 0);
                    if (errno == 0) {
                        onListener.onSuccess(url, json.optString("userId"), json.optString("userName"),
                                json.optString("pictureUrl"));
                    } else {
                        onListener.onFailure(url, errno, json.optString("errmsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not a JSON object becomes ERR_JSON_EXCEPTION with the app's
                    // localized message.
                    onListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                            MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (onListener != null) {
                    onListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    public interface OnGetUserInfoListener {
        void onStart(String url);

        void onSuccess(String url, String userId, String userName, String avatarUrl);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
