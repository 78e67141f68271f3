// Stand-in for Tencent MTA analytics (com.tencent.stat), written from its callers; records nothing remote.
package com.tencent.stat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Tencent MTA analytics: sends nothing anywhere. registerActivityLifecycleCallbacks
 * follows the activities' resume/pause as page start/end events and only writes them to logcat
 * when StatConfig's debug switch is on. Registering twice has no further effect.
 */
public class StatService {

    private static final String TAG = "StatService";
    private static Application registeredOn;

    private StatService() {
    }

    public static synchronized void registerActivityLifecycleCallbacks(Application application) {
        if (application == null || registeredOn == application) {
            return;
        }
        registeredOn = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (StatConfig.isDebugEnable()) {
                    Log.d(TAG, "page start: " + activity.getClass().getName());
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (StatConfig.isDebugEnable()) {
                    Log.d(TAG, "page end: " + activity.getClass().getName());
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
