package com.lenovo.smartpan.model.oneos.api;

import android.text.TextUtils;
import android.util.Log;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.bean.BackupSettings;
import com.lenovo.smartpan.db.bean.DeviceInfo;
import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.db.bean.UserInfo;
import com.lenovo.smartpan.db.bean.UserSettings;
import com.lenovo.smartpan.db.dao.BackupSettingDao;
import com.lenovo.smartpan.db.dao.DeviceInfoDao;
import com.lenovo.smartpan.db.dao.UserInfoDao;
import com.lenovo.smartpan.db.dao.UserSettingDao;
import com.lenovo.smartpan.http.OnHttpListener;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in to a device with the cloud access token and builds the LoginSession.
 * <p>
 * Request: POST http://&lt;ip&gt;:&lt;lanPort&gt;/oneapi/user, body
 * {"method":"access","session":"","params":{"token":&lt;cloud access token&gt;}}; ip is the LAN ip
 * when the device is marked as on the LAN, else the remote (virtual) ip, each falling back to the
 * other when empty; port "80" when unset.
 * Reply: {"result":true,"data":{"uid":&lt;device user id, int&gt;,"username":&lt;device user name&gt;,
 * "admin":&lt;1 admin, 0 user; optional, the cloud list's value is kept without it&gt;}} or
 * {"result":false,"error":{"code":int,"msg":str}} (e.g. -40001 with a version error text).
 * An HTTP 401 is reported as errorNo 401, message "Http error: 401", which the callers match.
 * <p>
 * On success the user row (name = cloud uid, uid = device uid, sn, admin, time, logout=false),
 * the device row (time) and default user/backup settings are written, so the next start can log in
 * again from the database. The session string is the cloud access token: the device accepts it for
 * every call (LoginSession.getSession returns it too).
 */
public class OneOSAccessAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSAccessAPI.class.getSimpleName();

    private final String accessToken;
    private final DeviceInfo deviceInfo;
    private OnAccessListener listener;

    public interface OnAccessListener {
        void onStart(String url);

        void onSuccess(String url, LoginSession loginSession);

        void onFailure(String url, int errorNo, String errorMsg);
    }

    public OneOSAccessAPI(String accessToken, DeviceInfo deviceInfo) {
        super(getDeviceIp(deviceInfo), deviceInfo == null ? null : deviceInfo.getLanPort(), "");
        this.accessToken = accessToken;
        this.deviceInfo = deviceInfo;
    }

    private static String getDeviceIp(DeviceInfo dev) {
        if (dev == null) {
            return null;
        }
        String ip = dev.isLan() ? dev.getLanIp() : dev.getWanIp();
        if (TextUtils.isEmpty(ip)) {
            ip = dev.isLan() ? dev.getWanIp() : dev.getLanIp();
        }
        return ip;
    }

    public void setOnLoginListener(OnAccessListener listener) {
        this.listener = listener;
    }

    public void login() {
        url = genOneOSAPIUrl("/oneapi/user");
        if (listener != null) {
            listener.onStart(url);
        }
        if (deviceInfo == null || TextUtils.isEmpty(getDeviceIp(deviceInfo))) {
            if (listener != null) {
                listener.onFailure(url, HttpErrorNo.ERR_CONNECT_REFUSED, "No device address");
            }
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("token", accessToken);
        httpUtils.postJson(url, new RequestBody("access", "", params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "access result: " + result);
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("result")) {
                        JSONObject data = json.optJSONObject("data");
                        LoginSession loginSession = saveLogin(data == null ? new JSONObject() : data);
                        if (listener != null) {
                            listener.onSuccess(url, loginSession);
                        }
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        if (listener != null) {
                            listener.onFailure(url, error.getInt("code"), error.getString("msg"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Log.e(TAG, "access failed: " + errorNo + " : " + strMsg);
                if (errorNo == HttpErrorNo.ERR_TOKEN_TIMEOUT) {
                    strMsg = "Http error: " + errorNo;
                }
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    /**
     * Writes user, device and settings rows and returns the new session.
     */
    private LoginSession saveLogin(JSONObject data) {
        long now = System.currentTimeMillis();
        String sn = deviceInfo.getSn();
        OneServerUserInfo serverUser = LoginManage.getInstance().getOneServerUserInfo();
        String name = serverUser != null && !TextUtils.isEmpty(serverUser.getUid())
                ? serverUser.getUid() : data.optString("username", "");
        int uid = data.optInt("uid", 0);
        int admin = data.has("admin") ? data.optInt("admin", 0) : deviceInfo.getAdmin();
        deviceInfo.setAdmin(admin);

        UserInfo userInfo = UserInfoDao.getUserInfo(name, sn);
        if (userInfo == null) {
            userInfo = new UserInfo(uid, name, sn, admin, now, false);
            UserInfoDao.insert(userInfo);
        } else {
            userInfo.setUid(uid);
            userInfo.setAdmin(admin);
            userInfo.setTime(now);
            userInfo.setLogout(false);
            UserInfoDao.update(userInfo);
        }

        deviceInfo.setTime(now);
        if (DeviceInfoDao.query(sn) == null) {
            DeviceInfoDao.insert(deviceInfo);
        } else {
            DeviceInfoDao.update(deviceInfo);
        }

        UserSettings userSettings = UserSettingDao.getSettings(name);
        if (userSettings == null) {
            userSettings = UserSettingDao.insertDefault(uid, name);
        }
        BackupSettings backupSettings = BackupSettingDao.getSettings(name, sn);
        if (backupSettings == null) {
            backupSettings = BackupSettingDao.insertDefault(name, sn);
        }

        LoginSession loginSession = new LoginSession(userInfo, userSettings, deviceInfo, accessToken, now);
        loginSession.setBackupSettings(backupSettings);
        return loginSession;
    }
}
