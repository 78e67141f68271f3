/*
 * Asks the server how many terminals are installed for an account or device and what the maximum
 * is, and passes both counts to OnTerminalListener. getInfo() signals onStart and sends a GET with
 * the token plus whichever of sn and uid are non-empty. It logs the raw reply and reads
 * "installed" and "max" from its data object. An error reply, a parse error or a transport failure
 * all end in onFailure.
 */
package com.lenovo.smartpan.model.serverapi;

import android.util.Log;

import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.utils.EmptyUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerTermLimitAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerTermLimitAPI";
    private String token;
    private String url;
    private String sn;
    private String uid;

    public OneServerTermLimitAPI(String token, String sn, String uid) {
        this.token = token;
        this.sn = sn;
        this.uid = uid;
    }

    private OnTerminalListener onTerminalListener;

    public void setOnTerminalListener(OnTerminalListener listener) {
        this.onTerminalListener = listener;
    }

    public void getInfo() {
        url = "https://cloud.example/oneserver/api/v2/user/terminal/limit";
        if (null != onTerminalListener) {
            onTerminalListener.onStart(url);
        }
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("token", token);
        // sn and uid are optional filters: when EmptyUtils reports one as empty, it is left out of
        // the query rather than sent blank.
        if(!EmptyUtils.isEmpty(sn)){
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

                            JSONObject data = json.getJSONObject("data");
                            // Android's org.json getInt also accepts numeric strings; a value that
                            // cannot be read as an int throws and is reported as failure -1.
                            int installed = data.getInt("installed");
                            int max = data.getInt("max");

                            // The counts are passed on unchanged, for example installed 3 and max
                            // 5; comparing them is left to the listener.
                            onTerminalListener.onSuccess(url, installed, max);
                        } else {

                            String errorMSg = json.getJSONObject("error").getString("msg");
                            int errorCode = json.getJSONObject("error").getInt("code");
                            onTerminalListener.onFailure(url, errorCode, errorMSg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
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

        void onSuccess(String url, int installed, int max);


        void onFailure(String url, int errorNo, String strMsg);
    }
}
