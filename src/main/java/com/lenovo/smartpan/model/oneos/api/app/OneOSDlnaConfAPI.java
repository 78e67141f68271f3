// Wire: POST <device>/oneapi/v1/app/dlna {"method":"conf","session":S,"params":{} | {"path":[dir,...]}} -> data {"default":[dir,...],"append":[dir,...]} (no "path" = read).
package com.lenovo.smartpan.model.oneos.api.app;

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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the folders the device's DLNA server offers, or replaces the added ones: setPath(list)
 * before conf() sends the new list of added folders, conf() alone only reads. onSuccess gets the
 * folders the server always offers and the added ones.
 */
public class OneOSDlnaConfAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSDlnaConfAPI.class.getSimpleName();
    private OnConfListener listener;
    /**
     * Raw list of folders to send. It stays set across calls, so every later conf() on this object
     * sends it again until setPath(null) is called.
     */
    private ArrayList pathList = null;

    public interface OnConfListener {
        void onStart(String url);

        void onSuccess(String url, JSONArray defaultPath, JSONArray appendPath);

        void onFailure(String url, int errorNo, String errorMsg);
    }

    public OneOSDlnaConfAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setListener(OnConfListener listener) {
        this.listener = listener;
    }

    /**
     * The reference is stored as given, so changes the caller makes to the list before conf() go
     * into the request.
     */
    public void setPath(ArrayList pathList) {
        this.pathList = pathList;
    }

    /**
     * Writes when a path list is set and only reads when it is null. Both cases get the same reply
     * shape.
     */
    public void conf() {
        url = genOneOSAPIUrl(OneOSAPIs.DLNA_API);
        final String requestUrl = url;
        Map<String, Object> params = new HashMap<>();
        // Only null means read. An empty, non-null list is still sent as "path" with no entries.
        if (pathList != null) {
            params.put("path", pathList);
        }
        httpUtils.postJson(requestUrl, new RequestBody("conf", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        // Unlike the two arrays, "data" is required: without it getJSONObject
                        // throws and the listener gets the JSON error.
                        JSONObject data = json.getJSONObject("data");
                        JSONArray defaultPath = data.optJSONArray("default");
                        JSONArray appendPath = data.optJSONArray("append");
                        // A missing array is replaced by an empty JSONArray, so the listener never
                        // receives null. Example: data {"default":["/a"]} gives ["/a"] and [].
                        listener.onSuccess(requestUrl, defaultPath == null ? new JSONArray() : defaultPath,
                                appendPath == null ? new JSONArray() : appendPath);
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        listener.onFailure(requestUrl, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Covers a reply that is not JSON, a missing "result" or "data", and an error
                    // object without "code" or "msg".
                    listener.onFailure(requestUrl, HttpErrorNo.ERR_JSON_EXCEPTION, getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if (listener != null) {
                    listener.onFailure(requestUrl, errorNo, strMsg);
                }
            }
        });
        // onStart follows the hand-off of the request, and only when a listener is set.
        if (listener != null) listener.onStart(requestUrl);
    }
}
