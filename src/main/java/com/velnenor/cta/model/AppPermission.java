/*
 * Models one app's state for one permission column and changes it in two places: the platform
 * permission system and the sqlite permission store. The constructor resolves platform state only
 * for the RECEIVE_SMS, RECEIVE_MMS, READ_CALENDAR and WRITE_CALENDAR columns, building a
 * Permission object and an initial 1/0 status. For other columns mPermission stays null and the
 * status stays -1. grantCTAPermission and revokePermission change the platform grant or app-op for
 * those four columns, then write 1 or 0 to the store. isPermissionGranted reloads the status from
 * the store, which also decides whether a later grant or revoke does anything.
 */
package com.velnenor.cta.model;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.UserHandle;

import com.velnenor.cta.provider.AppPermissionProviderInfo.PermissionData;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.cta.util.Utils;

public final class AppPermission {
    private static final String LOG_TAG = "AppPermission";
    private static final String PLATFORM_PACKAGE_NAME = "android";
    private final Context mContext;
    private final int mUid;
    private final String mPackageName;

    /**
     * Index into PermissionData's columns. Only the four indexes checked in the constructor reach
     * PackageManager and AppOpsManager.
     */
    private final int mPermissionIndex;

    /**
     * Set only in the constructor's four-column path and null for other indexes. Grant and revoke
     * use these only after the same index check, and only once mPermission is non-null.
     */
    private PackageManager mPm;
    private ActivityManager mActivityManager;
    private AppOpsManager mAppOps;

    // -1: unknown, 0: denied, 1: granted
    private int mPermissionStatus = -1;

    /**
     * Non-null only when the package requests the mapped permission and its PermissionInfo was
     * found. For the four columns, grant and revoke return false while it is null.
     */
    private Permission mPermission;
    /**
     * True when the app targets an SDK above LOLLIPOP_MR1 (API 22), for example targetSdkVersion
     * 23. When false, the app is handled through its app-op and the REVOKED_COMPAT flag.
     */
    private boolean mAppSupportsRuntimePermissions;

