/*
 * Submits the user's answers to the safebox security questions and returns the request id the
 * device issues for them. check builds a forgot/checkanswer command from a list of QnaInfo and
 * stores the endpoint; request posts it in a "safebox" body, reads data.reqid on success, and maps
 * errors to the listener. The listener gets onStart after the post is queued.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.QnaInfo;
import com.lenovo.smartpan.utils.GsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneOSCheckQuestionAPI extends OneOSBaseAPI {

    private final static String TAG = "OneOSCheckQuestionAPI";
    private OnRequestListener listener;

    public OneOSCheckQuestionAPI(LoginSession session) {
        super(session);
    }

    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the url field that request() reads, so check must run before request for each call.
     */
    public void check(List<QnaInfo> qnaList) {
        url = genOneOSAPIUrl("/oneapi/file");
        Map<String, Object> requestBodyData = new HashMap<String, Object>();
        requestBodyData.put("cmd", "forgot");
        requestBodyData.put("act", "checkanswer");
        // The list is serialized with Gson and re-parsed into a JSONArray so it nests in the body
        // as a JSON array rather than as a quoted string.
        String qnaStr = GsonUtils.encodeJSON(qnaList);
        try {
            requestBodyData.put("qna", new JSONArray(qnaStr));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(requestBodyData);
    }

    /**
     * Shared sender that posts to whatever url the caller last stored and turns the reply into
     * listener callbacks.
     */
    private void request(Map<String, Object> requestBodyData) {
        httpUtils.postJson(url, new RequestBody("safebox", session, requestBodyData),
                new OnHttpListener<String>() {
                    @Override
                    public void onSuccess(String o) {
                        if (listener != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(o);
                                if (jsonObject.getBoolean("result")) {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    // reqid must be present in data on success; if it is absent,
                                    // the JSON error branch is taken instead of onSuccess.
                                    String reqid = data.getString("reqid");
                                    listener.onSuccess(url, reqid);
                                } else {
                                    jsonObject = jsonObject.getJSONObject("error");
                                    int errorNo = jsonObject.getInt("code");
                                    String errorMsg = jsonObject.getString("msg");
                                    listener.onFailure(url, errorNo, errorMsg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                                        context.getResources().getString(R.string.request_error_json_exception));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        if (listener != null) {
                            listener.onFailure(url, errorNo, strMsg);
                        }
                    }
                });
        // onStart follows postJson, so it fires once the request has been handed off.
        if (this.listener != null) {
            this.listener.onStart(url);
        }
    }


    public interface OnRequestListener {
        void onStart(String url);

        void onSuccess(String url, String reqid);

        void onFailure(String url, int errorNo, String strMsg);
    }

}
