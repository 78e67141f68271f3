/*
 * Adds an entry to the device's gallery or removes one by posting to /oneapi/v1/file under the
 * typedir tag. add and remove each build their own command map and pass it to request. request
 * sends the map and turns the reply's result flag into a call on the listener. Both methods write
 * the inherited url field, which the callbacks read again when they report back.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.utils.EmptyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneOS相册管理接口，添加或移除相册条目
 */
public class OneOSMangeGalleryAPI extends OneOSBaseAPI {
    private final static String TAG = OneOSMangeGalleryAPI.class.getSimpleName();

    /**
     * Optional; with no listener set, replies are ignored.
     */
    private OnRequestListener listener;

    public OneOSMangeGalleryAPI(LoginSession session) {
        super(session);
    }

    public void setOnRequestListener(OnRequestListener listener){
        this.listener = listener;
    }

    /**
     * Only the first element of listfid is sent as fid; a null or empty list omits fid entirely.
     */
    public void add(ArrayList listfid, String ftype, String title, String source){
        url = genOneOSAPIUrl("/oneapi/v1/file");

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("cmd", "add");
        if (!EmptyUtils.isEmpty(listfid)) {
            data.put("fid", listfid.get(0));
        }
        data.put("ftype", ftype);
        data.put("title", title);
        data.put("source", source);
        // The client field is always "android".
        data.put("client", "android");
        request(data);
    }

    public void remove(String id, int fid, String ftype){
        url = genOneOSAPIUrl("/oneapi/v1/file");

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("cmd", "remove");
        // An empty id selects by fid and ftype; otherwise only id is sent. Example: id "12" sends
        // just id, while an empty id with fid 5 sends fid 5 and the ftype.
        if (EmptyUtils.isEmpty(id)) {
            data.put("fid", fid);
            data.put("ftype", ftype);
        } else {
            data.put("id", id);
        }
        request(data);
    }

    /**
     * Posts the prepared command; the reply's success case carries no data, only the result flag.
     */
    private void request(Map<String, Object> data){
        httpUtils.postJson(url, new RequestBody("typedir", session, data), new OnHttpListener<String>() {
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
                            listener.onSuccess(url);
                        } else {
                            JSONObject errorObject = jsonObject.getJSONObject("error");
                            int errorNo = errorObject.getInt("code");
                            String strMsg = errorObject.getString("msg");
                            listener.onFailure(url, errorNo, strMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that cannot be parsed is reported as ERR_JSON_EXCEPTION with a
                        // localized message.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }

                }
            }
        });
        // onStart is called only after postJson returns, so it follows submission of the request.
        if (listener != null) {
            listener.onStart(url);
        }
    }

    public interface OnRequestListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
