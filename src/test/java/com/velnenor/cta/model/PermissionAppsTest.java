/*
 * Checks PermissionApps, which loads the installed apps that request a permission group, or one
 * permission in it, and lets each app's grant be changed. The load helper starts a refresh and
 * idles the main looper until the callback fires. The test then grants and revokes through the
 * loaded apps and checks both the package manager and the stored columns. A CTA-only name such as
 * call_forward is read from and written to the store alone.
 */
package com.velnenor.cta.model;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.velnenor.cta.FreshProcess;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionAppsTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Loads the apps of a group or permission as the lists do.
     */
    static PermissionApps load(Context context, String group, String permission,
            PermissionApps.PmCache cache) throws InterruptedException {
        // An array so the anonymous callback can set a flag that the waiting loop reads.
        final boolean[] loaded = new boolean[1];
        PermissionApps apps = new PermissionApps(context, group, permission,
                new PermissionApps.Callback() {
                    @Override
                    public void onPermissionsLoaded(PermissionApps permissionApps) {
                        loaded[0] = true;
                    }

                    @Override
                    public void onPermissionChangeDenied(PermissionApps.PermissionApp app,
                            boolean fixed) {
                    }
                }, cache);
        // The load completes asynchronously, so the loop below sleeps and idles the main looper
        // until onPermissionsLoaded sets the flag.
        apps.refresh(false);
        long end = System.nanoTime() + 5_000_000_000L;
        // After five seconds the method returns whatever was loaded, so a stuck load shows up as a
        // failed assertion instead of a hung test.
        while (!loaded[0] && System.nanoTime() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return apps;
    }

    /**
     * The loaded apps as "package granted" strings.
     */
    private static List<String> states(PermissionApps apps) {
        List<String> states = new ArrayList<>();
        for (PermissionApps.PermissionApp app : apps.getApps()) {
            states.add(app.getPackageName() + " " + app.areRuntimePermissionsGranted());
        }
        return states;
    }

    @Test
    public void loadsTheAppsOfAGroupOrPermissionAndChangesThem() throws Exception {
        Device.setUp(mContext);
        Device.install(mContext, "com.example.dialer", "Dialer", 10104, 34, false, true,
                CALL_PHONE, READ_PHONE_STATE);
        Device.install(mContext, "com.example.state", "State", 10105, 34, false, true,
                READ_PHONE_STATE);
        Device.install(mContext, "com.example.cam", "Cam", 10106, 34, false, true,
                Manifest.permission.CAMERA);
        PackageManager pm = mContext.getPackageManager();
        PermissionDataHelper data = new PermissionDataHelper(mContext, "sqlite");

        // The phone group lists the two apps that request a phone permission and leaves out the
        // camera-only app; neither starts out granted.
        PermissionApps phone = load(mContext, Manifest.permission_group.PHONE, null, null);
        assertEquals(Arrays.asList("com.example.dialer false", "com.example.state false"),
                states(phone));
        // A null filter grants the whole group: both phone permissions in the package manager, and
        // 1 stored in columns 12 and 19 for the dialer.
        phone.getApps().get(0).grantRuntimePermissions(true, false, null);
        assertEquals(PERMISSION_GRANTED, pm.checkPermission(READ_PHONE_STATE, "com.example.dialer"));
        assertEquals(PERMISSION_GRANTED, pm.checkPermission(CALL_PHONE, "com.example.dialer"));
        assertEquals(1, data.getPermission(10104, "com.example.dialer", 12));
        assertEquals(1, data.getPermission(10104, "com.example.dialer", 19));

        // With CALL_PHONE named, only the dialer is listed, because the state app does not request
        // it.
        PermissionApps dial = load(mContext, Manifest.permission_group.PHONE, CALL_PHONE, null);
        assertEquals(Arrays.asList("com.example.dialer true"), states(dial));
        // Revoking just CALL_PHONE leaves READ_PHONE_STATE granted and stores 0 in column 12.
        dial.getApps().get(0).revokeRuntimePermissions(false, new String[] { CALL_PHONE });
        assertEquals(PERMISSION_DENIED, pm.checkPermission(CALL_PHONE, "com.example.dialer"));
        assertEquals(PERMISSION_GRANTED, pm.checkPermission(READ_PHONE_STATE, "com.example.dialer"));
        assertEquals(0, data.getPermission(10104, "com.example.dialer", 12));

        // call_forward is a CTA column: its state is the stored one, and a change stores it only.
        PermissionApps forward = load(mContext, Manifest.permission_group.PHONE, "call_forward",
                null);
        // call_forward reads true because column 19 kept the 1 stored by the earlier group grant.
        assertEquals(Arrays.asList("com.example.dialer true"), states(forward));
        // This revoke stores 0 in column 19. The same loaded app then reports not granted, while
        // READ_PHONE_STATE in the package manager stays granted.
        forward.getApps().get(0).revokeRuntimePermissions(false, new String[] { "call_forward" });
        assertEquals(0, data.getPermission(10104, "com.example.dialer", 19));
        assertEquals(Arrays.asList("com.example.dialer false"), states(forward));
        assertEquals(PERMISSION_GRANTED, pm.checkPermission(READ_PHONE_STATE, "com.example.dialer"));
    }
}
