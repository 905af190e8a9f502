// Stand-in for the platform's permission controller, as far as this app asks it: no app is exempt
// from hibernation. Like a binder reply, the answer comes after the caller has gone to wait for
// it, through the caller's executor.
package com.velnenor.device;

import android.permission.PermissionControllerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPermissionControllerManager;

import java.util.concurrent.Executor;
import java.util.function.IntConsumer;

@Implements(value = PermissionControllerManager.class, isInAndroidSdk = false)
public class DevicePermissionController extends ShadowPermissionControllerManager {

    @Implementation
    protected void getHibernationEligibility(String packageName, Executor executor,
            IntConsumer callback) {
        Thread caller = Thread.currentThread();
        new Thread(() -> {
            while (caller.getState() == Thread.State.RUNNABLE) {
                Thread.yield();
            }
            executor.execute(() -> callback.accept(
                    PermissionControllerManager.HIBERNATION_ELIGIBILITY_ELIGIBLE));
        }).start();
    }
}
