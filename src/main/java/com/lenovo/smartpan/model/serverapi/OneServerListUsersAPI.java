/*
 * Lists the members of one device for the given user token. list() builds the query URL from the
 * token and serial number, fires onStart and issues a GET. A true "result" passes the member list
 * to onSuccess in two forms: decoded OneServerUserDevice beans and the raw JSONArray. A false
 * result passes the server's error code and message to onFailure, and parse errors report -1.
 */
package com.lenovo.smartpan.model.serverapi;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.serverapi.bean.OneServerUserDevice;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看设备成员
 */
public class OneServerListUsersAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerListUsersAPI";
    private String url;
    private String token;
    private String sn;
    private OnListUserListener onListUserListener;

    public OneServerListUsersAPI(String token, String sn) {
        this.sn = sn;
        this.token = token;
    }

    public void setOnListUserListener(OnListUserListener onListUserListener) {
        this.onListUserListener = onListUserListener;
    }

    /**
     * The listener is read again when the reply arrives. A listener attached after list()
     * therefore still receives the result, but not onStart.
     */
    public void list() {
        url = "https://api.example/oneserver/api/v1/user/device/members" + "?token=" + token + "&sn=" + sn;
        // the url carries the access token, so only the serial number is logged
        Log.e(TAG, "###### List server users, sn: " + sn);
        if (onListUserListener != null) {
            onListUserListener.onStart(url);
        }
        httpUtils.get(url, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "result = " + result);
                try {
                    if (onListUserListener != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("result")) {
                            // The same "data" value is used twice: first as a JSONArray, which
                            // also checks that it is an array, and then as text for Gson. Callers
                            // therefore get both the typed list and the raw array.
                            JSONArray array = jsonObject.getJSONArray("data");
                            Type type = new TypeToken<ArrayList<OneServerUserDevice>>(){}.getType();
                            // getString on an array value yields its JSON text, which GsonUtils
                            // decodes through the TypeToken into ArrayList<OneServerUserDevice>.
                            ArrayList<OneServerUserDevice> userInfo = GsonUtils.decodeJSON(jsonObject.getString("data"), type);
                            onListUserListener.onSuccess(url, userInfo, array);

                        } else {
                            String msg = jsonObject.getJSONObject("error").getString("msg");
                            int code = jsonObject.getJSONObject("error").getInt("code");
                            onListUserListener.onFailure(url, code, msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (onListUserListener != null) {
                        // Any JSONException, including a "data" that is not an array, is reported
                        // as code -1 with the exception message.
                        onListUserListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable strMsg, int errorNo, String headers) {
                if (onListUserListener != null) {
                    onListUserListener.onFailure(url, errorNo, headers);
                }
            }
        });
    }

    public interface OnListUserListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<OneServerUserDevice> userInfo, JSONArray array);

        void onFailure(String url, int i, String s);
    }
}
