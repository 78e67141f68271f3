/*
 * Counts started activities and treats the count going from 0 back to 1 as a return to the
 * foreground. On that return it checks for a live login and a dropped remote link, and if both
 * hold it starts a new CMAPI login. init must run once with the Application; until then
 * isForeground is false and no callbacks arrive.
 */
package com.lenovo.smartpan.receiver;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.model.LoginManage;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.protocal.ResultListener;

/**
 * Watches whether any activity of the app is started. When the app comes back to the foreground
 * while a device session is live but the remote-access link has dropped (core status 4), it logs
 * in to CMAPI again with the stored credentials; the result reaches the screens through
 * NetworkStateManager.
 */
public class ForegroundObserver implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = ForegroundObserver.class.getSimpleName();
    /**
     * Compared against CMAPI's own status from getBaseInfo(), not against NetworkStateManager's
     * status codes.
     */
    private static final int STATUS_DISCONNECTED = 4;
    /**
     * Set only by init; stays null if init never runs.
     */
    private static ForegroundObserver INSTANCE;

    private int startedCount = 0;
    /**
     * Starts false so the first activity start at launch does not trigger a re-login; it becomes
     * true only after the count has dropped to 0.
     */
    private boolean wasInBackground = false;

    private ForegroundObserver() {
    }

    /**
     * Synchronized, together with the null check, so repeated calls register the callbacks only
     * once.
     */
    public static synchronized void init(Application application) {
        if (INSTANCE != null || application == null) {
            return;
        }
        INSTANCE = new ForegroundObserver();
        application.registerActivityLifecycleCallbacks(INSTANCE);
    }

    public static boolean isForeground() {
        return INSTANCE != null && INSTANCE.startedCount > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // When one activity opens another, the new one starts before the old one stops, so the
        // count goes 1, 2, 1 and never reaches 0; only start, stop to 0, then start again counts
        // as a return.
        if (startedCount == 1 && wasInBackground) {
            wasInBackground = false;
            onBackToForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Keeps the count from going negative when a stop arrives for an activity started before
        // registration.
        if (startedCount > 0) {
            startedCount--;
        }
        if (startedCount == 0) {
            wasInBackground = true;
        }
    }

    private void onBackToForeground() {
        LoginManage loginManage = LoginManage.getInstance();
        OneServerUserInfo user = loginManage.getOneServerUserInfo();
        // Needs a login session, a user and a non-empty remote username, or nothing happens.
        if (!loginManage.isLogin() || user == null || TextUtils.isEmpty(user.getMnetUsername())) {
            return;
        }
        // Any failure in the CMAPI calls is only logged, so a lifecycle callback never throws from
        // here.
        try {
            CMAPI cmapi = CMAPI.getInstance();
            if (cmapi.getBaseInfo().getStatus() == STATUS_DISCONNECTED) {
                Log.d(TAG, "back to foreground with the link down, login again");
                // Only errors are logged here.
                cmapi.login(user.getMnetUsername(), user.getMnetmm(), new ResultListener() {
                    @Override
                    public void onError(int code) {
                        Log.d(TAG, "re-login failed: " + code);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "re-login on foreground failed", e);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
