/*
 * Sends a safebox request to /oneapi/file and hands the decoded question list to an
 * OnListListener. Set the listener before calling list: onStart fires before the post is sent, and
 * onSuccess or onFailure fires once the reply arrives. Without a listener the request is still
 * sent, but its reply is dropped unparsed. list stores the request url in the inherited url field,
 * and every callback reports that field.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import android.util.Log;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.QuestionInfo;
import com.lenovo.smartpan.utils.GsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists safe-box security questions: POST /oneapi/file, method "safebox" with
 * <ul>
 * <li>list("listquestions"): {"cmd": "listquestions"} - every question the user may choose;</li>
 * <li>list("forgot"): {"cmd": "forgot", "act": "listquestions"} - the three questions the user
 * chose at setup, to answer when the password is forgotten.</li>
 * </ul>
 * Answer {"result": true, "data": [{"qid", "question"}]} or {"result": false, "error"}.
 */
public class OneOSListQuestionAPI extends OneOSBaseAPI {
    private static final String TAG = "OneOSListQuestionAPI";

    /**
     * May be null; each callback checks it before use.
     */
    private OnListListener listener;

    public OneOSListQuestionAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnListener(OnListListener listener) {
        this.listener = listener;
    }

    /**
     * Any cmd other than "forgot" goes out unchanged as "cmd". "forgot" is expanded to two keys,
     * e.g. list("forgot") sends {"cmd":"forgot","act":"listquestions"}.
     */
    public void list(String cmd) {
        url = genOneOSAPIUrl("/oneapi/file");
        Map<String, Object> params = new HashMap<>();
        if ("forgot".equals(cmd)) {
            params.put("cmd", "forgot");
            params.put("act", "listquestions");
        } else {
            params.put("cmd", cmd);
        }
        if (listener != null) {
            // Fires before postJson, so the caller sees the start before any reply can arrive.
            listener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("safebox", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        Type type = new TypeToken<ArrayList<QuestionInfo>>() {
                        }.getType();
                        // getJSONArray throws JSONException when "data" is missing or not an
                        // array, and the catch below reports that as a JSON error.
                        ArrayList<QuestionInfo> list = GsonUtils.decodeJSON(json.getJSONArray("data").toString(), type);
                        // A null decode result is replaced by an empty list, so the listener never
                        // receives null.
                        listener.onSuccess(url, list == null ? new ArrayList<QuestionInfo>() : list);
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        // The error object must carry both "code" and "msg"; if either is missing,
                        // the catch reports a JSON error instead.
                        listener.onFailure(url, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException | JsonParseException e) {
                    e.printStackTrace();
                    listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, getString(R.string.error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Transport failures are logged and forwarded with their own number and text.
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    public interface OnListListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<QuestionInfo> questions);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
