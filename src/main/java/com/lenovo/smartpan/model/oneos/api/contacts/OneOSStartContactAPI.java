/*
 * Sends a "request" command that describes this client to the backup endpoint and reports the
 * integer id the server returns. request gathers the app version, the system model and the value
 * of SystemUtil.getDeviceMd5. It posts them asynchronously together with a fixed client type, then
 * calls onStart. The reply's data.id reaches onSuccess as cmd_id, while server errors, transport
 * failures and unparsable bodies go to onFailure.
 */
package com.lenovo.smartpan.model.oneos.api.contacts;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.utils.SystemUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 通讯录    初始化备份
 */

public class OneOSStartContactAPI extends OneOSBaseAPI {
    private final static String TAG = OneOSStartContactAPI.class.getSimpleName();
    private OnRequestListener listener;
    /**
     * app_ver and cli_ver are refreshed from SystemUtil at the start of every request call, so
     * they hold only the values from the latest call.
     */
    private String app_ver;
    private String cli_ver;
    /**
     * A fixed client type, sent with every request.
     */
    private String client="android";

    public OneOSStartContactAPI(LoginSession session) {
        super(session);
    }

    public interface OnRequestListener {
        void onStart(String url);
        void onSuccess(String url,int cmd_id);
        void onFailure(String url, int errorNo, String strMsg);
    }

    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }

    public void request() {
        app_ver= SystemUtil.getAppVersion();
        // cli_ver carries the system model string returned by SystemUtil.
        cli_ver=SystemUtil.getSystemModel();
        url = genOneOSAPIUrl("/oneapi/backup");
        Map<String, Object> data = new HashMap<>();
        data.put("cmd", "request");
        data.put("cli_ver",cli_ver);
        data.put("app_ver",app_ver);
        data.put("client",client);
        data.put("cli_sn",SystemUtil.getDeviceMd5());


        httpUtils.postJson(url,new RequestBody("contacts", session, data), new OnHttpListener<String>() {

            @Override
            public void onSuccess(String response) {
                if (listener != null){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getBoolean("result")) {
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            if (jsonData!=null){
                                // Only data.id is read; a missing or non-numeric id throws into
                                // the catch and is reported as ERR_JSON_EXCEPTION instead of a
                                // success.
                                listener.onSuccess(url, jsonData.getInt("id"));
                            }
                        } else {
                            JSONObject jsonError = jsonObject.getJSONObject("error");
                            int errorNo = jsonError.getInt("code");
                            String errorMsg = jsonError.getString("msg");
                            listener.onFailure(url, errorNo, errorMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t,int errorNo, String strMsg) {
                Log.e(TAG,"Response Data: ErrorNo=" + errorNo + " ; ErrorMsg=" + strMsg);
                if (listener != null){
                    listener.onFailure(url, errorNo, strMsg);

                }
            }

        });

        // onStart follows the asynchronous post, the same order the other contacts calls here use.
        if (listener != null){
            listener.onStart(url);
        }
    }

}
