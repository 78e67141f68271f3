package com.lenovo.smartpan.model.serverapi.tianyi;

import android.net.Uri;

import com.lenovo.smartpan.constant.OneServerAPIs;
import com.lenovo.smartpan.model.serverapi.OneServerBaseAPI;

/**
 * The Tianyi cloud OAuth page (shown by ui.main.tianyi.OauthActivity):
 * https://api.cloud.189.cn/app/oauth/authorize?appKey=...&responseType=code
 * &callbackUrl=lenovosmartpan%3A%2F%2Ftianyi_cloud&display=mobile.
 * After the user agrees, the page redirects to lenovosmartpan://tianyi_cloud?code=... and the code
 * goes to ServerTYGetTokenAPI. auth() hands the page url to the listener (no request is needed to
 * build it).
 */
public class ServerTYOauthAPI extends OneServerBaseAPI {
    private static final String TAG = "ServerTYOauthAPI";

    /** App key of the Tianyi open platform. */
    public static final String APP_KEY = "YOUR_TIANYI_APP_KEY";
    /** Scheme and host of the redirect the OAuth page ends with. */
    public static final String REDIRECT_SCHEME = "lenovosmartpan";
    public static final String REDIRECT_HOST = "tianyi_cloud";
    public static final String REDIRECT_URI = REDIRECT_SCHEME + "://" + REDIRECT_HOST;

    private OnOauthListener onListener;

    public ServerTYOauthAPI() {
    }

    public void setOnListener(OnOauthListener onListener) {
        this.onListener = onListener;
    }

    /**
     * The url of the Tianyi OAuth page.
     */
    public static String getAuthorizeUrl() {
        return OneServerAPIs.ONE_TIANYI_AUTH_URL + "authorize?appKey=" + APP_KEY
                + "&responseType=code&callbackUrl=" + Uri.encode(REDIRECT_URI) + "&display=mobile";
    }

    public void auth() {
        url = getAuthorizeUrl();
        if (onListener != null) {
            onListener.onStart(url);
            onListener.onSuccess(url, url);
        }
    }

    public interface OnOauthListener {
        void onStart(String url);

        void onSuccess(String url, String authorizeUrl);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
