/*
 * Shows the permission screen for one app named by the launching intent. The intent is rejected
 * unless the name, package, uid and source extras are all present; then the package's declared
 * permissions are loaded and two fragments are hosted in one container.
 * SingleAppPermissionFragment is the visible one, and AppAllPermissionsFragment is added beside it
 * but hidden. Both are found again by their class-name tags, so existing instances are reused
 * rather than added twice, and newly created ones receive the AppPermissions instance built here.
 */
package com.velnenor.cta;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velnenor.cta.model.AppPermissions;
import com.velnenor.cta.util.Utils;

public class SingleAppPermissionActivity extends FragmentActivity {
    private static final String TAG = "SingleAppPermissionActivity";
    /**
     * Non-empty package name from the intent; it is set before any fragment lookup and passed to
     * both fragments.
     */
    private String mPackageName;
    private int mUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        if (data == null) {
            finish();
            return;
        }
        String appName = data.getStringExtra("data_name");
        if (appName == null) {
            finish();
            return;
        }
        String packageName = data.getStringExtra("data_package");
        if(TextUtils.isEmpty(packageName)) {
            Utils.Log.w(TAG, "package name is empty, finish activity.");
            finish();
            return;
        }
        mPackageName = packageName;
        // -1 marks a missing uid extra, so an intent without one closes the activity.
        int uid = data.getIntExtra("data_uid", -1);
        if (uid == -1) {
            finish();
            return;
        }
        int source = data.getIntExtra("data_from", -1);
        if (source == -1) {
            finish();
            return;
        }
        // Hides overlay windows drawn by non-system apps while this screen is shown.
        getWindow().addSystemFlags(
                WindowManager.LayoutParams.SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS);

        // An AppAllPermissionsFragment already in the manager is detached with commitNow, so the
        // detach takes effect at once, before the content view is set and before the lookups
        // below.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                        AppAllPermissionsFragment.class.getName());
        if (fragment instanceof AppAllPermissionsFragment) {
            getSupportFragmentManager().beginTransaction().
                   detach(fragment).commitNow();
        }

        setContentView(R.layout.single_app_permission_activity);

        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(null);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.cta_app_name_txt);

        // Read again with default 0. The -1 check above already ensured the extra is present, so
        // this yields the same uid.
        mUid = data.getIntExtra("data_uid", 0);
        PackageInfo packageInfo;
        PackageManager packageManager = getPackageManager();
        try {
            packageInfo = packageManager
                .getPackageInfo(mPackageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Utils.Log.e(TAG, "get permissions failed");
            packageInfo = null;
        }
        // When the package cannot be found the method stops here: the activity stays open with its
        // bare layout and no fragments are added.
        if (packageInfo == null) {
            return;
        }
        AppPermissions appPermissions = new AppPermissions(this, packageInfo, null, null);
        SingleAppPermissionFragment singleAppFragment = (SingleAppPermissionFragment)
                getSupportFragmentManager().findFragmentByTag(
                SingleAppPermissionFragment.class.getName());
        AppAllPermissionsFragment allPermissionFragment = (AppAllPermissionsFragment)
                getSupportFragmentManager().findFragmentByTag(
                AppAllPermissionsFragment.class.getName());
        // Both fragments already exist, so only visibility is reset, keeping the single-app list
        // in front.
        if (singleAppFragment != null && allPermissionFragment != null) {
            getSupportFragmentManager().beginTransaction().show(singleAppFragment).
                    hide(allPermissionFragment).commit();
        } else {
            // Adds whichever fragment is missing under its class-name tag, which is the tag the
            // lookups above search for.
            if (singleAppFragment == null) {
                Utils.Log.d(TAG, "singleAppFragment is null");
                singleAppFragment = SingleAppPermissionFragment
                        .newInstance(mPackageName, mUid, appPermissions);
                getSupportFragmentManager().beginTransaction().
                        add(R.id.single_app_permission_activity_container,
                                singleAppFragment, singleAppFragment.getClass().getName()).
                        commit();
            }
            if (allPermissionFragment == null) {
                Utils.Log.d(TAG, "allPermissionFragment is null");
                allPermissionFragment = AppAllPermissionsFragment
                        .newInstance(mPackageName, appPermissions);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.single_app_permission_activity_container,
                                allPermissionFragment, allPermissionFragment.getClass().getName())
                        .commit();
            }
            // Runs on every path through this else, so the all-permissions fragment starts hidden
            // whether it was just added or already existed.
            getSupportFragmentManager().beginTransaction().hide(allPermissionFragment).commit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
