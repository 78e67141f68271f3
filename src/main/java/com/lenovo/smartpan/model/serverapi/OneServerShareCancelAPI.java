/*
 * Deletes one or more shares on the server, named by their codes, and reports the result through
 * OnRequestListener. delete() records the endpoint, signals onStart and builds a map with the
 * token and, when keys are given, a "code" JSON array. It posts the map as an object body, and the
 * reply's "result" flag picks onSuccess or onFailure.
 */
package com.lenovo.smartpan.model.serverapi;

import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.GsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneServerShareCancelAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerShareCancelAPI";
    private String token;

    public OneServerShareCancelAPI(String token) {
        this.token = token;
    }

    private String url;

    private OnRequestListener onRequestListener;

    public void setRequestListener(OnRequestListener onRequestListener) {
        this.onRequestListener = onRequestListener;
    }

    public void delete(List<String> keyList) {
        url = "https://cloud.example/oneserver/api/v2/user/share/delete";
        if (null != onRequestListener) {
            onRequestListener.onStart(url);
        }
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("token", token);

        // With a null or empty key list no "code" entry is sent, so the body carries only the
        // token.
        if(!EmptyUtils.isEmpty(keyList)){
            // The list is serialized with Gson and reparsed into a JSONArray so that postObject
            // receives a nested array rather than a string. If reparsing fails, the "code" entry
            // is left out and the request still goes out.
            String codes = GsonUtils.encodeJSON(keyList);
            try {
                JSONArray array = new JSONArray(codes);
                paramMap.put("code",array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        httpUtils.postObject(url, paramMap, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (null != onRequestListener) {

                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.getBoolean("result")) {
                            onRequestListener.onSuccess(url);
                        } else {

                            String errorMSg = json.getJSONObject("error").getString("msg");
                            int errorCode = json.getJSONObject("error").getInt("code");
                            onRequestListener.onFailure(url, errorCode, errorMSg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed reply, or one missing its error fields, is reported with
                        // code -1 and the parser's message.
                        onRequestListener.onFailure(url, -1, e.getMessage());
                    }

                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (null != onRequestListener) {
                    onRequestListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    public interface OnRequestListener {
        void onStart(String url);

        void onSuccess(String url);


        void onFailure(String url, int errorNo, String strMsg);
    }
}
