/*
 * Checks that GrantPermissionOperation, driven as the permission prompt drives it, changes both
 * the package manager's grant state for the whole group and the value the app records in its own
 * database. Each step checks the framework state through PackageManager and the recorded value
 * through PermissionDataHelper. Index 12 is the CALL_PHONE row, as PermissionOperationTest shows.
 */
package com.velnenor.cta;

import static android.Manifest.permission.BODY_SENSORS;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.FLAG_PERMISSION_USER_FIXED;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.velnenor.cta.model.AppPermissions;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GrantPermissionOperationTest {
    private static final String PKG = "com.example.caller";
    private static final int UID = 10103;

    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final PackageManager mPm = mContext.getPackageManager();
    private final PermissionDataHelper mData = new PermissionDataHelper(mContext, "sqlite");

    /**
     * Installs the app and records its rows as the pre-setting dialog does at install.
     */
    private AppPermissions install(String... permissions) throws Exception {
        Device.setUp(mContext);
        Device.install(mContext, PKG, "Caller", UID, 34, false, true, permissions);
        AppPermissions app = new AppPermissions(mContext,
                mPm.getPackageInfo(PKG, PackageManager.GET_PERMISSIONS), null, null);
        // Constructed only for its side effect of writing the app's initial rows; the object
        // itself is not kept.
        new PermissionOperation(mContext, app, true, null);
        return app;
    }

    private boolean isUserFixed(String permission) {
        // Reads the current user's flags for the permission and keeps only the
        // FLAG_PERMISSION_USER_FIXED bit.
        return (mPm.getPermissionFlags(permission, PKG, Process.myUserHandle())
                & FLAG_PERMISSION_USER_FIXED) != 0;
    }

    @Test
    public void grantsWhatThePromptAllowedAndRevokesWhatItDenied() throws Exception {
        AppPermissions app = install(CALL_PHONE, READ_PHONE_STATE, BODY_SENSORS);
        GrantPermissionOperation operation = new GrantPermissionOperation(mContext, app);
        // "Allow" on the prompt: the activity passes no filter for these groups.
        operation.changePermission(app.getPermissionGroup(Manifest.permission_group.PHONE),
                true, true, false, null);
        operation.changePermission(app.getPermissionGroup(Manifest.permission_group.SENSORS),
                true, true, false, null);
        assertEquals(PERMISSION_GRANTED, mPm.checkPermission(CALL_PHONE, PKG));
        assertEquals(PERMISSION_GRANTED, mPm.checkPermission(READ_PHONE_STATE, PKG));
        assertEquals(PERMISSION_GRANTED, mPm.checkPermission(BODY_SENSORS, PKG));
        // Index 12, the CALL_PHONE row, reads 1 once the PHONE group is allowed.
        assertEquals(1, mData.getPermission(UID, PKG, 12));

        // "Deny and don't ask again".
        operation.changePermission(app.getPermissionGroup(Manifest.permission_group.PHONE),
                false, false, true, null);
        assertEquals(PERMISSION_DENIED, mPm.checkPermission(CALL_PHONE, PKG));
        assertEquals(PERMISSION_DENIED, mPm.checkPermission(READ_PHONE_STATE, PKG));
        // READ_PHONE_STATE is also user fixed, although it has no row of its own: a deny with the
        // third flag set applies to every permission in the group.
        assertEquals(true, isUserFixed(READ_PHONE_STATE));
        // The recorded value drops back to 0 together with the revoke.
        assertEquals(0, mData.getPermission(UID, PKG, 12));
    }
}
