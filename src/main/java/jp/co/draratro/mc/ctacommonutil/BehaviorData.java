/*
 * Holds the shared constants and helpers for recording app behaviors: intent action strings, the
 * provider authority with its table names and content URIs, column names, permission indices, and
 * the BehaviorType enum whose ordinals are the integer form of a behavior. Integer behavior codes
 * pass through BehaviorType.fromInt, which isTestModeBehavior and isNormalAppBehavior use to
 * decide whether a behavior is in the test-mode set or in the smaller normal-app set.
 * PermissionToType maps a platform permission or permission-group name to a BehaviorType.
 * getBehaviorPermission goes the other way, returning a BehaviorPermission with a group, a
 * permission name and an index. The other helpers ask the PackageManager whether a package is a
 * system app and whether a content provider is enabled and exported, and combine the build type
 * with a system property to decide whether test mode is on. The class-level constants are final,
 * and the only mutable static field is the enum's lazily filled values cache.
 */
package jp.co.draratro.mc.ctacommonutil;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemProperties;
import android.util.Log;

/**
 * Behavior Data define
 */
public class BehaviorData {
    /**
     * Tag for the Log.e and Log.d calls in the package-lookup and provider-check helpers below.
     */
    private static final String LOG_TAG = "BehaviorData";
    /**
     *  Max cnt of database
     */
    public static final int DATA_MAX_CNT = 100000;

    public static final int DEL_PER_TIME_FRACTION = 2;
    /**
     *  One month (30 days) in milliseconds
     */
    public static final long ONE_MONTH_TIME_MILLS = 2592000000L;
    /**
     *  DB : reserved record
     */
    public static final String DB_RESERVED_NAME = "reserved";

    /**
     *  Intent and Action
     */
    public static final String Action ="com.velnenor.ctaservice.intent.action.BEHAVIOR_RECORD";
    /**
     *  Intent and Action
     */
    public static final String ACTION_MANAGE_PERMISSION ="com.velnenor.cta.intent.action.MANAGE_PERMISSION";
    /**
     *  Intent and Action
     */
    public static final String ACTION_MANAGE_PERMISSION_APP ="com.velnenor.cta.intent.action.MANAGE_PERMISSION_APP";
    /**
     *  Intent and Action
     */
    public static final String ACTION_MANAGE_PERMISSION_APP_FROM_BEHAVIOR ="com.velnenor.cta.intent.action.MANAGE_PERMISSION_APP_FROM_BEHAVIOR";
    /**
     *  Intent and Action
     */
    public static final String ACTION_MANAGE_PERMISSION_SEARCH_APP ="com.velnenor.cta.intent.settingssearch.action.MANAGE_PERMISSION_APPS";
    /**
     *  Intent and Action
     */
    public static final String ACTION_BEHAVIOR_DETAILS_USAGE ="com.velnenor.cta.intent.action.BEHAVIOR_DETAILS_USAGE";
    /**
     *  Intent and Action
     */
    public static final String ACTION_BEHAVIOR_APP_DETAILS_USAGE ="com.velnenor.cta.intent.action.BEHAVIOR_APP_DETAILS_USAGE";
    /**
     *  Intent and Action
     */
    public static final String ACTION_APP_PERMISSION_USAGE ="com.velnenor.cta.intent.action.APP_PERMISSION_USAGE";
    /**
     *  Intent and Action
     */
    public static final String ACTION_MANAGE_PC_PERMISSION_SEARCH_APP ="com.android.permissioncontroller.settingssearch.action.MANAGE_PERMISSION_APPS";
    /**
     *  Intent and Action
     */
    public static final String PERMISSION_INDEX = "jp.co.draratro.mc.PERMISSION_INDEX";

    /**
     *  PC Action
     */
    public static final String ACTION_REQUEST_PERMISSION1 = "android.content.pm.action.REQUEST_PERMISSION1";

    /**
     *  App Name
     */
    public static final String BEHAVIOR_UI_PACKAGE_NAME = "jp.co.draratro.mc.behaviorui";
    /**
     *  Behavior Activity Name
     */
    public static final String BEHAVIOR_UI_ACTION_MAIN_NAME = "jp.co.draratro.mc.behaviorrecord.action.MAIN";
    /**
     *  Behavior Signature Name
     */
    public static final String BEHAVIOR_UI_ACTION_SIGNATURE_NAME = "jp.co.draratro.mc.behaviorrecord.action.SIGNATURE";
    /**
     *  Behavior Details Name
     */
    public static final String BEHAVIOR_UI_BEHAVIOR_DETAILS_ACTIOM_NAME = "jp.co.draratro.mc.behaviorrecord.action.BEHAVIOR_DETAILS";
    /**
     *  App Details Name
     */
    public static final String BEHAVIOR_UI_APP_DETAILS_ACTIOM_NAME = "jp.co.draratro.mc.behaviorrecord.action.APP_DETAILS";
    /**
     *  Behavior UI is Test mode name
     */
    public static final String CHOOSE_TESTMODE ="testmode";
    /**
     *  Behavior UI is app mode name
     */
    public static final String CHOOSE_APP ="app";
    /**
     *  Behavior UI receive msg is testmode or app name
     */
    public static final String TESTMODE_OR_APP ="testmode_or_app";

