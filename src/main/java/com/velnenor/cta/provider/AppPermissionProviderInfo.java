/*
 * Constants shared by the provider and its clients: the authority, uri paths with their matcher
 * codes, query parameter names and stored permission states. PermissionData is the in-memory
 * layout for one app. It holds a permissions array in which each PERMISSION_*_INDEX is also the
 * position of that permission's column name in PERMISSION_COLUMNS; for example,
 * PERMISSION_WIFI_INDEX 1 maps to "wifi" and PERMISSION_NETWORK_INDEX 20 maps to "network".
 */
package com.velnenor.cta.provider;

import android.net.Uri;

public class AppPermissionProviderInfo {

    /**
     * Used in ALL_PERMISSION_URI and in the provider's uri matcher.
     */
    public static final String AUTHORITY = "com.velnenor.cta";

    /**
     * Matcher codes 1001 to 1004. Each *_ID_INDEX code is for its path followed by a numeric id.
     */
    public static final int ALL_PERMISSION_INDEX = 1001;

    public static final int ALL_PERMISSION_ID_INDEX = 1002;

    public static final int NETWORK_PERMISSION_INDEX = 1003;

    public static final int NETWORK_PERMISSION_ID_INDEX = 1004;

    public static final String ALL_PERMISSION_APPEND_URI = "all_permission_uri";

    /**
     * Only the all-permission path is built into a full Uri here. The network path is given only
     * as a segment.
     */
    public static final Uri ALL_PERMISSION_URI = Uri.parse("content://" + AUTHORITY
            + "/" + ALL_PERMISSION_APPEND_URI);

    public static final String NETWORK_PERMISSION_APPEND_URI = "network_permission_uri";

    /**
     * Read by AppPermissionProvider.getProcessor to choose a processor. NetfilterRules passes
     * SQLITE_DATA_PROCESSOR_TYPE for this.
     */
    public static final String DATA_PROCESSOR_TYPE_PARAMETER = "processor_type";

    public static final String CACHE_PARAMETER = "cache";

    public static final String CACHE_HANDLED = "handled";

    public static final String SQLITE_DATA_PROCESSOR_TYPE = "sqlite";

    public static class PermissionData {

        public static final String PERMISSION_TABLE_NAME = "permissions";

        public static final String PERMISSION_TABLE_ID = "_id";

        public static final String APP_ACCESS_PERMISSIONS = "access_permissions";

        public static final String APP_UID_COLUMN = "uid";

        public static final String APP_PACKAGE_NAME_COLUMN = "package_name";

        /**
         * Stored permission states. UNKNOWN is the value every entry starts with in a new
         * PermissionData.
         */
        public static final int ALWAYS_REJECT = 0;

        public static final int ALWAYS_PASS = 1;

        public static final int ASK_EACH_TIME = 2;

        public static final int UNKNOWN = 3;

        /**
         * -1 lies outside the four stored states, 0 to 3.
         */
        public static final int NO_EXIST = -1;

        /**
         * 99 is above every column index, 0 to 25, so it cannot collide with a position in
         * PERMISSION_COLUMNS.
         */
        public static final int PERMISSION_SETTING_ORIG_INDEX = 99;

        /**
         * Each index must equal the position of its name in PERMISSION_COLUMNS. Adding a
         * permission means adding the name and an index that match.
         */
        public static final int PERMISSION_3G_INDEX = 0;

        public static final int PERMISSION_WIFI_INDEX = 1;

        public static final int PERMISSION_READ_CALL_LOG_INDEX = 2;

        public static final int PERMISSION_READ_CONTACTS_INDEX = 3;

        public static final int PERMISSION_BT_INDEX = 4;

        public static final int PERMISSION_SEND_SMS_INDEX = 5;

        public static final int PERMISSION_SEND_MMS_INDEX = 6;

        public static final int PERMISSION_READ_SMS_INDEX = 7;

        public static final int PERMISSION_READ_MMS_INDEX = 8;

        public static final int PERMISSION_RECORDING_INDEX = 9;

        public static final int PERMISSION_LOCATION_INDEX = 10;

        public static final int PERMISSION_CAMERA_INDEX = 11;

        public static final int PERMISSION_DIAL_CALL_INDEX = 12;

        public static final int PERMISSION_MODIFY_CALL_LOG_INDEX = 13;

        public static final int PERMISSION_MODIFY_CONTACTS_INDEX = 14;

        public static final int PERMISSION_MODIFY_SMS_INDEX = 15;

        public static final int PERMISSION_RECEIVE_SMS_INDEX = 16;

        public static final int PERMISSION_RECEIVE_MMS_INDEX = 17;

        public static final int PERMISSION_SCREEN_CAPTURE_INDEX = 18;

        public static final int PERMISSION_CALL_FORWARD_INDEX = 19;

        public static final int PERMISSION_NETWORK_INDEX = 20;

        public static final int PERMISSION_READ_CALENDAR_INDEX = 21;

        public static final int PERMISSION_MODIFY_CALENDAR_INDEX = 22;

        public static final int PERMISSION_NFC_INDEX = 23;

        public static final int PERMISSION_QUERY_ALL_PACKAGES_INDEX = 24;

        public static final int PERMISSION_AUTH_FINGER_INDEX = 25;

        /**
         * Column names in index order: 26 entries, so the last index is 25. Index 0, "m_data", is
         * the 3G column.
         */
        public static final String[] PERMISSION_COLUMNS = {
            "m_data",
            "wifi",
            "call_log",
            "contacts",
            "blue_tooth",
            "send_sms",
            "send_mms",
            "read_sms",
            "read_mms",
            "recording",
            "location",
            "camera",
            "dial_call",
            "modify_call_log",
            "modify_contacts",
            "modify_sms",
            "receive_sms",
            "receive_mms",
            "screencapture",
            "call_forward",
            "network",
            "read_calendar",
            "modify_calendar",
            "nfc",
            "read_package_list",
            "auth_finger",
        };

        public String packageName;

        public int uid;

        /**
         * Indexed by the PERMISSION_*_INDEX constants and holding the stored states such as
         * ALWAYS_PASS or UNKNOWN.
         */
        public int[] permissions;

        /**
         * The array is sized from PERMISSION_COLUMNS, so it grows with that list. Filling it with
         * UNKNOWN (3) keeps unset entries distinct from ALWAYS_REJECT (0).
         */
        public PermissionData() {
            permissions = new int[PERMISSION_COLUMNS.length];

            for (int i = 0; i < permissions.length; i++) {
                permissions[i] = UNKNOWN;
            }
        }
    }
}
