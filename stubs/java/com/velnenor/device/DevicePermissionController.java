// Stand-in for the platform's permission controller, as far as this app asks it: an app whose
// auto-revoke app-op the user set to ignored is exempt from hibernation, every other app is
// eligible. Like a binder reply, the answer comes after the caller has gone to wait for it,
// through the caller's executor.
package com.velnenor.device;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.permission.PermissionControllerManager;

import org.robolectric.RuntimeEnvironment;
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
        Context context = RuntimeEnvironment.getApplication();
        // This never answers HIBERNATION_ELIGIBILITY_EXEMPT_BY_SYSTEM, which the platform's
        // permission controller gives to apps that the system itself exempts from hibernation.
        int state = PermissionControllerManager.HIBERNATION_ELIGIBILITY_ELIGIBLE;
        try {
            int uid = context.getPackageManager().getPackageUid(packageName, 0);
            if (context.getSystemService(AppOpsManager.class).checkOpNoThrow(
                    AppOpsManager.OP_AUTO_REVOKE_PERMISSIONS_IF_UNUSED, uid, packageName)
                    == AppOpsManager.MODE_IGNORED) {
                state = PermissionControllerManager.HIBERNATION_ELIGIBILITY_EXEMPT_BY_USER;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is gone is answered as eligible.
        }
        final int answer = state;
        Thread caller = Thread.currentThread();
        new Thread(() -> {
            while (caller.getState() == Thread.State.RUNNABLE) {
                Thread.yield();
            }
            executor.execute(() -> callback.accept(answer));
        }).start();
    }
}
