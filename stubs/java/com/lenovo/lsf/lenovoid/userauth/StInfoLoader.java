/* Stand-in for the sign-in SDK (Lenovo ID, com.lenovo.lsf.lenovoid): a local sign-in service, see LenovoIDApi. */
package com.lenovo.lsf.lenovoid.userauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;

import com.lenovo.lsf.lenovoid.OnSTInfoListener;
import com.lenovo.lsf.lenovoid.utility.SystemUtils;

/** Asks the system sign-in app's authenticator for a ticket off the main thread. */
class StInfoLoader extends Thread {
    private final boolean from;
    private final Context context;
    private final String authType;
    private final Bundle options;
    private final OnSTInfoListener listener;

    StInfoLoader(boolean from, Context context, String authType, Bundle options, OnSTInfoListener listener) {
        this.from = from;
        this.context = context;
        this.authType = authType;
        this.options = options;
        this.listener = listener;
    }

    @Override
    public void run() {
        Account account = UserAuthHelper.getAccount(context, SystemUtils.b(context));
        if (account == null) {
            listener.onFinished(UserAuthHelper.createSTInfo(false, "USS-C0202", null));
            return;
        }
        options.putBoolean("get_st_no_from_catche", from);
        AccountManagerFuture<Bundle> future = AccountManager.get(context).getAuthToken(account, authType, options, false, null, null);
        UserAuthHelper.parseBundleResult(future, listener, authType, context);
    }
}
