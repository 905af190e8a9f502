/*
 * Shows the apps that use one permission group, or one permission within it, with a status icon
 * per app, and opens a per-app detail screen when a row is tapped. onCreate reads the arguments
 * and builds a PermissionApps object with this fragment as its callback. onResume and the menu
 * toggle call refresh on it, and loaded apps arrive in onPermissionsLoaded. updateData filters
 * them into mShowApps, the same list object the adapter reads, and getView picks an icon by group.
 * onCreate must run before onCreateView and onResume, because it sets the context and the
 * PermissionApps object they use.
 */
package com.velnenor.cta;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.util.ArraySet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velnenor.cta.model.Permission;
import com.velnenor.cta.model.PermissionApps;
import com.velnenor.cta.util.LocationUtils;
import com.velnenor.cta.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SinglePermissionAppsFragment extends Fragment implements PermissionApps.Callback,
        AdapterView.OnItemClickListener {

    private static final String TAG = "SinglePermissionAppsFragment";

    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String SHOW_PERMISSION_GROUP_NAME = "showPermissionGroupName";
    private static final String SHOW_PERMISSION_NAME = "showPermissionName";
    private static final String SHOW_PERMISSION_INDEX = "showPermissionIndex";
    private String mPermissionGroupName;
    private String mPermissionName;
    private ListView mPermissionAppsListView;
    /**
     * Set to true in onCreate for three specific groups; when true, no show/hide menu items are
     * added and mShowSystem stays false, so system apps stay filtered out.
     */
    private boolean mIgnoreSystem = false;
    /**
     * While false, updateData keeps only apps that pass both Utils checks; while true, it shows
     * every loaded app.
     */
    private boolean mShowSystem = false;
    /**
     * Both menu fields are assigned only when onCreateOptionsMenu runs with mIgnoreSystem false.
     */
    private MenuItem mShowSystemMenu;
    private MenuItem mHideSystemMenu;

    /**
     * Distinct ids for the two toggle items, Menu.FIRST and the one after it, matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_SHOW_SYSTEM = Menu.FIRST;
    private static final int MENU_HIDE_SYSTEM = Menu.FIRST + 1;
    /**
     * Launcher package names, loaded once in onCreate and passed to Utils.isSystem when filtering.
     */
    private ArraySet<String> mLauncherPkgs;

    private PermissionApps mPermissionApps;
    /**
     * The adapter keeps this exact list, so updateData changes it in place and never reassigns it;
     * a new list here would leave the adapter showing stale rows.
     */
    private final ArrayList<PermissionApps.PermissionApp> mShowApps = new ArrayList<>();
    /**
     * Defaults to -1 when the argument is missing; used for the action bar title and passed on to
     * the detail fragment.
     */
    private int mPermissionIndex;
    private Context mContext;


    /**
     * Caches a row's three child views in its tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView app_icon;
        TextView app_label;
        ImageView iv_permission_stats;
    }

    /**
     * Fields are set directly here and also saved in the arguments Bundle, which onCreate reads,
     * so that a fragment restored after the process was killed gets them back. setRetainInstance
     * keeps this instance, and so these fields, across configuration changes.
     */
    public static SinglePermissionAppsFragment newInstance(String permissionGroupName,
            String permissionName, int permissionIndex) {
        final SinglePermissionAppsFragment fragment = new SinglePermissionAppsFragment();
        fragment.mPermissionGroupName = permissionGroupName;
        fragment.mPermissionName = permissionName;
        fragment.mPermissionIndex = permissionIndex;
        Bundle bundle = new Bundle();
        bundle.putString(SHOW_PERMISSION_GROUP_NAME, permissionGroupName);
        bundle.putString(SHOW_PERMISSION_NAME, permissionName);
        bundle.putInt(SHOW_PERMISSION_INDEX, permissionIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Utils.Log.d(TAG, "package_name: " + mShowApps.get(position).getPackageName()
                + ", position: " + position);
        Utils.Log.d(TAG, "permission_group_name: " + mPermissionGroupName
                + ", permission_name: " + mPermissionName);

        // The position indexes mShowApps, the same list the adapter draws, so the tapped row and
        // the chosen app match.
        Fragment fragment = SinglePermissionAppsDetailFragment.newInstance(
                mShowApps.get(position).getPackageName(), getContext(),
                mPermissionGroupName, mPermissionName,
                mShowApps.get(position), mPermissionIndex);

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(
                R.id.single_permission_apps_activity_container, fragment).addToBackStack(
                null).commit();
        // Hides this fragment's menu while the detail screen is in front; onResume turns it back
        // on.
        setHasOptionsMenu(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
        // With mIgnoreSystem set, the menu gets no toggle items at all.
        if (!mIgnoreSystem) {
            mShowSystemMenu = optionsMenu.add(Menu.NONE, MENU_SHOW_SYSTEM, Menu.NONE,
                    R.string.menu_show_system);
            mHideSystemMenu = optionsMenu.add(Menu.NONE, MENU_HIDE_SYSTEM, Menu.NONE,
                    R.string.menu_hide_system);
            // Called here because both items were just added, so exactly one of them ends up
            // visible.
            updateMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_HIDE_SYSTEM:
            case MENU_SHOW_SYSTEM:
                Utils.Log.d(TAG, "change menu item, mIgnoreSystem: " + mIgnoreSystem);
                // The flag changes only when the toggle is allowed, but the refresh below runs in
                // either case.
                if (!mIgnoreSystem) {
                    // Selecting "show" sets true and selecting "hide" sets false; for example,
                    // tapping hide while system apps are visible makes mShowSystem false.
                    mShowSystem = item.getItemId() == MENU_SHOW_SYSTEM;
                    updateMenu();
                }
                // A reload lets onPermissionsLoaded pass fresh data through updateData, which
                // applies the new mShowSystem filter.
                mPermissionApps.refresh(true);
                break;
            // The up button finishes the whole activity rather than popping the back stack.
            case android.R.id.home:
                getActivity().finish();
                return true;
        }
        // The toggle cases break here, so they return whatever the superclass returns.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Exactly one item is visible: with mShowSystem false only "show system" appears, and with it
     * true only "hide system".
     */
    private void updateMenu() {
        mShowSystemMenu.setVisible(!mShowSystem);
        mHideSystemMenu.setVisible(mShowSystem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its loaded lists and flags, across configuration changes.
        setRetainInstance(true);
        mContext = getContext();
        mPermissionGroupName = getArguments().getString(SHOW_PERMISSION_GROUP_NAME);
        mPermissionName = getArguments().getString(SHOW_PERMISSION_NAME);
        mPermissionIndex = getArguments().getInt(SHOW_PERMISSION_INDEX, -1);

        // These three groups get no system-app toggle.
        if ("android.permission-group.CERTIFICATION_FINGER".equals(mPermissionGroupName)
                || "android.permission-group.QUERY_ALL_PACKAGES".equals(mPermissionGroupName)
                || "android.permission-group.NETWORK".equals(mPermissionGroupName)) {
            mIgnoreSystem = true;
        }
        mLauncherPkgs = Utils.getLauncherPackages(mContext);
        // Passing this registers the fragment for onPermissionsLoaded and
        // onPermissionChangeDenied.
        mPermissionApps = new PermissionApps(getActivity(), mPermissionGroupName,
                mPermissionName, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title comes from the group name and permission index; the bar may be absent, hence
        // the null check.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(Utils.getPermissionDescription(mContext, mPermissionGroupName,
                    mPermissionIndex));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Re-enables the menu that onItemClick switched off before opening the detail screen.
        setHasOptionsMenu(true);
        // Reloads on every resume, so grant changes made on the detail screen show up on return.
        mPermissionApps.refresh(true);
        // Guards the case where no view, and so no adapter, exists yet.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.permission_all_apps, container, false);
        mPermissionAppsListView = view.findViewById(R.id.list);
        mPermissionAppsListView.setOnItemClickListener(this);

        // Wraps mShowApps itself, not a copy, so later notifyDataSetChanged calls pick up
        // updateData's changes.
        mAdapter = new SinglePermissionAppsAdapter(mContext, mShowApps);
        mPermissionAppsListView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onPermissionsLoaded(PermissionApps permissionApps) {
        ArrayList<PermissionApps.PermissionApp> permissionAllApps;
        // Copies the loaded apps into a separate list before filtering; updateData only reads this
        // copy and fills mShowApps.
        permissionAllApps = new ArrayList<>(mPermissionApps.getApps());
        Utils.Log.d(TAG, "permission load finished, permissionApps.size: "
                + permissionApps.getApps().size());
        Utils.Log.d(TAG, "permission load finished, permissionAllApps.size: "
                + permissionAllApps.size());
        updateData(permissionAllApps);
    }

    /**
     * Null until onCreateView runs, which is why updateData and onResume check it before
     * notifying.
     */
    private SinglePermissionAppsAdapter mAdapter;

    /**
     * Draws one row per entry of the shared list: icon, label and a status icon chosen by
     * permission group.
     */
    public class SinglePermissionAppsAdapter extends BaseAdapter {

        private final ArrayList<PermissionApps.PermissionApp> mPermissionAppList;
        private final Context mContext;

        public SinglePermissionAppsAdapter(Context context,
                ArrayList<PermissionApps.PermissionApp> list) {
            mContext = context;
            mPermissionAppList = list;
        }

        @Override
        public int getCount() {
            return mPermissionAppList.size();
        }

        @Override
        public Object getItem(int position) {
            return mPermissionAppList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id; no stable ids are used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            PermissionApps.PermissionApp permissionApp = mPermissionAppList.get(position);
            // A fresh row is inflated only when there is no recycled view; otherwise its cached
            // holder is reused.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.single_permission_apps_item,
                        null);
                holder.app_icon = view.findViewById(R.id.app_icon);
                holder.app_label = view.findViewById(R.id.app_label);
                holder.iv_permission_stats = view.findViewById(R.id.iv_permission_stats);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.app_icon.setImageDrawable(permissionApp.getIcon());
            holder.app_label.setText(permissionApp.getLabel());

            // Location, microphone and camera have their own icon rules; every other group falls
            // to the default, which shows only allow or deny_fixed.
            switch (mPermissionGroupName) {
                case Manifest.permission_group.LOCATION:
                    changeLocationListStyle(permissionApp, holder);
                    break;
                case Manifest.permission_group.MICROPHONE:
                    changeCamMicPermissionListStyle(permissionApp, holder,
                            Manifest.permission.RECORD_AUDIO);
                    break;
                case Manifest.permission_group.CAMERA:
                    changeCamMicPermissionListStyle(permissionApp, holder,
                            Manifest.permission.CAMERA);
                    break;
                default:
                    // A null permission name means the whole group is listed, so the group-level
                    // check is used; otherwise the app-level check is used.
                    if (mPermissionName == null) {
                        if (permissionApp.getPermissionGroup().areRuntimePermissionsGranted(false)) {
                            holder.iv_permission_stats.setImageDrawable(ContextCompat.getDrawable(
                                    mContext, R.drawable.ic_permission_allow));
                        } else {
                            holder.iv_permission_stats.setImageDrawable(ContextCompat.getDrawable(
                                    mContext, R.drawable.ic_permission_deny_fixed));
                        }
                    } else {
                        if (permissionApp.areRuntimePermissionsGranted()) {
                            holder.iv_permission_stats.setImageDrawable(ContextCompat.getDrawable(
                                    mContext, R.drawable.ic_permission_allow));
                        } else {
                            holder.iv_permission_stats.setImageDrawable(ContextCompat.getDrawable(
                                    mContext, R.drawable.ic_permission_deny_fixed));
                        }
                    }
                    break;
            }
            return view;
        }

    }

    private void updateData(ArrayList<PermissionApps.PermissionApp> permissionApps) {
        // Clears first, so the list only ever holds the result of the latest load.
        mShowApps.clear();
        if (mShowSystem) {
            mShowApps.addAll(permissionApps);
        } else {
            for (PermissionApps.PermissionApp app : permissionApps) {
                // An app is kept only if it passes shouldShowPermission and is not judged a system
                // app against the launcher packages.
                if (Utils.shouldShowPermission(app)) {
                    if (!Utils.isSystem(app, mLauncherPkgs)) {
                        mShowApps.add(app);
                    }
                }
            }
        }
        Utils.Log.d(TAG, "show_apps.size: " + mShowApps.size());
        // Before onCreateView the data stays in mShowApps and appears once the adapter is created.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Denied permission changes need no action on this list screen.
     */
    @Override
    public void onPermissionChangeDenied(PermissionApps.PermissionApp app, boolean fixed) {
    }

    /**
     * Picks allow, deny or deny_fixed for a location-group row; plain deny appears only for an
     * ungranted, non-fixed app that is not the location provider.
     */
    private void changeLocationListStyle(PermissionApps.PermissionApp permissionApp,
            ViewHolder holder) {
        List<Permission> permissions;
        // Apps without runtime permissions skip the fine/coarse check and use the app-level grant
        // check at the end.
        if (permissionApp.getPermissionGroup().hasRuntimePermission()) {
            permissions = permissionApp.getPermissionGroup().getPermissions();
            boolean hasFineLocation = false;
            boolean hasCoarseLocation = false;
            // Scans every permission, so a repeated name keeps its last value. For example, fine
            // not granted and coarse granted gives hasLocation true and the allow icon.
            for (Permission permission : permissions) {
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission.getName())) {
                    hasFineLocation = permission.isGranted();
                }
                if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission.getName())) {
                    hasCoarseLocation = permission.isGranted();
                }
            }
            boolean hasLocation = hasFineLocation || hasCoarseLocation;
            boolean userIsFixed = permissionApp.getPermissionGroup().isUserFixed();

            // For the location provider package, the fine/coarse result is ignored and only the
            // app-level grant check decides.
            if (LocationUtils.isLocationGroupAndProvider(mPermissionGroupName,
                    permissionApp.getPermissionGroup().getPackageInfo().packageName)) {
                if (permissionApp.areRuntimePermissionsGranted()) {
                    holder.iv_permission_stats.setImageDrawable(ContextCompat.getDrawable(mContext,
                            R.drawable.ic_permission_allow));
                } else {
                    holder.iv_permission_stats.setImageDrawable(ContextCompat.getDrawable(mContext,
                            R.drawable.ic_permission_deny_fixed));
                }
            } else {
                if (hasLocation) {
                    holder.iv_permission_stats.setImageDrawable(ContextCompat.getDrawable(mContext,
                            R.drawable.ic_permission_allow));
                } else {
                    // A denied permission that the user fixed shows deny_fixed; otherwise the
                    // plain deny icon shows.
                    if (userIsFixed) {
                        holder.iv_permission_stats.setImageDrawable(ContextCompat.getDrawable(
                                mContext, R.drawable.ic_permission_deny_fixed));
                    } else {
                        holder.iv_permission_stats.setImageDrawable(ContextCompat.getDrawable(
                                mContext, R.drawable.ic_permission_deny));
                    }
                }
            }
        } else {
            if (permissionApp.areRuntimePermissionsGranted()) {
                holder.iv_permission_stats.setImageDrawable(ContextCompat.getDrawable(mContext,
                        R.drawable.ic_permission_allow));
            } else {
                holder.iv_permission_stats.setImageDrawable(ContextCompat.getDrawable(mContext,
                        R.drawable.ic_permission_deny_fixed));
            }
        }
    }

    /**
     * Same three-way choice as the location style, but it uses the one named permission, such as
     * RECORD_AUDIO or CAMERA.
     */
    private void changeCamMicPermissionListStyle(PermissionApps.PermissionApp permissionApp,
            ViewHolder holder, String permission) {
        List<Permission> permissions;
        if (permissionApp.getPermissionGroup().hasRuntimePermission()) {
            permissions = permissionApp.getPermissionGroup().getPermissions();
            boolean hasPermission = false;
            // Stops at the first permission with a matching name. For example, RECORD_AUDIO not
            // granted and not user-fixed gives the plain deny icon.
            for (Permission perm : permissions) {
                if (permission.equals(perm.getName())) {
                    hasPermission = perm.isGranted();
                    break;
                }
            }
            boolean userIsFixed = permissionApp.getPermissionGroup().isUserFixed();

            if (hasPermission) {
                holder.iv_permission_stats.setImageDrawable(ContextCompat.getDrawable(mContext,
                        R.drawable.ic_permission_allow));
            } else {
                if (userIsFixed) {
                    holder.iv_permission_stats.setImageDrawable(ContextCompat.getDrawable(mContext,
                            R.drawable.ic_permission_deny_fixed));
                } else {
                    holder.iv_permission_stats.setImageDrawable(ContextCompat.getDrawable(mContext,
                            R.drawable.ic_permission_deny));
                }
            }
        } else {
            // With no runtime permission, the choice is only between allow and deny_fixed.
            if (permissionApp.areRuntimePermissionsGranted()) {
                holder.iv_permission_stats.setImageDrawable(ContextCompat.getDrawable(mContext,
                        R.drawable.ic_permission_allow));
            } else {
                holder.iv_permission_stats.setImageDrawable(ContextCompat.getDrawable(mContext,
                        R.drawable.ic_permission_deny_fixed));
            }
        }
    }
}
