/*
 * Checks that JobSchedulerService revokes the grants of an app that goes unused, while sparing an
 * app with recent usage and an app exempted from auto-revoke. Three apps each get CAMERA granted
 * and 1 stored in columns 11 and 20. The third is exempted through its auto-revoke app op, and
 * only the second has usage stats. onStartJob returning true means the work goes on in the
 * background, so the test polls the shadow's finished flag while idling the main looper. A second
 * start on the same service has to revoke the new grant again.
 */
package com.velnenor.cta.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;

import com.velnenor.cta.FreshProcess;
import com.velnenor.cta.model.AppManager;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JobSchedulerServiceTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Application mContext = RuntimeEnvironment.getApplication();

    @Test
    public void unusedAppLosesItsItemsButUsedAndExemptedAppsKeepThem() throws Exception {
        Device.setUp(mContext);
        PackageManager pm = mContext.getPackageManager();
        PermissionDataHelper helper = new PermissionDataHelper(mContext, "sqlite");
        String[] apps = {"com.example.unused", "com.example.used", "com.example.exempted"};
        for (int i = 0; i < apps.length; i++) {
            Device.install(mContext, apps[i], apps[i], 10160 + i, 34, false, true,
                    "android.permission.CAMERA", "android.permission.INTERNET");
            pm.grantRuntimePermission(apps[i], "android.permission.CAMERA", Process.myUserHandle());
            // uids run 10160 to 10162, matching the apps in array order.
            helper.setPermission(10160 + i, apps[i], 11, 1);
            helper.setPermission(10160 + i, apps[i], 20, 1);
        }
        // The user turned off "remove permissions if the app isn't used" for the third app.
        AppManager.setModeOPAutoRevoke(mContext, AppOpsManager.MODE_IGNORED, 10162, apps[2]);
        long now = System.currentTimeMillis();
        // The second app's monthly stats span the last two days and show it used one day ago; the
        // other two apps have no usage at all.
        shadowOf(mContext.getSystemService(UsageStatsManager.class)).addUsageStats(
                UsageStatsManager.INTERVAL_MONTHLY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(apps[1]).setFirstTimeStamp(now - TimeUnit.DAYS.toMillis(2))
                        .setLastTimeStamp(now).setLastTimeUsed(now - TimeUnit.DAYS.toMillis(1))
                        .build());

        JobSchedulerService service = Robolectric.buildService(JobSchedulerService.class).create()
                .get();
        // The job's parameters only go back to jobFinished.
        assertTrue(service.onStartJob(null));
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Idling before each sleep delivers whatever the job posts to the main thread, which it
        // may need before it can finish.
        while (!shadowOf(service).getIsJobFinished() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(shadowOf(service).getIsJobFinished());

        assertEquals(PackageManager.PERMISSION_DENIED,
                pm.checkPermission("android.permission.CAMERA", apps[0]));
        assertEquals(0, helper.getPermission(10160, apps[0], 11));
        // Only column 11 is cleared for the unused app; column 20 keeps its 1.
        assertEquals(1, helper.getPermission(10160, apps[0], 20));
        assertEquals(PackageManager.PERMISSION_GRANTED,
                pm.checkPermission("android.permission.CAMERA", apps[1]));
        assertEquals(1, helper.getPermission(10161, apps[1], 11));
        assertEquals(PackageManager.PERMISSION_GRANTED,
                pm.checkPermission("android.permission.CAMERA", apps[2]));
        assertEquals(1, helper.getPermission(10162, apps[2], 11));

        // The scheduler starts the job again on the same service; the app was granted the camera
        // once more in between and still goes unused.
        pm.grantRuntimePermission(apps[0], "android.permission.CAMERA", Process.myUserHandle());
        // The finished flag is already true from the first run, so this run is awaited through the
        // grant itself, which it must take away.
        assertTrue(service.onStartJob(null));
        end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (pm.checkPermission("android.permission.CAMERA", apps[0])
                == PackageManager.PERMISSION_GRANTED && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(PackageManager.PERMISSION_DENIED,
                pm.checkPermission("android.permission.CAMERA", apps[0]));
    }
}
