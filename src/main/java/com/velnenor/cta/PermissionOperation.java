/*
 * Builds the rows of a per-app permission screen and applies switch changes to both the app's
 * runtime grants and a per-app status table reached through PermissionDataHelper. Construction
 * first loads table entries into mCtaPermissions, then processAppPermissionGroups turns each shown
 * permission group into a group row, sub rows tied to table columns, or both, all kept in
 * mItemList. A row's mId is its position in that list, so parent and child rows refer to each
 * other by index. Toggles go through processPermissionItemChange into PermissionItem.setOn or
 * setOff, which grant or revoke, write the table through setPermissionsStatus and notify the
 * PermissionChangeHandler.
 */
package com.velnenor.cta;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.velnenor.cta.model.AppManager;
import com.velnenor.cta.model.AppPermissionGroup;
import com.velnenor.cta.model.AppPermissions;
import com.velnenor.cta.model.Permission;
import com.velnenor.cta.provider.AppPermissionProviderInfo;
import com.velnenor.cta.provider.AppPermissionProviderInfo.PermissionData;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.cta.service.AppPermissionData;
import com.velnenor.cta.util.LocationUtils;
import com.velnenor.cta.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PermissionOperation {

    private static final String TAG = "PermissionOperation";

    /**
     * Receives every row change and denial; it may be null, and each call site checks for that.
     */
    protected final PermissionChangeHandler mHandler;

    protected Context mContext;

    protected AppPermissions mAppPermissions;

    /**
     * Row count captured at the end of processAppPermissionGroups; getPermissionItemCount returns
     * this value, not the live size of mItemList.
     */
    protected int mItemCount;

    /**
     * Flat list of group and sub rows; each row's mId equals its index here, which the sub, parent
     * and cascade index lists rely on.
     */
    protected List<PermissionItem> mItemList = new ArrayList<PermissionItem>();

    /**
     * Cached table entries for this app, one per column index that passed the load filter; built
     * once in processAppPermissionGroups while null and then reused.
     */
    protected List<AppPermissionData> mCtaPermissions;

    protected ApplicationInfo mAppInfo;

    protected PackageInfo mPackageInfo;

    /**
     * Set from FLAG_SYSTEM; without flush, system apps get only plain group rows apart from
     * location.
     */
    protected boolean mIsSystemApp = false;

    protected boolean mHasConfirmedRevoke = false;

    /**
     * Set only by the first constructor; when true, every row starts switched on, whatever the
     * runtime grant state.
     */
    protected boolean mLegacyApp = false;

    /**
     * Dialog closed by dismissDialog when it is showing.
     */
    private AlertDialog mDialog;

    /**
     * Marker stored in a sub row's mRelativePermission when the row maps only to a table column
     * and has no single manifest permission.
     */
    public static final String PERMISSION_ITEM_IS_DB_COLUMN = "DB_COLUMN";

    /**
     * Marker stored in mRelativePermission when a sub row stands for its whole runtime group.
     */
    public static final String PERMISSION_ITEM_IS_GROUP = "GROUP";

    /**
     * Always builds rows with flush set, so the table entries come from what the app requests
     * rather than from stored values; no runtime-to-table sync is done here.
     */
    public PermissionOperation(Context context, AppPermissions appPermissions, PermissionChangeHandler handler, boolean legacy) {
        mContext = context;
        mAppPermissions = appPermissions;
        mHandler = handler;
        mPackageInfo = appPermissions.getPackageInfo();
        mAppInfo = mPackageInfo.applicationInfo;
        mLegacyApp = legacy;
        // mCtaPermissions is still null at this point, so this call loads it before any row is
        // built.
        processAppPermissionGroups(true);
    }

    /**
     * mLegacyApp stays false here, so rows reflect real grant state; flush chooses whether
     * statuses are taken from grants (true) or from the stored table (false).
     */
    public PermissionOperation(Context context, AppPermissions appPermissions, boolean flush,
            PermissionChangeHandler handler) {
        mContext = context;
        mAppPermissions = appPermissions;
        mHandler = handler;
        mPackageInfo = appPermissions.getPackageInfo();
        mAppInfo = mPackageInfo.applicationInfo;

        // For apps targeting API 33 or later, stored "on" entries are first lowered to 0 where the
        // runtime permission is no longer granted, so the rows built next start from the corrected
        // table.
        if (mAppInfo.targetSdkVersion >= android.os.Build.VERSION_CODES.TIRAMISU) {
            syncRealRTStateForDB();
        }

        processAppPermissionGroups(flush);
    }

    /**
     * Links a sub row to its group only when the sub's permission is requested; otherwise the sub
     * is never added and its object is dropped. The parent gets the sub's index in its sub,
     * on-cascade and off-cascade lists, and the sub records the parent index and cascades back to
     * it. Because the sub is added before the next row is built, the next row's mId stays equal to
     * its list position.
     */
    private boolean relateParentSub(PermissionItem parent, PermissionItem sub) {
        if (!sub.mIsPermissionRequested) {
            return false;
        }
        mItemList.add(sub);
        parent.addSub(sub);
        parent.addOnCascade(sub);
        parent.addOffCascade(sub);
        sub.setParent(parent);
        sub.addOnCascade(parent);
        sub.addOffCascade(parent);
        return true;
    }

    protected void createLocationGroup(AppPermissionGroup group, boolean flush) {
        // The group row is added before the sub is built, so the sub's mId is one more than the
        // group's.
        PermissionItem groupItem = new PermissionItem(group);
        mItemList.add(groupItem);
        // One sub row covers the whole location group through the GROUP marker, indexed by the
        // location column.
        PermissionItem locationServiceSubItem = new PermissionItem(group,
                mContext.getString(R.string.cta_list_l1_turn_on_ls_app_txt),
                PermissionData.PERMISSION_LOCATION_INDEX,
                flush, PERMISSION_ITEM_IS_GROUP);
        relateParentSub(groupItem, locationServiceSubItem);
    }

    // Hide the network item for apps that should not show it.
    protected void createNetworkGroup(AppPermissionGroup group, boolean flush) {
        // Skips both rows when Utils.isNeedShowPackageList says this package should not show the
        // list; nothing is added to mItemList then.
        if (!Utils.isNeedShowPackageList(mContext, group.getPackageInfo())) {
            Utils.Log.d(TAG, "System app " + group.getPackageInfo().packageName + ", jump it!");
            return;
        }
        PermissionItem groupItem = new PermissionItem(group);
        mItemList.add(groupItem);
        // The network sub row maps to a table column only.
        PermissionItem networkSubItem = new PermissionItem(group,
                mContext.getString(R.string.cta_list_l1_turn_on_network_app_txt),
                PermissionData.PERMISSION_NETWORK_INDEX,
                flush, PERMISSION_ITEM_IS_DB_COLUMN);
        relateParentSub(groupItem, networkSubItem);
    }

    protected void createCameraGroup(AppPermissionGroup group, boolean flush) {
        // Camera group row followed by one sub row that stands for the whole group.
        PermissionItem cameraGroup = new PermissionItem(group);
        mItemList.add(cameraGroup);
        PermissionItem cameraSubItem = new PermissionItem(group,
                mContext.getString(R.string.cta_list_l1_turn_on_cam_picture_app_txt),
                PermissionData.PERMISSION_CAMERA_INDEX,
                flush, PERMISSION_ITEM_IS_GROUP);
        relateParentSub(cameraGroup, cameraSubItem);
    }

    protected void createMicrophoneGroup(AppPermissionGroup group, boolean flush) {
        // Microphone group row followed by one sub row for recording that stands for the whole
        // group.
        PermissionItem microPhoneGroup = new PermissionItem(group);
        mItemList.add(microPhoneGroup);
        PermissionItem microPhoneSubItem = new PermissionItem(group,
                mContext.getString(R.string.cta_list_l1_turn_on_recorder_only_app_txt),
                PermissionData.PERMISSION_RECORDING_INDEX,
                flush, PERMISSION_ITEM_IS_GROUP);
        relateParentSub(microPhoneGroup, microPhoneSubItem);
    }

    protected void createPhoneGroup(AppPermissionGroup group, boolean flush) {
        // Phone group row with up to two sub rows. Example: if the group lands at position 4 and
        // dialing is requested, the dial row gets id 5; if dialing is not requested, it is dropped
        // and call forwarding takes id 5.
        PermissionItem phoneGroup = new PermissionItem(group);
        mItemList.add(phoneGroup);

        // Tied to CALL_PHONE, so single-permission checks and grants target that permission.
        PermissionItem dialCallSubItem = new PermissionItem(group,
                mContext.getString(R.string.cta_list_l1_dial_call_app_txt),
                PermissionData.PERMISSION_DIAL_CALL_INDEX,
                flush, android.Manifest.permission.CALL_PHONE);
        relateParentSub(phoneGroup, dialCallSubItem);

        // Call forwarding has no manifest permission of its own and maps to a table column only.
        PermissionItem callForwardSubItem = new PermissionItem(group,
                mContext.getString(R.string.cta_list_l1_call_forward_app_txt),
                PermissionData.PERMISSION_CALL_FORWARD_INDEX,
                flush, PERMISSION_ITEM_IS_DB_COLUMN);
        relateParentSub(phoneGroup, callForwardSubItem);
    }

    protected void createCallLogGroup(AppPermissionGroup group, boolean flush) {
        // Call log group with read and modify sub rows tied to READ_CALL_LOG and WRITE_CALL_LOG.
        PermissionItem callLogGroup = new PermissionItem(group);
        mItemList.add(callLogGroup);

        PermissionItem readCallLogSubItem = new PermissionItem(group,
                mContext.getString(R.string.cta_list_l1_read_call_log_app_txt),
                PermissionData.PERMISSION_READ_CALL_LOG_INDEX,
                flush, android.Manifest.permission.READ_CALL_LOG);
        relateParentSub(callLogGroup, readCallLogSubItem);

        PermissionItem modifyCallLogSubItem = new PermissionItem(group,
                mContext.getString(R.string.cta_list_l1_modify_call_log_app_txt),
                PermissionData.PERMISSION_MODIFY_CALL_LOG_INDEX,
                flush, android.Manifest.permission.WRITE_CALL_LOG);
        relateParentSub(callLogGroup, modifyCallLogSubItem);
    }

    protected void createContactsGroup(AppPermissionGroup group, boolean flush) {
        // Contacts group with read and modify sub rows tied to READ_CONTACTS and WRITE_CONTACTS.
        PermissionItem contactsGroup = new PermissionItem(group);
        mItemList.add(contactsGroup);

        PermissionItem readConSubItem = new PermissionItem(group,
                mContext.getString(R.string.cta_list_l1_read_contacts_app_txt),
                PermissionData.PERMISSION_READ_CONTACTS_INDEX,
                flush, android.Manifest.permission.READ_CONTACTS);
        relateParentSub(contactsGroup, readConSubItem);

        PermissionItem modifyConSubItem = new PermissionItem(group,
                mContext.getString(R.string.cta_list_l1_modify_contacts_app_txt),
                PermissionData.PERMISSION_MODIFY_CONTACTS_INDEX,
                flush, android.Manifest.permission.WRITE_CONTACTS);
        relateParentSub(contactsGroup, modifyConSubItem);
    }

    protected void createSmsGroup(AppPermissionGroup group, boolean flush) {
        // SMS group with up to six sub rows; each one is added only if its column is requested, so
        // ids stay dense in list order.
        PermissionItem smsGroup = new PermissionItem(group);
        mItemList.add(smsGroup);

        PermissionItem sendSmsItem = new PermissionItem(group,
                mContext.getString(R.string.cta_list_l1_send_sms_app_txt),
                PermissionData.PERMISSION_SEND_SMS_INDEX,
                flush, android.Manifest.permission.SEND_SMS);
        relateParentSub(smsGroup, sendSmsItem);

        // Sending MMS maps to a table column only.
        PermissionItem sendMmsItem = new PermissionItem(group,
                mContext.getString(R.string.cta_list_l1_send_mms_app_txt),
                PermissionData.PERMISSION_SEND_MMS_INDEX,
                flush, PERMISSION_ITEM_IS_DB_COLUMN);
        relateParentSub(smsGroup, sendMmsItem);

        PermissionItem readSmsItem = new PermissionItem(group,
                mContext.getString(R.string.cta_list_l1_read_sms_app_txt),
                PermissionData.PERMISSION_READ_SMS_INDEX,
                flush, android.Manifest.permission.READ_SMS);
        relateParentSub(smsGroup, readSmsItem);

        // Changing SMS maps to a table column only.
        PermissionItem modifySmsItem = new PermissionItem(group,
                mContext.getString(R.string.cta_list_l1_modify_sms_app_txt),
                PermissionData.PERMISSION_MODIFY_SMS_INDEX,
                flush, PERMISSION_ITEM_IS_DB_COLUMN);
        relateParentSub(smsGroup, modifySmsItem);

        PermissionItem receiveSmsItem = new PermissionItem(group,
                mContext.getString(R.string.cta_list_l1_receive_sms_app_txt),
                PermissionData.PERMISSION_RECEIVE_SMS_INDEX,
                flush, android.Manifest.permission.RECEIVE_SMS);
        relateParentSub(smsGroup, receiveSmsItem);

        PermissionItem receiveMmsItem = new PermissionItem(group,
                mContext.getString(R.string.cta_list_l1_receive_mms_app_txt),
                PermissionData.PERMISSION_RECEIVE_MMS_INDEX,
                flush, android.Manifest.permission.RECEIVE_MMS);
        relateParentSub(smsGroup, receiveMmsItem);
    }

    protected void createCalendarGroup(AppPermissionGroup group, boolean flush) {

        // Calendar group with read and modify sub rows tied to READ_CALENDAR and WRITE_CALENDAR.
        PermissionItem calendarGroup = new PermissionItem(group);
        mItemList.add(calendarGroup);

        PermissionItem readCalendarSubItem = new PermissionItem(group,
                mContext.getString(R.string.cta_list_l1_read_calendar_app_txt),
                PermissionData.PERMISSION_READ_CALENDAR_INDEX,
                flush, android.Manifest.permission.READ_CALENDAR);
        relateParentSub(calendarGroup, readCalendarSubItem);

        PermissionItem modifyCalendarSubItem = new PermissionItem(group,
                mContext.getString(R.string.cta_list_l1_modify_calendar_app_txt),
                PermissionData.PERMISSION_MODIFY_CALENDAR_INDEX,
                flush, android.Manifest.permission.WRITE_CALENDAR);
        relateParentSub(calendarGroup, modifyCalendarSubItem);
    }


    // Hide the package list item for apps that should not show it.
    protected void createPackageListGroup(AppPermissionGroup group, boolean flush) {
        // Same visibility check as the network group.
        if (!Utils.isNeedShowPackageList(mContext, group.getPackageInfo())) {
            Utils.Log.d(TAG, "System app " + group.getPackageInfo().packageName + ", jump it!");
            return;
        }
        // Added as a lone sub row with no group row and no parent, so mParentIndex stays -1; it is
        // added even when the column is not requested.
        PermissionItem queryPackages = new PermissionItem(group,
                mContext.getString(R.string.query_package_list_description),
                PermissionData.PERMISSION_QUERY_ALL_PACKAGES_INDEX,
                flush, PERMISSION_ITEM_IS_DB_COLUMN);
        mItemList.add(queryPackages);
    }

    // Hide the certification finger item for apps that should not show it.
    protected void createFingerGroup(AppPermissionGroup group, boolean flush) {
        // Same visibility check as the network and package list groups.
        if (!Utils.isNeedShowPackageList(mContext, group.getPackageInfo())) {
            Utils.Log.d(TAG, "System app " + group.getPackageInfo().packageName + ", jump it!");
            return;
        }
        // Another lone sub row with no parent, mapped to the fingerprint certificate column.
        PermissionItem queryPackages = new PermissionItem(group,
                mContext.getString(R.string.finger_certificate_list_label),
                PermissionData.PERMISSION_AUTH_FINGER_INDEX,
                flush, PERMISSION_ITEM_IS_DB_COLUMN);
        mItemList.add(queryPackages);
    }

    /* Screen capture status */
    public void refreshPermissionFromAppOpsMode() {
        // Walks the cached entries in order. Entries before the screen capture entry are re-read
        // from the table; reaching the screen capture entry syncs it from the app-op mode and ends
        // the walk, so entries after it keep their cached status.
        PermissionDataHelper permDataHelper = new PermissionDataHelper(mContext,
                "sqlite");
        for (AppPermissionData ctaPerm : mCtaPermissions) {
            if (PermissionData.PERMISSION_SCREEN_CAPTURE_INDEX == ctaPerm.permissionIndex) {
                PermissionItem screenCapturePermItem = null;
                for (PermissionItem p : mItemList) {
                    // Looks for the first row whose group is named "screen_capture"; if none
                    // exists, only the table and cache are updated.
                    if ("screen_capture".equals(
                            p.mGroup.getName())) {
                        screenCapturePermItem = p;
                        break;
                    }
                }
                // MODE_ALLOWED for OP_PROJECT_MEDIA writes 1 to the table and cache and turns the
                // row on; any other mode writes 2 and turns it off.
                if (AppManager.checkMode_OP_PROJECT_MEDIA(mContext, mAppInfo.uid,
                        mPackageInfo.packageName) == AppOpsManager.MODE_ALLOWED) {
                    // Turn screen capture permission to on.
                    permDataHelper.setPermission(mAppInfo.uid, mPackageInfo.packageName,
                            PermissionData.PERMISSION_SCREEN_CAPTURE_INDEX,
                            1);
                    ctaPerm.permissionStatus = 1;
                    if (null != screenCapturePermItem) {
                        // Refresh runtime data.
                        screenCapturePermItem.mOn = true;
                    }
                } else {
                    // Turn screen capture permission to off.
                    permDataHelper.setPermission(mAppInfo.uid, mPackageInfo.packageName,
                            PermissionData.PERMISSION_SCREEN_CAPTURE_INDEX,
                            2);
                    ctaPerm.permissionStatus = 2;
                    if (null != screenCapturePermItem) {
                        // Refresh runtime data.
                        screenCapturePermItem.mOn = false;
                    }
                }
                return;
            } else {
                int ctaPermStatus = permDataHelper.getPermission(mAppInfo.uid,
                        mPackageInfo.packageName, ctaPerm.permissionIndex);
                // A stored 3 leaves the cached status unchanged; any other stored value replaces
                // it.
                if (3 != ctaPermStatus) {
                    ctaPerm.permissionStatus = ctaPermStatus;
                }
            }
        }
    }

    /**
     * Only lowers table entries and never raises them: a stored 1 becomes 0 when the runtime
     * permission is not granted. System apps and apps absent from the table are skipped.
     */
    protected void syncRealRTStateForDB() {
        mIsSystemApp = (mAppInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        if (mIsSystemApp || !Utils.isAppExistInDB(mContext, mPackageInfo)) {
            Utils.Log.d(TAG, "SystemApp or app not exist in db, do not sync real state, jump it. ");
            return;
        }

        for (AppPermissionGroup perm : mAppPermissions.getPermissionGroups()) {
            // Custom groups have no runtime permissions to compare, so they are left as stored.
            if (Utils.isCustomPermissionGroup(perm.getName())) {
                continue;
            } else if (Manifest.permission_group.PHONE.equals(perm.getName())
                    || Manifest.permission_group.CONTACTS.equals(perm.getName())
                    || Manifest.permission_group.SMS.equals(perm.getName())
                    || Manifest.permission_group.CALL_LOG.equals(perm.getName())
                    || Manifest.permission_group.CALENDAR.equals(perm.getName())) {
                // These groups map each member permission to its own column, so each is checked
                // alone with a one-element array.
                for (Permission groupPerm : perm.getPermissions()) {
                    applyRejectState(perm, groupPerm.getName(),
                            new String[] { groupPerm.getName() });
                }
                continue;
            } else if (Manifest.permission_group.CAMERA.equals(perm.getName())) {
                // Camera, microphone and location each check the whole group (null array) and
                // store the result under one representative permission's column.
                applyRejectState(perm, Manifest.permission.CAMERA, null);
                continue;
            } else if (Manifest.permission_group.MICROPHONE.equals(perm.getName())) {
                applyRejectState(perm, Manifest.permission.RECORD_AUDIO, null);
                continue;
            } else if (Manifest.permission_group.LOCATION.equals(perm.getName())) {
                applyRejectState(perm, Manifest.permission.ACCESS_FINE_LOCATION, null);
                continue;
            }
        }
    }

    /**
     * Utils.permissionToDbColumn gives the column index in element 0, or -1 when the permission
     * has no column. The table is touched only when the runtime check fails and the stored status
     * is exactly 1, which is then rewritten as 0.
     */
    private void applyRejectState(AppPermissionGroup group, String perm, String[] singleton) {
        int[] resourceInfo = Utils.permissionToDbColumn(perm);
        if (!group.areRuntimePermissionsGranted(singleton)) {
            PermissionDataHelper permDataHelper = new PermissionDataHelper(mContext,
                    "sqlite");
            // Checked only after a failed grant check, so granted permissions without a column
            // pass silently.
            if (resourceInfo[0] == -1) {
                Utils.Log.w(TAG, "-1 Permission " + perm + " not mapping in DB!");
                return;
            }
            int status = permDataHelper.getPermission(mPackageInfo.applicationInfo.uid,
                    mPackageInfo.packageName, resourceInfo[0]);
            if (status == 1) {
                permDataHelper.setPermission(mPackageInfo.applicationInfo.uid,
                        mPackageInfo.packageName, resourceInfo[0],
                        0);
                Utils.Log.d(TAG, "Sync " + perm + " into db for: " + mPackageInfo.packageName);
            }
        }
    }

    protected void processAppPermissionGroups(boolean flush) {
        Utils.Log.d(TAG, "mCtaPermissions:" + mCtaPermissions);
        // Loads the cache once. With flush, each requested column gets an entry with status 3 and
        // the table is not read; without flush, entries come from the table and columns stored as
        // 3 get no entry. A sub row whose column has no entry is then treated as not requested and
        // is dropped.
        if (mCtaPermissions == null) {
            mCtaPermissions = new ArrayList<AppPermissionData>();
            PermissionDataHelper permDataHelper = new PermissionDataHelper(mContext,
                    "sqlite");
            for (int i = 0; i < AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS.length; i++) {
                if (flush) {
                    // Status 3 never equals the 1 or 0 that sub row constructors pass to
                    // setPermissionsStatus, so in flush mode every requested column is written to
                    // the table as rows are built.
                    if (Utils.isPermissionRequested(mContext, i, mPackageInfo)) {
                        mCtaPermissions.add(new AppPermissionData(i,
                                3));
                    }
                } else {
                    // Package list permission still at its default value is treated as off.
                    if (PermissionData.PERMISSION_QUERY_ALL_PACKAGES_INDEX == i &&
                            3 == permDataHelper
                            .getPermission(
                                    mAppInfo.uid, mPackageInfo.packageName, i)) {
                        mCtaPermissions.add(new AppPermissionData(i,
                                0));
                        continue;
                    }

                    int status = permDataHelper.getPermission(mAppInfo.uid,
                            mPackageInfo.packageName, i);
                    if (3 != status) {
                        mCtaPermissions.add(new AppPermissionData(i, status));
                    }
                }
            }
        }

        // Recomputed here because the first constructor does not run syncRealRTStateForDB, which
        // also sets it.
        mIsSystemApp = (mAppInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

        mItemCount = 0;
        // Groups with no dedicated builder are held here so their plain rows come after every
        // known group, in first-seen order.
        ArrayList<AppPermissionGroup> backUpPerms = new ArrayList<AppPermissionGroup>();
        for (AppPermissionGroup perm : mAppPermissions.getPermissionGroups()) {
            if (!Utils.shouldShowPermission(perm, mPackageInfo.packageName)) {
                continue;
            }
            // Groups fixed by policy get no row at all.
            if (perm.isPolicyFixed()) {
                // Policy-fixed groups are not shown.
                continue;
            }

            // find the same groups item.
            boolean find = false;
            // A group already in mItemList is skipped. mItemList is never cleared, so calling this
            // again only adds rows for groups that are new.
            for (PermissionItem item : mItemList) {
                String groupName = perm.getName();
                if (groupName.equals(item.mGroupName)) {
                    find = true;
                    break;
                }
            }

            if (!find) {
                String groupName = perm.getName();
                Utils.Log.d(TAG, "groupName:" + groupName);

                // Custom groups that are not defined by Android.
                ArrayList<String> specialPermissionList = new ArrayList<String>();
                specialPermissionList.add("android.permission-group.NETWORK");
                specialPermissionList.add("android.permission-group.QUERY_ALL_PACKAGES");
                specialPermissionList.add("android.permission-group.CERTIFICATION_FINGER");

                // Location is built for every app, system or not and with or without flush.
                if (groupName.equals(Manifest.permission_group.LOCATION)) {
                    createLocationGroup(perm, flush);
                } else if (flush || !mIsSystemApp) {
                    if (groupName.equals(Manifest.permission_group.CAMERA)) {
                        createCameraGroup(perm, flush);
                    } else if (groupName.equals(Manifest.permission_group.MICROPHONE)) {
                        createMicrophoneGroup(perm, flush);
                    } else if (groupName.equals(Manifest.permission_group.PHONE)) {
                        createPhoneGroup(perm, flush);
                    } else if (groupName.equals(Manifest.permission_group.CONTACTS)) {
                        createContactsGroup(perm, flush);
                    } else if (groupName.equals(Manifest.permission_group.SMS)) {
                        createSmsGroup(perm, flush);
                    } else if (groupName.equals("android.permission-group.NETWORK")) {
                        createNetworkGroup(perm, flush);
                    } else if (groupName.equals(Manifest.permission_group.CALENDAR)) {
                        createCalendarGroup(perm, flush);
                    } else if (groupName.equals(Manifest.permission_group.CALL_LOG)) {
                        createCallLogGroup(perm, flush);
                    } else if (groupName.equals("android.permission-group.QUERY_ALL_PACKAGES")) {
                        createPackageListGroup(perm, flush);
                    } else if (groupName.equals("android.permission-group.CERTIFICATION_FINGER")) {
                        createFingerGroup(perm, flush);
                    } else if (!isGroupAlreadyCreated(backUpPerms, perm)) {
                         backUpPerms.add(perm);
                    } else {
                        Utils.Log.w(TAG, "group [" + perm.getName() + "] already created.");
                    }
                } else if (!specialPermissionList.contains(groupName)) {
                    // System app without flush: only a plain group item.
                    PermissionItem groupItem = new PermissionItem(perm);
                    mItemList.add(groupItem);
                }
            }
        } // end: perm loop

        // Each queued group becomes a group row with no subs; its mId matches because it is added
        // right after being built.
        for (AppPermissionGroup perm : backUpPerms) {
          mItemList.add(new PermissionItem(perm));
        }

        mItemCount = mItemList.size();
    }

    /**
     * Finds the cached entry for the column index and writes the table only when the status
     * changes, passing true as the extra argument. Returns true whenever an entry exists, even
     * with no write, and false when the index is not cached or an exception is thrown. Sub row
     * constructors use this result as the "requested" flag. Example: in flush mode an entry holds
     * 3; a granted group passes 1, so 1 is written and true is returned.
     */
    public boolean setPermissionsStatus(int index, int status) {
        Utils.Log.d(TAG,
                "setPermissionsStatus id:" + index + " status:" + status);
        boolean isSuccess = false;
        PermissionDataHelper permDataHelper = new PermissionDataHelper(mContext,
                "sqlite");
        try {
            for (AppPermissionData ctaPerm : mCtaPermissions) {
                if (ctaPerm.permissionIndex == index) {
                    if (ctaPerm.permissionStatus != status) {
                        permDataHelper.setPermission(mAppInfo.uid, mPackageInfo.packageName,
                                ctaPerm.permissionIndex, status, true);
                        ctaPerm.permissionStatus = status;
                    }
                    isSuccess = true;
                    break;
                }
            }
        } catch (Exception ex) {
            Utils.Log.e(TAG, "setPermissionsStatus failed", ex);
        }
        return isSuccess;
    }

    public int getPermissionItemCount() {
        return mItemCount;
    }

    /**
     * Position is the row's mId; an index outside mItemList throws from List.get.
     */
    public PermissionItem getPermissionItem(int position) {
        return mItemList.get(position);
    }

    /**
     * Changes only the row's local on and background flags and notifies the handler; no grant,
     * revoke or table write happens, and fixedByUser is ignored.
     */
    public void processPermissionItemChange(PermissionItem item, boolean newValue, boolean bgOn,
            boolean fixedByUser) {
        if (item != null) {
            item.saveStatus(newValue, bgOn);
        }
    }

    /**
     * Applies a switch change for real: setOn or setOff change grants and the table. singleton
     * narrows the grant to listed permissions; null leaves the choice to the group.
     */
    public void processPermissionItemChange(PermissionItem item, boolean newValue, boolean bgOn,
            boolean fixedByUser, String[] singleton) {
        if (item != null) {

            // For a group row that LocationUtils reports as a location group of a provider app,
            // the change is refused: the handler gets the opposite of the requested value so it
            // can restore the switch, and a dialog explains why.
            if ((PermissionItemType.PERMISSION_GROUP == item.mType)
                    && LocationUtils.isLocationGroupAndProvider(item.mGroupName,
                            mPackageInfo.packageName)) {
                if (mHandler != null) {
                    mHandler.onPermissionChangeDenied(item, !newValue);
                }
                LocationUtils.showLocationDialog(mContext,
                        mAppInfo.loadLabel(mContext.getPackageManager()), null);
                return;
            }

            if (newValue) {
                item.setOn(newValue, bgOn, fixedByUser, singleton);
            } else {
                item.setOff(fixedByUser, singleton);
            }
        }
    }

    /**
     * Does nothing when no dialog exists or it is already hidden.
     */
    public void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * One screen row, either a group row (PERMISSION_GROUP) or a sub row tied to a table column
     * (PERMISSION_CTA). Rows reach each other only through list indexes, so a row's mId must match
     * its place in mItemList.
     */
    public class PermissionItem {

        public static final int TYPE_GROUP = 0;

        public static final int TYPE_SUB = 1;

        public AppPermissionGroup mGroup;

        public String mGroupName;

        /**
         * Index in mItemList at build time; stays correct because each row is added before the
         * next one is constructed.
         */
        public int mId;

        public String mSubName;

        /**
         * Table column index for sub rows; -1 on group rows.
         */
        public int mPermissionIndex = -1;

        /**
         * A manifest permission name, or one of the DB_COLUMN and GROUP markers; empty on group
         * rows.
         */
        public String mRelativePermission = "";

        public PermissionItemType mType;

        protected boolean mOn;

        /**
         * Decides whether relateParentSub keeps a sub row; set from legacy request checks, from
         * setPermissionsStatus, or when a cached entry is found.
         */
        public boolean mIsPermissionRequested = false;

        /**
         * Background switch state recorded by saveStatus.
         */
        protected boolean isBgOn = false;

        public Object mTag;

        /**
         * mId of the parent group row, or -1 for group rows and lone sub rows.
         */
        protected int mParentIndex = -1;

        /**
         * mId values of this group's kept sub rows; setOn and setOff walk them to update each
         * sub's column.
         */
        protected List<Integer> mSubItem = new ArrayList<Integer>();

        /**
         * mId values of rows linked by relateParentSub in either direction; kept alongside the
         * off-cascade list.
         */
        private List<Integer> mOnCascadeItem = new ArrayList<Integer>();

        private List<Integer> mOffCascadeItem = new ArrayList<Integer>();

        /**
         * A group row is on when all runtime permissions in its group are granted (argument
         * false), or always on for legacy apps.
         */
        public PermissionItem(AppPermissionGroup group) {
            mId = mItemList.size();
            mGroup = group;
            mGroupName = group.getName();

            if (mLegacyApp) {
                mOn = true;
            } else {
                mOn = group.areRuntimePermissionsGranted(false);
            }

            Utils.Log
                    .d(TAG, "Item Group mOn=" + mOn + ", mGroupName=" + mGroupName + ", mLegacyApp = " + mLegacyApp);

            mType = PermissionItemType.PERMISSION_GROUP;
        }

        /**
         * A sub row starts from grant state or stored status depending on flush; building it may
         * write to the table, so mCtaPermissions must already be loaded.
         */
        public PermissionItem(AppPermissionGroup group, String subName, int permissionIndex,
                boolean flush, String relativePermission) {
            mId = mItemList.size();
            mGroup = group;
            mGroupName = group.getName();
            mSubName = subName;
            mType = PermissionItemType.PERMISSION_CTA;
            mPermissionIndex = permissionIndex;
            mRelativePermission = relativePermission;

            // Legacy apps: the row is always on, and it is kept only if
            // Utils.isPermissionRequested says the column is requested.
            if (mLegacyApp) {
                mOn = true;
                if (Utils.isPermissionRequested(mContext, mPermissionIndex, group.getPackageInfo())) {
                    mIsPermissionRequested = true;
                }
            } else {
                // Location, camera and microphone items of one-time groups.
                if ((mPermissionIndex == PermissionData.PERMISSION_LOCATION_INDEX
                        || mPermissionIndex == PermissionData.PERMISSION_CAMERA_INDEX
                        || mPermissionIndex == PermissionData.PERMISSION_RECORDING_INDEX)
                        && mGroup.isOneTime()) {
                    if (mGroup.areRuntimePermissionsGranted(false)) {
                        mIsPermissionRequested = setPermissionsStatus(mPermissionIndex,
                                1);
                    } else {
                        mIsPermissionRequested = setPermissionsStatus(mPermissionIndex,
                                0);
                    }

                }


                // With flush, the runtime grant decides both the row state and the stored status;
                // the return value marks whether a cached entry existed.
                if (flush) {
                    mOn = mGroup.areRuntimePermissionsGranted(flush);
                    if (mOn) {
                        mIsPermissionRequested = setPermissionsStatus(mPermissionIndex,
                                1);
                    } else {
                        mIsPermissionRequested = setPermissionsStatus(mPermissionIndex,
                                0);
                    }
                } else {
                    // Without flush, the cached entry decides: 0 shows off and any non-zero status
                    // shows on. With no entry, the row stays off and not requested, so
                    // relateParentSub drops it.
                    for (AppPermissionData ctaPerm : mCtaPermissions) {
                        if (ctaPerm.permissionIndex == mPermissionIndex) {
                            if (ctaPerm.permissionStatus == 0) {
                                mOn = false;
                            } else {
                                mOn = true;
                            }
                            mIsPermissionRequested = true;
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Local update only; notifies the handler with the new value.
         */
        private void saveStatus(boolean newValue, boolean isBgPermissionOn) {
            isBgOn = isBgPermissionOn;
            mOn = newValue;
            if (mHandler != null) {
                mHandler.onPermissionChange(this, mOn);
            }
        }

        /**
         * Sub rows: store 1, notify, then grant the group (or the permissions in singleton), and
         * grant or revoke the background group according to bgOn. Group rows: grant first, store 1
         * for every kept sub's column, then notify and handle the background group the same way.
         */
        private void setOn(boolean newValue, boolean bgOn, boolean fixedByUser, String[] singleton) {
            Utils.Log.d(TAG, "setOn "+ mType);
            if (mType != PermissionItemType.PERMISSION_GROUP) {
                mOn = true;

                setPermissionsStatus(mPermissionIndex,
                        1);

                if (mHandler != null) {
                    mHandler.onPermissionChange(this, mOn);
                }
                mGroup.grantRuntimePermissions(newValue, fixedByUser, singleton);

                AppPermissionGroup bgPermissions = mGroup.getBackgroundPermissions();

                if (bgPermissions != null) {
                    if (bgOn) {
                        bgPermissions.grantRuntimePermissions(newValue, fixedByUser);
                    } else {
                        bgPermissions.revokeRuntimePermissions(false);
                    }
                }
            } else {
                mOn = true;
                mGroup.grantRuntimePermissions(newValue, fixedByUser, singleton);
                // Each sub's column is set to 1 even if that sub's own permission was not named in
                // singleton.
                if (mSubItem.size() > 0) {
                    for (Integer index : mSubItem) {
                        PermissionItem item = getPermissionItem(index);
                        if (item != null) {
                            Utils.Log.d(TAG, "On item.SubName= "+ item.mSubName);
                            setPermissionsStatus(item.mPermissionIndex,
                                    1);
                        }
                    }
                }

                if (mHandler != null) {
                    mHandler.onPermissionChange(this, mOn);
                }
                AppPermissionGroup bgPermissions = mGroup.getBackgroundPermissions();
                if (bgPermissions != null) {
                    if (bgOn) {
                        bgPermissions.grantRuntimePermissions(newValue, fixedByUser, singleton);
                    } else {
                        bgPermissions.revokeRuntimePermissions(false);
                    }
                }
            }
        }

        /**
         * Sub rows: store 0, revoke the listed permissions, always revoke background permissions,
         * and notify last. Group rows: revoke the whole runtime group and store 0 for each sub, or
         * for custom groups only store 0 in the group's single column; background permissions are
         * revoked in both cases.
         */
        private void setOff(boolean fixedByUser, String[] singleton) {
            Utils.Log.d(TAG, "setOff "+ mType);
            if (mType != PermissionItemType.PERMISSION_GROUP) { // Sub Item
                mOn = false;

                setPermissionsStatus(mPermissionIndex,
                        0);

                mGroup.revokeRuntimePermissions(fixedByUser, singleton);

                AppPermissionGroup bgPermissions = mGroup.getBackgroundPermissions();
                if (bgPermissions != null) {
                    bgPermissions.revokeRuntimePermissions(false);
                }

                if (mHandler != null) {
                    mHandler.onPermissionChange(this, mOn);
                }
            } else { // GroupItem
                mOn = false;

                // Custom groups have no runtime permissions to revoke, so only the table is
                // changed for them.
                if (!Utils.isCustomPermissionGroup(mGroupName)) {
                    mGroup.revokeRuntimePermissions(fixedByUser);
                    if (mSubItem.size() > 0) {
                        for (Integer index : mSubItem) {
                            PermissionItem item = getPermissionItem(index);
                            if (item != null) {
                                Utils.Log.d(TAG,"Off item.SubName= "+ item.mSubName);
                                setPermissionsStatus(item.mPermissionIndex,
                                        0);
                            }
                        }
                    }
                } else { // Special network/querypackages/fingercertification
                         // group impact DB directly.
                    if (mGroupName.equals("android.permission-group.NETWORK")) {
                        setPermissionsStatus(PermissionData.PERMISSION_NETWORK_INDEX,
                                0);
                    } else if (mGroupName.equals("android.permission-group.QUERY_ALL_PACKAGES")) {
                        setPermissionsStatus(PermissionData.PERMISSION_QUERY_ALL_PACKAGES_INDEX,
                                0);
                    } else if (mGroupName.equals("android.permission-group.CERTIFICATION_FINGER")) {
                        setPermissionsStatus(PermissionData.PERMISSION_AUTH_FINGER_INDEX,
                                0);
                    }
                }

                // Background permissions are always revoked when a group is turned off, whatever
                // the background switch shows.
                AppPermissionGroup bgPermissions = mGroup.getBackgroundPermissions();
                if (bgPermissions != null) {
                    bgPermissions.revokeRuntimePermissions(false);
                }
                if (mHandler != null) {
                    mHandler.onPermissionChange(this, mOn);
                }
            }
        }

        /**
         * Stores the parent's index, not a reference, so it is only valid while mItemList keeps
         * its order.
         */
        private void setParent(PermissionItem parent) {
            mParentIndex = parent.mId;
        }

        private void addSub(PermissionItem sub) {
            mSubItem.add(sub.mId);
        }

        /**
         * Number of kept sub rows; 0 for sub rows and for groups whose subs were all dropped.
         */
        public int getSubItemListSize() {
            return mSubItem.size();
        }

        private void addOnCascade(PermissionItem onCascade) {
            mOnCascadeItem.add(onCascade.mId);
        }

        private void addOffCascade(PermissionItem offCascade) {
            mOffCascadeItem.add(offCascade.mId);
        }
    }

    /**
     * PERMISSION_GROUP rows act on the whole runtime group; PERMISSION_CTA rows are sub rows
     * backed by a table column.
     */
    public enum PermissionItemType {
        PERMISSION_GROUP,
        PERMISSION_CTA
    }

    /**
     * Callbacks raised by row changes.
     */
    public interface PermissionChangeHandler {

        /**
         * Called after a row's state and grants have been updated, with the row's new on value.
         */
        void onPermissionChange(PermissionItem item, boolean newValue);

        /**
         * Called when a change is refused; newValue is the state the switch should return to.
         */
        void onPermissionChangeDenied(PermissionItem item, boolean newValue);
    }

    /**
     * Linear name match over the queued groups; used so a repeated unknown group is queued only
     * once.
     */
    private boolean isGroupAlreadyCreated(ArrayList<AppPermissionGroup> backUpPerms,
            AppPermissionGroup perm) {
        for (AppPermissionGroup p : backUpPerms) {
            if (p.getName().equals(perm.getName())) {
                return true;
            }
        }

        return false;
    }
}
