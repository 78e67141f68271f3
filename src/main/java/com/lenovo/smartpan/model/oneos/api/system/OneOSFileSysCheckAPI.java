/*
 * Runs or queries a file-system check with an fsck request to /oneapi/sys and reports to an
 * OnFileSysListener. check stores the URL in the inherited url field, posts the cmd string, then
 * fires onStart. When the reply's data holds a status, the listener gets a pass flag and the
 * reported time. When there is no status, the listener gets true and 0. Server rejections pass
 * their code and message through, and unparsable replies become ERR_JSON_EXCEPTION.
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

public class OneOSFileSysCheckAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSFileSysCheckAPI.class.getSimpleName();
    private OnFileSysListener listener;

    public interface OnFileSysListener {
        void onStart(String oneOSAPIUrl);

        void onSuccess(String oneOSAPIUrl, boolean onStat, int time);

        void onFailure(String oneOSAPIUrl, int error_no, String error_msg);
    }

    public void setListener(OnFileSysListener listener) {
        this.listener = listener;
    }
    
    public OneOSFileSysCheckAPI(LoginSession session) {
        super(session);
    }

    /**
     * cmd is sent unchanged as the "cmd" value.
     */
    public void check(String cmd) {
        url = genOneOSAPIUrl("/oneapi/sys");
        Map<String, Object> data = new HashMap<>();
        data.put("cmd", cmd);
        httpUtils.postJson(url, new RequestBody("fsck", session, data), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    try {
                        JSONObject response = new JSONObject(result);
                        boolean isSuccess = response.getBoolean("result");
                        if (isSuccess) {
                            JSONObject dataObj = response.getJSONObject("data");
                            if (dataObj.has("status")) {
                                // Only "pass", in any letter case, gives true; "fail" or any other
                                // status gives false.
                                boolean onStat = dataObj.getString("status").equalsIgnoreCase("pass");
                                // time is required whenever status is present. If it is missing,
                                // the whole reply becomes ERR_JSON_EXCEPTION.
                                int time = dataObj.getInt("time");
                                listener.onSuccess(url, onStat, time);
                            } else {
                                // With no status, the reply is reported as onSuccess(url, true,
                                // 0), the same values as a passing check that took 0.
                                listener.onSuccess(url, true, 0);
                            }
                        } else {
                            JSONObject error = response.getJSONObject("error");
                            int error_no = error.getInt("code");
                            String error_msg = error.getString("msg");
                            listener.onFailure(url, error_no, error_msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.error_json_exception));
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
