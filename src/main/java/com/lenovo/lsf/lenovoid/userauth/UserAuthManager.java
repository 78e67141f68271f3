/*
 * Process-wide entry point that routes login status, user id, account and token queries to one of
 * two back ends: the system AccountManager through UserAuthHelper when SystemUtils.a(context) is
 * true, and QuickLoginHelper otherwise. The singleton holds the logout listener and the broadcast
 * receiver that init or registerLogoutReceiver registers on the application context. release
 * clears the singleton, unregisters the receiver and resets initialized, so a later init registers
 * again. fetchUkiInfo and fetchNameInfo start loader threads that call back into getStInfo on this
 * manager.
 */
package com.lenovo.lsf.lenovoid.userauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.lsf.lenovoid.AccountInfo;
import com.lenovo.lsf.lenovoid.LOGIN_STATUS;
import com.lenovo.lsf.lenovoid.OnAuthenListener;
import com.lenovo.lsf.lenovoid.OnInitFinishListener;
import com.lenovo.lsf.lenovoid.OnLogoutFinishListener;
import com.lenovo.lsf.lenovoid.OnSTInfoListener;
import com.lenovo.lsf.lenovoid.OnUkiInfoListener;
import com.lenovo.lsf.lenovoid.STInfo;
import com.lenovo.lsf.lenovoid.data.DataCache;
import com.lenovo.lsf.lenovoid.net.AccountAuthInfo;
import com.lenovo.lsf.lenovoid.net.AdjunctInfo;
import com.lenovo.lsf.lenovoid.net.AuthRequestFactory;
import com.lenovo.lsf.lenovoid.utility.ClientInfo;
import com.lenovo.lsf.lenovoid.utility.LogUtils2;
import com.lenovo.lsf.lenovoid.utility.SystemUtils;

public class UserAuthManager {
    /**
     * Cleared by release; a caller still holding the old object keeps its listener while
     * getInstance builds a new one.
     */
    private static UserAuthManager instance = null;
    private OnLogoutFinishListener logoutListener;
    /**
     * Set by the first init and cleared only by release; while it is set, init only calls its
     * listener.
     */
    private volatile boolean initialized = false;
    /**
     * At most one receiver is held at a time: init replaces it, while registerLogoutReceiver keeps
     * an existing one.
     */
    private UserAuthManager$LogoutReceiver logoutReceiver = null;

    private UserAuthManager() {
    }

    public static synchronized UserAuthManager getInstance() {
        if (instance == null) {
            instance = new UserAuthManager();
        }
        return instance;
    }

    /**
     * The receiver is unregistered through getApplicationContext(), the same context init and
     * registerLogoutReceiver register it on.
     */
    public void release(Context context) {
        synchronized (UserAuthManager.class) {
            instance = null;
        }
        synchronized (this) {
            this.initialized = false;
            if (this.logoutReceiver != null) {
                context.getApplicationContext().unregisterReceiver(this.logoutReceiver);
                this.logoutReceiver = null;
            }
        }
        ClientInfo.c().a();
    }

    public LOGIN_STATUS getLoginStatus(Context context) {
        int status;
        // In quick-login mode, online means QuickLoginHelper.b(context) is non-null; in system
        // mode it means UserAuthHelper.getStatus returns 2.
        if (!SystemUtils.a(context)) {
            if (QuickLoginHelper.b(context) == null) {
                LogUtils2.a("NormalSingleUserAuth", "getStatus offline");
                status = 1;
            } else {
                status = 2;
            }
            return status == 2 ? LOGIN_STATUS.ONLINE : LOGIN_STATUS.OFFLINE;
        }
        return UserAuthHelper.getStatus(context) == 2 ? LOGIN_STATUS.ONLINE : LOGIN_STATUS.OFFLINE;
    }

    /**
     * Listens only for the first of the three actions that init registers. Does nothing while a
     * receiver is already registered.
     */
    public synchronized void registerLogoutReceiver(Context context) {
        // ClientInfo.c().a(context) runs on every call, even when a receiver already exists and
        // the method returns early.
        ClientInfo.c().a(context);
        if (this.logoutReceiver != null) {
            return;
        }
        this.logoutReceiver = new UserAuthManager$LogoutReceiver();
        IntentFilter filter = new IntentFilter("com.lenovo.lsf.sdk.LENOVOUSER_STATUS");
        context.getApplicationContext().registerReceiver(this.logoutReceiver, filter);
    }

