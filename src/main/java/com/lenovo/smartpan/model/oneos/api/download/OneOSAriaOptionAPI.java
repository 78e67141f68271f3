/*
 * Sends one AriaCmd as a JSON body through postJsonAria to the URL built from the command's end
 * URL, and reports the outcome to an optional OnTaskListener. The URL is stored in the inherited
 * url field, and every callback hands it back so the caller can match the report to its request.
 * The reply body is only logged and never parsed, so whatever httpUtils passes to onSuccess counts
 * as success.
 */
package com.lenovo.smartpan.model.oneos.api.download;

import android.util.Log;

import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.aria.AriaCmd;

import java.io.IOException;

import org.json.JSONException;

public class OneOSAriaOptionAPI extends OneOSBaseAPI {
    private static final String TAG = "OneOSAriaOptionAPI";
    private OnTaskListener listener;

    public interface OnTaskListener {
        void onFailure(String url, int errorNo, String errorMsg);

        void onStart(String url);

        void onSuccess(String url);
    }

    public OneOSAriaOptionAPI(LoginSession session) {
        super(session);
    }

    public void setOnListener(OnTaskListener listener) {
        this.listener = listener;
    }

    /**
     * A JSONException or IOException from toJsonParam or postJsonAria is only printed. No
     * onFailure is raised for it, and onStart is still reported afterwards.
     */
    public void setAriaTaskOption(AriaCmd cmd) {
        this.url = genOneOSAPIUrl(cmd.getEndUrl());
        try {
            this.httpUtils.postJsonAria(this.url, cmd.toJsonParam(), new OnHttpListener<String>() {
                @Override
                public void onSuccess(String data) {
                    String tag = OneOSAriaOptionAPI.TAG;
                    Log.d(tag, "onSuccess: result is " + data);
                    if (OneOSAriaOptionAPI.this.listener != null) {
                        OneOSAriaOptionAPI.this.listener.onSuccess(OneOSAriaOptionAPI.this.url);
                    }
                }

                @Override
                public void onFailure(Throwable e, int errorNo, String strMsg) {
                    String tag = OneOSAriaOptionAPI.TAG;
                    Log.e(tag, "Response Data: " + errorNo + " : " + strMsg);
                    if (OneOSAriaOptionAPI.this.listener != null) {
                        OneOSAriaOptionAPI.this.listener.onFailure(OneOSAriaOptionAPI.this.url, errorNo, strMsg);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        // onStart is reported only after postJsonAria returns, not before the request goes out. It
        // also fires when building or posting the request threw.
        OnTaskListener onTaskListener = this.listener;
        if (onTaskListener != null) {
            onTaskListener.onStart(this.url);
        }
    }
}
