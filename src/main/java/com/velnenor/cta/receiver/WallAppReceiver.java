/*
 * Keeps a per-app permission database and a power-optimization list in step with the packages on
 * the device, driven by boot, media-mount and package broadcasts, and does nothing unless
 * Utils.isVariantNameAsChina() holds. Boot and media-mount both go to initAAM, which runs once per
 * process and starts its per-package work on background threads and services. Package-added takes
 * one of two paths depending on whether cta is on: when it is on, checkUpdate compares the app's
 * permissions with its stored row and insertNewRecord writes a new row when none exists; when it
 * is off, SavePermissionsTask writes the row. Package-removed deletes rows by uid and clears
 * stored default package names, and package-data-cleared rewrites the row. The static fields
 * mScreenReceiver, mIsPoInstalled and INIT_FLAG are shared by every instance in the process,
 * because the system creates a new receiver object for each broadcast.
 */
package com.velnenor.cta.receiver;

import android.app.AppOpsManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.UserHandle;
import android.provider.DeviceConfig;
import android.text.TextUtils;

import com.velnenor.cta.SomcWallApp;
import com.velnenor.cta.model.AppPermissionGroup;
import com.velnenor.cta.model.AppPermissions;
import com.velnenor.cta.model.Permission;
import com.velnenor.cta.provider.AppPermissionProviderInfo;
import com.velnenor.cta.provider.AppPermissionProviderInfo.PermissionData;
import com.velnenor.cta.provider.DataProcessorBuilder;
import com.velnenor.cta.provider.IPermissionDataProcessor;
import com.velnenor.cta.provider.PermissionDataCache;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.cta.service.JobSchedulerService;
import com.velnenor.cta.service.PresetService;
import com.velnenor.cta.util.PowerDatabaseOperator;
import com.velnenor.cta.util.PowerOptimizerService;
import com.velnenor.cta.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WallAppReceiver extends BroadcastReceiver {

    private static final String TAG = "WallAppReceiver";

    /**
     * Static so that a later receiver instance can unregister the object an earlier one
     * registered. Null means nothing is registered.
     */
    private static ScreenReceiver mScreenReceiver;
    /**
     * Set to true by enablePowerOptimize once the signature check passes, and back to false when
     * the optimizer package is removed. In the removal path it decides whether deleteWBItem runs
     * when the auto-optimize provider is missing.
     */
    private static boolean mIsPoInstalled = false;
    /**
     * Guards initAAM so its one-time setup runs once per process, even though both the boot and
     * media-mounted broadcasts call it.
     */
    private static boolean INIT_FLAG = false;
    /**
     * SaveConversationPermissionsTask reads this list. Each entry that is installed as a system
     * app gets a row with every column set, and is added to
     * Utils.DEFAULT_SYSTEM_SMS_PACKAGE_ARRAY.
     */
    public static final String[] mSystemSMSAppArray = { "com.sonyericsson.conversations", "com.fm.mms.sony" };
    /**
     * Apps whose installer is this package skip both the cta-on recording path and
     * SavePermissionsTask in the package-added branch.
     */
    private final String UPDATECENTER = "com.sonyericsson.updatecenter";
    /**
     * Instance field. initAAM creates it lazily, and the observer unregisters itself after its
     * first change.
     */
    private ContentObserver mObserver = null;

    /**
     * Every permission loop runs from 0 to this count. This keeps index i in step with
     * PERMISSION_COLUMNS[i] and with the i-th flag of the comma-separated access_permissions
     * string, which holds one flag per column.
     */
    private static final int ALL_PERMISSION_NUM = AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS.length;

    public WallAppReceiver() {
    }

    /**
     * Chooses a branch by comparing the intent action with four package actions and two startup
     * actions. Actions outside these are ignored. The cta flag is read once up front and shared by
     * the branches.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // This check comes first for every action, so outside that variant nothing is recorded,
        // scheduled or granted.
        if (!Utils.isVariantNameAsChina()) {
            Utils.Log.e(TAG, "Only Support for China");
            return;
        }
        boolean cta_is_on = PermissionDataCache.getInstance().isCTAOn();
        // Media-mounted and boot-completed both lead to initAAM. Whichever arrives second returns
        // at the INIT_FLAG check.
        if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
            Utils.Log.d(TAG, "ACTION_MEDIA_MOUNTED");
            initAAM(context, cta_is_on);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Utils.Log.d(TAG, "ACTION_BOOT_COMPLETED");
            initAAM(context, cta_is_on);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            // If the extra is missing, the uid defaults to 0. DeletePermissionsTask then deletes
            // rows whose uid is "0".
            int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            Utils.Log.d(TAG, "ACTION_PACKAGE_REMOVED UID:" + uid + " replacing:" + replacing);
            // When replacing is true the package is being updated in place, so its rows are kept.
            // The package-added broadcast that follows an update can then find the existing row in
            // checkUpdate.
            if (!replacing) {
                // The delete runs on an AsyncTask thread. The cleanup below does not wait for it
                // to finish.
                DeletePermissionsTask task = new DeletePermissionsTask(context, uid);
                task.execute();

                // Package broadcasts carry data of the form "package:<name>". "package:" is 8
                // characters, so substring(8) leaves the bare package name, and the length check
                // avoids an out-of-range substring.
                if (intent.getDataString() != null && intent.getDataString().length() >= 8) {
                    String removePkgName = intent.getDataString().substring(8);

                    // When the optimizer package itself goes away, the screen receiver is
                    // unregistered through the application context. This is the same context
                    // registerScreenReceiver registered it on, and the two must match for
                    // unregisterReceiver to find it.
                    if (removePkgName.equals("com.velnenor.smartoptimizer")) {
                        mIsPoInstalled = false;
                        unregisterScreenReceiver(context.getApplicationContext());
                        PowerDatabaseOperator.resetAutoOptimizeStatus(context);
                    }

                    // With the auto-optimize provider present, the row is removed through
                    // PowerDatabaseOperator. Without the provider, the profile URI in deleteWBItem
                    // is tried, but only while mIsPoInstalled is set.
                    if (PowerDatabaseOperator.isAutoOptimizeProviderExist(context)) {
                        PowerDatabaseOperator.delete(context, removePkgName);
                    } else {
                        if (mIsPoInstalled) {
                            deleteWBItem(context, removePkgName);
                        }
                    }

                    // The saved default-app names under "packagename" and "packagename_assist" are
                    // reset to "" when they name the removed package. isEmpty skips the compare
                    // when nothing was saved.
                    String packageName = Utils.getPreviousDefaultPackage("packagename", context);
                    if (!TextUtils.isEmpty(packageName) && packageName.equals(removePkgName)) {
                        Utils.Log.d(TAG, "3rd default sms app:" + packageName);
                        Utils.savePreviousDefaultPackage("packagename", "", context);
                    }
                    String assistPackageName = Utils.getPreviousDefaultPackage("packagename_assist",
                        context);
                    if (!TextUtils.isEmpty(assistPackageName) && assistPackageName.equals(removePkgName)) {
                        Utils.Log.d(TAG, "3rd assist app:" + assistPackageName);
                        Utils.savePreviousDefaultPackage("packagename_assist", "", context);
                    }
                }
            }
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            // The uid is used further down as the target of setUidMode for the gallery package.
            int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
            Utils.Log.d(TAG, "PACKAGE_ADDED UID:" + uid);
            if (intent.getDataString() != null) {
                // Strips the same 8-character "package:" prefix as the removal branch.
                String addedPkgName = intent.getDataString().substring(8);
                if ("com.tencent.mm".equals(addedPkgName)) {
                    startConnWeChat(context);
                }
                PackageManager pm = context.getPackageManager();
                // Stays "" if the lookup throws. getInstallerPackageName can also return null, and
                // UPDATECENTER.equals(null) is false, so both cases count as "not installed by
                // UPDATECENTER".
                String installerPkgName = "";
                try {
                    installerPkgName = pm.getInstallerPackageName(addedPkgName);
                } catch (Exception e) {
                    Utils.Log.e(TAG, "The installer of " + addedPkgName + " is not known by PackageManager.");
                }

                Utils.Log.d(TAG, "The installer of " + addedPkgName + " is:" + installerPkgName);

                // The battery white-list check runs for every added package while cta is on,
                // whoever installed it.
                if (cta_is_on) {
                    Utils.checkAndAddToBatteryWhiteListIfNeeded(addedPkgName);
                }

                // Three outcomes: cta on and not installed by UPDATECENTER takes the full
                // recording path; cta off takes SavePermissionsTask; installed by UPDATECENTER
                // records nothing.
                if (cta_is_on && !UPDATECENTER.equals(installerPkgName)) {
                    try {
                        ApplicationInfo ai = pm.getApplicationInfo(addedPkgName, PackageManager.GET_META_DATA);
                        // Updated system apps skip the whole path, including startAutoOptimize and
                        // the database write.
                        if (ai != null && !ai.isUpdatedSystemApp()) {
                            PackageInfo packageInfo = pm.getPackageInfo(addedPkgName, PackageManager.GET_PERMISSIONS);
                            AppPermissions appPermissions = new AppPermissions(context, packageInfo, null, null);

                            // LOLLIPOP_MR1 is API 22, so targetSdk 22 gives isRuntime false and
                            // the loop below runs, while targetSdk 23 skips it. For these
                            // legacy-model apps, every non-custom group has its review-required
                            // and revoke-on-upgrade flags cleared, then
                            // revokeRuntimePermissions(false) is called.
                            boolean isRuntime = packageInfo.applicationInfo.targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1;
                            if (!isRuntime) {
                                List<AppPermissionGroup> groups = appPermissions.getPermissionGroups();
                                for (AppPermissionGroup group : groups) {
                                    if (Utils.isCustomPermissionGroup(group.getName())) {
                                        continue;
                                    }
                                    group.unsetReviewRequired();
                                    group.unsetRevokeOnUpgrade();
                                    group.revokeRuntimePermissions(false);
                                    Utils.Log.d(TAG, "------------unsetReviewRequired  unsetRevokeOnUpgrade packageName:" + addedPkgName);
                                }
                            }

                            // Only apps requesting a tracked permission are recorded in the database
                            boolean needRecordToDB = false;
                            // Stops at the first requested index, because one hit is enough to
                            // decide that the app is recorded.
                            for (int i = 0; i < ALL_PERMISSION_NUM; i++) {
                                boolean isRequest = Utils.isPermissionRequested(context, i, packageInfo);
                                if (isRequest) {
                                    needRecordToDB = true;
                                    break;
                                }
                            }

                            // Runs before the database decision, so apps that request no tracked
                            // permission still go through auto-optimize.
                            startAutoOptimize(context, packageInfo);

                            if (needRecordToDB) {
                                // A one-element array serves as an out-parameter, letting
                                // checkUpdate report both "needs update" and "row already
                                // existed".
                                Boolean[] appExistInDB = { false };
                                // checkUpdate already rewrites an existing row through
                                // setUpgradeAppPermissions. So insertNewRecord runs only when
                                // checkUpdate returned true and no row existed.
                                boolean isNeedUpdate = checkUpdate(context, ai, packageInfo, appExistInDB);
                                if (isNeedUpdate) {
                                    Utils.Log.d(TAG, "Intent.ACTION_PACKAGE_ADDED appExistInDB[0] = " + appExistInDB[0]);
                                    if (!appExistInDB[0]) {
                                        insertNewRecord(context, ai, packageInfo);

                                        // API 23 is M, so this is the same legacy split as
                                        // isRuntime above. For example, targetSdk 22 starts
                                        // PresetService for the current user with the package
                                        // name, and targetSdk 23 does not.
                                        if (ai.targetSdkVersion < Build.VERSION_CODES.M) {
                                            Intent startIntent = new Intent(context, PresetService.class);
                                            startIntent.putExtra("packageName", addedPkgName);
                                            context.startServiceAsUser(startIntent, UserHandle.CURRENT);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // The catch sits inside the cta branch, so the optimizer and gallery
                        // checks below still run when the package lookup fails.
                        Utils.Log.e(TAG, "get application info failed, packageName is " + addedPkgName);
                    }
                } else if (!UPDATECENTER.equals(installerPkgName)) {
                    SavePermissionsTask task = new SavePermissionsTask(context, addedPkgName);
                    task.execute();
                }
                // enablePowerOptimize still checks the signature, so a package with this name
                // alone is not enough.
                if (addedPkgName.equals("com.velnenor.smartoptimizer")) {
                    enablePowerOptimize(context, addedPkgName);
                }

                if ("com.fm.media.gallery.sony".equals(addedPkgName)) {
                    // For this one package, the MANAGE_EXTERNAL_STORAGE op is set to allowed for
                    // the uid from the intent extra.
                    AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                    if (appOpsManager != null) {
                        Utils.Log.d(TAG, "set storage allowed for com.fm.media.gallery.sony");
                        appOpsManager.setUidMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid,
                            AppOpsManager.MODE_ALLOWED);
                    }
                }
            }
        } else if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(intent.getAction())) {
            // Data-cleared handling happens only while cta is on. Otherwise the broadcast is
            // ignored.
            if (!cta_is_on) {
                return;
            }
            Utils.Log.d(TAG, "ACTION_PACKAGE_DATA_CLEARED UID:"
                + intent.getIntExtra(Intent.EXTRA_UID, 0));
            if (intent.getDataString() != null && intent.getDataString().length() >= 8) {
                String appPackageName = intent.getDataString().substring(8);
                if ("com.tencent.mm".equals(appPackageName)) {
                    startConnWeChat(context);
                }
                PackageManager pm = context.getPackageManager();
                PackageInfo appPkgInfo = null;
                try {
                    // Any exception in this block, including NameNotFoundException, is logged and
                    // ends the handling for this broadcast.
                    appPkgInfo = pm.getPackageInfo(appPackageName, PackageManager.GET_PERMISSIONS);
                    AppPermissions appPermissions = new AppPermissions(context, appPkgInfo, null, null);
                    boolean isRuntime = appPkgInfo.applicationInfo.targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1;

                    // Legacy-model apps get their review and revoke-on-upgrade flags cleared
                    // again. Unlike the add path, custom groups are not skipped and nothing is
                    // revoked.
                    if (!isRuntime) {
                        List<AppPermissionGroup> groups = appPermissions.getPermissionGroups();
                        for (AppPermissionGroup group : groups) {
                            group.unsetReviewRequired();
                            group.unsetRevokeOnUpgrade();
                        }
                    }

                    // When the app is the default SMS or dialer app, six groups are granted
                    // instead of the row being rebuilt. Each group is null-checked because the app
                    // may not request it.
                    boolean isSmsApp = Utils.isDefaultSms(context, appPackageName);
                    boolean isDialApp = Utils.isDefaultDial(context, appPackageName);
                    if (!isSmsApp && !isDialApp) {
                        updateCtaDatabase(context, appPermissions, appPackageName, isRuntime, appPkgInfo);
                    } else {
                        AppPermissionGroup phonePermissionGroup = appPermissions
                            .getPermissionGroup(android.Manifest.permission_group.PHONE);
                        if (phonePermissionGroup != null) {
                            phonePermissionGroup.grantRuntimePermissions(false, false);
                        }
                        AppPermissionGroup callLogPermissionGroup = appPermissions
                            .getPermissionGroup(android.Manifest.permission_group.CALL_LOG);
                        if (callLogPermissionGroup != null) {
                            callLogPermissionGroup.grantRuntimePermissions(false, false);
                        }
                        AppPermissionGroup contactsPermissionGroup = appPermissions
                            .getPermissionGroup(android.Manifest.permission_group.CONTACTS);
                        if (contactsPermissionGroup != null) {
                            contactsPermissionGroup.grantRuntimePermissions(false, false);
                        }
                        AppPermissionGroup smsPermissionGroup = appPermissions
                            .getPermissionGroup(android.Manifest.permission_group.SMS);
                        if (smsPermissionGroup != null) {
                            smsPermissionGroup.grantRuntimePermissions(false, false);
                        }
                        AppPermissionGroup microphonePermissionGroup = appPermissions
                            .getPermissionGroup(android.Manifest.permission_group.MICROPHONE);
                        if (microphonePermissionGroup != null) {
                            microphonePermissionGroup.grantRuntimePermissions(false, false);
                        }
                        AppPermissionGroup cameraPermissionGroup = appPermissions
                            .getPermissionGroup(android.Manifest.permission_group.CAMERA);
                        if (cameraPermissionGroup != null) {
                            cameraPermissionGroup.grantRuntimePermissions(false, false);
                        }
                    }
                } catch (Exception e) {
                    Utils.Log.e(TAG, "catch exception:" + e.toString());
                }
            }
        }
    }

    /**
     * Rebuilds the permission values of an app whose data was cleared. It does nothing when the
     * app has no row, so it never creates one.
     */
    private void updateCtaDatabase(Context context, AppPermissions appPermissions, String packageName, boolean isRunTime,
        PackageInfo packageInfo) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // Existence is matched on both package name and uid.
            boolean appExistInDB = Utils.isAppExistDb(context, packageName, appInfo.uid);
            if (!appExistInDB) {
                Utils.Log.w(TAG, "The package '" + packageName + "' not exist in db! Do nothing!");
                return;
            }
            List<Integer> updatedIndex = new ArrayList<Integer>();
            List<Integer> updatedValue = new ArrayList<Integer>();
            PermissionDataHelper dataHelper = new PermissionDataHelper(context, "sqlite");
            // updatedIndex and updatedValue are parallel lists that hold requested indices only. A
            // custom-group index, or any index of a legacy app, gets 1; a runtime app gets 1 if
            // granted and 0 if not. For example, a runtime app requesting non-custom indices 2 and
            // 5 with only 5 granted gives [2,5] and [0,1].
            for (int i = 0; i < ALL_PERMISSION_NUM; i++) {
                boolean isRequest = Utils.isPermissionRequested(context, i, packageInfo);
                if (isRequest) {
                    updatedIndex.add(i);
                    if (Utils.isCustomPermissionGroupRelativeIndex(i)) {
                        updatedValue.add(1);
                    } else {
                        if (!isRunTime) {
                            updatedValue.add(1);
                        } else {
                            // getIndexWithPermissionName turns the column index into a permission
                            // name, which isPermissionGranted then matches by exact name.
                            if (isPermissionGranted(appPermissions, Utils.getIndexWithPermissionName(i))) {
                                updatedValue.add(1);
                            } else {
                                updatedValue.add(0);
                            }
                        }
                    }
                }
            }
            // Runs only after the loop succeeds. An exception earlier leaves the database as it
            // was.
            dataHelper.setPermissionClearData(appInfo.uid, appInfo.packageName, updatedIndex, updatedValue);
        } catch (Exception e) {
            Utils.Log.e(TAG, "catch exception:" + e.toString());
        }
    }

    /**
     * Scans every permission of every group and returns true at the first one whose name equals
     * targetPerm and is granted. It returns false if the name is absent, or present but granted in
     * no group.
     */
    private boolean isPermissionGranted(AppPermissions appPermissions, String targetPerm) {
        List<AppPermissionGroup> groups = appPermissions.getPermissionGroups();
        for (AppPermissionGroup group : groups) {
            for (Permission perm : group.getPermissions()) {
                if (targetPerm.equals(perm.getName()) && perm.isGranted()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the row for an app with no existing row, then writes it through processor.update with
     * package_name and uid as the selection, like SavePermissionsTask does.
     */
    private void insertNewRecord(Context context, ApplicationInfo ai, PackageInfo pi) {
        ContentValues values = new ContentValues();
        String[] selectionArgs = new String[] { ai.packageName, Integer.toString(ai.uid) };
        values.put("uid", String.valueOf(ai.uid));
        values.put("package_name", ai.packageName);
        StringBuilder builder = new StringBuilder();

        // The flags string has one entry per column. For example, with five columns and only
        // indices 1 and 3 requested, the builder holds "0,1,0,1,0," before the trailing comma is
        // cut.
        for (int i = 0; i < ALL_PERMISSION_NUM; i++) {
            boolean isRequest = Utils.isPermissionRequested(context, i, pi);
            if (isRequest) {
                builder.append("1,");
                // Per-column values are written only for runtime-model apps: 1 at custom-group
                // indices, 0 elsewhere. Legacy apps get only uid, package_name and
                // access_permissions.
                if (ai.targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (Utils.isCustomPermissionGroupRelativeIndex(i)) {
                        values.put(AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS[i], Integer.valueOf(1));
                    } else {
                        values.put(AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS[i], Integer.valueOf(0));
                    }
                }

                // Requesting the SEND_MMS index also sets that index's netfilter rule to
                // ALWAYS_REJECT for this uid.
                if (i == PermissionData.PERMISSION_SEND_MMS_INDEX) {
                    new PermissionDataHelper(context, "sqlite").updateNetfilterRule(ai.uid, ai.packageName,
                        PermissionData.PERMISSION_SEND_MMS_INDEX, PermissionData.ALWAYS_REJECT);
                }
            } else {
                builder.append("0,");
            }
        }
        // Cuts the trailing comma. This needs at least one column; with none, substring(0, -1)
        // would throw StringIndexOutOfBoundsException.
        String permissionForUid = builder.toString().substring(0, builder.toString().length() - 1);
        values.put("access_permissions", permissionForUid);
        IPermissionDataProcessor processor = DataProcessorBuilder.build(context, "sqlite");
        processor.update(context, AppPermissionProviderInfo.ALL_PERMISSION_URI, values,
            "package_name = ? AND uid = ?", selectionArgs);
    }

    /**
     * Adds a newly seen package to the auto-optimize list, using checks that exit in a fixed
     * order. The provider must exist, the info must be non-null, the package must not be the
     * signed optimizer itself, and it must be on neither the battery white list nor
     * appListWithoutPO.
     */
    public static void startAutoOptimize(Context context, PackageInfo newPackageInfo) {
        if (!PowerDatabaseOperator.isAutoOptimizeProviderExist(context)) {
            Utils.Log.d(TAG, "provider not exist!");
            return;
        }

        // SavePermissionsTask can pass null here when its getPackageInfo call failed.
        if (null == newPackageInfo) {
            Utils.Log.w(TAG, "argument is null.");
            return;
        }

        // The optimizer is excluded only when checkSignature passes. A package with the same name
        // but a failing signature carries on.
        if (newPackageInfo.packageName.equals("com.velnenor.smartoptimizer")
            && Utils.checkSignature(context, newPackageInfo.packageName)) {
            Utils.Log.w(TAG, "Po is not need optimize.");
            return;
        }
        if (Utils.batteryWhiteList.contains(newPackageInfo.packageName)) {
            Utils.Log.w(TAG, newPackageInfo.packageName + " not need optimize.");
            return;
        }
        if (Utils.appListWithoutPO.contains(newPackageInfo.packageName)) {
            Utils.Log.w(TAG, newPackageInfo.packageName + " should not list in PO.");
            return;
        }
        // With no switch row the status is 5, with the switch off it is 0, and with the switch on
        // it is 1. In the last case the insert and service start happen only when getNameStatus
        // returns -1, so a package already holding a status is left alone.
        boolean isSwitchStatusExist = PowerDatabaseOperator.isSwitchStatusInserted(context);
        Utils.Log.d(TAG, "isSwitchStatusExist:" + isSwitchStatusExist);
        if (isSwitchStatusExist) {
            boolean isOn = PowerDatabaseOperator.isSwitchStatusOn(context);
            if (isOn) {
                Utils.Log.d(TAG, "isSwitchStatusOn = true");
                int status = PowerDatabaseOperator.getInstance().getNameStatus(newPackageInfo.packageName);
                if (-1 == status) {
                    PowerDatabaseOperator.insert(context, newPackageInfo.packageName, 1);
                    // Sends a one-element list under "PACKAGE_NAME" with the same action that
                    // createObserver uses for its batch.
                    Intent startIntent = new Intent(context, PowerOptimizerService.class);
                    startIntent.setAction("com.velnenor.cta.AUTO_OPTIMIZE_INSTALLEDAPP");
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(newPackageInfo.packageName);
                    startIntent.putStringArrayListExtra("PACKAGE_NAME", list);
                    context.startServiceAsUser(startIntent, UserHandle.CURRENT);
                }
            } else {
                Utils.Log.d(TAG, "isSwitchStatusOn = false, packageInfo.packageName:" + newPackageInfo.packageName + ", 5");
                PowerDatabaseOperator.insert(context, newPackageInfo.packageName, 0);
            }
        } else {
            Utils.Log.d(TAG, "isSwitchStatusExist = false, packageInfo.packageName:" + newPackageInfo.packageName + ", 5");
            PowerDatabaseOperator.insert(context, newPackageInfo.packageName, 5);
        }
    }

    /**
     * Check whether any differences of the new permission status comparing with permissions in the CTA database.
     *
     * @param ai the application to check
     * @param pi uses to get the new permission status
     * @param appExistInDB set to true when the application is already recorded in the database
     * @return true if the application is not recorded yet or its requested permissions changed
     */
    private boolean checkUpdate(Context context, ApplicationInfo ai, PackageInfo pi, Boolean[] appExistInDB) {
        // Starts false and becomes true only when no usable row is found or a stored
        // requested-flag differs from the current one.
        boolean needUpdateApp = false;
        StringBuilder builder = new StringBuilder();
        PermissionDataHelper dataHelper = new PermissionDataHelper(context, "sqlite");
        String[] selectionArgs = new String[] { ai.packageName, Integer.toString(ai.uid) };
        // requestPermissionStatus holds 1 or 0 per column for requested or not. targetPermStatus
        // starts at 1 for requested and 3 for not requested, then takes values from the stored row
        // below.
        int[] requestPermissionStatus = new int[AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS.length];
        int[] targetPermStatus = new int[AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS.length];

        for (int i = 0; i < ALL_PERMISSION_NUM; i++) {
            boolean isRequest = Utils.isPermissionRequested(context, i, pi);
            if (isRequest) {
                requestPermissionStatus[i] = 1;
                targetPermStatus[i] = 1;
                builder.append("1,");
            } else {
                requestPermissionStatus[i] = 0;
                targetPermStatus[i] = 3;
                builder.append("0,");
            }
        }
        boolean existsCustomPermissionGroup = false;
        // Uses the same flag format as insertNewRecord. It goes to setUpgradeAppPermissions, so
        // the stored string is replaced with the current one.
        String permissionForUid = builder.toString().substring(0, builder.toString().length() - 1);
        Cursor cursor = dataHelper.queryPermissions(null, "package_name = ? AND uid = ?", selectionArgs, null);
        if (cursor != null) {
            try {
                int count = cursor.getCount();
                Utils.Log.d(TAG, "find " + count + " same apps, uid:" + ai.uid + "package name:" + ai.packageName);
                // A missing or unreadable row makes the app count as new, so the caller inserts
                // it. Otherwise appExistInDB is set before parsing. A non-numeric
                // access_permissions entry throws into the catch below, which logs it and returns
                // needUpdateApp as it stood.
                if (count <= 0 || !cursor.moveToFirst()) {
                    needUpdateApp = true;
                } else {
                    appExistInDB[0] = true;
                    int indexForAP = cursor.getColumnIndex("access_permissions");
                    String permissionForUidInGingerniDB = cursor.getString(indexForAP);
                    // For example, stored "1,0,1" against current flags 1,1,1 differs at index 1,
                    // which sets needUpdateApp and ends the compare.
                    String[] storedFlags = permissionForUidInGingerniDB.split(",");

                    // Check update for access_permissions column first
                    for (int i = 0; i < ALL_PERMISSION_NUM; i++) {
                        // "__updated_mark__" entries, and entries past the end of a shorter string
                        // such as the mark alone, are skipped rather than parsed. Any other entry
                        // must be an integer.
                        if (i < storedFlags.length && !"__updated_mark__".equals(storedFlags[i])
                            && requestPermissionStatus[i] != Integer.parseInt(storedFlags[i])) {
                            needUpdateApp = true;
                            break;
                        }
                    }

                    // Check permission update for every permission index
                    for (int i = 0; i < ALL_PERMISSION_NUM; i++) {
                        // For a requested index, a stored 3 becomes 1 at a custom-group index (and
                        // at the network index it also sets existsCustomPermissionGroup) or 0
                        // elsewhere, while any other stored value is kept. A non-requested index
                        // becomes 3.
                        int index = cursor.getColumnIndex(AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS[i]);

                        if (requestPermissionStatus[i] != 0) {
                            if (3 == cursor.getInt(index)) {
                                if (Utils.isCustomPermissionGroupRelativeIndex(i)) {
                                    targetPermStatus[i] = 1;
                                    if (i == PermissionData.PERMISSION_NETWORK_INDEX) {
                                        existsCustomPermissionGroup = true;
                                    }
                                } else {
                                    targetPermStatus[i] = 0;
                                }
                            } else {
                                targetPermStatus[i] = cursor.getInt(index);
                            }
                        } else {
                            targetPermStatus[i] = 3;
                        }
                    }
                    // Runs whenever the row exists, whether or not needUpdateApp is set, so an
                    // existing row is refreshed on every qualifying add.
                    dataHelper.setUpgradeAppPermissions(ai.uid, ai.packageName, targetPermStatus, existsCustomPermissionGroup,
                        permissionForUid);
                }
            } catch (Exception e) {
                Utils.Log.e(TAG, "LoadPermissionsTask failed", e);
            } finally {
                // The cursor is closed even when parsing throws.
                cursor.close();
            }
        }
        // If the query returned null, the result is false and appExistInDB stays false, so the
        // caller inserts nothing.
        return needUpdateApp;
    }

    /**
     * The context passed in must be the application context. The Context that a manifest receiver
     * gets in onReceive refuses registerReceiver calls, and the registration has to outlive this
     * receiver object.
     */
    private void registerScreenReceiver(Context context) {
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);

        // The one receiver is registered for three filters, and only once per process. A single
        // unregisterReceiver call removes all three registrations.
        if (null == mScreenReceiver) {
            mScreenReceiver = new ScreenReceiver(context);
            // Screen-off and user-present come from the system, so this registration is exported.
            // The other two actions need the sender to hold their named permissions, and the loop
            // action is also kept within the app.
            context.registerReceiver(mScreenReceiver, screenFilter, Context.RECEIVER_EXPORTED);
            IntentFilter screenAgainFilter = new IntentFilter();
            screenAgainFilter.addAction(ScreenReceiver.ACTION_CALL_SCREEN_RECEIVER_AGAIN);
            String permission = ScreenReceiver.PERMISSION_CALL_SCREEN_RECEIVER_AGAIN;
            context.registerReceiver(mScreenReceiver, screenAgainFilter, permission, null, Context.RECEIVER_EXPORTED);

            IntentFilter loopFilter = new IntentFilter();
            loopFilter.addAction(ScreenReceiver.ACTION_LOOP_AUTO_POWER_OPTIMIZER);
            context.registerReceiver(mScreenReceiver, loopFilter,
                ScreenReceiver.PERMISSION_LOOP_AUTO_POWER_OPTIMIZER, null,
                Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * The null check makes a second call a no-op. Resetting the field lets a later
     * registerScreenReceiver register again.
     */
    private void unregisterScreenReceiver(Context context) {
        if (null != mScreenReceiver) {
            context.unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }
    }

    /**
     * Deletes every row of the optimizer's profile table whose name equals the package, one delete
     * by _id per row, taking the id from column 0. It returns -1 when the query returns null,
     * otherwise the total deleted, which is 0 when nothing matches.
     */
    private int deleteWBItem(Context context, String packageName) {
        String selection = "name = ?";
        String[] selectionArgs = new String[] { packageName };
        Uri uri = Uri.parse("content://com.velnenor.smartoptimizer.provider/profile");

        ContentResolver resolver = null;
        Cursor cursor = null;
        int deletedRows = 0;
        resolver = context.getContentResolver();
        cursor = resolver.query(uri, null, selection, selectionArgs, null);
        if (null == cursor) {
            return -1;
        }

        int count = cursor.getCount();
        Utils.Log.d(TAG, packageName + " size in DB is " + count);
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            Utils.Log.d(TAG, packageName + " id in DB is " + id);
            String where = "_id = ?";
            String[] whereArgs = new String[] { String.valueOf(id) };
            deletedRows += resolver.delete(uri, where, whereArgs);
        }
        Utils.Log.d(TAG, packageName + "delete rows " + deletedRows);
        cursor.close();
        return deletedRows;
    }

    /**
     * Builds an explicit intent naming AdapterService in this app's package. It never returns
     * null.
     */
    private Intent getAdapterIntent() {
        Intent adapterIntent = new Intent();
        adapterIntent.setComponent(new ComponentName("com.velnenor.cta", "com.velnenor.cta.service.AdapterService"));
        return adapterIntent;
    }

    /**
     * Starts AdapterService for the current user with the action "ACTION_CONNECT_WECHAT".
     * onReceive calls it when the named package is added or its data is cleared, and initAAM calls
     * it when that package declares the named service.
     */
    private void startConnWeChat(Context context) {
        Intent adapterIntent = getAdapterIntent();
        if (null == adapterIntent || null == context) {
            Utils.Log.e(TAG, "adapterIntent or context is null!");
            return;
        }
        adapterIntent.setAction("ACTION_CONNECT_WECHAT");
        context.startServiceAsUser(adapterIntent, UserHandle.CURRENT);
    }

    private void createObserver(Context appContext) {
        // new Handler() binds to the looper of the calling thread. onReceive runs on the main
        // thread, so onChange callbacks arrive there.
        mObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Utils.Log.d(TAG, "onChange: " + uri.toString());

                if (null == appContext) {
                    Utils.Log.w(TAG, "mContext is null");
                    return;
                }

                // While the switch is on, the app list is updated with 1 and the optimized
                // packages are sent as one batch to PowerOptimizerService. An empty list starts
                // nothing.
                if (PowerDatabaseOperator.isSwitchStatusOn(appContext)) {
                    Utils.Log.d(TAG, "Receiver poprovider changed.");
                    PowerDatabaseOperator.updateAppList(appContext, 1);
                    ArrayList<String> list = PowerDatabaseOperator.getOptimizedPackageList(appContext);
                    Utils.Log.d(TAG, "list.size=" + list.size());
                    if (list.size() > 0) {
                        Intent startIntent = new Intent(appContext, PowerOptimizerService.class);
                        startIntent.putStringArrayListExtra("PACKAGE_NAME", list);
                        startIntent.setAction("com.velnenor.cta.AUTO_OPTIMIZE_INSTALLEDAPP");
                        appContext.startServiceAsUser(startIntent, UserHandle.CURRENT);
                    }
                }

                Utils.Log.d(TAG, "Unregister mObserver");
                // The observer unregisters itself on every path, so only the first change after
                // registration is handled.
                appContext.getContentResolver().unregisterContentObserver(mObserver);
                super.onChange(selfChange, uri);
            }
        };
    }

    /**
     * Start job.
     */
    public void startJob(Context context) {
        // Uses the same ID for the lookup and for scheduling. A pending job is left as it is, so
        // repeated calls do not reset its period. The job is periodic, survives reboots through
        // setPersisted, and runs only while the device is idle.
        Utils.Log.d(TAG, "==== StartJob ====");
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo pendingJob = jobScheduler.getPendingJob(1001);
        if (pendingJob == null) {
            jobScheduler.schedule(new JobInfo.Builder(1001,
                new ComponentName(context, JobSchedulerService.class))
                .setPeriodic(getCheckFrequencyMs())
                .setPersisted(true)
                .setRequiresDeviceIdle(true)
                .build());
        }
    }

    /**
     * For safe center: allow app op 15 for package com.fm.safe.sony.
     */
    public void addPermissionForSafeCenter(Context context) {
        // The uid is looked up first. A missing package returns early and sets no op, and a null
        // AppOpsManager also skips the call.
        final String SAFE_CENTER_PKG_SONY = "com.fm.safe.sony";
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        PackageManager pManager = context.getPackageManager();
        int uid = -1;
        try {
            uid = pManager.getPackageInfo(SAFE_CENTER_PKG_SONY, 0).applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.Log.e(TAG, SAFE_CENTER_PKG_SONY + " does not exist!");
            return;
        }

        if (appOpsManager != null) {
            appOpsManager.setMode(AppOpsManager.OP_WRITE_SMS, uid, SAFE_CENTER_PKG_SONY,
                    AppOpsManager.MODE_ALLOWED);
        }
    }

    /**
     * Return the auto revoke frequency.
     */
    private long getCheckFrequencyMs() {
        // Values of 10 days or more are clamped to 10 days, and smaller ones are halved. For
        // example, a configured 4 days yields 2 days, 20 days yields 10 days, and an absent key
        // gives the 10-day default back.
        long defaultCheckFrequencyMs = TimeUnit.DAYS.toMillis(10);

        long checkFrequencyMs = DeviceConfig.getLong(DeviceConfig.NAMESPACE_PERMISSIONS,
                "auto_revoke_check_frequency_millis", defaultCheckFrequencyMs);

        if (checkFrequencyMs >= defaultCheckFrequencyMs) {
            return defaultCheckFrequencyMs;
        }

        return checkFrequencyMs / 2;
    }

    /**
     * The cta-off counterpart of the add path. It writes the row for a non-updated-system app and
     * then calls startAutoOptimize.
     */
    private static class SavePermissionsTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private String packageName;

        SavePermissionsTask(Context application, String addedPkgName) {
            context = application;
            packageName = addedPkgName;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Utils.Log.d(TAG, "SavePermissionsTask ==");
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = null;
            try {
                appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                Utils.Log.e(TAG, "got NameNotFoundException", e);
            }
            // A failed lookup leaves appInfo null and ends the task.
            if (appInfo == null) {
                return null;
            }

            // Updated system apps are skipped, as in the cta-on path.
            if (appInfo.isUpdatedSystemApp()) {
                return null;
            }

            PackageInfo appPkgInfo = null;
            try {
                appPkgInfo = pm.getPackageInfo(appInfo.packageName, PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
                // On failure appPkgInfo stays null. The loop below and startAutoOptimize still
                // receive it, and startAutoOptimize returns early on null.
                Utils.Log.e(TAG, "catch exception:" + e.toString());
            }
            ContentValues values = new ContentValues();
            values.put("uid", String.valueOf(appInfo.uid));
            values.put("package_name", appInfo.packageName);
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < ALL_PERMISSION_NUM; i++) {
                boolean isRequest = Utils.isPermissionRequested(context, i, appPkgInfo);
                if (isRequest) {
                    builder.append("1,");
                    // Unlike insertNewRecord, per-column values are written here whatever the
                    // target SDK: 1 at custom-group indices, 0 elsewhere.
                    if (Utils.isCustomPermissionGroupRelativeIndex(i)) {
                        values.put(AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS[i], Integer.valueOf(1));
                    } else {
                        values.put(AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS[i], Integer.valueOf(0));
                    }
                } else {
                    builder.append("0,");
                }
            }
            String permissionForUid = builder.toString().substring(0, builder.toString().length() - 1);
            values.put("access_permissions", permissionForUid);
            String[] selectionArgs = new String[] { appInfo.packageName, Integer.toString(appInfo.uid) };
            IPermissionDataProcessor processor = DataProcessorBuilder.build(context, "sqlite");
            processor.update(context, AppPermissionProviderInfo.ALL_PERMISSION_URI, values,
                    "package_name = ? AND uid = ?", selectionArgs);

            startAutoOptimize(context, appPkgInfo);
            return null;
        }
    }

    /**
     * Runs from initAAM. It rebuilds the list of default system SMS packages and their rows, and
     * on a FOTA start it prunes rows of system apps and of packages no longer installed.
     */
    private static class SaveConversationPermissionsTask extends AsyncTask<Void, Void, Void> {

        private Context mContext;

        SaveConversationPermissionsTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Cleared before the rebuild, so a listed package that is no longer an installed
            // system app drops out of the shared list.
            Utils.DEFAULT_SYSTEM_SMS_PACKAGE_ARRAY.clear();
            for (String packageName : mSystemSMSAppArray) {
                ApplicationInfo appInfo = null;
                try {
                    appInfo = mContext.getPackageManager().getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA);
                    // A non-system install under a listed name is skipped and does not enter the
                    // list.
                    if (!appInfo.isSystemApp()) {
                        Utils.Log.e(TAG, packageName + " is not system app");
                        continue;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Utils.Log.e(TAG, packageName + " not found");
                    continue;
                }

                Utils.Log.d(TAG, "add " + packageName + " to default sms package array");
                Utils.DEFAULT_SYSTEM_SMS_PACKAGE_ARRAY.add(packageName);
                ContentValues values = new ContentValues();
                values.put("uid", String.valueOf(appInfo.uid));
                values.put("package_name", appInfo.packageName);
                for (int i = 0; i < ALL_PERMISSION_NUM; i++) {
                    // Every column is set to 1 except the screen-capture column, which is set to
                    // 3. No access_permissions value is written.
                    if (i != PermissionData.PERMISSION_SCREEN_CAPTURE_INDEX) {
                        values.put(AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS[i],
                                Integer.valueOf(1));
                    } else {
                        values.put(AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS[i],
                                Integer.valueOf(3));
                    }
                }

                String[] selectionArgs = new String[] { appInfo.packageName, Integer.toString(appInfo.uid) };
                IPermissionDataProcessor processor = DataProcessorBuilder.build(mContext, "sqlite");
                processor.update(mContext, AppPermissionProviderInfo.ALL_PERMISSION_URI, values,
                        "package_name = ? AND uid = ?", selectionArgs);
            }

            SomcWallApp wallApp = (SomcWallApp) mContext.getApplicationContext();
            if (wallApp.isFota()) {
                IPermissionDataProcessor processor = DataProcessorBuilder.build(mContext, "sqlite");
                Cursor cursor = processor.query(mContext, AppPermissionProviderInfo.ALL_PERMISSION_URI,
                        null, null, null, null);
                if (cursor != null) {
                    try {
                        int count = cursor.getCount();
                        Utils.Log.d(TAG, "Count = " + count);
                        if (count > 0 && cursor.moveToFirst()) {
                            do {
                                String keyWord = cursor
                                        .getString(cursor.getColumnIndex("access_permissions"));
                                // continue inside do/while jumps to the moveToNext() condition, so
                                // rows holding the marker are skipped without ending the loop.
                                if ("__updated_mark__".equals(keyWord)) {
                                    Utils.Log.w(TAG, "System app is __updated_mark__ type.");
                                    continue;
                                }
                                String pkgName = cursor.getString(cursor.getColumnIndex("package_name"));
                                String uid = cursor.getString(cursor.getColumnIndex("uid"));
                                PackageManager pm = mContext.getPackageManager();
                                boolean isSystemApp;
                                try {
                                    ApplicationInfo appInfo = pm.getApplicationInfo(pkgName,
                                            PackageManager.GET_META_DATA);
                                    // Tests the FLAG_SYSTEM bit. Only system apps among the stored
                                    // rows are deleted in this pass.
                                    isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                                    if (isSystemApp) {
                                        String selection = "uid = ?";
                                        String[] selectionArgs = new String[] { uid };
                                        // The delete selects by uid alone, so every row sharing
                                        // that uid is removed, not only the one being read.
                                        processor.delete(
                                                mContext,
                                                AppPermissionProviderInfo.ALL_PERMISSION_URI,
                                                selection,
                                                selectionArgs);
                                        Utils.Log.d(TAG,
                                                "delete package:" + appInfo.packageName + ", isSystem: "
                                                        + isSystemApp);
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    // A stored package that is not on the device has all rows with
                                    // its uid deleted.
                                    Utils.Log.e(TAG, "package [" + pkgName + "] not found in devices.");
                                    String selection = "uid = ?";
                                    String[] selectionArgs = new String[] { uid };
                                    processor.delete(
                                            mContext,
                                            AppPermissionProviderInfo.ALL_PERMISSION_URI,
                                            selection,
                                            selectionArgs);
                                }
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }

            return null;
        }
    }

    /**
     * Removes all rows whose uid matches, on a background thread, after a package is fully
     * removed.
     */
    private static class DeletePermissionsTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private int uid;

        DeletePermissionsTask(Context application, int uid) {
            context = application;
            this.uid = uid;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String selection = "uid = ?";
            String[] selectionArgs = { Integer.toString(uid) };
            IPermissionDataProcessor processor = DataProcessorBuilder.build(context, "sqlite");
            processor.delete(context, AppPermissionProviderInfo.ALL_PERMISSION_URI,
                    selection, selectionArgs);
            return null;
        }
    }

    /**
     * Acts only when checkSignature passes. It marks the optimizer present, registers the screen
     * receiver on the application context, and then sends the "again" action to this app only.
     * Both the sender side and the receiver registration are tied to the same permission.
     */
    private void enablePowerOptimize(Context context, String addedPkgName) {
        if (Utils.checkSignature(context, addedPkgName)) {
            mIsPoInstalled = true;
            this.registerScreenReceiver(context.getApplicationContext());
            Intent intent = new Intent();
            intent.setAction(ScreenReceiver.ACTION_CALL_SCREEN_RECEIVER_AGAIN);
            intent.setPackage(context.getPackageName());
            context.sendBroadcastAsUser(intent, UserHandle.CURRENT,
                ScreenReceiver.PERMISSION_CALL_SCREEN_RECEIVER_AGAIN);
        }
    }

    /**
     * INIT_FLAG is set before any work, so an exception partway through still stops the setup from
     * running again in this process.
     */
    private void initAAM(final Context context, final boolean cta_is_on) {
        if (INIT_FLAG) {
            Utils.Log.d(TAG, "init already started.");
            return;
        }

        INIT_FLAG = true;

        // Started asynchronously. The steps below do not wait for the SMS rows.
        final SaveConversationPermissionsTask task = new SaveConversationPermissionsTask(context);
        task.execute();

        if (cta_is_on) {
            // GuardService is addressed by a component name built from this app's package, and is
            // started only while cta is on.
            String guardService = context.getPackageName() + ".service.GuardService";
            Utils.Log.d(TAG, "context.getPackageName()=" + context.getPackageName() + ", " + guardService);
            Intent guardIntent = new Intent();
            guardIntent.setComponent(new ComponentName(context.getPackageName(), guardService));
            context.startServiceAsUser(guardIntent, UserHandle.CURRENT);
        }

        final String CHECK_ONCE_FLAG = "battery_check_once_fota";
        // The preferences file and its key share a name. checkFlag is 0 until the flag below is
        // stored, which makes the white-list pass a one-time step for the life of the app's data.
        SharedPreferences sharedPref = context.getSharedPreferences("battery_check_once_fota", Context.MODE_PRIVATE);
        final int checkFlag = sharedPref.getInt(CHECK_ONCE_FLAG, 0);
        // The cast requires the application object to be SomcWallApp.
        SomcWallApp wallApp = (SomcWallApp) context.getApplicationContext();
        Utils.Log.d(TAG,
            "is wizard completed:" + Utils.isUserSetupComplete(context) + ",count=" + checkFlag + ", isFota="
                + wallApp.isFota());

        if (PowerDatabaseOperator.isAutoOptimizeProviderExist(context)) {
            Utils.Log.d(TAG, "provider exist!");
            // During setup the one-shot observer is registered. After setup, a FOTA start with no
            // switch row inserts the auto flag once; the switch row then exists, so later starts
            // take the "Not FOTA" branch.
            if (!Utils.isUserSetupComplete(context)) {
                Utils.Log.d(TAG, "Setup wizard!!!");
                // Each broadcast gets a new receiver object, so the instance field is normally
                // null here and a new observer is created.
                if (mObserver == null) {
                    createObserver(context);
                }
                PowerDatabaseOperator.registerObserver(context, mObserver);
            } else {
                boolean isSwitchStatusExist = PowerDatabaseOperator.isSwitchStatusInserted(context);
                if (wallApp.isFota() && !isSwitchStatusExist) {
                    Utils.Log.d(TAG, "FOTA upgrade,only execute one time.");
                    PowerDatabaseOperator.insertAutoFlagWhenFOTA(context);
                } else {
                    Utils.Log.d(TAG, "Not FOTA logic.");
                }
            }

            PowerDatabaseOperator.getInstance().registerAppListObserver(context);
            PowerDatabaseOperator.getInstance().initAppListCache(context);
            if (wallApp.isFota()) {
                // Refresh the PO white list after a FOTA upgrade
                PowerDatabaseOperator.getInstance().updatePOWhiteList(context);
            }
        }

        PackageManager pm = context.getPackageManager();
        // The installed-app list is fetched once and used both for the optimizer scan and for the
        // background white-list pass.
        final List<ApplicationInfo> appInfoList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : appInfoList) {
            // Stops at the first match. enablePowerOptimize still checks the signature.
            if (appInfo.packageName.equals("com.velnenor.smartoptimizer")) {
                enablePowerOptimize(context, appInfo.packageName);
                break;
            }
        }

        if (checkFlag == 0) {
            // The white-list check runs over every installed app on a plain thread. The flag is
            // stored right after the thread starts, not when it finishes, so an interrupted pass
            // is not repeated.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (ApplicationInfo appInfo : appInfoList) {
                        Utils.checkAndAddToBatteryWhiteListIfNeeded(appInfo.packageName);
                    }
                }
            }).start();
            sharedPref.edit().putInt(CHECK_ONCE_FLAG, 1).apply();
        }

        final String WECHAT = "com.tencent.mm";
        final String WECHAT_SERVICE = "com.tencent.mm.plugin.appbrand.jsapi.nfc.hce.HCEService";
        // startConnWeChat runs only when the named package declares the named service.
        if (Utils.isPkgHasService(context, WECHAT, WECHAT_SERVICE)) {
            startConnWeChat(context);
        } else {
            Utils.Log.d(TAG, "do not have " + WECHAT_SERVICE + " , Do nothing!");
        }
        // Both steps run once per process, at the first initAAM. startJob leaves an already
        // pending job alone.
        startJob(context);
        addPermissionForSafeCenter(context);
    }
}