    public String getLoginAccount(Context context) {
        if (SystemUtils.a(context)) {
            return UserAuthHelper.getAccountName(context);
        }
        return QuickLoginHelper.b(context);
    }

    /**
     * The returned string may be an error code rather than an id: USS-C0202 or USS-C0206, or
     * info.b(), which getAccountInfo treats as an error code, when info carries no id. In the
     * com.lenovo.lsf.user package, the account's LenovoUser#Userid data is tried first, and an
     * empty value or an exception falls through to DataCache.
     */
    public String getUserId(Context context, String serviceId, String accountType) {
        if (SystemUtils.a(context)) {
            String userID;
            AccountAuthInfo info;
            String accountName;
            if ("com.lenovo.lsf.user".equals(context.getPackageName())) {
                LogUtils2.a("SSOSingleUserAuth", "getUserId  case 0");
                try {
                   Account account = UserAuthHelper.getAccount(context, SystemUtils.b(context));
                    if (account == null) {
                        return "USS-C0202";
                    } else {
                        userID = AccountManager.get(context).getUserData(account, "LenovoUser#Userid");
                        if (!TextUtils.isEmpty(userID)) {
                            return userID;
                        }
                    }
                } catch (Exception e) {
                }
            }
            LogUtils2.a("SSOSingleUserAuth", "getUserId  case 1");
            userID = DataCache.a().d(context, serviceId);
            if (TextUtils.isEmpty(userID)) {
                LogUtils2.a("SSOSingleUserAuth", "getUserId  case 2");
                accountName = UserAuthHelper.getAccountName(context);
                LogUtils2.a("SSOSingleUserAuth", "getUserId  case 3");
                // serviceId goes in as getAuthInfo's stData and accountType as its brandId, so a
                // null for either yields USS-C0206.
                info = UserAuthHelper.getAuthInfo(context, serviceId, accountType);
                LogUtils2.a("SSOSingleUserAuth", "info == " + info);
                if (info != null) {
                    userID = info.d();
                    if (!TextUtils.isEmpty(userID)) {
                        LogUtils2.a("SSOSingleUserAuth", "getUserId  case 4");
                        // The id is passed to DataCache under the account name, whereas
                        // getAuthInfo already passed it under serviceId.
                        DataCache.a().d(context, accountName, userID);
                    } else {
                        userID = info.b();
                    }
                } else {
                    return "USS-C0206";
                }
            }
            return userID;
        }
        // Quick-login mode tries QuickLoginHelper.a first and falls back to getAuthInfo only when
        // that value is empty.
        String userId = QuickLoginHelper.a(context);
        if (!TextUtils.isEmpty(userId)) {
            return userId;
        }
        LogUtils2.a("UserAuthManager", "getUserId  case 3");
        AccountAuthInfo info = UserAuthHelper.getAuthInfo(context, serviceId, accountType);
        LogUtils2.a("UserAuthManager", "info == " + info);
        if (info != null) {
            userId = info.d();
            if (!TextUtils.isEmpty(userId)) {
                LogUtils2.a("UserAuthManager", "getUserId  case 4");
                DataCache.a().a(context, "Userid", getLoginAccount(context), userId, null);
                return userId;
            }
            return info.b();
        }
        return "USS-C0206";
    }

    /**
     * A non-empty b() becomes the error message. Otherwise, a null e() yields USS-C0203, and an
     * e() without "@" on a verified account becomes the bound phone. For an e() containing "@" or
     * an unverified account, the adjunct's a() is used only if it lacks "@" and the adjunct's b()
     * equals "1"; for example, e()="x@y", adjunct a()="123" and b()="1" give bound phone 123.
     */
    public AccountInfo getAccountInfo(Context context, String serviceId, String accountType) {
        AccountInfo accountInfo = new AccountInfo();
        AccountAuthInfo authInfo = AuthRequestFactory.f(context, serviceId, accountType);
        String errorCode = authInfo.b();
        if (!TextUtils.isEmpty(errorCode)) {
            accountInfo.setErrorMessage(errorCode);
        } else {
            accountInfo.setVerified(authInfo.f());
            String phoneNumber = authInfo.e();
            if (phoneNumber == null) {
                accountInfo.setErrorMessage("USS-C0203");
            } else if (phoneNumber.contains("@") || !authInfo.f()) {
                AdjunctInfo authAdjunctInfo = authInfo.a();
                if (authAdjunctInfo != null) {
                    String bphone = authAdjunctInfo.a();
                    if (bphone != null) {
                        if (!bphone.contains("@")) {
                            if ("1".equals(authAdjunctInfo.b())) {
                                accountInfo.setBinded(true);
                                accountInfo.setPhoneNumber(bphone);
                            }
                        }
                    }
                }
            } else {
                accountInfo.setBinded(true);
                accountInfo.setPhoneNumber(phoneNumber);
            }
        }
        return accountInfo;
    }

