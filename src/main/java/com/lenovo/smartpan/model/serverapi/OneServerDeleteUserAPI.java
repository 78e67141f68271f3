/*
 * Removes a user in two chained steps. First, OneOSUserManageAPI deletes the username on the
 * device through the session held by LoginManage. Only when that step succeeds is a POST with
 * token, sn and del_uid sent to the cloud remove endpoint. Failures from either step reach the
 * same OnDeleteUserListener. Device-side failures carry the device API's url, while cloud-side
 * results carry removeUrl. This class never calls the listener's onStart.
 */
package com.lenovo.smartpan.model.serverapi;

import android.util.Log;

import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.oneos.api.OneOSUserManageAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneNas(智云)删除用户 API：先在设备上删除用户，再从服务器移除
 */

public class OneServerDeleteUserAPI extends OneServerBaseAPI{
    //OneNas(智云)链接地址
    private String url;
    //token
    private String token;

    /**
     * Device serial sent only to the cloud remove call.
     */
    private String sn;

    /**
     * Cloud-side id of the user to remove; it is sent separately from username, which only the
     * device-side delete uses.
     */
    private String del_uid;

    /**
     * Name passed to OneOSUserManageAPI.delete for the device-side step.
     */
    private String username;

    private static final String TAG = "OneServerDeleteUserAPI";

    public interface OnDeleteUserListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorNo, String strMsg);
    }

    private OnDeleteUserListener deleteUserListener;

    /**
     * 构造方法
     * @param token .
     * @param sn .
     * @param del_uid .
     */
    public OneServerDeleteUserAPI(String token, String sn, String del_uid, String username){
        this.token = token;
        this.sn = sn;
        this.del_uid = del_uid;
        this.username = username;
    }

    public void setDeleteUserListener(OnDeleteUserListener deleteUserListener) {
        this.deleteUserListener = deleteUserListener;
    }

    public void deleteUser() {
        // The device API uses whatever login session LoginManage currently holds.
        OneOSUserManageAPI userManageAPI = new OneOSUserManageAPI(LoginManage.getInstance().getLoginSession(), new OneOSUserManageAPI.OnUserManageListener() {

            @Override
            public void onSuccess(String url, String response) {
                // Local final so the nested HTTP callback can report with this url; the url field
                // of this class is never set.
                final String removeUrl = "https://nas-cloud.example/oneserver/api/v1/user/remove";
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("sn", sn);
                params.put("del_uid", del_uid);
                // Runs only after the device-side delete reports success, so a device failure
                // skips the cloud removal entirely.
                httpUtils.post(removeUrl, params, new OnHttpListener<String>() {
                    @Override
                    public void onSuccess(String strResult) {
                        if (null != deleteUserListener) {
                            try {
                                JSONObject obj = new JSONObject(strResult);
                                boolean result = obj.getBoolean("result");
                                Log.d(TAG, "result = " + strResult);
                                // A true result means both steps succeeded; a false one reports
                                // the server's error code and message, and a malformed reply
                                // reports -1.
                                if (result) {
                                    deleteUserListener.onSuccess(removeUrl);
                                } else {
                                    JSONObject error = obj.getJSONObject("error");
                                    String strMsg = error.getString("msg");
                                    int errorNo = obj.getJSONObject("error").getInt("code");
                                    deleteUserListener.onFailure(removeUrl, errorNo, strMsg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                deleteUserListener.onFailure(removeUrl, -1, e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        if (null != deleteUserListener) {
                            deleteUserListener.onFailure(removeUrl, errorNo, strMsg);
                        }
                    }
                });

            }

            // Left empty, so the listener hears nothing until one of the two steps finishes.
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onFailure(String url, int error, String msg) {
                // Device-side failures arrive here with the device API's own url, not removeUrl.
                if (null != deleteUserListener){
                    deleteUserListener.onFailure(url, error, msg);
                }
            }
        });

        // Starts the chain; the cloud remove is sent only from the success callback above.
        userManageAPI.delete(username);


    }
}
