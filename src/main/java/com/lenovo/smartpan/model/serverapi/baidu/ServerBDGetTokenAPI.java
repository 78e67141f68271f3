/*
 * Trades an OAuth authorization code for tokens in one GET. auth builds the authorization-code
 * grant parameters, tells the listener the request is starting, and sends it. The callback parses
 * the answer: an "access_token" field means success, and anything else is reported as a server
 * error with its description. A body that is not JSON and transport failures also reach onFailure,
 * each with its own error code.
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
 * Exchanges a Baidu OAuth authorization code (caught by OauthActivity from the redirect
 * lenovosmartpan://baidu_netdisk?code=...) for tokens:
 * GET https://openapi.baidu.com/oauth/2.0/token?grant_type=authorization_code&code&client_id
 * &client_secret&redirect_uri=lenovosmartpan://baidu_netdisk.
 * Answer {"access_token", "refresh_token", "expires_in" (seconds), "scope"}; an error answer
 * {"error", "error_description"} (HTTP 400, or 200 with "error") goes to onFailure.
 */
public class ServerBDGetTokenAPI extends OneServerBaseAPI {
    private static final String TAG = "ServerBDGetTokenAPI";
    private static final String REDIRECT_URI = "lenovosmartpan://baidu_netdisk";

    private String code;
    private OnGetTokenListener onListener;

    public ServerBDGetTokenAPI(String code) {
        this.code = code;
    }

    public void setOnListener(OnGetTokenListener onListener) {
        this.onListener = onListener;
    }

    /**
     * The code given to the constructor is used once; OAuth requires the redirect URI to equal the
     * one used when the code was issued.
     */
    public void auth() {
        url = "https://openapi.baidu.com/oauth/2.0/token";
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "authorization_code");
        params.put("code", code);
        params.put("client_id", "YOUR_BAIDU_CLIENT_ID");
        params.put("client_secret", "YOUR_BAIDU_CLIENT_SECRET");
        params.put("redirect_uri", REDIRECT_URI);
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
                    // Only access_token is required: through optString and optInt, a missing
                    // refresh_token becomes "" and a missing expires_in becomes 0.
                    if (json.has("access_token")) {
                        onListener.onSuccess(url, json.getString("access_token"),
                                json.optString("refresh_token"), json.optInt("expires_in"));
                    } else {
                        // The message falls back from error_description to error, then to an empty
                        // string.
                        String msg = json.optString("error_description", json.optString("error"));
                        onListener.onFailure(url, HttpErrorNo.ERR_ONESERVER_REQUEST, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON gets the JSON error code with the app's localized
                    // message, so the listener still hears back.
                    onListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                            MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Error codes and messages from the HTTP layer are forwarded as they come, with
                // the token URL.
                if (onListener != null) {
                    onListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    /**
     * With a listener set, each auth call gives onStart first, then onSuccess or onFailure for the
     * answer.
     */
    public interface OnGetTokenListener {
        void onStart(String url);

        void onSuccess(String url, String accessToken, String refreshToken, int expiresIn);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
