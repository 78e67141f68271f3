/*
 * Creates one folder in the Tianyi cloud under a given parent and reports the outcome to an
 * OnCreateListener. The access token, parent id and folder name are fixed at construction. create
 * posts them as a form through the inherited httpUtils. An answer without a non-zero errno counts
 * as success. Any other errno goes to onFailure with the server's message, and transport errors
 * pass through unchanged.
 */
package com.lenovo.smartpan.model.serverapi.tianyi;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneServerAPIs;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.serverapi.OneServerBaseAPI;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates a folder in the Tianyi cloud:
 * POST (form) https://api.cloud.189.cn/app/open/api/createFolder with accessToken,
 * parentFolderId (-9999 = the root) and folderName. Answer {"id", "name"} of the new folder;
 * {"errno" (non-zero), "errmsg"} goes to onFailure.
 */
public class ServerTYCreateDirAPI extends OneServerBaseAPI {
    private static final String TAG = "ServerTYCreateDirAPI";

    private String accessToken;
    /**
     * Sent as decimal text, e.g. the root id -9999 becomes "-9999".
     */
    private long parentId;
    private String name;
    private OnCreateListener onListener;

    public ServerTYCreateDirAPI(String accessToken, long parentId, String name) {
        this.accessToken = accessToken;
        this.parentId = parentId;
        this.name = name;
    }

    public void setOnListener(OnCreateListener onListener) {
        this.onListener = onListener;
    }

    public void create() {
        url = OneServerAPIs.ONE_TIANYI_API_URL + "/createFolder";
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", accessToken);
        params.put("parentFolderId", String.valueOf(parentId));
        params.put("folderName", name);
        if (onListener != null) {
            onListener.onStart(url);
        }
        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (onListener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // An answer with no errno key is read as 0, meaning success. The new folder's
                    // id and name are not read, so onSuccess gets only the url.
                    int errno = json.optInt("errno", 0);
                    if (errno == 0) {
                        onListener.onSuccess(url);
                    } else {
                        // If errmsg is missing, the listener receives an empty string.
                        onListener.onFailure(url, errno, json.optString("errmsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reached when the body is not a JSON object; the code reported is
                    // ERR_JSON_EXCEPTION.
                    onListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                            MyApplication.getAppContext().getResources().getString(R.string.error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (onListener != null) {
                    onListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    public interface OnCreateListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
