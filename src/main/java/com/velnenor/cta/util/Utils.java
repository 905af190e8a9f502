/*
 * Static helpers in two halves. The permission half keeps two tables built at class load. One maps
 * each platform runtime permission to its group. The other maps CTA database columns 0 to 25 to
 * manifest permissions and labels, through DB_COLUMN_PERMISSIONS and DB_COLUMN_LABELS, which must
 * keep the same order as PermissionData's columns. On top of these tables it answers labels,
 * request checks and counts, and applies location-accuracy and revoke steps to AppPermissionGroup.
 * The second half wraps package manager, settings, preferences and system service queries. The
 * only mutable statics are IS_UPS_INSTALLED and DEFAULT_SYSTEM_SMS_PACKAGE_ARRAY, and nothing in
 * this class writes them.
 */
package com.velnenor.cta.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IDeviceIdleController;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.ArraySet;
import android.widget.CompoundButton;

import com.velnenor.cta.R;
import com.velnenor.cta.SomcWallApp;
import com.velnenor.cta.model.AppPermissionGroup;
import com.velnenor.cta.model.AppPermissions;
import com.velnenor.cta.model.Permission;
import com.velnenor.cta.model.PermissionApps;
import com.velnenor.cta.provider.AppPermissionProviderInfo.PermissionData;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.cta.provider.SQLiteHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.draratro.mc.ctacommonutil.BehaviorData;

/**
 * Static helpers shared by the app's screens, services and receivers.
 */
public class Utils {

    /**
     * Each method passes its arguments unchanged to android.util.Log, so every class here logs
     * through one set of entry points.
     */
    public static class Log {
        public static void d(String tag, String msg) {
            android.util.Log.d(tag, msg);
        }

        public static void w(String tag, String msg) {
            android.util.Log.w(tag, msg);
        }

        public static void e(String tag, String msg) {
            android.util.Log.e(tag, msg);
        }

        public static void e(String tag, String msg, Throwable tr) {
            android.util.Log.e(tag, msg, tr);
        }
    }

    // ==== permission helpers ====

    private static final String PERMISSION_GROUP_NETWORK = "android.permission-group.NETWORK";
    private static final String PERMISSION_GROUP_QUERY_ALL_PACKAGES =
            "android.permission-group.QUERY_ALL_PACKAGES";
    private static final String PERMISSION_GROUP_CERTIFICATION_FINGER =
            "android.permission-group.CERTIFICATION_FINGER";
    /**
     * getCustomizedPermissionGroupLabel labels this group, but it is not one of the three groups
     * isCustomPermissionGroup knows, so getPermissionsCount counts a screen_capture group like any
     * runtime group.
     */
    private static final String SCREEN_CAPTURE_GROUP = "screen_capture";

    /**
     * The platform group of each runtime (dangerous) platform permission, in display order. Since
     * API 29 the platform's PermissionInfo.group no longer names it, so it is kept here.
     */
    private static final Map<String, String> PLATFORM_PERMISSION_GROUPS = new LinkedHashMap<>();

