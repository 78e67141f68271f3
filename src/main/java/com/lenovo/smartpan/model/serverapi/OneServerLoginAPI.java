/*
 * Signs in to the server with a platform account and stores the resulting session. Both doLogin
 * overloads build a signed request from a fresh nonce and send it to the same OAuth endpoint, one
 * by POST and one by GET with an extra code. Both share the httpListener field. On a true
 * "result", that listener decodes the user and its tokens, expiry times and memenet credentials.
 * It inserts or updates the local user record by uid, sets the user as current in LoginManage, and
 * calls onSuccess with whether any device is bound.
 */
package com.lenovo.smartpan.model.serverapi;

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.db.dao.OneServerUserInfoDao;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.GsonUtils;
import com.lenovo.smartpan.utils.VerifyUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class OneServerLoginAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerLoginAPI";
    private String url;
    private OnServerLoginListener onServerLoginListener;

    /**
     * Declared with the raw OnHttpListener type, so the result arrives as Object and is turned
     * into text with String.valueOf before parsing.
     */
    private OnHttpListener httpListener = new OnHttpListener() {
        @Override
        public void onSuccess(Object result) {
            if (onServerLoginListener != null) {
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(result));
                    if (jsonObject.getBoolean("result")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        Type type = new TypeToken<OneServerUserInfo>() {

                        }.getType();
                        // The "user" object supplies the profile fields. The tokens and expiry
                        // times come from sibling keys in "data" and are set onto the bean
                        // afterwards.
                        OneServerUserInfo info = GsonUtils.decodeJSON(data.getString("user"), type);
                        info.setAccessToken(data.getString("access_token"));
                        info.setRefreshToken(data.getString("refresh_token"));
                        // Expiry values are multiplied by 1000, apparently to turn seconds into
                        // milliseconds; for example, an at_expires_in of 7200 is stored as
                        // 7200000.
                        info.setAccessTokenTime(data.getLong("at_expires_in") * 1000);
                        info.setRefreshTokenTime(data.getLong("rt_expires_in") * 1000);
                        // getJSONObject throws when "memenet" is absent, so that case ends in
                        // onFailure with the parameter error rather than skipping this block.
                        JSONObject memenet = data.getJSONObject("memenet");
                        if (memenet != null) {
                            String username = memenet.getString("username");
                            String mnetmm = memenet.getString("password");
                            info.setMnetUsername(username);
                            info.setMnetmm(mnetmm);
                        }
                        JSONArray devices = data.getJSONArray("devices");
                        boolean hasDevice;
                        // Only the count matters: hasDevice is true for one or more entries. The
                        // device entries themselves are not kept.
                        if (devices.length() > 0) {
                            hasDevice = true;
                        } else {
                            hasDevice = false;
                        }
                        // Every JSON read happens before this point, so a malformed response never
                        // reaches the database. For a known uid, only the fields copied below
                        // overwrite the stored record, and its other columns keep their saved
                        // values.
                        OneServerUserInfo oneServerUserInfo = OneServerUserInfoDao.query(info.getUid());
                        if (oneServerUserInfo == null) {
                            OneServerUserInfoDao.insert(info);
                        } else {
                            oneServerUserInfo.setAccessToken(info.getAccessToken());
                            oneServerUserInfo.setRefreshToken(info.getRefreshToken());
                            oneServerUserInfo.setLoginAt(info.getLoginAt());
                            oneServerUserInfo.setMnetUsername(info.getMnetUsername());
                            oneServerUserInfo.setMnetmm(info.getMnetmm());
                            oneServerUserInfo.setAccessTokenTime(info.getAccessTokenTime());
                            oneServerUserInfo.setRefreshTokenTime(info.getRefreshTokenTime());
                            oneServerUserInfo.setAvatar(info.getAvatar());
                            oneServerUserInfo.setNickname(info.getNickname());
                            OneServerUserInfoDao.update(oneServerUserInfo);
                        }
                        // The current user is set to the freshly parsed info, not to the stored
                        // record that was just updated.
                        LoginManage.getInstance().setOneServerUserInfo(info);//保存当前用户信息
                        onServerLoginListener.onSuccess(url, info, hasDevice);
                    } else {
                        String msg = jsonObject.getJSONObject("error").getString("msg");
                        int code = jsonObject.getJSONObject("error").getInt("code");
                        onServerLoginListener.onFailure(url, code, msg);
                    }
                } catch (JSONException e) {
                    // Unlike the other server calls, which use -1, parse failures here report
                    // HttpErrorNo.ERR_ONESERVER_PARAM with the app's localized parameter-error
                    // text.
                    onServerLoginListener.onFailure(url, HttpErrorNo.ERR_ONESERVER_PARAM, MyApplication.getAppContext().getResources().getString(R.string.tip_params_error));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable strMsg, int errorNo, String headers) {
            // Transport failures forward the helper's error number and third string unchanged.
            if (onServerLoginListener != null) onServerLoginListener.onFailure(url, errorNo, headers);
        }
    };

    public void setOnListener(OnServerLoginListener onServerLoginListener) {
        this.onServerLoginListener = onServerLoginListener;
    }

    /**
     * Each call draws a new nonce and a signature computed from it by VerifyUtils. plat_phone and
     * plat_nick are left out entirely when EmptyUtils reports them empty. The form is sent by
     * POST.
     */
    public void doLogin(String plat_id, String plat_phone, String plat_nick) {
        url = "https://api.example/oneserver/api/v2/oauth/lenovo";
        Map<String, String> params = new HashMap<>();
        String nonce = VerifyUtils.random();
        params.put("appid", "YOUR_APP_ID");
        params.put("nonce", nonce);
        params.put("sign", VerifyUtils.sign(nonce));
        params.put("plat_id", plat_id);
        if (!EmptyUtils.isEmpty(plat_phone))
            params.put("plat_phone", plat_phone);
        if (!EmptyUtils.isEmpty(plat_nick))
            params.put("plat_nick", plat_nick);
        httpUtils.post(url, params, httpListener);
    }

    /**
     * Builds the same fields as the three-argument overload and adds code when it is non-empty.
     * These parameters are sent with a GET request instead of a POST.
     */
    public void doLogin(String plat_id, String plat_phone, String plat_nick, String code) {
        url = "https://api.example/oneserver/api/v2/oauth/lenovo";
        Map<String, String> params = new HashMap<>();
        String nonce = VerifyUtils.random();
        params.put("appid", "YOUR_APP_ID");
        params.put("nonce", nonce);
        params.put("sign", VerifyUtils.sign(nonce));
        params.put("plat_id", plat_id);
        if (!EmptyUtils.isEmpty(plat_phone))
            params.put("plat_phone", plat_phone);
        if (!EmptyUtils.isEmpty(plat_nick))
            params.put("plat_nick", plat_nick);
        if (!EmptyUtils.isEmpty(code))
            params.put("code", code);
        httpUtils.get(url, params, httpListener);
    }

    public interface OnServerLoginListener {
        void onSuccess(String url, OneServerUserInfo info, boolean hasDevice);

        void onFailure(String url, int i, String s);
    }
}