    // DB define
    /**
     *  DB provider authority
     */
    public static final String AUTHORITY = "jp.co.draratro.mc.behaviorrecord.provider";
    /**
     *  DB table behavior name
     */
    public static final String BEHAVIOR_TABLE = "behavior_list";
    /**
     *  DB table behavior record name
     */
    public static final String BEHAVIOR_RECORD_TABLE = "behavior_record_list";
    /**
     *  DB table test mode name
     */
    public static final String TEST_MODE_TABLE = "test_mode_list";

    /**
     *  DB uri for behavior table
     */
    public static final Uri TABLE_BEHAVIOR_URI = Uri.parse("content://" + AUTHORITY + "/" + BEHAVIOR_TABLE);
    /**
     *  DB uri for behavior record table
     */
    public static final Uri TABLE_BEHAVIOR_RECORD_URI = Uri.parse("content://" + AUTHORITY + "/" + BEHAVIOR_RECORD_TABLE);
    /**
     *  DB uri for test mode table
     */
    public static final Uri TABLE_TEST_MODE_URI = Uri.parse("content://" + AUTHORITY + "/" + TEST_MODE_TABLE);

    /**
     *  DB field name for behavior record table
     */
    public static final String DB_ID = "_id";
    /**
     *  DB field name for behavior record table
     */
    public static final String DB_PACKAGE_NAME = "package_name";
    /**
     *  DB field name for behavior record table
     */
    public static final String DB_APP_NAME = "app_name";
    /**
     *  DB field name for behavior record table
     */
    public static final String DB_BEHAVIOR_TYPE_NAME = "behavior_type";
    /**
     *  DB field name for behavior record table
     */
    public static final String DB_REQ_TIME_NAME = "request_time";
    /**
     *  DB field name for behavior record table
     */
    public static final String DB_ALLOW_STATUS_NAME = "allow_status";
    /**
     *  DB field name for behavior record table
     */
    public static final String DB_OPEN_STATUS_NAME = "open_status";

    // fragment type
    /**
     *  fragment type name
     */
    public static final String FRAGMENT_TYPE = "fragment_type";
    /**
     *  fragment type name
     */
    public static final String FRAGMENT_TYPE_ALL_BEHAVIOR = "all_behaviors";
    /**
     *  fragment type name
     */
    public static final String FRAGMENT_TYPE_ALL_RECORDS = "all_records";
    /**
     *  fragment type name
     */
    public static final String FRAGMENT_TYPE_ALL_APPLICATION = "all_applications";

    /**
     *  permission index
     */
    public static final int PERMISSION_3G_INDEX = 0;
    /**
     *  permission index
     */
    public static final int PERMISSION_WIFI_INDEX = 1;
    /**
     *  permission index
     */
    public static final int PERMISSION_READ_CALL_LOG_INDEX = 2;
    /**
     *  permission index
     */
    public static final int PERMISSION_READ_CONTACTS_INDEX = 3;
    /**
     *  permission index
     */
    public static final int PERMISSION_BT_INDEX = 4;
    /**
     *  permission index
     */
    public static final int PERMISSION_SEND_SMS_INDEX = 5;
    /**
     *  permission index
     */
    public static final int PERMISSION_SEND_MMS_INDEX = 6;
    /**
     *  permission index
     */
    public static final int PERMISSION_READ_SMS_INDEX = 7;
    /**
     *  permission index
     */
    public static final int PERMISSION_READ_MMS_INDEX = 8;
    /**
     *  permission index
     */
    public static final int PERMISSION_RECORDING_INDEX = 9;
    /**
     *  permission index
     */
    public static final int PERMISSION_LOCATION_INDEX = 10;
    /**
     *  permission index
     */
    public static final int PERMISSION_CAMERA_INDEX = 11;
    /**
     *  permission index
     */
    public static final int PERMISSION_DIAL_CALL_INDEX = 12;
    /**
     *  permission index
     */
    public static final int PERMISSION_MODIFY_CALL_LOG_INDEX = 13;
    /**
     *  permission index
     */
    public static final int PERMISSION_MODIFY_CONTACTS_INDEX = 14;
    /**
     *  permission index
     */
    public static final int PERMISSION_MODIFY_SMS_INDEX = 15;
    /**
     *  permission index
     */
    public static final int PERMISSION_RECEIVE_SMS_INDEX = 16;
    /**
     *  permission index
     */
    public static final int PERMISSION_RECEIVE_MMS_INDEX = 17;
    /**
     *  permission index
     */
    public static final int PERMISSION_SCREEN_CAPTURE_INDEX = 18;
    /**
     *  permission index
     */
    public static final int PERMISSION_CALL_FORWARD_INDEX = 19;
    /**
     *  permission index
     */
    public static final int PERMISSION_NETWORK_INDEX = 20;
    /**
     *  permission index
     */
    public static final int PERMISSION_READ_CALENDAR_INDEX = 21;
    /**
     *  permission index
     */
    public static final int PERMISSION_MODIFY_CALENDAR_INDEX = 22;
    /**
     *  permission index
     */
    public static final int PERMISSION_NFC_INDEX = 23;
    /**
     *  permission index
     */
    public static final int PERMISSION_QUERY_ALL_PACKAGES_INDEX = 24;
    /**
     *  permission index
     */
    public static final int PERMISSION_AUTH_FINGER_INDEX = 25;

