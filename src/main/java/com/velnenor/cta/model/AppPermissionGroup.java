/*
 * Models one app's permissions within one permission group for the permission screens. create
 * reads requestedPermissions and its flags from a PackageInfo, sorts the matching names into
 * foreground and background lists, and builds Permission entries holding grant state, flags, app
 * op and protection level. Queries read those entries. Grant, revoke and the flag setters write to
 * the package manager or app ops and update the entries too, so later reads agree without a
 * reload. Custom groups instead read their state from the CTA database on each query. The label,
 * description and icon come from one PackageItemInfo that is looked up lazily on first use and
 * then cached.
 */
package com.velnenor.cta.model;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.UserHandle;

import com.velnenor.cta.R;
import com.velnenor.cta.provider.AppPermissionProviderInfo.PermissionData;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.cta.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The permissions one app requests in one group, with their grant state and flags.
 *
 * A platform group holds the app's runtime permissions of that group; its background
 * permissions (background location, background body sensors) form a second group of the same
 * name, reached through getBackgroundPermissions(), for which isBackgroundGroup() is true. Any
 * other runtime permission belongs to the group its PermissionInfo names, or forms a group of its
 * own, named after it, when it names none.
 *
 * The custom groups NETWORK, QUERY_ALL_PACKAGES and CERTIFICATION_FINGER, and "screen_capture",
 * stand for CTA database columns (20, 24, 25 and 18). They hold the app's permissions behind
 * their column, which are not runtime permissions; their grant state is the stored column value,
 * and grant and revoke leave them alone (PermissionOperation and PermissionApps write the column).
 */
public final class AppPermissionGroup {
    private static final String LOG_TAG = "AppPermissionGroup";
    /**
     * Declaring package reported for platform and custom groups.
     */
    private static final String PLATFORM_PACKAGE_NAME = "android";
    private static final String SCREEN_CAPTURE_GROUP = "screen_capture";
    /**
     * A group name that means no group: such a permission is listed as a group of its own.
     */
    private static final String UNDEFINED_GROUP = "android.permission-group.UNDEFINED";

    /**
     * The last group built for each permission name, filled by AppPermissions.
     */
    public static final Map<String, AppPermissionGroup> mPermissionNameToGroup =
            new ConcurrentHashMap<>();

    /**
     * The background permission of each platform foreground permission that has one.
     */
    private static final Map<String, String> BACKGROUND_PERMISSIONS = new HashMap<>();

