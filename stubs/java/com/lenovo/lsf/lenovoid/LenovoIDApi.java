/*
 * Stand-in for the sign-in SDK (Lenovo ID, com.lenovo.lsf.lenovoid): a local sign-in service. The app's
 * calls go through the first commit's UserAuthManager; on a phone without the system sign-in app that
 * uses the in-app sign-in (userauth.QuickLoginHelper): showAccountPage opens AccountPageActivity, where
 * the user types an account; getStData hands its ticket ("st-" + Base64url(account), which the cloud
 * stand-in accepts); getUserId/getAccountInfo/getUkiInfo answer for that account; setLogout ends it.
 * For unattended runs the system property smartpan.signin.account fills the account page.
 */
package com.lenovo.lsf.lenovoid;

import android.content.Context;
import android.content.Intent;
import android.app.Activity;
import android.os.Bundle;

import com.lenovo.lsf.lenovoid.userauth.QuickLoginHelper;
import com.lenovo.lsf.lenovoid.userauth.UserAuthManager;

public final class LenovoIDApi {
    private LenovoIDApi() {
    }

    public static void init(Context context, String rid, OnInitFinishListener listener) {
        UserAuthManager.getInstance().init(context.getApplicationContext(), listener);
    }

    public static LOGIN_STATUS getStatus(Context context) {
        return UserAuthManager.getInstance().getLoginStatus(context);
    }

    public static void showAccountPage(Context context, String rid, OnThirdLoginListener listener) {
        Intent intent = new Intent(context, AccountPageActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The ticket of the signed-in account, or an error code ("USS-...") when there is none. */
    public static String getStData(Context context, String rid) {
        STInfo info = UserAuthManager.getInstance().getStInfo(context, rid, false, null, null);
        return info.isStinfo() ? info.getSt() : info.getErrorCode();
    }

    /** A fresh ticket, delivered to the listener. */
    public static void getStDataInfoEx(Context context, String rid, OnSTInfoListener listener, Bundle options) {
        UserAuthManager.getInstance().getStInfo(context, rid, true, listener, options);
    }

    public static AccountInfo getUserId(Context context, String st, String rid) {
        AccountInfo info = new AccountInfo();
        String id = UserAuthManager.getInstance().getUserId(context, st, rid);
        if (id != null && id.startsWith("USS")) {
            info.setErrorMessage(id);
        } else {
            info.setUserId(id);
        }
        return info;
    }

    public static AccountInfo getAccountInfo(Context context, String st, String rid) {
        return UserAuthManager.getInstance().getAccountInfo(context, st, rid);
    }

    public static void getUkiInfo(Context context, OnUkiInfoListener listener, String rid) {
        UserAuthManager.getInstance().fetchUkiInfo(context, listener, rid);
    }

    public static void setLogout(Context context) {
        QuickLoginHelper.signOut(context);
        UserAuthManager.getInstance().notifyLogout();
    }
}
