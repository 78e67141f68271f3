/*
 * Removes terminals by posting their ids, optionally scoped by device serial and user id, to the
 * terminal delete endpoint. The constructor copies the id list. delete() signals onStart and
 * builds the body from non-empty values only. It then posts the body and maps the reply's "result"
 * flag to onSuccess or onFailure on OnTerminalListener, with parse errors reported as -1.
 */
package com.lenovo.smartpan.model.serverapi;

import android.util.Log;

import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.utils.EmptyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerTermManageAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerTermManageAPI";

    private String token;
    private String sn;
    private String uid;
    private String url;

    public OneServerTermManageAPI(String token, String sn, String uid, ArrayList tidList) {
        this.token = token;
        this.sn = sn;
        this.uid = uid;
        // Copies the ids so later edits to the caller's list do not change the request; a null
        // list throws NullPointerException.
        this.tidList.addAll(tidList);
    }

    private OnTerminalListener onTerminalListener;
    private ArrayList tidList = new ArrayList();

    public void setOnTerminalListener(OnTerminalListener listener) {
        this.onTerminalListener = listener;
    }

    public void delete() {
        // Holds the base path. The request goes to this path plus "/delete", but the listener
        // callbacks report the base path.
        url = "https://cloud.example/oneserver/api/v2/user/terminal";
        if (null != onTerminalListener) {
            onTerminalListener.onStart(url);
        }
        // A raw map, because its values are mixed: strings for token, sn and uid, and a list for
        // tid.
        Map paramMap = new HashMap();
        paramMap.put("token", token);
        if(!EmptyUtils.isEmpty(sn)){
            paramMap.put("sn", sn);
        }
        if(!EmptyUtils.isEmpty(uid)){
            paramMap.put("uid", uid);
        }
        if(!EmptyUtils.isEmpty(tidList)){
            // The list is put in as it is, and postObject handles its conversion into the body.
            // With no ids, the "tid" key is absent.
            paramMap.put("tid", tidList);
        }

        httpUtils.postObject(url + "/delete", paramMap, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "result = " + result);
                if (null != onTerminalListener) {

                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.getBoolean("result")) {

                            onTerminalListener.onSuccess(url);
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

        void onSuccess(String url);


        void onFailure(String url, int errorNo, String strMsg);
    }
}
