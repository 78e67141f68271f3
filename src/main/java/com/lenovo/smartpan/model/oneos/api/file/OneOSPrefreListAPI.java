/*
 * Posts a "typedir" list request to /oneapi/v1/file and passes the reply's data array, still as
 * JSON text, to notifySuccess. notifySuccess decodes that text with decodeDirs into PreferDir
 * entries. The three notify methods are the only route to the listener. They are protected, so a
 * subclass can change how replies are decoded or delivered. notifyStart runs after the post has
 * been handed to httpUtils, and a missing listener only suppresses callbacks, not the request.
 */
package com.lenovo.smartpan.model.oneos.api.file;

// Request: POST /oneapi/v1/file {"method":"typedir","session":S,"params":{"cmd":"list","ftype":"pic"|"video"|"audio"|"doc",["id":ID]}} → data [{id,uid,type,title,path,source,client,desc,create_at,file:OneOSFile}].

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.PreferDir;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the preferred folders ("typedir" entries) of one file type; OneOSMangePrefreAPI adds and
 * removes them. Albums are the same entries: OneOSGalleryListAPI is this request under the album
 * screens' types.
 */
public class OneOSPrefreListAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSPrefreListAPI.class.getSimpleName();

    /**
     * Optional; every notify method checks it for null.
     */
    private OnListListener listener;

    public OneOSPrefreListAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnListener(OnListListener listener) {
        this.listener = listener;
    }

    /**
     * Lists the entries of ftype; a non-empty id asks for that entry only.
     */
    public void list(String id, String ftype) {
        // Empty or null ftype and id are left out entirely, e.g. list(null, "pic") sends
        // {"cmd":"list","ftype":"pic"}.
        url = genOneOSAPIUrl("/oneapi/v1/file");
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "list");
        if (!EmptyUtils.isEmpty(ftype)) {
            params.put("ftype", ftype);
        }
        if (!EmptyUtils.isEmpty(id)) {
            params.put("id", id);
        }
        // Captured as final so the callbacks report this call's url even if a later list call
        // overwrites the url field.
        final String requestUrl = url;
        httpUtils.postJson(requestUrl, new RequestBody("typedir", session, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        // isNull is true for both a missing key and a JSON null, and either
                        // becomes "[]", i.e. an empty list. getString on an array returns its JSON
                        // text.
                        String data = json.isNull("data") ? "[]" : json.getString("data");
                        notifySuccess(requestUrl, data);
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        // A failure reply lacking "code" or "msg" throws JSONException and ends in
                        // the catch below.
                        notifyFailure(requestUrl, error.getInt("code"), error.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Uses the request_error_json_exception text from the context's resources.
                    notifyFailure(requestUrl, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Logged, then forwarded unchanged through notifyFailure.
                Log.e(TAG, "Response Data: ErrorNo=" + errorNo + " ; ErrorMsg=" + strMsg);
                notifyFailure(requestUrl, errorNo, strMsg);
            }
        });
        notifyStart(requestUrl);
    }

    /**
     * Decodes the reply's data array into entries of the given class; a missing array gives an
     * empty list.
     */
    protected static <D extends PreferDir> ArrayList<D> decodeDirs(String data, Type listType) {
        // The cast to ArrayList<D> is unchecked, so listType must describe a list of D. A null
        // decode result becomes an empty list.
        ArrayList<D> dirs = GsonUtils.decodeJSON(data, listType);
        return dirs == null ? new ArrayList<D>() : dirs;
    }

    protected void notifyStart(String url) {
        if (listener != null) {
            listener.onStart(url);
        }
    }

    protected void notifySuccess(String url, String data) {
        if (listener != null) {
            // The type token is built only when a listener exists, so no decoding is done without
            // one.
            Type type = new TypeToken<ArrayList<PreferDir>>() {
            }.getType();
            ArrayList<PreferDir> dirs = decodeDirs(data, type);
            listener.onSuccess(url, dirs);
        }
    }

    protected void notifyFailure(String url, int errorNo, String errorMsg) {
        // Both server errors and local parse errors arrive here.
        if (listener != null) {
            listener.onFailure(url, errorNo, errorMsg);
        }
    }

    public interface OnListListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<PreferDir> list);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
