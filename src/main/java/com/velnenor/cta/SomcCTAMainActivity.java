/*
 * Entry screen for the permission views. It stops at once when the variant check fails; otherwise
 * it starts GuardService and then either routes a recognised intent action to another activity and
 * finishes, or shows the drawer layout with a fragment. handleIntent chooses between these, and
 * its return value tells onCreate whether the default drawer content still has to be built. Drawer
 * selections come back through onDrawerNavigated, which swaps the fragment in content_frame under
 * the single tag CURRENT_FRAGMENT; onBackPressed and the search item look that tag up to reach the
 * fragment on screen. DrawerHelper is a shared singleton and must be initialised with this
 * activity before any item is selected.
 */
package com.velnenor.cta;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.velnenor.cta.drawer.DrawerHelper;
import com.velnenor.cta.drawer.DrawerItem;
import com.velnenor.cta.drawer.DrawerNavigationListener;
import com.velnenor.cta.service.GuardService;
import com.velnenor.cta.util.Utils;

import jp.co.draratro.mc.ctacommonutil.BehaviorData;

/**
 * Activity is used start appropriate fragment.
 */
public class SomcCTAMainActivity extends Activity implements DrawerNavigationListener {

    private static final String TAG = "SomcCTAMainActivity";
    /**
     * Single tag used by every fragment replace in onDrawerNavigated, so findFragmentByTag with it
     * returns whichever fragment currently fills content_frame.
     */
    private static final String CURRENT_FRAGMENT = "current";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Check variant name
        if(!Utils.isVariantNameAsChina()){
            // Finishing and returning here skips the service start, the window flag and all layout
            // setup on an unsupported variant.
            Utils.Log.e(TAG, "Only Support for China");
            finish();
            return;
        }
        startService(new Intent(this, GuardService.class));

        // Stops windows of non-system apps from being drawn as overlays above this screen while it
        // is shown.
        getWindow().addSystemFlags(
                WindowManager.LayoutParams.SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS);

