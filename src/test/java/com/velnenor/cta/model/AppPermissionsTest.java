/*
 * Checks AppPermissions, the per-app model that sorts a package's requested permissions into
 * AppPermissionGroup objects, and the grant, revoke and flag calls on those groups. The test
 * builds the model from package info and checks group names, labels and the location background
 * split. It changes grants through the groups and verifies them in the package manager. After
 * refresh, it checks that the rebuilt groups read the new state back.
 */
package com.velnenor.cta.model;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.FLAG_PERMISSION_ONE_TIME;
import static android.content.pm.PackageManager.FLAG_PERMISSION_USER_FIXED;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.velnenor.cta.FreshProcess;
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
public class AppPermissionsTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void listsTheAppsGroupsAndChangesTheirGrants() throws Exception {
        Device.setUp(mContext);
        String pkg = "com.example.maps";
        Device.install(mContext, pkg, "Maps", 10101, 34, false, true, CAMERA,
                ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.INTERNET);
        PackageManager pm = mContext.getPackageManager();
        // GET_PERMISSIONS is needed so the package info carries the requested permissions the
        // groups are built from.
        AppPermissions app = new AppPermissions(mContext,
                pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS), null, null);

        List<String> names = new ArrayList<>();
        for (AppPermissionGroup group : app.getPermissionGroups()) {
            names.add(group.getName() + (group.isBackgroundGroup() ? " bg" : ""));
        }
        // Location appears twice, once as the foreground group and once as its background group.
        // INTERNET, a normal permission, still gets its own network group.
        assertEquals(Arrays.asList(Manifest.permission_group.CAMERA,
                Manifest.permission_group.LOCATION, Manifest.permission_group.LOCATION + " bg",
                "android.permission-group.NETWORK"), names);
        AppPermissionGroup camera = app.getPermissionGroup(Manifest.permission_group.CAMERA);
        AppPermissionGroup location = app.getPermissionGroup(Manifest.permission_group.LOCATION);
        assertEquals("Camera", camera.getLabel().toString());
        assertEquals(android.R.drawable.ic_menu_camera, camera.getIconResId());
        // Before any grant call the camera group reads as not granted.
        assertFalse(camera.areRuntimePermissionsGranted(false));
        assertEquals(Arrays.asList(ACCESS_BACKGROUND_LOCATION),
                location.getBackgroundPermissions().getRequestPermissionsName());

        camera.grantRuntimePermissions(true, false);
        // The filter limits the grant to ACCESS_COARSE_LOCATION; fine location stays denied, as
        // checked below.
        location.grantRuntimePermissions(true, false, new String[] { ACCESS_COARSE_LOCATION });
        // The same filter puts FLAG_PERMISSION_ONE_TIME on coarse location, which is checked by
        // masking its flags below.
        location.setOneTime(true, new String[] { ACCESS_COARSE_LOCATION });
        assertEquals(PERMISSION_GRANTED, pm.checkPermission(CAMERA, pkg));
        assertEquals(PERMISSION_GRANTED, pm.checkPermission(ACCESS_COARSE_LOCATION, pkg));
        assertEquals(PERMISSION_DENIED, pm.checkPermission(ACCESS_FINE_LOCATION, pkg));
        // Revoking camera with true leaves it denied and sets FLAG_PERMISSION_USER_FIXED, read
        // back by masking the flags below.
        camera.revokeRuntimePermissions(true);
        // The revoke names only fine location, which was never granted, so coarse location stays
        // granted.
        location.revokeRuntimePermissions(false, new String[] { ACCESS_FINE_LOCATION });
        assertEquals(PERMISSION_DENIED, pm.checkPermission(CAMERA, pkg));
        assertEquals(PERMISSION_GRANTED, pm.checkPermission(ACCESS_COARSE_LOCATION, pkg));
        assertEquals(FLAG_PERMISSION_USER_FIXED, pm.getPermissionFlags(CAMERA, pkg,
                Process.myUserHandle()) & FLAG_PERMISSION_USER_FIXED);
        assertEquals(FLAG_PERMISSION_ONE_TIME, pm.getPermissionFlags(ACCESS_COARSE_LOCATION, pkg,
                Process.myUserHandle()) & FLAG_PERMISSION_ONE_TIME);

        // Read again, the groups show the state that was written.
        app.refresh();
        // The groups are fetched again after refresh, so the checks read the rebuilt state and not
        // the objects that made the changes.
        camera = app.getPermissionGroup(Manifest.permission_group.CAMERA);
        location = app.getPermissionGroup(Manifest.permission_group.LOCATION);
        assertTrue(camera.isUserFixed());
        assertFalse(camera.areRuntimePermissionsGranted(false));
        assertTrue(location.areRuntimePermissionsGranted(false));
        assertTrue(location.isOneTime());
        // One granted location permission makes the foreground group granted. The background group
        // stays not granted because ACCESS_BACKGROUND_LOCATION never was granted.
        assertFalse(location.getBackgroundPermissions().areRuntimePermissionsGranted(false));
    }
}
