/*
 * Obtains service tokens for the first system account of the type returned by
 * SystemUtils.b(context), and looks up account data around them. getStData2 either serves a cached
 * token that isStDataValid judges unexpired or calls AccountManager.getAuthToken and blocks until
 * it answers, turning the result bundle into an STInfo through createSTInfo; given a listener, it
 * starts StInfoLoader instead and returns at once. parseBundleResult converts an
 * AccountManagerFuture into an STInfo for a listener. getAccount, getAccountName and getStatus
 * select accounts[0], so when there are several accounts of that type only the first is used.
 */
package com.lenovo.lsf.lenovoid.userauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;

import com.lenovo.lsf.lenovoid.OnSTInfoListener;
import com.lenovo.lsf.lenovoid.STInfo;
import com.lenovo.lsf.lenovoid.data.DataCache;
import com.lenovo.lsf.lenovoid.net.AccountAuthInfo;
import com.lenovo.lsf.lenovoid.net.AuthRequestFactory;
import com.lenovo.lsf.lenovoid.utility.ClientInfo;
import com.lenovo.lsf.lenovoid.utility.DeviceUtils;
import com.lenovo.lsf.lenovoid.utility.ErrorReporter;
import com.lenovo.lsf.lenovoid.utility.LogUtils2;
import com.lenovo.lsf.lenovoid.utility.SystemUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class UserAuthHelper {
    /**
     * These three keys are passed to DataCache b() to read the cached token, its stored time and
     * its TTL, both in seconds; "authtoken" is also the bundle key for the token in getAuthToken
     * results.
     */
    private static final String AUTH_TOKEN_TYPE = "authtoken";
    private static final String AUTH_TOKEN_TYPE_TIME = "authtokenTime";
    private static final String AUTH_TOKEN_TYPE_TTL = "authtokenTtl";
    private static final String TAG = "SSOSingleUserAuth";

    public static STInfo getStData2(Context context, String authType, boolean from, OnSTInfoListener listener, Bundle options) {
        AccountManager accountManager;
        // Synchronous path: the calling thread blocks until the authenticator answers. On failure
        // the error code can be null, as for a missing account, a null bundle, an interactive
        // intent or an exception.
        if (listener == null) {
            try {
                Account account = getAccount(context, SystemUtils.b(context));
                if (account == null) {
                    LogUtils2.a(TAG, "account == null");
                    return createSTInfo(false, null, null);
                }
                String stData = DataCache.a().b(context, account.name, authType, AUTH_TOKEN_TYPE);
                String stDataTime = DataCache.a().b(context, account.name, authType, AUTH_TOKEN_TYPE_TIME);
                String stDataTtl = DataCache.a().b(context, account.name, authType, AUTH_TOKEN_TYPE_TTL);
                // from=true skips the cache check and is forwarded to the authenticator as
                // get_st_no_from_catche. from=false returns the cached token only while
                // isStDataValid holds and otherwise falls through to getAuthToken.
                if (from) {
                    DataCache.a().a(context, stData, true);
                } else if (isStDataValid(stData, stDataTtl, stDataTime)) {
                    return createSTInfo(true, stData, stDataTtl);
                }
                Bundle authOptions = new Bundle();
                authOptions.putString("source", DeviceUtils.g(context));
                authOptions.putString("androidPackageName", context.getPackageName());
                authOptions.putString("androidApplicationName", ClientInfo.c().b());
                authOptions.putBoolean("get_st_no_from_catche", from);
                Bundle bundle = null;
                accountManager = AccountManager.get(context);
                // An Activity context is handed to the authenticator and waits without a timeout.
                // Other contexts use the overload available at the SDK level, with
                // notifyAuthFailure false from ICE_CREAM_SANDWICH on, and wait at most 120
                // seconds.
                if (context instanceof Activity) {
                    bundle = accountManager.getAuthToken(account, authType, authOptions, (Activity) context, null, null).getResult();
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    bundle = accountManager.getAuthToken(account, authType, authOptions, null, null, null).getResult(120, TimeUnit.SECONDS);
                } else {
                    bundle = accountManager.getAuthToken(account, authType, authOptions, false, null, null).getResult(120, TimeUnit.SECONDS);
                }
                if (bundle == null) {
                    LogUtils2.a(TAG, "getAuthToken result == null");
                    return createSTInfo(false, null, null);
                }
                Intent intent = (Intent) bundle.getParcelable("intent");
                if (intent == null) {
                    stData = bundle.getString(AUTH_TOKEN_TYPE);
                    String errorCode = bundle.getString("errorCode");
                    LogUtils2.a(TAG, "syncGetStData error code === " + errorCode);
                    stDataTtl = bundle.getString("authtoken_ttl");
                    // A value counts as a token only if its first three characters are not "USS"
                    // in any case; otherwise it is treated as an error string.
                    if (stData != null && !stData.substring(0, 3).equalsIgnoreCase("USS")) {
                        return createSTInfo(true, stData, stDataTtl);
                    }
                    // This errorCode value is returned unchanged and, unlike the cases below, is
                    // not sent to ErrorReporter.
                    if ("USS-0195".equalsIgnoreCase(errorCode)) {
                        return createSTInfo(false, "USS-0195", null);
                    }
                    String ecode = "";
                    // The reported code is everything after the first five characters of stData,
                    // or empty when stData is null or shorter than five.
                    if (stData != null && stData.length() >= 5) {
                        ecode = stData.substring(5);
                    }
                    LogUtils2.a(TAG, "syncGetStData errorCode === " + ecode);
                    ErrorReporter.c().a(ecode, context);
                    return createSTInfo(false, ecode, stDataTtl);
                }
                // the authenticator asks for user interaction
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UserAuthManager.getInstance();
                context.startActivity(intent);
                return createSTInfo(false, null, null);
            } catch (Exception e) {
                // Any exception, including cancellation, timeout or a non-numeric cached time or
                // TTL, ends in a failed STInfo with a null error code.
                LogUtils2.a(TAG, "syncGetStData exception === " + e.toString());
            }
            return createSTInfo(false, null, null);
        } else {
            // Asynchronous path: the returned STInfo is new and unfilled. The result reaches the
            // listener from StInfoLoader, which receives from, authType and options.
            STInfo info = new STInfo();
            new StInfoLoader(from, context, authType, options, listener).start();
            return info;
        }
    }

    /**
     * Reduces the future's result to one success flag and one string. A non-empty errorCode entry
     * wins over the token, a missing token becomes USS-C1000, and each exception type maps to a
     * fixed code. Failures go to ErrorReporter with their message, and the listener, if any, gets
     * an STInfo built by createSTInfo.
     */
    static void parseBundleResult(AccountManagerFuture future, OnSTInfoListener listener, String authType, Context context) {
        LogUtils2.a(TAG, "[sdk parseBuddleResultInfo] ==AccountManagerCallback==");
        String stDataTtl = null;
        boolean isSuccess = false;
        String result;
        String errorMessage;
        try {
            Bundle bundle = (Bundle) future.getResult();
            if (bundle == null) {
                // A null bundle is routed into the AuthenticatorException branch, giving
                // USS-C0208.
                throw new AuthenticatorException();
            }
            result = bundle.getString("errorCode");
            // An empty errorCode string counts as absent, so the token field is consulted instead.
            if (result != null && !"".equals(result)) {
                LogUtils2.a(TAG, "[sdk parseBuddleResult] errorCode:********** " + result);
                errorMessage = bundle.getString("errorMessage");
            } else {
                result = bundle.getString(AUTH_TOKEN_TYPE);
                errorMessage = null;
                if (result != null) {
                    isSuccess = true;
                    stDataTtl = bundle.getString("authtoken_ttl");
                } else {
                    result = "USS-C1000";
                }
            }
        } catch (IOException e) {
            LogUtils2.a(TAG, "[sdk parseBuddleResult] IOException:" + e.getMessage());
            result = "USS-C1000";
            errorMessage = null;
        } catch (OperationCanceledException e) {
            LogUtils2.c(TAG, "[sdk parseBuddleResult] android.accounts.OperationCanceledException");
            result = "USS-C0001";
            errorMessage = "OperationCanceledException";
        } catch (AuthenticatorException e) {
            LogUtils2.c(TAG, "[sdk parseBuddleResult] AuthenticatorException:" + e.getMessage());
            result = "USS-C0208";
            errorMessage = "AuthenticatorException";
        } catch (Exception e) {
            LogUtils2.c(TAG, "[sdk parseBuddleResult] AuthenticatorException:" + e.getMessage());
            result = "USS-C0208";
            errorMessage = "AuthenticatorException";
        }
        if (!isSuccess) {
            ErrorReporter.c().a(result, errorMessage);
        }
        if (listener != null) {
            listener.onFinished(createSTInfo(isSuccess, result, stDataTtl));
        }
    }

    /**
     * The second argument is stored as the token on success and as the error code on failure; the
     * TTL is kept only on success.
     */
    public static STInfo createSTInfo(boolean isSuccess, String stData, String stDataTtl) {
        STInfo sti = new STInfo();
        sti.setStinfo(isSuccess);
        if (isSuccess) {
            sti.setSt(stData);
            sti.setStTTL(stDataTtl);
        } else {
            sti.setErrorCode(stData);
        }
        return sti;
    }

    /**
     * Times are in seconds. Example: stored time 1000 and TTL 10000 give expireTime 3800; now 3000
     * is valid, now 3800 or later is not, and now 900, a clock moved back, is rejected. A TTL of
     * 7200 or less puts expireTime at or before oldTime, so such a token is never served from
     * cache. A null token, time or TTL yields false, and a non-numeric time or TTL throws
     * NumberFormatException.
     */
    static boolean isStDataValid(String stData, String ttl, String stDataTime) {
        if (stData != null) {
            LogUtils2.c(TAG, "getStData(): cache soldtime == " + stDataTime);
            LogUtils2.c(TAG, "getStData(): cache soldttl == " + ttl);
            if (stDataTime == null || ttl == null) {
                return false;
            }
            long oldTime = Long.valueOf(stDataTime).longValue();
            // the cached token counts as expired two hours before its TTL runs out
            long expireTime = (oldTime + Long.valueOf(ttl).longValue()) - 7200;
            Time t = new Time();
            t.setToNow();
            // toMillis gives milliseconds, so dividing by 1000 puts now in the same seconds as the
            // stored time and TTL.
            long newTime = t.toMillis(false) / 1000;
            if (newTime < oldTime) {
                LogUtils2.c(TAG, "getStData(): system time changed, st is invalid");
                return false;
            } else if (newTime < expireTime) {
                LogUtils2.c(TAG, "getStData(): cache stdata is valid");
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when no account of the type exists; otherwise the first entry in
     * AccountManager's order.
     */
    public static Account getAccount(Context context, String type) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(type);
        if (accounts != null && accounts.length > 0) {
            return accounts[0];
        }
        return null;
    }

    /**
     * Exact, case-sensitive match on the account name; null if no account matches.
     */
    public static Account getAccountByName(Context context, String name) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(SystemUtils.b(context));
        Log.d("UserAuthHelper", "getAccountByName:accounts.length ==" + accounts.length);
        for (Account account : accounts) {
            if (account.name.equals(name)) {
                return account;
            }
        }
        return null;
    }

    /**
     * A null stData or brandId returns null without a request. Otherwise the result of
     * AuthRequestFactory.f is returned as is, after its non-null d() and c() values are passed to
     * DataCache together with stData.
     */
    public static AccountAuthInfo getAuthInfo(Context context, String stData, String brandId) {
        if (stData == null || brandId == null) {
            LogUtils2.c("UserAuthHelper", "authToken is null or authTokenType is null");
            return null;
        }
        AccountAuthInfo info = AuthRequestFactory.f(context, stData, brandId);
        if (info != null) {
            String userId = info.d();
            String alias = info.c();
            if (userId != null) {
                DataCache.a().d(context, stData, userId);
            }
            if (alias != null) {
                DataCache.a().c(context, stData, alias);
            }
        }
        return info;
    }

    public static String getAccountName(Context context) {
        Account account = getAccount(context, SystemUtils.b(context));
        if (account == null) {
            return null;
        }
        return account.name;
    }

    /**
     * Returns 2 when an account of the type exists and 1 otherwise; UserAuthManager maps 2 to
     * ONLINE.
     */
    public static int getStatus(Context context) {
        Account account = getAccount(context, SystemUtils.b(context));
        if (account == null) {
            LogUtils2.a(TAG, "getStatus offline");
            return 1;
        }
        return 2;
    }
}
