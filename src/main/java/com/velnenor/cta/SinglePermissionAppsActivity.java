/*
 * Opens the list of apps for one permission group chosen by the intent. It passes the group name,
 * plus an optional permission name and index, to SinglePermissionAppsFragment, which does the
 * listing.
 */
package com.velnenor.cta;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.velnenor.cta.util.Utils;

/**
 * Activity wrapper for {@link SinglePermissionAppsFragment}. An activity just
 * creates the fragment with the required arguments. Adding the fragment transaction only when created
 * first time.
 */
public final class SinglePermissionAppsActivity extends FragmentActivity {
    private static final String LOG_TAG = "SinglePermissionAppsActivity";

    /**
     * Intent extra keys. PERMISSIONGROUP_NAME is required, PERMISSION_NAME may be absent, and
     * PERMISSION_INDEX is read with -1 when unset.
     */
    public static final String PERMISSIONGROUP_NAME =
                "com.velnenor.cta.PERMISSIONGROUP_NAME";
    public static final String PERMISSION_NAME =
                "com.velnenor.cta.PERMISSION_NAME";
    public static final String PERMISSION_INDEX =
                "com.velnenor.cta.PERMISSION_INDEX";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.Log.d(LOG_TAG, "onCreate");
        // Hides overlay windows of non-system apps while this screen is visible.
        getWindow().addSystemFlags(
                WindowManager.LayoutParams.SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS);
        setContentView(R.layout.single_permission_apps_activity);
        String permissionGroupName = getIntent().getStringExtra(PERMISSIONGROUP_NAME);
        String permissionName = getIntent().getStringExtra(PERMISSION_NAME);
        // -1 goes to the fragment unchanged when the extra is absent.
        int permissionIndex = getIntent().getIntExtra(PERMISSION_INDEX, -1);
        Utils.Log.d(LOG_TAG, "permissionGroupName:" + permissionGroupName +
                " permissionName:" + permissionName);
        // A null or empty group name closes the activity before any fragment is created.
        if (TextUtils.isEmpty(permissionGroupName)) {
            Utils.Log.e(LOG_TAG, "Missing mandatory argument PERMISSIONGROUP_NAME");
            finish();
            return;
        }

        SinglePermissionAppsFragment singlePermissionAppsFragment =
                (SinglePermissionAppsFragment) getSupportFragmentManager()
                        .findFragmentByTag(SinglePermissionAppsFragment.class.getName());
        // An existing fragment is reused only when state is being restored and one is found by
        // tag. Otherwise a new one is built from the current extras and added under its class-name
        // tag, the tag the lookup above searches for.
        if (savedInstanceState != null && singlePermissionAppsFragment != null) {
            getSupportFragmentManager().beginTransaction()
                .show(singlePermissionAppsFragment).commit();
        } else {
            singlePermissionAppsFragment = SinglePermissionAppsFragment
                    .newInstance(permissionGroupName, permissionName, permissionIndex);
            getSupportFragmentManager().beginTransaction().add(
                            R.id.single_permission_apps_activity_container,
                            singlePermissionAppsFragment,
                            singlePermissionAppsFragment.getClass().getName()).commit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
