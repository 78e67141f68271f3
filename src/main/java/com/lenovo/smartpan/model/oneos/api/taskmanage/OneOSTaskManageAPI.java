/*
 * Sends one cancel or delete command for a list of device task ids and reports the outcome through
 * a single listener. delete builds the request from the action and the ids and posts it. It then
 * fires onStart and, when the reply or failure arrives, onSuccess or onFailure with the url of
 * that request.
 */
package com.lenovo.smartpan.model.oneos.api.taskmanage;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cancels running device copy/move tasks or deletes finished ones from the task list:
 * POST /oneapi/v1/file/task, method "task", cmd "cancel" or "delete", pid = the task ids.
 */
public class OneOSTaskManageAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSTaskManageAPI.class.getSimpleName();

    private OnDeleteTaskLisListener listener;

    public OneOSTaskManageAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnDeleteTaskLisListener(OnDeleteTaskLisListener listener) {
        this.listener = listener;
    }

    /**
     * @param pids   ids of the tasks
     * @param action "cancel" (stop running tasks) or "delete" (drop finished ones)
     */
    public void delete(List<String> pids, String action) {
        // The action string is sent unchanged as cmd and is not checked against "cancel" or
        // "delete".
        url = genOneOSAPIUrl(OneOSAPIs.FILE_TASK_API);
        final String requestUrl = url;
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", action);
        // The ids are copied, so later changes to the caller's list do not alter this request;
        // null sends an empty pid array.
        params.put("pid", pids == null ? new ArrayList<String>() : new ArrayList<>(pids));
        httpUtils.postJson(requestUrl, new RequestBody("task", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                // With no listener set, the reply is ignored.
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // Success carries no data; the caller must reload the task list to see the
                    // change.
                    if (json.getBoolean("result")) {
                        listener.onSuccess(requestUrl);
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        // A missing error.code or error.msg throws and is reported as
                        // ERR_JSON_EXCEPTION.
                        listener.onFailure(requestUrl, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(requestUrl, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Transport errors keep the http layer's code and message.
                Log.e(TAG, "Response Data: ErrorNo=" + errorNo + " ; ErrorMsg=" + strMsg);
                if (listener != null) {
                    listener.onFailure(requestUrl, errorNo, strMsg);
                }
            }
        });
        // onStart follows the hand-off to httpUtils, not the server's answer.
        if (listener != null) {
            listener.onStart(requestUrl);
        }
    }

    public interface OnDeleteTaskLisListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