    /**
     * Settings orig index.
     *
     */
    public static final int PERMISSION_SETTING_ORIG_INDEX = 99;
    /**
     * Permission Settings SQL name.
     */
    public static final String PERMISSION_TYPE_MODIFY_SMS = "modify_sms";
    /**
     * Permission Settings SQL name.
     */
    public static final String PERMISSION_TYPE_SEND_MMS = "send_mms";

    /**
     *  Common utils
     */
    public static final int BEHAVIOR_RECORD_CODE = 2;
    /**
     *  Common utils
     */
    public static final int BEHAVIOR_CODE = 1;
    /**
     *  Common utils
     */
    public static final int TEST_MODE_CODE = 3;

    /**
     *  Common utils
     */
    public static final boolean USER_DEBUG_MODE = (Build.TYPE.contentEquals("userdebug")
        || Build.TYPE.contentEquals("eng"));

    /**
     *  Permission group name
     */
    public static final String PERMISSION_GROUP_TYPE_NETWORK = "android.permission-group.NETWORK";

    /**
     * Permission group name.
     */
    public static final String PERMISSION_GROUP_TYPE_CERTIFICATION_FINGER = "android.permission-group.CERTIFICATION_FINGER";

    /**
     * Permission group name.
     */
    public static final String PERMISSION_GROUP_TYPE_QUERY_ALL_PACKAGE = "android.permission-group.QUERY_ALL_PACKAGES";

    /**
     *  Test mode switch prop
     */
    public static final String PROP_TEST_MODE_ENABLE = "persist.service.cta.testmode.enable";

    /**
     *  Behavior Code
     */
    public enum BehaviorType {
        /**
         *  Behavior Invalid Type
         */
        INVALID_Type,
        /**
         *  Behavior Type
         */
        Phone_Call_Record,
        /**
         *  Behavior Type
         */
        Local_Record,
        /**
         *  Behavior Type
         */
        Background_Record,
        /**
         *  Behavior Type
         */
        Take_Photo_Video,
        /**
         *  Behavior Type
         */
        Get_Location,
        /**
         *  Behavior Type
         */
        Read_Local_Phone_Number,
        /**
         *  Behavior Type
         */
        Send_Local_Phone_Number,
        /**
         *  Behavior Type
         */
        Read_Phone_Book,
        /**
         *  Behavior Type
         */
        Send_Phone_Book,
        /**
         *  Behavior Type
         */
        Read_Call_Log,
        /**
         *  Behavior Type
         */
        Send_Call_Log,
        /**
         *  Behavior Type
         */
        Read_SMS,
        /**
         *  Behavior Type
         */
        Send_SMS,
        /**
         *  Behavior Type
         */
        Receive_SMS,
        /**
         *  Behavior Type
         */
        Read_MMS,
        /**
         *  Behavior Type
         */
        Send_MMS,
        /**
         *  Behavior Type
         */
        Receive_MMS,
        /**
         *  Behavior Type
         */
        Read_Internet_History,
        /**
         *  Behavior Type
         */
        Send_Internet_History,
        /**
         *  Behavior Type
         */
        Read_Calendar,
        /**
         *  Behavior Type
         */
        Send_Calendar,
        /**
         *  Behavior Type
         */
        Read_Media_Data,
        /**
         *  Behavior Type
         */
        Send_Media_Data,
        /**
         *  Behavior Type
         */
        Read_Biometric_Data,
        /**
         *  Behavior Type
         */
        Send_Biometric_Data,
        /**
         *  Behavior Type
         */
        Collect_Biometric_Data,
        /**
         *  Behavior Type
         */
        Read_Device_UUID,
        /**
         *  Behavior Type
         */
        Send_Device_UUID,
        /**
         *  Behavior Type
         */
        Read_Installed_AppList,
        /**
         *  Behavior Type
         */
        Send_Installed_AppList,
        /**
         *  Behavior Type
         */
        Make_Call,
        /**
         *  Behavior Type
         */
        Open_Mobile_Data,
        /**
         *  Behavior Type
         */
        Open_WLAN,
        /**
         *  Behavior Type
         */
        Open_Other_Interface,
        /**
         *  Behavior Type
         */
        Send_By_Mobile_Data,
        /**
         *  Behavior Type
         */
        Send_By_WLAN,
        /**
         *  Behavior Type
         */
        Send_By_Other_Interface,
        /**
         *  Behavior Type
         */
        Write_Phone_Book,
        /**
         *  Behavior Type
         */
        Delete_Phone_Book,
        /**
         *  Behavior Type
         */
        Write_Call_Log,
        /**
         *  Behavior Type
         */
        Delete_Call_Log,
        /**
         *  Behavior Type
         */
        Write_SMS,
        /**
         *  Behavior Type
         */
        Delete_SMS,
        /**
         *  Behavior Type
         */
        Write_MMS,
        /**
         *  Behavior Type
         */
        Delete_MMS,
        /**
         *  Behavior Type
         */
        Write_Calendar,
        /**
         *  Behavior Type
         */
        Delete_Calendar,
        /**
         *  Behavior Type
         */
        Check_New_Version_App,
        /**
         *  Behavior Type
         */
        Check_New_Version_OS,
        /**
         *  Behavior Type
         */
        Switch_Auto_Update,
        /**
         *  Behavior Type
         */
        Download_New_Version_App,
        /**
         *  Behavior Type
         */
        Download_New_Version_OS,
        /**
         *  Behavior Type
         */
        Delete_Download_Package,
        /**
         *  Behavior Type
         */
        Make_Three_Way_Call,
        /**
         *  Behavior Type
         */
        Behavior_MAX;

