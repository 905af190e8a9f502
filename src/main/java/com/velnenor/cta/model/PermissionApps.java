/*
 * Finds the installed apps that belong to one permission group, optionally narrowed to one
 * permission, a pseudo name or the stored screen capture set, and wraps each with its
 * AppPermissionGroup in a PermissionApp. refresh() runs loadApps on AsyncTask's thread pool, then
 * swaps in the new list and calls the Callback on the main thread. A PmCache lets several
 * instances share one installed-package query. Each PermissionApp reads and changes state in two
 * places: the group, through AppPermissionGroup, and the CTA database, through
 * PermissionDataHelper keyed by uid and package name. Custom groups and screen capture touch only
 * the database, plus the project-media app op.
 */
package com.velnenor.cta.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.ArraySet;

import com.velnenor.cta.provider.AppPermissionProviderInfo.PermissionData;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.cta.util.LocationUtils;
import com.velnenor.cta.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The apps that request the permissions of one group, or one permission of it, with their state.
 *
 * Besides manifest permissions, the permission name may be one of the pseudo names call_forward,
 * send_mms and modify_sms, which stand for the CTA database columns 19, 6 and 15: the apps are
 * those that request a permission behind the column, and the state is the stored column value.
 * The custom groups (NETWORK, QUERY_ALL_PACKAGES, CERTIFICATION_FINGER) and "screen_capture" are
 * database columns too (20, 24, 25 and 18); screen capture lists the apps that have a stored
 * screen capture state.
 */
public final class PermissionApps {
    private static final String LOG_TAG = "PermissionApps";
    /**
     * A group name rather than a permission name; loadApps and setCustomState both compare against
     * it.
     */
    private static final String SCREEN_CAPTURE_GROUP = "screen_capture";

    /**
     * Matched with equals in getPseudoPermissionColumn, so any other name, null included, is not
     * treated as a pseudo name.
     */
    private static final String CALL_FORWARD = "call_forward";
    private static final String SEND_MMS = "send_mms";
    private static final String MODIFY_SMS = "modify_sms";

    private final Context mContext;
    private final String mGroupName;
    private final String mPermissionName;
    private final Callback mCallback;
    private final PmCache mPmCache;
    /**
     * Replaced by a new list when a load finishes and never changed in place, so a list taken from
     * getApps keeps its contents.
     */
    private List<PermissionApp> mApps = new ArrayList<>();

    public PermissionApps(Context context, String groupName, String permissionName,
            Callback callback) {
        // Without a cache, every load queries the package manager on its own.
        this(context, groupName, permissionName, callback, null);
    }

    /**
     * @param permissionName one permission of the group, a pseudo name, or null for the whole
     *                       group
     * @param pmCache shares the installed package list between several loads, may be null
     */
    public PermissionApps(Context context, String groupName, String permissionName,
            Callback callback, PmCache pmCache) {
        mContext = context;
        mGroupName = groupName;
        mPermissionName = permissionName;
        mCallback = callback;
        mPmCache = pmCache;
    }

    /**
     * The database column of a pseudo permission name, or -1.
     */
    private static int getPseudoPermissionColumn(String permissionName) {
        // Calling equals on the constant accepts null, which falls through to -1.
        if (CALL_FORWARD.equals(permissionName)) {
            return PermissionData.PERMISSION_CALL_FORWARD_INDEX;
        } else if (SEND_MMS.equals(permissionName)) {
            return PermissionData.PERMISSION_SEND_MMS_INDEX;
        } else if (MODIFY_SMS.equals(permissionName)) {
            return PermissionData.PERMISSION_MODIFY_SMS_INDEX;
        }
        return -1;
    }

    /**
     * The group of the pseudo permission stored in the column, or null.
     */
    private static String getGroupOfPseudoColumn(int column) {
        // Call forward belongs to PHONE, and send and modify SMS belong to SMS; any other column
        // gives null, so getDbColumns falls back to the platform permission of that column.
        return column == PermissionData.PERMISSION_CALL_FORWARD_INDEX
                ? android.Manifest.permission_group.PHONE
                : (column == PermissionData.PERMISSION_SEND_MMS_INDEX
                        || column == PermissionData.PERMISSION_MODIFY_SMS_INDEX)
                        ? android.Manifest.permission_group.SMS : null;
    }

    public String getPermissionGroupName() {
        return mGroupName;
    }

    /**
     * The apps of the last finished load.
     */
    public List<PermissionApp> getApps() {
        return mApps;
    }

