/*
 * Requests pages of SmartFile entries from the smartkit endpoint under the "addr" tag. It can
 * fetch the whole list (cmd "list") or only the entries inside a rectangle set by setAddr (cmd
 * "bounds"). Both request methods build the same URL, call the listener's onStart and then post.
 * The shared onHttpListener turns the reply into either onSuccess with paging counts or onFailure.
 * The URL of the latest call is kept in a field and passed back in every callback. setAddr must
 * run before listFile, because the corner fields start at 0.0 and are sent as they stand.
 */
package com.lenovo.smartpan.model.oneos.api.smartkit;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.SmartFile;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneOSListAddrAPI extends OneOSBaseAPI{
    private static final String TAG = "OneOSListAddrAPI";
    private OnListAddrListener onListStarListener;
    /**
     * Sent as "num" by both list and listFile, and no method changes it, so every request asks
     * with 1000.
     */
    private int num = 1000;
    private String url;
    private double swLng;
    private double swLat;
    private double neLng;
    private double neLat;
    /**
     * Shared by both request methods. If no listener is set, a reply is neither parsed nor
     * reported.
     */
    private OnHttpListener onHttpListener = new OnHttpListener<String>() {
        @Override
        public void onSuccess(String json) {
            if (onListStarListener != null) {
                try {
                    JSONObject obj = new JSONObject(json);
                    // A reply whose result is false must carry an error object with msg and code.
                    // If it lacks one, getJSONObject throws and the caller gets ERR_JSON_EXCEPTION
                    // instead.
                    if (obj.getBoolean("result")) {
                        JSONObject data = obj.getJSONObject("data");
                        int total = data.getInt("total");
                        int pages = data.getInt("pages");
                        int page = data.getInt("page");
                        // The anonymous TypeToken subclass keeps the generic ArrayList<SmartFile>
                        // type, which a plain class literal would lose to erasure, so Gson can
                        // build SmartFile elements.
                        Type type = new TypeToken<ArrayList<SmartFile>>() {
                        }.getType();
                        ArrayList<SmartFile> list = (ArrayList<SmartFile>) GsonUtils.decodeJSON(data.getString("list"), type);
                        // The counts are passed through unchecked, in the interface order total,
                        // page, pages, after the url.
                        onListStarListener.onSuccess(url, total,page,pages,list);
                    } else {
                        String msg = obj.getJSONObject("error").getString("msg");
                        int code = obj.getJSONObject("error").getInt("code");
                        onListStarListener.onFailure(url, code, msg);
                    }
                } catch (JSONException e) {
                    // A missing key or wrong type anywhere above lands here, including inside the
                    // data block, so a partial reply never reaches onSuccess.
                    onListStarListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                            context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            if (onListStarListener != null) {
                onListStarListener.onFailure(url, errorNo, strMsg);
            }
        }
    };

    public OneOSListAddrAPI(LoginSession session) {
        super(session);
    }

    public void setOnListListener(OnListAddrListener listStarListener) {
        this.onListStarListener = listStarListener;
    }

    /**
     * Stores the south-west and north-east corners, which only listFile uses. The values are kept
     * as given, with no check of order or range.
     */
    public void setAddr(double swLng,double swLat,double neLng,double neLat) {
        this.swLng = swLng;
        this.swLat = swLat;
        this.neLng = neLng;
        this.neLat = neLat;
    }

    public void list(int page) {
        // Sends no coordinates, so any corners set by setAddr have no effect here. onStart fires
        // before the post, and so before any reply.
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("num", num);
        params.put("cmd", "list");
        if (onListStarListener != null) {
            onListStarListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("addr", session, params), onHttpListener);
    }

    public void listFile(int page) {
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("num", num);
        // The corner fields go out exactly as stored. For example, after setAddr(116.0, 39.0,
        // 117.0, 40.0) the body holds sw_lng 116.0, sw_lat 39.0, ne_lng 117.0 and ne_lat 40.0.
        params.put("cmd", "bounds");
        params.put("sw_lng",swLng);
        params.put("sw_lat",swLat);
        params.put("ne_lng",neLng);
        params.put("ne_lat",neLat);
        if (onListStarListener != null) {
            onListStarListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("addr", session, params), onHttpListener);
    }

    public interface OnListAddrListener {
        void onStart(String url);

        void onSuccess(String url,int total ,int page ,int pages,ArrayList<SmartFile> mSmartList);

        void onFailure(String url,int errorNo, String strMsg);
    }
}
