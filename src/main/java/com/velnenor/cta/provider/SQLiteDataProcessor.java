/*
 * Stores permission rows in the SQLite table "permissions", reached through the SQLiteHelper
 * singleton. Each operation routes the request URI through AppPermissionProvider.sUriMatcher.
 * Collection URIs (all permissions and network) use the caller's selection, while id URIs replace
 * it with the second path segment as _id. Writes that change rows call notifyChange on the request
 * URI, which reaches observers such as the one PermissionDataCache registers. An update on a
 * collection URI that matches no row inserts the values as a new row.
 */
package com.velnenor.cta.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velnenor.cta.util.Utils;

/**
 * Data processor for SQLite database.
 */
public class SQLiteDataProcessor implements IPermissionDataProcessor {
    private static final String TAG = "SQLiteDataProcessor";
    private static final String VND_ANDROID_DIR_PERMISSIONS = "vnd.android-dir/permissions";

    /**
     * {@inheritDoc}
     * <p>
     * Subclass could add override implementation.
     * </p>
     */
    public boolean create(Context context) {
        return false;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Subclass could add override implementation.
     * </p>
     */
    public String getType(Context context, Uri uri) {
        return VND_ANDROID_DIR_PERMISSIONS;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Subclass could add override implementation.
     * </p>
     */
    public Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Queries use the readable database, and writes below use the writable one.
        SQLiteDatabase db = SQLiteHelper.getInstance(context).getReadableDatabase();
        Cursor c = null;
        switch (AppPermissionProvider.sUriMatcher.match(uri)) {
        case AppPermissionProviderInfo.ALL_PERMISSION_INDEX:
        case AppPermissionProviderInfo.NETWORK_PERMISSION_INDEX:
            c = db.query("permissions", projection, selection,
                    selectionArgs, null, null, sortOrder);
            break;
        case AppPermissionProviderInfo.ALL_PERMISSION_ID_INDEX:
        case AppPermissionProviderInfo.NETWORK_PERMISSION_ID_INDEX:
            // Id URIs have the form /<path>/<id>, so segment 1 is the row id; any caller selection
            // is ignored.
            c = db.query("permissions", projection, "_id = ?",
                    new String[]{uri.getPathSegments().get(1)}, null, null, sortOrder);
            break;
        default:
            break;
        }
        if (c != null) {
            // The cursor watches this URI, so a later notifyChange on it lets the cursor's
            // observers know the data changed.
            c.setNotificationUri(context.getContentResolver(), uri);
            return c;
        }
        // An unmatched URI leaves c null, so the caller gets null rather than an empty cursor.
        return null;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Subclass could add override implementation.
     * </p>
     */
    public Uri insert(Context context, Uri uri, ContentValues values) {
        SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
        long id = -1;
        switch (AppPermissionProvider.sUriMatcher.match(uri)) {
        case AppPermissionProviderInfo.ALL_PERMISSION_INDEX:
        case AppPermissionProviderInfo.NETWORK_PERMISSION_INDEX:
            id = db.insert("permissions", null, values);
            break;
        default:
            break;
        }
        if (id != -1) {
            context.getContentResolver().notifyChange(uri, null);
            // For example, a new row with id 7 gives the request URI followed by "/7".
            return Uri.parse(uri + "/" + id);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Subclass could add override implementation.
     * </p>
     */
    public int delete(Context context, Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
        int count = 0;
        switch (AppPermissionProvider.sUriMatcher.match(uri)) {
        case AppPermissionProviderInfo.ALL_PERMISSION_INDEX:
        case AppPermissionProviderInfo.NETWORK_PERMISSION_INDEX:
            count = db.delete("permissions", selection, selectionArgs);
            break;
        case AppPermissionProviderInfo.ALL_PERMISSION_ID_INDEX:
        case AppPermissionProviderInfo.NETWORK_PERMISSION_ID_INDEX:
            count = db.delete("permissions",
                    "_id = ?",
                    new String[]{uri.getPathSegments().get(1)});
            break;
        default:
            break;
        }
        // Observers are told only when at least one row was deleted.
        if (count != 0) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Subclass could add override implementation.
     * </p>
     */
    public int update(Context context, Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
        int count = 0;
        boolean isInvalid = false;
        switch (AppPermissionProvider.sUriMatcher.match(uri)) {
        case AppPermissionProviderInfo.ALL_PERMISSION_INDEX:
        case AppPermissionProviderInfo.NETWORK_PERMISSION_INDEX:
            count = db.update("permissions", values, selection,
                    selectionArgs);
            isInvalid = false;
            // No row updated: insert it instead
            if (count == 0) {
                // The insert uses the given values only and ignores the selection. Because the
                // helper always puts uid and package_name into values, the new row matches the
                // selection it missed; for instance, a first setPermission for an app inserts uid,
                // package_name and that single column, and count becomes 1.
                if (db.insert("permissions", null, values) == -1) {
                    isInvalid = true;
                    Utils.Log.e(TAG, "Error can't update 1");
                } else {
                    count = 1;
                }
            }
            break;
        case AppPermissionProviderInfo.ALL_PERMISSION_ID_INDEX:
        case AppPermissionProviderInfo.NETWORK_PERMISSION_ID_INDEX:
            count = db.update("permissions", values,
                    "_id = ?",
                    new String[]{uri.getPathSegments().get(1)});
            if (count != 0) {
                isInvalid = false;
            } else {
                // On an id URI, zero updated rows counts as an error, so observers are not
                // notified.
                isInvalid = true;
                Utils.Log.e(TAG, "Error can't update 2");
            }
            break;
        default:
            // An unmatched URI leaves isInvalid false, so a change is still notified while the
            // call returns 0.
            break;
        }
        if (!isInvalid) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

}
