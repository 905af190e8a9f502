/*
 * Schedules two wakeup alarms that start PowerOptimizerService: a main alarm with a variable delay
 * and an enhance alarm with a fixed ten-minute delay. Screen off arms both, while unlocking
 * re-arms the main alarm and cancels the enhance one. The loop action re-arms one of the two,
 * chosen by an extra. The alarm manager and both pending intents are created once in the
 * constructor and reused, so each cancel matches the intent that set its alarm.
 */
package com.velnenor.cta.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.velnenor.cta.util.PowerOptimizerService;
import com.velnenor.cta.util.Utils;

/**
 * Only a Context constructor exists, so instances are created and registered from code rather than
 * instantiated by the framework from the manifest.
 */
public class ScreenReceiver extends BroadcastReceiver {

    private AlarmManager mAlarmManager;
    private Context mContext;
    private PendingIntent mAlarmIntent;
    private PendingIntent mEnhanceAlarmIntent;
    public static final String INTERVAL_KILL_KEY = "interval_kill_time";
    public static final String ENHANCE_KILL_KEY = "enhance_kill";
    /**
     * 600 * 1000 ms is 600000 ms, ten minutes.
     */
    public static final int INTERVAL_KILL_TIME = 600 * 1000;
    public static final int INTERVAL_ENHANCE_KILL_TIME = 600 * 1000;
    /**
     * 60 * 1000 ms, one minute; the default delay when a broadcast carries no INTERVAL_KILL_KEY
     * extra.
     */
    public static final int SCREEN_OFF_DELAY_INTERVAL = 60  * 1000;
    public static final String ACTION_ALARM = "com.velnenor.cta.SCREENOFF_ALARM";
    public static final String ACTION_CALL_SCREEN_RECEIVER_AGAIN = "com.velnenor.cta.CALL_SCREEN_RECEIVER_AGAIN";

    public static final String PERMISSION_CALL_SCREEN_RECEIVER_AGAIN = "com.velnenor.cta.permission.CALL_SCREEN_RECEIVER_AGAIN";
    public static final String ACTION_LOOP_AUTO_POWER_OPTIMIZER = "com.velnenor.cta.LOOP_AUTO_POWER_OPTIMIZER";
    public static final String PERMISSION_LOOP_AUTO_POWER_OPTIMIZER = "com.velnenor.cta.permission.LOOP_AUTO_POWER_OPTIMIZER";
    public static final String CLIENT_PACKAGE_NAME = "com.velnenor.smartoptimizer";
    public static final String ACTION_SCREENOFF_ENHANCE_ALARM
            = "com.velnenor.cta.SCREENOFF_ENHANCE_ALARM";

    private static String TAG = ScreenReceiver.class.getSimpleName();

    public ScreenReceiver(Context c) {
        super();
        mContext = c;
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Both pending intents use request code 0 but differ in action, so the system keeps them
        // apart and each alarm can be cancelled on its own.
        mAlarmIntent = PendingIntent.getService(mContext, 0,
                new Intent(c, PowerOptimizerService.class).setAction(ACTION_ALARM),
                PendingIntent.FLAG_IMMUTABLE);
        mEnhanceAlarmIntent = PendingIntent.getService(mContext, 0,
                new Intent(c, PowerOptimizerService.class).setAction(ACTION_SCREENOFF_ENHANCE_ALARM),
                PendingIntent.FLAG_IMMUTABLE);
    }

    private void startAlarm(int ms) {
        // The trigger time is relative to elapsedRealtime, so it keeps counting while the device
        // sleeps, and the WAKEUP type wakes the device to deliver it. Example: ms 60000 fires one
        // minute after this call.
        mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ms , mAlarmIntent);
    }

    private void stopAlarm() {
        mAlarmManager.cancel(mAlarmIntent);
    }

    private void startEnhanceAlarm(int ms) {
        mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime() + ms , mEnhanceAlarmIntent);
    }

    private void stopEnhanceAlarm() {
        mAlarmManager.cancel(mEnhanceAlarmIntent);
    }

    /**
     * Returns true when this app's own package can no longer be looked up, in which case onReceive
     * ignores the broadcast.
     */
    private boolean isUIDInvalid() {
        PackageManager packageManager = mContext.getPackageManager();
        try {
            packageManager.getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.Log.e(TAG, "catch exception:" + e.toString());
        }
        return true;
    }

    @Override
    public void onReceive(Context c, Intent intent) {

        if(isUIDInvalid()){
            return;
        }

        // Unlocking and the explicit re-call action restart the main alarm as well, not only
        // screen off.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
                || Intent.ACTION_USER_PRESENT.equals(intent.getAction())
                || ACTION_CALL_SCREEN_RECEIVER_AGAIN.equals(intent.getAction())) {

            int time = intent.getIntExtra(INTERVAL_KILL_KEY, SCREEN_OFF_DELAY_INTERVAL);

            // Cancelling first leaves only the newly computed trigger time pending.
            stopAlarm();
            Utils.Log.d(TAG, "Receive interval time:" + time);
            startAlarm(time);
        }

        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            stopEnhanceAlarm();
            Utils.Log.d(TAG, "startEnhanceAlarm");
            // With no extra, screen off thus yields a main alarm at now plus 60000 ms and an
            // enhance alarm at now plus 600000 ms.
            startEnhanceAlarm(INTERVAL_KILL_TIME);

        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            Utils.Log.d(TAG, "stopEnhanceAlarm");
            stopEnhanceAlarm();

        } else if (ACTION_LOOP_AUTO_POWER_OPTIMIZER.equals(intent.getAction())) {
            // A missing extra counts as false, so a loop broadcast without it re-arms the main
            // alarm using the interval extra or its one-minute default.
            boolean enhance_kill = intent.getBooleanExtra(ENHANCE_KILL_KEY, false);
            if(enhance_kill) {
                stopEnhanceAlarm();
                Utils.Log.d(TAG, "startEnhanceAlarm");
                startEnhanceAlarm(INTERVAL_ENHANCE_KILL_TIME);

            } else {
                int time = intent.getIntExtra(INTERVAL_KILL_KEY, SCREEN_OFF_DELAY_INTERVAL);

                stopAlarm();
                Utils.Log.d(TAG, "Receive interval time:" + time);
                startAlarm(time);
            }
        }
    }
}
