/*
 * Checks how CheckList turns a stored state for one uid and column into a result. Four apps get
 * uids 10200 to 10203, and the first three store states 0, 1 and 2 in column 5 while the fourth
 * has no row. A CheckList is built for one column, and checkRule(uid, -1) maps 0 to
 * BLOCKED_NEED_RECORD, 1 to APPROVED_NEED_RECORD and 2 to NEED_CHECK. A missing row's result
 * depends on the column, and the package-first overload returns the raw stored state.
 */
package com.velnenor.cta.service;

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

@RunWith(RobolectricTestRunner.class)
public class CheckListTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void storedStatesMapToResults() {
        Device.setUp(mContext);
        PermissionDataHelper helper = new PermissionDataHelper(mContext, "sqlite");
        String[] apps = {"com.example.zero", "com.example.one", "com.example.two", "com.example.none"};
        for (int i = 0; i < apps.length; i++) {
            Device.install(mContext, apps[i], apps[i], 10200 + i, 34, false, false);
            if (i < 3) {
                // The loop index is the stored state: uid 10200 gets 0, 10201 gets 1, and 10202
                // gets 2, while 10203 is skipped.
                helper.setPermission(10200 + i, apps[i], 5, i);
            }
        }
        CheckList sms = new CheckList(mContext, 5);
        assertEquals(CheckList.BLOCKED_NEED_RECORD, sms.checkRule(10200, -1));
        assertEquals(CheckList.APPROVED_NEED_RECORD, sms.checkRule(10201, -1));
        assertEquals(CheckList.NEED_CHECK, sms.checkRule(10202, -1));
        // A missing row reads as 3: a silent block for SMS, a prompt for screen capture and a
        // pass for the fingerprint column.
        assertEquals(CheckList.BLOCKED_NEED_RECORD, sms.checkRule(10203, -1));
        assertEquals(CheckList.NEED_CHECK, new CheckList(mContext, 18).checkRule(10203, -1));
        assertEquals(CheckList.APPROVED_NEED_RECORD, new CheckList(mContext, 25).checkRule(10203, -1));
        // Data, Wi-Fi, Bluetooth and NFC always ask, whatever is stored.
        helper.setPermission(10201, apps[1], 0, 1);
        // Column 0 gives NEED_CHECK even though state 1 is stored for uid 10201.
        assertEquals(CheckList.NEED_CHECK, new CheckList(mContext, 0).checkRule(10201, -1));
        // The package-and-uid overload returns the stored value itself, here the 1 in column 5 for
        // uid 10201.
        assertEquals(1, sms.checkRule(apps[1], 10201));
    }
}
