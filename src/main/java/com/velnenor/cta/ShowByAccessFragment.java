/*
 * Shows permission groups in a list with each group's granted/total app counts, split into two
 * lists. Groups declared by the "android" package go into the main list, together with extra
 * per-permission rows. All other groups go into a second list, which is reached through one
 * summary row at the end of the main list. onCreate wires a PermissionGroups loader to this
 * fragment as its callback, and onResume asks it to refresh. Each change arrives in updateUI,
 * which rebuilds both lists and starts one PermissionApps load per group to fill in its counts. A
 * click either swaps to the second list or opens SinglePermissionAppsActivity with extras that
 * describe the chosen group or single permission.
 */
package com.velnenor.cta;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.ArraySet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.cta.drawer.DrawerHelper;
import com.velnenor.cta.model.PermissionApps;
import com.velnenor.cta.model.PermissionGroup;
import com.velnenor.cta.model.PermissionGroups;
import com.velnenor.cta.provider.AppPermissionProviderInfo.PermissionData;
import com.velnenor.cta.provider.PermissionDataCache;
import com.velnenor.cta.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;


/**
 * Show by access
 */
public class ShowByAccessFragment extends ListFragment implements PermissionGroups.PermissionsGroupsChangeCallback {

    private static final String LOG_TAG = "ShowByAccessFragment";
    /**
     * Name given to every extra per-permission row that updateUI inserts. All those rows share
     * this one name, so onListItemClick tells them apart by label, not by name.
     */
    private static final String MARK_FOR_CTA = "cta.permission.group";
    /**
     * Backing list of mSysAdapter, in display order: each "android" group is followed right away
     * by its extra rows, and the summary row comes last when other groups exist.
     */
    private final ArrayList<PermissionGroup> mPGsSys = new ArrayList<PermissionGroup>();
    /**
     * Backing list of mOtherAdapter, filled with every group whose declaring package is not
     * "android".
     */
    private final ArrayList<PermissionGroup> mPGsOther = new ArrayList<PermissionGroup>();
    private PermissionGroups mPermissions;
    /**
     * True while the second list is shown. turnToExtraView sets it, turnToNormalView clears it,
     * and onDestroy reads it to restore the drawer toggle.
     */
    private boolean extra = false;
    /**
     * mPGAdapter always points at whichever adapter is currently set on the list, so async count
     * loads notify the visible list. mOtherAdapter is created only on the first switch to the
     * second list.
     */
    private PermissionGroupAdapter mPGAdapter,mSysAdapter,mOtherAdapter;
    private View mView;
    /**
     * Public static flag that other code can set. The next onResume resets it and drops the cached
     * groups before refreshing.
     */
    public static boolean IS_NEED_REFRESH = false;
    /**
     * Package set passed to getGrantedCount and getTotalCount, so the counts only consider these
     * packages.
     */
    private ArraySet<String> mLauncherPkgs;
    /**
     * Time of the last click that launched an activity. With a 1000 ms gap, a click at 5600 after
     * one at 4500 launches, while a click at 5000 is ignored because 500 is not greater than 1000.
     */
    private long mLastClickTime = 0;
    public static final int MIN_DOUBLE_CLICK_DELAY_TIME = 1000;
    PackageManager mPkgmanager;
    /**
     * Name of the single summary row that opens the second list. The adapter and the click handler
     * compare it ignoring case, but updateUI compares it with exact equals.
     */
    private static final String MARK_FOR_ADDITIONAL = "additional.permission.group";
    /**
     * Labels of the extra rows. onListItemClick matches them exactly, and
     * getCTAPermissionNameResId repeats the same text as literals, so a change to one label must
     * be made in both places. Take Picture and Recording are handled on click and in the name
     * lookup, but updateUI never adds them.
     */
    private static final String PERMISSION_TAKE_PICTURE = "Take Picture";
    private static final String PERMISSION_READ_CALL_LOG = "Read Call Log";
    private static final String PERMISSION_MODIFY_CALL_LOG = "Modify Call Log";
    private static final String PERMISSION_TAKE_PHONE_CALL = "Take Phone Call";
    private static final String PERMISSION_FORWARD_CALL = "Forward Call";
    private static final String PERMISSION_SEND_SMS = "Send SMS";
    private static final String PERMISSION_SEND_MMS = "Send MMS";
    private static final String PERMISSION_READ_MESSAGE = "Read Message";
    private static final String PERMISSION_MODIFY_MESSAGE = "Modify Message";
    private static final String PERMISSION_RECEIVE_SMS = "Receive SMS";
    private static final String PERMISSION_RECEIVE_MMS = "Receive MMS";
    private static final String PERMISSION_READ_CONTACTS = "Read Contacts";
    private static final String PERMISSION_MODIFY_CONTACTS = "Modify Contacts";
    private static final String PERMISSION_READ_CALENDAR = "Read Calendar";
    private static final String PERMISSION_MODIFY_CALENDAR = "Modify Calendar";
    private static final String PERMISSION_RECORDING = "Recording";

