/*
 * Collects the permission groups of one app from its PackageInfo into an ordered list that callers
 * read and search by group or permission name. The constructor and every successful refresh()
 * rebuild that list through loadPermissionGroups(). It turns each requested permission into a
 * group name, builds each group with AppPermissionGroup.create, drops groups outside the filter
 * and adds the rest together with their background halves. addGroup also writes every permission
 * into the static AppPermissionGroup.mPermissionNameToGroup map, which all instances share. The
 * label is read lazily and dropped on refresh.
 */
package com.velnenor.cta.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.velnenor.cta.util.Utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The permission groups of one app. getPermissionGroups() lists each group once, in the order the
 * app first requests a permission of it, with the custom groups last; a group with background
 * permissions is followed by its background half, which has the same name.
 */
public final class AppPermissions {
    private static final String LOG_TAG = "AppPermissions";

    private final Context mContext;
    private final String[] mFilterPermissions;
    private final Runnable mOnErrorCallback;
    /**
     * getPermissionGroups hands out this same list, so a caller holding it sees it cleared and
     * refilled when refresh() rebuilds the groups.
     */
    private final List<AppPermissionGroup> mGroups = new ArrayList<>();
    private PackageInfo mPackageInfo;
    private CharSequence mAppLabel;

    /**
     * @param context Context
     * @param packageInfo the app, read with GET_PERMISSIONS
     * @param permissions when not null, only the groups holding one of these permissions
     *                    (foreground or background) are listed
     * @param onErrorCallback run by refresh() when the app is no longer installed, may be null
     */
    public AppPermissions(Context context, PackageInfo packageInfo, String[] permissions,
            Runnable onErrorCallback) {
        mContext = context;
        mPackageInfo = packageInfo;
        mFilterPermissions = permissions;
        mOnErrorCallback = onErrorCallback;
        // The list is built here, so a packageInfo without requestedPermissions leaves it empty
        // until a refresh reads the app again.
        loadPermissionGroups();
    }

    public PackageInfo getPackageInfo() {
        return mPackageInfo;
    }

    public CharSequence getAppLabel() {
        if (mAppLabel == null) {
            mAppLabel = mPackageInfo.applicationInfo.loadLabel(mContext.getPackageManager());
        }
        return mAppLabel;
    }

    /**
     * Reads the app again and rebuilds its groups. If the app is gone, the groups stay as they
     * were and the error callback runs.
     */
    public void refresh() {
        try {
            mPackageInfo = mContext.getPackageManager().getPackageInfo(
                    mPackageInfo.packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            // mPackageInfo still holds the old info here, since the call above threw before the
            // assignment took effect.
            Utils.Log.w(LOG_TAG, "refresh: " + mPackageInfo.packageName + " not found");
            if (mOnErrorCallback != null) {
                mOnErrorCallback.run();
            }
            return;
        }
        // Dropped only after a successful read, so the next getAppLabel loads the label from the
        // new info.
        mAppLabel = null;
        loadPermissionGroups();
    }

    public List<AppPermissionGroup> getPermissionGroups() {
        return mGroups;
    }

    /**
     * The (foreground) group of the given name, or null.
     */
    public AppPermissionGroup getPermissionGroup(String name) {
        for (AppPermissionGroup group : mGroups) {
            // Each foreground group is added before its background half of the same name, so the
            // first match is the foreground one.
            if (group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }

    /**
     * The group holding the permission, the background half for a background permission, or
     * null.
     */
    public AppPermissionGroup getGroupForPermission(String permission) {
        for (AppPermissionGroup group : mGroups) {
            if (group.getRequestPermissionsName().contains(permission)) {
                return group;
            }
        }
        return null;
    }

    private void loadPermissionGroups() {
        // Cleared first so that a rebuild does not append to the old groups.
        mGroups.clear();
        if (mPackageInfo.requestedPermissions == null) {
            return;
        }
        PackageManager pm = mContext.getPackageManager();
        // Insertion-ordered sets keep first-request order and drop repeats: requests A (group X),
        // B (group Y) and C (group X) give X, Y.
        Set<String> groupNames = new LinkedHashSet<>();
        Set<String> customGroupNames = new LinkedHashSet<>();
        for (String permission : mPackageInfo.requestedPermissions) {
            String groupName = AppPermissionGroup.getGroupNameOfPermission(pm, permission);
            if (groupName == null) {
                continue;
            }
            if (Utils.isCustomPermissionGroup(groupName)) {
                customGroupNames.add(groupName);
            } else {
                groupNames.add(groupName);
            }
        }
        // Custom names go after the platform ones; the two sets never share a name, since each
        // name went into exactly one of them.
        groupNames.addAll(customGroupNames);

        for (String groupName : groupNames) {
            AppPermissionGroup group = AppPermissionGroup.create(mContext, mPackageInfo,
                    groupName);
            if (group == null || !isInFilter(group)) {
                continue;
            }
            addGroup(group);
            // The background half goes right after its foreground group, and only when the
            // foreground group passed the filter.
            if (group.getBackgroundPermissions() != null) {
                addGroup(group.getBackgroundPermissions());
            }
        }
    }

    private void addGroup(AppPermissionGroup group) {
        mGroups.add(group);
        for (Permission permission : group.getPermissions()) {
            // The last put wins, and the map is static, so a permission that appears in several
            // groups, or is loaded for several apps, points to the group added most recently.
            AppPermissionGroup.mPermissionNameToGroup.put(permission.getName(), group);
        }
    }

    private boolean isInFilter(AppPermissionGroup group) {
        if (mFilterPermissions == null) {
            return true;
        }
        // A copy, so adding the background names leaves the group's own list as it was.
        List<String> names = new ArrayList<>(group.getRequestPermissionsName());
        if (group.getBackgroundPermissions() != null) {
            names.addAll(group.getBackgroundPermissions().getRequestPermissionsName());
        }
        // One match is enough; an empty filter array matches no group and so lists nothing.
        for (String permission : mFilterPermissions) {
            if (names.contains(permission)) {
                return true;
            }
        }
        return false;
    }
}
