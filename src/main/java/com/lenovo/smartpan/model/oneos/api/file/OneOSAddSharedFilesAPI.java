/*
 * Creates a share of one or more paths for a list of recipient users on the device. add posts a
 * "new" command inside a "share" request body and forces overwrite. The reply's result flag
 * decides whether the listener gets onSuccess or the server's error code and message. Malformed
 * JSON becomes ERR_JSON_EXCEPTION, and onStart is reported after the request is queued.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSAddSharedFilesAPI extends OneOSBaseAPI {
    private static final String TAG = "OneOSAddSharedFilesAPI";
    private OnAddSharedFilesListener mListener;

    public OneOSAddSharedFilesAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setListener(OnAddSharedFilesListener listener) {
        this.mListener = listener;
    }

    /**
     * paths and toUsers are raw lists placed into the body as they are; ctime and title go along
     * unchanged.
     */
    public void add(ArrayList paths, ArrayList toUsers, long ctime, String title) {
        url = genOneOSAPIUrl("/oneapi/v1/file");
        Map<String, Object> requestBodyData = new HashMap<String, Object>();
        requestBodyData.put("cmd", "new");
        // The key is spelled pathes; the body is sent with that exact key.
        requestBodyData.put("pathes", paths);
        requestBodyData.put("ctime", ctime);
        requestBodyData.put("touser", toUsers);
        requestBodyData.put("title", title);
        // Always true, so every share request asks the server to overwrite; there is no parameter
        // to turn it off.
        boolean forceOverWrite = true;
        requestBodyData.put("force", forceOverWrite);
        httpUtils.postJson(url, new RequestBody("share", session, requestBodyData),
                new OnHttpListener<String>() {
                    @Override
                    public void onSuccess(String o) {
                        if (mListener != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(o);
                                // Success carries no payload, only the endpoint; a reply missing
                                // result throws and ends up in the JSON error branch.
                                if (jsonObject.getBoolean("result")) {
                                    mListener.onSuccess(url);
                                } else {
                                    jsonObject = jsonObject.getJSONObject("error");
                                    int errorNo = jsonObject.getInt("code");
                                    String errorMsg = jsonObject.getString("msg");
                                    mListener.onFailure(url, errorNo, errorMsg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Uses the error_json_exception string resource, unlike the
                                // request_error_json_exception used by the other file APIs here.
                                mListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                                        context.getResources().getString(R.string.error_json_exception));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        if (mListener != null) {
                            mListener.onFailure(url, errorNo, strMsg);
                        }
                    }
                });

        // onStart is sent after postJson returns, so it marks the request as queued, not as about
        // to start.
        if (this.mListener != null) {
            this.mListener.onStart(url);
        }
    }

    public interface OnAddSharedFilesListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String strMsg);
    }


}
