package com.lenovo.smartpan.model.oneos.api.system;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks a device at a given address for its serial number; MainActivity uses it to find out whether
 * the logged-in device answers on its LAN address.
 * <p>
 * Request: POST http://&lt;ip&gt;:&lt;port&gt;/oneapi/sys, {"method":"sn","session":S,"params":{}},
 * S = "" when the API was made without session, else the current session token.
 * Reply: {"result":true,"data":{"sn":str}} or {"result":false,"error":{"code","msg"}}.
 */
public class OneOSGetSNAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSGetSNAPI.class.getSimpleName();
    private OnGetSNListener listener;

    public interface OnGetSNListener {
        void onSuccess(String url, String sn);

        void onFailure(String url, int errorNo, String errorMsg);

        void onStart(String url);
    }

    /**
     * @param withoutSession true sends an empty session (the probe works before any login)
     */
    public OneOSGetSNAPI(String ip, String port, boolean withoutSession) {
        super(ip, port, withoutSession ? "" : currentSession());
    }

    static String currentSession() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        return loginSession == null ? "" : loginSession.getSession();
    }

    public void setOnListener(OnGetSNListener listener) {
        this.listener = listener;
    }

    public void getSN() {
        url = genOneOSAPIUrl("/oneapi/sys");
        httpUtils.postJson(url, new RequestBody("sn", session, new HashMap<String, Object>()), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        listener.onSuccess(url, json.getJSONObject("data").getString("sn"));
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        listener.onFailure(url, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });
        if (listener != null) listener.onStart(url);
    }
}
