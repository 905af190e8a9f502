/*
 * Loads the device's dangerous permission groups on a loader background thread and keeps the
 * latest result for the UI. refresh restarts loader id 0 with this object as its callbacks, and
 * onCreateLoader builds a PermissionsLoader. That loader's loadInBackground gathers platform
 * groups, a screen-capture entry, three fixed entries and standalone dangerous permissions
 * declared by installed packages, then sorts them. onLoadFinished copies a changed result into the
 * held list and notifies the change callback, and onLoaderReset empties it. getGroups and getGroup
 * read that held list, so they see nothing until a load has finished.
 */
package com.velnenor.cta.model;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArraySet;

import com.velnenor.cta.R;
import com.velnenor.cta.provider.AppPermissionProviderInfo.PermissionData;
import com.velnenor.cta.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A wrapper around {@link PermissionGroup}.
 */
public final class PermissionGroups implements LoaderManager.LoaderCallbacks<List<PermissionGroup>> {
    private static final String LOG_TAG = "PermissionGroups";

    private final Context mContext;
    private final LoaderManager mLoaderManager;

    /**
     * Held result list; refilled from the loader's data by onLoadFinished and emptied by
     * onLoaderReset and cleanGroups.
     */
    private ArrayList<PermissionGroup> mGroups = new ArrayList<>();
    private final PermissionsGroupsChangeCallback mCallback;
    /**
     * Passed to every loader this object creates; when false, groups rejected by
     * Utils.isModernPermissionGroup are skipped.
     */
    private final boolean mGetNonPlatformPermissions;

    /**
     * Constructor
     *
     * @param context Context
     * @param loaderManager LoaderManager
     * @param callback PermissionsGroupsChangeCallback
     * @param getNonPlatformPermissions whether groups outside the platform ones are loaded too
     */
    public PermissionGroups(Context context, LoaderManager loaderManager,
            PermissionsGroupsChangeCallback callback,
            boolean getNonPlatformPermissions) {
        mContext = context;
        mLoaderManager = loaderManager;
        mCallback = callback;
        mGetNonPlatformPermissions = getNonPlatformPermissions;
    }

