/*
 * Maps a grant or revoke request for a permission group, or for a single permission, onto rows of
 * the permission item table that the PermissionOperation base class holds. Each matching row is
 * changed through processPermissionItemChange. A group request first finds the group's row by type
 * and name. It then narrows to sub-rows whose permission index matches one of the group's
 * requested permissions. When no row exists at all, or a filter names no sub-row, the runtime
 * permissions are changed directly on the AppPermissionGroup. For apps targeting below API 33, a
 * change to a storage or media group row is applied to the rows of all three such groups together.
 */
package com.velnenor.cta;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.velnenor.cta.model.AppPermission;
import com.velnenor.cta.model.AppPermissionGroup;
import com.velnenor.cta.model.AppPermissions;
import com.velnenor.cta.provider.AppPermissionProviderInfo.PermissionData;
import com.velnenor.cta.util.Utils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

public class GrantPermissionOperation extends PermissionOperation {
    private static final String LOG_TAG = GrantPermissionOperation.class.getSimpleName();

    public GrantPermissionOperation(Context context, AppPermissions appPermissions) {
        // Same as the three-argument constructor with a null listener; both pass false as the base
        // class's third argument.
        super(context, appPermissions, false, null);
    }

    public GrantPermissionOperation(Context context, AppPermissions appPermissions,
            PermissionChangeHandler listener) {
        super(context, appPermissions, false, listener);
    }

    /**
     * Returns null when no row of the chosen type carries the group's name, and that null sends
     * changePermission straight to changeGroup.
     */
    private PermissionItem searchMatchedGroupPermissionItem(AppPermissionGroup group) {
        if (!group.getName().equals("android.permission-group.QUERY_ALL_PACKAGES")
                && !group.getName().equals("android.permission-group.CERTIFICATION_FINGER")) {
            return queryPermissionItemAccordingType(PermissionItemType.PERMISSION_GROUP,
                    group.getName());
        } else {
            // For QUERY_ALL_PACKAGES and CERTIFICATION_FINGER, the PermissionItem type is
            // PermissionItemType.PERMISSION_CTA;
            return queryPermissionItemAccordingType(PermissionItemType.PERMISSION_CTA,
                    group.getName());
        }
    }

