package com.lenovo.smartpan.model.oneos.api;

import android.content.Context;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.http.HttpRequest;
import com.lenovo.smartpan.model.LoginSession;

/**
 * Base of the device ("OneOS") API classes. The device is reached either through the login
 * session (whose address follows the LAN/remote switch, so it is read again for every url) or
 * through a fixed ip and port.
 */
public class OneOSBaseAPI {
    private static final String TAG = "OneOSBaseAPI";

    protected String url = null;
    protected String session = null;
    protected HttpRequest httpUtils = null;
    protected Context context = null;

    private LoginSession loginSession = null;
    private String ip = null;
    private String port = null;

    public OneOSBaseAPI(LoginSession loginSession) {
        this.loginSession = loginSession;
        if (loginSession != null) {
            this.session = loginSession.getSession();
        }
        init();
    }

    /**
     * For a device reached by address, without a login session (port null or empty means the
     * default port 80).
     */
    public OneOSBaseAPI(String ip, String port, String session) {
        this.ip = ip;
        this.port = port;
        this.session = session;
        init();
    }

    private void init() {
        this.httpUtils = new HttpRequest();
        this.context = MyApplication.getAppContext();
    }

    /**
     * "http://ip:port" of the device, from the login session when there is one.
     */
    private String getBaseUrl() {
        if (loginSession != null) {
            return loginSession.getUrl();
        }
        String devicePort = (port == null || port.isEmpty()) ? OneOSAPIs.ONE_API_DEFAULT_PORT : port;
        return OneOSAPIs.PREFIX_HTTP + ip + ":" + devicePort;
    }

    /**
     * Device url of an API path, e.g. "/oneapi/file" gives "http://ip:port/oneapi/file".
     */
    protected String genOneOSAPIUrl(String path) {
        return getBaseUrl() + path;
    }

    /**
     * Url of the device's Baidu netdisk service, e.g. "/register" gives
     * "http://ip:port/oneapi/app/netdisk/baidu/register".
     */
    protected String genOneOSAPIBDUrl(String path) {
        return getBaseUrl() + OneOSAPIs.DEVICE_REGISTER_BAIDU + path;
    }

    protected String getString(int resId) {
        return context.getResources().getString(resId);
    }
}
