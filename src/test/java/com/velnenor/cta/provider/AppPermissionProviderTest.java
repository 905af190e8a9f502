/*
 * Checks the content provider through a ContentResolver. A row inserted through the network URI
 * can be read through the all-permissions URI. A system SMS app's row is stored, but a query for
 * it by package and uid returns no cursor.
 */
package com.velnenor.cta.provider;

import static com.velnenor.cta.provider.PermissionStoreTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.cta.FreshProcess;
import com.velnenor.device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPermissionProviderTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private static final Uri ALL = Uri.parse("content://com.velnenor.cta/all_permission_uri");
    private static final Uri NETWORK = Uri.parse("content://com.velnenor.cta/network_permission_uri");
    private static final String BY_APP = "package_name = ? AND uid = ?";

    private final Context mContext = RuntimeEnvironment.getApplication();

    private int read(Uri uri, String pkg, int uid, String column) {
        try (Cursor c = mContext.getContentResolver().query(uri, null, BY_APP,
                new String[] {pkg, Integer.toString(uid)}, null)) {
            // Returns -1 when no row matches, so an absent row cannot be mistaken for a stored 0.
            return c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow(column)) : -1;
        }
    }

    @Test
    public void resolverReachesTheStoreButHidesSystemSmsApps() {
        Device.setUp(mContext);
        ContentResolver resolver = mContext.getContentResolver();
        // A non-null URI from insert shows the row was accepted; PermissionStoreTest.row builds
        // the values.
        assertNotNull(resolver.insert(NETWORK, row("com.example.web", 10101, "network", 0)));
        assertEquals(0, read(ALL, "com.example.web", 10101, "network"));

        // A system SMS app's row is not handed out by package and uid.
        assertNotNull(resolver.insert(ALL, row("com.fm.mms.sony", 1001, "send_sms", 1)));
        // The insert succeeded, yet the query by its package and uid yields null instead of a
        // cursor, which is why read() is not used here.
        assertNull(resolver.query(ALL, null, BY_APP, new String[] {"com.fm.mms.sony", "1001"}, null));
    }
}