    /**
     * Loads the apps in the background, then calls Callback.onPermissionsLoaded on the main
     * thread. Icons and labels are loaded only with getUiInfo.
     */
    public void refresh(final boolean getUiInfo) {
        // Each call starts its own task on a pool that runs tasks in parallel, so with overlapping
        // refreshes the one that finishes last sets mApps.
        new AsyncTask<Void, Void, List<PermissionApp>>() {
            @Override
            protected List<PermissionApp> doInBackground(Void... params) {
                return loadApps(getUiInfo);
            }

            @Override
            protected void onPostExecute(List<PermissionApp> apps) {
                // onPostExecute runs on the main thread, so mApps and the load callback change
                // only there.
                mApps = apps;
                mCallback.onPermissionsLoaded(PermissionApps.this);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private List<PermissionApp> loadApps(boolean getUiInfo) {
        // With a PmCache every load gets the same list, read once; packages installed later are
        // missing from it.
        List<PackageInfo> packages = mPmCache != null ? mPmCache.getPackages()
                : mContext.getPackageManager().getInstalledPackages(
                        PackageManager.GET_PERMISSIONS);
        Set<String> screenCapturePackages = null;
        // The stored screen capture packages are read once per load, and the first entry of names
        // is matched against packageName.
        if (SCREEN_CAPTURE_GROUP.equals(mGroupName)) {
            screenCapturePackages = new ArraySet<>();
            for (AppManager.AppInfo info : AppManager.getAppByPermissionSetted(mContext,
                    PermissionData.PERMISSION_SCREEN_CAPTURE_INDEX)) {
                screenCapturePackages.add(info.names[0]);
            }
        }
        int pseudoColumn = getPseudoPermissionColumn(mPermissionName);

        List<PermissionApp> apps = new ArrayList<>();
        for (PackageInfo packageInfo : packages) {
            // The filters are exclusive and checked in this order: the screen capture group
            // ignores mPermissionName, and a pseudo name skips the requestedPermissions check.
            if (screenCapturePackages != null) {
                if (!screenCapturePackages.contains(packageInfo.packageName)) {
                    continue;
                }
            } else if (pseudoColumn >= 0) {
                if (!Utils.isPermissionRequested(mContext, pseudoColumn, packageInfo)) {
                    continue;
                }
            } else if (mPermissionName != null && (packageInfo.requestedPermissions == null
                    || !Arrays.asList(packageInfo.requestedPermissions)
                            .contains(mPermissionName))) {
                // Reached when a real permission name is not among the requested ones; with a null
                // name every package goes on to the group check.
                continue;
            }
            AppPermissionGroup group = AppPermissionGroup.create(mContext, packageInfo,
                    mGroupName);
            // A null group drops the package even when it passed the filters above.
            if (group == null) {
                continue;
            }
            // Runs on the background thread, so with getUiInfo the labels and icons are loaded off
            // the main thread.
            apps.add(new PermissionApp(mContext, packageInfo, group, mPermissionName, mCallback,
                    getUiInfo));
        }
        return apps;
    }

    /**
     * The app's entry as a load for the UI gives it, or null when the app or its group is gone.
     */
    public static PermissionApp getApp(Context context, String packageName, String groupName,
            String permissionName, Callback callback) {
        // Unlike refresh, this runs on the caller's thread and always loads the label and icon.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS);
            AppPermissionGroup group = AppPermissionGroup.create(context, packageInfo, groupName);
            return group == null ? null : new PermissionApp(context, packageInfo, group,
                    permissionName, callback, true);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The apps that are shown (see Utils.shouldShowPermission and Utils.isSystem) and granted.
     */
    public int getGrantedCount(ArraySet<String> launcherPkgs) {
        int count = 0;
        for (PermissionApp app : mApps) {
            // For a pseudo name, each counted app reads its state from the database.
            if (isShown(app, launcherPkgs) && app.areRuntimePermissionsGranted()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The apps that are shown: those passing Utils.shouldShowPermission that are not system apps
     * without a launcher icon.
     */
    public int getTotalCount(ArraySet<String> launcherPkgs) {
        int count = 0;
        for (PermissionApp app : mApps) {
            if (isShown(app, launcherPkgs)) {
                count++;
            }
        }
        return count;
    }

    private static boolean isShown(PermissionApp app, ArraySet<String> launcherPkgs) {
        return Utils.shouldShowPermission(app) && !Utils.isSystem(app, launcherPkgs);
    }

    public interface Callback {
        void onPermissionsLoaded(PermissionApps permissionApps);

        /**
         * A change was refused; the app keeps its state.
         */
        void onPermissionChangeDenied(PermissionApp app, boolean fixed);
    }

    /**
     * Reads the installed packages, with their permissions, once for all loads that share it.
     */
    public static class PmCache {
        private final PackageManager mPm;
        private List<PackageInfo> mPackages;

        public PmCache(PackageManager pm) {
            mPm = pm;
        }

        /**
         * Synchronized because loads on the thread pool may call it at the same time; the first
         * caller runs the query and the rest get its list.
         */
        synchronized List<PackageInfo> getPackages() {
            if (mPackages == null) {
                mPackages = mPm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
            }
            return mPackages;
        }
    }

    /**
     * One app in the list, with its group (and the permission name the list is for).
     */
    public static class PermissionApp {
        private final Context mContext;
        private final String mPermissionName;
        private final Callback mCallback;
        /**
         * Replaced together with mGroup by refresh when the app still has the group.
         */
        private PackageInfo mPackageInfo;
        private AppPermissionGroup mGroup;
        /**
         * Both stay null unless the constructor got getUiInfo.
         */
        private CharSequence mLabel;
        private Drawable mIcon;

        PermissionApp(Context context, PackageInfo packageInfo, AppPermissionGroup group,
                String permissionName, Callback callback, boolean getUiInfo) {
            mContext = context;
            mPackageInfo = packageInfo;
            mGroup = group;
            mPermissionName = permissionName;
            mCallback = callback;
            if (getUiInfo) {
                PackageManager pm = context.getPackageManager();
                // Loaded in the constructor, so with getUiInfo the cost falls on whichever thread
                // builds the entry.
                mLabel = packageInfo.applicationInfo.loadLabel(pm);
                mIcon = packageInfo.applicationInfo.loadIcon(pm);
            }
        }

        public String getPackageName() {
            return mPackageInfo.packageName;
        }

        public ApplicationInfo getAppInfo() {
            return mPackageInfo.applicationInfo;
        }

        /**
         * The app label, loaded with the list when it was loaded for the UI.
         */
        public CharSequence getLabel() {
            // Loaded on the first call when missing, unlike the icon, which getIcon never loads.
            if (mLabel == null) {
                mLabel = getAppInfo().loadLabel(mContext.getPackageManager());
            }
            return mLabel;
        }

        /**
         * The app icon, null when the list was not loaded for the UI.
         */
        public Drawable getIcon() {
            return mIcon;
        }

        public AppPermissionGroup getPermissionGroup() {
            return mGroup;
        }

        /**
         * Reads the app's group again. The old group stays if the app or its group is gone.
         */
        public void refresh() {
            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(
                        getPackageName(), PackageManager.GET_PERMISSIONS);
                // Built for the current group's name. The new info is kept only together with a
                // new group, so both always describe the same read.
                AppPermissionGroup group = AppPermissionGroup.create(mContext, packageInfo,
                        mGroup.getName());
                if (group != null) {
                    mPackageInfo = packageInfo;
                    mGroup = group;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Only logged: the callback is not told, and the old state stays.
                Utils.Log.w(LOG_TAG, "refresh: " + getPackageName() + " not found");
            }
        }

        private int getStoredState(int column) {
            // A new helper is made for each read and write; rows are keyed by uid and package
            // name.
            return new PermissionDataHelper(mContext, "sqlite").getPermission(getAppInfo().uid,
                    getPackageName(), column);
        }

        private void setStoredState(int column, int state) {
            new PermissionDataHelper(mContext, "sqlite").setPermission(getAppInfo().uid,
                    getPackageName(), column, state);
        }

        /**
         * The state of the permission the list is for (a stored 1 for a pseudo name), or of the
         * whole group when it is for the group; a custom group or screen capture follows its
         * stored column.
         */
        public boolean areRuntimePermissionsGranted() {
            int pseudoColumn = getPseudoPermissionColumn(mPermissionName);
            if (pseudoColumn >= 0) {
                // Any stored value other than 1 counts as not granted.
                return getStoredState(pseudoColumn) == 1;
            }
            if (mPermissionName == null) {
                // The whole group is judged by AppPermissionGroup alone; the database is not read
                // here.
                return mGroup.areRuntimePermissionsGranted(false);
            }
            AppPermissionGroup background = mGroup.getBackgroundPermissions();
            // A grant in either half counts, so a background permission found only in the
            // background group is still reported.
            return mGroup.isRuntimePermissionsGranted(mPermissionName)
                    || (background != null
                    && background.isRuntimePermissionsGranted(mPermissionName));
        }

        /**
         * The database columns that a change of the given permissions (null means the whole
         * group) stands for: the first column of each permission or the column of each pseudo
         * name, or for the whole group every requested column of the group, pseudo ones included.
         */
        private List<Integer> getDbColumns(String[] filter) {
            List<Integer> columns = new ArrayList<>();
            // With a filter, each name gives one column: its pseudo column or its first platform
            // column. Negative columns are skipped and repeats are added once, so {call_forward,
            // call_forward} gives one column.
            if (filter != null) {
                for (String name : filter) {
                    int column = getPseudoPermissionColumn(name);
                    if (column < 0) {
                        column = Utils.permissionToDbColumn(name)[0];
                    }
                    if (column >= 0 && !columns.contains(column)) {
                        columns.add(column);
                    }
                }
                return columns;
            }
            // With no filter, every column is scanned. Its group comes from the pseudo mapping or
            // from the platform permission of that column. The column is kept only when that group
            // is this one and the app requests the column, so PHONE and SMS also take their pseudo
            // columns.
            for (int column = 0; column < PermissionData.PERMISSION_COLUMNS.length; column++) {
                String group = getGroupOfPseudoColumn(column);
                if (group == null) {
                    group = Utils.getGroupOfPlatformPermission(
                            Utils.getIndexWithPermissionName(column));
                }
                if (mGroup.getName().equals(group)
                        && Utils.isPermissionRequested(mContext, column, mPackageInfo)) {
                    columns.add(column);
                }
            }
            return columns;
        }

        /**
         * Grants the group's permissions named in filter (null means all; a pseudo name changes
         * only its column), and its background permissions too with grantBackground, otherwise
         * revokes those. The matching CTA database columns are set to 1. A custom group stores 1
         * in its column; screen capture stores 1 and allows its app op.
         */
        public void grantRuntimePermissions(boolean setByUser, boolean grantBackground,
                String[] filter) {
            // Custom groups and screen capture stop here after the database write, and their group
            // is left as it was.
            if (setCustomState(true)) {
                return;
            }
            // The foreground half is changed with the same filter before the background half.
            mGroup.grantRuntimePermissions(setByUser, false, filter);
            AppPermissionGroup background = mGroup.getBackgroundPermissions();
            if (background != null) {
                // Without grantBackground the background half is revoked, even when the foreground
                // half was just granted.
                if (grantBackground) {
                    background.grantRuntimePermissions(setByUser, false, filter);
                } else {
                    background.revokeRuntimePermissions(false);
                }
            }
            // The database follows the group change, with one write per column from getDbColumns.
            for (int column : getDbColumns(filter)) {
                setStoredState(column, 1);
            }
        }

        /**
         * Revokes the group's permissions named in filter (null means all; a pseudo name changes
         * only its column), with their background permissions; fixed means "don't ask again".
         * The matching CTA database columns are set to 0. A custom group stores 0 in its column;
         * screen capture stores 2 and ignores its app op. The location provider's location cannot
         * be revoked: the callback is told and a dialog explains it.
         */
        public void revokeRuntimePermissions(boolean fixed, String[] filter) {
            // Checked before anything else, so for the location provider nothing is written, not
            // even a custom column.
            if (LocationUtils.isLocationGroupAndProvider(mGroup.getName(), getPackageName())) {
                mCallback.onPermissionChangeDenied(this, fixed);
                LocationUtils.showLocationDialog(mContext, getLabel(), null);
                return;
            }
            if (setCustomState(false)) {
                return;
            }
            mGroup.revokeRuntimePermissions(fixed, filter);
            AppPermissionGroup background = mGroup.getBackgroundPermissions();
            if (background != null) {
                // Background permissions are revoked with the same filter whatever the foreground
                // state, unlike grant, where grantBackground decides.
                background.revokeRuntimePermissions(fixed, filter);
            }
            for (int column : getDbColumns(filter)) {
                setStoredState(column, 0);
            }
        }

        /**
         * Stores the state of a custom group or screen capture; false for any other group.
         */
        private boolean setCustomState(boolean allowed) {
            // A negative column means a group that is neither custom nor screen capture, which the
            // callers then change through AppPermissionGroup.
            int column = AppPermissionGroup.getDbColumnOfGroup(mGroup.getName());
            if (column < 0) {
                return false;
            }
            if (SCREEN_CAPTURE_GROUP.equals(mGroup.getName())) {
                // As AppManager.setScreenCapturePermissionData stores it (1 allowed, 2 denied,
                // then the project-media op), but through the helper, so its cache follows.
                setStoredState(column, allowed ? 1 : 2);
                AppManager.setMode_OP_PROJECT_MEDIA(mContext,
                        allowed ? AppManager.MODE_ALLOWED : AppManager.MODE_IGNORED,
                        getAppInfo().uid, getPackageName());
            } else {
                setStoredState(column, allowed ? 1 : 0);
            }
            return true;
        }
    }
}
