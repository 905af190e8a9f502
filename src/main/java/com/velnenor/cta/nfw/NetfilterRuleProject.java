/*
 * Resolves and keeps the column indexes that NetfilterRule.fromCursor needs from a
 * network-permission cursor. fromCursor requires a cursor with rows and leaves it on its first
 * row. It returns null when a required column is missing, so callers must check for null before
 * reading rules.
 */
package com.velnenor.cta.nfw;

import android.database.Cursor;
import android.net.Uri;

import com.velnenor.cta.provider.AppPermissionProviderInfo.PermissionData;
import com.velnenor.cta.util.Utils;

/**
 * Netfilter rule project
 */
final class NetfilterRuleProject {
    private static final String TAG = NetfilterRuleProject.class.getSimpleName();

    public static final Uri NETWORK_PERMISSION_CONTENT_URI = Uri.parse(
             "content://com.velnenor.cta/network_permission_uri");

    public static final String COLUMN_UID = "uid";

    /**
     * Permission column names come from the provider's PERMISSION_COLUMNS array, picked by the
     * provider's index constants.
     */
    public static final String COLUMN_3G =
            PermissionData.PERMISSION_COLUMNS[PermissionData.PERMISSION_3G_INDEX];

    public static final String COLUMN_WIFI =
            PermissionData.PERMISSION_COLUMNS[PermissionData.PERMISSION_WIFI_INDEX];

    public static final String COLUMN_SEND_MMS =
            PermissionData.PERMISSION_COLUMNS[PermissionData.PERMISSION_SEND_MMS_INDEX];

    public static final String COLUMN_NETWORK =
            PermissionData.PERMISSION_COLUMNS[PermissionData.PERMISSION_NETWORK_INDEX];

    public static final String COLUMN_APP_PACKAGE_NAME = "package_name";

    /**
     * The value Cursor.getColumnIndex returns for a column that is not present.
     */
    private static final int COLUMN_INDEX_INVALID = -1;

    final int mColumnUid;
    final int mColumn3g;
    final int mColumnWifi;
    final int mColumnSendMms;
    final int mColumnNetwork;
    final int mColumnPackageName;

    /**
     * The parameter order (uid, packageName, pdp, wifi, mms, network) differs from the field
     * order, so arguments must be passed in exactly this order.
     */
    private NetfilterRuleProject(
            int uid, int packageName, int pdp, int wifi, int mms, int network) {
        mColumnUid = uid;
        mColumn3g = pdp;
        mColumnWifi = wifi;
        mColumnSendMms = mms;
        mColumnPackageName = packageName;
        mColumnNetwork = network;
    }

    /**
     * Extract NetfilterRuleProject from cursor
     *
     * @param cursor Cursor
     * @return NetfilterRuleProject, or null if the cursor or its columns are invalid
     */
    public static final NetfilterRuleProject fromCursor(Cursor cursor) {
          // moveToFirst also positions the cursor on its first row, which is the row
          // NetfilterRule.fromCursor reads next.
          if (cursor == null || !cursor.moveToFirst() || cursor.getCount() == 0) {
            Utils.Log.e(TAG, "invalid cursor in fromCursor");
            return null;
        }
        int uid = cursor.getColumnIndex(COLUMN_UID);
        int pdp = cursor.getColumnIndex(COLUMN_3G);
        int wifi = cursor.getColumnIndex(COLUMN_WIFI);
        int mms = cursor.getColumnIndex(COLUMN_SEND_MMS);
        int packageName = cursor.getColumnIndex(COLUMN_APP_PACKAGE_NAME);
        int network = cursor.getColumnIndex(COLUMN_NETWORK);

        // Missing any one of the uid, 3G, Wi-Fi, send-MMS or network columns makes the whole
        // projection unusable.
        if (uid == COLUMN_INDEX_INVALID || pdp == COLUMN_INDEX_INVALID
                || wifi == COLUMN_INDEX_INVALID || mms == COLUMN_INDEX_INVALID
                || network == COLUMN_INDEX_INVALID) {
            Utils.Log.e(TAG, "get column index failed");
            return null;
        }

        return new NetfilterRuleProject(uid, packageName, pdp, wifi, mms, network);
    }
}
