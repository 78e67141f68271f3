/*
 * Bundles one login's user, user settings, device, optional backup settings, session string and a
 * timestamp in milliseconds, and derives the device address from the device's LAN flag. It reads
 * LoginManage's OneServerUserInfo, so the token it reports can change without any setter here
 * being called.
 */
package com.lenovo.smartpan.model;

import com.lenovo.smartpan.db.bean.BackupSettings;
import com.lenovo.smartpan.db.bean.DeviceInfo;
import com.lenovo.smartpan.db.bean.UserInfo;
import com.lenovo.smartpan.db.bean.UserSettings;

/**
 * 存储APP运行期间相关的登陆变量。
 * 主要包括：当前设备，当前登陆的用户，session信息，当前用户的配置信息
 */

public class LoginSession {
    private UserInfo userInfo;
    private UserSettings userSettings;
    private DeviceInfo deviceInfo;
    private BackupSettings backupSettings = null;

    private String session;
    private long time;

    public LoginSession(UserInfo userInfo, UserSettings userSettings, DeviceInfo deviceInfo, String session, long time) {
        this.userInfo = userInfo;
        this.userSettings = userSettings;
        this.deviceInfo = deviceInfo;
        this.session = session;
        this.time = time;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public BackupSettings getBackupSettings() {
        return backupSettings;
    }

    public void setBackupSettings(BackupSettings backupSettings) {
        this.backupSettings = backupSettings;
    }

    /**
     * Returns the OneServerUserInfo access token in place of the stored value whenever a session
     * is stored and that info is set. A null stored session always yields null, which is how
     * LoginManage.logout ends a login.
     */
    public String getSession() {
        if (this.session != null && LoginManage.getInstance().getOneServerUserInfo() != null) {
            return LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
        }
        return this.session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Picks the LAN IP when the device reports it is on the LAN, otherwise the WAN IP; returns
     * null when no device is set.
     */
    public String getIp() {
        if (deviceInfo == null) {
            return null;
        }
        if (deviceInfo.isLan()) {
            return deviceInfo.getLanIp();
        } else {
            return deviceInfo.getWanIp();
        }
    }

    public String getPort(){
        if (deviceInfo == null) {
            return null;
        }
        return deviceInfo.getLanPort();
    }

    public String getUrl() {
        if (deviceInfo == null) {
            return null;
        }
        String url = "http://";
        if (deviceInfo.isLan()) {
            url += deviceInfo.getLanIp();
        } else {
            url += deviceInfo.getWanIp();
        }
        url += ":" + deviceInfo.getLanPort();
        return url;
    }

    public boolean isAdmin() {
        return userInfo.getAdmin() == 1;
    }

    public String getDownloadPath() {
        return userSettings.getDownloadPath();
    }

}
