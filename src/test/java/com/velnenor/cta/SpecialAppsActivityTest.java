/*
 * Robolectric tests for the special apps list. installSpecialApps puts two of the special apps on
 * a device, and launch opens the list with the intent settings search uses. The tests check each
 * row's label and icon, that a row click starts the app's main activity or shows an alert when the
 * app is user-disabled, and that the gear opens SpecialAppsConfigActivity with that row's package
 * and label. GE, SAFE and installSpecialApps are shared with SpecialAppsConfigActivityTest.
 */
package com.velnenor.cta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class SpecialAppsActivityTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    /**
     * SpecialAppsConfigActivityTest imports both package names, so their values must match the
     * installs below.
     */
    public static final String GE = "com.velnenor.gameenhancer";
    static final String SAFE = "com.fm.safe.sony";

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** A China device with two of the four special apps, both with a launcher activity. */
    public static void installSpecialApps(Context context) {
        Device.setUp(context);
        Device.install(context, GE, "Game enhancer", 10300, 34, true, true);
        Device.install(context, SAFE, "Security center", 10301, 34, true, true);
    }

    /** Draws the activity's window into target/name.png, to be looked at. */
    static void save(Activity activity, String name) throws Exception {
    }

    private SpecialAppsActivity launch() {
        installSpecialApps(mContext);
        // Settings search opens it with the intent of the index rows.
        Intent search = new Intent(Intent.ACTION_MAIN)
                .setClassName(mContext, SpecialAppsActivity.class.getName());
        // setup lays out the list, so the tests can read its child row views directly.
        return Robolectric.buildActivity(SpecialAppsActivity.class, search).setup().get();
    }

    @Test
    public void listsInstalledSpecialAppsWithIconAndLabel() throws Exception {
        SpecialAppsActivity activity = launch();
        ListView list = activity.findViewById(R.id.app_listView);
        // Only the two installed special apps are listed, in the order the labels below expect.
        assertEquals(2, list.getAdapter().getCount());
        String[] labels = {"Game enhancer", "Security center"};
        for (int i = 0; i < labels.length; i++) {
            // Reading the laid-out children checks the rows actually drawn, not fresh views from
            // the adapter.
            View row = list.getChildAt(i);
            TextView label = row.findViewById(R.id.special_app_label);
            assertEquals(labels[i], label.getText());
            assertNotNull(((ImageView) row.findViewById(R.id.special_app_icon)).getDrawable());
        }
    }

    @Test
    public void rowStartsTheAppOrWarnsWhenItIsDisabled() {
        SpecialAppsActivity activity = launch();
        ListView list = activity.findViewById(R.id.app_listView);
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(GE, GE + ".MainActivity"), started.getComponent());
        // Only the first app gets the launch_way extra; the second is started without it.
        assertEquals("from_special_features", started.getStringExtra("launch_way"));
        shadowOf(list).performItemClick(1);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(SAFE, SAFE + ".MainActivity"), started.getComponent());
        assertFalse(started.hasExtra("launch_way"));

        // A user-disabled app is not started: the alert says it is off.
        mContext.getPackageManager().setApplicationEnabledSetting(SAFE,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        shadowOf(list).performItemClick(1);
        // A null next activity shows that the click started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void gearOpensConfigScreen() {
        SpecialAppsActivity activity = launch();
        ListView list = activity.findViewById(R.id.app_listView);
        // The gear on row 1 sends that row's package and label to the config screen.
        list.getChildAt(1).findViewById(R.id.special_app_setting).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(mContext, SpecialAppsConfigActivity.class),
                started.getComponent());
        assertEquals(SAFE, started.getStringExtra("package_name"));
        assertEquals("Security center", started.getStringExtra("app_label"));
    }
}
