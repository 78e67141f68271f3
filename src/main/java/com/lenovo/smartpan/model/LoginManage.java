/*
 * Holds the app-wide login state in one eagerly created instance: the current LoginSession, the
 * OneServerUserInfo whose access token LoginSession.getSession prefers, and a BaiduInfo. Each of
 * these is a plain field replaced through its setter. isLogin treats the user as logged in only
 * when the session and its user, device and session string are all non-null, and logout depends on
 * that check by clearing the session string.
 */
package com.lenovo.smartpan.model;

import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.db.bean.UserInfo;
import com.lenovo.smartpan.db.dao.UserInfoDao;
import com.lenovo.smartpan.model.baidu.BaiduInfo;

public class LoginManage {
    private static final String TAG = LoginManage.class.getSimpleName();
    private static LoginManage INSTANCE = new LoginManage();
    private LoginSession loginSession = null;//登陆的用户
    private OneServerUserInfo oneServerUserInfo = null;
    private BaiduInfo baiduInfo = null;

    private LoginManage() {}

    public static LoginManage getInstance() {
        return INSTANCE;
    }

    public LoginSession getLoginSession() {
        return loginSession;
    }

    public void setLoginSession(LoginSession loginSession) {
        this.loginSession = loginSession;
    }

    public OneServerUserInfo getOneServerUserInfo() {
        return oneServerUserInfo;
    }

    public void setOneServerUserInfo(OneServerUserInfo oneServerUserInfo) {
        this.oneServerUserInfo = oneServerUserInfo;
    }

    /**
     * Because LoginSession.getSession returns null once the stored session is null, a logout makes
     * this false even though the session object stays in place.
     */
    public boolean isLogin() {
        if (loginSession == null) {
            return false;
        }
        if (loginSession.getUserInfo() == null) {
            return false;
        }
        if (loginSession.getDeviceInfo() == null) {
            return false;
        }
        if (loginSession.getSession() == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns false and writes nothing when not logged in.
     */
    public boolean logout() {
        if (isLogin()) {
            UserInfo userInfo = loginSession.getUserInfo();
            //在数据库中将用户标记为已退出，下次进来要能判断出来，需要重新登录
            userInfo.setLogout(true);
            UserInfoDao.update(userInfo);
            //清除掉当前所使用数据
            loginSession.setSession(null);
            return true;
        }
        return false;
    }

    public BaiduInfo getBaiduInfo() {
        return baiduInfo;
    }

    public void setBaiduInfo(BaiduInfo baiduInfo) {
        this.baiduInfo = baiduInfo;
    }

}
