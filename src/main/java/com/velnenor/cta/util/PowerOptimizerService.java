/*
 * Keeps background apps from running by force-stopping packages whose stored optimizer status is
 * one of the two optimizing levels, and by restricting them through app-ops, app standby buckets,
 * the device-idle power-save whitelist, boot blacklisting and account sync. Alarm intents from the
 * screen receiver start a kill pass on a new thread and then broadcast a loop intent so another
 * pass gets scheduled, while an install intent restricts a list of packages at once. The inner
 * binder gives other apps calls for reading and setting a package's background status, listing and
 * stopping processes, and reading or changing location and camera permission groups; most of them
 * first check the caller's signature. A package that is active when it is restricted goes into the
 * shared static delay list instead, and the next normal kill pass applies its app-ops change once
 * the package is no longer running or has just been stopped.
 */
package com.velnenor.cta.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AppOpsManager;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryStats;
import android.os.Build;
import android.os.Debug;
import android.os.IBinder;
import android.os.IDeviceIdleController;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.ArrayMap;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.velnenor.cta.model.AppPermissionGroup;
import com.velnenor.cta.model.AppPermissions;
import com.velnenor.cta.model.Permission;
import com.velnenor.cta.provider.AppPermissionProviderInfo;
import com.velnenor.cta.provider.AppPermissionProviderInfo.PermissionData;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.cta.receiver.ScreenReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Started by alarm and install intents and bound for its binder. The data manager, app-ops
 * manager, account manager and device-idle proxy are each created on first use and then cached in
 * fields, so any entry point may be the first to touch them.
 */
public class PowerOptimizerService extends Service {
    private static final String TAG = PowerOptimizerService.class.getSimpleName();

    /**
     * Per-package status values read from the optimizer tables: both kill passes select rows whose
     * status is 1 or 2, and setBackgroundActivityStatus treats any value other than 1 or 2 as
     * turning restriction off.
     */
    private static final int PO_LEVEL_NO_OPTIMIZER = 0;
    private static final int PO_LEVEL_INTELLIGENT = 1;
    private static final int PO_LEVEL_ENHANCE = 2;
    private static final int VERSION_SUPPORT_MOBILE_DATA_CONTROL = 2;
    /**
     * Name passed to ServiceManager.getService to reach the device-idle controller.
     */
    private static final String DEVICE_IDLE_SERVICE = "deviceidle";
    /**
     * Returned by getAgentVersion, so a client can find out which calls this service supports.
     */
    private static final int VERSION_SUPPORT_AUDIO_VIDEO_CHANGED_ON_R = 4;

    /**
     * One binder for the service's lifetime, handed to every client by onBind.
     */
    private PowerOptimizerServiceBinder mServiceBinder = new PowerOptimizerServiceBinder();
    private AppOpsManager mAppOps;
    private AccountManager mAccountManager = null;

    private DataManager mDataManager;

    protected static UserManager mUm;
    /**
     * Looked up through ServiceManager on the first applyBatterySaveAndBucket call and reused
     * after that.
     */
    private IDeviceIdleController mDeviceIdleService;
    /**
     * Packages whose background restriction was put off because they were active at the time.
     * Binder threads add and remove entries while the kill-pass thread drains them, hence the
     * synchronized wrapper; being static, the list is shared by every instance in the process.
     */
    private static List<String> mDelayList = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Packages that get a milder restriction at the intelligent level: RUN_ANY_IN_BACKGROUND stays
     * allowed and only RUN_IN_BACKGROUND is ignored. At that level the enhanced kill pass also
     * skips them. Arrays.asList gives a fixed-size list, so it can be read but never grown.
     */
    private List<String> consumingWhiteList = Arrays.asList("com.iflytek.cmcc.prein",
            "com.iflytek.cmcc", "com.tencent.qqmusic", "com.sdu.didi.psnger",
            "com.ting.mp3.oemc.android", "fm.xiami.main", "com.kugou.android",
            "com.ximalaya.ting.android", "com.baidu.BaiduMap", "com.autonavi.minimap",
            "cn.kuwo.player", "com.hiresmusic", "com.netease.cloudmusic",
            "com.velnenor.xperiatransfermobile2", "com.sonyericsson.music",
            "com.tencent.wemeet.app");

