/*
 * Starts or queries a disk test with a disktest request to /oneapi/sys and reports the device's
 * answer to an OnDiskListener. check stores the URL in the inherited url field, posts the cmd
 * string, then fires onStart. A successful reply maps to one of three shapes. A finished test
 * gives host0, host1 and time; a running test gives empty strings and 0; a reply with no running
 * field gets the same values as a running test. Server rejections pass their code and message
 * through, and unparsable replies become ERR_JSON_EXCEPTION.
 */
package com.lenovo.smartpan.model.oneos.api.system;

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

public class OneOSDiskCheckAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSDiskCheckAPI.class.getSimpleName();
    private OnDiskListener listener;

    public interface OnDiskListener {
        void onStart(String oneOSAPIUrl);

        void onSuccess(String oneOSAPIUrl, boolean onStat, String host0, String host1, int time);

        void onFailure(String oneOSAPIUrl, int error_no, String error_msg);
    }

    public void setListener(OnDiskListener listener) {
        this.listener = listener;
    }
    
    public OneOSDiskCheckAPI(LoginSession session) {
        super(session);
    }

    /**
     * cmd is sent unchanged as the "cmd" value.
     */
    public void check(String cmd) {
        url = genOneOSAPIUrl("/oneapi/sys");
        Map<String, Object> data = new HashMap<>();
        data.put("cmd", cmd);
        httpUtils.postJson(url, new RequestBody("disktest", session, data), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    try {
                        JSONObject response = new JSONObject(result);
                        boolean isSuccess = response.getBoolean("result");
                        if (isSuccess) {
                            JSONObject dataObj = response.getJSONObject("data");
                            // A data object without a running field is treated as a running test,
                            // giving onSuccess(url, true, "", "", 0).
                            if (dataObj.has("running")) {
                                boolean onStat = dataObj.getBoolean("running");
                                // Results are read only when running is false. For example,
                                // {"running":false,"host0":a,"host1":b,"time":42} gives
                                // onSuccess(url, false, a, b, 42).
                                if (!onStat) {
                                    String host0 = dataObj.getString("host0");
                                    String host1 = dataObj.getString("host1");
                                    // If a finished reply lacks host0, host1 or time, it throws
                                    // and is reported as ERR_JSON_EXCEPTION, not as a partial
                                    // success.
                                    int time = dataObj.getInt("time");
                                    listener.onSuccess(url, onStat, host0, host1, time);
                                } else {
                                    // Placeholder values keep the same listener signature while
                                    // the test is still running.
                                    listener.onSuccess(url, onStat, "", "", 0);
                                }
                            } else {
                                listener.onSuccess(url, true, "", "", 0);
                            }
                        } else {
                            JSONObject error = response.getJSONObject("error");
                            int error_no = error.getInt("code");
                            String error_msg = error.getString("msg");
                            listener.onFailure(url, error_no, error_msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,  context.getResources().getString(R.string.error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errno, String errmsg) {
                // Transport failures are logged, then forwarded unchanged.
                Log.e(TAG, "Response Data: ErrorNo=" + errno + " ; ErrorMsg=" + errmsg);
                if (listener != null) {
                    listener.onFailure(url, errno, errmsg);
                }
            }
        });
        if (listener != null) listener.onStart(url);
    }

}
