/*
 * Checks the dialog that PresetService shows for a newly installed app, driving the service the
 * way the platform does and answering the dialog as a user would. startPreset starts the service,
 * runs the main looper until the dialog is up and checks that it is a system window, and clickRow
 * flips one permission switch found by its listed text. Each test then reads the outcome back from
 * the package manager and from the PermissionDataHelper store. A legacy app (target 22) gets
 * LegacyAppPreSettingDialog, whose switches take effect only on OK, while a runtime app (target
 * 34) gets another dialog whose switches act at once.
 */
package com.velnenor.cta.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.cta.FreshProcess;
import com.velnenor.cta.R;
import com.velnenor.cta.provider.PermissionDataCache;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.device.Device;
import com.velnenor.securityguard.HookService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
// The location prompt's pictures are animated images, which need the native graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresetServiceTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Application mContext = RuntimeEnvironment.getApplication();
    private final PackageManager mPm = mContext.getPackageManager();

    private HookService mHook;

    @Before
    public void setUp() {
        // Device.setUp prepares the simulated device and returns the hook that the legacy test
        // hands to FreshProcess.startGuard.
        mHook = Device.setUp(mContext);
    }

    /** Starts the service as the platform does and returns the dialog it shows. */
    private Dialog startPreset(Intent intent) {
        // The device shows the default icon for an app that has none of its own.
        shadowOf(mPm).setApplicationIcon(intent.getStringExtra("packageName"),
                mContext.getDrawable(android.R.drawable.sym_def_app_icon));
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        Robolectric.buildService(PresetService.class, intent).create().startCommand(0, 1);
        // Runs whatever the service queued on the main looper, so a posted dialog is showing
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A service has no activity window to attach to, so its dialog must use the system dialog
        // window type to appear at all.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG,
                dialog.getWindow().getAttributes().type);
        return dialog;
    }

    /** Clicks the switch of the listed row with the given text. */
    private void clickRow(Dialog dialog, int textId) {
        ListView list = dialog.findViewById(R.id.list);
        String text = mContext.getString(textId);
        // Only rows the ListView has laid out are its children, so a row scrolled out of view is
        // not found and ends in the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.contentEquals(((TextView) row.findViewById(R.id.permission_name)).getText())) {
                // The idle runs anything the switch's listener queued, so the caller can check
                // results right after.
                row.findViewById(R.id.permission_switch).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(text + " is not listed");
    }

    private boolean revokedCompat(String pkg, String permission) {
        // For an app that targets an API before runtime permissions, the platform keeps the
        // permission granted and marks a revocation with this flag, so checkPermission alone
        // cannot show the legacy dialog's choice.
        return (mPm.getPermissionFlags(permission, pkg, Process.myUserHandle())
                & PackageManager.FLAG_PERMISSION_REVOKED_COMPAT) != 0;
    }

    @Test
    public void legacyInstallShowsLegacyDialogAndOkStoresTheSwitches() throws Exception {
        String pkg = "com.example.legacy";
        // The guard runs from boot on, and has sent its initial netfilter rules before the app is
        // installed.
        FreshProcess.startGuard(mHook);
        // Uid 10140 and target SDK 22 make this the legacy case; the requested permissions follow
        // the two flags.
        Device.install(mContext, pkg, "Legacy app", 10140, 22, false, true,
                "android.permission.CAMERA", "android.permission.READ_CONTACTS",
                "android.permission.INTERNET");
        // The app learns of the install only through this broadcast, which carries the uid; the
        // service start it triggers is picked up just below.
        mContext.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg))
                .putExtra(Intent.EXTRA_UID, 10140));
        shadowOf(Looper.getMainLooper()).idle();

        Intent preset = shadowOf(mContext).getNextStartedService();
        assertEquals(PresetService.class.getName(), preset.getComponent().getClassName());
        Dialog dialog = startPreset(preset);
        assertTrue(dialog instanceof LegacyAppPreSettingDialog);
        assertEquals("Legacy app", ((TextView) dialog.findViewById(R.id.app_name)).getText());
        assertNotNull(((ImageView) dialog.findViewById(R.id.app_icon)).getDrawable());

        // Only the camera row is turned off: after OK its stored value is 0 and CAMERA is revoked,
        // while an untouched row reads 1 and READ_CONTACTS stays unrevoked.
        clickRow(dialog, R.string.cta_list_l1_turn_on_cam_picture_app_txt);
        // The legacy dialog applies nothing before OK; this click stores every switch and
        // dismisses the dialog.
        dialog.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        PermissionDataHelper helper = new PermissionDataHelper(mContext, "sqlite");
        assertEquals(0, helper.getPermission(10140, pkg, 11));
        assertEquals(1, helper.getPermission(10140, pkg, 3));
        assertTrue(revokedCompat(pkg, "android.permission.CAMERA"));
        assertFalse(revokedCompat(pkg, "android.permission.READ_CONTACTS"));
    }

    @Test
    public void runtimeAppDialogGrantsAtOnceAndAsksForLocation() throws Exception {
        String pkg = "com.example.maps";
        // Target SDK 34 makes this a runtime-permission app, so the service shows its other
        // dialog.
        Device.install(mContext, pkg, "Maps", 10150, 34, false, true,
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.READ_CONTACTS",
                "android.permission.INTERNET");
        Dialog dialog = startPreset(new Intent(mContext, PresetService.class)
                .putExtra("packageName", pkg));
        assertFalse(dialog instanceof LegacyAppPreSettingDialog);
        assertEquals("Maps", ((TextView) dialog.findViewById(R.id.app_name)).getText());

        // A runtime app's switch acts at once, with no OK step: the contacts permission is granted
        // straight after the click.
        clickRow(dialog, R.string.cta_list_l1_read_contacts_app_txt);
        assertEquals(PackageManager.PERMISSION_GRANTED,
                mPm.checkPermission("android.permission.READ_CONTACTS", pkg));

        // The location row does not simply toggle; it opens a second prompt with the four choices
        // checked below.
        clickRow(dialog, R.string.cta_list_l1_turn_on_ls_app_txt);
        Dialog location = ShadowDialog.getLatestDialog();
        assertTrue(location != dialog && location.isShowing());
        for (int id : new int[] {R.id.permission_allow_button,
                R.id.permission_allow_foreground_only_button, R.id.permission_one_time_button,
                R.id.permission_deny_button}) {
            assertEquals(View.VISIBLE, location.findViewById(id).getVisibility());
        }
        // A fresh app has no precise choice yet, so approximate is granted while in use.
        location.findViewById(R.id.permission_allow_foreground_only_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(location.isShowing());
        // Allow while in use gives no background access and, with no precise choice made, no fine
        // location either.
        assertEquals(PackageManager.PERMISSION_GRANTED,
                mPm.checkPermission("android.permission.ACCESS_COARSE_LOCATION", pkg));
        assertEquals(PackageManager.PERMISSION_DENIED,
                mPm.checkPermission("android.permission.ACCESS_FINE_LOCATION", pkg));
        assertEquals(PackageManager.PERMISSION_DENIED,
                mPm.checkPermission("android.permission.ACCESS_BACKGROUND_LOCATION", pkg));
    }

    @Test
    public void runtimeAppGetsNoDialogWhileCtaIsOff() {
        String pkg = "com.example.notes";
        Device.install(mContext, pkg, "Notes", 10160, 34, false, true,
                "android.permission.READ_CONTACTS");
        // Switching the services off in the shared cache keeps the service from showing a dialog;
        // the service is started directly because startPreset would demand a showing dialog.
        PermissionDataCache.getInstance().setServicesState(false, mContext);
        Robolectric.buildService(PresetService.class, new Intent(mContext, PresetService.class)
                .putExtra("packageName", pkg)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