        // The default layout is built, with the by-application item selected, only when
        // handleIntent reports the intent unhandled: a plain launch, an unknown action, or a
        // routed action that lacks its extra. The MANAGE_PERMISSION branch builds its own layout,
        // and the routing branches have already finished the activity.
        if (handleIntent()) {
            setContentView(R.layout.main_content);
            initActionBar();
            DrawerHelper.getInstance().initializeDrawer(SomcCTAMainActivity.this, false, SomcCTAMainActivity.this);
            DrawerHelper.getInstance().selectItem(DrawerItem.ITEM_SHOW_BY_APPLICATION, false, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DrawerHelper.getInstance().refreshItemUi(this);
        initActionBar();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Utils.Log.d(TAG, "onNewIntent");
        // setIntent must run first because handleIntent reads getIntent(). The return value is
        // ignored here, so a new ACTION_MAIN or unrecognised intent leaves the current screen as
        // it is.
        setIntent(intent);
        handleIntent();
    }

    /**
     * Handle the intent passed to the activity.
     *
     * @return true: the default content still has to be shown; false: the intent has been handled.
     */
    private boolean handleIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        // A null action or ACTION_MAIN is a plain launch and falls through to the default content.
        if (action != null && !Intent.ACTION_MAIN.equals(action)) {
            Utils.Log.d(TAG, "action:" + action);
            // Builds the drawer layout itself but opens the by-access item instead of the
            // by-application one; returning false stops onCreate from building it a second time.
            if ("com.velnenor.cta.intent.action.MANAGE_PERMISSION".equals(action)) {
                setContentView(R.layout.main_content);
                initActionBar();
                DrawerHelper.getInstance().initializeDrawer(SomcCTAMainActivity.this, false, SomcCTAMainActivity.this);
                DrawerHelper.getInstance().selectItem(DrawerItem.ITEM_SHOW_BY_ACCESS, false, false);
            } else if ("com.velnenor.cta.intent.action.MANAGE_APP_PERMISSION".equals(action)) {

                // Without a package name the default screen is shown instead of the single-app
                // page.
                String packageName = getIntent().getStringExtra(Intent.EXTRA_PACKAGE_NAME);
                if (packageName == null) {
                    return true;
                }
                try {
                    // Search mode of the by-application list is reset before control moves to
                    // another screen.
                    ShowByApplicationFragment.resetSearchMode();
                    PackageManager packageManager = getPackageManager();
                    // MATCH_UNINSTALLED_PACKAGES also finds packages that are uninstalled but
                    // whose data was kept, so their uid and label can still be resolved.
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                            PackageManager.MATCH_UNINSTALLED_PACKAGES);
                    int uid = packageInfo.applicationInfo.uid;
                    String appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                    Intent managePermissionsIntent = new Intent(this, SingleAppPermissionActivity.class);
                    managePermissionsIntent.putExtra("data_package", packageName);
                    managePermissionsIntent.putExtra("data_uid", uid);
                    managePermissionsIntent.putExtra("data_name", appName);
                    managePermissionsIntent.putExtra("data_from", 1);
                    // CLEAR_TOP clears any activities above an existing
                    // SingleAppPermissionActivity in the task. Finishing this activity keeps Back
                    // from returning to it.
                    managePermissionsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(managePermissionsIntent);
                    finish();
                } catch (PackageManager.NameNotFoundException e) {
                    // An unknown package falls back to the default screen rather than ending the
                    // activity.
                    Utils.Log.e(TAG, "Unknown package", e);
                    return true;
                }
            } else if ("com.velnenor.cta.intent.action.MANAGE_PERMISSION_APP".equals(action)) {
                // The permission name extra is preferred; a missing or empty one falls back to the
                // permission group extra. Whichever is chosen is sent under the same
                // PERMISSIONGROUP_NAME key, and only a null result is rejected.
                String permissionName = intent.getStringExtra(Intent.EXTRA_PERMISSION_NAME);
                if (permissionName == null || permissionName.isEmpty()) {
                    permissionName = intent.getStringExtra(Intent.EXTRA_PERMISSION_GROUP_NAME);
                }
                if (permissionName == null) {
                    Utils.Log.e(TAG, "permissionName is null");
                    return true;
                }
                ShowByApplicationFragment.resetSearchMode();
                Intent managePermAppIntent = new Intent(this, SinglePermissionAppsActivity.class);
                managePermAppIntent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                        permissionName);
                startActivity(managePermAppIntent);
                finish();
            } else if ("com.velnenor.cta.intent.action.MANAGE_PERMISSION_APP_FROM_BEHAVIOR".equals(action)) {
                // Unlike the branch above, group and name travel under separate keys, each added
                // only when non-empty. The index defaults to -1 when the caller supplied none.
                // This branch never falls back to the default screen.
                Intent managePermAppIntent = new Intent(this, SinglePermissionAppsActivity.class);
                String permissionGroupName = intent.getStringExtra(Intent.EXTRA_PERMISSION_GROUP_NAME);
                if (permissionGroupName != null && !permissionGroupName.isEmpty()) {
                    managePermAppIntent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                            permissionGroupName);
                }
                String permissionName = intent.getStringExtra(Intent.EXTRA_PERMISSION_NAME);
                if (permissionName != null && !permissionName.isEmpty()) {
                    managePermAppIntent.putExtra("com.velnenor.cta.PERMISSION_NAME",
                            permissionName);
                }
                managePermAppIntent.putExtra("com.velnenor.cta.PERMISSION_INDEX",
                        intent.getIntExtra("jp.co.draratro.mc.PERMISSION_INDEX", -1));
                startActivity(managePermAppIntent);
                finish();
            } else if ("com.velnenor.cta.intent.action.APP_PERMISSION_USAGE".equals(action)) {
                // Hands off to another package's activity in its own task
                // (FLAG_ACTIVITY_NEW_TASK), then finishes this one.
                Intent behaviorUsageIntent = new Intent("jp.co.draratro.mc.behaviorrecord.action.MAIN");
                behaviorUsageIntent.setPackage("jp.co.draratro.mc.behaviorui");
                behaviorUsageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                behaviorUsageIntent.putExtra("testmode_or_app", "app");
                behaviorUsageIntent.putExtra("fragment_type", "all_behaviors");
                startActivity(behaviorUsageIntent);
                finish();
            } else if ("com.velnenor.cta.intent.action.BEHAVIOR_APP_DETAILS_USAGE".equals(action)) {
                Intent behaviorUsageIntent = new Intent("jp.co.draratro.mc.behaviorrecord.action.APP_DETAILS");
                String packageName = intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME);
                // package_name is added only when non-empty; the target is opened either way.
                if (packageName != null && !packageName.isEmpty()) {
                    behaviorUsageIntent.putExtra("package_name", packageName);
                }
                behaviorUsageIntent.setPackage("jp.co.draratro.mc.behaviorui");
                behaviorUsageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                behaviorUsageIntent.putExtra("testmode_or_app", "app");
                startActivity(behaviorUsageIntent);
                finish();
            } else if ("com.velnenor.cta.intent.action.BEHAVIOR_DETAILS_USAGE".equals(action)) {
                Intent behaviorUsageIntent = new Intent("jp.co.draratro.mc.behaviorrecord.action.BEHAVIOR_DETAILS");
                String behaviorType = intent.getStringExtra(Intent.EXTRA_PERMISSION_GROUP_NAME);
                // The group name is converted to a behavior type and sent as that enum's ordinal,
                // so sender and receiver must share the same constant order.
                if (behaviorType != null && !behaviorType.isEmpty()) {
                    behaviorUsageIntent.putExtra("behavior_type",
                            BehaviorData.PermissionToType(behaviorType).ordinal());
                }
                behaviorUsageIntent.setPackage("jp.co.draratro.mc.behaviorui");
                behaviorUsageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                behaviorUsageIntent.putExtra("testmode_or_app", "app");
                startActivity(behaviorUsageIntent);
                finish();
            } else if ("com.velnenor.cta.intent.settingssearch.action.MANAGE_PERMISSION_APPS".equals(action)) {
                // Settings search passes its key in a fragment-args extra; getOriginalKey extracts
                // it, and a missing or empty result falls back to the default screen.
                String permissionName = getOriginalKey(intent);
                if (TextUtils.isEmpty(permissionName)) {
                    Utils.Log.e(TAG, "SETTINGS_SEARCH_KEY is null");
                    return true;
                }
                ShowByApplicationFragment.resetSearchMode();
                Intent managePermAppIntent = new Intent(this, SinglePermissionAppsActivity.class);
                managePermAppIntent.putExtra("com.velnenor.cta.PERMISSIONGROUP_NAME",
                        permissionName);
                startActivity(managePermAppIntent);
                finish();
            } else {
                // Any other action is treated like a plain launch.
                return true;
            }
            // Reached only after a branch that started another screen or built its own content.
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onDrawerNavigated(String id, int pos, boolean isClicked, boolean isFromSaveInstance) {
        // Stays null for the search item and for unknown positions, so no transaction is committed
        // for them.
        Fragment fragment = null;
        Utils.Log.d(TAG, "click " + pos);
        switch (pos) {
            case DrawerItem.ITEM_SHOW_BY_APPLICATION:
                // Reusing the by-application fragment already on screen keeps its state instead of
                // replacing it with a fresh copy. The by-access item below always gets a new
                // fragment.
                Fragment currentFragment = getFragmentManager().findFragmentByTag(CURRENT_FRAGMENT);
                if (currentFragment instanceof ShowByApplicationFragment) {
                    Utils.Log.d(TAG, "Fragment already exist, reuse it.");
                    fragment = currentFragment;
                } else {
                    Utils.Log.d(TAG, "Create a new fragment!");
                    fragment = new ShowByApplicationFragment();
                }
                break;
            case DrawerItem.ITEM_SHOW_BY_ACCESS:
                fragment = new ShowByAccessFragment();
                break;
            case DrawerItem.ITEM_SEARCH:
                // Search does not change the fragment. It only opens search mode when the
                // by-application fragment is on screen, and does nothing otherwise.
                Fragment tempFragment = getFragmentManager().findFragmentByTag(CURRENT_FRAGMENT);
                if (tempFragment instanceof ShowByApplicationFragment) {
                    ShowByApplicationFragment showByApplicationFragment = (ShowByApplicationFragment) tempFragment;
                    if (showByApplicationFragment != null) {
                        showByApplicationFragment.openSearchMode();
                    }
                }
                break;
            default:
                Utils.Log.e(TAG, "Unknown or abandoned choice!(" + pos + ")");
                break;
        }

        if (fragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace removes whatever content_frame holds, so only one fragment carries the
            // CURRENT_FRAGMENT tag at a time.
            fragmentTransaction.replace(R.id.content_frame, fragment, CURRENT_FRAGMENT).commit();
        }
    }

    private void initActionBar() {
        final ActionBar actionBar = getActionBar();
        // Set home button
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // Custom view for search view.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle(R.string.cta_app_name_txt);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // call syncDrawer to on rotation and restore state etc
        DrawerHelper.getInstance().syncDrawer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // DrawerHelper receives every configuration change that reaches this activity.
        DrawerHelper.getInstance().onConfigChange(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // DrawerHelper gets the first chance at each menu item, including the home button enabled
        // in initActionBar; only items it does not consume reach the default handling.
        if (DrawerHelper.getInstance().onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In the by-access fragment, Back first leaves its extra view when one is shown, and
        // closes the activity only when it is not. With no tagged fragment on screen the press is
        // ignored.
        Fragment currentFragment = getFragmentManager().findFragmentByTag(CURRENT_FRAGMENT);
        if (currentFragment instanceof ShowByAccessFragment) {
            ShowByAccessFragment showByAccessFragment = (ShowByAccessFragment) currentFragment;
            if (showByAccessFragment.isExtraStatus()) {
                showByAccessFragment.turnToNormalView();
            } else {
                super.onBackPressed();
            }
        } else if (currentFragment instanceof ShowByApplicationFragment) {
            super.onBackPressed();
        } else {
            // do nothing.
        }
    }

    /**
     * Returns the text after the first comma of the settings fragment-args key, or null when the
     * extra is missing. Example: "a,b" gives keyStart 2 and returns "b"; "abc," gives keyStart 4,
     * equal to the length, and returns ""; with no comma indexOf gives -1, so keyStart is 0 and
     * the whole key is returned.
     */
    private String getOriginalKey(final Intent intent) {
        String fragmentKey = intent.getStringExtra(":settings:fragment_args_key");
        if (fragmentKey == null) {
            return null;
        }

        int keyStart = fragmentKey.indexOf(',') + 1;
        if (keyStart <= fragmentKey.length()) {
            return fragmentKey.substring(keyStart);
        } else {
            return null;
        }
    }
}
