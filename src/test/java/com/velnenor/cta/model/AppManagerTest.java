/*
 * Checks that AppManager.getAppByPermissionSetted for column 18 lists only installed apps with a
 * stored value in that column, each with its stored screen capture choice. Two extra rows are
 * written straight into the store to show they are skipped.
 */
package com.velnenor.cta.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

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
public class AppManagerTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void listsTheAppsWithAScreenCaptureRow() {
        Device.setUp(mContext);
        Device.install(mContext, "com.example.rec", "Rec", 10109, 34, false, true);
        Device.install(mContext, "com.example.shot", "Shot", 10110, 34, false, true);
        Device.install(mContext, "com.example.none", "None", 10111, 34, false, true);
        // A stored false counts as a choice as much as true, so both apps must appear, each
        // reporting its own value.
        AppManager.setScreenCapturePermissionData(mContext, 10109, "com.example.rec", true);
        AppManager.setScreenCapturePermissionData(mContext, 10110, "com.example.shot", false);
        // A row of an app that is no longer installed, and a row without a screen capture choice.
        new PermissionDataHelper(mContext, "sqlite").setPermission(10112, "com.example.gone", 18, 1);
        new PermissionDataHelper(mContext, "sqlite").setPermission(10111, "com.example.none", 5, 1);

        List<String> apps = new ArrayList<>();
        // Each entry is reduced to first package name, uid and choice so the whole result compares
        // at once; the uid 10112 row (app not installed) and the uid 10111 row (column 5 only)
        // must be absent.
        for (AppManager.AppInfo info : AppManager.getAppByPermissionSetted(mContext, 18)) {
            apps.add(info.names[0] + " " + info.uid + " " + info.screenCapture_Opened());
        }
        assertEquals(Arrays.asList("com.example.rec 10109 true", "com.example.shot 10110 false"),
                apps);
    }
}
