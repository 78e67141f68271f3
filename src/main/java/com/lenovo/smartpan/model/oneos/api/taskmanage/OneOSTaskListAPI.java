/*
 * Reads the device's task list in two modes that share one request path. list and getCount both
 * call request, which posts the "list" command with the given type. The reply's data array is
 * decoded with Gson into OtherTransferElement objects. The count passed to onSuccess is either the
 * number of tasks or the number that are waiting or running. Set the single listener before
 * calling, since it is read only when the reply or failure arrives, and every callback carries the
 * url of the request that produced it.
 */
package com.lenovo.smartpan.model.oneos.api.taskmanage;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.transfer.OtherTransferElement;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the device's copy/move task list: POST /oneapi/v1/file/task, method "task", cmd "list"
 * with the list type the screen asks for (the transfer screen and the badges use 2, the safe box
 * screen 1). The reply's data is the array of tasks (OtherTransferElement objects).
 */
public class OneOSTaskListAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSTaskListAPI.class.getSimpleName();

    /**
     * One listener for all requests of this instance; it may stay null, and then replies are
     * dropped unparsed and onStart is not fired.
     */
    private OnTaskLisListener listener;

    public OneOSTaskListAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnTaskLisListener(OnTaskLisListener listener) {
        this.listener = listener;
    }

    /**
     * Lists the tasks; onSuccess gets the number of tasks and the tasks.
     */
    public void list(int type) {
        request(type, false);
    }

    /**
     * Counts the running tasks (state 0 waiting or 1 running), e.g. for a badge; onSuccess gets
     * that count and all tasks.
     */
    public void getCount(int type) {
        request(type, true);
    }

    /**
     * countRunning is the only difference between list and getCount. The url goes into the
     * inherited url field but is also captured in requestUrl, so each callback reports the url
     * this request actually used even if url is reassigned later.
     */
    private void request(int type, final boolean countRunning) {
        url = genOneOSAPIUrl(OneOSAPIs.FILE_TASK_API);
        final String requestUrl = url;
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "list");
        // The type number is sent as given and not checked here.
        params.put("type", type);
        httpUtils.postJson(requestUrl, new RequestBody("task", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                // Without a listener the body is not parsed at all.
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // A reply lacking "result" makes getBoolean throw, which ends in the
                    // JSON-error branch below rather than in onSuccess.
                    if (json.getBoolean("result")) {
                        // tasks is never null: it stays empty when data is missing, is not an
                        // array, or decodes to null, and onSuccess then gets count 0.
                        List<OtherTransferElement> tasks = new ArrayList<>();
                        JSONArray data = json.optJSONArray("data");
                        if (data != null) {
                            // The anonymous TypeToken subclass keeps the generic element type, so
                            // Gson builds OtherTransferElement objects rather than plain maps.
                            Type listType = new TypeToken<List<OtherTransferElement>>() {
                            }.getType();
                            List<OtherTransferElement> decoded = GsonUtils.decodeJSON(data.toString(), listType);
                            if (decoded != null) {
                                tasks.addAll(decoded);
                            }
                        }
                        int count = tasks.size();
                        // With task states [0, 1, 2], list reports 3 and getCount reports 2,
                        // because only 0 and 1 are counted; null entries are skipped and never
                        // counted.
                        if (countRunning) {
                            count = 0;
                            for (OtherTransferElement task : tasks) {
                                if (task != null && (task.getState() == 0 || task.getState() == 1)) {
                                    count++;
                                }
                            }
                        }
                        listener.onSuccess(requestUrl, count, tasks);
                    } else {
                        // A failed reply must carry error.code and error.msg; if either is absent
                        // a JSONException is thrown and ERR_JSON_EXCEPTION is reported instead.
                        JSONObject error = json.getJSONObject("error");
                        listener.onFailure(requestUrl, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(requestUrl, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Transport failures are logged and passed on with the http layer's own code and
                // message.
                Log.e(TAG, "Response Data: ErrorNo=" + errorNo + " ; ErrorMsg=" + strMsg);
                if (listener != null) {
                    listener.onFailure(requestUrl, errorNo, strMsg);
                }
            }
        });
        // onStart is fired only after the request has been handed to httpUtils.
        if (listener != null) {
            listener.onStart(requestUrl);
        }
    }

    public interface OnTaskLisListener {
        void onStart(String url);

        void onSuccess(String url, int count, List<OtherTransferElement> tasks);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
