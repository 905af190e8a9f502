/*
 * Long-running started service that keeps the CTA permission database in step with runtime grants
 * when the default dialer, SMS or assistant app changes. onCreate registers a package broadcast
 * receiver and a role-holder listener on the main executor. onRoleHoldersChanged resolves the new
 * holder, tracks the previous non-system dialer or SMS holder in a saved value and in
 * mPreviousPackages, and hands database work to a background thread. For dialer and SMS changes,
 * the previous holder's SMS and phone group grants are copied into the database and a non-system
 * new holder's columns are marked granted. For assistant changes, SMS and call-log grants are
 * copied through syncPermissions, and every write goes through updateCtaDb.
 */
package com.velnenor.cta.service;

import android.Manifest;
import android.app.Service;
import android.app.role.OnRoleHoldersChangedListener;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.text.TextUtils;

import com.velnenor.cta.model.AppPermissionGroup;
import com.velnenor.cta.model.AppPermissions;
import com.velnenor.cta.model.Permission;
import com.velnenor.cta.provider.PermissionDataCache;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.cta.receiver.WallAppReceiver;
import com.velnenor.cta.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class GuardService extends Service implements OnRoleHoldersChangedListener {

    private static final String TAG = "GuardService";

    /**
     * Previous dialer or SMS holder, read later by the background threads. It is only set when a
     * saved value exists or the new holder is non-system; otherwise it keeps its earlier in-memory
     * value.
     */
    private String mPreviousPackages;

    private WallAppReceiver mReceiver;

    /**
     * Assigned only in onStartCommand. Until then it is null, and
     * syncCTAdbToSystemRuntimePermission returns immediately.
     */
    private Context mContext;

    @Override
    public IBinder onBind(Intent intent) {
        Utils.Log.d(TAG, "onBind");
        // No binder is offered, so the service is only used in started form.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new SecurityGuardService(this);
        if (mReceiver == null) {
            mReceiver = new WallAppReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
            // Package broadcasts carry a package: data URI, so a filter without this scheme would
            // match none of them.
            filter.addDataScheme("package");
            registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        UserHandle userHandle = Process.myUserHandle();
        RoleManager roleManager = getSystemService(RoleManager.class);
        // Role callbacks arrive on the main thread, for this service's own user only. onDestroy
        // removes the same listener with the same user.
        roleManager.addOnRoleHoldersChangedListenerAsUser(getMainExecutor(),
                this, userHandle);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Utils.Log.d(TAG, "onStartCommand");
        mContext = this;
        // START_STICKY asks the system to recreate the service after it is killed, and mContext is
        // set again on every start.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UserHandle userHandle = Process.myUserHandle();
        RoleManager roleManager = getSystemService(RoleManager.class);
        // Mirrors onCreate: the listener and receiver are released so that the destroyed service
        // is no longer called back.
        roleManager.removeOnRoleHoldersChangedListenerAsUser(this, userHandle);

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    public void onRoleHoldersChanged(String roleName, UserHandle user) {
        // While the CTA switch is off, role changes are ignored completely: nothing is saved or
        // synced for them, even later.
        if (!PermissionDataCache.getInstance().isCTAOn()) {
            Utils.Log.w(TAG, "CTA Service is: OFF!");
            return;
        }
        final String packageName;
        // Only the dialer, SMS and assistant roles are handled. The first two resolve a single
        // default package and continue below the branch; the assistant returns inside its branch,
        // and any other role returns at once.
        if (RoleManager.ROLE_DIALER.equals(roleName)) {
            TelecomManager manager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
            // A missing TelecomManager gives an empty name, which skips all later work for this
            // change.
            packageName = manager == null ? "" : manager.getDefaultDialerPackage();
        } else if (RoleManager.ROLE_SMS.equals(roleName)) {
            packageName = Telephony.Sms.getDefaultSmsPackage(this);
        } else if (RoleManager.ROLE_ASSISTANT.equals(roleName)) {
            RoleManager roleManager = getSystemService(RoleManager.class);
            List<String> packageNames = roleManager.getRoleHolders(RoleManager.ROLE_ASSISTANT);
            // The assistant is tracked under its own saved key, separate from the dialer and SMS
            // one.
            String previousPackageName =
                    Utils.getPreviousDefaultPackage("packagename_assist",
                            mContext);
            // With no assistant left, the previous one's SMS and call-log grants are written to
            // the database and its saved name is cleared.
            if (packageNames == null || packageNames.size() <= 0) {
                if (!TextUtils.isEmpty(previousPackageName)) {
                    Utils.Log.d(TAG, "syncPermissions start: " + previousPackageName);
                    syncPermissions(previousPackageName);
                    Utils.savePreviousDefaultPackage("packagename_assist",
                            "", mContext);
                    Utils.Log.d(TAG, "syncPermissions end: " + previousPackageName);
                }
                return;
            }
            for (String currentPackageName : packageNames) {
                // System apps and packages that cannot be found are skipped.
                if (!isNeedSync(currentPackageName)) {
                    Utils.Log.w(TAG, "continue package:" + currentPackageName);
                    continue;
                }
                Utils.Log.d(TAG, "current digital assist:" + currentPackageName + ", saved:"
                        + previousPackageName);
                // With no saved assistant, only the new holder is synced. If a different one is
                // saved, it is synced too, so its columns reflect its grants after it loses the
                // role. For example, saved A and holder B call doSync(B, true, A). A holder equal
                // to the saved name is left alone.
                if (TextUtils.isEmpty(previousPackageName)) {
                    doSync(currentPackageName, false, previousPackageName);
                    continue;
                }
                if (!TextUtils.isEmpty(previousPackageName)
                        && !previousPackageName.equals(currentPackageName)) {
                    doSync(currentPackageName, true, previousPackageName);
                }
            }
            return;
        } else {
            return;
        }

        // Example for dialer or SMS: with saved P and a new non-system N, mPreviousPackages
        // becomes P, N is saved, and the thread below marks N granted and copies P's grants. With
        // nothing saved and N non-system, both values become N, so the sync skips the previous-app
        // step.
        if (!TextUtils.isEmpty(packageName)) {
            final String defaultPackage = packageName;
            String previousPackage =
                    Utils.getPreviousDefaultPackage("packagename", mContext);
            if (TextUtils.isEmpty(previousPackage)) {
                if (!isSystemApp(defaultPackage)) {
                    mPreviousPackages = defaultPackage;
                    Utils.savePreviousDefaultPackage("packagename",
                            defaultPackage, mContext);
                    Utils.Log.d(TAG, "Not system app, so save it.");
                }
            } else {
                Utils.Log.d(TAG, "Previous package name is :" + previousPackage);
                mPreviousPackages = previousPackage;
                if (!isSystemApp(defaultPackage)) {
                    Utils.savePreviousDefaultPackage("packagename",
                            defaultPackage, mContext);
                }
            }

            // A system holder is never saved. Instead, the thread writes the previous holder's
            // current grants to the database and clears the saved name, so the next non-system
            // holder starts with no previous app.
            if (isSystemApp(defaultPackage)) {
                Thread tempThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(mPreviousPackages)) {
                            PackageManager pm = getPackageManager();
                            PackageInfo previousDefaultAppPI = null;
                            int previousDefaultAppUid = 0;
                            try {
                                Utils.Log.d(TAG, "previous APK = " + mPreviousPackages);
                                // If the previous package cannot be looked up, the thread ends
                                // without writing anything.
                                previousDefaultAppUid = pm.getApplicationInfo(
                                        mPreviousPackages, PackageManager.GET_META_DATA).uid;
                                previousDefaultAppPI =
                                        pm.getPackageInfo(mPreviousPackages,
                                                PackageManager.GET_PERMISSIONS);
                            } catch (PackageManager.NameNotFoundException e) {
                                Utils.Log.e(TAG, "Uid get fail." + e.toString());
                                return;
                            }
                            // Nothing is written when the previous name equals the new default or
                            // the previous app has no database rows, and in that case the saved
                            // name stays in place.
                            if (!mPreviousPackages.equals(defaultPackage)
                                    && Utils.isAppExistDb(mContext, mPreviousPackages,
                                    previousDefaultAppUid)) {
                                if (null != previousDefaultAppPI) {
                                    // Grants are copied only for apps targeting above API 22.
                                    // Older targets are logged, left untouched, and their saved
                                    // name is not cleared.
                                    if (previousDefaultAppPI.applicationInfo.targetSdkVersion
                                            > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                        Utils.Log.d(TAG, "previous app exist in db:"
                                                + mPreviousPackages + ", previousDefaultAppUid="
                                                + previousDefaultAppUid);
                                        AppPermissions appPermissions =
                                                new AppPermissions(mContext,
                                                        previousDefaultAppPI, null, null);
                                        List<AppPermissionGroup> appPermissionGroups =
                                        appPermissions.getPermissionGroups();
                                        ArrayList<Integer> grantDbColumns =
                                        new ArrayList<>();
                                        ArrayList<Integer> revokeDbColumns =
                                        new ArrayList<>();

                                        // Only groups that Utils treats as SMS or phone
                                        // default-app groups are examined. Each permission maps to
                                        // a list of database columns, and permissions whose
                                        // mapping is null are skipped.
                                        for (AppPermissionGroup appPermissionGroup :
                                                appPermissionGroups) {
                                            String name = appPermissionGroup.getName();
                                            if (Utils.isSmsOrPhoneDefaultAppGroup(name)) {
                                                List<Permission> permissions =
                                                        appPermissionGroup.getPermissions();
                                                for (Permission permission : permissions) {
                                                    String permName = permission.getName();
                                                    ArrayList<Integer> dbColumns =
                                                            Utils.getDbColumns(permName);
                                                    if (dbColumns != null) {
                                                        if (permission.isGranted()) {
                                                            grantDbColumns.addAll(dbColumns);
                                                        } else {
                                                            revokeDbColumns.addAll(dbColumns);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Granted and revoked columns are written separately, each
                                        // only when its list is not empty.
                                        if (grantDbColumns.size() != 0) {
                                            updateCtaDb(grantDbColumns, mPreviousPackages,
                                                    previousDefaultAppUid, 1);
                                        }
                                        if (revokeDbColumns.size() != 0) {
                                            updateCtaDb(revokeDbColumns, mPreviousPackages,
                                                    previousDefaultAppUid, 0);
                                        }
                                        Utils.savePreviousDefaultPackage(
                                                "packagename", "", mContext);
                                    } else {
                                        Utils.Log.w(TAG, "Legacy app " + mPreviousPackages
                                                + ", do nothing!");
                                    }
                                } else {
                                    Utils.Log.e(TAG, "previousDefaultAppPI == null");
                                }
                            }
                        }
                    }
                });
                tempThread.start();
                Utils.Log.w(TAG, "System SMS / Dial not update it's db!");
                return;
            }
            // The new holder is non-system, so its database work runs off the main thread.
            // sync the new default app in the background
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    syncCTAdbToSystemRuntimePermission(defaultPackage);
                }
            });
            thread.start();
        }
    }

    /**
     * "System" here means a fixed name list: the bundled dialer package or a listed SMS package,
     * not the ApplicationInfo system flag that isNeedSync tests.
     */
    private boolean isSystemApp(String packageName) {
        return "com.velnenor.android.dialer".equals(packageName)
                || Utils.DEFAULT_SYSTEM_SMS_PACKAGE_ARRAY.contains(packageName);
    }

    /**
     * Synchronize permission data in ctaDB to system runtime
     */
    private void syncCTAdbToSystemRuntimePermission(String packageName) {
        if (mContext == null) {
            return;
        }
        PackageManager pm = getPackageManager();
        int newDefaultAppUid = 0;
        PackageInfo newDefaultAppPI = null;
        PackageInfo previousDefaultAppPI = null;
        int previousDefaultAppUid = 0;
        // Both lookups share one try block, so if the previous package is gone, the new holder is
        // not synced either.
        try {
            newDefaultAppUid = pm.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA).uid;
            newDefaultAppPI = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (!TextUtils.isEmpty(mPreviousPackages)
                    && !mPreviousPackages.equals(packageName)) {
                Utils.Log.d(TAG, "previous apk = " + mPreviousPackages);
                previousDefaultAppUid = pm.getApplicationInfo(mPreviousPackages,
                        PackageManager.GET_META_DATA).uid;
                previousDefaultAppPI = pm.getPackageInfo(mPreviousPackages,
                        PackageManager.GET_PERMISSIONS);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Utils.Log.e(TAG, "Uid get fail." + e.toString());
            return;
        }

        // If data exist in ctaDB, synchronize system permission data to ctaDB
        if (Utils.isAppExistDb(mContext, packageName, newDefaultAppUid)) {
            Utils.Log.d(TAG, "Exist in db:" + packageName
                    + ", uid=" + newDefaultAppUid);
            AppPermissions appPermissions = new AppPermissions(mContext,
                    newDefaultAppPI, null, null);
            List<AppPermissionGroup> appPermissionGroups =
                    appPermissions.getPermissionGroups();
            ArrayList<Integer> grantDbColumns = new ArrayList<>();
            for (AppPermissionGroup appPermissionGroup : appPermissionGroups) {
                String name = appPermissionGroup.getName();
                if (Utils.isSmsOrPhoneDefaultAppGroup(name)) {
                    List<Permission> permissions = appPermissionGroup.getPermissions();
                    for (Permission permission : permissions) {
                        String permName = permission.getName();
                        ArrayList<Integer> dbColumns = Utils.getDbColumns(permName);
                        if (dbColumns != null) {
                            grantDbColumns.addAll(dbColumns);
                        }
                    }
                }
            }
            if (grantDbColumns.size() != 0) {
                updateCtaDb(grantDbColumns, packageName,
                        newDefaultAppUid, 1);
            }
        }

        // A different previous holder with database rows gets its real runtime state: granted
        // permissions write 1 and others write 0. Apps targeting API 22 or lower are skipped.
        if (!TextUtils.isEmpty(mPreviousPackages)
                && !mPreviousPackages.equals(packageName)
                && Utils.isAppExistDb(mContext, mPreviousPackages,
                        previousDefaultAppUid)) {
            if (null != previousDefaultAppPI) {
                if (previousDefaultAppPI.applicationInfo.targetSdkVersion
                        > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    Utils.Log.d(TAG, "previous app exist in db:" + mPreviousPackages
                            + ", previousDefaultAppUid=" + previousDefaultAppUid);
                    AppPermissions appPermissions =
                            new AppPermissions(mContext, previousDefaultAppPI,
                                    null, null);
                    List<AppPermissionGroup> appPermissionGroups =
                            appPermissions.getPermissionGroups();
                    ArrayList<Integer> grantDbColumns = new ArrayList<>();
                    ArrayList<Integer> revokeDbColumns = new ArrayList<>();

                    for (AppPermissionGroup appPermissionGroup : appPermissionGroups) {
                        String name = appPermissionGroup.getName();
                        if (Utils.isSmsOrPhoneDefaultAppGroup(name)) {
                            List<Permission> permissions = appPermissionGroup.getPermissions();
                            for (Permission permission : permissions) {
                                String permName = permission.getName();
                                ArrayList<Integer> dbColumns = Utils.getDbColumns(permName);
                                if (dbColumns != null) {
                                    if (permission.isGranted()) {
                                        grantDbColumns.addAll(dbColumns);
                                    } else {
                                        revokeDbColumns.addAll(dbColumns);
                                    }
                                }
                            }
                        }
                    }
                    if (grantDbColumns.size() != 0) {
                        updateCtaDb(grantDbColumns, mPreviousPackages,
                                previousDefaultAppUid, 1);
                    }
                    if (revokeDbColumns.size() != 0) {
                        updateCtaDb(revokeDbColumns, mPreviousPackages,
                                previousDefaultAppUid, 0);
                    }
                } else {
                    Utils.Log.w(TAG, "Legacy app " + mPreviousPackages + ", do nothing!");
                }
            } else {
                Utils.Log.e(TAG, "previousDefaultAppPI == null");
            }
        }

    }

    /**
     * Opens a new PermissionDataHelper for each write and sets every listed column for the package
     * and uid to value, 1 for granted or 0 for revoked. This matches the convention CheckList
     * reads back.
     */
    private void updateCtaDb(ArrayList<Integer> dbColumns, String packageName,
            int uid, int value) {
        PermissionDataHelper helper = new PermissionDataHelper(mContext, "sqlite");

        helper.setPermission(uid, packageName, dbColumns, value);
    }

    /**
     * Writes an assistant app's SMS and call-log grants to the database using the assistant column
     * mapping. It does nothing for an empty name, a missing package, or an app without database
     * rows, and for targets at or below API 22 it only logs.
     */
    private void syncPermissions(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        int uid = 0;
        PackageInfo pkgInfo = null;
        try {
            PackageManager pm = getPackageManager();
            pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            uid = pkgInfo.applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.Log.e(TAG, "package not found:" + e.toString());
            return;
        }
        if (!Utils.isAppExistDb(mContext, packageName, uid)) {
            return;
        }
        if (pkgInfo.applicationInfo.targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
            AppPermissions appPermissions =
                    new AppPermissions(mContext, pkgInfo, null, null);
            List<AppPermissionGroup> appPermissionGroups =
                    appPermissions.getPermissionGroups();
            ArrayList<Integer> grantDbColumns = new ArrayList<>();
            ArrayList<Integer> revokeDbColumns = new ArrayList<>();
            for (AppPermissionGroup appPermissionGroup : appPermissionGroups) {
                String group = appPermissionGroup.getName();
                // Groups other than SMS and CALL_LOG are skipped, even if they hold permissions
                // with mapped columns.
                if (!Manifest.permission_group.SMS.equals(group)
                        && !Manifest.permission_group.CALL_LOG.equals(group)) {
                    continue;
                }
                List<Permission> permissions = appPermissionGroup.getPermissions();
                for (Permission permission : permissions) {
                    String permName = permission.getName();
                    ArrayList<Integer> dbColumns = Utils.getDigitalAssistDbColumns(permName);
                    if (dbColumns != null) {
                        if (permission.isGranted()) {
                            Utils.Log.d(TAG, "grant Permissions: " + permName);
                            grantDbColumns.addAll(dbColumns);
                        } else {
                            Utils.Log.d(TAG, "no grant Permissions: " + permName);
                            revokeDbColumns.addAll(dbColumns);
                        }
                    }
                }
            }
            if (grantDbColumns.size() != 0) {
                updateCtaDb(grantDbColumns, packageName, uid, 1);
            }

            if (revokeDbColumns.size() != 0) {
                updateCtaDb(revokeDbColumns, packageName, uid, 0);
            }

        } else {
            Utils.Log.w(TAG, "may generate bugs: digital assist '"
                    + pkgInfo.packageName + "' SKD version "
                    + pkgInfo.applicationInfo.targetSdkVersion + " no handled");
        }
    }

    /**
     * Returns true only for an installed package without the system flag; a package that cannot be
     * found counts as not needing a sync.
     */
    private boolean isNeedSync(String packageName) {
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (appInfo.isSystemApp()) {
                Utils.Log.w(TAG, "Default digital assist app is system app:" + appInfo.packageName);
                return false;
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.Log.e(TAG, "function exception: " + e.toString());
            return false;
        }
    }

    /**
     * The new assistant is synced first, then the old one if requested. Only afterwards is the new
     * name saved as previous, so that a later role change compares against it.
     */
    private void doSync(String currentPackageName, boolean isClearOld, String previousPackageName) {
        syncPermissions(currentPackageName);
        if (isClearOld) {
            syncPermissions(previousPackageName);
        }
        Utils.savePreviousDefaultPackage("packagename_assist",
                currentPackageName, mContext);
    }
}