    /**
     * The first match in table order wins, and both the type and mGroupName must match exactly.
     * Every row scanned before a match needs a non-null mGroupName, since equals is called on it.
     */
    private PermissionItem queryPermissionItemAccordingType(PermissionItemType type, String name) {
        int size = getPermissionItemCount();
        for (int i = 0; i < size; i++) {
            PermissionItem item = getPermissionItem(i);
            Utils.Log.d(LOG_TAG, "item = " + item.mGroupName + ", " + item.mType);
            if (item.mType == type && (item.mGroupName.equals(name))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Turns the group's requested permission names into PermissionData indexes, then keeps those
     * sub-rows of item whose mPermissionIndex is set. Example: a group requesting READ_CONTACTS
     * and GET_ACCOUNTS sets only the read-contacts index, so only that sub-row is returned. The
     * result is null, never an empty list, when nothing matches or the group reports no requested
     * permissions.
     */
    private List<PermissionItem> searchMatchedPermissionItems(PermissionItem item,
            AppPermissionGroup group) {
        List<String> permissions = group.getRequestPermissionsName();
        List<PermissionItem> subItems = new ArrayList<>();
        if (permissions != null) {
            // A BitSet lets several names share one index and one name set several indexes, with
            // repeats collapsing into a single bit.
            BitSet permissionIndexes = new BitSet();

            // Names not tested below set no bit, so they can never select a sub-row.
            for (String permission : permissions) {
                if (permission.equals(Manifest.permission.CAMERA)) {
                    permissionIndexes.set(PermissionData.PERMISSION_CAMERA_INDEX);
                } else if (permission.equals(Manifest.permission.READ_CALL_LOG)) {
                    permissionIndexes.set(PermissionData.PERMISSION_READ_CALL_LOG_INDEX);
                } else if (permission.equals(Manifest.permission.WRITE_CALL_LOG)) {
                    permissionIndexes.set(PermissionData.PERMISSION_MODIFY_CALL_LOG_INDEX);
                } else if (permission.equals(Manifest.permission.CALL_PHONE)) {
                    permissionIndexes.set(PermissionData.PERMISSION_DIAL_CALL_INDEX);
                } else if (permission.equals(Manifest.permission.READ_CONTACTS)) {
                    permissionIndexes.set(PermissionData.PERMISSION_READ_CONTACTS_INDEX);
                } else if (permission.equals(Manifest.permission.WRITE_CONTACTS)) {
                    permissionIndexes.set(PermissionData.PERMISSION_MODIFY_CONTACTS_INDEX);
                } else if (permission.equals(Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS)
                    || permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                    || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                    || permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    // All four location permissions collapse into one index, so any of them
                    // selects the same single location sub-row.
                    permissionIndexes.set(PermissionData.PERMISSION_LOCATION_INDEX);
                } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                    permissionIndexes.set(PermissionData.PERMISSION_RECORDING_INDEX);
                } else if (permission.equals(Manifest.permission.SEND_SMS)) {
                    permissionIndexes.set(PermissionData.PERMISSION_SEND_SMS_INDEX);
                    // SEND_SMS sets both the SMS and the MMS index, so this one requested
                    // permission can select two sub-rows.
                    permissionIndexes.set(PermissionData.PERMISSION_SEND_MMS_INDEX);
                } else if (permission.equals(Manifest.permission.READ_SMS)) {
                    permissionIndexes.set(PermissionData.PERMISSION_READ_SMS_INDEX);
                } else if (permission.equals("android.permission.WRITE_SMS")) {
                    permissionIndexes.set(PermissionData.PERMISSION_MODIFY_SMS_INDEX);
                } else if (permission.equals(Manifest.permission.RECEIVE_SMS)) {
                    permissionIndexes.set(PermissionData.PERMISSION_RECEIVE_SMS_INDEX);
                } else if (permission.equals(Manifest.permission.RECEIVE_MMS)) {
                    permissionIndexes.set(PermissionData.PERMISSION_RECEIVE_MMS_INDEX);
                } else if (permission.equals(Manifest.permission.READ_CALENDAR)) {
                    permissionIndexes.set(PermissionData.PERMISSION_READ_CALENDAR_INDEX);
                } else if (permission.equals(Manifest.permission.WRITE_CALENDAR)) {
                    permissionIndexes.set(PermissionData.PERMISSION_MODIFY_CALENDAR_INDEX);
                }
            }

            // Get the target subItem from item.mSubItem
            for (Integer i : item.mSubItem) {
                // mSubItem holds positions in the item table, which go to getPermissionItem. The
                // bitset is then tested with each sub-row's own mPermissionIndex.
                PermissionItem subItem = getPermissionItem(i);
                if (permissionIndexes.get(subItem.mPermissionIndex)) {
                    subItems.add(subItem);
                }
            }
        }

        if (subItems.size() == 0) {
            // If no such subItem ,return null.
            return null;
        } else {
            return subItems;
        }
    }

    /**
     * Grant permissions by the permission group.
     */
    public void changePermission(AppPermissionGroup group, boolean setPermissionGranted,
            boolean grantBackground, boolean fixedByUser,
            String[] filterPermissions) {
        // There are three paths. Matched sub-items change one by one; otherwise the group item
        // changes as a whole, possibly together with all storage groups. If no item exists for the
        // group at all, or no sub-item matches the filter, the group itself is granted or revoked.
        PermissionItem item = searchMatchedGroupPermissionItem(group);
        if (item != null) {
            List<PermissionItem> subItems = searchMatchedPermissionItems(item, group);

            if (subItems != null && subItems.size() > 0) {
                // Matched subItems, need to find grant/revoke method.
                Utils.Log.d(LOG_TAG, "size=" + subItems.size());
                // With a non-empty filter, only sub-rows whose mRelativePermission equals a filter
                // entry are changed. The full filter array is still passed down with each of them.
                if (filterPermissions != null && filterPermissions.length > 0) {
                    Utils.Log.d(LOG_TAG, "filterPermissions.length = " + filterPermissions.length);
                    boolean changed = false;
                    for (PermissionItem subItem : subItems) {
                        // The LOCATION group's sub-row whose relative permission is the literal
                        // "GROUP" is changed whatever the filter holds, because it cannot be
                        // compared by name.
                        if (group.getName().equals("android.permission-group.LOCATION")
                                && subItem.mRelativePermission.equals("GROUP")) {
                            processPermissionItemChange(subItem, setPermissionGranted,
                                    grantBackground, fixedByUser, filterPermissions);
                            changed = true;
                        } else {
                            for (String permission : filterPermissions) {
                                Utils.Log.d(LOG_TAG, "permission:" + permission + ", "
                                        + "mRelativePermission:" + subItem.mRelativePermission);
                                // The comparison is exact. changed only records that at least one
                                // sub-row was processed, and it picks between per-row changes and
                                // the changeGroup fallback.
                                if (subItem.mRelativePermission.equals(permission)) {
                                    processPermissionItemChange(subItem, setPermissionGranted,
                                            grantBackground, fixedByUser,
                                            filterPermissions);
                                    changed = true;
                                }
                            }
                        }
                    }
                    // The filter names only permissions without a row of their own, such as
                    // GET_ACCOUNTS beside READ_CONTACTS.
                    if (!changed) {
                        changeGroup(group, setPermissionGranted, fixedByUser,
                                filterPermissions);
                    }
                } else {
                    Utils.Log.d(LOG_TAG, "filterPermissions == null");
                    // Without a filter, every sub-row matched by requested permission is changed.
                    for (PermissionItem subItem : subItems) {
                        processPermissionItemChange(subItem, setPermissionGranted,
                                grantBackground, fixedByUser, filterPermissions);
                    }
                }
            } else {
                // An item matched the group but no subItem matched, so change the whole item.
                Iterator<Integer> iterator = item.mSubItem.iterator();
                // This loop only logs each sub-row's table position and sub-name; nothing is
                // changed here.
                while (iterator.hasNext()) {
                    int suId = iterator.next();
                    PermissionItem subItemTemp = getPermissionItem(suId);
                    Utils.Log.d(LOG_TAG,
                            " suId==== " + suId + ", item.SubNAme=" + subItemTemp.mSubName);

                }
                // Some Storage Group related permissions should be granted at the same time.
                // If targetSdkVersion is less than 33 and name of the group is
                // the STORAGE, READ_MEDIA_AURAL or READ_MEDIA_VISUAL group,
                // should combine grant operation.
                if (!combineGrantStorage(item, setPermissionGranted, grantBackground,
                        fixedByUser, filterPermissions)) {
                    // Reached when the app targets API 33 or higher, or when the group is not one
                    // of the three storage or media groups. Only then is the group row itself
                    // changed.
                    processPermissionItemChange(item, setPermissionGranted, grantBackground,
                            fixedByUser, filterPermissions);
                }
            }
        } else {
            changeGroup(group, setPermissionGranted, fixedByUser, filterPermissions);
        }
    }

    /**
     * Grant always passes true as the first argument of grantRuntimePermissions; revoke takes no
     * such argument. fixedByUser and the filter are forwarded unchanged in both cases.
     */
    private void changeGroup(AppPermissionGroup group, boolean setPermissionGranted,
            boolean fixedByUser, String[] filterPermissions) {
        if (setPermissionGranted == true) {
            group.grantRuntimePermissions(true, fixedByUser, filterPermissions);
        } else {
            group.revokeRuntimePermissions(fixedByUser, filterPermissions);
        }
    }

    /**
     * Matches on permission index and skips group rows, so only a sub-row or a CTA row can be
     * returned. The first match in table order wins, and null means no such row exists.
     */
    private PermissionItem searchMatchedPermissionItem(AppPermission permission) {
        int size = getPermissionItemCount();
        for (int i = 0; i < size; i++) {
            PermissionItem item = getPermissionItem(i);
            if (item.mType != PermissionItemType.PERMISSION_GROUP
                    && item.mPermissionIndex == permission.getPermissionIndex()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Unlike changePermission, this has no group fallback. When no row matches, nothing is changed
     * and only an error is logged.
     */
    public void changeSinglePermission(AppPermission permission, boolean setPermissionGranted,
            boolean grantBackground, boolean fixedByUser,
            String[] filterPermissions) {
        PermissionItem item = searchMatchedPermissionItem(permission);
        if (item != null) {
            processPermissionItemChange(item, setPermissionGranted, grantBackground,
                    fixedByUser, filterPermissions);
        } else {
            // Every single permission is expected to have a matching item.
            Utils.Log.e(LOG_TAG, "If go here mean, happen bugs!!!!" + setPermissionGranted);
        }
    }

    /**
     * Returns true only when at least one storage or media row was processed; false tells
     * changePermission to change the original row itself. Example: with targetSdkVersion 30 and an
     * item in READ_MEDIA_VISUAL, every STORAGE, READ_MEDIA_AURAL and READ_MEDIA_VISUAL row is
     * processed, including the item's own row.
     */
    private boolean combineGrantStorage(PermissionItem item, boolean setPermissionGranted,
            boolean grantBackground, boolean fixedByUser,
            String[] filterPermissions) {
        boolean grantSomeStorage = false;
        // TIRAMISU is API 33, so apps targeting 33 or higher never take the combined path and get
        // false back.
        if (mAppPermissions.getPackageInfo().applicationInfo.targetSdkVersion < Build.VERSION_CODES.TIRAMISU
                && ("android.permission-group.STORAGE".equals(item.mGroup.getName())
                || "android.permission-group.READ_MEDIA_AURAL".equals(item.mGroup.getName())
                || "android.permission-group.READ_MEDIA_VISUAL".equals(item.mGroup.getName()))) {
            int size = getPermissionItemCount();
            for (int i = 0; i < size; i++) {
                // The item parameter is reused as the loop variable. The caller's reference is
                // unaffected, but from here on item no longer names the row that was passed in.
                item = getPermissionItem(i);
                if ("android.permission-group.STORAGE".equals(item.mGroup.getName())
                        || "android.permission-group.READ_MEDIA_AURAL".equals(item.mGroup.getName())
                        || "android.permission-group.READ_MEDIA_VISUAL".equals(item.mGroup.getName())) {
                    processPermissionItemChange(item, setPermissionGranted, grantBackground,
                            fixedByUser, filterPermissions);
                    grantSomeStorage = true;
                }
            }
        }
        // Stays false if the table holds no storage or media rows, even when the condition above
        // was met.
        return grantSomeStorage;
    }
}
