/*
 * Answers two questions for the power optimizer service. The first is which installed packages
 * request FOREGROUND_SERVICE, read fresh from the package manager on every call. The second is
 * which packages are on the boot blacklist, a string set kept in the boot_blacklist shared
 * preferences file. The blacklist changes by read, copy, modify and write, and both methods that
 * change it are synchronized on the instance.
 */
package com.velnenor.cta.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Data the power optimizer keeps for PowerOptimizerService: the consuming apps and the boot
 * blacklist.
 */
public class DataManager {
    private static final String TAG = DataManager.class.getSimpleName();

    private static final String BOOT_BLACKLIST_PREFS = "boot_blacklist";
    private static final String BOOT_BLACKLIST_KEY = "packages";

    private Context mContext;

    public DataManager(Context context) {
        mContext = context;
    }

    /**
     * The consuming apps are the installed packages that can keep running, and using power, in a
     * foreground service: those that request FOREGROUND_SERVICE. Never null.
     */
    public List<String> getConsumingApps() {
        List<String> consumingApps = new ArrayList<String>();
        List<PackageInfo> packages = mContext.getPackageManager()
                .getInstalledPackages(PackageManager.GET_PERMISSIONS);
        for (PackageInfo info : packages) {
            // A package that requests no permissions has a null array and is skipped.
            if (info.requestedPermissions != null && Arrays.asList(info.requestedPermissions)
                    .contains(Manifest.permission.FOREGROUND_SERVICE)) {
                consumingApps.add(info.packageName);
            }
        }
        return consumingApps;
    }

    /**
     * Adds the package to the boot blacklist, kept in shared preferences. Binder threads call this
     * too, hence synchronized.
     */
    public synchronized void addBlacklistApp(String pkgName) {
        // Without the lock, two adds could read the same set and the later write would drop the
        // first package.
        Set<String> blacklist = getBootBlacklist();
        // add returns false for a package already listed, so nothing is written or logged.
        if (blacklist.add(pkgName)) {
            saveBootBlacklist(blacklist);
            Utils.Log.d(TAG, "add boot blacklist: " + pkgName);
        }
    }

    /**
     * Removes the package from the boot blacklist.
     */
    public synchronized void removeBlacklistApp(String pkgName) {
        Set<String> blacklist = getBootBlacklist();
        if (blacklist.remove(pkgName)) {
            saveBootBlacklist(blacklist);
            Utils.Log.d(TAG, "remove boot blacklist: " + pkgName);
        }
    }

    /**
     * Returns a copy, since the set that SharedPreferences returns must not be changed.
     */
    private Set<String> getBootBlacklist() {
        SharedPreferences prefs = mContext.getSharedPreferences(BOOT_BLACKLIST_PREFS,
                Context.MODE_PRIVATE);
        // A missing key gives an empty set.
        return new HashSet<String>(prefs.getStringSet(BOOT_BLACKLIST_KEY,
                new HashSet<String>()));
    }

    private void saveBootBlacklist(Set<String> blacklist) {
        mContext.getSharedPreferences(BOOT_BLACKLIST_PREFS, Context.MODE_PRIVATE).edit()
                .putStringSet(BOOT_BLACKLIST_KEY, blacklist).apply();
    }
}
