package com.lenovo.smartpan.model.oneos.api;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages the device's user accounts through the session's device.
 * <p>
 * Request: POST /oneapi/user, {"method": "manage", "session": s, "params": {"cmd": cmd, ...}} with
 * <ul>
 * <li>clear(): {"cmd": "clear"} - removes all users' data from the device (before it is unbound);</li>
 * <li>delete(username): {"cmd": "delete", "username": username};</li>
 * <li>chpwdsmb(username, password): {"cmd": "chpwdsmb", "username": username (empty = the
 * session's user), "password": password} - sets the user's LAN (Samba) password.</li>
 * </ul>
 * Answer: {"result": true} or {"result": false, "error": {"code", "msg"}}. The listener gets
 * onStart(url) when the request is sent, then onSuccess(url, raw answer) or
 * onFailure(url, code, msg) (5000 when the answer cannot be read).
 */
public class OneOSUserManageAPI extends OneOSBaseAPI {
    private static final String TAG = "OneOSUserManageAPI";
    private static final String USER_API = "/oneapi/user";

    private OnUserManageListener listener;

    public OneOSUserManageAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public OneOSUserManageAPI(LoginSession loginSession, OnUserManageListener listener) {
        super(loginSession);
        this.listener = listener;
    }

    public OneOSUserManageAPI setOnUserManageListener(OnUserManageListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Clears the users of the device.
     */
    public void clear() {
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "clear");
        doManage(params);
    }

    /**
     * Deletes one user account of the device.
     */
    public void delete(String username) {
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "delete");
        params.put("username", username);
        doManage(params);
    }

    /**
     * Sets the LAN (Samba) password of a user; an empty username means the session's user.
     */
    public void chpwdsmb(String username, String password) {
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "chpwdsmb");
        params.put("username", username == null ? "" : username);
        params.put("password", password);
        doManage(params);
    }

    private void doManage(Map<String, Object> params) {
        url = genOneOSAPIUrl(USER_API);
        if (listener != null) {
            listener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("manage", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        listener.onSuccess(url, result);
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        listener.onFailure(url, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, getString(R.string.error_json_exception));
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

    public interface OnUserManageListener {
        void onStart(String url);

        void onSuccess(String url, String response);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
