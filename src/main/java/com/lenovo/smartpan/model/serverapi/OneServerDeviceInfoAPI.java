/*
 * Looks up one device's details on the cloud service by serial number. getInfo() stores the url,
 * reports onStart, and sends a GET with the token and sn in the query string. The callback scans
 * the reply's "data" array for the first entry whose sn matches case-insensitively, and passes
 * that entry's name, display name, product name, model and user limit to onSuccess. If no entry
 * matches, onSuccess still runs with null strings and max_users 0. A false result passes the
 * server's error to onFailure, and a JSON problem gives -1.
 */
package com.lenovo.smartpan.model.serverapi;

import android.util.Log;

import com.lenovo.smartpan.http.OnHttpListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneNas(智云)获取设备详细信息
 */

public class OneServerDeviceInfoAPI extends OneServerBaseAPI{
    //OneNas(智云)链接地址
    private String url;
    /**
     * Token appended as-is to the query string of each request.
     */
    private String accessToken;
    private static final String TAG = "OneServerDeviceInfoAPI";

    public interface OnDeviceInfoListener {
        void onStart(String url);
        void onSuccess(String url,
                       String name,
                       String production_name,
                       String product_name,
                       String model,
                       int max_users);
        void onFailure(String url, int errorNo, String strMsg);
    }

    private OnDeviceInfoListener onDeviceInfoListener;

    /**
     * 构造方法
     * @param accessToken .
     */
    public OneServerDeviceInfoAPI(String accessToken){
        this.accessToken = accessToken;
    }

    public void setOnListDeviceListener(OnDeviceInfoListener onDeviceInfoListener) {
        this.onDeviceInfoListener = onDeviceInfoListener;
    }

    /**
     * sn is final so the anonymous callback can compare it against each returned entry.
     */
    public void getInfo(final String sn) {
        url = "https://nas-cloud.example/oneserver/api/v1/device";
        // onStart fires before the GET is issued.
        if (null != onDeviceInfoListener) {
            onDeviceInfoListener.onStart(url);
        }

        httpUtils.get(url + "?token=" + accessToken + "&sn=" + sn, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String strResult) {
                Log.d(TAG, "result = " + strResult);
                if (null != onDeviceInfoListener) {
                    try {
                        // Defaults that reach onSuccess unchanged when no returned entry matches
                        // sn: null strings and max_users 0.
                        String name = null;
                        String production_name = null;
                        String product_name = null;
                        String model = null;
                        int max_users = 0;

                        JSONObject obj = new JSONObject(strResult);
                        boolean result = obj.getBoolean("result");
                        if (result) {
                            JSONArray data = obj.getJSONArray("data");

                            for(int i=0; i<data.length(); i++) {
                                // The cast assumes each element of "data" is a JSON object.
                                JSONObject temp = (JSONObject)data.get(i);
                                String _sn = temp.getString("sn");

                                // The match ignores case, so "ab12" finds an entry whose sn is
                                // "AB12".
                                if (_sn.equalsIgnoreCase(sn)) {
                                    name = temp.getString("name");
                                    production_name = temp.getString("prod_display_name");
                                    product_name = temp.getString("product_name");
                                    model = temp.getString("model");
                                    max_users = temp.getInt("max_users");

                                    // Stops at the first match; any later entry with the same sn
                                    // is ignored.
                                    break;
                                }
                            }

                            // Reported as success even when nothing matched; callers can check
                            // name for null to tell the cases apart.
                            onDeviceInfoListener.onSuccess(url, name, production_name,
                                    product_name, model, max_users);
                        } else {
                            JSONObject error = obj.getJSONObject("error");
                            String strMsg = error.getString("msg");
                            int errorNo = obj.getJSONObject("error").getInt("code");
                            onDeviceInfoListener.onFailure(url, errorNo, strMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A missing field in the matched entry, such as max_users, or a missing sn
                        // in an earlier entry, turns the whole reply into onFailure with -1.
                        onDeviceInfoListener.onFailure(url, -1, e.getMessage());
                    }

                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (null != onDeviceInfoListener) {
                    onDeviceInfoListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }
}