        /**
         * Cache of values(), filled on the first fromInt call, because each values() call returns
         * a new array copy. It is not synchronized, so concurrent first calls may each fill it
         * with an equal array.
         */
        private static BehaviorType[] values = null;

        /**
         *  Int To Behavior Mapping
         *
         *  @param x - Value
         *  @return BehaviorType - Mapping
         */
        public static BehaviorType fromInt(int x) {
            if (values == null) {
                values = BehaviorType.values();
            }
            // Ordinals above Behavior_MAX (55) fall back to index 0, INVALID_Type. For example,
            // fromInt(56) returns INVALID_Type and fromInt(13) returns Send_SMS. The mapping
            // follows declaration order, so inserting or reordering constants changes which
            // behavior every integer code means.
            return values[x > Behavior_MAX.ordinal() ?  0 : x];
        }

        /**
         *  whether behaviorType is vaild
         */
        public static boolean isBehaviorTypeVaild(BehaviorType type) {
            // Both sentinels are rejected: INVALID_Type at ordinal 0 and Behavior_MAX at ordinal
            // 55. Every other constant yields true, and so does a null argument, since null equals
            // neither sentinel.
            return !(type == INVALID_Type || type == Behavior_MAX);
        };
    }

    /**
     * Behavior Permission class.
     */
    public static class BehaviorPermission {
        /**
         * Package-private so that getBehaviorPermission can fill the fields directly. A null group
         * means the behavior has no associated permission group.
         */
        String mPermissionGroupName;
        /**
         * Holds either a platform permission string or one of the class's own names such as
         * PERMISSION_TYPE_MODIFY_SMS, and stays null when only a group applies.
         */
        String mPermissionName;
        /**
         * One of the PERMISSION_*_INDEX values 0 to 25, or -1 when no per-permission index is
         * assigned.
         */
        int mPermissionIndex;

        /**
         * Constructor.
         */
        public BehaviorPermission() {
            // These defaults mark an empty mapping: both names null and index -1.
            // getBehaviorPermission returns it unchanged for behaviors it does not map.
            mPermissionGroupName = null;
            mPermissionName = null;
            mPermissionIndex = -1;
        }

        /**
         * Constructor.
         */
        public BehaviorPermission(String permissionGroupName, String permissionName, int permissionIndex) {
            // Stores the arguments as given with no validation, so a caller can pass any index,
            // including one outside 0 to 25.
            mPermissionGroupName = permissionGroupName;
            mPermissionName = permissionName;
            mPermissionIndex = permissionIndex;
        }

        /**
         * get permission group name.
         */
        public String getPermissionGroupName() {
            return mPermissionGroupName;
        }

        /**
         * get permission name.
         */
        public String getPermissionName() {
            return mPermissionName;
        }

        /**
         * get permission index.
         */
        public int getPermissionIndex() {
            // Returns -1 for behaviors that carry only a group or no mapping at all, so check for
            // it before using the value as an index.
            return mPermissionIndex;
        }
    }

