/*
 * Posts the "auth" action to /oneapi/v1/app/download with params holding cmd "conf" and,
 * optionally, a mode, and reports the mode string found in the reply. A reply whose "result" is
 * true passes data.mode to onSuccess. Otherwise the "error" object's code and msg go to onFailure.
 * Malformed replies become ERR_JSON_EXCEPTION. All listener calls are skipped while no
 * OnAuthConfListener is set.
 */
package com.lenovo.smartpan.model.oneos.api.download;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.utils.EmptyUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSAuthConfAPI extends OneOSBaseAPI {
    private OnAuthConfListener onListener;

    public interface OnAuthConfListener {
        void onFailure(String url, int errorNo, String errorMsg);

        void onStart(String url);

        void onSuccess(String url, String mode);
    }

    public OneOSAuthConfAPI(LoginSession session) {
        super(session);
    }

    public void setOnListener(OnAuthConfListener onListener) {
        this.onListener = onListener;
    }

    /**
     * onStart fires before the request is posted. When EmptyUtils reports authMode as empty, the
     * mode key is left out, so the request carries only cmd "conf".
     */
    public void conf(String authMode) {
        this.url = genOneOSAPIUrl("/oneapi/v1/app/download");
        OnAuthConfListener onAuthConfListener = this.onListener;
        if (onAuthConfListener != null) {
            onAuthConfListener.onStart(this.url);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "conf");
        if (!EmptyUtils.isEmpty(authMode)) {
            params.put("mode", authMode);
        }
        this.httpUtils.postJson(this.url, new RequestBody("auth", this.session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (OneOSAuthConfAPI.this.onListener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // For example, {"result":true,"data":{"mode":"x"}} gives onSuccess(url,
                        // "x"). A missing "data" or "mode" key throws JSONException and ends in
                        // the catch below.
                        if (jsonObject.getBoolean("result")) {
                            JSONObject authObject = jsonObject.getJSONObject("data");
                            String mode = authObject.getString("mode");
                            OneOSAuthConfAPI.this.onListener.onSuccess(OneOSAuthConfAPI.this.url, mode);
                        } else {
                            JSONObject errorObject = jsonObject.getJSONObject("error");
                            int code = errorObject.getInt("code");
                            String msg = errorObject.getString("msg");
                            OneOSAuthConfAPI.this.onListener.onFailure(OneOSAuthConfAPI.this.url, code, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The message is resolved through the inherited context, using the
                        // request_error_json_exception string.
                        OneOSAuthConfAPI.this.onListener.onFailure(OneOSAuthConfAPI.this.url, HttpErrorNo.ERR_JSON_EXCEPTION, OneOSAuthConfAPI.this.context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable e, int errorNo, String strMsg) {
                if (OneOSAuthConfAPI.this.onListener != null) {
                    OneOSAuthConfAPI.this.onListener.onFailure(OneOSAuthConfAPI.this.url, errorNo, strMsg);
                }
            }
        });
    }
}
