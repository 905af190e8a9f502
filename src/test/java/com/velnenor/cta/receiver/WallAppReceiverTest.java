/*
 * Checks how WallAppReceiver keeps the permission table in line with boot and with packages being
 * added, removed or having their data cleared. setUp prepares the device and starts the guard,
 * which registers the receiver that package broadcasts reach. Each test installs apps, sends a
 * broadcast, and then waits in two stages: first the main looper delivers the broadcast, then
 * finishTasks drains the serial AsyncTask executor and idles again for the posted results. Rows
 * are read through PermissionDataHelper, and -1 means no row exists.
 */
package com.velnenor.cta.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;

import com.velnenor.cta.FreshProcess;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.cta.service.GuardService;
import com.velnenor.cta.util.Utils;
import com.velnenor.device.Device;
import com.velnenor.securityguard.HookService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WallAppReceiverTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Application mContext = RuntimeEnvironment.getApplication();

    /** Lets the receiver's tasks on the serial AsyncTask executor finish, then their results. */
    private void finishTasks() throws Exception {
        // The serial executor runs tasks in the order they were submitted, so this no-op completes
        // only after every task the receiver queued before it.
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        // The 10-second bound turns a stuck task into a TimeoutException instead of a hung test.
        last.get(10, TimeUnit.SECONDS);
        // Runs the results that finished tasks posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int read(String pkg, String column) {
        // Uses the same sqlite backend as the program, so it sees the receiver's writes.
        try (Cursor c = new PermissionDataHelper(mContext, "sqlite").queryPermissions(null,
                "package_name = ?", new String[] {pkg}, null)) {
            return c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow(column)) : -1;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Device.setUp returns the hook that startGuard needs.
        HookService hook = Device.setUp(mContext);
        // The guard runs from boot on, and has sent its initial netfilter rules before any app is
        // installed.
        FreshProcess.startGuard(hook);
    }

    @Test
    public void bootRecordsSystemSmsAppsStartsGuardAndSchedulesJob() throws Exception {
        Device.install(mContext, "com.sonyericsson.conversations", "Messages", 1001, 34, true, true,
                "android.permission.SEND_SMS");
        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        finishTasks();

        // The declared SEND_SMS gives state 1, and an undeclared column keeps its default of 3.
        assertEquals(1, read("com.sonyericsson.conversations", "send_sms"));
        assertEquals(3, read("com.sonyericsson.conversations", "screencapture"));
        // A package that was never installed gets no row at all.
        assertEquals(-1, read("com.fm.mms.sony", "send_sms"));
        // getNextStartedService takes the first service started since setUp, which must be
        // GuardService.
        assertEquals(GuardService.class.getName(),
                shadowOf(mContext).getNextStartedService().getComponent().getClassName());
        // The job is looked up by id 1001; if no job were pending, job would be null and the next
        // line would throw.
        JobInfo job = mContext.getSystemService(JobScheduler.class).getPendingJob(1001);
        assertEquals(android.Manifest.permission.BIND_JOB_SERVICE,
                mContext.getPackageManager().getServiceInfo(job.getService(), 0).permission);
    }

    /** Package broadcasts reach the receiver that the running GuardService registers. */
    private void sendPackageBroadcast(String action, String pkg, int uid) throws Exception {
        // The package URI plus EXTRA_UID has the same shape as the platform's own package
        // broadcasts.
        mContext.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg))
                .putExtra(Intent.EXTRA_UID, uid));
        shadowOf(Looper.getMainLooper()).idle();
        finishTasks();
    }

    @Test
    public void addedRuntimeAppGetsItsRow() throws Exception {
        Device.install(mContext, "com.example.camera", "Camera app", 10110, 34, false, true,
                "android.permission.CAMERA", "android.permission.READ_CONTACTS",
                "android.permission.INTERNET");
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.camera", 10110);

        // CAMERA and READ_CONTACTS are declared but not granted, so they read 0. INTERNET gives 1
        // in the network column. The undeclared SEND_SMS keeps 3.
        assertEquals(0, read("com.example.camera", "camera"));
        assertEquals(0, read("com.example.camera", "contacts"));
        assertEquals(1, read("com.example.camera", "network"));
        assertEquals(3, read("com.example.camera", "send_sms"));
        // Unlike boot, an added package starts no service.
        assertNull(shadowOf(mContext).getNextStartedService());
    }

    @Test
    public void removedAppLosesItsRowsAndSavedDefault() throws Exception {
        Device.install(mContext, "com.example.sms", "SMS app", 10120, 34, false, true,
                "android.permission.SEND_SMS");
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.sms", 10120);
        assertEquals(0, read("com.example.sms", "send_sms"));
        // Saves this package as the previous default, so that its removal can be shown to clear
        // the saved value.
        Utils.savePreviousDefaultPackage("packagename", "com.example.sms", mContext);

        // The package leaves the package manager before its removal broadcast, in the same order
        // as on a device.
        shadowOf(mContext.getPackageManager()).deletePackage("com.example.sms");
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.sms", 10120);
        assertEquals(-1, read("com.example.sms", "send_sms"));
        assertEquals("", Utils.getPreviousDefaultPackage("packagename", mContext));
    }

    @Test
    public void dataClearedRefreshesColumnsAndRegrantsDefaultSmsApp() throws Exception {
        PackageManager pm = mContext.getPackageManager();
        Device.install(mContext, "com.example.camera", "Camera app", 10110, 34, false, true,
                "android.permission.CAMERA", "android.permission.READ_CONTACTS");
        Device.install(mContext, "com.example.sms", "SMS app", 10120, 34, false, true,
                "android.permission.SEND_SMS", "android.permission.READ_CONTACTS");
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.camera", 10110);
        // The grant is given after the row was written, so the data-cleared broadcast must reread
        // the grants to produce camera 1 with contacts still 0.
        pm.grantRuntimePermission("com.example.camera", "android.permission.CAMERA",
                Process.myUserHandle());
        // Making this package the default SMS app is why clearing its data ends with both of its
        // declared permissions granted.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");

        sendPackageBroadcast(Intent.ACTION_PACKAGE_DATA_CLEARED, "com.example.camera", 10110);
        assertEquals(1, read("com.example.camera", "camera"));
        assertEquals(0, read("com.example.camera", "contacts"));

        sendPackageBroadcast(Intent.ACTION_PACKAGE_DATA_CLEARED, "com.example.sms", 10120);
        assertEquals(PackageManager.PERMISSION_GRANTED,
                pm.checkPermission("android.permission.SEND_SMS", "com.example.sms"));
        assertEquals(PackageManager.PERMISSION_GRANTED,
                pm.checkPermission("android.permission.READ_CONTACTS", "com.example.sms"));
    }
}
