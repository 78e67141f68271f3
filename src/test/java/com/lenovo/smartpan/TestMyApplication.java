package com.lenovo.smartpan;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.lenovo.smartpan.service.OneSpaceService;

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
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
