/*
 * Asks the smartkit endpoint for the image clusters of one file id and turns the reply into
 * SmartPersonalBean objects. list stores the url, fires onStart and posts a get_img_cluster map
 * through httpUtils with the shared onHttpListener. That listener parses the reply and reports to
 * the registered OnListSceneListener. If the listener is set after list, onStart is missed for
 * that call.
 */
package com.lenovo.smartpan.model.oneos.api.smartkit;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.oneos.bean.SmartPersonalBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneOSSmartScenePicTagListAPI extends OneOSBaseAPI{

    private static final String TAG = "OneOSListPersonalAPI";
    /**
     * The same instance is cleared, refilled and passed to onSuccess on every successful reply, so
     * a caller holding it sees its contents replaced by the next one.
     */
    private ArrayList<SmartPersonalBean> mSmartPersonalList = new ArrayList<>();
    private OnListSceneListener onListSceneListener;
    /**
     * Written by list and read by both callbacks, so every report carries the url of the latest
     * call.
     */
    private String url;

    public interface OnListSceneListener {
        void onStart(String url);
        void onSuccess(String url, ArrayList<SmartPersonalBean> dataList);
        void onFailure(String url, int code, String errorMsg);
    }

    public OneOSSmartScenePicTagListAPI(LoginSession session) {
        super(session);
    }

    public void setOnListListener(OnListSceneListener onListSceneListener) {
        this.onListSceneListener = onListSceneListener;
    }

    public void list(int fid) {
        url = genOneOSAPIUrl("/oneapi/v1/smartkit");
        Map<String, Object> map = new HashMap<>();
        map.put("cmd", "get_img_cluster");
        map.put("fid", fid);
        if (onListSceneListener != null) {
            onListSceneListener.onStart(url);
        }
        httpUtils.postJson(url, new RequestBody("thing", session, map), onHttpListener);
    }

    private OnHttpListener onHttpListener = new OnHttpListener<String>() {
        @Override
        public void onSuccess(String result) {
            // With no listener set, the reply is dropped unparsed and the list keeps its old
            // contents.
            if (onListSceneListener != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        JSONArray dataArray = json.getJSONArray("data");
                        // Cleared only after every entry has parsed, so a parse error leaves the
                        // list as it was.
                        ArrayList<SmartPersonalBean> parsedList = new ArrayList<>();
                        // Each entry needs cid, name, mid and desc, and one missing key aborts the
                        // loop. An empty data array still succeeds with an empty list.
                        for (int index = 0; index < dataArray.length(); ++index) {
                            JSONObject dataJson = dataArray.getJSONObject(index);
                            String cid = dataJson.getString("cid");
                            String name = dataJson.getString("name");
                            String mid = dataJson.getString("mid");
                            String desc = dataJson.getString("desc");
                            SmartPersonalBean smartBean = new SmartPersonalBean(mid,cid,name,desc);
                            parsedList.add(smartBean);
                        }
                        mSmartPersonalList.clear();
                        mSmartPersonalList.addAll(parsedList);
                        onListSceneListener.onSuccess(url,mSmartPersonalList);
                    } else {
                        // A reply such as {"result":false,"error":{"code":5,"msg":"denied"}}
                        // becomes onFailure(url, 5, "denied"). A missing error object or key falls
                        // to the catch instead.
                        String errorMsg = json.getJSONObject("error").getString("msg");
                        int errorCode = json.getJSONObject("error").getInt("code");
                        onListSceneListener.onFailure(url, errorCode, errorMsg);
                    }
                } catch (JSONException e) {
                    // Parse problems report ERR_JSON_EXCEPTION with the app's own localized
                    // message instead of a server message.
                    onListSceneListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            if (onListSceneListener != null) {
                // Passes the transport error number and message through unchanged; the Throwable
                // is not forwarded.
                onListSceneListener.onFailure(url, errorNo, strMsg);
            }
        }
    };
}
