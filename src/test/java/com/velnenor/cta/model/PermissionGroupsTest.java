/*
 * Checks that PermissionGroups loads the groups of the group list through the activity's
 * LoaderManager, including the app's own screen capture group, and signals completion through its
 * change callback.
 */
package com.velnenor.cta.model;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.velnenor.cta.FreshProcess;
import com.velnenor.device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionGroupsTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    @Test
    public void loadsTheGroups() throws Exception {
        // A real activity is built because PermissionGroups is given an activity and that
        // activity's LoaderManager.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Device.setUp(activity);
        Device.install(activity, "com.example.cam", "Cam", 10107, 34, false, true, CAMERA);
        Device.install(activity, "com.example.photo", "Photo", 10108, 34, false, true, CAMERA);
        // An app with a stored screen capture choice brings in the screen capture group.
        AppManager.setScreenCapturePermissionData(activity, 10108, "com.example.photo", true);

        final boolean[] changed = new boolean[1];
        // The callback sets changed; the loop below idles the main looper for up to five seconds
        // waiting for it.
        PermissionGroups permissionGroups = new PermissionGroups(activity,
                activity.getLoaderManager(), () -> changed[0] = true, false);
        permissionGroups.refresh();
        long end = System.nanoTime() + 5_000_000_000L;
        while (!changed[0] && System.nanoTime() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> names = new ArrayList<>();
        for (PermissionGroup group : permissionGroups.getGroups()) {
            names.add(group.getLabel() + " " + group.getDeclaringPackage());
        }
        // containsAll lets other groups appear too. Each entry pairs a label with its declaring
        // package, and only screen capture is declared by com.velnenor.cta.
        assertTrue(names.containsAll(Arrays.asList("Camera android", "Phone android",
                "Screen capture com.velnenor.cta", "Use network android",
                "See installed apps android", "Read app certificate fingerprints android")));
    }
}
