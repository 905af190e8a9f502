/*
 * Checks AppPermission, which changes one numbered permission column for one app and uid. Grant
 * stores 1 and revoke stores 0. For a column tied to a runtime permission, the package manager
 * grant changes with it. A PermissionDataHelper reads the stored values back, so each step is
 * checked in both places.
 */
package com.velnenor.cta.model;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.SEND_SMS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.pm.PackageManager;

import com.velnenor.cta.FreshProcess;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPermissionTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void grantAndRevokeStoreOneAndZero() {
        Device.setUp(mContext);
        String pkg = "com.example.agenda";
        Device.install(mContext, pkg, "Agenda", 10113, 34, false, true, SEND_SMS, READ_CALENDAR);
        PackageManager pm = mContext.getPackageManager();
        // This helper reads the same store that AppPermission writes, so each getPermission sees
        // the value just written.
        PermissionDataHelper data = new PermissionDataHelper(mContext, "sqlite");

        // Send SMS (5) is only a stored column here.
        AppPermission sendSms = new AppPermission(mContext, 10113, pkg, 5);
        sendSms.grantCTAPermission();
        assertEquals(1, data.getPermission(10113, pkg, 5));
        sendSms.revokePermission();
        assertEquals(0, data.getPermission(10113, pkg, 5));

        // Read calendar (21) is tied to the runtime permission as well.
        AppPermission readCalendar = new AppPermission(mContext, 10113, pkg, 21);
        // READ_CALENDAR was requested at install, so grant and revoke reach the package manager as
        // well as the store.
        readCalendar.grantCTAPermission();
        assertEquals(PERMISSION_GRANTED, pm.checkPermission(READ_CALENDAR, pkg));
        assertEquals(1, data.getPermission(10113, pkg, 21));
        readCalendar.revokePermission();
        assertEquals(PERMISSION_DENIED, pm.checkPermission(READ_CALENDAR, pkg));
        assertEquals(0, data.getPermission(10113, pkg, 21));

        // Write calendar (22) is not requested, so there is nothing to grant or revoke.
        AppPermission writeCalendar = new AppPermission(mContext, 10113, pkg, 22);
        // WRITE_CALENDAR was not among the install permissions, so both calls return false; only
        // the return values are asserted.
        assertFalse(writeCalendar.grantCTAPermission());
        assertFalse(writeCalendar.revokePermission());
    }
}
