/*
 * Triggers the "scan" action of /oneapi/v1/app/download by posting a RequestBody with an empty
 * parameter map, then turns the JSON reply into OnAriaScanListener calls. The reply must carry a
 * boolean "result". When it is true, onSuccess is called. When it is false, the "code" and "msg"
 * of the "error" object go to onFailure. Transport errors pass through unchanged, and a reply that
 * cannot be read becomes ERR_JSON_EXCEPTION with a localized message.
 */
package com.lenovo.smartpan.model.oneos.api.download;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSAriaScanAPI extends OneOSBaseAPI {
    private OnAriaScanListener onListener;

    public interface OnAriaScanListener {
        void onFailure(String url, int errorNo, String errorMsg);

        void onStart(String url);

        void onSuccess(String url);
    }

    public OneOSAriaScanAPI(LoginSession session) {
        super(session);
    }

    public void setOnListener(OnAriaScanListener onListener) {
        this.onListener = onListener;
    }

    /**
     * onStart fires before the request is posted, whereas the aria JSON calls in this package
     * report it afterwards.
     */
    public void scan() {
        this.url = genOneOSAPIUrl("/oneapi/v1/app/download");
        OnAriaScanListener onAriaScanListener = this.onListener;
        if (onAriaScanListener != null) {
            onAriaScanListener.onStart(this.url);
        }
        HashMap<String, Object> params = new HashMap<>();
        this.httpUtils.postJson(this.url, new RequestBody("scan", this.session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (OneOSAriaScanAPI.this.onListener != null) {
                    // For example, a reply of {"result":false,"error":{"code":-1,"msg":"m"}} ends
                    // in onFailure(url, -1, "m"). A missing "result", "error", "code" or "msg" key
                    // throws JSONException and is handled by the catch below.
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("result")) {
                            OneOSAriaScanAPI.this.onListener.onSuccess(OneOSAriaScanAPI.this.url);
                        } else {
                            JSONObject errorObject = jsonObject.getJSONObject("error");
                            int code = errorObject.getInt("code");
                            String msg = errorObject.getString("msg");
                            OneOSAriaScanAPI.this.onListener.onFailure(OneOSAriaScanAPI.this.url, code, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The localized message is resolved through the inherited context. The
                        // errorNo is the same whichever key was missing.
                        OneOSAriaScanAPI.this.onListener.onFailure(OneOSAriaScanAPI.this.url, HttpErrorNo.ERR_JSON_EXCEPTION, OneOSAriaScanAPI.this.context.getResources().getString(R.string.error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable e, int errorNo, String strMsg) {
                if (OneOSAriaScanAPI.this.onListener != null) {
                    OneOSAriaScanAPI.this.onListener.onFailure(OneOSAriaScanAPI.this.url, errorNo, strMsg);
                }
            }
        });
    }
}