    static {
        // Runs once at class load. The put order fixes the order in which
        // getPermissionInfosForGroup returns infos; LOCATION, for example, yields fine, coarse,
        // then background. Each permission appears once here. A repeat would take the later group
        // but keep its first position in the map.
        addPlatformGroup(Manifest.permission_group.LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        addPlatformGroup(Manifest.permission_group.CAMERA, Manifest.permission.CAMERA);
        addPlatformGroup(Manifest.permission_group.MICROPHONE, Manifest.permission.RECORD_AUDIO);
        addPlatformGroup(Manifest.permission_group.PHONE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.ADD_VOICEMAIL,
                Manifest.permission.USE_SIP,
                Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.ACCEPT_HANDOVER);
        addPlatformGroup(Manifest.permission_group.CALL_LOG,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.PROCESS_OUTGOING_CALLS);
        addPlatformGroup(Manifest.permission_group.CONTACTS,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS);
        addPlatformGroup(Manifest.permission_group.SMS,
                Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_WAP_PUSH,
                Manifest.permission.RECEIVE_MMS,
                "android.permission.READ_CELL_BROADCASTS");
        addPlatformGroup(Manifest.permission_group.CALENDAR,
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR);
        addPlatformGroup(Manifest.permission_group.SENSORS,
                Manifest.permission.BODY_SENSORS,
                Manifest.permission.BODY_SENSORS_BACKGROUND);
        addPlatformGroup(Manifest.permission_group.STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addPlatformGroup(Manifest.permission_group.READ_MEDIA_AURAL,
                Manifest.permission.READ_MEDIA_AUDIO);
        addPlatformGroup(Manifest.permission_group.READ_MEDIA_VISUAL,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                Manifest.permission.ACCESS_MEDIA_LOCATION);
        addPlatformGroup(Manifest.permission_group.NEARBY_DEVICES,
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.UWB_RANGING,
                Manifest.permission.NEARBY_WIFI_DEVICES);
        addPlatformGroup(Manifest.permission_group.NOTIFICATIONS,
                Manifest.permission.POST_NOTIFICATIONS);
        addPlatformGroup(Manifest.permission_group.ACTIVITY_RECOGNITION,
                Manifest.permission.ACTIVITY_RECOGNITION);
    }

    /**
     * The map is keyed by permission, so the lookup from permission to group is direct, while
     * group to permissions needs a scan.
     */
    private static void addPlatformGroup(String group, String... permissions) {
        for (String permission : permissions) {
            PLATFORM_PERMISSION_GROUPS.put(permission, group);
        }
    }

    /**
     * The manifest permissions behind each CTA database column, indexed like
     * PermissionData.PERMISSION_COLUMNS. A column counts as requested when the app requests any of
     * its permissions. Screen capture (18) has no permission; it is an app op.
     */
    private static final String[][] DB_COLUMN_PERMISSIONS = {
            /* 0 m_data */ { Manifest.permission.CHANGE_NETWORK_STATE },
            /* 1 wifi */ { Manifest.permission.CHANGE_WIFI_STATE },
            /* 2 call_log */ { Manifest.permission.READ_CALL_LOG },
            /* 3 contacts */ { Manifest.permission.READ_CONTACTS },
            /* 4 blue_tooth */ { Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_CONNECT },
            /* 5 send_sms */ { Manifest.permission.SEND_SMS },
            /* 6 send_mms */ { Manifest.permission.SEND_SMS },
            /* 7 read_sms */ { Manifest.permission.READ_SMS },
            /* 8 read_mms */ { Manifest.permission.READ_SMS },
            /* 9 recording */ { Manifest.permission.RECORD_AUDIO },
            /* 10 location */ { Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION },
            /* 11 camera */ { Manifest.permission.CAMERA },
            /* 12 dial_call */ { Manifest.permission.CALL_PHONE },
            /* 13 modify_call_log */ { Manifest.permission.WRITE_CALL_LOG },
            /* 14 modify_contacts */ { Manifest.permission.WRITE_CONTACTS },
            /* 15 modify_sms */ { "android.permission.WRITE_SMS" },
            /* 16 receive_sms */ { Manifest.permission.RECEIVE_SMS },
            /* 17 receive_mms */ { Manifest.permission.RECEIVE_MMS },
            /* 18 screencapture */ { },
            /* 19 call_forward */ { Manifest.permission.CALL_PHONE },
            /* 20 network */ { Manifest.permission.INTERNET },
            /* 21 read_calendar */ { Manifest.permission.READ_CALENDAR },
            /* 22 modify_calendar */ { Manifest.permission.WRITE_CALENDAR },
            /* 23 nfc */ { Manifest.permission.NFC },
            /* 24 read_package_list */ { Manifest.permission.QUERY_ALL_PACKAGES },
            /* 25 auth_finger */ { Manifest.permission.USE_FINGERPRINT,
                    Manifest.permission.USE_BIOMETRIC },
    };

    /**
     * The item text of each CTA database column, indexed like DB_COLUMN_PERMISSIONS; 0 for the
     * columns that have no item of their own.
     */
    private static final int[] DB_COLUMN_LABELS = {
            /* 0 m_data */ 0,
            /* 1 wifi */ 0,
            /* 2 call_log */ R.string.cta_list_l1_read_call_log_app_txt,
            /* 3 contacts */ R.string.cta_list_l1_read_contacts_app_txt,
            /* 4 blue_tooth */ 0,
            /* 5 send_sms */ R.string.cta_list_l1_send_sms_app_txt,
            /* 6 send_mms */ R.string.cta_list_l1_send_mms_app_txt,
            /* 7 read_sms */ R.string.cta_list_l1_read_sms_app_txt,
            /* 8 read_mms */ 0,
            /* 9 recording */ R.string.cta_list_l1_turn_on_recorder_only_app_txt,
            /* 10 location */ R.string.cta_list_l1_turn_on_ls_app_txt,
            /* 11 camera */ R.string.cta_list_l1_turn_on_cam_picture_app_txt,
            /* 12 dial_call */ R.string.cta_list_l1_dial_call_app_txt,
            /* 13 modify_call_log */ R.string.cta_list_l1_modify_call_log_app_txt,
            /* 14 modify_contacts */ R.string.cta_list_l1_modify_contacts_app_txt,
            /* 15 modify_sms */ R.string.cta_list_l1_modify_sms_app_txt,
            /* 16 receive_sms */ R.string.cta_list_l1_receive_sms_app_txt,
            /* 17 receive_mms */ R.string.cta_list_l1_receive_mms_app_txt,
            /* 18 screencapture */ R.string.screen_capture_permission_label,
            /* 19 call_forward */ R.string.cta_list_l1_call_forward_app_txt,
            /* 20 network */ R.string.cta_list_l1_turn_on_network_app_txt,
            /* 21 read_calendar */ R.string.cta_list_l1_read_calendar_app_txt,
            /* 22 modify_calendar */ R.string.cta_list_l1_modify_calendar_app_txt,
            /* 23 nfc */ 0,
            /* 24 read_package_list */ R.string.query_package_list_description,
            /* 25 auth_finger */ R.string.finger_certificate_list_label,
    };

    /**
     * The platform group of a runtime platform permission, or null for any other permission.
     */
    public static String getGroupOfPlatformPermission(String permission) {
        // A plain map lookup: an app-defined permission, a custom group name or null all give
        // null.
        return PLATFORM_PERMISSION_GROUPS.get(permission);
    }

    /**
     * True for the platform's runtime permission groups.
     */
    public static boolean isModernPermissionGroup(String group) {
        // containsValue scans all 42 entries. Null and any app-defined group give false.
        return PLATFORM_PERMISSION_GROUPS.containsValue(group);
    }

    /**
     * The infos of a group's permissions. For a platform group they come from the built-in
     * table, skipping permissions this platform does not have; for any other group the package
     * manager is asked, which throws for an unknown group.
     */
    public static List<PermissionInfo> getPermissionInfosForGroup(PackageManager pm, String group)
            throws PackageManager.NameNotFoundException {
        // Non-platform groups, including the app's custom ones, go to the package manager, and its
        // NameNotFoundException reaches the caller.
        if (!isModernPermissionGroup(group)) {
            return pm.queryPermissionsByGroup(group, 0);
        }
        List<PermissionInfo> permissionInfos = new ArrayList<>();
        // Walks the whole table. CAMERA, for example, collects just the CAMERA permission's info.
        for (Map.Entry<String, String> entry : PLATFORM_PERMISSION_GROUPS.entrySet()) {
            if (group.equals(entry.getValue())) {
                try {
                    permissionInfos.add(pm.getPermissionInfo(entry.getKey(), 0));
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w(TAG, "Platform permission " + entry.getKey() + " not found");
                }
            }
        }
        return permissionInfos;
    }

    /**
     * True for the app's own groups that stand for CTA database columns rather than runtime
     * permissions: network (20), package list (24) and certificate fingerprint (25).
     */
    public static boolean isCustomPermissionGroup(String group) {
        return PERMISSION_GROUP_NETWORK.equals(group)
                || PERMISSION_GROUP_QUERY_ALL_PACKAGES.equals(group)
                || PERMISSION_GROUP_CERTIFICATION_FINGER.equals(group);
    }

    /**
     * True for the database columns of the custom groups.
     */
    public static boolean isCustomPermissionGroupRelativeIndex(int index) {
        // Must name the same three columns that isCustomPermissionGroup names as groups: network,
        // package list and certificate fingerprint.
        return index == PermissionData.PERMISSION_NETWORK_INDEX
                || index == PermissionData.PERMISSION_QUERY_ALL_PACKAGES_INDEX
                || index == PermissionData.PERMISSION_AUTH_FINGER_INDEX;
    }

    /**
     * The custom groups that are single top-level rows, drawn with the group row layout.
     */
    public static boolean considerItsUiAsGroup(String group) {
        // NETWORK is a custom group but is left out here, so it keeps the item layout while these
        // two use the group layout.
        return PERMISSION_GROUP_QUERY_ALL_PACKAGES.equals(group)
                || PERMISSION_GROUP_CERTIFICATION_FINGER.equals(group);
    }

    /**
     * The label of one of the app's own groups, or null for any other group.
     */
    public static CharSequence getCustomizedPermissionGroupLabel(Context context, String group) {
        // Uses the same strings as DB_COLUMN_LABELS at 20, 24, 25 and 18, so a group row and its
        // column item read alike.
        if (PERMISSION_GROUP_NETWORK.equals(group)) {
            return context.getString(R.string.cta_list_l1_turn_on_network_app_txt);
        } else if (PERMISSION_GROUP_QUERY_ALL_PACKAGES.equals(group)) {
            return context.getString(R.string.query_package_list_description);
        } else if (PERMISSION_GROUP_CERTIFICATION_FINGER.equals(group)) {
            return context.getString(R.string.finger_certificate_list_label);
        } else if (SCREEN_CAPTURE_GROUP.equals(group)) {
            return context.getString(R.string.screen_capture_permission_label);
        }
        return null;
    }

    /**
     * The name of a database column item (index 0 to 25), or of the group when index is -1 or
     * has no item text of its own.
     */
    public static CharSequence getPermissionDescription(Context context, String group,
            int index) {
        // Index 11 gives the camera item text. Index 8 (read_mms), index 0 and index -1 have no
        // text of their own, so the group decides. The order tried is a custom group's label, then
        // the package manager's group label, then a permission of that name. An index past 25 is
        // treated like -1 rather than throwing.
        int resId = index >= 0 && index < DB_COLUMN_LABELS.length ? DB_COLUMN_LABELS[index] : 0;
        if (resId != 0) {
            return context.getString(resId);
        }
        CharSequence label = getCustomizedPermissionGroupLabel(context, group);
        if (label != null) {
            return label;
        }
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPermissionGroupInfo(group, 0).loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            // Not a group: a permission that is listed on its own, under its own name.
        }
        try {
            return pm.getPermissionInfo(group, 0).loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            // A name that is neither a group nor a permission, such as an app-defined string, is
            // shown as it is.
            return group;
        }
    }

    /**
     * True when the package requests any permission behind the database column. False for a
     * null package.
     */
    public static boolean isPermissionRequested(Context context, int index,
            PackageInfo packageInfo) {
        // A package that requests nothing has a null array, and that counts as not requested.
        if (packageInfo == null || packageInfo.requestedPermissions == null) {
            return false;
        }
        // Arrays.asList wraps the array without copying it. contains is a linear scan for each
        // permission of the column.
        List<String> requested = Arrays.asList(packageInfo.requestedPermissions);
        // index must be 0 to 25, or the array access throws. Column 18 lists no permissions, so it
        // is always false. Index 4 is true for an app that requests only BLUETOOTH_CONNECT.
        for (String permission : DB_COLUMN_PERMISSIONS[index]) {
            if (requested.contains(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first permission behind the database column, or "" for screen capture, which has none.
     */
    public static String getIndexWithPermissionName(int index) {
        // Index 10 gives ACCESS_FINE_LOCATION, the first of its three permissions.
        return DB_COLUMN_PERMISSIONS[index].length > 0 ? DB_COLUMN_PERMISSIONS[index][0] : "";
    }

    /**
     * Element 0 is the first database column the permission stands behind, or -1 if none. SEND_SMS
     * gives send_sms (5), READ_SMS read_sms (7) and CALL_PHONE dial_call (12); their other columns
     * (6, 8, 19) are separate rows.
     */
    public static int[] permissionToDbColumn(String permission) {
        // Scans the columns in index order and stops at the first match, which is why SEND_SMS
        // reports 5 and never 6.
        for (int i = 0; i < DB_COLUMN_PERMISSIONS.length; i++) {
            if (Arrays.asList(DB_COLUMN_PERMISSIONS[i]).contains(permission)) {
                return new int[] { i };
            }
        }
        // A one-element {-1} rather than an empty array, so callers can always read element 0.
        // INTERNET gives {20}.
        return new int[] { -1 };
    }

    /**
     * Every database column the permission stands behind, or null if none.
     */
    private static ArrayList<Integer> getAllDbColumns(String permission) {
        // Unlike permissionToDbColumn, every match is kept: CALL_PHONE gives [12, 19] and READ_SMS
        // gives [7, 8].
        ArrayList<Integer> columns = new ArrayList<>();
        for (int i = 0; i < DB_COLUMN_PERMISSIONS.length; i++) {
            if (Arrays.asList(DB_COLUMN_PERMISSIONS[i]).contains(permission)) {
                columns.add(i);
            }
        }
        // An empty result becomes null, so callers test for null rather than for emptiness.
        return columns.isEmpty() ? null : columns;
    }

    /**
     * The groups whose database columns follow the default SMS and dialer apps.
     */
    public static boolean isSmsOrPhoneDefaultAppGroup(String group) {
        // A null group gives false, which is how getDbColumns rejects permissions that are not in
        // the platform table.
        return Manifest.permission_group.SMS.equals(group)
                || Manifest.permission_group.PHONE.equals(group)
                || Manifest.permission_group.CALL_LOG.equals(group)
                || Manifest.permission_group.CONTACTS.equals(group);
    }

    /**
     * The database columns of a permission in those groups, for the default SMS and dialer apps,
     * or null if it has none. The default SMS app is the one app that writes messages, so its
     * READ_SMS also stands for modify_sms (15).
     */
    public static ArrayList<Integer> getDbColumns(String permission) {
        // INTERNET has no platform group, so it gets null here even though it has column 20.
        // READ_CALENDAR is in CALENDAR, which is not one of the four groups, so it gets null too.
        if (!isSmsOrPhoneDefaultAppGroup(getGroupOfPlatformPermission(permission))) {
            return null;
        }
        ArrayList<Integer> columns = getAllDbColumns(permission);
        // READ_SMS turns [7, 8] into [7, 8, PERMISSION_MODIFY_SMS_INDEX]. The list is new from
        // getAllDbColumns, so the table itself is not touched.
        if (columns != null && Manifest.permission.READ_SMS.equals(permission)) {
            columns.add(PermissionData.PERMISSION_MODIFY_SMS_INDEX);
        }
        return columns;
    }

    /**
     * The database columns of an SMS or call log permission, for the digital assistant app, or
     * null if it has none.
     */
    public static ArrayList<Integer> getDigitalAssistDbColumns(String permission) {
        // READ_CALL_LOG gives [2] and WRITE_CALL_LOG gives [13]. PROCESS_OUTGOING_CALLS is in
        // CALL_LOG but has no column, so it gives null. Unlike getDbColumns, READ_SMS gets no
        // modify_sms column here.
        String group = getGroupOfPlatformPermission(permission);
        if (!Manifest.permission_group.SMS.equals(group)
                && !Manifest.permission_group.CALL_LOG.equals(group)) {
            return null;
        }
        return getAllDbColumns(permission);
    }

    /**
     * True if the CTA database has a row for the package and uid.
     */
    public static boolean isAppExistDb(Context context, String packageName, int uid) {
        // A new PermissionDataHelper is created on every call. The uid is passed as text, because
        // selection arguments are strings.
        Cursor cursor = new PermissionDataHelper(context, "sqlite").queryPermissions(null,
                "package_name = ? AND uid = ?", new String[] { packageName, Integer.toString(uid) },
                null);
        if (cursor == null) {
            return false;
        }
        try {
            // Both columns must match, so the same package under another user's uid counts as
            // absent.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    public static boolean isAppExistInDB(Context context, PackageInfo packageInfo) {
        // The uid is read from packageInfo.applicationInfo, which must be filled.
        return isAppExistDb(context, packageInfo.packageName, packageInfo.applicationInfo.uid);
    }

    /**
     * True when the package's row still holds SQLiteHelper.UPDATE_MARK in access_permissions,
     * that is, its requested columns were never recorded. Uses the application context, so it is
     * false before SomcWallApp.onCreate has set it, and when the package has no row.
     */
    public static boolean isAccessPermissionsUpdatedMarkInDB(String packageName) {
        Context context = SomcWallApp.getContext();
        if (context == null) {
            return false;
        }
        // Selects by package name only and reads just access_permissions, so getString(0) is that
        // column.
        Cursor cursor = new PermissionDataHelper(context, "sqlite").queryPermissions(
                new String[] { PermissionData.APP_ACCESS_PERMISSIONS },
                "package_name = ?", new String[] { packageName }, null);
        if (cursor == null) {
            return false;
        }
        try {
            // Only the first returned row is checked. With no row, moveToFirst is false and so is
            // the result.
            return cursor.moveToFirst() && SQLiteHelper.UPDATE_MARK.equals(cursor.getString(0));
        } finally {
            cursor.close();
        }
    }

    /**
     * The network, package list and certificate fingerprint rows are only for non-system apps.
     */
    public static boolean isNeedShowPackageList(Context context, PackageInfo packageInfo) {
        return !isSystemApp(packageInfo.applicationInfo);
    }

    public static boolean isStoragePermissionGroups(String group) {
        // STORAGE and the two READ_MEDIA groups give the same answer, so callers can treat them as
        // one kind of row.
        return Manifest.permission_group.STORAGE.equals(group)
                || Manifest.permission_group.READ_MEDIA_AURAL.equals(group)
                || Manifest.permission_group.READ_MEDIA_VISUAL.equals(group);
    }

    /**
     * System-fixed groups cannot be changed and are not shown, except location for the location
     * provider, which shows as always allowed.
     */
    public static boolean shouldShowPermission(AppPermissionGroup group, String packageName) {
        // The || operator stops after a true first operand, so LocationManager is asked only about
        // system-fixed groups.
        return !group.isSystemFixed()
                || LocationUtils.isLocationGroupAndProvider(group.getName(), packageName);
    }

    public static boolean shouldShowPermission(PermissionApps.PermissionApp app) {
        return shouldShowPermission(app.getPermissionGroup(), app.getPackageName());
    }

    /**
     * A system app that has no launcher icon.
     */
    public static boolean isSystem(PermissionApps.PermissionApp app,
            ArraySet<String> launcherPkgs) {
        // Both conditions must hold: a system app with a launcher icon counts as non-system here.
        // launcherPkgs matches the set that getLauncherPackages builds.
        return isSystemApp(app.getAppInfo()) && !launcherPkgs.contains(app.getPackageName());
    }

    /**
     * Counts one app's groups that are shown, leaving out the custom groups and the background
     * halves: count[0] granted, count[1] requested, count[2] granted groups not declared by the
     * platform. The labels of the granted platform groups are added to labels. All counts stay 0
     * for a package that is not installed.
     */
    public static void getPermissionsCount(Context context, String packageName, int[] count,
            ArrayList<CharSequence> labels) {
        // The counts are reset, but labels is only added to, so the caller must pass an empty list
        // to get just this app's labels.
        count[0] = 0;
        count[1] = 0;
        count[2] = 0;
        PackageInfo packageInfo;
        try {
            // GET_PERMISSIONS fills requestedPermissions, which the groups are built from.
            packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "getPermissionsCount: " + packageName + " not found");
            return;
        }
        AppPermissions appPermissions = new AppPermissions(context, packageInfo, null, null);
        for (AppPermissionGroup group : appPermissions.getPermissionGroups()) {
            // Leaving out background groups means an app with location in both halves counts once.
            if (group.isBackgroundGroup() || isCustomPermissionGroup(group.getName())
                    || !shouldShowPermission(group, packageName)) {
                continue;
            }
            count[1]++;
            // For example, location granted, camera requested but denied, and a granted group
            // declared by another package give count {2, 3, 1}, with labels holding the location
            // label.
            if (group.areRuntimePermissionsGranted(false)) {
                count[0]++;
                // The declaring package decides the branch. Only groups the "android" package
                // declares give labels; any other granted group counts in count[2].
                if ("android".equals(group.getDeclaringPackage())) {
                    labels.add(group.getLabel());
                } else {
                    count[2]++;
                }
            }
        }
    }

    /**
     * A location group holding both fine and coarse location, the only kind with an accuracy.
     */
    public static boolean isLegalGroupOfLocation(AppPermissionGroup group) {
        // The name is compared first, so other groups never iterate their permissions.
        if (!Manifest.permission_group.LOCATION.equals(group.getName())) {
            return false;
        }
        boolean hasFine = false;
        boolean hasCoarse = false;
        for (Permission permission : group.getPermissions()) {
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission.getName())) {
                hasFine = true;
            } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission.getName())) {
                hasCoarse = true;
            }
        }
        // A group with only COARSE, or only FINE, gives false.
        return hasFine && hasCoarse;
    }

    /**
     * Precise location is the default accuracy.
     */
    public static boolean getDefaultPrecision() {
        return true;
    }

    /**
     * Records the accuracy the user chose for a location group: precise when permissions holds
     * fine location, otherwise approximate when it holds coarse location. The selected flag goes
     * on that permission and off the other. Nothing happens for other groups or permissions.
     */
    public static void updateLocationAccuracyFlag(AppPermissionGroup group, String[] permissions) {
        if (permissions == null || !isLegalGroupOfLocation(group)) {
            return;
        }
        List<String> chosen = Arrays.asList(permissions);
        // FINE wins when both are present: {FINE, COARSE} means precise.
        boolean precise = chosen.contains(Manifest.permission.ACCESS_FINE_LOCATION);
        // A list with neither, such as {BACKGROUND}, changes nothing.
        if (!precise && !chosen.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return;
        }
        for (Permission permission : group.getPermissions()) {
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission.getName())) {
                permission.setSelectLocationAccuracy(precise);
            } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission.getName())) {
                permission.setSelectLocationAccuracy(!precise);
            }
        }
        // Runs after both flags are set, so the group is updated once, with the final pair.
        group.updateLocationAccuracy();
    }

    /**
     * The listener of the precise location switch. It records the accuracy and, while the app
     * has foreground location, grants fine location (precise) or revokes it (approximate).
     */
    public static CompoundButton.OnCheckedChangeListener createSwitchChangedListener(
            final AppPermissionGroup group) {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The same one-permission array serves both the flag update and the grant or
                // revoke.
                String[] fine = { Manifest.permission.ACCESS_FINE_LOCATION };
                updateLocationAccuracyFlag(group, isChecked ? fine
                        : new String[] { Manifest.permission.ACCESS_COARSE_LOCATION });
                // When foreground location is not granted, only the accuracy flag changes.
                if (group.areRuntimePermissionsGranted(false)) {
                    if (isChecked) {
                        group.grantRuntimePermissions(true, false, fine);
                    } else {
                        // Only fine location is revoked. Coarse stays granted, which leaves the
                        // app with approximate location.
                        group.revokeRuntimePermissions(false, fine);
                    }
                }
            }
        };
    }

    /**
     * Clears the one-time state of a group, so the next choice is a lasting one.
     */
    public static void revertOneTimePermission(AppPermissionGroup group) {
        // The one-time flag is set only when it is on, so a group that is not one-time is left
        // untouched.
        if (group.isOneTime()) {
            group.setOneTime(false);
        }
    }

    /**
     * Brings a group back to a cleared state before a new choice is applied: not one-time, and
     * revoked together with its background half, not fixed. The location provider's location
     * group is left alone, since it cannot be revoked.
     */
    public static void revokeRuntimePermission(AppPermissionGroup group) {
        // Returns before any change, so the provider's location group also keeps its one-time
        // state.
        if (LocationUtils.isLocationGroupAndProvider(group.getName(),
                group.getPackageInfo().packageName)) {
            return;
        }
        revertOneTimePermission(group);
        group.revokeRuntimePermissions(false);
        // With no background half this is null, and only the foreground half is revoked.
        AppPermissionGroup background = group.getBackgroundPermissions();
        if (background != null) {
            background.revokeRuntimePermissions(false);
        }
    }

    /**
     * True when the package is the default SMS app.
     */
    public static boolean isDefaultSms(Context context, String packageName) {
        // The null check guards packageName. A null default SMS package simply fails the equals.
        return packageName != null
                && packageName.equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /**
     * True when the package is the default dialer.
     */
    public static boolean isDefaultDial(Context context, String packageName) {
        TelecomManager telecomManager = context.getSystemService(TelecomManager.class);
        // A null TelecomManager gives false rather than throwing.
        return packageName != null && telecomManager != null
                && packageName.equals(telecomManager.getDefaultDialerPackage());
    }

    // ==== app, package and device helpers ====

    private static final String TAG = "Utils";

    /**
     * The system property that names the device variant, and the value a China variant sets in
     * it. It is a variant check only: an unset property means not China.
     */
    private static final String VARIANT_PROPERTY = "ro.velnenor.variant";
    private static final String VARIANT_CHINA = "china";

    /**
     * The shared preferences file behind getAppVersions and the previous default packages.
     */
    private static final String PREFS_NAME = "cta_utils";
    /**
     * Shares PREFS_NAME with the keys of savePreviousDefaultPackage, so a caller's key of
     * "app_version" would overwrite the stored app version.
     */
    private static final String KEY_APP_VERSION = "app_version";

    /**
     * The UPS app. Its permission screen is PermissionDialogActivity in this same package.
     */
    public static final String UPS_PACKAGES = "com.velnenor.ups";

    /**
     * A package treated like a system app by the guard service, so it is never prompted.
     */
    public static final String XMT_PACKAGE_NAME = "com.velnenor.xmt";

    /**
     * Set by the app list loader once it meets UPS_PACKAGES among the installed apps.
     */
    public static boolean IS_UPS_INSTALLED = false;

    /**
     * The preinstalled system SMS apps, rebuilt by WallAppReceiver on boot. It is written on a
     * worker thread and read on others, so it is synchronized.
     */
    public static final List<String> DEFAULT_SYSTEM_SMS_PACKAGE_ARRAY =
            Collections.synchronizedList(new ArrayList<String>());

    /**
     * Packages that are put on the device idle whitelist when installed, and that the power
     * optimizer never lists. Empty: the code names none.
     */
    public static final List<String> batteryWhiteList = Arrays.asList();

    /**
     * Packages that the power optimizer never lists. Empty: the code names none.
     */
    public static final List<String> appListWithoutPO = Arrays.asList();

    /**
     * True on a China variant, read from VARIANT_PROPERTY.
     */
    public static boolean isVariantNameAsChina() {
        // The comparison is exact and case-sensitive: "China" does not count.
        return VARIANT_CHINA.equals(SystemProperties.get(VARIANT_PROPERTY));
    }

    /**
     * Returns the drawable resource tinted with the colour of the theme attribute.
     */
    public static Drawable applyTint(Context context, int iconResId, int attr) {
        // An unknown resource id makes getDrawable throw before the other overload's null check is
        // reached.
        return applyTint(context, context.getDrawable(iconResId), attr);
    }

    /**
     * Tints a mutated copy of the icon with the colour of the theme attribute. A null icon is
     * returned as null.
     */
    public static Drawable applyTint(Context context, Drawable icon, int attr) {
        if (icon == null) {
            return null;
        }
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[] { attr });
        // The colour is read before recycle. If the theme lacks attr this is null, and
        // setTintList(null) removes any tint.
        ColorStateList tint = ta.getColorStateList(0);
        ta.recycle();
        // mutate gives this drawable its own state, so other drawables sharing the resource's
        // state are not tinted.
        icon = icon.mutate();
        icon.setTintList(tint);
        return icon;
    }

    /**
     * Returns the colour of a theme attribute, or 0 if the theme has none.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[] { attr });
        // Default 0 (transparent) when the attribute is not set.
        int color = ta.getColor(0, 0);
        ta.recycle();
        return color;
    }

    /**
     * Loads a drawable from another package's resources, or returns null if the package or the
     * resource is missing.
     */
    public static Drawable loadDrawable(PackageManager pm, String pkg, int resId) {
        try {
            // The drawable is loaded from the package's resources with no theme.
            return pm.getResourcesForApplication(pkg).getDrawable(resId, null);
        } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Couldn't get resource " + resId + " of " + pkg + ": " + e);
            return null;
        }
    }

    /**
     * Draws the drawable into a new bitmap of its intrinsic size (at least 1x1), or returns the
     * bitmap of a BitmapDrawable.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable whose bitmap is null falls through to the drawing path.
        if (drawable instanceof BitmapDrawable
                && ((BitmapDrawable) drawable).getBitmap() != null) {
            // Returns the drawable's own bitmap, not a copy, so changing it changes the drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without a size, such as a plain colour, report -1. They become 1 by 1 instead
        // of failing in createBitmap.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the passed drawable, and the bounds stay set after return.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The separator between permission labels in an app's summary.
     */
    public static String getSplitStr() {
        return ", ";
    }

    /**
     * Adds the package to the device idle power-save whitelist if it is in batteryWhiteList and
     * not there yet. May be called on a worker thread.
     */
    public static void checkAndAddToBatteryWhiteListIfNeeded(String pkg) {
        // Membership is checked first, so the device idle service is looked up only for listed
        // packages.
        if (!batteryWhiteList.contains(pkg)) {
            return;
        }
        // The service is looked up by name on every call; no binder is kept.
        IDeviceIdleController deviceIdle = IDeviceIdleController.Stub.asInterface(
                ServiceManager.getService("deviceidle"));
        // Null when the service is not registered, in which case nothing is whitelisted.
        if (deviceIdle == null) {
            Log.e(TAG, "deviceidle service not found, " + pkg + " not whitelisted");
            return;
        }
        try {
            // Checked before adding, so a package already on the whitelist is not added again. A
            // RemoteException from either call is logged and does not reach the caller.
            if (!deviceIdle.isPowerSaveWhitelistApp(pkg)) {
                deviceIdle.addPowerSaveWhitelistApp(pkg);
                Log.d(TAG, pkg + " added to the battery whitelist");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Couldn't whitelist " + pkg, e);
        }
    }

    /**
     * True when the uid is signed with the same certificate as this app.
     */
    public static boolean checkSignature(Context context, int uid) {
        // Compares this process's uid with the given uid, so every package in a shared uid counts.
        return context.getPackageManager().checkSignatures(Process.myUid(), uid)
                == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * True when the package is signed with the same certificate as this app.
     */
    public static boolean checkSignature(Context context, String pkg) {
        // An unknown package gives SIGNATURE_UNKNOWN_PACKAGE, not a match, so the result is false.
        return context.getPackageManager().checkSignatures(context.getPackageName(), pkg)
                == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * True when the package is signed with the platform certificate (that of the "android"
     * package), which a trusted preinstalled partner app carries.
     */
    public static boolean isBackdoorSignature(Context context, String pkg) {
        // The same comparison, made against the "android" package instead of this app.
        return context.getPackageManager().checkSignatures("android", pkg)
                == PackageManager.SIGNATURE_MATCH;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The app version stored by the last setAppVersion, or "" if none was stored.
     */
    public static String getAppVersions(Context context) {
        return getPreferences(context).getString(KEY_APP_VERSION, "");
    }

    public static void setAppVersion(String version, Context context) {
        // apply saves in the background, but getAppVersions already sees the new value right
        // after.
        getPreferences(context).edit().putString(KEY_APP_VERSION, version).apply();
    }

    /**
     * The package stored under the key, or "" if none was stored.
     */
    public static String getPreviousDefaultPackage(String key, Context context) {
        return getPreferences(context).getString(key, "");
    }

    public static void savePreviousDefaultPackage(String key, String value, Context context) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * The packages that have a MAIN/LAUNCHER activity.
     */
    public static ArraySet<String> getLauncherPackages(Context context) {
        ArraySet<String> launcherPkgs = new ArraySet<>();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Flags 0. A package with several launcher activities is added once, since the set ignores
        // repeats.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            launcherPkgs.add(info.activityInfo.packageName);
        }
        return launcherPkgs;
    }

    public static boolean isLauncherApp(ArraySet<String> launcherPkgs, ApplicationInfo info) {
        return launcherPkgs.contains(info.packageName);
    }

    /**
     * The first package of the running process pid. If no such process runs, the first package
     * of the uid, and "" if the uid has none. Never null.
     */
    public static String getPackageName(Context context, int pid, int uid) {
        ActivityManager am = context.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            // The first process with this pid wins. A process shared by several packages reports
            // its first package.
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid && process.pkgList != null
                        && process.pkgList.length > 0) {
                    return process.pkgList[0];
                }
            }
        }
        // The fallback for a pid that no longer runs. A shared uid has several packages, and the
        // first one is taken.
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        if (packages != null && packages.length > 0) {
            return packages[0];
        }
        Log.w(TAG, "No package found for pid " + pid + ", uid " + uid);
        return "";
    }

    /**
     * The id of the pinned shortcut that opens pkg, for shortcuts owned by the context's
     * package.
     */
    public static String getShortcutId(String pkg, Context context) {
        // For package "a.b" and shortcut owner "c.d", the id is "c.d/a.b".
        return context.getPackageName() + "/" + pkg;
    }

    /**
     * True if a pinned shortcut with the id getShortcutId(pkg, context) exists.
     */
    public static boolean isShortcutExisted(ShortcutManager shortcutManager, String pkg,
            Context context) {
        String id = getShortcutId(pkg, context);
        // Scans only pinned shortcuts; dynamic shortcuts are not checked.
        for (ShortcutInfo info : shortcutManager.getPinnedShortcuts()) {
            if (id.equals(info.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An intent for the package's launcher activity, with its component set, or null if the
     * package has none.
     */
    public static Intent getSpecialActivity(Context context, String pkg) {
        return context.getPackageManager().getLaunchIntentForPackage(pkg);
    }

    /**
     * True if the package owns the current default input method.
     */
    public static boolean isDefaultInputMethod(Context context, String pkg) {
        // DEFAULT_INPUT_METHOD holds the flattened component of the input method, package and
        // class separated by a slash.
        String defaultIme = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        if (TextUtils.isEmpty(defaultIme)) {
            return false;
        }
        // unflattenFromString gives null for a value with no slash, and that reads as false.
        ComponentName component = ComponentName.unflattenFromString(defaultIme);
        return component != null && component.getPackageName().equals(pkg);
    }

    /**
     * True if the package declares the service class cls.
     */
    public static boolean isPkgHasService(Context context, String pkg, String cls) {
        try {
            // NameNotFoundException for an unknown package or class is the false case. The
            // returned info is not used.
            context.getPackageManager().getServiceInfo(new ComponentName(pkg, cls), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * An updated system app keeps FLAG_SYSTEM, so the shared check covers it too.
     */
    public static boolean isSystemApp(ApplicationInfo info) {
        return BehaviorData.isSystemApp(info);
    }

    /**
     * True once the setup wizard has finished.
     */
    public static boolean isUserSetupComplete(Context context) {
        // An unset value defaults to 0, which reads as not complete.
        return Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.USER_SETUP_COMPLETE, 0) != 0;
    }
}