    static {
        // Both location permissions map to the same background permission. Because create tests
        // with containsValue, ACCESS_BACKGROUND_LOCATION is recognized however many foreground
        // keys lead to it.
        BACKGROUND_PERMISSIONS.put(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        BACKGROUND_PERMISSIONS.put(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        BACKGROUND_PERMISSIONS.put(Manifest.permission.BODY_SENSORS,
                Manifest.permission.BODY_SENSORS_BACKGROUND);
    }

    private final Context mContext;
    private final PackageManager mPm;
    private final AppOpsManager mAppOps;
    /**
     * The context's user. Every flag read and write below goes to this user.
     */
    private final UserHandle mUser;
    private final PackageInfo mPackageInfo;
    private final String mName;
    private final String mDeclaringPackage;
    /**
     * True only on the object stored as another group's mBackgroundPermissions. It selects the
     * background request detail text.
     */
    private final boolean mIsBackgroundGroup;
    /**
     * The CTA database column of a custom group or screen capture, -1 for any other group.
     */
    private final int mDbColumn;
    /**
     * Entries follow the order of requestedPermissions, since create adds them in ascending index
     * order.
     */
    private final List<Permission> mPermissions = new ArrayList<>();
    /**
     * Null for a background group itself, and for a group whose app requests none of its
     * background permissions.
     */
    private AppPermissionGroup mBackgroundPermissions;

    /**
     * Kept apart from mItemInfo so that a lookup which found nothing, leaving null, is not
     * repeated on every label or icon call.
     */
    private boolean mItemInfoLoaded;
    private PackageItemInfo mItemInfo;

    private AppPermissionGroup(Context context, PackageInfo packageInfo, String name,
            String declaringPackage, boolean isBackgroundGroup, int dbColumn) {
        mContext = context;
        mPm = context.getPackageManager();
        mAppOps = context.getSystemService(AppOpsManager.class);
        mUser = new UserHandle(context.getUserId());
        mPackageInfo = packageInfo;
        mName = name;
        mDeclaringPackage = declaringPackage;
        mIsBackgroundGroup = isBackgroundGroup;
        mDbColumn = dbColumn;
    }

    /**
     * The database column of a custom group or of screen capture, or -1.
     */
    static int getDbColumnOfGroup(String groupName) {
        if ("android.permission-group.NETWORK".equals(groupName)) {
            return PermissionData.PERMISSION_NETWORK_INDEX;
        } else if ("android.permission-group.QUERY_ALL_PACKAGES".equals(groupName)) {
            return PermissionData.PERMISSION_QUERY_ALL_PACKAGES_INDEX;
        } else if ("android.permission-group.CERTIFICATION_FINGER".equals(groupName)) {
            return PermissionData.PERMISSION_AUTH_FINGER_INDEX;
        } else if (SCREEN_CAPTURE_GROUP.equals(groupName)) {
            return PermissionData.PERMISSION_SCREEN_CAPTURE_INDEX;
        }
        return -1;
    }

    /**
     * The group a requested permission is listed under: a custom group for the permissions behind
     * columns 20, 24 and 25, the platform group for a runtime platform permission, and for any
     * other runtime permission its own group, or its own name when it has none. Null for a
     * permission that is in no group (not a runtime permission, or unknown).
     */
    static String getGroupNameOfPermission(PackageManager pm, String permission) {
        // Only the first column returned for the permission decides its custom group.
        int column = Utils.permissionToDbColumn(permission)[0];
        if (Utils.isCustomPermissionGroupRelativeIndex(column)) {
            // Any custom index other than network and query-all-packages maps to
            // CERTIFICATION_FINGER.
            return column == PermissionData.PERMISSION_NETWORK_INDEX
                    ? "android.permission-group.NETWORK"
                    : column == PermissionData.PERMISSION_QUERY_ALL_PACKAGES_INDEX
                            ? "android.permission-group.QUERY_ALL_PACKAGES"
                            : "android.permission-group.CERTIFICATION_FINGER";
        }
        // Platform permissions are resolved without asking the package manager.
        String platformGroup = Utils.getGroupOfPlatformPermission(permission);
        if (platformGroup != null) {
            return platformGroup;
        }
        // A normal or signature permission, or one the device does not define, yields null and so
        // belongs to no group.
        PermissionInfo info = getRuntimePermissionInfo(pm, permission);
        return info != null ? getGroupNameOfPermission(info) : null;
    }

    /**
     * The group a non-platform runtime permission names, or its own name when it names none.
     */
    private static String getGroupNameOfPermission(PermissionInfo info) {
        // Example: a dangerous permission whose group is null or UNDEFINED forms a group named
        // exactly like the permission.
        return (info.group == null || UNDEFINED_GROUP.equals(info.group))
                ? info.name : info.group;
    }

    /**
     * The info of a non-platform permission if it is a runtime (dangerous) one, else null.
     */
    private static PermissionInfo getRuntimePermissionInfo(PackageManager pm, String permission) {
        try {
            PermissionInfo info = pm.getPermissionInfo(permission, 0);
            // getProtection keeps only the base protection, so a dangerous permission with extra
            // protection flags still counts as runtime.
            return info.getProtection() == PermissionInfo.PROTECTION_DANGEROUS ? info : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Builds the app's (foreground) group of the given name, with its background group, from the
     * permissions the package requests. Returns null when the app requests none of the group's
     * foreground permissions. The screen capture group is always built, and holds no permission.
     */
    static AppPermissionGroup create(Context context, PackageInfo packageInfo, String groupName) {
        PackageManager pm = context.getPackageManager();
        // An empty array stands in for null, so the loops below need no null check.
        String[] requested = packageInfo.requestedPermissions != null
                ? packageInfo.requestedPermissions : new String[0];
        int dbColumn = getDbColumnOfGroup(groupName);
        List<Integer> foreground = new ArrayList<>();
        List<Integer> background = new ArrayList<>();
        // Stays "android" unless the group turns out to be screen capture or a third-party group.
        String declaringPackage = PLATFORM_PACKAGE_NAME;

        if (dbColumn == PermissionData.PERMISSION_SCREEN_CAPTURE_INDEX) {
            // Screen capture gets this app as declaring package, so it is built with no
            // permissions at all.
            declaringPackage = context.getPackageName();
        } else if (dbColumn >= 0) {
            for (int i = 0; i < requested.length; i++) {
                if (Utils.permissionToDbColumn(requested[i])[0] == dbColumn) {
                    foreground.add(i);
                }
            }
        } else if (Utils.isModernPermissionGroup(groupName)) {
            for (int i = 0; i < requested.length; i++) {
                if (groupName.equals(Utils.getGroupOfPlatformPermission(requested[i]))) {
                    if (BACKGROUND_PERMISSIONS.containsValue(requested[i])) {
                        background.add(i);
                    } else {
                        foreground.add(i);
                    }
                }
            }
        } else {
            for (int i = 0; i < requested.length; i++) {
                // Platform permissions are skipped here, so they appear only in their platform
                // group even if their PermissionInfo names another group.
                if (Utils.getGroupOfPlatformPermission(requested[i]) != null) {
                    continue;
                }
                PermissionInfo info = getRuntimePermissionInfo(pm, requested[i]);
                if (info != null && groupName.equals(getGroupNameOfPermission(info))) {
                    foreground.add(i);
                    // For a permission forming its own group, the declaring package comes from the
                    // last matching permission's package.
                    declaringPackage = info.packageName;
                }
            }
            if (!foreground.isEmpty()) {
                try {
                    // When the name is a defined permission group, the package declaring that
                    // group takes precedence over the permission's package.
                    declaringPackage = pm.getPermissionGroupInfo(groupName, 0).packageName;
                } catch (PackageManager.NameNotFoundException e) {
                    // A permission listed on its own is declared by its own package.
                }
            }
        }
        // Example: an app that requests only ACCESS_BACKGROUND_LOCATION gets null for location,
        // because a background list alone does not make a group.
        if (foreground.isEmpty() && dbColumn != PermissionData.PERMISSION_SCREEN_CAPTURE_INDEX) {
            return null;
        }

        AppPermissionGroup group = new AppPermissionGroup(context, packageInfo, groupName,
                declaringPackage, false, dbColumn);
        for (int index : foreground) {
            group.addPermission(index);
        }
        if (!background.isEmpty()) {
            // The background half uses column -1, so it never reads the database, and it shares
            // the foreground's declaring package.
            group.mBackgroundPermissions = new AppPermissionGroup(context, packageInfo,
                    groupName, declaringPackage, true, -1);
            for (int index : background) {
                group.mBackgroundPermissions.addPermission(index);
            }
        }
        return group;
    }

    /**
     * Adds the requested permission at the given index of requestedPermissions, reading its
     * grant, flags and app op. A legacy app holds its permissions from install, so for it a
     * permission counts as granted only while REVOKED_COMPAT is clear.
     */
    private void addPermission(int index) {
        // The index comes from the same requestedPermissions array that create scanned, so it is
        // in range.
        String name = mPackageInfo.requestedPermissions[index];
        // A missing flags array counts as not granted.
        boolean granted = mPackageInfo.requestedPermissionsFlags != null
                && (mPackageInfo.requestedPermissionsFlags[index]
                & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
        int flags = mPm.getPermissionFlags(name, mPackageInfo.packageName, mUser);
        // Example: an app targeting 22 whose grant bit is set but whose REVOKED_COMPAT flag is on
        // is recorded as not granted.
        if (granted && !hasRuntimePermission()) {
            granted = (flags & PackageManager.FLAG_PERMISSION_REVOKED_COMPAT) == 0;
        }
        String appOp = AppOpsManager.permissionToOp(name);
        // A permission with no app op is recorded as app op not allowed.
        boolean appOpAllowed = appOp != null && mAppOps.checkOpNoThrow(appOp,
                mPackageInfo.applicationInfo.uid, mPackageInfo.packageName)
                == AppOpsManager.MODE_ALLOWED;
        // Custom-column permissions are marked NORMAL and platform ones DANGEROUS without a
        // lookup. Only third-party runtime permissions get their real level read below.
        int protectionLevel = mDbColumn >= 0
                ? PermissionInfo.PROTECTION_NORMAL : PermissionInfo.PROTECTION_DANGEROUS;
        if (mDbColumn < 0 && Utils.getGroupOfPlatformPermission(name) == null) {
            PermissionInfo info = getRuntimePermissionInfo(mPm, name);
            if (info != null) {
                protectionLevel = info.protectionLevel;
            }
        }
        mPermissions.add(new Permission(name, null, granted, appOp, appOpAllowed, flags,
                protectionLevel));
    }

    public String getName() {
        return mName;
    }

    /**
     * "android" for the platform and custom groups, this app for screen capture, otherwise the
     * package that declares the group or the permission.
     */
    public String getDeclaringPackage() {
        return mDeclaringPackage;
    }

    public PackageInfo getPackageInfo() {
        return mPackageInfo;
    }

    /**
     * The same package as getPackageInfo().
     */
    public PackageInfo getApp() {
        return mPackageInfo;
    }

    public List<Permission> getPermissions() {
        return mPermissions;
    }

    /**
     * The names of the group's permissions, all of which the app requests.
     */
    public List<String> getRequestPermissionsName() {
        // A new list is built on each call, so changing it does not affect the group.
        List<String> names = new ArrayList<>();
        for (Permission permission : mPermissions) {
            names.add(permission.getName());
        }
        return names;
    }

    /**
     * The group's background half, or null when the app requests no background permission of it.
     */
    public AppPermissionGroup getBackgroundPermissions() {
        return mBackgroundPermissions;
    }

    public boolean isBackgroundGroup() {
        return mIsBackgroundGroup;
    }

    /**
     * True when a permission of the group has a background permission (fine or coarse location,
     * body sensors), whether or not the app requests that one.
     */
    public boolean hasPermissionWithBackgroundMode() {
        for (Permission permission : mPermissions) {
            // Tests the map's keys, that is foreground permissions. A background group, holding
            // only background permissions, gets false.
            if (BACKGROUND_PERMISSIONS.containsKey(permission.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The app uses runtime permissions: it targets an API above LOLLIPOP_MR1 (22).
     */
    public boolean hasRuntimePermission() {
        // Example: targetSdkVersion 22 is legacy and 23 uses runtime grants.
        return mPackageInfo.applicationInfo.targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Location, microphone and camera may be granted for one use.
     */
    public boolean supportsOneTimeGrant() {
        return Manifest.permission_group.LOCATION.equals(mName)
                || Manifest.permission_group.MICROPHONE.equals(mName)
                || Manifest.permission_group.CAMERA.equals(mName);
    }

    /**
     * The info the label, description and icon come from: the PermissionGroupInfo of the group,
     * or the PermissionInfo of a permission listed on its own, or null for a custom group or an
     * unknown one.
     */
    private PackageItemInfo getItemInfo() {
        if (!mItemInfoLoaded) {
            mItemInfoLoaded = true;
            // Custom groups and screen capture skip both lookups and keep a null info.
            if (mDbColumn < 0) {
                try {
                    mItemInfo = mPm.getPermissionGroupInfo(mName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    try {
                        // Fallback for a group that is a single permission named after itself.
                        mItemInfo = mPm.getPermissionInfo(mName, 0);
                    } catch (PackageManager.NameNotFoundException e2) {
                        Utils.Log.w(LOG_TAG, "No info for group " + mName);
                    }
                }
            }
        }
        return mItemInfo;
    }

    public CharSequence getLabel() {
        // A customized label comes first, then the info's label, and finally the raw group name.
        CharSequence label = Utils.getCustomizedPermissionGroupLabel(mContext, mName);
        if (label == null && getItemInfo() != null) {
            label = getItemInfo().loadLabel(mPm);
        }
        return label != null ? label : mName;
    }

    /**
     * The group's description, or its label when it has none.
     */
    public CharSequence getDescription() {
        CharSequence description = null;
        PackageItemInfo info = getItemInfo();
        if (info instanceof PermissionGroupInfo) {
            description = ((PermissionGroupInfo) info).loadDescription(mPm);
        } else if (info instanceof PermissionInfo) {
            description = ((PermissionInfo) info).loadDescription(mPm);
        }
        return description != null ? description : getLabel();
    }

    /**
     * The detail text shown in a request for this group (the background detail for the
     * background group), or null when the group has none.
     */
    public CharSequence getRequestPermissionsDescription() {
        PackageItemInfo info = getItemInfo();
        if (!(info instanceof PermissionGroupInfo)) {
            return null;
        }
        PermissionGroupInfo groupInfo = (PermissionGroupInfo) info;
        // The background half shows the background detail text of the same PermissionGroupInfo.
        return loadText(groupInfo, mIsBackgroundGroup
                ? groupInfo.backgroundRequestDetailResourceId
                : groupInfo.requestDetailResourceId);
    }

    /**
     * The group's request detail text, or null when it has none.
     */
    public CharSequence getDescriptionDetail() {
        PackageItemInfo info = getItemInfo();
        if (!(info instanceof PermissionGroupInfo)) {
            return null;
        }
        return loadText(info, ((PermissionGroupInfo) info).requestDetailResourceId);
    }

    private CharSequence loadText(PackageItemInfo info, int resId) {
        // A zero id means the group defines no such text, so nothing is loaded.
        return resId != 0 ? mPm.getText(info.packageName, resId, null) : null;
    }

    /**
     * The package of the icon: this app for custom groups, screen capture and groups without an
     * icon of their own.
     */
    public String getIconPkg() {
        PackageItemInfo info = getItemInfo();
        // Matches getIconResId: when that method falls back to this app's drawables, the package
        // returned here is this app.
        return info != null && info.icon != 0 ? info.packageName : mContext.getPackageName();
    }

    public int getIconResId() {
        switch (mDbColumn) {
            case PermissionData.PERMISSION_NETWORK_INDEX:
                return R.drawable.perm_group_network;
            case PermissionData.PERMISSION_QUERY_ALL_PACKAGES_INDEX:
                return R.drawable.outline_apps_black_18;
            case PermissionData.PERMISSION_AUTH_FINGER_INDEX:
                return R.drawable.fingerprint_black_18;
            case PermissionData.PERMISSION_SCREEN_CAPTURE_INDEX:
                return R.drawable.screen_capture;
            default:
                break;
        }
        PackageItemInfo info = getItemInfo();
        // Groups without their own icon, including unknown ones, use this app's generic
        // device-info drawable.
        return info != null && info.icon != 0 ? info.icon : R.drawable.ic_perm_device_info;
    }

    private static boolean isInFilter(Permission permission, String[] filter) {
        // A null filter matches every permission. The array is wrapped again for each permission
        // checked.
        return filter == null || Arrays.asList(filter).contains(permission.getName());
    }

    /**
     * For a custom group or screen capture: the stored column value is 1 (allowed).
     */
    private boolean isDbColumnAllowed() {
        // The database is read on every call, so the state reflects column writes made elsewhere.
        // Any stored value other than 1 counts as not granted.
        return new PermissionDataHelper(mContext, "sqlite").getPermission(
                mPackageInfo.applicationInfo.uid, mPackageInfo.packageName, mDbColumn) == 1;
    }

    /**
     * True when any permission of the group is granted. With live, the grants and flags are read
     * again from the package manager first; otherwise the state read at creation, or changed
     * through this object since, is used. A custom group follows its database column.
     */
    public boolean areRuntimePermissionsGranted(boolean live) {
        if (live) {
            reloadPermissionStates();
        }
        return areRuntimePermissionsGranted(null);
    }

    /**
     * True when any of the group's permissions named in filter is granted; null means the whole
     * group. A custom group follows its database column.
     */
    public boolean areRuntimePermissionsGranted(String[] filter) {
        // Custom groups ignore the filter and the in-memory entries entirely.
        if (mDbColumn >= 0) {
            return isDbColumnAllowed();
        }
        for (Permission permission : mPermissions) {
            // One granted match is enough. An empty group, or a filter naming nothing in the
            // group, returns false.
            if (isInFilter(permission, filter) && permission.isGranted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the named permission of the group is granted.
     */
    public boolean isRuntimePermissionsGranted(String permissionName) {
        // A name that is not in the group returns false, apart from custom groups, which answer
        // from their column.
        return areRuntimePermissionsGranted(new String[] { permissionName });
    }

    /**
     * Puts 1 (allowed) or 2 (denied) into stateMap for each of the given permissions, and returns
     * true when all of them are granted. A permission outside the group counts as denied.
     */
    public boolean isRuntimePermissionsGranted(String[] permissionNames,
            HashMap<String, Integer> stateMap) {
        boolean allGranted = true;
        for (String permissionName : permissionNames) {
            boolean granted = false;
            for (Permission permission : mPermissions) {
                if (permission.getName().equals(permissionName)) {
                    granted = permission.isGranted();
                    break;
                }
            }
            // Example: with CAMERA granted and RECORD_AUDIO not in the group, the map gets CAMERA
            // → 1 and RECORD_AUDIO → 2, and the method returns false. An empty names array returns
            // true and leaves the map unchanged.
            stateMap.put(permissionName, granted ? 1 : 2);
            allGranted &= granted;
        }
        return allGranted;
    }

    /**
     * Changes only the in-memory grant of the named permission.
     */
    public void setPermissionInMemory(String permissionName, boolean granted) {
        for (Permission permission : mPermissions) {
            // There is no break, so every entry with the name is updated. Custom groups still
            // report their database value.
            if (permission.getName().equals(permissionName)) {
                permission.setGranted(granted);
            }
        }
    }

    /**
     * Reads the grants and flags of the group's permissions again. Nothing changes if the
     * package is gone.
     */
    private void reloadPermissionStates() {
        PackageInfo packageInfo;
        try {
            // Asked again because mPackageInfo holds the grants from creation time.
            packageInfo = mPm.getPackageInfo(mPackageInfo.packageName,
                    PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Utils.Log.w(LOG_TAG, "reload: " + mPackageInfo.packageName + " not found");
            return;
        }
        List<String> requested = packageInfo.requestedPermissions != null
                ? Arrays.asList(packageInfo.requestedPermissions) : new ArrayList<String>();
        for (Permission permission : mPermissions) {
            // Looked up by name because the fresh array's order may differ. A permission no longer
            // requested reads as not granted.
            int index = requested.indexOf(permission.getName());
            boolean granted = index >= 0 && packageInfo.requestedPermissionsFlags != null
                    && (packageInfo.requestedPermissionsFlags[index]
                    & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
            permission.setFlags(mPm.getPermissionFlags(permission.getName(),
                    mPackageInfo.packageName, mUser));
            if (granted && !hasRuntimePermission()) {
                granted = !permission.isRevokedCompat();
            }
            permission.setGranted(granted);
        }
    }

    private boolean hasFlag(String[] filter, int flag) {
        for (Permission permission : mPermissions) {
            // Any single matching permission with the flag is enough. An empty group returns
            // false.
            if (isInFilter(permission, filter) && (permission.getFlags() & flag) != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isUserSet() {
        return hasFlag(null, PackageManager.FLAG_PERMISSION_USER_SET);
    }

    /**
     * True when any of the named permissions (null means all) was set by the user.
     */
    public boolean isUserSet(String[] filter) {
        return hasFlag(filter, PackageManager.FLAG_PERMISSION_USER_SET);
    }

    public boolean isUserFixed() {
        return hasFlag(null, PackageManager.FLAG_PERMISSION_USER_FIXED);
    }

    public boolean isUserFixed(String permissionName) {
        return hasFlag(new String[] { permissionName }, PackageManager.FLAG_PERMISSION_USER_FIXED);
    }

    public boolean isPolicyFixed() {
        return hasFlag(null, PackageManager.FLAG_PERMISSION_POLICY_FIXED);
    }

    public boolean isSystemFixed() {
        return hasFlag(null, PackageManager.FLAG_PERMISSION_SYSTEM_FIXED);
    }

    public boolean isOneTime() {
        return hasFlag(null, PackageManager.FLAG_PERMISSION_ONE_TIME);
    }

    /**
     * True when any of the named permissions (null means all) is a one-time grant.
     */
    public boolean isOneTime(String[] filter) {
        return hasFlag(filter, PackageManager.FLAG_PERMISSION_ONE_TIME);
    }

    /**
     * True when some permission of the group may be granted to this app, considering instant
     * apps and runtime-only permissions.
     */
    public boolean isGrantingAllowed() {
        boolean isInstantApp = mPackageInfo.applicationInfo.isInstantApp();
        for (Permission permission : mPermissions) {
            // One permission that may be granted is enough to allow granting for the whole group.
            if (permission.isGrantingAllowed(isInstantApp, hasRuntimePermission())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when fine location carries the selected accuracy (the user chose precise).
     */
    public boolean isPreciseLocationAccuracy() {
        return hasSelectedAccuracy(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * True when coarse location carries the selected accuracy (the user chose approximate).
     */
    public boolean isCoarseLocationAccuracy() {
        return hasSelectedAccuracy(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private boolean hasSelectedAccuracy(String permissionName) {
        for (Permission permission : mPermissions) {
            if (permission.getName().equals(permissionName)) {
                // Only the first entry with that name is consulted. A group without the permission
                // returns false.
                return permission.isSelectLocationAccuracy();
            }
        }
        return false;
    }

    /**
     * Writes the in-memory user-set, user-fixed and selected-accuracy flags of fine and coarse
     * location to the package manager.
     */
    public void updateLocationAccuracy() {
        int mask = PackageManager.FLAG_PERMISSION_USER_SET
                | PackageManager.FLAG_PERMISSION_USER_FIXED
                | PackageManager.FLAG_PERMISSION_SELECTED_LOCATION_ACCURACY;
        for (Permission permission : mPermissions) {
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission.getName())
                    || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission.getName())) {
                // Only the three masked bits are written; other flags stay as they are in the
                // package manager. Nothing is written for groups without fine or coarse location.
                mPm.updatePermissionFlags(permission.getName(), mPackageInfo.packageName, mask,
                        permission.getFlags() & mask, mUser);
            }
        }
    }

    /**
     * Sets the masked flags of a permission to value, in memory and, when they change, in the
     * package manager.
     */
    private void writeFlags(Permission permission, int mask, int value) {
        // Example: flags 0110, mask 0011 and value 0001 give (0110 & 1100) | 0001 = 0101. Value
        // bits outside the mask are dropped.
        int flags = (permission.getFlags() & ~mask) | (value & mask);
        // Unchanged flags skip the package manager call.
        if (flags != permission.getFlags()) {
            mPm.updatePermissionFlags(permission.getName(), mPackageInfo.packageName, mask,
                    value & mask, mUser);
            permission.setFlags(flags);
        }
    }

    /**
     * A runtime permission of the group, named in filter (null means all), that the user may
     * change: neither system-fixed nor policy-fixed.
     */
    private boolean isChangeable(Permission permission, String[] filter) {
        return permission.isRuntime() && isInFilter(permission, filter)
                && !permission.isSystemFixed() && !permission.isPolicyFixed();
    }

    public void grantRuntimePermissions(boolean setByUser, boolean fixedByUser) {
        grantRuntimePermissions(setByUser, fixedByUser, null);
    }

    /**
     * Grants the group's permissions named in filter (null means all). A runtime app gets the
     * runtime grant; a legacy app, which holds them from install, gets its app op allowed and
     * REVOKED_COMPAT cleared. USER_FIXED is set to fixedByUser, and USER_SET is set when
     * setByUser. System- and policy-fixed permissions, and those of custom groups, are left as
     * they are.
     */
    public void grantRuntimePermissions(boolean setByUser, boolean fixedByUser, String[] filter) {
        for (Permission permission : mPermissions) {
            if (!isChangeable(permission, filter)) {
                continue;
            }
            if (hasRuntimePermission()) {
                // The live grant is checked so that an already granted permission is not granted
                // again.
                if (!Permission.isPermissionGranted(mPm, mPackageInfo.packageName, permission)) {
                    mPm.grantRuntimePermission(mPackageInfo.packageName, permission.getName(),
                            mUser);
                }
            } else if (permission.hasAppOp() && !permission.isAppOpAllowed()) {
                mAppOps.setUidMode(permission.getAppOp(), mPackageInfo.applicationInfo.uid,
                        AppOpsManager.MODE_ALLOWED);
                permission.setAppOpAllowed(true);
            }
            permission.setGranted(true);
            // REVOKED_COMPAT is in the mask with value 0, so it is always cleared. When setByUser
            // is false, USER_SET is outside the mask and is left as it was.
            int mask = PackageManager.FLAG_PERMISSION_USER_FIXED
                    | PackageManager.FLAG_PERMISSION_REVOKED_COMPAT;
            int value = fixedByUser ? PackageManager.FLAG_PERMISSION_USER_FIXED : 0;
            if (setByUser) {
                mask |= PackageManager.FLAG_PERMISSION_USER_SET;
                value |= PackageManager.FLAG_PERMISSION_USER_SET;
            }
            writeFlags(permission, mask, value);
        }
    }

    public void revokeRuntimePermissions(boolean fixedByUser) {
        revokeRuntimePermissions(fixedByUser, null);
    }

    /**
     * Revokes the group's permissions named in filter (null means all), as the user's choice:
     * USER_SET is set and USER_FIXED set to fixedByUser ("don't ask again"). A runtime app loses
     * the runtime grant; a legacy app gets its app op ignored and REVOKED_COMPAT set. System- and
     * policy-fixed permissions, and those of custom groups, are left as they are.
     */
    public void revokeRuntimePermissions(boolean fixedByUser, String[] filter) {
        for (Permission permission : mPermissions) {
            if (!isChangeable(permission, filter)) {
                continue;
            }
            // USER_SET is always written on revoke, unlike grant where it depends on setByUser.
            int value = PackageManager.FLAG_PERMISSION_USER_SET
                    | (fixedByUser ? PackageManager.FLAG_PERMISSION_USER_FIXED : 0);
            if (hasRuntimePermission()) {
                if (Permission.isPermissionGranted(mPm, mPackageInfo.packageName, permission)) {
                    mPm.revokeRuntimePermission(mPackageInfo.packageName, permission.getName(),
                            mUser);
                }
            } else {
                if (permission.hasAppOp() && permission.isAppOpAllowed()) {
                    mAppOps.setUidMode(permission.getAppOp(), mPackageInfo.applicationInfo.uid,
                            AppOpsManager.MODE_IGNORED);
                    permission.setAppOpAllowed(false);
                }
                // For a runtime app, REVOKED_COMPAT is in the mask but not in the value, so any
                // left-over bit is cleared.
                value |= PackageManager.FLAG_PERMISSION_REVOKED_COMPAT;
            }
            // The in-memory grant drops even for a legacy permission whose app op was absent or
            // already ignored.
            permission.setGranted(false);
            writeFlags(permission, PackageManager.FLAG_PERMISSION_USER_SET
                    | PackageManager.FLAG_PERMISSION_USER_FIXED
                    | PackageManager.FLAG_PERMISSION_REVOKED_COMPAT, value);
        }
    }

    public void setOneTime(boolean oneTime) {
        setOneTime(oneTime, null);
    }

    /**
     * Sets or clears the one-time flag of the group's runtime permissions named in filter (null
     * means all).
     */
    public void setOneTime(boolean oneTime, String[] filter) {
        for (Permission permission : mPermissions) {
            // Limited to runtime permissions, unlike setPolicyFixed and the flag setters below,
            // which touch every entry.
            if (permission.isRuntime() && isInFilter(permission, filter)) {
                writeFlags(permission, PackageManager.FLAG_PERMISSION_ONE_TIME,
                        oneTime ? PackageManager.FLAG_PERMISSION_ONE_TIME : 0);
            }
        }
    }

    /**
     * Marks the group as fixed by device policy.
     */
    public void setPolicyFixed() {
        for (Permission permission : mPermissions) {
            // Applies to every permission with no filter and no runtime check. Nothing in this
            // class clears POLICY_FIXED.
            writeFlags(permission, PackageManager.FLAG_PERMISSION_POLICY_FIXED,
                    PackageManager.FLAG_PERMISSION_POLICY_FIXED);
        }
    }

    /**
     * Marks the group's permissions (POST_NOTIFICATIONS for the notifications group) as set by
     * the user, so the system does not prompt for them on its own.
     */
    public void setUserSetForPN() {
        for (Permission permission : mPermissions) {
            // Only sets USER_SET, leaving USER_FIXED and the grant untouched.
            writeFlags(permission, PackageManager.FLAG_PERMISSION_USER_SET,
                    PackageManager.FLAG_PERMISSION_USER_SET);
        }
    }

    /**
     * Clears REVIEW_REQUIRED, so a legacy app is not sent to a permission review.
     */
    public void unsetReviewRequired() {
        for (Permission permission : mPermissions) {
            // Applies to every entry; for entries where the flag is already clear, writeFlags
            // skips the call.
            writeFlags(permission, PackageManager.FLAG_PERMISSION_REVIEW_REQUIRED, 0);
        }
    }

    /**
     * Clears REVOKE_ON_UPGRADE, so the permissions are kept when the app moves to runtime
     * permissions.
     */
    public void unsetRevokeOnUpgrade() {
        for (Permission permission : mPermissions) {
            // Like unsetReviewRequired, it writes only to entries that still carry the flag.
            writeFlags(permission, PackageManager.FLAG_PERMISSION_REVOKE_ON_UPGRADE, 0);
        }
    }
}
