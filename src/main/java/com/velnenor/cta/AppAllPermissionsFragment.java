/*
 * Shows one app's requested permissions as a plain list, headed by the app's icon and name, all
 * read from the AppPermissions object given to newInstance. onCreateView turns each requested
 * permission name into a display label through the package manager and hands the labels to an
 * ArrayAdapter. While the fragment is resumed, the action bar's home button acts as Up and pops
 * the fragment's back-stack entry.
 */
package com.velnenor.cta;

import android.app.ActionBar;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnenor.cta.model.AppPermissions;
import com.velnenor.cta.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists every permission that one app requests (PackageInfo.requestedPermissions), each by its
 * label, or by its name when the permission is not defined on the device or has no label. The
 * app's icon and name head the list.
 */
public class AppAllPermissionsFragment extends Fragment {
    private static final String TAG = "AppAllPermissionsFragment";
    /**
     * Only used in the debug line that reports how many permissions the package requests.
     */
    private String mPackageName;
    /**
     * Supplies the label, icon and PackageInfo. It must be set through newInstance before the view
     * is created, because onCreateView reads it without a null check.
     */
    private AppPermissions mAppPermissions;

    /**
     * Fields are assigned directly rather than through arguments; setRetainInstance in onCreate
     * keeps them across configuration changes.
     */
    public static AppAllPermissionsFragment newInstance(String packageName,
            AppPermissions appPermissions) {
        AppAllPermissionsFragment fragment = new AppAllPermissionsFragment();
        fragment.mPackageName = packageName;
        fragment.mAppPermissions = appPermissions;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.app_all_permissions, container, false);
        PackageManager pm = getContext().getPackageManager();
        PackageInfo packageInfo = mAppPermissions.getPackageInfo();

        TextView appNameView = root.findViewById(R.id.app_name);
        appNameView.setText(mAppPermissions.getAppLabel());
        ImageView appIconView = root.findViewById(R.id.app_icon);
        // The icon is loaded through the app's own ApplicationInfo, so it comes from that
        // package's resources rather than this app's.
        appIconView.setImageDrawable(packageInfo.applicationInfo.loadIcon(pm));

        List<CharSequence> labels = new ArrayList<>();
        // An app that requests nothing has a null array here. In that case labels stays empty and
        // the list shows no rows.
        if (packageInfo.requestedPermissions != null) {
            for (String permission : packageInfo.requestedPermissions) {
                // Labels keep the order of requestedPermissions, one row per requested entry.
                labels.add(getPermissionLabel(pm, permission));
            }
        }
        Utils.Log.d(TAG, mPackageName + " requests " + labels.size() + " permissions");
        ListView list = root.findViewById(R.id.list);
        // The item layout must contain a TextView with id permission_name, which ArrayAdapter
        // fills with each label's text.
        list.setAdapter(new ArrayAdapter<>(getContext(), R.layout.app_all_permissions_item,
                R.id.permission_name, labels));
        return root;
    }

    private static CharSequence getPermissionLabel(PackageManager pm, String permission) {
        try {
            PermissionInfo info = pm.getPermissionInfo(permission, 0);
            // loadLabel falls back to the name when the permission has no label.
            return info.loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            // A name the device does not define is shown as the raw string, so every requested
            // permission still gets a row.
            return permission;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is the framework action bar, not an androidx one. An activity without one simply
        // shows no Up arrow.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Needed so the Up button reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up returns to the single-app list, as back does.
            getParentFragmentManager().popBackStack();
            return true;
        }
        // Any other item goes to the default handling, leaving it to the activity or other
        // fragments.
        return super.onOptionsItemSelected(item);
    }
}
