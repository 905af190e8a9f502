package com.velnenor.cta.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import com.velnenor.cta.FreshProcess;
import com.velnenor.device.Device;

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

    /** Registers the receiver as WallAppReceiver registers it. */
    public static void register(Context context) {
        ScreenReceiver receiver = new ScreenReceiver(context);
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(receiver, screenFilter, Context.RECEIVER_EXPORTED);
        context.registerReceiver(receiver,
                new IntentFilter(ScreenReceiver.ACTION_LOOP_AUTO_POWER_OPTIMIZER),
                ScreenReceiver.PERMISSION_LOOP_AUTO_POWER_OPTIMIZER, null,
                Context.RECEIVER_NOT_EXPORTED);
    }

    /** Once the main looper has run, the pending alarm whose intent has the action, or null. */
    public static ScheduledAlarm alarm(Context context, String action) {
        shadowOf(Looper.getMainLooper()).idle();
        for (ScheduledAlarm alarm
                : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void userPresentCancelsEnhanceAlarmAndReschedulesInterval() {
        Device.setUp(mContext);
        register(mContext);
        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(SystemClock.elapsedRealtime() + 600000,
                alarm(mContext, ScreenReceiver.ACTION_SCREENOFF_ENHANCE_ALARM).getTriggerAtMs());
        // Unlocked half a minute later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        mContext.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertNull(alarm(mContext, ScreenReceiver.ACTION_SCREENOFF_ENHANCE_ALARM));
        assertEquals(SystemClock.elapsedRealtime() + 60000,
                alarm(mContext, ScreenReceiver.ACTION_ALARM).getTriggerAtMs());
    }
}
