/*
 * Asks the device for its list of dates with the date command under the operation tag, and hands
 * the decoded strings to an OnListListener. list posts the request and then signals onStart. The
 * reply's result flag is read with org.json, and its data array is decoded with Gson.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneOS相册接口，请求日期列表
 */
public class OneOSOperationDateAPI extends OneOSBaseAPI {
    private static String TAG = OneOSOperationDateAPI.class.getSimpleName();

    /**
     * Optional; with no listener, replies are dropped.
     */
    private OnListListener listener;

    public OneOSOperationDateAPI(LoginSession session) {
        super(session);
    }

    public void setListener(OnListListener listener) {
        this.listener = listener;
    }

    public void list() {
        // Stored in the inherited url field, which the callbacks read when they report.
        url = genOneOSAPIUrl("/oneapi/v1/file");

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("cmd", "date");

        httpUtils.postJson(url, new RequestBody("operation", session, data), new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }

            @Override
            public void onSuccess(final String result) {

                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean resultFlag = jsonObject.getBoolean("result");
                        if (resultFlag) {
                            ArrayList<String> dateList = null;
                            // A successful reply without data delivers null rather than an empty
                            // list.
                            if (jsonObject.has("data")) {
                                Type type = new TypeToken<List<String>>() {
                                }.getType();
                                // The data text is decoded as List<String> and cast to ArrayList
                                // for the listener.
                                dateList = (ArrayList<String>) GsonUtils.decodeJSON(jsonObject.getString("data"), type);
                            }

                            listener.onSuccess(url, dateList);
                        } else {
                            // A false result must carry an error object with code and msg,
                            // otherwise it is reported as a JSON error.
                            JSONObject errorObject = jsonObject.getJSONObject("error");
                            int errorNo = errorObject.getInt("code");
                            String strMsg = errorObject.getString("msg");
                            listener.onFailure(url, errorNo, strMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }

                }
            }
        });
        // onStart fires after the request has been handed to httpUtils.
        if (listener != null) {
            listener.onStart(url);
        }
    }

    /**
     * onSuccess may receive a null dateList when the reply has no data.
     */
    public interface OnListListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<String> dateList);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