    /**
     * Adapter used for both lists. The layout id handed to super is not used for rows, because
     * getView always inflates show_by_access_item itself.
     */
    class PermissionGroupAdapter extends ArrayAdapter<PermissionGroup> {

        /**
         * Cast to Activity in getView to reach its LayoutInflater, so the context passed in must
         * be an Activity.
         */
        public Context mContext;

        public PermissionGroupAdapter(final Context context, final int layout,
                final List<PermissionGroup> permissionGroups) {
            super(context, layout, permissionGroups);
            Utils.Log.d(LOG_TAG, "PermissionGroupAdapter list:" + permissionGroups.size());
            this.mContext = context;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            ViewHolder holder = null;
            View listItemView;
            // A fresh row is inflated once and its three child views are cached in a ViewHolder
            // tag. Recycled rows reuse that tag and skip the findViewById lookups.
            if (convertView == null) {
                listItemView = ((Activity) mContext).getLayoutInflater().inflate(
                        R.layout.show_by_access_item, parent, false);
                holder = new ViewHolder();
                holder.accessItemIcon = (ImageView) listItemView
                        .findViewById(R.id.access_item_icon);
                holder.permissionName = (TextView) listItemView
                        .findViewById(R.id.permission_name);
                holder.permissionCount = (TextView) listItemView
                        .findViewById(R.id.permission_count);
                listItemView.setTag(holder);
            } else {
                listItemView = convertView;
                holder = (ViewHolder) listItemView.getTag();
            }

            // Binding happens on every call, whether the row is new or recycled, so each
            // visibility must be set explicitly; otherwise a recycled row keeps the state of its
            // previous item.
            updatePermissionGroupView(getItem(position), holder);
            return listItemView;
        }