    @Override
    public Loader<List<PermissionGroup>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; refresh always asks for id 0 with null args.
        return new PermissionsLoader(mContext, mGetNonPlatformPermissions);
    }

    @Override
    public void onLoadFinished(Loader<List<PermissionGroup>> loader, List<PermissionGroup> data) {
        // List equality compares element by element in order, so an identical reload leaves the
        // held list untouched and fires no callback.
        if (mGroups.equals(data)) {
            return;
        }
        // Copies into the held list rather than keeping the loader's list, so a reference obtained
        // earlier from getGroups sees the new contents.
        mGroups.clear();
        mGroups.addAll(data);
        mCallback.onPermissionGroupsChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<PermissionGroup>> loader) {
        // Reset also notifies, so listeners can redraw with an empty list.
        mGroups.clear();
        mCallback.onPermissionGroupsChanged();
    }

    /**
     * Load the packages on a background thread to get set of PermissionGroups.
     */
    public void refresh() {
        // restartLoader discards any running load and creates a fresh PermissionsLoader through
        // onCreateLoader. The loader does not override onStartLoading, and an AsyncTaskLoader does
        // no work until forceLoad is called, so forceLoad is what actually starts the background
        // load.
        mLoaderManager.restartLoader(0, null, this);
        Loader<List<PermissionGroup>> loader = mLoaderManager.getLoader(0);
        if (loader != null) {
            mLoaderManager.getLoader(0).forceLoad();
        }
    }

    /**
     * Clears the held PermissionGroup list.
     */
    public void cleanGroups() {
        mGroups.clear();
        mGroups = new ArrayList<PermissionGroup>();
    }

    /**
     * Returns the list PermissionGroup that the object holds.
     *
     * @return List
     */
    public List<PermissionGroup> getGroups() {
        return mGroups;
    }

    /**
     * Returns the PermissionGroup with the received group name.
     *
     * @param groupName String
     * @return PermissionGroup
     */
    public PermissionGroup getGroup(String groupName) {
        for (PermissionGroup group : mGroups) {
            // Linear scan by exact name; returns null when no group matches or nothing has been
            // loaded yet.
            if (group.getName().equals(groupName)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Callback for when the PermissionGroup list changes.
     */
    public interface PermissionsGroupsChangeCallback {
        /**
         * The PermissionGroup list has been changed.
         */
        void onPermissionGroupsChanged();
    }

    /**
     * Does the background loading of the PermissionGroup list.
     */
    private static final class PermissionsLoader
            extends AsyncTaskLoader<List<PermissionGroup>> {
        private final boolean mGetNonPlatformPermissions;

        /**
         * Constructor
         *
         * @param context Context
         * @param getNonPlatformPermissions whether groups outside the platform ones are loaded too
         */
        public PermissionsLoader(Context context,
                boolean getNonPlatformPermissions) {
            super(context);
            mGetNonPlatformPermissions = getNonPlatformPermissions;
        }

        @Override
        public List<PermissionGroup> loadInBackground() {
            // Get all of the permission groups and permissions and make sure they are correct
            List<PermissionGroup> loadedGroups = new ArrayList<>();
            // Collects the name of every permission in the groups examined below, dangerous or
            // not. The later package scan uses it to skip permissions already covered by a group
            // and to handle each name only once.
            Set<String> allPermissions = new ArraySet<>();

            PackageManager pm = getContext().getPackageManager();
            for (PermissionGroupInfo groupInfo : pm.getAllPermissionGroups(0)) {
                // Cancellation is checked only in this loop; a cancelled load returns an empty
                // list.
                if (isLoadInBackgroundCanceled()) {
                    return Collections.emptyList();
                }
                if (!mGetNonPlatformPermissions && !Utils.isModernPermissionGroup(groupInfo.name)) {
                    continue;
                }
                List<PermissionInfo> permissionInfoList;
                try {
                    // A group whose permissions cannot be resolved is skipped.
                    permissionInfoList = Utils.getPermissionInfosForGroup(pm, groupInfo.name);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }

                boolean hasDangerousPermission = false;
                for (PermissionInfo permission : permissionInfoList) {
                    allPermissions.add(permission.name);
                    // Counts only permissions that are dangerous, installed and not removed. For
                    // example, a group holding one normal permission and one dangerous permission
                    // flagged removed is dropped, though both names still enter allPermissions.
                    if (permission.getProtection() == PermissionInfo.PROTECTION_DANGEROUS
                            && (permission.flags & PermissionInfo.FLAG_INSTALLED)
                            != 0 && (permission.flags
                            & PermissionInfo.FLAG_REMOVED) == 0) {
                        hasDangerousPermission = true;
                    }
                }
                if (!hasDangerousPermission) {
                    continue;
                }
                CharSequence groupLabel =
                        loadItemInfoLabel(groupInfo);
                Drawable icon = loadItemInfoIcon(groupInfo);
                loadedGroups.add(new PermissionGroup(groupInfo.name, groupInfo.packageName,
                        groupLabel, icon));
            }

            // Adds a screen-capture entry, owned by this app's package, only when AppManager
            // reports at least one app with that permission set.
            List<?> screenCaptureApps = AppManager.getAppByPermissionSetted(getContext(),
                    PermissionData.PERMISSION_SCREEN_CAPTURE_INDEX);
            Utils.Log.d(LOG_TAG, " PermissionsLoader listScreenCapture.size:" + screenCaptureApps.size());
            if (screenCaptureApps != null && screenCaptureApps.size() > 0) {
                Drawable icon = getContext().getDrawable(R.drawable.screen_capture);
                String label = getContext().getString(R.string.screen_capture_permission_label);
                loadedGroups.add(
                        new PermissionGroup("screen_capture",
                                getContext().getPackageName(), label, icon));
            }

            // A PermissionGroupInfo holding only a name lets the label and icon helpers treat this
            // fixed entry like a real group; its icon comes from the name check in
            // loadItemInfoIcon.
            PermissionGroupInfo networkGroupInfo = new PermissionGroupInfo();
            networkGroupInfo.name = "android.permission-group.NETWORK";
            CharSequence groupLabel =
                    loadItemInfoLabel(networkGroupInfo);
            Drawable icon = loadItemInfoIcon(networkGroupInfo);
            loadedGroups.add(new PermissionGroup("android.permission-group.NETWORK", "android",
                    groupLabel, icon));
            // The network, query-all-packages and fingerprint entries are added on every load,
            // whatever is installed.
            createQueryAllPackageAccessGroup(loadedGroups);
            createFingerGroup(loadedGroups);

            List<PackageInfo> packageInfoList = getContext().getPackageManager()
                    .getInstalledPackages(PackageManager.GET_PERMISSIONS);
            // Union of permissions requested by any installed package; packages that request none
            // have a null array and are skipped.
            Set<String> requestedPermissions = new ArraySet<>();
            for (PackageInfo packageInfo : packageInfoList) {
                if (packageInfo.requestedPermissions == null) {
                    continue;
                }
                for (String perm : packageInfo.requestedPermissions) {
                    requestedPermissions.add(perm);
                }
            }
            for (PackageInfo packageInfo : packageInfoList) {
                if (packageInfo.permissions == null) {
                    continue;
                }
                for (PermissionInfo permissionInfo : packageInfo.permissions) {
                    // Set.add returns false for a name already seen, whether in a platform group
                    // or declared by an earlier package, so each permission yields at most one
                    // entry.
                    if (!allPermissions.add(permissionInfo.name)) {
                        continue;
                    }
                    if (permissionInfo.getProtection() != PermissionInfo.PROTECTION_DANGEROUS) {
                        continue;
                    }
                    if ((permissionInfo.flags & PermissionInfo.FLAG_INSTALLED) == 0) {
                        continue;
                    }
                    // A dangerous, installed permission becomes its own entry, named after the
                    // permission, only if some installed package requests it.
                    if (requestedPermissions.contains(permissionInfo.name)) {
                        CharSequence permissionLabel =
                                loadItemInfoLabel(permissionInfo);
                        icon = loadItemInfoIcon(permissionInfo);
                        loadedGroups.add(new PermissionGroup(permissionInfo.name,
                                permissionInfo.packageName, permissionLabel, icon));
                    }
                }
            }

            // Ordered by PermissionGroup's own natural ordering, so the insertion order above does
            // not decide the final order.
            Collections.sort(loadedGroups);

            return loadedGroups;
        }

        private void createQueryAllPackageAccessGroup(List<PermissionGroup> loadedGroups) {
            PermissionGroupInfo queryAllPackageGroupInfo = new PermissionGroupInfo();
            queryAllPackageGroupInfo.name = "android.permission-group.QUERY_ALL_PACKAGES";
            CharSequence groupLabel = loadItemInfoLabel(queryAllPackageGroupInfo);
            Drawable icon = loadItemInfoIcon(queryAllPackageGroupInfo);
            loadedGroups.add(new PermissionGroup("android.permission-group.QUERY_ALL_PACKAGES",
                    "android", groupLabel, icon));
        }

        private void createFingerGroup(List<PermissionGroup> loadedGroups) {
            PermissionGroupInfo fingerGroupInfo = new PermissionGroupInfo();
            fingerGroupInfo.name = "android.permission-group.CERTIFICATION_FINGER";
            CharSequence groupLabel = loadItemInfoLabel(fingerGroupInfo);
            Drawable icon = loadItemInfoIcon(fingerGroupInfo);
            loadedGroups.add(new PermissionGroup("android.permission-group.CERTIFICATION_FINGER",
                    "android", groupLabel, icon));
        }

        /**
         * A non-empty customized label from Utils wins. Otherwise the package manager's safe label
         * is used, cut to its first line and trimmed. The raw item name is the last fallback.
         */
        private CharSequence loadItemInfoLabel(PackageItemInfo item) {
            String name = item.name;
            final Context context = getContext();
            CharSequence customLabel = Utils.getCustomizedPermissionGroupLabel(context, name);
            CharSequence label = TextUtils.isEmpty(customLabel)
                    ? item.loadSafeLabel(context.getPackageManager(), 0.0f,
                    PackageItemInfo.SAFE_LABEL_FLAG_FIRST_LINE
                    | PackageItemInfo.SAFE_LABEL_FLAG_TRIM) : customLabel;
            if (label == null) {
                label = name;
            }
            return label;
        }

        /**
         * The three fixed names map to bundled drawables. Any other item with a non-zero icon
         * resource loads that icon from its own package, and the rest get a generic device-info
         * icon.
         */
        private Drawable loadItemInfoIcon(PackageItemInfo item) {
            Drawable icon = null;
            if (item.name.equals("android.permission-group.NETWORK")) {
                icon = getContext().getDrawable(R.drawable.perm_group_network);
            } else if (item.name
                            .equals("android.permission-group.QUERY_ALL_PACKAGES")) {
                icon = getContext().getDrawable(R.drawable.outline_apps_black_18);
            } else if(item.name.equals("android.permission-group.CERTIFICATION_FINGER")) {
                icon = getContext().getDrawable(R.drawable.fingerprint_black_18);
            } else if (item.icon > 0) {
                icon = Utils.loadDrawable(getContext().getPackageManager(),
                        item.packageName, item.icon);
            } else {
                icon = getContext().getDrawable(
                        R.drawable.ic_perm_device_info);
            }
            return icon;
        }

    }
}
