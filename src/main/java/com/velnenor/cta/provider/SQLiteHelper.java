/*
 * Stores per-package permission settings in a SQLite table named permissions, with one row per
 * package and uid. Each row holds an access_permissions text plus one integer column for each
 * entry of PermissionData.PERMISSION_COLUMNS. A fresh database gets the full table from
 * createPermissionTable. An upgrade first adds any missing permission columns through
 * updateDbToLatest, then rewrites existing rows when coming from a version below 7. Callers in the
 * package share one instance through getInstance.
 */
package com.velnenor.cta.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnenor.cta.provider.AppPermissionProviderInfo.PermissionData;
import com.velnenor.cta.util.Utils;

public class SQLiteHelper extends SQLiteOpenHelper {
    private static final String TAG = SQLiteHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "permissions.db";
    /**
     * Raising this value makes the framework call onUpgrade on existing databases; the row
     * migration there runs only for databases older than 7.
     */
    private static final int DATABASE_VERSION = 7;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static SQLiteHelper sInstance;

    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        createPermissionTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            Utils.Log.d(TAG, "db upgrade from " + oldVersion + " to "
                    + newVersion);
            // Columns are added before any row is touched, so the update and query below can rely
            // on every permission column existing; newly added columns start at 3.
            updateDbToLatest(sqLiteDatabase);
            // Databases already at version 7 or later skip this pass. Older ones get the last two
            // permission columns set to 1 on every row, because the update has no where clause.
            if (oldVersion < 7) {
                ContentValues values = new ContentValues();
                values.put(PermissionData.PERMISSION_COLUMNS
                        [PermissionData.PERMISSION_COLUMNS.length - 1],
                        1);
                values.put(PermissionData.PERMISSION_COLUMNS
                        [PermissionData.PERMISSION_COLUMNS.length - 2],
                        1);
                sqLiteDatabase.update("permissions", values,
                        null, null);

                Cursor cursor = null;
                try {
                    cursor = sqLiteDatabase.query("permissions", null,
                            null, null, null, null, null);
                    if (null != cursor && 0 < cursor.getCount() && cursor.moveToFirst()) {
                        do {
                            String permissions_str = cursor.getString(
                                    cursor.getColumnIndex("access_permissions"));
                            // Rows still holding UPDATE_MARK are left as they are.
                            if (!permissions_str.equals(SQLiteHelper.UPDATE_MARK)) {
                                String packageName = cursor.getString(
                                        cursor.getColumnIndex("package_name"));
                                int uid = cursor.getInt(
                                        cursor.getColumnIndex("uid"));
                                // Pads the comma-separated list with "1" entries until it has one
                                // element per permission column. Example: with 5 columns and a
                                // stored "3,1,3", split gives 3 items, append_count is 2 and the
                                // result is "3,1,3,1,1". A list that is already that long or
                                // longer gives an append_count of zero or less, so it stays
                                // unchanged.
                                String[] permissions = permissions_str.split(",");
                                int append_count = PermissionData.PERMISSION_COLUMNS.length
                                        - permissions.length;

                                StringBuilder sb = new StringBuilder(permissions_str);
                                for (int i = 0; i < append_count; i++) {
                                    sb.append(",1");
                                }
                                permissions_str = sb.toString();

                                Utils.Log.d(TAG, "package:" + packageName + ",[" + permissions_str + "]");
                                // Rows are matched on package name and uid together, so each
                                // rewrite targets the row just read.
                                String whereString = "package_name = ? AND uid = ?";
                                String[] whereArgs = new String[] { packageName, Integer.toString(uid) };
                                ContentValues updatevalues = new ContentValues();
                                updatevalues.put("access_permissions",
                                        permissions_str);
                                sqLiteDatabase.update("permissions",
                                        updatevalues, whereString, whereArgs);
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    // Any failure in this pass is logged and swallowed, so the upgrade still
                    // completes with the new columns and whatever rows were rewritten before the
                    // failure.
                    Utils.Log.e(TAG, "upgrade db error!" + e.toString());
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }
            }
        }

    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // The base SQLiteOpenHelper implementation throws, so opening this database with a lower
        // version than it was written with fails.
        super.onDowngrade(db, oldVersion, newVersion);
    }

    /**
     * Synchronized on the class so concurrent first calls create only one helper; the context
     * passed on later calls is ignored.
     */
    static synchronized SQLiteHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SQLiteHelper(context);
        }
        return sInstance;
    }

    /**
     * Builds CREATE TABLE IF NOT EXISTS with _id, package_name, uid, access_permissions and one
     * INTEGER DEFAULT 3 column per permission entry, in array order. A new install therefore
     * already has every column that updateDbToLatest would otherwise add.
     */
    private synchronized void createPermissionTable(SQLiteDatabase sqLiteDatabase) {

        StringBuilder sb=new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("permissions");
        sb.append(" (");
        sb.append("_id INTEGER PRIMARY KEY,");
        sb.append("package_name TEXT,");
        sb.append("uid INTEGER");
        sb.append(", access_permissions TEXT DEFAULT " + UPDATE_MARK);

        for (int i=0; i<PermissionData.PERMISSION_COLUMNS.length; i++) {
            sb.append("," + PermissionData.PERMISSION_COLUMNS[i] + " INTEGER DEFAULT 3");
        }
        sb.append(");");

        sqLiteDatabase.execSQL(sb.toString());
    }

    // This is to update permission db with the new permissions
    private void updateDbToLatest(SQLiteDatabase sqLiteDatabase) {
        // Probes each permission column with its own query; a query naming a column the table
        // lacks throws, which is how a missing column is detected.
        for (int i=0; i<PermissionData.PERMISSION_COLUMNS.length; i++) {
            Cursor cursor = null;
            try {
                cursor = sqLiteDatabase.query("permissions",
                        new String[] {PermissionData.PERMISSION_COLUMNS[i]}, null,
                        null, null, null, null);
                if (null != cursor && 0 < cursor.getCount() && cursor.moveToFirst()) {
                    cursor.getInt(cursor.getColumnIndex(PermissionData.PERMISSION_COLUMNS[i]));
                }
            } catch (Exception e) {
                // The column is missing; it is added below
                cursor = null;
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }

            // cursor is null only when the probe threw, because on success it still refers to the
            // closed cursor; that null triggers ALTER TABLE to add the column with default 3.
            if (null == cursor) {
                sqLiteDatabase.execSQL("alter table permissions add "
                        + PermissionData.PERMISSION_COLUMNS[i] + " INTEGER DEFAULT 3");
            }
        }
    }

    /**
     * Compared against access_permissions in onUpgrade and built into that column's DEFAULT clause
     * in createPermissionTable.
     */
    public static final String UPDATE_MARK = "__updated_mark__";
}
