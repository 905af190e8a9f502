/*
 * Builds PermissionOperation for a freshly installed app and checks the rows it derives from the
 * app's permissions. It then changes one row with a permission filter and checks that the package
 * manager and the recorded value agree. Each group starts with a header row that has index -1 and
 * no relative permission, followed by one row per index. A row's relative field holds a permission
 * name, GROUP or DB_COLUMN.
 */
package com.velnenor.cta;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionOperationTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void buildsTheAppsRowsAndChangesARowWithAFilter() throws Exception {
        Device.setUp(mContext);
        String pkg = "com.example.dialer";
        Device.install(mContext, pkg, "Dialer", 10102, 34, false, true, CALL_PHONE,
                READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.READ_SMS,
                Manifest.permission.INTERNET);
        PackageManager pm = mContext.getPackageManager();
        AppPermissions app = new AppPermissions(mContext,
                pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS), null, null);
        // Built with flush, as the pre-setting dialog does for a newly installed app.
        PermissionOperation operation = new PermissionOperation(mContext, app, true, null);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < operation.getPermissionItemCount(); i++) {
            PermissionOperation.PermissionItem item = operation.getPermissionItem(i);
            // Shortens the group name to the part after the last dot, so
            // android.permission-group.PHONE becomes PHONE, then joins it with the row's index and
            // relative permission.
            rows.add(item.mGroupName.substring(item.mGroupName.lastIndexOf('.') + 1) + " "
                    + item.mPermissionIndex + " " + item.mRelativePermission);
        }
        // READ_PHONE_STATE gets no row of its own here. PHONE's index 19 and NETWORK's index 20
        // use DB_COLUMN, and CAMERA's index 11 uses GROUP.
        assertEquals(Arrays.asList("PHONE -1 ", "PHONE 12 " + CALL_PHONE, "PHONE 19 DB_COLUMN",
                "CAMERA -1 ", "CAMERA 11 GROUP", "SMS -1 ", "SMS 7 " + Manifest.permission.READ_SMS,
                "NETWORK -1 ", "NETWORK 20 DB_COLUMN"), rows);
        PermissionDataHelper data = new PermissionDataHelper(mContext, "sqlite");
        // Index 12 is the CALL_PHONE row from the list above; right after install it reads 0.
        assertEquals(0, data.getPermission(10102, pkg, 12));

        // Position 1 is the PHONE 12 row for CALL_PHONE.
        PermissionOperation.PermissionItem dialCall = operation.getPermissionItem(1);
        // The filter limits the grant to CALL_PHONE, so READ_PHONE_STATE in the same group stays
        // denied.
        operation.processPermissionItemChange(dialCall, true, false, false,
                new String[] { CALL_PHONE });
        assertEquals(PERMISSION_GRANTED, pm.checkPermission(CALL_PHONE, pkg));
        assertEquals(PERMISSION_DENIED, pm.checkPermission(READ_PHONE_STATE, pkg));
        assertEquals(1, data.getPermission(10102, pkg, 12));

        // Same row and filter, with the first flag false and the third true: CALL_PHONE is revoked
        // and marked user fixed, and index 12 returns to 0.
        operation.processPermissionItemChange(dialCall, false, false, true,
                new String[] { CALL_PHONE });
        assertEquals(PERMISSION_DENIED, pm.checkPermission(CALL_PHONE, pkg));
        assertEquals(FLAG_PERMISSION_USER_FIXED, pm.getPermissionFlags(CALL_PHONE, pkg,
                Process.myUserHandle()) & FLAG_PERMISSION_USER_FIXED);
        assertEquals(0, data.getPermission(10102, pkg, 12));
    }
}