    /**
     * Scans the package's requested permissions and stops at the first one equal to the mapped
     * name. The grant comes from the requested-permission flags, and the permission's app-op is
     * checked. The status becomes the grant for runtime-permission apps and grant-or-app-op for
     * legacy ones. Any failure is logged and leaves the status at -1, including an unknown package
     * or a package with no requested permissions.
     */
    public AppPermission(Context context, int uid, String packageName,
            int permissionIndex) {
        mContext = context;
        mUid = uid;
        mPackageName = packageName;
        mPermissionIndex = permissionIndex;

        // Other columns have no platform mapping here, so only the identity fields are set.
        if (!(permissionIndex == PermissionData.PERMISSION_RECEIVE_SMS_INDEX ||
                permissionIndex == PermissionData.PERMISSION_RECEIVE_MMS_INDEX ||
                permissionIndex == PermissionData.PERMISSION_READ_CALENDAR_INDEX ||
                permissionIndex == PermissionData.PERMISSION_MODIFY_CALENDAR_INDEX)) {
            return;
        }

        try {
            String permName = "";
            if (permissionIndex == PermissionData.PERMISSION_RECEIVE_SMS_INDEX) {
                permName = "android.permission.RECEIVE_SMS";
            } else if (permissionIndex == PermissionData.PERMISSION_RECEIVE_MMS_INDEX) {
                permName = "android.permission.RECEIVE_MMS";
            } else if (permissionIndex == PermissionData.PERMISSION_READ_CALENDAR_INDEX) {
                permName = "android.permission.READ_CALENDAR";
            } else if (permissionIndex == PermissionData.PERMISSION_MODIFY_CALENDAR_INDEX) {
                permName = "android.permission.WRITE_CALENDAR";
            }

            Utils.Log.d(LOG_TAG, "permName:" + permName);

            mPm = mContext.getPackageManager();
            mActivityManager = mContext.getSystemService(ActivityManager.class);
            mAppOps = mContext.getSystemService(AppOpsManager.class);

            PackageInfo pkgInfo = mPm.getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS);

            mAppSupportsRuntimePermissions =
                    pkgInfo.applicationInfo.targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1;

            int numRequestedPermissions = pkgInfo.requestedPermissions.length;
            for (int j = 0; j < numRequestedPermissions; j++) {
                String requestedPermission = pkgInfo.requestedPermissions[j];

                if (requestedPermission.equals(permName)) {
                    int permFlags = mPm.getPermissionFlags(permName, mPackageName,
                            new UserHandle(mContext.getUserId()));

                    boolean granted = ((pkgInfo.requestedPermissionsFlags[j]
                            & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0);
                    // revokePermission sets REVOKED_COMPAT for legacy apps, so a set flag turns a
                    // package-level grant into false.
                    if (granted && !mAppSupportsRuntimePermissions) {
                        granted = (permFlags & PackageManager.FLAG_PERMISSION_REVOKED_COMPAT) == 0;
                    }

                    String appOp = AppOpsManager.permissionToOp(permName);
                    // appOp is null when the permission has no app-op, and then appOpAllowed is
                    // false.
                    boolean appOpAllowed = appOp != null && mContext
                            .getSystemService(AppOpsManager.class).checkOpNoThrow(
                                    appOp, pkgInfo.applicationInfo.uid,
                                    pkgInfo.packageName)
                            == AppOpsManager.MODE_ALLOWED;
                    try {
                        PermissionInfo permissionInfo = mContext.getPackageManager()
                                .getPermissionInfo(permName, 0);
                        Utils.Log.d(LOG_TAG,
                                "granted = " + granted + ", appOpAllowed="
                                        + appOpAllowed);
                        mPermission =
                                new Permission(requestedPermission, permissionInfo, granted, appOp,
                                        appOpAllowed, permFlags,
                                        PermissionInfo.PROTECTION_DANGEROUS);
                        if (mAppSupportsRuntimePermissions) {
                            if (granted) {
                                mPermissionStatus = 1;
                            } else {
                                mPermissionStatus = 0;
                            }
                        } else {
                            // Example: a legacy app with granted false but its op in MODE_ALLOWED
                            // still gets status 1.
                            if (granted || appOpAllowed) {
                                mPermissionStatus = 1;
                            } else {
                                mPermissionStatus = 0;
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Utils.Log.e(LOG_TAG, "getPermissionInfo " + e.getMessage());
                    }
                    // Stops at the first match. A missing PermissionInfo leaves mPermission null
                    // and the status at -1.
                    break;
                }
            }
        } catch (Exception e) {
            Utils.Log.e(LOG_TAG, "get permissions failed" + e.getMessage());
        }
    }

    public int getUid() {
        return mUid;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public int getPermissionIndex() {
        return mPermissionIndex;
    }

    /**
     * Overwrites the cached status with the store's value for this uid, package and column. That
     * value decides whether the next grantCTAPermission or revokePermission acts; only 1 counts as
     * granted.
     */
    public boolean isPermissionGranted() {
        PermissionDataHelper dataHelper =
                new PermissionDataHelper(mContext, "sqlite");
        mPermissionStatus = dataHelper.getPermission(mUid, mPackageName, mPermissionIndex);
        return 1 == mPermissionStatus;
    }

    /**
     * Returns false without acting when the status is already 1; a status of -1 counts as not
     * granted. For the four platform columns it changes platform state first and can return false
     * before touching the store: when the permission is not requested, is system-fixed, or, for
     * legacy apps, is not granted at package level or has no app-op. Otherwise the store gets 1
     * and the method returns true. Other columns go straight to the store.
     */
    public boolean grantCTAPermission() {
        PermissionDataHelper dataHelper;

        if (1 != mPermissionStatus) {
            if (mPermissionIndex == PermissionData.PERMISSION_RECEIVE_SMS_INDEX ||
                    mPermissionIndex == PermissionData.PERMISSION_RECEIVE_MMS_INDEX ||
                    mPermissionIndex == PermissionData.PERMISSION_READ_CALENDAR_INDEX ||
                    mPermissionIndex == PermissionData.PERMISSION_MODIFY_CALENDAR_INDEX) {
                String permName = "";
                if (mPermissionIndex == PermissionData.PERMISSION_RECEIVE_SMS_INDEX) {
                    permName = "android.permission.RECEIVE_SMS";
                } else if (mPermissionIndex == PermissionData.PERMISSION_RECEIVE_MMS_INDEX) {
                    permName = "android.permission.RECEIVE_MMS";
                } else if (mPermissionIndex == PermissionData.PERMISSION_READ_CALENDAR_INDEX) {
                    permName = "android.permission.READ_CALENDAR";
                } else if (mPermissionIndex == PermissionData.PERMISSION_MODIFY_CALENDAR_INDEX) {
                    permName = "android.permission.WRITE_CALENDAR";
                }

                // An app that does not request the permission has nothing to grant.
                if (mPermission == null) {
                    return false;
                }
                if (mAppSupportsRuntimePermissions) {
                    if (mPermission.isSystemFixed()) {
                        return false;
                    }
                    // The app-op is opened before the runtime grant. The in-memory Permission is
                    // updated alongside each platform call so its later checks match.
                    if (mPermission.hasAppOp()) {
                        if (!mPermission.isAppOpAllowed()) {
                            mPermission.setAppOpAllowed(true);
                            mAppOps.setUidMode(mPermission.getAppOp(), mUid,
                                    AppOpsManager.MODE_ALLOWED);
                        }
                    }

                    if (!Permission.isPermissionGranted(mPm, mPackageName, mPermission)) {
                        mPm.grantRuntimePermission(mPackageName, permName,
                                new UserHandle(mContext.getUserId()));
                        mPermission.setGranted(true);
                    }

                    // A mask of both flags with value 0 clears USER_SET and USER_FIXED, so the
                    // grant is not left marked as a user choice.
                    if (mPermission.isUserFixed() || mPermission.isUserSet()) {
                        mPermission.setUserFixed(false);
                        mPermission.setUserSet(false);
                        mPm.updatePermissionFlags(permName, mPackageName,
                                PackageManager.FLAG_PERMISSION_USER_SET |
                                        PackageManager.FLAG_PERMISSION_USER_FIXED, 0,
                                new UserHandle(mContext.getUserId()));
                    }

                } else {
                    // Legacy apps are turned on only through the app-op here, so a permission that
                    // is not granted at package level or has no app-op cannot be turned on.
                    if (!Permission.isPermissionGranted(mPm, mPackageName, mPermission)
                            || !mPermission.hasAppOp()) {
                        return false;
                    }
                    if (!mPermission.isAppOpAllowed()) {
                        mPermission.setAppOpAllowed(true);

                        PackageInfo pi = null;
                        try {
                            pi = mPm.getPackageInfo(mPackageName, 0);
                        } catch (Exception e) {
                            Utils.Log.e(LOG_TAG, "getPackageInfo failed", e);
                        }

                        if (pi != null && pi.sharedUserId != null) {
                            String[] packages = mPm.getPackagesForUid(mUid);
                            for (String pkg : packages) {
                                mAppOps.setUidMode(mPermission.getAppOp(), mUid,
                                        AppOpsManager.MODE_ALLOWED);
                            }

                        } else {
                            mAppOps.setUidMode(mPermission.getAppOp(), mUid,
                                    AppOpsManager.MODE_ALLOWED);
                        }

                        // Clearing REVOKED_COMPAT undoes the mark set by revokePermission, so the
                        // constructor's next read sees the permission as granted.
                        mPermission.setRevokedCompat(false);
                        mPm.updatePermissionFlags(permName, mPackageName,
                                PackageManager.FLAG_PERMISSION_REVOKED_COMPAT, 0,
                                new UserHandle(mContext.getUserId()));
                        Utils.Log.d(LOG_TAG, "kill uid:" + mUid + " package:" + mPackageName);
                        // Runs only when the op was just changed from not allowed to allowed.
                        mActivityManager.killBackgroundProcesses(mPackageName);
                    }
                }
                mPermissionStatus = 1;
            }
            // Exceptions from the platform calls above are not caught in this method, so they
            // propagate before this write and the store keeps its old value.
            dataHelper =
                    new PermissionDataHelper(mContext, "sqlite");
            dataHelper.setPermission(mUid,
                    mPackageName,
                    mPermissionIndex,
                    1);

            mPermissionStatus = 1;
            return true;
        }
        return false;
    }

    /**
     * Mirror of grantCTAPermission. It returns false when the status is already 0; otherwise it
     * clears platform state for the four columns and writes 0 to the store. A status of -1 counts
     * as not revoked, so a fresh object for any other column writes 0 and returns true.
     */
    public boolean revokePermission() {
        PermissionDataHelper dataHelper;

        if (0 != mPermissionStatus) {
            if (mPermissionIndex == PermissionData.PERMISSION_RECEIVE_SMS_INDEX ||
                    mPermissionIndex == PermissionData.PERMISSION_RECEIVE_MMS_INDEX ||
                    mPermissionIndex == PermissionData.PERMISSION_READ_CALENDAR_INDEX ||
                    mPermissionIndex == PermissionData.PERMISSION_MODIFY_CALENDAR_INDEX ){
                String permName ="";
                if (mPermissionIndex == PermissionData.PERMISSION_RECEIVE_SMS_INDEX) {
                    permName = "android.permission.RECEIVE_SMS";
                } else if (mPermissionIndex == PermissionData.PERMISSION_RECEIVE_MMS_INDEX) {
                    permName = "android.permission.RECEIVE_MMS";
                } else if (mPermissionIndex == PermissionData.PERMISSION_READ_CALENDAR_INDEX) {
                    permName = "android.permission.READ_CALENDAR";
                } else if (mPermissionIndex == PermissionData.PERMISSION_MODIFY_CALENDAR_INDEX) {
                    permName = "android.permission.WRITE_CALENDAR";
                }

                // An app that does not request the permission has nothing to revoke.
                if (mPermission == null) {
                    return false;
                }
                if (mAppSupportsRuntimePermissions) {
                    if (mPermission.isSystemFixed()) {
                        return false;
                    }
                    if (Permission.isPermissionGranted(mPm, mPackageName, mPermission)) {
                        mPm.revokeRuntimePermission(mPackageName, permName,
                                new UserHandle(mContext.getUserId()));
                        mPermission.setGranted(false);
                        Utils.Log.d(LOG_TAG, "revoke runtime permission");
                    }
                    // USER_SET in both mask and value marks the denial as a user choice;
                    // grantCTAPermission clears it.
                    if (!mPermission.isUserSet()) {
                        mPermission.setUserSet(true);
                        mPm.updatePermissionFlags(permName, mPackageName,
                                PackageManager.FLAG_PERMISSION_USER_SET,
                                PackageManager.FLAG_PERMISSION_USER_SET,
                                new UserHandle(mContext.getUserId()));
                    }
                } else {
                    // Same precondition as the legacy branch of grantCTAPermission.
                    if (!Permission.isPermissionGranted(mPm, mPackageName, mPermission)
                            || !mPermission.hasAppOp()) {
                        return false;
                    }
                    // The op moves to MODE_IGNORED only when it was allowed, but REVOKED_COMPAT
                    // below is set in either case.
                    if (mPermission.isAppOpAllowed()) {
                        mPermission.setAppOpAllowed(false);
                        PackageInfo pi = null;
                        try {
                            pi = mPm.getPackageInfo(mPackageName, 0);
                        } catch (Exception e) {
                            Utils.Log.e(LOG_TAG, "getPackageInfo failed", e);
                        }

                        if (pi != null && pi.sharedUserId != null) {
                            String[] packages = mPm.getPackagesForUid(mUid);
                            for (String pkg : packages) {
                                mAppOps.setUidMode(mPermission.getAppOp(), mUid,
                                        AppOpsManager.MODE_IGNORED);
                            }
                        } else {
                            mAppOps.setUidMode(mPermission.getAppOp(), mUid,
                                    AppOpsManager.MODE_IGNORED);
                        }
                        Utils.Log.d(LOG_TAG, "kill uid:" + mUid + " package:" + mPackageName);
                        mActivityManager.killBackgroundProcesses(mPackageName);
                    }
                    mPermission.setRevokedCompat(true);
                    mPm.updatePermissionFlags(permName, mPackageName,
                            PackageManager.FLAG_PERMISSION_REVOKED_COMPAT,
                            PackageManager.FLAG_PERMISSION_REVOKED_COMPAT,
                            new UserHandle(mContext.getUserId()));
                }
                mPermissionStatus = 0;
            }

            // As in grantCTAPermission, a platform call that throws stops the method before this
            // write.
            dataHelper =
                    new PermissionDataHelper(mContext, "sqlite");
            dataHelper.setPermission(mUid,
                    mPackageName,
                    mPermissionIndex,
                    0);

            mPermissionStatus = 0;
            return true;
        }
        return false;
    }

    public static boolean grantAndroidPermission() {
        return true;
    }

}
