// Wire: POST <device>/oneapi/v1/file/task {"method":"task","session":S,"params":{"cmd":"list","all":true}} -> data [tasks of every user, as OneOSTaskListAPI: {...,"state":int 0 waiting,1 running,...}].
package com.lenovo.smartpan.model.oneos.api.taskmanage;

import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks whether any user of the device has a task still waiting or running (state 0 or 1), e.g.
 * before the disks are put to sleep. Same task list call as OneOSTaskListAPI, for all users.
 */
public class OneOSAllUsersTaskListAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSAllUsersTaskListAPI.class.getSimpleName();
    /**
     * When no listener is set, list() still sends the request but its answer is never parsed and
     * nothing is reported.
     */
    private OnAllUsersTaskLisListener listener;

    public interface OnAllUsersTaskLisListener {
        void onStart(String url);

        void onSuccess(String url, boolean hasTrans);

        void onFailure(String url, int errorNo, String errorMsg);
    }

    public OneOSAllUsersTaskListAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnAllUsersTaskLisListener(OnAllUsersTaskLisListener listener) {
        this.listener = listener;
    }

    public void list() {
        url = genOneOSAPIUrl(OneOSAPIs.FILE_TASK_API);
        // Each call overwrites the shared url field, so this final copy keeps every callback of
        // this call reporting the url it actually posted to.
        final String requestUrl = url;
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "list");
        params.put("all", true);
        httpUtils.postJson(requestUrl, new RequestBody("task", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                // Returns before parsing, so a reply with no listener never reaches the JSON error
                // handling below.
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        boolean hasTrans = false;
                        // A missing or non-array "data" is not an error; it leaves hasTrans false
                        // and reports success.
                        JSONArray tasks = json.optJSONArray("data");
                        if (tasks != null) {
                            // The loop stops at the first task found waiting or running. For
                            // states [2, 1, 0], i=0 gives false, i=1 gives true, and the loop ends
                            // without reading i=2.
                            for (int i = 0; i < tasks.length() && !hasTrans; i++) {
                                JSONObject task = tasks.optJSONObject(i);
                                if (task != null) {
                                    // Entries that are not objects are skipped. A task without
                                    // "state" reads as -1, so it never counts as a transfer.
                                    int state = task.optInt("state", -1);
                                    hasTrans = state == 0 || state == 1;
                                }
                            }
                        }
                        listener.onSuccess(requestUrl, hasTrans);
                    } else {
                        // If a false result has no "error" object or it lacks "code" or "msg", the
                        // JSONException lands in the catch below.
                        JSONObject error = json.getJSONObject("error");
                        listener.onFailure(requestUrl, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    // Any malformed reply, including one without a "result" key, is reported as
                    // ERR_JSON_EXCEPTION with the localized message.
                    e.printStackTrace();
                    listener.onFailure(requestUrl, HttpErrorNo.ERR_JSON_EXCEPTION, getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Transport-level failures are logged and then passed on with the error number
                // from httpUtils unchanged.
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if (listener != null) {
                    listener.onFailure(requestUrl, errorNo, strMsg);
                }
            }
        });
        // onStart is called only after the request has been handed to postJson.
        if (listener != null) listener.onStart(requestUrl);
    }
}
