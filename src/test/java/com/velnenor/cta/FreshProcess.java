/*
 * Resets the app's process-wide state after each test, as a JUnit rule. before() records which
 * threads are alive. after() waits for the threads the test started, drains the netfilter
 * executor, and only then clears static singletons and caches by reflection, so no worker still
 * running can touch a singleton after it is reset. Any reflective, interrupt or execution failure
 * is rethrown as an AssertionError, so it fails the test that just ran rather than the next one.
 */
package com.velnenor.cta;

import com.velnenor.cta.drawer.DrawerHelper;
import com.velnenor.cta.model.AppManager;
import com.velnenor.cta.model.AppPermissionGroup;
import com.velnenor.cta.provider.DataProcessorBuilder;
import com.velnenor.cta.provider.PermissionDataCache;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.cta.receiver.WallAppReceiver;
import com.velnenor.cta.service.GuardService;
import com.velnenor.cta.service.SecurityGuardService;
import com.velnenor.cta.ui.GrantPermissionsActivity;
import com.velnenor.cta.util.PowerDatabaseOperator;
import com.velnenor.cta.util.PowerOptimizerService;
import com.velnenor.cta.util.Utils;
import com.velnenor.device.DeviceServiceManager;
import com.velnenor.securityguard.HookService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ends each test as the app's process ends, so that the next test's application starts as a new
 * process does: Robolectric gives every test a new application, but the app's per-process
 * singletons would otherwise live on into the next test.
 */
public class FreshProcess extends ExternalResource {
    /**
     * Snapshot of the threads alive when the test started. getAllStackTraces returns a new map, so
     * threads started later never appear in it.
     */
    private Set<Thread> mThreadsBefore;

    @Override
    protected void before() {
        mThreadsBefore = Thread.getAllStackTraces().keySet();
    }

    @Override
    protected void after() {
        try {
            // The app's one-off worker threads, and its netfilter worker, finish their work
            // before the process ends; otherwise they would reach into the next test's process.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only threads started during this test that carry the default Thread-N name are
                // joined. Each gets up to ten seconds, and join simply returns at the timeout if
                // the thread is still running.
                if (!mThreadsBefore.contains(thread) && thread.getName().startsWith("Thread-")) {
                    thread.join(10000);
                }
            }
            finishNetfilterWork();
            drop();
        } catch (ReflectiveOperationException | InterruptedException | ExecutionException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the guard as the boot does, and returns once it has sent its initial netfilter rules
     * to the hook.
     */
    public static void startGuard(HookService hook) throws InterruptedException {
        Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
        // Polls every 10 ms, at most 500 times, so it waits about five seconds; it returns without
        // failing if the hook never reports a handled call.
        for (int i = 0; i < 500 && !hook.wasHandled(); i++) {
            Thread.sleep(10);
        }
    }

    /** Returns once the app's netfilter worker has sent every rule that it was given. */
    public static void finishNetfilterWork()
            throws ReflectiveOperationException, InterruptedException, ExecutionException {
        ((ExecutorService) field(PermissionDataHelper.class, "singleThreadExecutor").get(null))
                .submit(() -> { }).get();
    }

    private static void drop() throws ReflectiveOperationException {
        // Setting a static instance to null keeps the next test from reaching an object built for
        // the previous test's application.
        field(DrawerHelper.class, "instance").set(null, null);
        ShowByApplicationFragment.resetSearchMode();
        // SQLiteHelper is looked up by name. Its instance is closed before being dropped, so its
        // open database is not carried into the next test.
        Object helper = field(Class.forName("com.velnenor.cta.provider.SQLiteHelper"), "sInstance")
                .get(null);
        if (helper != null) {
            ((android.database.sqlite.SQLiteOpenHelper) helper).close();
            field(helper.getClass(), "sInstance").set(null, null);
        }
        ((Map<?, ?>) field(DataProcessorBuilder.class, "sProcessorMap").get(null)).clear();
        field(PermissionDataCache.class, "sInstance").set(null, null);
        ((AtomicBoolean) field(PermissionDataCache.class, "sServicesState").get(null)).set(true);
        // The service manager drops the binder of the process that died.
        ((Map<?, ?>) field(DeviceServiceManager.class, "sAdded").get(null)).remove("security-guard");
        ((Set<?>) field(SecurityGuardService.class, "systemAppUidSet").get(null)).clear();
        ((android.util.SparseArray<?>) field(SecurityGuardService.class, "sPackageNameUidCache")
                .get(null)).clear();
        field(PowerDatabaseOperator.class, "sInstance").set(null, null);
        ((List<?>) field(PowerOptimizerService.class, "mDelayList").get(null)).clear();
        field(AppManager.class, "mAppOps").set(null, null);
        AppPermissionGroup.mPermissionNameToGroup.clear();
        ((Map<?, ?>) field(GrantPermissionsActivity.class, "sCurrentGrantRequests").get(null)).clear();
        field(WallAppReceiver.class, "INIT_FLAG").set(null, false);
        field(WallAppReceiver.class, "mScreenReceiver").set(null, null);
        field(WallAppReceiver.class, "mIsPoInstalled").set(null, false);
        Utils.DEFAULT_SYSTEM_SMS_PACKAGE_ARRAY.clear();
    }

    /**
     * Finds a field declared directly on owner, private or not, and makes it accessible. Inherited
     * fields are not found, and a wrong name throws NoSuchFieldException, which after() turns into
     * a test failure.
     */
    public static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
