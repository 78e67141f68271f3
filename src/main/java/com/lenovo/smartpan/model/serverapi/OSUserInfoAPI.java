/*
 * Fetches the profile of the user a token belongs to and hands nickname, avatar and phone to an
 * OnUserInfoListener. getInfo builds a GET url with the token in the query, signals the start,
 * then parses the JSON reply. A true "result" yields the three fields; a false one yields the
 * server's error code and message.
 */
package com.lenovo.smartpan.model.serverapi;

import com.lenovo.smartpan.http.OnHttpListener;

import org.json.JSONException;
import org.json.JSONObject;

public class OSUserInfoAPI extends OneServerBaseAPI {
    private static final String TAG = "OSUserInfoAPI";
    private String token;
    public OSUserInfoAPI(String token) {
        this.token = token;
    }

    private OnUserInfoListener listener;
    public void setListener(OnUserInfoListener listener) {
        this.listener = listener;
    }

    private String url;
    public void getInfo() {
        // The token is appended to the query as it is, and this full url, token included, is what
        // every callback receives.
        url = "https://nas-cloud.example/oneserver/api/v1/user/info?token=" + token;
        if (listener != null) {
            listener.onStart(url);
        }

        httpUtils.get(url, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("result")) {
                            // All three data fields are required: if any is missing, getString
                            // throws and the listener gets onFailure with -1 rather than a partial
                            // profile.
                            JSONObject data = jsonObject.getJSONObject("data");
                            String nickname = data.getString("nickname");
                            String avatar = data.getString("avatar");
                            String phone = data.getString("phone");
                            listener.onSuccess(url, nickname, avatar, phone);
                        } else {
                            String errMsg = jsonObject.getJSONObject("error").getString("msg");
                            int errCode = jsonObject.getJSONObject("error").getInt("code");
                            listener.onFailure(url, errCode, errMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(url, -1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Transport failures pass the HTTP layer's own code and message through unchanged.
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    public interface OnUserInfoListener {
        void onStart(String url);
        void onSuccess(String url, String nickname, String avatarUrl, String phone);
        void onFailure(String url, int errorNo, String strMsg);
    }
}
