/*
 * Queries the auth state of /oneapi/v1/app/download through its "auth" action with an empty
 * parameter map. getAuth does this asynchronously and reports through an OnGetAuthStatusListener.
 * getAuthSync waits for the reply and returns a boolean. Both read the integer data.auth from a
 * reply whose boolean "result" is true. getAuth passes that integer through unchanged, while
 * getAuthSync reduces the whole reply to one boolean and never touches the listener.
 */
package com.lenovo.smartpan.model.oneos.api.download;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSAuthStatusAPI extends OneOSBaseAPI {
    private OnGetAuthStatusListener onListener;

    public interface OnGetAuthStatusListener {
        void onFailure(String url, int errorNo, String errorMsg);

        void onStart(String url);

        void onSuccess(String url, int auth);
    }

    public OneOSAuthStatusAPI(LoginSession session) {
        super(session);
    }

    public void setOnListener(OnGetAuthStatusListener onListener) {
        this.onListener = onListener;
    }

    /**
     * onStart fires before posting. A reply with "result" true hands data.auth to onSuccess as is.
     * A reply with "result" false hands the "error" object's code and msg to onFailure.
     */
    public void getAuth() {
        this.url = genOneOSAPIUrl("/oneapi/v1/app/download");
        OnGetAuthStatusListener onGetAuthStatusListener = this.onListener;
        if (onGetAuthStatusListener != null) {
            onGetAuthStatusListener.onStart(this.url);
        }
        HashMap<String, Object> params = new HashMap<>();
        this.httpUtils.postJson(this.url, new RequestBody("auth", this.session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (OneOSAuthStatusAPI.this.onListener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("result")) {
                            JSONObject authObject = jsonObject.getJSONObject("data");
                            int auth = authObject.getInt("auth");
                            OneOSAuthStatusAPI.this.onListener.onSuccess(OneOSAuthStatusAPI.this.url, auth);
                        } else {
                            JSONObject errorObject = jsonObject.getJSONObject("error");
                            int code = errorObject.getInt("code");
                            String msg = errorObject.getString("msg");
                            OneOSAuthStatusAPI.this.onListener.onFailure(OneOSAuthStatusAPI.this.url, code, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Any missing key or non-JSON body is reported as ERR_JSON_EXCEPTION, with
                        // a localized message taken from the inherited context.
                        OneOSAuthStatusAPI.this.onListener.onFailure(OneOSAuthStatusAPI.this.url, HttpErrorNo.ERR_JSON_EXCEPTION, OneOSAuthStatusAPI.this.context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable e, int errorNo, String strMsg) {
                if (OneOSAuthStatusAPI.this.onListener != null) {
                    OneOSAuthStatusAPI.this.onListener.onFailure(OneOSAuthStatusAPI.this.url, errorNo, strMsg);
                }
            }
        });
    }

    // Only a successful response whose auth value is not 1 yields false.
    public boolean getAuthSync() {
        // postSync returns the reply body directly, so this call waits on the calling thread
        // instead of using a callback. It belongs off Android's main thread.
        this.url = genOneOSAPIUrl("/oneapi/v1/app/download");
        HashMap<String, Object> params = new HashMap<>();
        String result = this.httpUtils.postSync(this.url, new RequestBody("auth", this.session, params));
        Log.d("OneOSAuthStatusAPI", "getAuthSync: result is " + result);
        // Because success starts at true, a non-JSON reply, a missing key or a "result" of false
        // all return true. For example, data.auth 0 returns false and data.auth 1 returns true.
        boolean success = true;
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.getBoolean("result")) {
                JSONObject authObject = jsonObject.getJSONObject("data");
                int auth = authObject.getInt("auth");
                if (auth != 1) {
                    success = false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }
}
