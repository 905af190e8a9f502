/*
 * Drives PowerOptimizerService under Robolectric through its start intents and its binder, and
 * checks the effects on the shadowed system services. setUp builds the device and registers the
 * optimizer's provider. It also shares one process list with the shadow ActivityManager. app()
 * installs a package, stores its optimizer status and, optionally, adds a running process. start()
 * builds the service and joins the pass's worker thread, so assertions see a finished pass. The
 * tests check force-stops, app-op modes, standby buckets and the idle whitelist after the
 * screen-off, enhance and auto-optimize passes, and check that the binder answers only a caller
 * signed like this app.
 */
package com.velnenor.cta.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;
import android.os.IDeviceIdleController;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.velnenor.cta.FreshProcess;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.cta.receiver.ScreenReceiver;
import com.velnenor.cta.receiver.ScreenReceiverTest;
import com.velnenor.device.Device;
import com.velnenor.smartoptimizer.SmartOptimizerProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PowerOptimizerServiceTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * One list shared by every app() call; each call appends to it and hands the whole list to the
     * shadow again, so processes from earlier calls stay visible.
     */
    private final List<RunningAppProcessInfo> mProcesses = new ArrayList<>();
    private ShadowActivityManager mAm;
    private AppOpsManager mAppOps;
    private IDeviceIdleController mDeviceIdle;

    @Before
    public void setUp() {
        Device.setUp(mContext);
        Robolectric.setupContentProvider(SmartOptimizerProvider.class,
                SmartOptimizerProvider.AUTHORITY);
        mAm = shadowOf(mContext.getSystemService(ActivityManager.class));
        // Set before any app() call, so that a test without running processes still has an empty
        // list rather than none.
        mAm.setProcesses(mProcesses);
        mAppOps = mContext.getSystemService(AppOpsManager.class);
        // Must follow Device.setUp, which registers the DeviceIdleController behind "deviceidle";
        // before that, the lookup has nothing to wrap.
        mDeviceIdle = IDeviceIdleController.Stub.asInterface(ServiceManager.getService("deviceidle"));
    }

    /**
     * Installs an app with its status in the optimizer's app list and, for an importance other
     * than 0, a running process.
     */
    private void app(String pkg, int uid, int status, int importance, String... perms) {
        // Always target 34, neither system nor launcher, so requested dangerous permissions start
        // ungranted (see Device.install).
        Device.install(mContext, pkg, pkg, uid, 34, false, false, perms);
        PowerDatabaseOperator.insert(mContext, pkg, status);
        // Importance 0 means the app has no running process at all, as for com.example.idle, which
        // the enhance pass then leaves alone.
        if (importance != 0) {
            RunningAppProcessInfo process = new RunningAppProcessInfo(pkg, uid, new String[] {pkg});
            process.importance = importance;
            mProcesses.add(process);
            mAm.setProcesses(mProcesses);
        }
    }

    /** Starts the service with the intent and waits for the pass that it starts on a thread. */
    private void start(Intent intent) throws InterruptedException {
        // Snapshot of live threads, so that only the threads the service starts are joined below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Robolectric.buildService(PowerOptimizerService.class, intent).create().startCommand(0, 1);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only new threads with the default "Thread-" name are waited for, each for at most 5
            // s. If a pass runs longer, the assertions run before it ends.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(5000);
            }
        }
    }

    /**
     * checkOpNoThrow hands back MODE_ERRORED as a value, where checkOp would throw.
     */
    private int mode(int op, int uid, String pkg) {
        return mAppOps.checkOpNoThrow(op, uid, pkg);
    }

    @Test
    public void screenOffAlarmStopsBackgroundAppsThatAreOptimized() throws Exception {
        // Of these five apps, only background (status 1, cached) and player (status 2, foreground
        // service) should be stopped. top is foreground, recent has a task active just now, and
        // unoptimized has status 0.
        app("com.example.background", 10101, 1, RunningAppProcessInfo.IMPORTANCE_CACHED);
        app("com.example.top", 10102, 2, RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        app("com.example.recent", 10103, 1, RunningAppProcessInfo.IMPORTANCE_CACHED);
        app("com.example.unoptimized", 10104, 0, RunningAppProcessInfo.IMPORTANCE_CACHED);
        app("com.example.player", 10105, 2, RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE,
                Manifest.permission.FOREGROUND_SERVICE);
        mDeviceIdle.addPowerSaveWhitelistApp("com.example.player");
        RecentTaskInfo recent = new RecentTaskInfo();
        recent.baseIntent = new Intent().setComponent(
                new ComponentName("com.example.recent", "com.example.recent.MainActivity"));
        // Active at the current clock, so the pass counts com.example.recent as just used and
        // spares it.
        recent.lastActiveTime = SystemClock.elapsedRealtime();
        mAm.setRecentTasks(Arrays.asList(recent));

        ScreenReceiverTest.bootWithOptimizer(mContext);
        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ScheduledAlarm interval = ScreenReceiverTest.alarm(mContext, ScreenReceiver.ACTION_ALARM);
        // The screen-off alarm is due one minute after the broadcast. The equality relies on
        // Robolectric's clock not advancing between the broadcast and this check.
        assertEquals(SystemClock.elapsedRealtime() + 60000, interval.getTriggerAtMs());
        // The alarm's saved intent is replayed as the service's start intent, so the pass runs
        // exactly as the alarm would start it.
        Intent alarmIntent = shadowOf(interval.operation).getSavedIntent();

        start(alarmIntent);
        assertTrue(mAm.isPackageForceStopped("com.example.background"));
        assertTrue(mAm.isPackageForceStopped("com.example.player"));
        assertFalse(mAm.isPackageForceStopped("com.example.top"));
        assertFalse(mAm.isPackageForceStopped("com.example.recent"));
        assertFalse(mAm.isPackageForceStopped("com.example.unoptimized"));
        // A consuming app in a foreground service also leaves the idle whitelist, and every
        // stopped app gets its background restriction.
        assertFalse(mDeviceIdle.isPowerSaveWhitelistApp("com.example.player"));
        // Uid 10101 is com.example.background, the app stopped above.
        assertEquals(AppOpsManager.MODE_IGNORED, mode(AppOpsManager.OP_RUN_ANY_IN_BACKGROUND,
                10101, "com.example.background"));
        // The pass loops: the next interval alarm is ten minutes away.
        assertEquals(SystemClock.elapsedRealtime() + 600000,
                ScreenReceiverTest.alarm(mContext, ScreenReceiver.ACTION_ALARM).getTriggerAtMs());
    }

    @Test
    public void enhanceAlarmStopsRunningOptimizedAppsButTheInputMethodAndWhiteList()
            throws Exception {
        // Unlike the screen-off pass, this pass also stops the foreground app com.example.top. The
        // input method, com.tencent.qqmusic (which the test name puts on the white list), the app
        // without a process and the status 0 app all stay.
        app("com.example.top", 10101, 2, RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        app("com.example.ime", 10102, 1, RunningAppProcessInfo.IMPORTANCE_VISIBLE);
        app("com.tencent.qqmusic", 10103, 1, RunningAppProcessInfo.IMPORTANCE_CACHED);
        app("com.example.idle", 10104, 1, 0);
        app("com.example.unoptimized", 10105, 0, RunningAppProcessInfo.IMPORTANCE_CACHED);
        // The setting holds a component as "package/.class"; its package part is what matches
        // com.example.ime.
        Settings.Secure.putString(mContext.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.ime/.Ime");
        // Loaded after app() has stored every status, so the cache holds all five apps.
        PowerDatabaseOperator.getInstance().initAppListCache(mContext);

        start(new Intent(mContext, PowerOptimizerService.class)
                .setAction(ScreenReceiver.ACTION_SCREENOFF_ENHANCE_ALARM));
        assertTrue(mAm.isPackageForceStopped("com.example.top"));
        assertFalse(mAm.isPackageForceStopped("com.example.ime"));
        assertFalse(mAm.isPackageForceStopped("com.tencent.qqmusic"));
        assertFalse(mAm.isPackageForceStopped("com.example.idle"));
        assertFalse(mAm.isPackageForceStopped("com.example.unoptimized"));
    }

    @Test
    public void autoOptimizeRestrictsEachListedApp() throws Exception {
        // Three outcomes. com.example.app has no process and is restricted fully.
        // com.tencent.qqmusic is already RARE and keeps its background running.
        // com.example.playing has a foreground-service process and is left for later.
        app("com.example.app", 10101, 1, 0);
        app("com.tencent.qqmusic", 10102, 1, 0);
        app("com.example.playing", 10103, 1, RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE);
        mDeviceIdle.addPowerSaveWhitelistApp("com.example.app");
        UsageStatsManager usage = mContext.getSystemService(UsageStatsManager.class);
        usage.setAppStandbyBucket("com.tencent.qqmusic", UsageStatsManager.STANDBY_BUCKET_RARE);
        PowerDatabaseOperator.getInstance().initAppListCache(mContext);

        // Sent as WallAppReceiver sends it; a package that is gone is skipped.
        start(new Intent(mContext, PowerOptimizerService.class)
                .setAction("com.velnenor.cta.AUTO_OPTIMIZE_INSTALLEDAPP")
                .putStringArrayListExtra("PACKAGE_NAME", new ArrayList<>(Arrays.asList(
                        "com.example.gone", "com.example.app", "com.tencent.qqmusic",
                        "com.example.playing"))));
        assertEquals(AppOpsManager.MODE_IGNORED,
                mode(AppOpsManager.OP_RUN_ANY_IN_BACKGROUND, 10101, "com.example.app"));
        // The pass moves the app from its default bucket to FREQUENT.
        assertEquals(UsageStatsManager.STANDBY_BUCKET_FREQUENT,
                usage.getAppStandbyBucket("com.example.app"));
        assertFalse(mDeviceIdle.isPowerSaveWhitelistApp("com.example.app"));
        // A white-listed consuming app keeps running in the background, but not its background
        // services; a more restricted bucket stays as it is.
        assertEquals(AppOpsManager.MODE_ALLOWED,
                mode(AppOpsManager.OP_RUN_ANY_IN_BACKGROUND, 10102, "com.tencent.qqmusic"));
        assertEquals(AppOpsManager.MODE_IGNORED,
                mode(AppOpsManager.OP_RUN_IN_BACKGROUND, 10102, "com.tencent.qqmusic"));
        assertEquals(UsageStatsManager.STANDBY_BUCKET_RARE,
                usage.getAppStandbyBucket("com.tencent.qqmusic"));
        // An app in use keeps its bucket, and its restriction waits for a screen-off pass.
        assertEquals(AppOpsManager.MODE_ALLOWED,
                mode(AppOpsManager.OP_RUN_ANY_IN_BACKGROUND, 10103, "com.example.playing"));
        // ACTIVE is the bucket the app had before the pass, since no test code changed it.
        assertEquals(UsageStatsManager.STANDBY_BUCKET_ACTIVE,
                usage.getAppStandbyBucket("com.example.playing"));
    }

    /** A client as another process sees the binder: every call is a transaction. */
    private static IPowerOptimizerInterface remote(IBinder binder) {
        // The anonymous Binder has no attached interface, so asInterface returns the AIDL proxy,
        // not the service object. Every call is then marshalled through Parcels into the service's
        // onTransact, which also tests AppPermissionGroupPO's parcelling.
        return IPowerOptimizerInterface.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        });
    }

    @Test
    public void binderServesClientsWithThisAppsSignatureOnly() throws Exception {
        String app = "com.example.app";
        app(app, 10101, 1, 0, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        // The optimizer package shares the platform key that Device.setUp gives this app.
        // com.example.other gets a different certificate, so only uid 10200 should be served.
        Device.install(mContext, ScreenReceiverTest.OPTIMIZER, "PO", 10200, 34, true, false);
        Device.sign(mContext, ScreenReceiverTest.OPTIMIZER, Device.PLATFORM_KEY);
        Device.install(mContext, "com.example.other", "Other", 10201, 34, false, false);
        Device.sign(mContext, "com.example.other", new Signature("0badc0de"));
        // The app syncs an account of its own.
        Account account = new Account("me", app + ".account");
        // The account type matches the sync adapter's type below, and the adapter belongs to the
        // app, so the service can find and toggle this sync.
        shadowOf(AccountManager.get(mContext)).addAccount(account);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {new SyncAdapterType(
                app + ".sync", account.type, true, true, false, false, null, app)});
        // onBind is called directly on a created service, so the test needs no bindService.
        IPowerOptimizerInterface po = remote(Robolectric.buildService(PowerOptimizerService.class)
                .create().get().onBind(new Intent(mContext, PowerOptimizerService.class)));

        // From here on, every binder call appears to come from the optimizer's uid.
        ShadowBinder.setCallingUid(10200);
        // Status 2 sets the background op to IGNORED and makes the app's sync not syncable (0).
        // Status 0 below undoes both. The uid argument is given both as 0 and as 10101.
        assertEquals(0, po.setBackgroundActivityStatus(app, 0, 2, false));
        assertEquals(AppOpsManager.MODE_IGNORED, po.getBackgroundActivityStatus(app, 0));
        assertEquals(0, ContentResolver.getIsSyncable(account, app + ".sync"));
        assertEquals(0, po.setBackgroundActivityStatus(app, 10101, 0, false));
        assertEquals(AppOpsManager.MODE_ALLOWED, po.getBackgroundActivityStatus(app, 10101));
        assertTrue(ContentResolver.getSyncAutomatically(account, app + ".sync"));
        // The optimizer had turned the app's boot receiver off, and asks for it back.
        PackageManager pm = mContext.getPackageManager();
        ComponentName receiver = new ComponentName(app, app + ".BootReceiver");
        shadowOf(pm).addReceiverIfNotPresent(receiver);
        // Flag 0 is used here, so the component state is set with no extra flags.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // The last argument true asks for the disabled boot receiver to be enabled again along
        // with status 0.
        assertEquals(0, po.setBackgroundActivityStatus(app, 10101, 0, true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(receiver));

        // The app requested CAMERA and READ_CONTACTS, which are dangerous and ungranted at target
        // 34. So two groups come back, CAMERA first, with the label from Device's group table.
        List<AppPermissionGroupPO> groups = po.getPermissionList(app);
        assertEquals(2, groups.size());
        AppPermissionGroupPO camera = groups.get(0);
        assertEquals("android.permission-group.CAMERA", camera.name);
        assertEquals("Camera", camera.label.toString());
        assertFalse(camera.granted);
        // Granting the group grants its one member permission, CAMERA.
        assertEquals(0, po.setPermission(app, "android.permission-group.CAMERA", true));
        assertEquals(PackageManager.PERMISSION_GRANTED, mContext.getPackageManager()
                .checkPermission(Manifest.permission.CAMERA, app));
        // The grant is also recorded in the app's permission database as value 1 under key 11 for
        // uid 10101 and the package.
        assertEquals(1, new PermissionDataHelper(mContext, "sqlite").getPermission(10101, app, 11));
        assertTrue(po.getPermissionList(app).get(0).granted);

        // The caller's uid now has a foreign signature. Every call is refused with -1 or null and
        // changes nothing, so CAMERA stays granted.
        ShadowBinder.setCallingUid(10201);
        assertEquals(-1, po.getBackgroundActivityStatus(app, 0));
        assertEquals(-1, po.setBackgroundActivityStatus(app, 0, 2, false));
        assertNull(po.getPermissionList(app));
        assertEquals(-1, po.setPermission(app, "android.permission-group.CAMERA", false));
        assertEquals(PackageManager.PERMISSION_GRANTED, mContext.getPackageManager()
                .checkPermission(Manifest.permission.CAMERA, app));
    }
}