        /**
         * Picks one of three row styles. The summary row shows a tinted generic icon and the
         * other-apps text with the granted count, for example "text (4)" for four other groups. A
         * group with an icon shows its label and "granted/total" plus a suffix. A group without an
         * icon shows a mapped label and no count.
         */
        private void updatePermissionGroupView(final PermissionGroup group, final ViewHolder holder) {
            if (group.getName().equalsIgnoreCase(MARK_FOR_ADDITIONAL)) {
                holder.accessItemIcon.setVisibility(View.VISIBLE);
                holder.accessItemIcon.setImageDrawable(Utils.applyTint(getContext(),
                        R.drawable.ic_other_permissions, android.R.attr.colorControlNormal));
                holder.permissionName.setVisibility(View.VISIBLE);
                holder.permissionCount.setVisibility(View.GONE);
                holder.permissionName.setText(getContext().getString(
                        R.string.cta_devider_other_related_app_txt)
                        + " (" + group.getGranted() + ")");
            } else {
                // The branch depends only on getIcon, so any group without an icon, not just the
                // extra rows, is labelled through getCTAPermissionNameResId.
                if (group.getIcon() != null) {
                    holder.accessItemIcon.setVisibility(View.VISIBLE);
                    holder.accessItemIcon.setImageDrawable(Utils.applyTint(getContext(),
                            group.getIcon(), android.R.attr.colorControlNormal));
                    holder.permissionName.setVisibility(View.VISIBLE);
                    holder.permissionName.setText(group.getLabel());
                    holder.permissionCount.setVisibility(View.VISIBLE);
                    holder.permissionCount.setText(group.getGranted() + "/" + group.getTotal()
                            + getContext().getString(R.string.cta_drawer_show_by_access_granted));
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space, so icon-less rows stay
                    // aligned with rows that have icons. The label must be non-null here because
                    // toString is called on it.
                    holder.accessItemIcon.setVisibility(View.INVISIBLE);
                    holder.permissionName.setVisibility(View.VISIBLE);
                    holder.permissionName.setText(getCTAPermissionNameResId(group.getLabel()
                            .toString()));
                    holder.permissionCount.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Caches the row's child views; it is stored as the row's tag in getView.
     */
    static class ViewHolder {
        ImageView accessItemIcon;
        TextView permissionName;
        TextView permissionCount;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.Log.d(LOG_TAG, "onCreate");

        // The launcher package set is read before PermissionGroups is created, because every count
        // callback started later uses it.
        mPkgmanager = getActivity().getPackageManager();
        mLauncherPkgs = Utils.getLauncherPackages(getActivity());

        if (getActivity() != null) {
            getActivity().getActionBar().setTitle(R.string.cta_action_bar_app_acc_manage_txt);
        }

        // Registers this fragment as the change callback. Group results later arrive in
        // onPermissionGroupsChanged, which triggers after the refresh call in onResume.
        mPermissions = new PermissionGroups(this.getActivity(), getLoaderManager(), this,
                false);
        // The adapter wraps mPGsSys itself rather than a copy, so updateUI edits that list in
        // place and then only needs notifyDataSetChanged.
        mSysAdapter = new PermissionGroupAdapter(getActivity(),
                R.layout.show_by_access_fragment, mPGsSys);
        mPGAdapter = mSysAdapter;

        setListAdapter(mPGAdapter);
    }

    @Override
    public void onPermissionGroupsChanged() {
        Utils.Log.d(LOG_TAG, "onPermissionGroupsChanged");
        updateUI();
    }

    /**
     * Both lists are cleared first, so otherCount is taken from the emptied list. As a result, the
     * summary row is appended whenever at least one non-"android" group exists.
     */
    void updateUI() {
        mPGsOther.clear();
        mPGsSys.clear();
        final int otherCount = mPGsOther.size();
        List<PermissionGroup> groups = mPermissions.getGroups();
        Utils.Log.d(LOG_TAG, "updateUI otherCount:" + otherCount + ", groups.size():"
                + groups.size());
        // One PmCache is shared by every PermissionApps created in this pass.
        PermissionApps.PmCache cache = new PermissionApps.PmCache(getActivity().getPackageManager());
        for (PermissionGroup group : groups) {
            // Sorting into the two lists depends only on the declaring package;
            // getDeclaringPackage must not return null.
            final boolean isSysGroup = group.getDeclaringPackage().equals("android");
            // Each group gets its own PermissionApps loader. The callback runs later, after
            // updateUI has returned and the lists are already shown, so counts fill in row by row.
            PermissionApps permissionApps = new PermissionApps(getActivity(), group.getName(), null,
                    new PermissionApps.Callback() {
                        @Override
                        public void onPermissionsLoaded(final PermissionApps permissionApps) {
                            // The load can finish after the fragment has been detached; in that
                            // case the counts are dropped.
                            if (getActivity() == null) {
                                return;
                            }
                            final int grantedCount = permissionApps
                                    .getGrantedCount(mLauncherPkgs);
                            final int totalCount = permissionApps.getTotalCount(mLauncherPkgs);
                            // The group is looked up again by name in mPermissions rather than
                            // taken from the loop variable. Counts therefore go onto the instance
                            // mPermissions currently holds, and a null result is skipped.
                            PermissionGroup group = mPermissions.getGroup(permissionApps
                                    .getPermissionGroupName());
                            if (group != null) {
                                group.setCount(grantedCount, totalCount);
                            }
                            // Notifies the current adapter, which may be either list, depending on
                            // which one the user is viewing when the load finishes.
                            mPGAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onPermissionChangeDenied(final PermissionApps.PermissionApp perm,
                                final boolean disable) {
                        }
                    }, cache);
            permissionApps.refresh(false);
            if (isSysGroup) {
                // The contains check keeps a group from being listed twice if getGroups repeats
                // it, relying on PermissionGroup equality.
                if (!mPGsSys.contains(group)) {
                    mPGsSys.add(group);
                    // Extra rows are added right after their parent group, so the list order is
                    // the display order. For example, PHONE is followed by Take Phone Call, then
                    // Forward Call.
                    if (group.getName().equals("android.permission-group.PHONE")) {
                        PermissionGroup takePhoneCall = new PermissionGroup(MARK_FOR_CTA, null,
                                PERMISSION_TAKE_PHONE_CALL, null);
                        mPGsSys.add(takePhoneCall);
                        PermissionGroup forwardCall = new PermissionGroup(MARK_FOR_CTA, null,
                                PERMISSION_FORWARD_CALL, null);
                        mPGsSys.add(forwardCall);
                    } else if (group.getName().equals("android.permission-group.SMS")) {
                        PermissionGroup sendSms = new PermissionGroup(MARK_FOR_CTA, null,
                                PERMISSION_SEND_SMS, null);
                        mPGsSys.add(sendSms);
                        PermissionGroup sendMms = new PermissionGroup(MARK_FOR_CTA, null,
                                PERMISSION_SEND_MMS, null);
                        mPGsSys.add(sendMms);
                        PermissionGroup readMessage = new PermissionGroup(MARK_FOR_CTA, null,
                                PERMISSION_READ_MESSAGE, null);
                        mPGsSys.add(readMessage);
                        PermissionGroup modifyMessage = new PermissionGroup(MARK_FOR_CTA, null,
                                PERMISSION_MODIFY_MESSAGE, null);
                        mPGsSys.add(modifyMessage);
                        PermissionGroup receiveSms = new PermissionGroup(MARK_FOR_CTA, null,
                                PERMISSION_RECEIVE_SMS, null);
                        mPGsSys.add(receiveSms);
                        PermissionGroup receiveMms = new PermissionGroup(MARK_FOR_CTA, null,
                                PERMISSION_RECEIVE_MMS, null);
                        mPGsSys.add(receiveMms);
                    } else if (group.getName().equals("android.permission-group.CONTACTS")) {
                        PermissionGroup readContacts = new PermissionGroup(MARK_FOR_CTA, null,
                                PERMISSION_READ_CONTACTS, null);
                        mPGsSys.add(readContacts);
                        PermissionGroup modifyContacts = new PermissionGroup(MARK_FOR_CTA, null,
                                PERMISSION_MODIFY_CONTACTS, null);
                        mPGsSys.add(modifyContacts);
                    } else if (group.getName().equals("android.permission-group.CALENDAR")) {
                        PermissionGroup readCalendar = new PermissionGroup(MARK_FOR_CTA, null,
                                PERMISSION_READ_CALENDAR, null);
                        mPGsSys.add(readCalendar);
                        PermissionGroup modifyCalendar = new PermissionGroup(MARK_FOR_CTA, null,
                                PERMISSION_MODIFY_CALENDAR, null);
                        mPGsSys.add(modifyCalendar);
                    } else if (group.getName().equals("android.permission-group.CALL_LOG")) {
                        PermissionGroup readCallLog = new PermissionGroup(MARK_FOR_CTA, null,
                                PERMISSION_READ_CALL_LOG, null);
                        mPGsSys.add(readCallLog);
                        PermissionGroup modifyCallLog = new PermissionGroup(MARK_FOR_CTA, null,
                                PERMISSION_MODIFY_CALL_LOG, null);
                        mPGsSys.add(modifyCallLog);
                    }
                }
            } else {
                // Other groups get no extra rows; they are only reachable through the summary row.
                if (!mPGsOther.contains(group)) {
                    mPGsOther.add(group);
                }
            }
        }

        if (mPGsOther.size() != otherCount) {
            // remove additional group when otherCount !=0 && added additional
            // group exists
            if (otherCount > 0) {
                // When this branch runs, it removes a trailing summary row before a new one is
                // appended, so at most one summary row ends the list.
                PermissionGroup lastGroup = mPGsSys.get(mPGsSys.size() - 1);
                if (MARK_FOR_ADDITIONAL.equals(lastGroup.getName())) {
                    Utils.Log.d(LOG_TAG, "remove old additional group");
                    mPGsSys.remove(lastGroup);
                }
            }
            // The summary row's granted and total are both set to the number of other groups, and
            // the adapter shows the granted value. For example, 3 other groups show as "(3)".
            PermissionGroup additionalGroup = new PermissionGroup(MARK_FOR_ADDITIONAL, null, null,
                    null);
            additionalGroup.setCount(mPGsOther.size(), mPGsOther.size());
            mPGsSys.add(additionalGroup);
        }

        Utils.Log.d(LOG_TAG, "updateUI mPGsSys:" + mPGsSys.size() + ", mPGsOther.size():"
                + mPGsOther.size());
        // Redraws whichever list is current once both backing lists are rebuilt.
        mPGAdapter.notifyDataSetChanged();
    }

    /**
     * control the permission list for CTA on/off
     */
    public void enableListView(boolean enable) {
        // Called from onResume with the cached CTA switch state, so the list is hidden while that
        // switch is off.
        if (enable) {
            getListView().setVisibility(View.VISIBLE);
        } else {
            getListView().setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.Log.d(LOG_TAG, "onResume");

        // clean cached permission groups data.
        if (IS_NEED_REFRESH) {
            IS_NEED_REFRESH = false;
            mPermissions.cleanGroups();
        }
        // Runs on every resume, so counts are reloaded each time the screen returns to the
        // foreground.
        mPermissions.refresh();
        enableListView(PermissionDataCache.getInstance().isCTAOn());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Keeps the inflated root in mView and returns it as the fragment's view.
        mView = inflater.inflate(R.layout.show_by_access_fragment, container, false);
        return mView;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The options menu is enabled only while the second list is shown, so selecting any item
        // there returns to the main list before default handling runs.
        turnToNormalView();
        return super.onOptionsItemSelected(item);
    }

    /**
     * get extra status
     */
    public boolean isExtraStatus() {
        return extra;
    }

    void turnToExtraView() {
        // Hides the drawer toggle and enables the options menu, so the user has a way back to the
        // main list.
        extra = true;
        setHasOptionsMenu(true);
        DrawerHelper.getInstance().updateDrawerToggle(false);
        if (mOtherAdapter == null) {
            mOtherAdapter = new PermissionGroupAdapter(getActivity(),
                    R.layout.show_by_access_fragment, mPGsOther);
        }
        // Swaps the adapter over to the other groups, creating it on first use.
        mPGAdapter = mOtherAdapter;
        setListAdapter(mPGAdapter);
        mPGAdapter.notifyDataSetChanged();
    }

    void turnToNormalView() {
        // Reverses turnToExtraView: it clears the flag, removes the menu, restores the drawer
        // toggle and shows the main list again.
        extra = false;
        setHasOptionsMenu(false);
        DrawerHelper.getInstance().updateDrawerToggle(true);
        mPGAdapter = mSysAdapter;
        setListAdapter(mPGAdapter);
        mPGAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(final ListView listView, final View v, final int position,
            final long id) {
        // The item comes from mPGAdapter, so the position refers to whichever list is showing.
        PermissionGroup group = mPGAdapter.getItem(position);
        Utils.Log.d(LOG_TAG, "onListItemClick group.getName():" + group.getName());
        // The summary row switches lists and is not subject to the double-click delay.
        if (group.getName().equalsIgnoreCase(MARK_FOR_ADDITIONAL)) {
            turnToExtraView();
        } else {
            // Wall-clock time is used, so a clock change can shorten or lengthen the blocked
            // window.
            long currentClickTime = Calendar.getInstance().getTimeInMillis();
            //defense logic for Double click
            if(currentClickTime - mLastClickTime > MIN_DOUBLE_CLICK_DELAY_TIME) {
                mLastClickTime = currentClickTime;
                Intent intent = new Intent(getActivity(), SinglePermissionAppsActivity.class);
                // Order in this chain matters. Real groups are matched by name before extra rows
                // are matched by label, and a real group's label must be non-null once its name
                // falls through. For example, the "Send SMS" row sends the SMS group,
                // android.permission.SEND_SMS and PERMISSION_SEND_SMS_INDEX.
                if (group.getName().equals("android.permission-group.CAMERA")) {
                    // A group-level row sends only the group name, so the next screen covers the
                    // whole group.
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.CAMERA");
                } else if (group.getLabel().equals(PERMISSION_TAKE_PICTURE)) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.CAMERA");
                    intent.putExtra("com.velnenor.cta.PERMISSION_NAME",
                            "android.permission.CAMERA");
                } else if (group.getName().equals("android.permission-group.PHONE")) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.PHONE");
                } else if (group.getLabel().equals(PERMISSION_READ_CALL_LOG)) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.CALL_LOG");
                    intent.putExtra("com.velnenor.cta.PERMISSION_NAME",
                            "android.permission.READ_CALL_LOG");
                    intent.putExtra("com.velnenor.cta.PERMISSION_INDEX",
                            PermissionData.PERMISSION_READ_CALL_LOG_INDEX);
                } else if (group.getLabel().equals(PERMISSION_MODIFY_CALL_LOG)) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.CALL_LOG");
                    intent.putExtra("com.velnenor.cta.PERMISSION_NAME",
                            "android.permission.WRITE_CALL_LOG");
                    intent.putExtra("com.velnenor.cta.PERMISSION_INDEX",
                            PermissionData.PERMISSION_MODIFY_CALL_LOG_INDEX);
                } else if (group.getLabel().equals(PERMISSION_TAKE_PHONE_CALL)) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.PHONE");
                    intent.putExtra("com.velnenor.cta.PERMISSION_NAME",
                            "android.permission.CALL_PHONE");
                    intent.putExtra("com.velnenor.cta.PERMISSION_INDEX",
                            PermissionData.PERMISSION_DIAL_CALL_INDEX);
                } else if (group.getLabel().equals(PERMISSION_FORWARD_CALL)) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.PHONE");
                    // This row passes the name string as written rather than an android.permission
                    // constant, along with its index.
                    intent.putExtra("com.velnenor.cta.PERMISSION_NAME", "call_forward");
                    intent.putExtra("com.velnenor.cta.PERMISSION_INDEX",
                            PermissionData.PERMISSION_CALL_FORWARD_INDEX);
                } else if (group.getName().equals("android.permission-group.SMS")) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.SMS");
                } else if (group.getLabel().equals(PERMISSION_SEND_SMS)) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.SMS");
                    intent.putExtra("com.velnenor.cta.PERMISSION_NAME",
                            "android.permission.SEND_SMS");
                    intent.putExtra("com.velnenor.cta.PERMISSION_INDEX",
                            PermissionData.PERMISSION_SEND_SMS_INDEX);
                } else if (group.getLabel().equals(PERMISSION_SEND_MMS)) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.SMS");
                    intent.putExtra("com.velnenor.cta.PERMISSION_NAME", "send_mms");
                    intent.putExtra("com.velnenor.cta.PERMISSION_INDEX",
                            PermissionData.PERMISSION_SEND_MMS_INDEX);
                } else if (group.getLabel().equals(PERMISSION_READ_MESSAGE)) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.SMS");
                    intent.putExtra("com.velnenor.cta.PERMISSION_NAME",
                            "android.permission.READ_SMS");
                    intent.putExtra("com.velnenor.cta.PERMISSION_INDEX",
                            PermissionData.PERMISSION_READ_SMS_INDEX);
                } else if (group.getLabel().equals(PERMISSION_MODIFY_MESSAGE)) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.SMS");
                    intent.putExtra("com.velnenor.cta.PERMISSION_NAME", "modify_sms");
                    intent.putExtra("com.velnenor.cta.PERMISSION_INDEX",
                            PermissionData.PERMISSION_MODIFY_SMS_INDEX);
                } else if (group.getLabel().equals(PERMISSION_RECEIVE_SMS)) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.SMS");
                    intent.putExtra("com.velnenor.cta.PERMISSION_NAME",
                            "android.permission.RECEIVE_SMS");
                    intent.putExtra("com.velnenor.cta.PERMISSION_INDEX",
                            PermissionData.PERMISSION_RECEIVE_SMS_INDEX);
                } else if (group.getLabel().equals(PERMISSION_RECEIVE_MMS)) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.SMS");
                    intent.putExtra("com.velnenor.cta.PERMISSION_NAME",
                            "android.permission.RECEIVE_MMS");
                    intent.putExtra("com.velnenor.cta.PERMISSION_INDEX",
                            PermissionData.PERMISSION_RECEIVE_MMS_INDEX);
                } else if (group.getName().equals("android.permission-group.CONTACTS")) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.CONTACTS");
                } else if (group.getLabel().equals(PERMISSION_READ_CONTACTS)) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.CONTACTS");
                    intent.putExtra("com.velnenor.cta.PERMISSION_NAME",
                            "android.permission.READ_CONTACTS");
                    intent.putExtra("com.velnenor.cta.PERMISSION_INDEX",
                            PermissionData.PERMISSION_READ_CONTACTS_INDEX);
                } else if (group.getLabel().equals(PERMISSION_MODIFY_CONTACTS)) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.CONTACTS");
                    intent.putExtra("com.velnenor.cta.PERMISSION_NAME",
                            "android.permission.WRITE_CONTACTS");
                    intent.putExtra("com.velnenor.cta.PERMISSION_INDEX",
                            PermissionData.PERMISSION_MODIFY_CONTACTS_INDEX);
                } else if (group.getName().equals("android.permission-group.MICROPHONE")) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.MICROPHONE");
                } else if (group.getLabel().equals(PERMISSION_RECORDING)) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.MICROPHONE");
                    intent.putExtra("com.velnenor.cta.PERMISSION_NAME",
                            "android.permission.RECORD_AUDIO");
                    intent.putExtra("com.velnenor.cta.PERMISSION_INDEX",
                            PermissionData.PERMISSION_RECORDING_INDEX);
                } else if (group.getName().equals("android.permission-group.NETWORK")) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.NETWORK");
                } else if (group.getLabel().equals(PERMISSION_READ_CALENDAR)) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.CALENDAR");
                    intent.putExtra("com.velnenor.cta.PERMISSION_NAME",
                            "android.permission.READ_CALENDAR");
                    intent.putExtra("com.velnenor.cta.PERMISSION_INDEX",
                            PermissionData.PERMISSION_READ_CALENDAR_INDEX);
                } else if (group.getLabel().equals(PERMISSION_MODIFY_CALENDAR)) {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            "android.permission-group.CALENDAR");
                    intent.putExtra("com.velnenor.cta.PERMISSION_NAME",
                            "android.permission.WRITE_CALENDAR");
                    intent.putExtra("com.velnenor.cta.PERMISSION_INDEX",
                            PermissionData.PERMISSION_MODIFY_CALENDAR_INDEX);
                } else {
                    intent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME", group.getName());
                }
                startActivity(intent);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Leaving while the second list is shown first restores the drawer toggle and options menu
        // through turnToNormalView.
        if (extra) {
            turnToNormalView();
        }
        super.onDestroy();
    }

    /**
     * Maps an extra row's label to a string resource, ignoring case. For example, "send sms" maps
     * to the send-SMS text. Any unmatched label falls back to the other-related-apps text.
     */
    private int getCTAPermissionNameResId(final String title) {
        if (title.equalsIgnoreCase("Take Picture")) {
            return R.string.cta_list_l1_turn_on_cam_picture_app_txt;
        } else if (title.equalsIgnoreCase("Read Call Log")) {
            return R.string.cta_list_l1_read_call_log_app_txt;
        } else if (title.equalsIgnoreCase("Modify Call Log")) {
            return R.string.cta_list_l1_modify_call_log_app_txt;
        } else if (title.equalsIgnoreCase("Take Phone Call")) {
            return R.string.cta_list_l1_dial_call_app_txt;
        } else if (title.equalsIgnoreCase("Send SMS")) {
            return R.string.cta_list_l1_send_sms_app_txt;
        } else if (title.equalsIgnoreCase("Send MMS")) {
            return R.string.cta_list_l1_send_mms_app_txt;
        } else if (title.equalsIgnoreCase("Read Message")) {
            return R.string.cta_list_l1_read_sms_app_txt;
        } else if (title.equalsIgnoreCase("Modify Message")) {
            return R.string.cta_list_l1_modify_sms_app_txt;
        } else if (title.equalsIgnoreCase("Receive SMS")) {
            return R.string.cta_list_l1_receive_sms_app_txt;
        } else if (title.equalsIgnoreCase("Receive MMS")) {
            return R.string.cta_list_l1_receive_mms_app_txt;
        } else if (title.equalsIgnoreCase("Read Contacts")) {
            return R.string.cta_list_l1_read_contacts_app_txt;
        } else if (title.equalsIgnoreCase("Modify Contacts")) {
            return R.string.cta_list_l1_modify_contacts_app_txt;
        } else if (title.equalsIgnoreCase("Recording")) {
            return R.string.cta_list_l1_turn_on_recorder_only_app_txt;
        } else if (title.equalsIgnoreCase("Forward Call")) {
            return R.string.cta_list_l1_forward_call_app_txt;
        } else if (title.equalsIgnoreCase("Read Calendar")) {
            return R.string.cta_list_l1_read_calendar_app_txt;
        } else if (title.equalsIgnoreCase("Modify Calendar")) {
            return R.string.cta_list_l1_modify_calendar_app_txt;
        } else {
            return R.string.cta_devider_other_related_app_txt;
        }
    }

    @Override
    public void onPause() {
        // Only logs; no loads are cancelled here, which is why count callbacks check getActivity
        // before using the fragment.
        super.onPause();
        Utils.Log.d(LOG_TAG, "onPause");
    }
}
