/*
 * Checks PermissionDataHelper, which reads and writes per-app permission columns through a cache
 * backed by the database. It also checks how writes through the network URI, uid-only rows and MMS
 * or network changes reach the helper. setUp gives each test a fresh HookService and a helper on
 * the sqlite store. The main looper is idled after writes so change notices arrive before the next
 * read.
 */
package com.velnenor.cta.provider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.velnenor.cta.FreshProcess;
import com.velnenor.device.Device;
import com.velnenor.securityguard.HookService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionDataHelperTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private PermissionDataHelper mHelper;
    private HookService mHook;

    @Before
    public void setUp() {
        mHook = Device.setUp(mContext);
        mHelper = new PermissionDataHelper(mContext, "sqlite");
    }

    @Test
    public void storedStateReadsBackThroughCacheAndDatabase() {
        // The observer must be registered for the write's change notice to empty the cache.
        PermissionDataCache.getInstance().registerObserver(mContext);
        // A column with no stored row reads as 3; the write then returns 1.
        assertEquals(3, mHelper.getPermission(10011, "com.example.cam", 11));
        assertEquals(1, mHelper.setPermission(10011, "com.example.cam", 11, 1));
        assertEquals(1, mHelper.getPermission(10011, "com.example.cam", 11));
        // The write's change notice clears the cache; the state now comes from the database.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, PermissionDataCache.getInstance().getPermissionData(10011, "com.example.cam"));
        // The 1 still reads back once the cache entry is gone, so the write reached the database.
        assertEquals(1, mHelper.getPermission(10011, "com.example.cam", 11));
        mHelper.setPermission(10011, "com.example.cam", 11, 0);
        // Idling again delivers the notice for the 0 write before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mHelper.getPermission(10011, "com.example.cam", 11));

        // Platform apps write the network column through its own URI.
        assertEquals(3, mHelper.getPermission(10011, "com.example.cam", 20));
        ContentValues values = new ContentValues();
        values.put("network", 1);
        // The update matches by uid alone, yet column 20 of the row the helper wrote by uid and
        // package now reads 1.
        mContext.getContentResolver().update(
                Uri.parse("content://com.velnenor.cta/network_permission_uri"), values,
                "uid = ?", new String[] {"10011"});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mHelper.getPermission(10011, "com.example.cam", 20));
    }

    @Test
    public void rowStoredByUidAloneLoadsWithTheOthers() {
        mHelper.setPermission(10011, "com.example.cam", 11, 1);
        // A platform app stores a network decision under the uid alone.
        ContentValues values = new ContentValues();
        values.put("uid", 10012);
        values.put("network", 0);
        mContext.getContentResolver().insert(
                Uri.parse("content://com.velnenor.cta/network_permission_uri"), values);
        try (Cursor all = mHelper.getAllPermissions()) {
            // The uid-only row is counted with the helper's row and does not change what uid 10011
            // reads.
            assertEquals(2, all.getCount());
        }
        assertEquals(1, mHelper.getPermission(10011, "com.example.cam", 11));
    }

    @Test
    public void mmsAndNetworkChangesSendTheUidsRule() throws Exception {
        mHelper.setPermission(10021, "com.example.mms", 6, 0);
        // Column 11 is neither the MMS nor the network column, so uid 10023 gets no rule.
        mHelper.setPermission(10023, "com.example.other", 11, 1);
        mHelper.setPermission(10022, "com.example.net", 20, 1);
        FreshProcess.finishNetfilterWork();
        // Each uid's rule follows only the column written for it: network 1 gives 3:3:1, MMS 0
        // gives 0:0:3.
        assertEquals("3:3:1", mHook.getRule(10022));
        assertEquals("0:0:3", mHook.getRule(10021));
        assertEquals(null, mHook.getRule(10023));
    }
}
