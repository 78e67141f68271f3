/*
 * Keeps the access token current by running a background loop that refreshes, then sleeps for a
 * period derived from the token's lifetime. refreshing starts the loop once and stop ends it. Both
 * are synchronized on this instance, and refreshToken is too, so a manual refresh and the loop's
 * refresh never overlap. A successful refresh writes the new token into the LoginSession
 * (rebuilding it from stored records if none exists), into the stored OneServerUserInfo and into
 * LoginManage; a failure only raises the flag read by isNeedLogOut.
 */
package com.lenovo.smartpan.model;

import android.util.Log;

import com.bosphere.filelogger.FL;
import com.lenovo.smartpan.db.bean.BackupSettings;
import com.lenovo.smartpan.db.bean.DeviceInfo;
import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.db.bean.UserInfo;
import com.lenovo.smartpan.db.bean.UserSettings;
import com.lenovo.smartpan.db.dao.BackupSettingDao;
import com.lenovo.smartpan.db.dao.DeviceInfoDao;
import com.lenovo.smartpan.db.dao.OneServerUserInfoDao;
import com.lenovo.smartpan.db.dao.UserInfoDao;
import com.lenovo.smartpan.db.dao.UserSettingDao;
import com.lenovo.smartpan.http.HttpRequest;
import com.lenovo.smartpan.http.RequestBody;
import com.lenovo.smartpan.model.serverapi.OneServerRefreshTokenAPI;

import java.util.HashMap;
import java.util.Map;

public class TokenManage {
    private static final String TAG = TokenManage.class.getSimpleName();
    private static TokenManage Instance = new TokenManage();
    /**
     * Default and minimum sleep between refreshes: 90 minutes in milliseconds (5,400,000).
     */
    private static final long ACCESS_TOKEN_EXPIRE = 1000 * 60 * 90;
    /**
     * Volatile so the loop thread sees stop clearing it and leaves its while loop.
     */
    private volatile boolean isRefreshing = false;
    private boolean needLogOut = false;
    private Thread mThread;
    private TokenManage() {
    }

    public static TokenManage getInstance() {
        return Instance;
    }

    /**
     * Builds the thread lazily and starts it only when no loop is running, so repeated calls do
     * nothing more. After stop has cleared mThread a new thread is built, since a Java thread can
     * be started only once.
     */
    public synchronized void refreshing() {

        if (mThread == null) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Refreshes before sleeping, so starting the loop also refreshes at once.
                    while (isRefreshing) {
                        refreshToken();
                        try {
                            long refreshTokenTime = ACCESS_TOKEN_EXPIRE;
                            OneServerUserInfo userInfo = LoginManage.getInstance().getOneServerUserInfo();
                            if (userInfo != null) {
                                refreshTokenTime = userInfo.getAccessTokenTime();
                                // A lifetime above 90 minutes is shortened by two hours, but never
                                // below 90 minutes: 8 hours gives 6 hours, and 3 hours gives 90
                                // minutes. A lifetime of 90 minutes or less is used unchanged.
                                if (refreshTokenTime > ACCESS_TOKEN_EXPIRE) {
                                    refreshTokenTime = Math.max(refreshTokenTime - 1000 * 60 * 60 * 2, ACCESS_TOKEN_EXPIRE);
                                }
                            }
                            Log.d(TAG, "refresh token time is " + refreshTokenTime);
                            Thread.sleep(refreshTokenTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        if (!isRefreshing) {
            isRefreshing = true;
            if (mThread != null) {
                try {
                    mThread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public synchronized void stop() {
        if (isRefreshing) {
            isRefreshing = false;
            mThread.interrupt();
            mThread = null;
        }
    }

    /**
     * Falls back to the last stored OneServerUserInfo when LoginManage has none, and does nothing
     * when neither exists. The refresh token is read and sent while holding that object's lock.
     */
    public synchronized void refreshToken() {
        OneServerUserInfo userInfo = LoginManage.getInstance().getOneServerUserInfo();
        if (null == userInfo) {
            userInfo = OneServerUserInfoDao.lastUser();
        }
        if (null == userInfo) {
            return;
        }

        synchronized (userInfo) {
            String refreshToken = userInfo.getRefreshToken();

            OneServerRefreshTokenAPI refreshTokenAPI = new OneServerRefreshTokenAPI(refreshToken);
            refreshTokenAPI.setOnRefreshListener(new OneServerRefreshTokenAPI.OnRefreshListener() {
                @Override
                public void onSuccess(String url, final String refreshToken, final String accessToken, long accessTokenTime, long refreshTokenTime) {
                    needLogOut = false;
                    LoginSession loginSession;
                    loginSession = LoginManage.getInstance().getLoginSession();
                    // With a live session, only its token and time change, and the new token is
                    // also posted as an access request to the device's /oneapi/user endpoint at
                    // the session's IP and port.
                    if (loginSession != null) {
                        Log.d(TAG, "session is not null, refresh token...");
                        loginSession.setSession(accessToken);
                        loginSession.setTime(System.currentTimeMillis());
                        Map<String, Object> requestBody = new HashMap<>();
                        requestBody.put("token", accessToken);
                        RequestBody body = new RequestBody("access", "", requestBody);
                        new HttpRequest<>().postJson("http://" + loginSession.getIp() + ":" + loginSession.getPort() + "/oneapi/user", body, null);
                    } else {
                        // Without a session, one is rebuilt from the last stored UserInfo and its
                        // matching settings, device and backup records. With no stored user the
                        // callback stops before touching LoginManage.
                        Log.d(TAG, "session is null, refresh user info...");
                        UserInfo userInfo1 = UserInfoDao.lastUser();
                        if (userInfo1 == null) {
                            return;
                        }
                        String sn = userInfo1.getSn();
                        String userName = userInfo1.getName();
                        UserSettings userSettings = UserSettingDao.getSettings(userName);
                        DeviceInfo deviceInfo = DeviceInfoDao.query(sn);
                        BackupSettings backups = BackupSettingDao.getSettings(userName, sn);
                        loginSession = new LoginSession(userInfo1, userSettings, deviceInfo, accessToken, System.currentTimeMillis());
                        loginSession.setBackupSettings(backups);
                    }
                    LoginManage.getInstance().setLoginSession(loginSession);
                    OneServerUserInfo userInfo = OneServerUserInfoDao.query(loginSession.getUserInfo().getName());
                    if (userInfo != null) {
                        FL.d(TAG, "last server userinfo is not null ");
                        userInfo.setAccessToken(accessToken);
                        userInfo.setRefreshToken(refreshToken);
                        userInfo.setAccessTokenTime(accessTokenTime);
                        userInfo.setRefreshTokenTime(refreshTokenTime);
                        // Stored in seconds, unlike the session time, which is in milliseconds.
                        userInfo.setLoginAt(System.currentTimeMillis() / 1000);
                        OneServerUserInfoDao.update(userInfo);
                        LoginManage.getInstance().setOneServerUserInfo(userInfo);
                    } else {
                        FL.d(TAG, "last server userinfo is null ");
                    }
                    Log.d(TAG, "Refresh token complete: " + accessToken);
                }

                @Override
                public void onFailure(String url, int code, String message) {
                    needLogOut = true;
                }

                @Override
                public void onStart(String url) {

                }
            });
            refreshTokenAPI.refresh();
        }
    }

    public boolean isNeedLogOut() {
        return needLogOut;
    }
}
