package com.lenovo.smartpan;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.lenovo.smartpan.db.helper.DatabaseHelper;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.receiver.ForegroundObserver;
import com.lenovo.smartpan.receiver.NetworkStateManager;
import com.lenovo.smartpan.service.OneSpaceService;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.protocal.ConnectStatusListener;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The application Robolectric makes for the tests (its "Test" + name rule): MyApplication itself, with the
 * service that Android would hand to its bindService, since Robolectric binds a null binder otherwise.
 */
public class TestMyApplication extends MyApplication {
    static ServiceController<OneSpaceService> service;

    @Override
    public void onCreate() {
        // tests run a debug build: the crash reporter, whose handler ends the process on any uncaught
        // exception of a background thread, stays off as MyApplication leaves it off in debug builds
        getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        freshProcess();
        service = Robolectric.buildService(OneSpaceService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, OneSpaceService.class),
                service.get().onBind(new Intent(this, OneSpaceService.class)));
        super.onCreate();
    }

    /** Robolectric makes an application per test in one JVM; what a new process would start with is set back. */
    private static void freshProcess() {
        try {
            java.lang.reflect.Field used = com.bumptech.glide.request.target.ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
            used.setAccessible(true);
            used.setBoolean(null, false);
            java.lang.reflect.Field id = com.bumptech.glide.request.target.ViewTarget.class.getDeclaredField("tagId");
            id.setAccessible(true);
            id.setInt(null, 0);
            // the app's per-process state holders start empty; the VPN core's Java side (CMAPI) lives on
            // in this JVM, so the old listener of NetworkStateManager is taken off it first
            Object network = get(NetworkStateManager.class, "INSTANCE");
            if (network != null) {
                java.lang.reflect.Field l = NetworkStateManager.class.getDeclaredField("connectListener");
                l.setAccessible(true);
                CMAPI.getInstance().removeConnectionStatusListener((ConnectStatusListener) l.get(network));
            }
            set(NetworkStateManager.class, "INSTANCE", null);
            set(ForegroundObserver.class, "INSTANCE", null);
            DatabaseHelper db = (DatabaseHelper) get(DatabaseHelper.class, "instance");
            if (db != null) {
                try {
                    db.close();
                } catch (RuntimeException e) {
                    // Robolectric closed its databases with the last test
                }
            }
            set(DatabaseHelper.class, "instance", null);
            set(MyApplication.class, "isRestarting", false);
            ((java.util.List<?>) get(MyApplication.class, "activityList")).clear();
            LoginManage.getInstance().setLoginSession(null);
            LoginManage.getInstance().setOneServerUserInfo(null);
            LoginManage.getInstance().setBaiduInfo(null);
            set(com.lenovo.smartpan.utils.ClickUtils.class, "lastClickTime", 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Class<?> c, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(Class<?> c, String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
