/*
 * Checks the transparent activity that a pinned shortcut opens: it forwards to the shortcut's
 * target app or to SpecialAppsConfigActivity, and it finishes itself in both cases. Each test
 * installs the special apps and builds the shortcut intent with startAsShortcut. It then reads the
 * one intent the activity started from its Robolectric shadow.
 */
package com.velnenor.cta;

import static com.velnenor.cta.SpecialAppsActivityTest.GE;
import static com.velnenor.cta.SpecialAppsActivityTest.SAFE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpecialTransparentActivityTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Starts the activity with the intent that the pinned shortcut carries. */
    private SpecialTransparentActivity startAsShortcut(String pkg, String label) {
        // The extras copy what a pinned shortcut carries: the target package, a launch class built
        // as the package plus .MainActivity, and the label that the config screen later shows.
        Intent shortcut = new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName("com.velnenor.cta",
                        "com.velnenor.cta.SpecialTransparentActivity"))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("package_name", pkg)
                .putExtra("class_name", pkg + ".MainActivity")
                .putExtra("app_label", label);
        // setup() runs the create, start and resume steps, so any launch the activity makes and
        // its finish call have already happened when this returns.
        return Robolectric.buildActivity(SpecialTransparentActivity.class, shortcut).setup().get();
    }

    @Test
    public void startsEnabledAppAndFinishes() {
        SpecialAppsActivityTest.installSpecialApps(mContext);
        SpecialTransparentActivity activity = startAsShortcut(GE, "Game enhancer");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(GE, GE + ".MainActivity"), started.getComponent());
        assertEquals("from_shortcut", started.getStringExtra("launch_way"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disabledAppOpensConfigScreenFromHomeScreen() {
        SpecialAppsActivityTest.installSpecialApps(mContext);
        // SAFE is disabled for the user, so the activity opens the config screen instead of the
        // app. The package and label are passed along so that screen can name the app.
        mContext.getPackageManager().setApplicationEnabledSetting(SAFE,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        SpecialTransparentActivity activity = startAsShortcut(SAFE, "Security center");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(mContext, SpecialAppsConfigActivity.class),
                started.getComponent());
        assertEquals(SAFE, started.getStringExtra("package_name"));
        assertEquals("Security center", started.getStringExtra("app_label"));
        // home_screen must be true on this path; the default of false in the read means an absent
        // extra fails the check.
        assertTrue(started.getBooleanExtra("home_screen", false));
        assertTrue(activity.isFinishing());
    }
}
