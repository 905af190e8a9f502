/*
 * Checks GrantPermissionsActivity as a requesting app meets it. install puts the app on the device
 * and records it through WallAppReceiver, request resolves the prompt by the platform's request
 * action and starts it for that app, and click and results press buttons and read the returned
 * arrays. Each test then checks what the app got back, what the package manager grants and, in
 * some, what this app stores through PermissionDataHelper. mPrompt keeps the last prompt so the
 * next request can destroy it first, and mPackage names the requester for both install and
 * request.
 */
package com.velnenor.cta.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velnenor.cta.FreshProcess;
import com.velnenor.cta.R;
import com.velnenor.cta.provider.AppPermissionProviderInfo.PermissionData;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.cta.receiver.WallAppReceiver;
import com.velnenor.device.Device;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class GrantPermissionsActivityTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private static final String PKG = "com.example.requester";
    private static final String LABEL = "Requester";
    private static final int UID = 10300;

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Kept across the requests of one test so the finished prompt can be torn down before the next
     * is created.
     */
    private ActivityController<GrantPermissionsActivity> mPrompt;
    /** The requesting app. */
    private String mPackage = PKG;

    @Before
    public void setUp() {
        Device.setUp(mContext);
    }

    /** Installs the requesting app, and tells this app as the platform does: it records it. */
    private void install(int targetSdk, String... permissions) {
        Device.install(mContext, mPackage, LABEL, UID, targetSdk, false, true, permissions);
        // The receiver is called directly with the broadcast's intent, so the app is recorded
        // before the first request without running the looper.
        new WallAppReceiver().onReceive(mContext, new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:" + mPackage)).putExtra(Intent.EXTRA_UID, UID));
    }

    /**
     * Starts the prompt for result as the requesting app does. The prompt of the request before,
     * finished by then, is destroyed first, as the system does.
     */
    private GrantPermissionsActivity request(String... permissions) {
        if (mPrompt != null) {
            // Walks the finished prompt down its lifecycle in order, so its teardown runs before
            // the next prompt is created.
            mPrompt.pause().stop().destroy();
        }
        Intent intent = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions);
        // The platform finds the prompt by its action, and starts it for another app.
        ActivityInfo prompt = mContext.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        // Another app can start the prompt only if it is exported.
        assertTrue(prompt.exported);
        intent.setClassName(prompt.packageName, prompt.name);
        mPrompt = Robolectric.buildActivity(GrantPermissionsActivity.class, intent);
        // Set before setup, which creates the activity, so the prompt knows its caller from its
        // first callback.
        shadowOf(mPrompt.get()).setCallingPackage(mPackage);
        return mPrompt.setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        View button = activity.findViewById(id);
        // performClick works on hidden views too, so the button must be visible to count as a
        // user's press.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
    }

    private static int[] results(Activity activity) {
        // Checks the result code as well as the array, whose entries follow the order of the
        // requested names.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertNotNull(result);
        return result.getIntArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS);
    }


    @Test
    public void cameraAllowedContactsDenied() {
        install(34, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        GrantPermissionsActivity activity = request(Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS);
        // The groups come in the order of their keys' hashes (an ArrayMap), not as requested.
        assertEquals("1 of 2", text(activity, R.id.current_page_text));
        assertEquals("Allow " + LABEL + " to access Contacts?", text(activity, R.id.detail_message));
        click(activity, R.id.permission_deny_button);

        assertEquals("2 of 2", text(activity, R.id.current_page_text));
        assertEquals("Allow " + LABEL + " to access Camera?", text(activity, R.id.detail_message));
        // The last answer finishes the prompt, and the result lists the names as requested, with
        // camera granted and contacts denied.
        click(activity, R.id.permission_allow_always_button);

        assertTrue(activity.isFinishing());
        assertArrayEquals(new String[] {Manifest.permission.CAMERA,
                        Manifest.permission.READ_CONTACTS},
                shadowOf(activity).getResultIntent().getStringArrayExtra(
                        PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        assertArrayEquals(new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED}, results(activity));
        PackageManager pm = mContext.getPackageManager();
        assertEquals(PackageManager.PERMISSION_GRANTED,
                pm.checkPermission(Manifest.permission.CAMERA, PKG));
        assertEquals(PackageManager.PERMISSION_DENIED,
                pm.checkPermission(Manifest.permission.READ_CONTACTS, PKG));
        // The answers are also stored in this app's database: 1 for the allowed camera, 0 for the
        // denied contacts.
        PermissionDataHelper cta = new PermissionDataHelper(mContext, "sqlite");
        assertEquals(1, cta.getPermission(UID, PKG, PermissionData.PERMISSION_CAMERA_INDEX));
        assertEquals(0, cta.getPermission(UID, PKG, PermissionData.PERMISSION_READ_CONTACTS_INDEX));
    }

    @Test
    public void whileUsingWithApproximateGrantsCoarseOnly() {
        install(34, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        GrantPermissionsActivity activity = request(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        assertEquals("Precise", text(activity, R.id.permission_location_accuracy_radio_fine));
        assertEquals("Approximate",
                text(activity, R.id.permission_location_accuracy_radio_coarse));
        // The accuracy choice appears because both fine and coarse location are requested.
        assertEquals(View.VISIBLE,
                activity.findViewById(R.id.permission_location_accuracy).getVisibility());
        // Picking Approximate before allowing while in use grants only coarse, so the result, in
        // request order, denies fine.
        click(activity, R.id.permission_location_accuracy_radio_coarse);
        click(activity, R.id.permission_allow_foreground_only_button);

        assertArrayEquals(new int[] {PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED}, results(activity));
    }

    @Test
    public void deniedWithoutPromptAfterDontAskAgain() {
        install(34, Manifest.permission.CAMERA);
        // The first answer is a plain deny; this prompt is destroyed by the next request.
        click(request(Manifest.permission.CAMERA), R.id.permission_deny_button);
        // Asked again after a denial, the prompt offers "don't ask again".
        GrantPermissionsActivity activity = request(Manifest.permission.CAMERA);
        click(activity, R.id.permission_deny_and_dont_ask_again_button);
        assertArrayEquals(new int[] {PackageManager.PERMISSION_DENIED}, results(activity));

        // After don't-ask-again, the prompt finishes during setup with a denial and shows no page.
        activity = request(Manifest.permission.CAMERA);
        assertTrue(activity.isFinishing());
        assertArrayEquals(new int[] {PackageManager.PERMISSION_DENIED}, results(activity));
    }

    @Test
    public void answerOnLockedDeviceIsAppliedAfterUnlock() {
        install(34, Manifest.permission.CAMERA);
        ShadowKeyguardManager keyguard = shadowOf(mContext.getSystemService(KeyguardManager.class));
        // Both the keyguard and the device lock are set, so the prompt sees the device as locked.
        keyguard.setKeyguardLocked(true);
        keyguard.setIsDeviceLocked(true);
        GrantPermissionsActivity activity = request(Manifest.permission.CAMERA);
        click(activity, R.id.permission_allow_always_button);
        // On a locked device the answer is held: the prompt stays open and camera is not yet
        // granted.
        assertFalse(activity.isFinishing());
        PackageManager pm = mContext.getPackageManager();
        assertEquals(PackageManager.PERMISSION_DENIED,
                pm.checkPermission(Manifest.permission.CAMERA, PKG));

        keyguard.setIsDeviceLocked(false);
        keyguard.setKeyguardLocked(false);
        // After unlock the held answer is applied, and the result reports camera granted.
        assertArrayEquals(new int[] {PackageManager.PERMISSION_GRANTED}, results(activity));
    }

    @Test
    public void legacyAppGetsItsResultAtOnce() {
        // Target SDK 22 makes a legacy app, which holds its permissions from install, so the
        // prompt finishes at once with both granted.
        install(22, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        GrantPermissionsActivity activity = request(Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS);
        assertTrue(activity.isFinishing());
        assertArrayEquals(new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED}, results(activity));
    }

    @Test
    public void accountsAskedAloneAreGrantedWithoutContacts() {
        // GET_ACCOUNTS has no row of its own beside READ_CONTACTS in the contacts group.
        install(34, Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        GrantPermissionsActivity activity = request(Manifest.permission.GET_ACCOUNTS);
        click(activity, R.id.permission_allow_button);

        assertArrayEquals(new int[] {PackageManager.PERMISSION_GRANTED}, results(activity));
        // Only the accounts permission was granted; READ_CONTACTS in the same group stays denied.
        PackageManager pm = mContext.getPackageManager();
        assertEquals(PackageManager.PERMISSION_DENIED,
                pm.checkPermission(Manifest.permission.READ_CONTACTS, PKG));
    }

    @Test
    public void platformSignedDataMigrationAppAllowedSmsMayWriteSms() {
        // The migration app comes with its helper, signed with the platform key.
        mPackage = "com.fm.datamigration.sony";
        // The helper gets the next uid so it does not clash with the requester's.
        Device.install(mContext, "jp.co.draratro.mc.mlc.flyme.helper", "Helper", UID + 1, 34,
                false, false);
        install(34, Manifest.permission.READ_SMS);
        // Signed after install and before the request, so the prompt sees the platform key when
        // the answer is given.
        Device.sign(mContext, mPackage, Device.PLATFORM_KEY);
        click(request(Manifest.permission.READ_SMS), R.id.permission_allow_button);
        // Runs what the allow queued, so the store is written before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Allowing READ_SMS to this platform-signed migration app also sets its modify-SMS index
        // to 1.
        assertEquals(1, new PermissionDataHelper(mContext, "sqlite").getPermission(UID, mPackage,
                PermissionData.PERMISSION_MODIFY_SMS_INDEX));
    }
}