    /**
     * Exposes the build-type flag, which is fixed at class load. It is true only on userdebug or
     * eng builds and false for any other Build.TYPE, such as user.
     */
    public static boolean isDebugMode() {
        return USER_DEBUG_MODE;
    }

    /**
     * Test Mode Switch Judgment.
     */
    public static boolean isTestModeOn() {
        // On user builds test mode stays off whatever the property holds, so the property is read
        // only on userdebug or eng builds.
        if (!USER_DEBUG_MODE) {
            return false;
        }
        // SystemProperties.getInt returns the default 0 when the property is unset or not an
        // integer. Only a set nonzero integer, for example 1, turns test mode on.
        return SystemProperties.getInt(PROP_TEST_MODE_ENABLE, 0) != 0;
    }

    /**
     * Test Mode Behavior Judgment.
     */
    public static boolean isTestModeBehavior(int behaviorOrdinal) {
        boolean ret = false;
        // Rejects 0 (INVALID_Type) and negative values. The upper bound admits values().length,
        // which is 56; fromInt maps 56 to INVALID_Type, so the switch still returns false.
        if (behaviorOrdinal <= 0 || behaviorOrdinal > BehaviorType.values().length) { // invalid behavior
            return false;
        }

        // Covers 38 behaviors, a superset of the 23 in isNormalAppBehavior. Unlisted behaviors
        // reach default and give false, for example Send_Phone_Book, Send_Call_Log,
        // Read_Internet_History, the Delete_* types other than Delete_Download_Package,
        // Make_Three_Way_Call and Behavior_MAX.
        switch (BehaviorType.fromInt(behaviorOrdinal)) {
            case Phone_Call_Record:
            case Local_Record:
            case Background_Record:
            case Take_Photo_Video:
            case Get_Location:
            case Read_Local_Phone_Number:
            case Read_Phone_Book:
            case Read_Call_Log:
            case Read_SMS:
            case Send_SMS:
            case Receive_SMS:
            case Read_MMS:
            case Send_MMS:
            case Receive_MMS:
            case Read_Calendar:
            case Read_Media_Data:
            case Read_Biometric_Data:
            case Collect_Biometric_Data:
            case Read_Device_UUID:
            case Read_Installed_AppList:

            // The second block runs from Make_Call through Delete_Download_Package: network
            // interface use, writes, and the update check, switch and download types, all falling
            // through to true.
            case Make_Call:
            case Open_Mobile_Data:
            case Open_WLAN:
            case Open_Other_Interface:
            case Send_By_Mobile_Data:
            case Send_By_WLAN:
            case Send_By_Other_Interface:
            case Write_Phone_Book:
            case Write_Call_Log:
            case Write_SMS:
            case Write_MMS:
            case Write_Calendar:
            case Check_New_Version_App:
            case Check_New_Version_OS:
            case Switch_Auto_Update:
            case Download_New_Version_App:
            case Download_New_Version_OS:
            case Delete_Download_Package:
                // Every listed case falls through to here. For example, isTestModeBehavior(13)
                // resolves to Send_SMS and returns true.
                ret = true;
                break;
            default:
                ret = false;
        }
        return ret;
    }

    /**
     * Uses the same guard and fromInt lookup as isTestModeBehavior but a narrower set of 23
     * behaviors. Compared with the test-mode set it drops Read_Local_Phone_Number, Receive_MMS,
     * Collect_Biometric_Data, every Open_* and Send_By_* network type, and the update and download
     * types.
     */
    public static boolean isNormalAppBehavior(int behaviorOrdinal) {
        boolean ret = false;
        // 0, negative values and anything above 56 return false before fromInt runs. 56 itself
        // reaches the switch as INVALID_Type and falls to default.
        if (behaviorOrdinal <= 0 || behaviorOrdinal > BehaviorType.values().length) { // invalid behavior
            return false;
        }

        // For example, 31 resolves to Make_Call and returns true, while 32, Open_Mobile_Data,
        // falls to default and returns false.
        switch (BehaviorType.fromInt(behaviorOrdinal)) {
            case Phone_Call_Record:
            case Local_Record:
            case Background_Record:
            case Take_Photo_Video:
            case Get_Location:
            case Read_Phone_Book:
            case Read_Call_Log:
            case Read_SMS:
            case Send_SMS:
            case Receive_SMS:
            case Read_MMS:
            case Send_MMS:
            case Read_Calendar:
            case Read_Media_Data:
            case Read_Biometric_Data:
            case Read_Device_UUID:
            case Read_Installed_AppList:
            case Make_Call:
            case Write_Phone_Book:
            case Write_Call_Log:
            case Write_SMS:
            case Write_MMS:
            case Write_Calendar:
                ret = true;
                break;
            default:
                ret = false;
        }
        return ret;
    }

