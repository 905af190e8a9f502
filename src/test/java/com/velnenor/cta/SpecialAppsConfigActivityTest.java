/*
 * Robolectric tests for the config screen of one special app. open installs the special apps and
 * starts the activity with the package and label extras the gear sends; the tests then tap rows in
 * its function list. Row 0 pins a shortcut, and the switch in row 1 turns the app off and on
 * through the package manager's enabled setting. For the game enhancer, the switch instead sends a
 * preparation broadcast and the app stays enabled. A disabled app makes row 0 show an alert, and
 * its OK button turns the app back on.
 */
package com.velnenor.cta;

import static com.velnenor.cta.SpecialAppsActivityTest.GE;
import static com.velnenor.cta.SpecialAppsActivityTest.SAFE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpecialAppsConfigActivityTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The switch changes this package manager's enabled settings, and the tests read them back
     * from it.
     */
    private final PackageManager mPm = mContext.getPackageManager();

    /** Opens the config screen as the special apps list's gear does. */
    private SpecialAppsConfigActivity open(String pkg, String label) {
        SpecialAppsActivityTest.installSpecialApps(mContext);
        return Robolectric.buildActivity(SpecialAppsConfigActivity.class,
                new Intent(mContext, SpecialAppsConfigActivity.class)
                        .putExtra("package_name", pkg).putExtra("app_label", label))
                .setup().get();
    }

    @Test
    public void stopAppFunctionDisablesAndEnablesTheApp() {
        SpecialAppsConfigActivity activity = open(SAFE, "Security center");
        // The screen's window is this app's, whatever app it configures.
        assertEquals(mContext.getPackageName(), activity.getWindow().getAttributes().packageName);
        ListView list = activity.findViewById(R.id.list_function);
        // Two clicks on the same switch go from user-disabled to an explicit enabled state, not
        // back to the default.
        list.getChildAt(1).findViewById(R.id.stop_function_switch).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                mPm.getApplicationEnabledSetting(SAFE));
        list.getChildAt(1).findViewById(R.id.stop_function_switch).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                mPm.getApplicationEnabledSetting(SAFE));
    }

    @Test
    public void gameEnhancerIsAskedToPrepareInsteadOfDisabled() throws Exception {
        SpecialAppsConfigActivity activity = open(GE, "Game enhancer");
        ListView list = activity.findViewById(R.id.list_function);
        // For the game enhancer, row 2 shows the disable warning text.
        assertEquals(mContext.getString(R.string.game_enhancer_disable_warning),
                ((TextView) list.getChildAt(2).findViewById(R.id.description)).getText());
        list.getChildAt(1).findViewById(R.id.stop_function_switch).performClick();
        // Exactly one broadcast is sent, addressed by component to the game enhancer's receiver.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.velnenor.cta.REQUEST_PREPARATION_COMPONENT_ENABLED_STATE_DISABLED_USER",
                sent.get(0).getAction());
        assertEquals(new ComponentName(GE, GE + ".common.GEComponentEnabledStateChangeReceiver"),
                sent.get(0).getComponent());
        // Game enhancer disables itself when it is ready.
        assertTrue(SpecialAppsConfigActivity.checkAppEnabled(mContext, GE));
    }

    @Test
    public void createShortcutPinsShortcutToTransparentActivity() {
        // The shortcut is published as Settings, which the device has.
        Device.install(mContext, "com.android.settings", "Settings", 1000, 34, true, true);
        SpecialAppsConfigActivity activity = open(SAFE, "Security center");
        // Row 0 is the shortcut item, and a click pins exactly one shortcut.
        shadowOf((ListView) activity.findViewById(R.id.list_function)).performItemClick(0);
        List<ShortcutInfo> pinned = mContext.getSystemService(ShortcutManager.class)
                .getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("com.android.settings", pinned.get(0).getPackage());
        assertEquals("Security center", pinned.get(0).getShortLabel());
        // The shortcut's intent targets SpecialTransparentActivity with the package, main class
        // and label, not the app's own activity.
        Intent intent = pinned.get(0).getIntent();
        assertEquals(new ComponentName(mContext, SpecialTransparentActivity.class),
                intent.getComponent());
        assertEquals(SAFE, intent.getStringExtra("package_name"));
        assertEquals(SAFE + ".MainActivity", intent.getStringExtra("class_name"));
        assertEquals("Security center", intent.getStringExtra("app_label"));
    }

    @Test
    public void createShortcutForDisabledAppShowsAlert() {
        SpecialAppsConfigActivity activity = open(SAFE, "Security center");
        // The app is disabled through the activity's own helper before the click, so the shortcut
        // row finds it off.
        SpecialAppsConfigActivity.setAppEnabled(mContext, SAFE, false);
        shadowOf((ListView) activity.findViewById(R.id.list_function)).performItemClick(0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(mContext.getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());
        // OK turns the app back on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Idling lets the OK click's work finish before the enabled check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SpecialAppsConfigActivity.checkAppEnabled(mContext, SAFE));
    }
}
