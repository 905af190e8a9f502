/*
 * Checks the alarms that ScreenReceiver schedules in answer to screen-off, unlock and removal of
 * the power optimizer. bootWithOptimizer installs and signs the optimizer and sends boot, after
 * which the program has the screen receiver registered. alarm idles the main looper, then scans
 * the AlarmManager shadow for an alarm by its intent action. Expected trigger times are computed
 * from SystemClock.elapsedRealtime, which is the same clock the alarms use, so only idleFor moves
 * time forward between steps.
 */
package com.velnenor.cta.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.velnenor.cta.FreshProcess;
import com.velnenor.device.Device;
import com.velnenor.securityguard.HookService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenReceiverTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Context mContext = RuntimeEnvironment.getApplication();

    public static final String OPTIMIZER = "com.velnenor.smartoptimizer";

    /**
     * Installs the platform-signed power optimizer and boots: the program registers the screen
     * receiver.
     */
    public static void bootWithOptimizer(Context context) {
        // The uid 10200 given here is the one the removal broadcast carries later as EXTRA_UID.
        Device.install(context, OPTIMIZER, "PO", 10200, 34, true, false);
        Device.sign(context, OPTIMIZER, Device.PLATFORM_KEY);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Once the main looper has run, the pending alarm whose intent has the action, or null. */
    public static ScheduledAlarm alarm(Context context, String action) {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the first match in the shadow's list; if several alarms share an action, the
        // later ones are never seen.
        for (ScheduledAlarm alarm
                : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // The saved intent comes from the PendingIntent's shadow, so the action compared is
            // the one the receiver put into the alarm.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void userPresentCancelsEnhanceAlarmAndOptimizerRemovalStopsTheAlarms()
            throws Exception {
        HookService hook = Device.setUp(mContext);
        bootWithOptimizer(mContext);
        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // 600000 ms puts the enhance alarm ten minutes after the screen-off, with no time having
        // passed between scheduling and this read.
        assertEquals(SystemClock.elapsedRealtime() + 600000,
                alarm(mContext, ScreenReceiver.ACTION_SCREENOFF_ENHANCE_ALARM).getTriggerAtMs());
        // Unlocked half a minute later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        mContext.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The unlock removes the pending enhance alarm and leaves an ACTION_ALARM in its place.
        assertNull(alarm(mContext, ScreenReceiver.ACTION_SCREENOFF_ENHANCE_ALARM));
        assertEquals(SystemClock.elapsedRealtime() + 60000,
                alarm(mContext, ScreenReceiver.ACTION_ALARM).getTriggerAtMs());

        // The optimizer's removal reaches the receiver that the running guard registered.
        FreshProcess.startGuard(hook);
        // Deleting the package before sending the broadcast keeps the package manager consistent
        // with the removal the receiver is told about.
        shadowOf(mContext.getPackageManager()).deletePackage(OPTIMIZER);
        mContext.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:" + OPTIMIZER)).putExtra(Intent.EXTRA_UID, 10200));
        shadowOf(Looper.getMainLooper()).idle();
        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // After the removal, a fresh screen-off schedules no enhance alarm.
        assertNull(alarm(mContext, ScreenReceiver.ACTION_SCREENOFF_ENHANCE_ALARM));
    }
}
