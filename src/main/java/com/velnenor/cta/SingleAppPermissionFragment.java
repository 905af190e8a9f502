/*
 * Lists the permission groups and individual permissions of one app, and lets the user open
 * details for a row or switch to a list of all permissions. The activity supplies the package
 * name, uid and an AppPermissions model through newInstance. The inner adapter turns that model
 * into rows through a PermissionOperation. Each onResume refreshes the model, rebuilds the
 * adapter's PermissionOperation and redraws the list. Rows are group rows or sub rows, and each
 * row's state icon is chosen from grant state, user-fixed state and whether the group has runtime
 * permissions.
 */
package com.velnenor.cta;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

import com.velnenor.cta.model.AppPermissionGroup;
import com.velnenor.cta.model.AppPermissions;
import com.velnenor.cta.model.Permission;
import com.velnenor.cta.util.LocationUtils;
import com.velnenor.cta.util.Utils;

public class SingleAppPermissionFragment extends Fragment
        implements AdapterView.OnItemClickListener {
    private static final String TAG = "SingleAppPermissionFragment";
    /**
     * Package shown by this fragment; it fills the header label and icon and is passed on to the
     * detail and all-permissions fragments.
     */
    private String mPackageName;
    private AppPermissions mAppPermissions;
    /**
     * Uid of the app; onResume closes the activity when the package manager reports no packages
     * for it.
     */
    private int mUid;
    /**
     * Created in onCreateView, so it stays null until the view exists; onResume checks for that.
     */
    private SingleAppPermissionsAdapter mAdapter;

    /**
     * Values go straight into fields rather than an arguments bundle, so they live only as long as
     * this instance; onCreate retains the instance across activity recreation to keep them.
     */
    public static SingleAppPermissionFragment newInstance(String packageName, int uid,
            AppPermissions appPermissions) {
        SingleAppPermissionFragment singleAppPermissionFragment = new SingleAppPermissionFragment();
        singleAppPermissionFragment.mPackageName = packageName;
        singleAppPermissionFragment.mUid = uid;
        singleAppPermissionFragment.mAppPermissions = appPermissions;
        return singleAppPermissionFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
        // Group rows that have children (mParentIndex of -1 and a non-empty mSubItem) act as
        // headers and ignore clicks; childless groups and sub items open a detail screen.
        PermissionOperation.PermissionItem item =
                (PermissionOperation.PermissionItem)mAdapter.getItem(position);
        if (item.mSubItem.size() > 0 && item.mParentIndex == -1) {
            return;
        }

        Utils.Log.d(TAG, "package_name: " + mPackageName + ", position: " + position);
        Utils.Log.d(TAG, "permission_index: " + item.mPermissionIndex);
        Utils.Log.d(TAG, "permission_name: " + item.mRelativePermission);
        Utils.Log.d(TAG, "permission_group_name: " + item.mGroupName);

        // The detail fragment gets the list position, which indexes the same row order the adapter
        // shows. Replacing the container with addToBackStack lets back return to this list.
        SingleAppPermissionsDetailFragment detailFrag = SingleAppPermissionsDetailFragment
                .newInstance(mAppPermissions, position, getContext(), mPackageName);
        getFragmentManager().beginTransaction().replace(
                R.id.single_app_permission_activity_container, detailFrag).addToBackStack(null)
                .commit();
        // Hides this fragment's menu while the detail screen is shown; onResume turns it back on.
        setHasOptionsMenu(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the fields set by newInstance, when the activity is
        // recreated on a configuration change.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.Log.d(TAG, "resume");
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.cta_app_name_txt);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setHasOptionsMenu(true);

        // A null result means no package is installed under the uid any more, and the screen is
        // closed.
        PackageManager manager = getActivity().getPackageManager();
        if (manager.getPackagesForUid(mUid) == null) {
            getActivity().finish();
        }
        // Label and icon are reloaded on every resume, not only when the view is first created.
        resumeApplyAppLabel(getView(), getContext());
        // The model is refreshed first so the new PermissionOperation built by mAdapter.refresh
        // comes from the refreshed model; only then is the list told to redraw.
        if (mAppPermissions != null) {
            mAppPermissions.refresh();
        }
        if (mAdapter != null) {
            mAdapter.refresh();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.single_app_permission_options_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Reuses the all-permissions layout, which has to contain the list view and the app_name
        // and app_icon views that resumeApplyAppLabel fills.
        View root = inflater.inflate(R.layout.app_all_permissions, container, false);

        ListView list = root.findViewById(R.id.list);
        // false is passed as isInstall, and the adapter reuses that value on every later refresh.
        mAdapter = new SingleAppPermissionsAdapter(getActivity(), mAppPermissions, false);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        return root;
    }

    private void resumeApplyAppLabel(View rootView, Context context) {
        PackageManager manager = context.getPackageManager();

        try {
            // Disabled and uninstalled-but-retained packages are matched too, so the header can
            // still be filled for them. If the lookup fails, only a log line is written and the
            // views keep their previous content.
            ApplicationInfo aInfo = manager.getApplicationInfo(mPackageName,
                        PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.GET_UNINSTALLED_PACKAGES);
            final CharSequence appLabel = aInfo.loadLabel(manager);
            TextView appNameView = rootView.findViewById(R.id.app_name);
            appNameView.setText(appLabel);
            appNameView.setTextColor(Utils.getThemeColor(context, android.R.attr.colorControlNormal));

            Drawable appIcon = aInfo.loadIcon(manager);
            ImageView appIconView = rootView.findViewById(R.id.app_icon);
            appIconView.setImageDrawable(appIcon);
        } catch (PackageManager.NameNotFoundException e) {
            Utils.Log.e(TAG, "NameNotFoundException " + mPackageName);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Opens the full permission list in place of this fragment, on the back stack under
            // the name AllPerms, and hides this fragment's menu until it resumes.
            case R.id.single_app_all_permission_menu :
                AppAllPermissionsFragment appAllPermissionsFragment =
                        AppAllPermissionsFragment.newInstance(mPackageName, mAppPermissions);
                getFragmentManager().beginTransaction().replace(
                        R.id.single_app_permission_activity_container, appAllPermissionsFragment)
                        .addToBackStack("AllPerms").commit();
                setHasOptionsMenu(false);
                return true;
            // Up in the action bar closes the whole activity rather than popping the back stack.
            case android.R.id.home:
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * ListView adapter over the rows of a PermissionOperation. It only reads that object, and
     * refresh replaces it with a new one built from the same model and isInstall flag.
     */
    private static class SingleAppPermissionsAdapter extends BaseAdapter {

        protected Context mContext;
        protected PermissionOperation mPermissionOperation;
        protected LayoutInflater mInflater;
        protected AppPermissions mAppPermissions;
        protected boolean mIsInstall;

        public SingleAppPermissionsAdapter(Context context, AppPermissions appPermissions,
                boolean isInstall) {
            mContext = context;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mAppPermissions = appPermissions;
            mIsInstall = isInstall;
            mPermissionOperation = new PermissionOperation(mContext,
                    appPermissions, isInstall, null);
        }

        /**
         * Builds a fresh PermissionOperation instead of updating the old one, so row count, items
         * and on/off states all come from the model's current contents; callers still have to call
         * notifyDataSetChanged.
         */
        public void refresh(){
            mPermissionOperation = new PermissionOperation(mContext,
                    mAppPermissions, mIsInstall, null);
        }

        @Override
        public int getCount() {
            return mPermissionOperation.getPermissionItemCount();
        }

        @Override
        public Object getItem(int position) {
            return mPermissionOperation.getPermissionItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // 0: group row, 1: sub item row
        @Override
        public int getItemViewType(int position) {
            PermissionOperation.PermissionItem item = mPermissionOperation.getPermissionItem(position);
            if (PermissionOperation.PermissionItemType.PERMISSION_GROUP == item.mType
                    || Utils.considerItsUiAsGroup(item.mGroupName)) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        static class ViewHolderGroup {
            ImageView mGroupIcon;
            TextView mGroupName;
            ImageView mGroupState;
        }

        static class ViewHolderSub {
            TextView mPermissionName;
            ImageView mPermissionState;
        }

        /**
         * Uses the view-holder pattern: a new view stores its holder in its tag, and a recycled
         * view's tag is cast back. The cast matches because ListView only passes back a
         * convertView of the same view type.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PermissionOperation.PermissionItem item = mPermissionOperation.getPermissionItem(position);
            int itemType = getItemViewType(position);
            View v = convertView;
            switch (itemType) {
                case 0:
                    ViewHolderGroup viewHolderGroup = null;
                    if (v == null) {
                            v = mInflater.inflate(R.layout.single_app_permissions_item, null);
                        viewHolderGroup = new ViewHolderGroup();
                        viewHolderGroup.mGroupIcon = (ImageView) v.findViewById(R.id.permission_icon);
                        viewHolderGroup.mGroupName = (TextView) v.findViewById(R.id.permission_name);
                        viewHolderGroup.mGroupState = (ImageView) v.findViewById(R.id.iv_permission_stats);
                        v.setTag(viewHolderGroup);
                    } else {
                        viewHolderGroup = (ViewHolderGroup)v.getTag();
                    }
                    viewHolderGroup.mGroupName.setText(item.mGroup.getLabel());
                    // Group rows always take label and icon from item.mGroup; the icon is tinted
                    // with the theme's colorControlNormal.
                    Drawable icon = Utils.loadDrawable(mContext.getPackageManager(), item.mGroup.getIconPkg(), item.mGroup.getIconResId());
                    icon = Utils.applyTint(mContext, icon, android.R.attr.colorControlNormal);
                    viewHolderGroup.mGroupIcon.setImageDrawable(icon);
                    if (item.mSubItem.size() != 0) {
                        // Always show arrow symbol for group item,
                        // cause this item has sub items.
                        viewHolderGroup.mGroupState.setVisibility(View.INVISIBLE);
                    } else {
                        // Only childless group rows show a state icon. Camera, microphone and
                        // location go through helpers that inspect the group's permissions; all
                        // other groups show allow or fixed deny from mOn.
                        viewHolderGroup.mGroupState.setVisibility(View.VISIBLE);
                        switch (item.mGroupName) {
                            case Manifest.permission_group.CAMERA:
                                changeCamMicPermissionListStyle(viewHolderGroup.mGroupName,
                                        item.mGroup.getLabel().toString(),viewHolderGroup.mGroupState,
                                        item.mGroup,item.mOn, Manifest.permission.CAMERA);
                                break;
                            case Manifest.permission_group.MICROPHONE:
                                changeCamMicPermissionListStyle(viewHolderGroup.mGroupName,
                                        item.mGroup.getLabel().toString(),viewHolderGroup.mGroupState,
                                        item.mGroup,item.mOn, Manifest.permission.RECORD_AUDIO);
                                break;
                            case Manifest.permission_group.LOCATION:
                                changeLocationListStyle(viewHolderGroup.mGroupName,
                                        item.mGroup.getLabel().toString(),viewHolderGroup.mGroupState,
                                        item.mGroup, item.mOn);
                                break;
                            default:
                                viewHolderGroup.mGroupName
                                        .setText(item.mGroup.getLabel().toString());
                                viewHolderGroup.mGroupState.setImageDrawable(
                                        ContextCompat.getDrawable(mContext, item.mOn
                                                ? R.drawable.ic_permission_allow
                                                : R.drawable.ic_permission_deny_fixed));
                                break;
                        }
                    }
                    break;
                case 1:
                    ViewHolderSub viewHolderSub = null;
                    if (v == null) {
                            v = mInflater.inflate(R.layout.single_app_permissions_sub_item, null);
                        viewHolderSub = new ViewHolderSub();
                        viewHolderSub.mPermissionName = (TextView) v.findViewById(R.id.permission_name);
                        viewHolderSub.mPermissionState = (ImageView) v.findViewById(R.id.iv_permission_stats);
                        v.setTag(viewHolderSub);
                    } else {
                        viewHolderSub = (ViewHolderSub)v.getTag();
                    }
                    // Sub rows reuse the group helpers. In a camera or microphone group with
                    // runtime permissions, every sub row therefore shows the grant state of CAMERA
                    // or RECORD_AUDIO, not a value of its own.
                    switch (item.mGroupName) {
                        case Manifest.permission_group.CAMERA:
                            changeCamMicPermissionListStyle(viewHolderSub.mPermissionName,
                                    item.mSubName,viewHolderSub.mPermissionState,
                                    item.mGroup,item.mOn, Manifest.permission.CAMERA);
                            break;
                        case Manifest.permission_group.MICROPHONE:
                            changeCamMicPermissionListStyle(viewHolderSub.mPermissionName,
                                    item.mSubName,viewHolderSub.mPermissionState,
                                    item.mGroup,item.mOn, Manifest.permission.RECORD_AUDIO);
                            break;
                        case Manifest.permission_group.LOCATION:
                            changeLocationListStyle(viewHolderSub.mPermissionName,
                                    item.mSubName,viewHolderSub.mPermissionState,
                                    item.mGroup, item.mOn);
                            break;
                        default:
                            viewHolderSub.mPermissionName.setText(item.mSubName);
                            viewHolderSub.mPermissionState.setImageDrawable(
                                    ContextCompat.getDrawable(mContext, item.mOn
                                            ? R.drawable.ic_permission_allow
                                            : R.drawable.ic_permission_deny_fixed));
                            break;
                    }
                    break;
                default:
                    break;
            }
            return v;
        }
        /**
         * For runtime groups the icon is allow when ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION
         * is granted. For example, fine denied and coarse granted still gives allow. When neither
         * is granted, a user-fixed group shows deny_fixed and any other shows deny. Location
         * provider packages and groups without runtime permissions use permissionOn instead,
         * showing allow or deny_fixed.
         */
        private void changeLocationListStyle(TextView textView, String subName,
                ImageView imageView, AppPermissionGroup group, boolean permissionOn) {
            textView.setText(subName);
            boolean appSupportsRuntime = group.hasRuntimePermission();
            if (appSupportsRuntime) {
                boolean onFine = false;
                boolean onCoarse = false;
                boolean locationGranted = false;
                for (Permission permission : group.getPermissions()) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(
                            permission.getName())) {
                        onFine = permission.isGranted();
                    }
                    if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(
                            permission.getName())) {
                        onCoarse = permission.isGranted();
                    }
                }
                if (onFine || onCoarse) {
                    locationGranted = true;
                }

                boolean isFixed = group.isUserFixed();

                // For a location provider the fine and coarse grants read above are not consulted;
                // the passed-in flag alone picks the icon.
                boolean isLocationProvider =
                LocationUtils.isLocationGroupAndProvider(group.getName(), group.getPackageInfo().packageName);
                if (isLocationProvider) {
                    if (permissionOn) {
                        imageView.setImageDrawable(ContextCompat.getDrawable(mContext,
                                R.drawable.ic_permission_allow));
                    } else {
                        imageView.setImageDrawable(ContextCompat.getDrawable(mContext,
                                R.drawable.ic_permission_deny_fixed));
                    }
                } else {
                    if (locationGranted) {
                        imageView.setImageDrawable(ContextCompat.getDrawable(mContext,
                                R.drawable.ic_permission_allow));
                    } else {
                        if (isFixed) {
                            imageView.setImageDrawable(ContextCompat.getDrawable(mContext,
                                    R.drawable.ic_permission_deny_fixed));
                        } else {
                            imageView.setImageDrawable(ContextCompat.getDrawable(mContext,
                                    R.drawable.ic_permission_deny));
                        }
                    }
                }
            } else {
                if (permissionOn) {
                    imageView.setImageDrawable(
                            ContextCompat.getDrawable(mContext, R.drawable.ic_permission_allow));
                } else {
                    imageView.setImageDrawable(ContextCompat.getDrawable(mContext,
                            R.drawable.ic_permission_deny_fixed));
                }
            }
        }

        /**
         * Shows the state of one named permission of the group. For runtime groups the loop stops
         * at the first permission with that name; if none matches, the value stays false and the
         * row shows deny, or deny_fixed when the group is user fixed. Without runtime support,
         * permissionOn picks between allow and deny_fixed, as in the location helper.
         */
        private void changeCamMicPermissionListStyle(TextView textView, String subName,
                ImageView imageView, AppPermissionGroup group, boolean permissionOn, String permission) {
            textView.setText(subName);
            boolean appSupportsRuntime = group.hasRuntimePermission();
            if (appSupportsRuntime) {
                boolean permissionGranted = false;
                for (Permission perm : group.getPermissions()) {
                    if (permission.equals(perm.getName())) {
                        permissionGranted = perm.isGranted();
                        break;
                    }
                }
                // User-fixed only changes which deny icon is used; a granted permission shows
                // allow regardless.
                boolean isFixed = group.isUserFixed();

                if (permissionGranted) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(mContext,
                            R.drawable.ic_permission_allow));
                } else {
                    if (isFixed) {
                        imageView.setImageDrawable(ContextCompat.getDrawable(mContext,
                                R.drawable.ic_permission_deny_fixed));
                    } else {
                        imageView.setImageDrawable(ContextCompat.getDrawable(mContext,
                                R.drawable.ic_permission_deny));
                    }
                }
            } else {
                if (permissionOn) {
                    imageView.setImageDrawable(
                            ContextCompat.getDrawable(mContext, R.drawable.ic_permission_allow));
                } else {
                    imageView.setImageDrawable(ContextCompat.getDrawable(mContext,
                            R.drawable.ic_permission_deny_fixed));
                }
            }
        }
    }
}
