/*
 * Sends a profile change, avatar and/or nickname, with an access token and reports the outcome to
 * an OnUpdateListener. update posts the form, then parses the JSON reply. A true "result" means
 * success; otherwise the "error" object's code and message are passed on. A reply that cannot be
 * parsed becomes a failure with code -1. Nothing is reported when no listener is set, and onStart
 * is not called by this request.
 */
package com.lenovo.smartpan.model.serverapi;

import android.util.Log;

import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.utils.EmptyUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OSModifyUserInfoAPI extends OneServerBaseAPI {
    private static final String TAG = "OSModifyUserInfoAPI";
    private String accessToken;
    private String avatar;
    private String nickname;
    private OnUpdateListener updateListener;

    public OSModifyUserInfoAPI(String accessToken, String avatar, String nickname) {
        this.accessToken = accessToken;
        this.avatar = avatar;
        this.nickname = nickname;
    }

    public void setUpdateListener(OnUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * Hides the base class url; the callbacks read this field, so it is set at the start of update
     * before the request goes out.
     */
    private String url;
    public void update() {
        url = "https://nas-cloud.example/oneserver/api/v2/user/info";
        Map<String, String> params = new HashMap<>();
        params.put("token", accessToken);
        // Fields that EmptyUtils reports empty are left out of the form, so only the given values
        // are changed; for example, avatar null and nickname "Tom" posts only token and nickname.
        if (!EmptyUtils.isEmpty(avatar)) {
            params.put("avatar", avatar);
        }
        if (!EmptyUtils.isEmpty(nickname)) {
            params.put("nickname", nickname);
        }

        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (updateListener != null) {
                    Log.d(TAG, "result = " + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // getBoolean throws JSONException when "result" is missing or unreadable
                        // as a boolean, and the catch turns that into onFailure with code -1 and
                        // the parser's message.
                        if (jsonObject.getBoolean("result")) {
                            updateListener.onSuccess(url);
                        } else {
                            String errMsg = jsonObject.getJSONObject("error").getString("msg");
                            int errCode = jsonObject.getJSONObject("error").getInt("code");
                            updateListener.onFailure(url, errCode, errMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        updateListener.onFailure(url, -1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (updateListener != null) {
                    updateListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    public interface OnUpdateListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorNo, String strMsg);
    }
}
