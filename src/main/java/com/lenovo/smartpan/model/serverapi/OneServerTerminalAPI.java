/*
 * Fetches the terminals registered to an account or device and decodes them into TerminalInfo
 * objects for OnTerminalListener. getList() signals onStart and sends a GET with the token and any
 * non-empty sn and uid filters. It logs the reply and, when "result" is true, turns the "data"
 * field into a list with Gson. An error reply, a JSON parse error or a transport failure goes to
 * onFailure.
 */
package com.lenovo.smartpan.model.serverapi;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.serverapi.bean.TerminalInfo;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerTerminalAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerTerminalAPI";
    private String token;
    private String url;
    private String sn;
    private String uid;

    public OneServerTerminalAPI(String token, String sn, String uid) {
        this.token = token;
        this.sn = sn;
        this.uid = uid;
    }

    private OnTerminalListener onTerminalListener;

    public void setOnTerminalListener(OnTerminalListener listener) {
        this.onTerminalListener = listener;
    }

    public void getList() {
        // This is the same base path that the terminal delete request extends with "/delete"; here
        // it is read with a GET.
        url = "https://cloud.example/oneserver/api/v2/user/terminal";
        if (null != onTerminalListener) {
            onTerminalListener.onStart(url);
        }
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("token", token);
        // Null or empty filters are omitted, so with neither sn nor uid the query carries only the
        // token.
        if (!EmptyUtils.isEmpty(sn)) {
            paramMap.put("sn", sn);
        }
        if(!EmptyUtils.isEmpty(uid)){
            paramMap.put("uid", uid);
        }
        httpUtils.get(url, paramMap, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "result = " + result);
                if (null != onTerminalListener) {

                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.getBoolean("result")) {
                            // The anonymous TypeToken subclass keeps the generic element type that
                            // erasure would otherwise drop, so Gson can build TerminalInfo
                            // objects.
                            Type collectionType = new TypeToken<ArrayList<TerminalInfo>>() {
                            }.getType();
                            // The "data" value is taken as JSON text and handed to GsonUtils,
                            // which decodes it with the type captured above.
                            ArrayList<TerminalInfo> data = GsonUtils.decodeJSON(json.getString("data"), collectionType);

                            onTerminalListener.onSuccess(url, data);
                        } else {

                            String errorMSg = json.getJSONObject("error").getString("msg");
                            int errorCode = json.getJSONObject("error").getInt("code");
                            onTerminalListener.onFailure(url, errorCode, errorMSg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply without "result", or a false result without error fields, is
                        // reported as code -1 with the parser's message.
                        onTerminalListener.onFailure(url, -1, e.getMessage());
                    }

                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (null != onTerminalListener) {
                    onTerminalListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    public interface OnTerminalListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<TerminalInfo> terminalInfos);


        void onFailure(String url, int errorNo, String strMsg);
    }
}