    /**
     * SystemApp judgment.
     *
     */
    public static boolean isSystemApp(ApplicationInfo appInfo) {
        // FLAG_SYSTEM is one bit of flags, so the mask test ignores all other flags. appInfo must
        // be non-null.
        return ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * Normal App judgment.
     *
     */
    public static boolean isNormalApp(PackageManager pm, String packageName) {
        // Defaults to false, so a missing package counts as not normal. This method and
        // isSystemApp(PackageManager, String) both return false for an unknown name, so they are
        // not exact opposites.
        boolean ret = false;
        try {
            ApplicationInfo appInfo = pm
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // Normal here means installed and without FLAG_SYSTEM.
            ret = !isSystemApp(appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only logged, and callers see false, the same result as for a system
            // app.
            Log.e(LOG_TAG, "catch exception:" + e.toString());
            ret = false;
        }
        return ret;
    }

    /**
     * System App judgment.
     *
     */
    public static boolean isSystemApp(PackageManager pm, String packageName) {
        // Mirrors isNormalApp without inverting the result: true only for an installed package
        // that carries FLAG_SYSTEM.
        boolean ret = false;
        try {
            ApplicationInfo appInfo = pm
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            ret = isSystemApp(appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name logs the error and reports false instead of throwing.
            Log.e(LOG_TAG, "catch exception:" + e.toString());
            ret = false;
        }
        return ret;
    }

    /**
     * isEnabled && isExported
     */
    public static boolean isDBExist(Context context, Uri uri) {
        // Only the URI's authority is used, so TABLE_BEHAVIOR_URI, TABLE_BEHAVIOR_RECORD_URI and
        // TABLE_TEST_MODE_URI all give the same answer; the path plays no role.
        final PackageManager packageManager = context.getPackageManager();
        // Resolution uses MATCH_ALL, and the result is still checked for enabled and exported
        // below, so a provider that is found but disabled gives false.
        final int flags = PackageManager.MATCH_ALL;

        boolean isEnabled = false;
        ProviderInfo info = packageManager
                .resolveContentProvider(uri.getAuthority(), flags);
        // When no provider is found for the authority, isEnabled stays false and nothing is
        // logged.
        if (info != null) {
            Log.d(LOG_TAG, "isEnable=" + (info.enabled && info.exported));
            // Both conditions must hold: a provider that is enabled but not exported, or exported
            // but disabled, gives false.
            isEnabled = (info.enabled && info.exported);
        }
        return isEnabled;
    }

    /**
     * Permission to Behavier Type judgment.
     *
     */
    public static BehaviorType PermissionToType(String permission) {
        // Starts at INVALID_Type, which is returned when nothing matches. A null permission also
        // gets it, because each comparison calls equals on a constant.
        BehaviorType procBehavior = BehaviorType.INVALID_Type;

        // The chain tests in order and the first match wins. It accepts permission-group names and
        // some single permission names, so both Manifest.permission_group.SMS and
        // Manifest.permission.READ_SMS give Read_SMS.
        if (Manifest.permission_group.MICROPHONE.equals(permission)) {
            procBehavior = BehaviorType.Local_Record;
        } else if (Manifest.permission_group.CAMERA.equals(permission))
        {
            procBehavior = BehaviorType.Take_Photo_Video;
        } else if (Manifest.permission_group.LOCATION.equals(permission))
        {
            procBehavior = BehaviorType.Get_Location;
        } else if (Manifest.permission_group.CONTACTS.equals(permission)
                || Manifest.permission.READ_CONTACTS.equals(permission))
        {
            procBehavior = BehaviorType.Read_Phone_Book;
        } else if (Manifest.permission_group.CALL_LOG.equals(permission)
                || Manifest.permission.READ_CALL_LOG.equals(permission))
        {
            procBehavior = BehaviorType.Read_Call_Log;
        } else if (Manifest.permission_group.SMS.equals(permission)
                || Manifest.permission.READ_SMS.equals(permission))
        {
            procBehavior = BehaviorType.Read_SMS;
        } else if (Manifest.permission.SEND_SMS.equals(permission))
        {
            // Single SMS permissions get their own types: SEND_SMS gives Send_SMS and RECEIVE_SMS
            // gives Receive_SMS, rather than the group's Read_SMS.
            procBehavior = BehaviorType.Send_SMS;
        } else if (Manifest.permission.RECEIVE_SMS.equals(permission))
        {
            procBehavior = BehaviorType.Receive_SMS;
        } else if (Manifest.permission.RECEIVE_MMS.equals(permission))
        {
            procBehavior = BehaviorType.Receive_MMS;
        } else if (Manifest.permission_group.CALENDAR.equals(permission)
                || Manifest.permission.READ_CALENDAR.equals(permission))
        {
            procBehavior = BehaviorType.Read_Calendar;
        } else if (Manifest.permission_group.STORAGE.equals(permission))
        {
            // The STORAGE group maps to Read_Media_Data. The two custom group names declared above
            // map to Read_Biometric_Data and Read_Installed_AppList.
            procBehavior = BehaviorType.Read_Media_Data;
        } else if (PERMISSION_GROUP_TYPE_CERTIFICATION_FINGER.equals(permission))
        {
            procBehavior = BehaviorType.Read_Biometric_Data;
        } else if (PERMISSION_GROUP_TYPE_QUERY_ALL_PACKAGE.equals(permission))
        {
            procBehavior = BehaviorType.Read_Installed_AppList;
        } else if (Manifest.permission_group.PHONE.equals(permission)
                || Manifest.permission.CALL_PHONE.equals(permission))
        {
            // Both the PHONE group and CALL_PHONE give Make_Call.
            procBehavior = BehaviorType.Make_Call;
        } else if (PERMISSION_GROUP_TYPE_NETWORK.equals(permission))
        {
            // The NETWORK group maps only to Send_By_Mobile_Data, not to Open_Mobile_Data,
            // although getBehaviorPermission maps both of those behaviors to this group.
            procBehavior = BehaviorType.Send_By_Mobile_Data;
        } else if (Manifest.permission.WRITE_CONTACTS.equals(permission))
        {
            procBehavior = BehaviorType.Write_Phone_Book;
        } else if (Manifest.permission.WRITE_CALL_LOG.equals(permission))
        {
            procBehavior = BehaviorType.Write_Call_Log;
        } else if (Manifest.permission.WRITE_CALENDAR.equals(permission))
        {
            procBehavior = BehaviorType.Write_Calendar;
        } else if (Manifest.permission.WRITE_SMS.equals(permission))
        {
            procBehavior = BehaviorType.Write_SMS;
        }

        // Class-specific names such as PERMISSION_TYPE_MODIFY_SMS and PERMISSION_TYPE_SEND_MMS,
        // which getBehaviorPermission hands out, match no branch and return INVALID_Type.
        return procBehavior;
    }

    /**
     * getBehaviorPermission
     *
     */
    public static BehaviorPermission getBehaviorPermission(BehaviorType behavior) {
        // Starts from the empty mapping (null, null, -1). Cases then fill only the fields that
        // apply, so group-only behaviors keep a null name and index -1.
        BehaviorPermission behaviorPermission = new BehaviorPermission();
        // behavior must be non-null, because switching on a null enum throws NullPointerException.
        switch (behavior) {
            // Read_Local_Phone_Number, Read_Internet_History and Read_Device_UUID break at once
            // and return the empty mapping, the same as default.
            case Read_Local_Phone_Number:
                break;
            case Phone_Call_Record:
            case Local_Record:
                // Phone_Call_Record shares Local_Record's microphone group. Background_Record is
                // not listed and gets the empty mapping.
                behaviorPermission.mPermissionGroupName = Manifest.permission_group.MICROPHONE;
                break;
            case Take_Photo_Video:
                behaviorPermission.mPermissionGroupName = Manifest.permission_group.CAMERA;
                break;

            case Get_Location:
                behaviorPermission.mPermissionGroupName = Manifest.permission_group.LOCATION;
                break;
            // Full mappings set all three fields; for example, Read_Phone_Book gives the CONTACTS
            // group, READ_CONTACTS and index 3.
            case Read_Phone_Book:
                behaviorPermission.mPermissionGroupName = Manifest.permission_group.CONTACTS;
                behaviorPermission.mPermissionName = Manifest.permission.READ_CONTACTS;
                behaviorPermission.mPermissionIndex = PERMISSION_READ_CONTACTS_INDEX;
                break;
            case Read_Call_Log:
                behaviorPermission.mPermissionGroupName = Manifest.permission_group.CALL_LOG;
                behaviorPermission.mPermissionName = Manifest.permission.READ_CALL_LOG;
                behaviorPermission.mPermissionIndex = PERMISSION_READ_CALL_LOG_INDEX;
                break;
            case Read_SMS:
            // Read_MMS reuses the READ_SMS name and index 7, not PERMISSION_READ_MMS_INDEX (8).
            case Read_MMS:
                behaviorPermission.mPermissionGroupName = Manifest.permission_group.SMS;
                behaviorPermission.mPermissionName = Manifest.permission.READ_SMS;
                behaviorPermission.mPermissionIndex = PERMISSION_READ_SMS_INDEX;
                break;
            case Write_SMS:
            case Write_MMS:
            case Delete_SMS:
            case Delete_MMS:
                behaviorPermission.mPermissionGroupName = Manifest.permission_group.SMS;
                // Writes and deletes of SMS and MMS share one class-specific name, modify_sms,
                // with index 15, so Write_MMS and Delete_SMS give identical mappings.
                behaviorPermission.mPermissionName = PERMISSION_TYPE_MODIFY_SMS;
                behaviorPermission.mPermissionIndex = PERMISSION_MODIFY_SMS_INDEX;
                break;
            case Send_SMS:
                behaviorPermission.mPermissionGroupName = Manifest.permission_group.SMS;
                behaviorPermission.mPermissionName = Manifest.permission.SEND_SMS;
                behaviorPermission.mPermissionIndex = PERMISSION_SEND_SMS_INDEX;
                break;
            case Send_MMS:
                behaviorPermission.mPermissionGroupName = Manifest.permission_group.SMS;
                // Send_MMS gets the class-specific name send_mms with index 6, while Send_SMS
                // above uses the platform SEND_SMS with index 5.
                behaviorPermission.mPermissionName = PERMISSION_TYPE_SEND_MMS;
                behaviorPermission.mPermissionIndex = PERMISSION_SEND_MMS_INDEX;
                break;
            case Receive_SMS:
                behaviorPermission.mPermissionGroupName = Manifest.permission_group.SMS;
                behaviorPermission.mPermissionName = Manifest.permission.RECEIVE_SMS;
                behaviorPermission.mPermissionIndex = PERMISSION_RECEIVE_SMS_INDEX;
                break;
            case Receive_MMS:
                behaviorPermission.mPermissionGroupName = Manifest.permission_group.SMS;
                behaviorPermission.mPermissionName = Manifest.permission.RECEIVE_MMS;
                behaviorPermission.mPermissionIndex = PERMISSION_RECEIVE_MMS_INDEX;
                break;
            case Read_Internet_History:
                break;
            case Read_Calendar:
                behaviorPermission.mPermissionGroupName = Manifest.permission_group.CALENDAR;
                behaviorPermission.mPermissionName = Manifest.permission.READ_CALENDAR;
                behaviorPermission.mPermissionIndex = PERMISSION_READ_CALENDAR_INDEX;
                break;
            case Read_Media_Data:
                // Storage, biometric, installed-app-list and network behaviors carry only a group
                // and leave the name null and the index -1.
                behaviorPermission.mPermissionGroupName = Manifest.permission_group.STORAGE;
                break;
            case Read_Biometric_Data:
            case Collect_Biometric_Data:
                behaviorPermission.mPermissionGroupName = PERMISSION_GROUP_TYPE_CERTIFICATION_FINGER;
                break;
            case Read_Device_UUID: break;
            case Read_Installed_AppList:
                behaviorPermission.mPermissionGroupName = PERMISSION_GROUP_TYPE_QUERY_ALL_PACKAGE;
                 break;
            case Make_Call:
                behaviorPermission.mPermissionGroupName = Manifest.permission_group.PHONE;
                behaviorPermission.mPermissionName = Manifest.permission.CALL_PHONE;
                behaviorPermission.mPermissionIndex = PERMISSION_DIAL_CALL_INDEX;
                break;
            case Open_Mobile_Data:
            case Send_By_Mobile_Data:
                // Open_Mobile_Data and Send_By_Mobile_Data share the NETWORK group. Open_WLAN and
                // the other Send_By_* types are not listed and get the empty mapping.
                behaviorPermission.mPermissionGroupName = PERMISSION_GROUP_TYPE_NETWORK;
                break;
            case Write_Phone_Book:
            // Each delete shares its write's mapping: contacts use index 14, the call log 13 and
            // the calendar 22 below.
            case Delete_Phone_Book:
                behaviorPermission.mPermissionGroupName = Manifest.permission_group.CONTACTS;
                behaviorPermission.mPermissionName = Manifest.permission.WRITE_CONTACTS;
                behaviorPermission.mPermissionIndex =PERMISSION_MODIFY_CONTACTS_INDEX;
                break;
            case Write_Call_Log:
            case Delete_Call_Log:
                behaviorPermission.mPermissionGroupName = Manifest.permission_group.CALL_LOG;
                behaviorPermission.mPermissionName = Manifest.permission.WRITE_CALL_LOG;
                behaviorPermission.mPermissionIndex =PERMISSION_MODIFY_CALL_LOG_INDEX;
                break;
            case Write_Calendar:
            case Delete_Calendar:
                behaviorPermission.mPermissionGroupName = Manifest.permission_group.CALENDAR;
                behaviorPermission.mPermissionName = Manifest.permission.WRITE_CALENDAR;
                behaviorPermission.mPermissionIndex =PERMISSION_MODIFY_CALENDAR_INDEX;
                break;
            default:
                break;
        }
        // A new object is built on each call, so callers share no state between calls. Its
        // package-private fields are set only here or through the constructors.
        return behaviorPermission;
    }
}