    /**
     * Dispatches on the intent action; an action matching none of the three branches does nothing
     * beyond creating the data manager.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Created here as well as in onBind because either callback may run first, and
        // optimizerKillApps reads mDataManager.
        if (mDataManager == null) {
            mDataManager = new DataManager(this);
        }

        // A null intent has nothing to dispatch on, so the service does nothing and asks not to be
        // restarted.
        if (intent == null) {
            Utils.Log.e(TAG, "intent is null");
            return START_NOT_STICKY;
        }

        // Periodic kill pass at the normal level.
        if (ScreenReceiver.ACTION_ALARM.equals(intent.getAction())) {
            // Read on the calling thread before the worker starts and captured as a final, so the
            // worker only has to choose which table to query.
            final boolean isExist = PowerDatabaseOperator.isAutoOptimizeProviderExist(this);
            // The pass queries providers and calls ActivityManager many times, so it runs off the
            // main thread; nothing waits for it to finish.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    optimizerKillApps(isExist);
                }
            }).start();
            // Sent right after the worker starts, not after it ends, and only to this app's
            // package; the interval extra tells the screen receiver when to run the next normal
            // pass.
            Intent intentNext = new Intent();
            intentNext.setAction(ScreenReceiver.ACTION_LOOP_AUTO_POWER_OPTIMIZER);
            intentNext.setPackage("com.velnenor.cta");
            intentNext.putExtra(ScreenReceiver.INTERVAL_KILL_KEY,
                    ScreenReceiver.INTERVAL_KILL_TIME);
            sendBroadcastAsUser(intentNext, UserHandle.CURRENT,
                    ScreenReceiver.PERMISSION_LOOP_AUTO_POWER_OPTIMIZER);
        } else if ("com.velnenor.cta.AUTO_OPTIMIZE_INSTALLEDAPP"
                .equals(intent.getAction())) {
            // Each package named in the extra is restricted at once; a missing extra leaves the
            // command doing nothing.
            ArrayList<String> packageNameList = intent.getStringArrayListExtra("PACKAGE_NAME");
            if (packageNameList != null) {
                for (String packageName : packageNameList) {
                    int intValue;
                    try {
                        // Returns -1 for a package that is not installed, 0 otherwise, and that
                        // value is only logged here.
                        intValue = setBackgroundRestrictStatus(packageName);
                    } catch (RemoteException e) {
                        Utils.Log.e(TAG, "catch exception:" + e.toString());
                        // The first RemoteException ends the whole command, so packages after the
                        // failing one in the list are not restricted.
                        return START_NOT_STICKY;
                    }
                    Utils.Log.d(TAG, "packageName:" + packageName + " val: " + intValue);
                }
            }
        } else if (ScreenReceiver.ACTION_SCREENOFF_ENHANCE_ALARM.equals(intent.getAction())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    enhanceOptimizerKillApps();
                }
            }).start();
            Intent intentNext = new Intent();
            intentNext.setAction(ScreenReceiver.ACTION_LOOP_AUTO_POWER_OPTIMIZER);
            intentNext.setPackage("com.velnenor.cta");
            // This flag replaces the interval extra used by the normal branch, so the receiver can
            // tell which pass to schedule next.
            intentNext.putExtra(ScreenReceiver.ENHANCE_KILL_KEY, true);
            sendBroadcastAsUser(intentNext, UserHandle.CURRENT,
                    ScreenReceiver.PERMISSION_LOOP_AUTO_POWER_OPTIMIZER);
        }
        // Every path returns START_NOT_STICKY, so an alarm or install intent is never redelivered
        // if the process dies.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Utils.Log.d(TAG, "onBind");
        if (mDataManager == null) {
            mDataManager = new DataManager(this);
        }
        return mServiceBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Utils.Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Utils.Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onLowMemory() {
        Utils.Log.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        Utils.Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Stops every running package whose status is 1 or 2, except for three cases: whitelisted
     * packages stored at the intelligent level, packages with no running process, and the default
     * input method. Unlike optimizerKillApps it does not look at process importance or recent use,
     * so a visible app in the table is stopped as well.
     */
    private void enhanceOptimizerKillApps() {
        Utils.Log.d(TAG, "enhanceOptimizerKillApps()");
        ContentResolver resolver = getContentResolver();
        String[] selectionArgs = new String[]{String.valueOf(PO_LEVEL_INTELLIGENT),
                String.valueOf(PO_LEVEL_ENHANCE)};

        // Column 1 of each row is read as the package name below, so the table layout has to keep
        // the name in that position.
        Cursor cursor = resolver.query(PowerDatabaseOperator.URI_APP_LISTS_TABLE, null,
                "status = ? or status = ?", selectionArgs, null);

        // A null cursor means the provider could not be reached; there is nothing to close in that
        // case.
        if (cursor == null) {
            Utils.Log.w(TAG, "PO db error!");
            return;
        }
        Utils.Log.d(TAG, "cursor.totalCount = " + cursor.getCount());

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            try {
                List<RunningAppProcessInfo> aps = am.getRunningAppProcesses();
                // Collects every package of every running process whatever its importance, so here
                // "background" means only that the package is running.
                Set<String> backgroundList = new HashSet<String>();
                if (aps != null && aps.size() != 0) {
                    for (RunningAppProcessInfo api : aps) {
                        for (String str : api.pkgList) {
                            backgroundList.add(str);
                        }
                    }
                }
                while (cursor.moveToNext()) {
                    String pkgName = cursor.getString(1);
                    // getNameStatus reads the current stored status again instead of using the
                    // row's status column.
                    if (consumingWhiteList.contains(pkgName) &&
                            (PO_LEVEL_INTELLIGENT ==
                            PowerDatabaseOperator.getInstance().getNameStatus(pkgName))) {
                        continue;
                    }
                    if (!backgroundList.contains(pkgName)) {
                        continue;
                    }
                    // Stopping the default keyboard would leave the user without input, so it is
                    // always left alone.
                    if (Utils.isDefaultInputMethod(getApplicationContext(), pkgName)) {
                        Utils.Log.d(TAG, pkgName + " is default input method. do not optimizer");
                        continue;
                    }
                    forceStopPackageEx(am, pkgName);
                    Utils.Log.d(TAG, "enhanceOptimizerKillApps forceStopPackage " + pkgName);
                }
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
    }

    /**
     * Normal kill pass. It sorts running packages into visible and background ones, tracks
     * consuming apps by their most important process, drops anything visible, anything belonging
     * to this app or the optimizer, and anything used recently, then stops table entries that
     * remain. Active consuming apps that are stopped also get battery and bucket limits, and
     * finally the delayed app-ops changes are applied for packages that are not running.
     */
    private void optimizerKillApps(boolean isExist) {
        Utils.Log.d(TAG, "optimizerKillApps()");
        ContentResolver resolver = getContentResolver();
        String[] selectionArgs = new String[]{String.valueOf(PO_LEVEL_INTELLIGENT),
                String.valueOf(PO_LEVEL_ENHANCE)};
        // Fallback provider of the optimizer app, queried with the same selection when the
        // auto-optimize provider does not exist.
        final Uri PO_TABLE_URI =
                Uri.parse("content://com.velnenor.smartoptimizer.provider/profile");
        Cursor cursor;
        if (isExist) {
            cursor = resolver.query(PowerDatabaseOperator.URI_APP_LISTS_TABLE, null,
                    "status = ? or status = ?", selectionArgs, null);
        } else {
            Utils.Log.w(TAG, "Auto optimize db not exist, using old db.");
            cursor = resolver.query(PO_TABLE_URI, null,
                    "status = ? or status = ?", selectionArgs, null);
        }
        if (cursor == null) {
            Utils.Log.w(TAG, "PO db error!");
            return;
        }
        Utils.Log.d(TAG, "cursor.totalCount = " + cursor.getCount());

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Scratch value for comparing importances below; its initial value is never read.
        int importance = -1;
        if (am != null) {
            try {
                List<RunningAppProcessInfo> aps = am.getRunningAppProcesses();
                Set<String> backgroundList = new HashSet<String>();
                Set<String> topList = new HashSet<String>();
                // Consuming apps from the data manager; only packages in this list can enter
                // activeList.
                List<String> exceptList = mDataManager.getConsumingApps();
                HashMap<String, Integer> activeList = new HashMap<String, Integer>();
                // Maps each delayed package to whether it was seen running: false means it is not
                // running and can be restricted now, true means it should wait for a later pass.
                HashMap<String, Boolean> isDelayApp = new HashMap<String, Boolean>();
                // A binder call may add to or remove from the list meanwhile, so it is held here.
                synchronized (mDelayList) {
                    for (String pkg : mDelayList) {
                        isDelayApp.put(pkg, false);
                    }
                }
                // With a null or empty process list, every delayed package stays false and the
                // background and active sets stay empty, so no package is stopped and every
                // delayed package gets its restriction applied.
                if (aps != null && aps.size() != 0) {
                    for (RunningAppProcessInfo api : aps) {
                        for (String str : api.pkgList) {
                            if (isDelayApp.get(str) != null) {
                                isDelayApp.put(str, true);
                            }
                            // Lower importance numbers mean more important processes, so
                            // foreground and visible processes (importance up to
                            // IMPORTANCE_VISIBLE) put their packages in topList and all others go
                            // to backgroundList.
                            if (api.importance <= RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                                topList.add(str);
                            } else {
                                backgroundList.add(str);
                            }
                            if (exceptList.contains(str)) {
                                // A whitelisted consuming app is tracked only when it is stored at
                                // the enhanced level; otherwise continue skips it for this
                                // process.
                                if (consumingWhiteList.contains(str)) {
                                    if (PO_LEVEL_ENHANCE ==
                                            PowerDatabaseOperator.getInstance().getNameStatus(str)) {
                                        Utils.Log.d(TAG, "package:" + str + " PO is enhanced.");
                                    } else {
                                        continue;
                                    }
                                }
                                // Keeps the smallest importance seen over all processes of a
                                // package. For example, processes at 300 and then 125 leave 125
                                // stored, because 300 > 125 causes the replace.
                                if (!activeList.containsKey(str)) {
                                    activeList.put(str, api.importance);
                                } else {
                                    importance = activeList.get(str);
                                    if (importance > api.importance) {
                                        activeList.put(str, api.importance);
                                    }
                                }
                            }
                        }
                    }
                }
                // A package with even one visible process is dropped from the background set, even
                // if its other processes are in the background.
                backgroundList.removeAll(topList);

                filterPackageName(backgroundList);
                // After this only consuming apps whose best process runs at foreground-service
                // importance remain. Such a package is also in topList, because 125 is within
                // IMPORTANCE_VISIBLE, so activeList is the only way it can still be stopped.
                removeActiveApp(activeList);
                filterRecentPackages(backgroundList, activeList, am);
                while (cursor.moveToNext()) {
                    String pkgName = cursor.getString(1);
                    // Stopped if it is still in the background set or still an active consuming
                    // app after every filter. Marking it false also adds packages that were never
                    // delayed, so the loop below applies the app-ops restriction to every package
                    // stopped here.
                    if (backgroundList.contains(pkgName) || activeList.get(pkgName) != null) {
                        forceStopPackageEx(am, pkgName);
                        Utils.Log.d(TAG, "forceStopPackage " + pkgName);
                        isDelayApp.put(pkgName, false);
                    }
                    // Active consuming apps also lose their device-idle whitelisting and are moved
                    // down to the frequent bucket; a RemoteException there is logged and does not
                    // stop the pass.
                    if (activeList.get(pkgName) != null) {
                        try {
                            applyBatterySaveAndBucket(pkgName);
                        } catch (RemoteException e) {
                            Utils.Log.d(TAG, "applyBatterySaveAndBucket exception: " +
                                    e.getMessage());
                        }
                    }
                }
                // Applies the delayed restriction to every package marked false. A package is
                // removed from the shared list only when its uid was found; an uninstalled one
                // stays and is tried again on the next pass.
                for (String pkg : isDelayApp.keySet()) {
                    Boolean isApply = isDelayApp.get(pkg);
                    if (isApply != null && !isApply) {
                        if (applyDelayAction(pkg)) {
                            mDelayList.remove(pkg);
                        }
                    }
                }
                activeList.clear();
                isDelayApp.clear();
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
    }

    /**
     * Spares recently used packages by removing them from both sets: games used within the last 20
     * minutes (1,200,000 ms) and any other app used within the last 10 minutes (600,000 ms). It
     * looks at no more than 50 recent tasks, excluded ones included. Example: a game last active
     * 15 minutes ago gives 900,000 ms, which is under 1,200,000, so it is kept; a non-game with
     * the same time is over 600,000 and can still be stopped.
     */
    private void filterRecentPackages(Set<String> backgroundList,
            HashMap<String, Integer> activeList, ActivityManager am) {
        // With nothing left to spare, the recent-tasks query is skipped.
        if (backgroundList.size() == 0 && activeList.isEmpty()) {
            return;
        }
        List<ActivityManager.RecentTaskInfo> recentList = am.
                getRecentTasks(50, ActivityManager.RECENT_WITH_EXCLUDED);
        for (ActivityManager.RecentTaskInfo recentInfo : recentList) {
            // Tasks with no component in their base intent have no package to match and are
            // ignored.
            if (recentInfo.baseIntent.getComponent() != null) {
                String pkgName = recentInfo.baseIntent.getComponent().getPackageName();
                long lastActiveTime = recentInfo.lastActiveTime;
                // Age is computed against SystemClock.elapsedRealtime; a negative result cannot be
                // a real age, so that task is skipped rather than treated as just used.
                long lastUsedTime = SystemClock.elapsedRealtime() - lastActiveTime;
                if (lastUsedTime < 0) {
                    continue;
                }
                if (isGame(pkgName) && (lastUsedTime < 1200000L)) {
                    backgroundList.remove(pkgName);
                    activeList.remove(pkgName);
                    continue;
                }
                if (lastUsedTime < 600000L) {
                    backgroundList.remove(pkgName);
                    activeList.remove(pkgName);
                    continue;
                }
            }
        }
    }

    /**
     * A package counts as a game if either the older game flag or the game category is set; an
     * unknown package is logged and counts as not a game.
     */
    private boolean isGame(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            ApplicationInfo app = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if ((app.flags & ApplicationInfo.FLAG_IS_GAME) != 0) {
                return true;
            }
            if (app.category == ApplicationInfo.CATEGORY_GAME) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Utils.Log.e(TAG, "catch exception:" + e.toString());
        }

        return false;
    }

    /**
     * Removes this app's own package and the optimizer package, so the normal pass never stops
     * either of them. It uses the iterator's remove, because removing through the set while
     * iterating would throw ConcurrentModificationException.
     */
    private void filterPackageName(Set<String> backgroundList) {
        Iterator<String> iterator = backgroundList.iterator();
        while (iterator.hasNext()) {
            String pkgName = iterator.next();
            if (pkgName.equals(getPackageName()) ||
                    pkgName.equals("com.velnenor.smartoptimizer")) {
                iterator.remove();
            }
        }
    }

    /**
     * Keeps only entries whose best importance is exactly IMPORTANCE_FOREGROUND_SERVICE. For
     * example, importances 100, 125 and 300 leave just the package at 125; the others are dropped,
     * and null values are kept as they are.
     */
    private void removeActiveApp(HashMap<String, Integer> activeList) {
        Iterator<String> iterator = activeList.keySet().iterator();
        while (iterator.hasNext()) {
            String name = iterator.next();
            Integer level = activeList.get(name);
            if (level != null && level != RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE) {
                iterator.remove();
            }
        }
    }

    private static boolean isSharedGid(int gid) {
        return UserHandle.getAppIdFromSharedAppGid(gid) > 0;
    }

    /**
     * Takes the package off the device-idle power-save whitelist and, unless it is active right
     * now, moves it down to the frequent standby bucket. A RemoteException from the device-idle
     * service goes to the caller.
     */
    private void applyBatterySaveAndBucket(String pkgName) throws RemoteException {
        int uid = getAppUid(pkgName);
        // getAppUid returns 0 for a missing package, which does not match SYSTEM_UID, so an
        // unknown package still goes through the steps below.
        if (uid == Process.SYSTEM_UID) {
            // System package should not be set to device idle
            return;
        }

        if (mDeviceIdleService == null) {
            mDeviceIdleService = IDeviceIdleController.Stub.asInterface(
                        ServiceManager.getService(DEVICE_IDLE_SERVICE));
        }
        if (mDeviceIdleService.isPowerSaveWhitelistApp(pkgName)) {
            mDeviceIdleService.removePowerSaveWhitelistApp(pkgName);
        }

        final UsageStatsManager usageStatsManager = getSystemService(UsageStatsManager.class);
        if (usageStatsManager != null) {
            int standbyBucket = usageStatsManager.getAppStandbyBucket(pkgName);
            // Smaller bucket values mean more active buckets, so only packages in a more active
            // bucket than frequent, such as active or working set, are moved to frequent. Packages
            // already in frequent, rare or restricted are left where they are.
            if (standbyBucket < UsageStatsManager.STANDBY_BUCKET_FREQUENT
                    && !isActiveApp(pkgName)) {
                usageStatsManager.setAppStandbyBucket(pkgName,
                        UsageStatsManager.STANDBY_BUCKET_FREQUENT);
            }
        }
    }

    /**
     * True when any running process lists the package and runs at foreground-service importance or
     * better. This is the test that decides whether a restriction is applied now or put off
     * through the delay list.
     */
    private boolean isActiveApp(String pkgName) {
        boolean isActive = false;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        if (am != null) {
            List<RunningAppProcessInfo> aps = am.getRunningAppProcesses();
            if (aps != null && aps.size() != 0) {
                for (RunningAppProcessInfo api : aps) {
                    for (String str : api.pkgList) {
                        if (str.equals(pkgName) &&
                                api.importance <= RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE) {
                            isActive = true;
                            // Leaves only the inner loop; the outer loop keeps scanning, but
                            // isActive can no longer go back to false.
                            break;
                        }
                    }
                }
            }
        }

        return isActive;
    }

    /**
     * Returns 0 when the package is not installed, and callers read only a positive value as a
     * real uid.
     */
    private int getAppUid(String pkgName) {
        int uid = 0;
        PackageManager pm = getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(pkgName, 0);
            uid = info.applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.Log.e(TAG, pkgName + " does not exist!");
        }
        return uid;
    }

    /**
     * Applies the same app-ops rule as the inactive branch of setBackgroundRestrictStatus: for
     * whitelisted packages at the intelligent level it allows any background run but ignores plain
     * background run, and for all other packages it ignores any background run. Returns false
     * without changing anything when the uid cannot be found.
     */
    private boolean applyDelayAction(String pkgName) {
        if (mAppOps == null) {
            mAppOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        }
        int uid = getAppUid(pkgName);
        if (uid > 0) {
            if (consumingWhiteList.contains(pkgName) &&
                    (PO_LEVEL_INTELLIGENT ==
                    PowerDatabaseOperator.getInstance().getNameStatus(pkgName))) {
                mAppOps.setMode(AppOpsManager.OP_RUN_ANY_IN_BACKGROUND, uid, pkgName,
                        AppOpsManager.MODE_ALLOWED);
                mAppOps.setMode(AppOpsManager.OP_RUN_IN_BACKGROUND, uid, pkgName,
                        AppOpsManager.MODE_IGNORED);
            } else {
                mAppOps.setMode(AppOpsManager.OP_RUN_ANY_IN_BACKGROUND, uid, pkgName,
                        AppOpsManager.MODE_IGNORED);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * True adds the package to the data manager's blacklist and false removes it; mDataManager has
     * to be created before this is called.
     */
    private void applyBootBlackList(String pkgName, boolean action) {
        if (action) {
            mDataManager.addBlacklistApp(pkgName);
        } else {
            mDataManager.removeBlacklistApp(pkgName);
        }
    }

    /**
     * Restricts one package in a fixed order: battery and bucket limits first, then the boot
     * blacklist, then the app-ops change, applied now or put off through the delay list if the
     * package is active. Returns -1 for an unknown package and 0 otherwise, and a RemoteException
     * from the device-idle step stops it before the later steps run.
     */
    public int setBackgroundRestrictStatus(String pkgName) throws RemoteException {

        PackageManager pm = getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(pkgName, 0);
        } catch (NameNotFoundException e) {
            return -1;
        }

        int uid = info.applicationInfo.uid;

        if (mAppOps == null) {
            mAppOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        }

        applyBatterySaveAndBucket(pkgName);
        applyBootBlackList(pkgName, true);
        if (isActiveApp(pkgName)) {
            mDelayList.add(pkgName);
        } else {
            if (consumingWhiteList.contains(pkgName) &&
                    PO_LEVEL_INTELLIGENT== PowerDatabaseOperator.getInstance()
                            .getNameStatus(pkgName)) {
                mAppOps.setMode(AppOpsManager.OP_RUN_ANY_IN_BACKGROUND, uid, pkgName,
                        AppOpsManager.MODE_ALLOWED);
                mAppOps.setMode(AppOpsManager.OP_RUN_IN_BACKGROUND, uid, pkgName,
                        AppOpsManager.MODE_IGNORED);
            } else {
                mAppOps.setMode(AppOpsManager.OP_RUN_ANY_IN_BACKGROUND, uid, pkgName,
                        AppOpsManager.MODE_IGNORED);
            }
        }

        return 0;
    }

    /**
     * Stops the package once for each running process whose first pkgList entry is this package,
     * plus one extra time. With two such processes, n ends at 3 and forceStopPackage is called
     * three times. If processes are running but none matches, the loop still runs once and the
     * !isForced branch adds a second call. With a null or empty process list, only the single call
     * below happens.
     */
    private void forceStopPackageEx(ActivityManager am, String pkgName) {
        if (am == null) {
            return;
        }
        // The extra stop call is already counted in this starting value of 1.
        int n = 1;
        boolean isForced = false;
        List<RunningAppProcessInfo> aps = am.getRunningAppProcesses();

        if (aps != null && aps.size() != 0) {
            for (RunningAppProcessInfo api : aps) {
                if (api.pkgList != null && api.pkgList.length > 0) {
                    // Only the first package of each process is compared, so a process that hosts
                    // the package as a later entry does not add a stop call.
                    if (api.pkgList[0].equals(pkgName)) {
                        n++;
                        isForced = true;
                    }
                }
            }
            do {
                Utils.Log.e(TAG, "optimize package: " + pkgName + " count=" + n);
                am.forceStopPackage(pkgName);
            } while (--n > 0);
        }
        if (!isForced) {
            Utils.Log.e(TAG, "optimize package: " + pkgName + " once");
            am.forceStopPackage(pkgName);
        }
    }

    /**
     * Turns sync for the package's account on or off. The account is the first one whose type
     * starts with the package name, and the authorities are those of every sync adapter the
     * package declares. Only when both exist is each authority set to syncable 1 or 0 with
     * automatic sync to match. For example, one matching account and two authorities give two
     * setIsSyncable and two setSyncAutomatically calls; adapters with no matching account only log
     * "no account".
     */
    public void setSyncAccount(String packageName, boolean isSync) {

        if (mAccountManager == null) {
            mAccountManager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
        }
        if (mAccountManager != null) {
            boolean found = false;
            Account[] accounts = null;
            Account account = null;
            List<String> authorities = new ArrayList<String>();

            accounts = mAccountManager.getAccounts();
            for (int i = 0; i < accounts.length; i++) {
                // A prefix match, so the first account returned whose type begins with the package
                // name is used, even if others also match.
                if (accounts[i].type.startsWith(packageName)) {
                    found = true;
                    account = accounts[i];
                    break;
                }
            }

            SyncAdapterType[] types = ContentResolver.getSyncAdapterTypes();
            for (int i = 0; i < types.length; i++) {
                if (packageName.equals(types[i].getPackageName())) {
                    found = true;
                    authorities.add(types[i].authority);
                }
            }

            if (found && (authorities.isEmpty() == false) && account != null) {

                Iterator<String> iterator = authorities.iterator();
                while (iterator.hasNext()) {
                    String authority = iterator.next();
                    Utils.Log.d(TAG, "set account=" + account.name
                            + " authority="
                            + authority + " isSync:" + isSync);
                    ContentResolver.setIsSyncable(account, authority, isSync ? 1 : 0);
                    ContentResolver.setSyncAutomatically(account, authority, isSync);
                }
            } else {
                Utils.Log.d(TAG, "no account for " + packageName);
            }
        }
    }

    private static boolean isSystemUid(int uid) {
        return uid >= Process.SYSTEM_UID &&
                uid < Process.FIRST_APPLICATION_UID;
    }
    /**
     * Binder handed to clients. Most calls check the caller's signature first and return null or
     * -1 when it fails; isApp64Bit, getPOPackageListPermission and getAgentVersion do no such
     * check, and killSelectedRuntimeApps checks only after its null test.
     */
    public class PowerOptimizerServiceBinder extends IPowerOptimizerInterface.Stub {
        @Override
        public List<PackageInfo> getInstalledPackages(int flag) {
            if (!Utils.checkSignature(PowerOptimizerService.this, getCallingUid())) {
                return null;
            }
            PackageManager pm = PowerOptimizerService.this.getPackageManager();
            return pm.getInstalledPackages(flag);
        }

        /**
         * Returns 1 for a deferred package; otherwise it returns the app-ops mode that applies to
         * the package. Whitelisted packages at the intelligent level are judged by
         * RUN_IN_BACKGROUND, all others by RUN_ANY_IN_BACKGROUND. Since MODE_IGNORED is 1 and
         * MODE_ALLOWED is 0, a deferred package reads the same as one already restricted.
         */
        @Override
        public int getBackgroundActivityStatus(String packageName, int uid)
                throws RemoteException {

            if (!Utils.checkSignature(PowerOptimizerService.this, getCallingUid())) {
                return -1;
            }

            int appUid = uid;
            // A uid of 0 tells the call to look up the installed uid, and an unknown package then
            // returns -1.
            if (appUid == 0) {
                PackageManager pm = PowerOptimizerService.this.getPackageManager();
                PackageInfo info;
                try {
                    info = pm.getPackageInfo(packageName, 0);
                    appUid = info.applicationInfo.uid;
                } catch (NameNotFoundException e) {
                    return -1;
                }
            }
            if (mAppOps == null) {
                mAppOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            }
            if (mDelayList.contains(packageName)) {
                return 1;
            } else {
                if (consumingWhiteList.contains(packageName)
                        && PO_LEVEL_INTELLIGENT == PowerDatabaseOperator
                        .getInstance().getNameStatus(packageName)) {
                    return mAppOps.checkOp(AppOpsManager.OP_RUN_IN_BACKGROUND, appUid,
                            packageName);
                }
                return mAppOps.checkOp(AppOpsManager.OP_RUN_ANY_IN_BACKGROUND, appUid,
                        packageName);
            }
        }

        /**
         * Sets a package to enhanced (2), intelligent (1) or unrestricted (any other value) and
         * always returns 0 once the package is found. Both restricted levels apply battery and
         * bucket limits and the boot blacklist and put the app-ops change off while the package is
         * active. The enhanced level also turns off account sync, which the other two levels turn
         * back on.
         */
        @Override
        public int setBackgroundActivityStatus(String packageName, int uid, int value,
                boolean isRemoveReceiver) throws RemoteException {

            if (!Utils.checkSignature(PowerOptimizerService.this, getCallingUid())) {
                return -1;
            }

            Utils.Log.d(TAG, "setBackgroundActivityStatus(" + packageName + ", Uid=" + uid
                    + ", status=" + value + ", recover=" + isRemoveReceiver
                    + ")");

            PackageManager pm = PowerOptimizerService.this.getPackageManager();
            PackageInfo info;
            try {
                // The receivers, disabled ones included, are listed only when asked for.
                info = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS
                        | PackageManager.MATCH_DISABLED_COMPONENTS);
            } catch (NameNotFoundException e) {
                return -1;
            }

            int appUid = uid;
            if (appUid == 0) {
                appUid = info.applicationInfo.uid;
            }

            // Re-enables every receiver the package declares with DONT_KILL_APP, so the app's
            // running processes are not killed by the change.
            if (isRemoveReceiver) {
                ActivityInfo[] activityInfos = info.receivers;
                if (activityInfos != null) {
                    for (int i = 0; i < activityInfos.length; i++) {
                        pm.setComponentEnabledSetting(
                                new ComponentName(activityInfos[i].packageName,
                                        activityInfos[i].name),
                                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                        PackageManager.DONT_KILL_APP);
                    }
                }
            }

            if (mAppOps == null) {
                mAppOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            }

            if (value == PO_LEVEL_ENHANCE) {
                applyBatterySaveAndBucket(packageName);
                applyBootBlackList(packageName, true);
                if (isActiveApp(packageName)) {
                    mDelayList.add(packageName);
                } else {
                    mAppOps.setMode(AppOpsManager.OP_RUN_ANY_IN_BACKGROUND, appUid, packageName,
                            AppOpsManager.MODE_IGNORED);
                }
                setSyncAccount(packageName, false);
            } else if (value == PO_LEVEL_INTELLIGENT) {
                applyBatterySaveAndBucket(packageName);
                applyBootBlackList(packageName, true);
                if (isActiveApp(packageName)) {
                    mDelayList.add(packageName);
                } else if (consumingWhiteList.contains(packageName)) {
                    mAppOps.setMode(AppOpsManager.OP_RUN_ANY_IN_BACKGROUND, appUid, packageName,
                            AppOpsManager.MODE_ALLOWED);
                    mAppOps.setMode(AppOpsManager.OP_RUN_IN_BACKGROUND, appUid, packageName,
                            AppOpsManager.MODE_IGNORED);
                } else {
                    mAppOps.setMode(AppOpsManager.OP_RUN_ANY_IN_BACKGROUND, appUid, packageName,
                            AppOpsManager.MODE_IGNORED);
                }
                setSyncAccount(packageName, true);
            } else {
                // Undoing a restriction also cancels any restriction still waiting in the delay
                // list, so a later kill pass will not apply it. Whitelisted packages get both
                // background ops allowed, and all others only RUN_ANY_IN_BACKGROUND.
                applyBootBlackList(packageName, false);
                if (mDelayList.contains(packageName)) {
                    mDelayList.remove(packageName);
                }
                if (consumingWhiteList.contains(packageName)) {
                    mAppOps.setMode(AppOpsManager.OP_RUN_IN_BACKGROUND, appUid, packageName,
                            AppOpsManager.MODE_ALLOWED);
                    mAppOps.setMode(AppOpsManager.OP_RUN_ANY_IN_BACKGROUND, appUid, packageName,
                            AppOpsManager.MODE_ALLOWED);
                } else {
                    mAppOps.setMode(AppOpsManager.OP_RUN_ANY_IN_BACKGROUND, appUid, packageName,
                            AppOpsManager.MODE_ALLOWED);
                }
                setSyncAccount(packageName, true);
            }
            return 0;
        }

        /**
         * Returns the running processes minus those whose first package is in either of the two
         * Utils lists, removed through the iterator on the returned list.
         */
        @Override
        public List<RunningAppProcessInfo> getRuntimeAppProcesses() throws RemoteException {
            Utils.Log.d(TAG, "getRuntimeAppProcesses");

            if (!Utils.checkSignature(PowerOptimizerService.this, getCallingUid())) {
                return null;
            }

            ActivityManager am = (ActivityManager) PowerOptimizerService.this
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return null;
            }
            List<RunningAppProcessInfo> aps = am.getRunningAppProcesses();
            Iterator<RunningAppProcessInfo> iterator = aps.iterator();
            while (iterator.hasNext()) {
                RunningAppProcessInfo api = iterator.next();
                if (Utils.appListWithoutPO.contains(api.pkgList[0]) ||
                    Utils.batteryWhiteList.contains(api.pkgList[0])) {
                    iterator.remove();
                }
            }
            return aps;
        }

        @Override
        public int killSelectedRuntimeApps(String packageList[]) throws RemoteException {

            // A null array returns 0 before the signature check, so any caller can get this
            // result.
            if (packageList == null) {
                Utils.Log.w(TAG, "Kill packageList[] is null!");
                return 0;
            }

            if (!Utils.checkSignature(PowerOptimizerService.this, getCallingUid())) {
                return -1;
            }

            ActivityManager am = (ActivityManager) PowerOptimizerService.this
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return -1;
            }
            // Each package goes through forceStopPackageEx, so it may be stopped more than once,
            // according to how many processes it leads.
            for (String pkgName : packageList) {
                Utils.Log.d(TAG, "kill packageName = " + pkgName);
                forceStopPackageEx(am, pkgName);
            }
            return 0;
        }

        /**
         * Returns null whether or not the caller passes the check.
         */
        @Override
        public List<BatteryParcelable> getUsageList() throws RemoteException {

            if (!Utils.checkSignature(PowerOptimizerService.this, getCallingUid())) {
                return null;
            }

            return null;
        }

        @Override
        public double getTotalPower() throws RemoteException {
            if (!Utils.checkSignature(PowerOptimizerService.this, getCallingUid())) {
                return -1;
            }

            return 0.0;
        }

        /**
         * Returns -1 when the caller fails the check; otherwise it builds one uid-stats object per
         * list entry and returns 0.
         */
        @Override
        public double removeHiddenBatterySippers(List<BatteryParcelable> list)
                    throws RemoteException {

            if (!Utils.checkSignature(PowerOptimizerService.this, getCallingUid())) {
                return -1;
            }

            for (int i = 0; i < list.size(); i++) {
                final BatteryParcelable parcelable = list.get(i);
                // Placeholder uid stats carrying only the uid of each entry
                new BatteryStats.Uid() {
                    // Copied from the effectively final local when each object is built; getUid is
                    // the only method here that returns data from the entry.
                    private int mUid = parcelable.uid;

                    @Override
                    public int getUid() {
                        return mUid;
                    }

                    @Override
                    public BatteryStats.Timer getAggregatedPartialWakelockTimer() {
                        return null;
                    }

                    @Override
                    public BatteryStats.Timer getAudioTurnedOnTimer() {
                        return null;
                    }

                    @Override
                    public BatteryStats.ControllerActivityCounter getBluetoothControllerActivity() {
                        return null;
                    }

                    // These energy-consumption methods carry no @Override, so the class compiles
                    // whether or not the BatteryStats.Uid it extends declares them.
                    public long getBluetoothEnergyConsumptionUC() {
                        return 0L;
                    }

                    public long getBluetoothEnergyConsumptionUC(int processState) {
                        return 0L;
                    }

                    @Override
                    public BatteryStats.Timer getBluetoothScanBackgroundTimer() {
                        return null;
                    }

                    @Override
                    public BatteryStats.Counter getBluetoothScanResultBgCounter() {
                        return null;
                    }

                    @Override
                    public BatteryStats.Counter getBluetoothScanResultCounter() {
                        return null;
                    }

                    @Override
                    public BatteryStats.Timer getBluetoothScanTimer() {
                        return null;
                    }

                    @Override
                    public BatteryStats.Timer getBluetoothUnoptimizedScanBackgroundTimer() {
                        return null;
                    }

                    @Override
                    public BatteryStats.Timer getBluetoothUnoptimizedScanTimer() {
                        return null;
                    }

                    public long getCameraEnergyConsumptionUC() {
                        return 0L;
                    }

                    @Override
                    public BatteryStats.Timer getCameraTurnedOnTimer() {
                        return null;
                    }

                    @Override
                    public long getCpuActiveTime() {
                        return 0L;
                    }

                    @Override
                    public long getCpuActiveTime(int cluster) {
                        return 0L;
                    }

                    // Array getters return an empty array rather than null, except the custom
                    // energy-consumer one, which returns null.
                    @Override
                    public long[] getCpuClusterTimes() {
                        return new long[0];
                    }

                    @Override
                    public boolean getCpuFreqTimes(long[] timesInFreqMs, int procState) {
                        return false;
                    }

                    @Override
                    public long[] getCpuFreqTimes(int which) {
                        return new long[0];
                    }

                    public long getCpuEnergyConsumptionUC() {
                        return 0L;
                    }

                    public long getCpuEnergyConsumptionUC(int processState) {
                        return 0L;
                    }

                    public long[] getCustomEnergyConsumerBatteryConsumptionUC() {
                        return null;
                    }

                    // Note and line-builder methods do nothing, so any StringBuilder passed in
                    // stays unchanged.
                    @Override
                    public void getDeferredJobsCheckinLineLocked(StringBuilder sb, int which) {}

                    @Override
                    public void getDeferredJobsLineLocked(StringBuilder sb, int which) {}

                    @Override
                    public BatteryStats.Timer getFlashlightTurnedOnTimer() {
                        return null;
                    }

                    @Override
                    public BatteryStats.Timer getForegroundActivityTimer() {
                        return null;
                    }

                    @Override
                    public BatteryStats.Timer getForegroundServiceTimer() {
                        return null;
                    }

                    @Override
                    public long getFullWifiLockTime(long elapsedRealtimeUs, int which) {
                        return 0L;
                    }

                    public long getGnssEnergyConsumptionUC() {
                        return 0L;
                    }

                    @Override
                    public ArrayMap<String, SparseIntArray> getJobCompletionStats() {
                        return null;
                    }

                    @Override
                    public ArrayMap<String, ? extends BatteryStats.Timer> getJobStats() {
                        return null;
                    }

                    @Override
                    public int getMobileRadioActiveCount(int which) {
                        return 0;
                    }

                    @Override
                    public long getMobileRadioActiveTime(int which) {
                        return 0L;
                    }

                    @Override
                    public long getMobileRadioActiveTimeInProcessState(int procState) {
                        return 0L;
                    }

                    @Override
                    public long getMobileRadioApWakeupCount(int which) {
                        return 0L;
                    }

                    public long getMobileRadioEnergyConsumptionUC() {
                        return 0L;
                    }

                    public long getMobileRadioEnergyConsumptionUC(int processState) {
                        return 0L;
                    }

                    @Override
                    public BatteryStats.ControllerActivityCounter getModemControllerActivity() {
                        return null;
                    }

                    @Override
                    public BatteryStats.Timer getMulticastWakelockStats() {
                        return null;
                    }

                    @Override
                    public long getNetworkActivityBytes(int type, int which) {
                        return 0L;
                    }

                    @Override
                    public long getNetworkActivityPackets(int type, int which) {
                        return 0L;
                    }

                    @Override
                    public ArrayMap<String, ? extends BatteryStats.Uid.Pkg> getPackageStats() {
                        return null;
                    }

                    @Override
                    public SparseArray<? extends BatteryStats.Uid.Pid> getPidStats() {
                        return null;
                    }

                    // Every time, count and byte getter in this object returns 0 and every Timer
                    // or Counter getter returns null.
                    @Override
                    public long getProcessStateTime(int state, long elapsedRealtimeUs, int which) {
                        return 0L;
                    }

                    @Override
                    public BatteryStats.Timer getProcessStateTimer(int state) {
                        return null;
                    }

                    @Override
                    public ArrayMap<String, ? extends BatteryStats.Uid.Proc> getProcessStats() {
                        return null;
                    }

                    @Override
                    public double getProportionalSystemServiceUsage() {
                        return 0.0;
                    }

                    @Override
                    public boolean getScreenOffCpuFreqTimes(long[] timesInFreqMs, int procState) {
                        return false;
                    }

                    @Override
                    public long[] getScreenOffCpuFreqTimes(int which) {
                        return new long[0];
                    }

                    public long getScreenOnEnergyConsumptionUC() {
                        return 0L;
                    }

                    @Override
                    public SparseArray<? extends BatteryStats.Uid.Sensor> getSensorStats() {
                        return null;
                    }

                    @Override
                    public ArrayMap<String, ? extends BatteryStats.Timer> getSyncStats() {
                        return null;
                    }

                    @Override
                    public long getSystemCpuTimeUs(int which) {
                        return 0L;
                    }

                    @Override
                    public long getTimeAtCpuSpeed(int cluster, int step, int which) {
                        return 0L;
                    }

                    @Override
                    public int getUserActivityCount(int type, int which) {
                        return 0;
                    }

                    @Override
                    public long getUserCpuTimeUs(int which) {
                        return 0L;
                    }

                    @Override
                    public BatteryStats.Timer getVibratorOnTimer() {
                        return null;
                    }

                    @Override
                    public BatteryStats.Timer getVideoTurnedOnTimer() {
                        return null;
                    }

                    @Override
                    public ArrayMap<String, ? extends BatteryStats.Uid.Wakelock> getWakelockStats() {
                        return null;
                    }

                    @Override
                    public int getWifiBatchedScanCount(int csphBin, int which) {
                        return 0;
                    }

                    @Override
                    public long getWifiBatchedScanTime(int csphBin, long elapsedRealtimeUs, int which) {
                        return 0L;
                    }

                    @Override
                    public BatteryStats.ControllerActivityCounter getWifiControllerActivity() {
                        return null;
                    }

                    public long getWifiEnergyConsumptionUC() {
                        return 0L;
                    }

                    public long getWifiEnergyConsumptionUC(int processState) {
                        return 0L;
                    }

                    @Override
                    public long getWifiMulticastTime(long elapsedRealtimeUs, int which) {
                        return 0L;
                    }

                    @Override
                    public long getWifiRadioApWakeupCount(int which) {
                        return 0L;
                    }

                    @Override
                    public long getWifiRunningTime(long elapsedRealtimeUs, int which) {
                        return 0L;
                    }

                    @Override
                    public long getWifiScanActualTime(long elapsedRealtimeUs) {
                        return 0L;
                    }

                    @Override
                    public int getWifiScanBackgroundCount(int which) {
                        return 0;
                    }

                    @Override
                    public long getWifiScanBackgroundTime(long elapsedRealtimeUs) {
                        return 0L;
                    }

                    @Override
                    public BatteryStats.Timer getWifiScanBackgroundTimer() {
                        return null;
                    }

                    @Override
                    public int getWifiScanCount(int which) {
                        return 0;
                    }

                    @Override
                    public long getWifiScanTime(long elapsedRealtimeUs, int which) {
                        return 0L;
                    }

                    @Override
                    public BatteryStats.Timer getWifiScanTimer() {
                        return null;
                    }

                    @Override
                    public boolean hasNetworkActivity() {
                        return false;
                    }

                    @Override
                    public boolean hasUserActivity() {
                        return false;
                    }

                    @Override
                    public void noteActivityPausedLocked(long elapsedRealtimeMs) {}

                    @Override
                    public void noteActivityResumedLocked(long elapsedRealtimeMs) {}

                    @Override
                    public void noteFullWifiLockAcquiredLocked(long elapsedRealtimeMs) {}

                    @Override
                    public void noteFullWifiLockReleasedLocked(long elapsedRealtimeMs) {}

                    @Override
                    public void noteUserActivityLocked(int type) {}

                    @Override
                    public void noteWifiBatchedScanStartedLocked(int csph, long elapsedRealtimeMs) {}

                    @Override
                    public void noteWifiBatchedScanStoppedLocked(long elapsedRealtimeMs) {}

                    @Override
                    public void noteWifiMulticastDisabledLocked(long elapsedRealtimeMs) {}

                    @Override
                    public void noteWifiMulticastEnabledLocked(long elapsedRealtimeMs) {}

                    @Override
                    public void noteWifiRunningLocked(long elapsedRealtimeMs) {}

                    @Override
                    public void noteWifiScanStartedLocked(long elapsedRealtimeMs) {}

                    @Override
                    public void noteWifiScanStoppedLocked(long elapsedRealtimeMs) {}

                    @Override
                    public void noteWifiStoppedLocked(long elapsedRealtimeMs) {}
                };
            }

            return 0;
        }

        /**
         * Lists the package's permission groups as parcelable entries for the caller, or null if
         * the package is not installed or the caller fails the check.
         */
        @Override
        public List<AppPermissionGroupPO> getPermissionList(String packageName)
                throws RemoteException {
            if (!Utils.checkSignature(PowerOptimizerService.this, getCallingUid())) {
                return null;
            }
            PackageInfo info = null;

            try {
                info = PowerOptimizerService.this.getPackageManager().getPackageInfo(packageName,
                        PackageManager.GET_PERMISSIONS);
            } catch (NameNotFoundException e) {
                // Do not need to do anything
            }

            if (info == null) {
                return null;
            }

            AppPermissions appPermissions = new AppPermissions(PowerOptimizerService.this, info,
                    null, null);
            List<AppPermissionGroupPO> permissionGroups = new ArrayList<AppPermissionGroupPO>();

            for (AppPermissionGroup group : appPermissions.getPermissionGroups()) {
                // On Q and later, a location group whose first permission is
                // ACCESS_BACKGROUND_LOCATION is left out of the list. An empty location group
                // throws IndexOutOfBoundsException, which is logged, and the group is still
                // listed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                     && group.getName().equals(Manifest.permission_group.LOCATION)){
                    try {
                        List<Permission> permissions = group.getPermissions();
                        String permissionName = permissions.get(0).getName();
                        if (permissionName.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)){
                            continue;
                        }
                    } catch (IndexOutOfBoundsException ie) {
                        Utils.Log.e(TAG,"packageName ="
                                + packageName + ", e:" + ie);
                    }
                }
                AppPermissionGroupPO permissionGroupElement =
                                new AppPermissionGroupPO(
                                        group.getName(),
                                        group.getDeclaringPackage(),
                                        group.getLabel(),
                                        group.getDescription(),
                                        group.getDescriptionDetail(),
                                        group.getIconResId(),
                                        group.areRuntimePermissionsGranted(false));
                permissionGroups.add(permissionGroupElement);
            }
            return permissionGroups;
        }

        /**
         * Grants or revokes one named permission group and records the new state through the
         * permission data helper. Only the location and camera groups are changed; another group
         * that matches the name returns 0 with nothing changed, and a name that matches no group
         * returns -1.
         */
        @Override
        public int setPermission(String packageName, String groupName, boolean isGranted)
                throws RemoteException {

            if (!Utils.checkSignature(PowerOptimizerService.this, getCallingUid())) {
                return -1;
            }

            PackageInfo packageInfo = null;
            PackageManager pm = PowerOptimizerService.this.getPackageManager();

            try {
                packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            } catch (NameNotFoundException e) {
                return -1;
            }
            AppPermissions appPermissions = new AppPermissions(PowerOptimizerService.this,
                                packageInfo, null, null);

            for (AppPermissionGroup groupElement : appPermissions.getPermissionGroups()) {
                if (groupElement.getName().equals(groupName)) {
                    int uid;
                    try {
                        // The uid is looked up only once a group has matched, and it is the key
                        // the helper stores the permission state under.
                        uid = pm.getPackageUid(packageName, 0);
                    } catch (NameNotFoundException e) {
                        return -1;
                    }

                    PermissionDataHelper helper = new PermissionDataHelper(
                            PowerOptimizerService.this, "sqlite");

                    if (groupElement.getName().equals(Manifest.permission_group.LOCATION)) {
                        if (isGranted) {
                            groupElement.grantRuntimePermissions(true, false);
                            // On Q and later, the location group's background permissions are
                            // granted or revoked together with the foreground ones.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && groupElement.getBackgroundPermissions() != null){
                                groupElement.getBackgroundPermissions().grantRuntimePermissions(true, false);
                            }
                        } else {
                            groupElement.revokeRuntimePermissions(false);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && groupElement.getBackgroundPermissions() != null){
                                groupElement.getBackgroundPermissions().revokeRuntimePermissions(false);
                            }
                        }
                        // The stored value is 1 for granted and 0 for revoked, at the location
                        // index of the permission columns.
                        helper.setPermission(uid, packageName,
                                PermissionData.PERMISSION_LOCATION_INDEX, isGranted ? 1 : 0, true);
                    } else if (groupElement.getName()
                            .equals(Manifest.permission_group.CAMERA)) {
                        if (isGranted) {
                            groupElement.grantRuntimePermissions(true, false);
                        } else {
                            groupElement.revokeRuntimePermissions(false);
                        }
                        helper.setPermission(uid, packageName,
                                PermissionData.PERMISSION_CAMERA_INDEX, isGranted ? 1 : 0, true);
                    }
                    return 0;
                }
            }
            return -1;
        }

        @Override
        public int getDischargeAmount() throws RemoteException {
            if (!Utils.checkSignature(PowerOptimizerService.this, getCallingUid())) {
                return -1;
            }
            return -1;
        }

        /**
         * Returns total PSS for each pid in the order given, in kilobytes as Debug.MemoryInfo
         * reports them, so pss[i] belongs to pids[i].
         */
        @Override
        public long[] getProcessPss(int[] pids) throws RemoteException {
            if (!Utils.checkSignature(PowerOptimizerService.this, getCallingUid())) {
                return null;
            }

            ActivityManager am = (ActivityManager) PowerOptimizerService.this
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return null;
            }
            Debug.MemoryInfo[] memInfos = am.getProcessMemoryInfo(pids);
            long[] pss = new long[memInfos.length];
            for (int i = 0; i < memInfos.length; i++) {
                pss[i] = memInfos[i].getTotalPss();
            }
            return pss;
        }

        /**
         * True when the primary ABI is arm64-v8a or is null, and false for any other ABI or an
         * unknown package. Any caller may ask, since there is no signature check.
         */
        @Override
        public boolean isApp64Bit(String packageName) {
            PackageManager pm = PowerOptimizerService.this.getPackageManager();

            boolean is64Bit = false;
            try {
                ApplicationInfo info = pm.getApplicationInfo(packageName,
                        (PackageManager.GET_META_DATA));
                if (info.primaryCpuAbi == null || "arm64-v8a".equals(info.primaryCpuAbi)) {
                    is64Bit = true;
                }
            } catch (NameNotFoundException e) {
                Utils.Log.e(TAG, packageName + " does not exist!");
            }

            return is64Bit;
        }

        /**
         * Reads the stored query-all-packages permission value for the optimizer package from the
         * permission provider. Returns -1 when there is no row, the cursor is null or any
         * exception occurs.
         */
        @Override
        public int getPOPackageListPermission() {
            int result = -1;
            Cursor cursor = null;
            try {
                cursor = getApplicationContext().getContentResolver().query(
                        AppPermissionProviderInfo.ALL_PERMISSION_URI, null,
                        "package_name = ?",
                        new String[] { "com.velnenor.smartoptimizer" },
                        null);

                if (cursor != null) {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        result = cursor.getInt(cursor
                                .getColumnIndex(PermissionData.PERMISSION_COLUMNS[
                                        PermissionData.PERMISSION_QUERY_ALL_PACKAGES_INDEX]));
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                Utils.Log.e(TAG, "get Exception:" + e.toString());
            }

            return result;
        }
        @Override
        public int getAgentVersion() throws RemoteException {
            return VERSION_SUPPORT_AUDIO_VIDEO_CHANGED_ON_R;
        }
    }
}
