/*
 * Drives the sqlite-backed IPermissionDataProcessor from DataProcessorBuilder through insert,
 * query, update and delete on two content URIs, checking each step by reading one column back. The
 * row helper builds the ContentValues that every write uses. The read helper always queries
 * ALL_PERMISSION_URI, so a row inserted through NETWORK_URI is found by the same lookup. The steps
 * must run in the order written, because later assertions depend on rows that earlier steps
 * created or removed.
 */
package com.velnenor.cta.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.cta.FreshProcess;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionStoreTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    /**
     * A second table path with no constant of its own; rows written through it are later read
     * through ALL_PERMISSION_URI.
     */
    private static final Uri NETWORK_URI = Uri.parse("content://com.velnenor.cta/network_permission_uri");

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Assigned only inside the test, so read must not run before DataProcessorBuilder.build has
     * set it.
     */
    private IPermissionDataProcessor mStore;

    /**
     * Fills only package, uid and one state column, leaving every other column to the store's
     * defaults.
     */
    static ContentValues row(String pkg, int uid, String column, int state) {
        ContentValues values = new ContentValues();
        values.put("package_name", pkg);
        values.put("uid", uid);
        values.put(column, state);
        return values;
    }

    /**
     * Returns the column's value from the first row matching pkg, or -1 when no row matches, which
     * is how deletions are asserted; try-with-resources closes the cursor.
     */
    private int read(String pkg, String column) {
        try (Cursor c = mStore.query(mContext, AppPermissionProviderInfo.ALL_PERMISSION_URI, null,
                "package_name = ?", new String[] {pkg}, null)) {
            return c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow(column)) : -1;
        }
    }

    @Test
    public void insertQueryUpdateDeleteForTwoApps() {
        mStore = DataProcessorBuilder.build(mContext, "sqlite");
        Uri first = mStore.insert(mContext, AppPermissionProviderInfo.ALL_PERMISSION_URI,
                row("com.example.one", 10001, "camera", 1));
        assertNotNull(first);
        Uri second = mStore.insert(mContext, NETWORK_URI, row("com.example.two", 10002, "m_data", 0));
        assertNotNull(second);

        // The schema gives every other column 3 and the update mark.
        try (Cursor c = mStore.query(mContext, first, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("com.example.one", c.getString(c.getColumnIndexOrThrow("package_name")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("camera")));
            assertEquals(3, c.getInt(c.getColumnIndexOrThrow("auth_finger")));
            assertEquals(SQLiteHelper.UPDATE_MARK,
                    c.getString(c.getColumnIndexOrThrow("access_permissions")));
        }
        assertEquals(0, read("com.example.two", "m_data"));

        // The count of 1 shows that the selection matched exactly the one row inserted for that
        // package.
        assertEquals(1, mStore.update(mContext, AppPermissionProviderInfo.ALL_PERMISSION_URI,
                row("com.example.one", 10001, "camera", 0), "package_name = ?",
                new String[] {"com.example.one"}));
        assertEquals(0, read("com.example.one", "camera"));

        // An update of a row that is missing inserts it.
        assertEquals(1, mStore.update(mContext, NETWORK_URI, row("com.example.three", 10003, "wifi", 2),
                "package_name = ?", new String[] {"com.example.three"}));
        assertEquals(2, read("com.example.three", "wifi"));

        assertEquals(1, mStore.delete(mContext, AppPermissionProviderInfo.ALL_PERMISSION_URI,
                "package_name = ?", new String[] {"com.example.one"}));
        assertEquals(-1, read("com.example.one", "camera"));
        // Deleting by the URI that insert returned needs no selection; the count of 1 shows it
        // addressed only that row.
        assertEquals(1, mStore.delete(mContext, second, null, null));
        assertEquals(-1, read("com.example.two", "m_data"));
        // An id-suffixed URI for a row no insert created gets no positive count, unlike the
        // package-name update of a missing row above.
        assertFalse(mStore.update(mContext, Uri.parse("content://com.velnenor.cta/all_permission_uri/99"),
                row("com.example.four", 10004, "wifi", 1), null, null) > 0);
    }
}