    public STInfo getStInfo(Context context, String serviceId, boolean renew, OnSTInfoListener stInfoListener, Bundle options) {
        Bundle extras;
        // A null options becomes an empty Bundle, so neither back end receives null.
        if (options == null) {
            extras = new Bundle();
        } else {
            extras = options;
        }
        if (SystemUtils.a(context)) {
            return UserAuthHelper.getStData2(context, serviceId, renew, stInfoListener, extras);
        }
        // In quick-login mode a listener receives the result by callback and this method returns
        // null; in system mode it returns getStData2's unfilled STInfo instead.
        if (stInfoListener == null) {
            return QuickLoginHelper.a(context, serviceId, renew);
        }
        QuickLoginHelper.a(context, serviceId, stInfoListener, renew, extras);
        LogUtils2.a("UserAuthManager", "getStData == null");
        return null;
    }

    /**
     * Repeated calls before release only invoke l. The first call registers three actions,
     * replacing any receiver registerLogoutReceiver set up, and calls l synchronously on the
     * caller's thread.
     */
    public synchronized void init(Context context, OnInitFinishListener l) {
        if (this.initialized) {
            if (l != null) {
                l.onInitFinish();
                return;
            }
            return;
        }
        this.initialized = true;
        ClientInfo.c().a(context);
        if (this.logoutReceiver != null) {
            context.getApplicationContext().unregisterReceiver(this.logoutReceiver);
        }
        this.logoutReceiver = new UserAuthManager$LogoutReceiver();
        IntentFilter filter = new IntentFilter("com.lenovo.lsf.sdk.LENOVOUSER_STATUS");
        filter.addAction("android.intent.action.LENOVOUSER_STATUS");
        filter.addAction("com.lenovo.lsf.user.LENOVOUSER_STATUS");
        context.getApplicationContext().registerReceiver(this.logoutReceiver, filter);
        if (l != null) {
            l.onInitFinish();
        }
    }

    public void setLogoutFinishListener(OnLogoutFinishListener l) {
        this.logoutListener = l;
    }

    /**
     * Calls only the listener set last, and does nothing if none was set.
     */
    public void notifyLogout() {
        if (this.logoutListener != null) {
            this.logoutListener.onLogoutFinish();
        }
    }

    /**
     * Always uses QuickLoginHelper, whatever SystemUtils.a returns, unlike getStInfo. With a
     * listener the result arrives through AuthenListenerAdapter and null is returned. Without one,
     * the same String carries either the token or the error code, and the caller must tell the two
     * apart.
     */
    public String getSt(Context appContext, final String stMarkAppid, final boolean isRefresh, final OnAuthenListener listener, Bundle options) {
        if (options == null) {
            options = new Bundle();
        }
        AuthenListenerAdapter stListener = new AuthenListenerAdapter(this, listener);
        if (listener != null) {
            QuickLoginHelper.a(appContext, stMarkAppid, stListener, isRefresh, options);
            return null;
        }
        STInfo info = QuickLoginHelper.a(appContext, stMarkAppid, isRefresh);
        return info.isStinfo() ? info.getSt() : info.getErrorCode();
    }

    /**
     * Returns immediately, and onResultListener is called on the loader's new thread, not on the
     * caller's.
     */
    public void fetchUkiInfo(Context context, OnUkiInfoListener onResultListener, String serviceId) {
        new UkiInfoLoader(this, context, serviceId, onResultListener).start();
    }

    public void fetchNameInfo(Context context, OnUkiInfoListener onResultListener, String serviceId) {
        new NameInfoLoader(this, context, serviceId, onResultListener).start();
    }
}
