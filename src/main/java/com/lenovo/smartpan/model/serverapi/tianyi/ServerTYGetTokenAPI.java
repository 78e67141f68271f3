/*
 * Trades a one-time Tianyi OAuth authorization code for an access token, a refresh token and a
 * lifetime, and reports them to an OnGetTokenListener. The app key and redirect uri come from
 * ServerTYOauthAPI, so they match the values the authorization page was opened with. auth posts
 * them as a form, together with the code. The callback accepts only an answer with errno 0 that
 * contains accessToken. Every other answer, and every transport error, ends in onFailure.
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
 * Exchanges a Tianyi cloud OAuth code (lenovosmartpan://tianyi_cloud?code=...) for tokens:
 * POST (form) https://api.cloud.189.cn/app/oauth/accessToken with appKey, appSecret,
 * grantType=authorization_code, code, callbackUrl=lenovosmartpan://tianyi_cloud.
 * Answer {"accessToken", "refreshToken", "expiresIn" (seconds)}; an error answer
 * {"errno" (non-zero), "errmsg"} goes to onFailure.
 */
public class ServerTYGetTokenAPI extends OneServerBaseAPI {
    private static final String TAG = "ServerTYGetTokenAPI";

    private String code;
    private OnGetTokenListener onListener;

    public ServerTYGetTokenAPI(String code) {
        this.code = code;
    }

    public void setOnListener(OnGetTokenListener onListener) {
        this.onListener = onListener;
    }

    public void auth() {
        // The base is joined without a slash, so it must end with one, as getAuthorizeUrl in
        // ServerTYOauthAPI also relies on.
        url = OneServerAPIs.ONE_TIANYI_AUTH_URL + "accessToken";
        Map<String, String> params = new HashMap<>();
        params.put("appKey", ServerTYOauthAPI.APP_KEY);
        params.put("appSecret", "YOUR_TIANYI_APP_SECRET");
        params.put("grantType", "authorization_code");
        params.put("code", code);
        params.put("callbackUrl", ServerTYOauthAPI.REDIRECT_URI);
        if (onListener != null) {
            onListener.onStart(url);
        }
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (onListener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    int errno = json.optInt("errno", 0);
                    // Both conditions are needed: a body with no errno that also lacks accessToken
                    // is not treated as success.
                    if (errno == 0 && json.has("accessToken")) {
                        // refreshToken and expiresIn are optional here; when they are absent, the
                        // listener gets an empty string and 0.
                        onListener.onSuccess(url, json.getString("accessToken"),
                                json.optString("refreshToken"), json.optInt("expiresIn"));
                    } else {
                        // A zero errno with no accessToken is reported with -40000 so it cannot
                        // pass for success. For example, {} gives -40000 and an empty message,
                        // while {"errno":-5,"errmsg":"x"} gives -5 and "x".
                        onListener.onFailure(url, errno == 0 ? -40000 : errno, json.optString("errmsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not a JSON object is reported with a localized message, not
                    // the server's text.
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

    public interface OnGetTokenListener {
        void onStart(String url);

        void onSuccess(String url, String accessToken, String refreshToken, int expiresIn);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
