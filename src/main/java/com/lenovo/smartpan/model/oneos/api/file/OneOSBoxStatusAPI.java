/*
 * Asks the device for the safebox status through a "status" command in a "safebox" request body,
 * and returns the status string from the reply's data object. A false result is turned into the
 * server's error code and message, and a malformed reply into ERR_JSON_EXCEPTION. Transport
 * failures are logged and then passed to the listener.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSBoxStatusAPI extends OneOSBaseAPI {
    private static final String TAG = "OneOSBoxStatusAPI";
    private OnBoxStatusListener mListener;

    public OneOSBoxStatusAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setListener(OnBoxStatusListener listener) {
        this.mListener = listener;
    }

    /**
     * Uses the unversioned /oneapi/file endpoint, not /oneapi/v1/file.
     */
    public void getStatus() {
        url = genOneOSAPIUrl("/oneapi/file");
        Map<String, Object> reqbody = new HashMap<String, Object>();
        reqbody.put("cmd", "status");

        httpUtils.postJson(url, new RequestBody("safebox", session, reqbody),
                new OnHttpListener<String>() {
                    @Override
                    public void onSuccess(String o) {
                        if (mListener != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(o);
                                if (jsonObject.getBoolean("result")) {
                                    // Only data.status is extracted and passed on as a raw string;
                                    // other fields in data are ignored, and a missing data or
                                    // status key falls into the JSON error branch.
                                    String data = jsonObject.getJSONObject("data").getString("status");
                                    mListener.onSuccess(url, data);
                                } else {
                                    jsonObject = jsonObject.getJSONObject("error");
                                    int errorNo = jsonObject.getInt("code");
                                    String errorMsg = jsonObject.getString("msg");
                                    mListener.onFailure(url, errorNo, errorMsg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                                        context.getResources().getString(R.string.error_json_exception));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        // Logs before the listener check, so transport failures are recorded even
                        // when no listener is set.
                        Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                        if (mListener != null) {
                            mListener.onFailure(url, errorNo, strMsg);
                        }
                    }
                });

        // Called after the request has been handed off, which matches the other APIs in this
        // package.
        if (mListener != null) {
            mListener.onStart(url);
        }
    }

    public interface OnBoxStatusListener {
        void onStart(String url);

        void onSuccess(String url, String data);

        void onFailure(String url, int errorNo, String strMsg);
    }


}
