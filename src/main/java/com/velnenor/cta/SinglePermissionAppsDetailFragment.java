/*
 * Shows one app's grant state for one permission group, or one permission within it, as four radio
 * choices, and applies the choice the user taps. onCreate rebuilds the fields from the arguments
 * when newInstance's direct assignments were lost. onCreateView binds the views, and each onResume
 * refreshes the permission state before updateUI picks which buttons show and which one is checked
 * for that kind of group. Taps reach onClick, which calls setAllowAlways, setAllowForeground,
 * setAskEachTime or setDeny. Storage changes for apps targeting below Tiramisu go through a
 * confirmation dialog first. Location groups also get a precise-accuracy switch, whose listener is
 * removed on pause and attached again only after its initial state is set.
 */
package com.velnenor.cta;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.velnenor.cta.model.AppPermissionGroup;
import com.velnenor.cta.model.AppPermissions;
import com.velnenor.cta.model.Permission;
import com.velnenor.cta.model.PermissionApps;
import com.velnenor.cta.provider.AppPermissionProviderInfo.PermissionData;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.cta.util.DetailFragmentData;
import com.velnenor.cta.util.LocationUtils;
import com.velnenor.cta.util.Utils;

import java.util.List;

/**
 * The radio buttons and the switch are created in initView and read by updateUI and every setter,
 * so those methods need onCreateView to have run. mPermissionApp is read by almost every method,
 * so it must be set by the end of onCreate.
 */
public class SinglePermissionAppsDetailFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "SinglePermissionAppsDetailFragment";
    /**
     * Dialog kinds passed to createDialog. They select its message and positive-button label, and
     * whether confirming calls setAllowAlways or setDeny.
     */
    private static final int TYPE_ALLOW = 1;
    private static final int TYPE_DENY = 2;
    /**
     * Argument keys written by newInstance and read back by onCreate. The PermissionApp object and
     * the Context are not put in the bundle; onCreate obtains them again.
     */
    private static final String ARG_PACKAGE_NAME = "packageName";
    private static final String ARG_PERMISSION_GROUP_NAME = "permissionGroupName";
    private static final String ARG_PERMISSION_NAME = "permissionName";
    private static final String ARG_PERMISSION_INDEX = "permissionIndex";
    private String mPackageName;
    /**
     * Null means the whole group is shown and changed. A name limits grants, and most revokes, to
     * that one permission.
     */
    private String mPermissionName;
    private Context mContext;
    private PermissionApps.PermissionApp mPermissionApp;
    private String mPermissionGroupName;
    private RadioButton rb_allow_always;
    private RadioButton rb_allow_foreground;
    private RadioButton rb_ask_each_time;
    private RadioButton rb_deny;
    /**
     * Written by initView and again by allGroupsLabel, each time with a lookup that asks for the
     * package's requested permissions.
     */
    private PackageInfo packageInfo = null;
    /**
     * Passed to Utils.getPermissionDescription together with the group name, to pick the title and
     * description text.
     */
    private int mPermissionIndex;
    /**
     * Holds the radio id last confirmed for storage groups. onClick compares a tap against it to
     * decide whether a dialog is needed, and the dialog's restore path uses it to undo a cancelled
     * tap.
     */
    private DetailFragmentData mVm;
    private LinearLayout mPreciseLocationLayout;
    private Switch mLocationPreciseSwitch;
    /**
     * Set in initView from the package lookup. allGroupsLabel reads its uid and package name, so
     * it stays null until that lookup has succeeded.
     */
    private ApplicationInfo mAppInfo;

    /**
     * The state is written straight into fields, which survive configuration changes because
     * onCreate retains the instance. The names and index are also kept in the arguments, from
     * which onCreate builds the rest again when the fragment is restored after the process was
     * killed.
     */
    public static SinglePermissionAppsDetailFragment newInstance(String packageName, Context context,
            String permissionGroupName, String permissionName, PermissionApps.PermissionApp permissionApp,
            int permissionIndex) {
        SinglePermissionAppsDetailFragment permissionAppsDetailsFragment = new SinglePermissionAppsDetailFragment();

        permissionAppsDetailsFragment.mContext = context;
        permissionAppsDetailsFragment.mPackageName = packageName;
        permissionAppsDetailsFragment.mPermissionGroupName = permissionGroupName;
        permissionAppsDetailsFragment.mPermissionName = permissionName;
        permissionAppsDetailsFragment.mPermissionApp = permissionApp;
        permissionAppsDetailsFragment.mPermissionIndex = permissionIndex;
        Bundle args = new Bundle();
        args.putString(ARG_PACKAGE_NAME, packageName);
        args.putString(ARG_PERMISSION_GROUP_NAME, permissionGroupName);
        args.putString(ARG_PERMISSION_NAME, permissionName);
        args.putInt(ARG_PERMISSION_INDEX, permissionIndex);
        permissionAppsDetailsFragment.setArguments(args);

        return permissionAppsDetailsFragment;
    }

    /**
     * Because the instance is retained, a configuration change keeps the fields that newInstance
     * set, mPermissionApp is non-null, and nothing is rebuilt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes
        setRetainInstance(true);
        // After the process has been killed, only the arguments survive. The names and index are
        // read back, and getApp builds the PermissionApp again. Its callback is the fragment
        // registered under SinglePermissionAppsFragment's class name, or null when no fragment has
        // that tag.
        if (mPermissionApp == null) {
            Bundle args = getArguments();
            mContext = getContext();
            mPackageName = args.getString(ARG_PACKAGE_NAME);
            mPermissionGroupName = args.getString(ARG_PERMISSION_GROUP_NAME);
            mPermissionName = args.getString(ARG_PERMISSION_NAME);
            mPermissionIndex = args.getInt(ARG_PERMISSION_INDEX);
            mPermissionApp = PermissionApps.getApp(mContext, mPackageName, mPermissionGroupName,
                    mPermissionName, (PermissionApps.Callback) getFragmentManager()
                            .findFragmentByTag(SinglePermissionAppsFragment.class.getName()));
        }
    }

    /**
     * The view model is scoped to this fragment. onViewCreated runs before onResume, so mVm is
     * ready when updateUI's storage branch records the radio id.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mVm = new ViewModelProvider(this).get(DetailFragmentData.class);
    }

    /**
     * The title and the up arrow are set only when the activity has a platform action bar.
     * Refreshing before updateUI means the radios reflect grants that changed elsewhere while this
     * screen was in the background, because updateUI reads state only through mPermissionApp.
     */
    @Override
    public void onResume() {
        super.onResume();
        Utils.Log.d(TAG,"resume");
        ActionBar actionBar = getActivity().getActionBar();
        if(actionBar!=null){
            actionBar.setTitle(Utils.getPermissionDescription(mContext, mPermissionGroupName,mPermissionIndex));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //Allow onCreateOptionsMenu for fragment
        setHasOptionsMenu(true);
        // Refresh AppPermission before updating the UI.
        mPermissionApp.refresh();
        updateUI();
    }

    /**
     * The listener has to be cleared because the next onResume runs updateUI, whose location path
     * calls setChecked on the switch before attaching a fresh listener. If the old listener were
     * still set, that programmatic check would fire it as if the user had toggled the accuracy.
     */
    @Override
    public void onPause() {
        if (mLocationPreciseSwitch != null) {
            Utils.Log.d(TAG, "onPause");
            mLocationPreciseSwitch.setOnCheckedChangeListener(null);
        }
        super.onPause();
    }

    /**
     * First, groups without runtime permissions lose the ask-each-time choice and get the plain
     * allow label. Then the group name selects one branch, which decides the visible buttons and
     * the checked one. Location, sensors and camera/microphone use helper methods; storage and
     * every other group get a two-choice allow/deny view.
     */
    private void updateUI() {
        if(!mPermissionApp.getPermissionGroup().hasRuntimePermission()){
            rb_allow_always.setText(R.string.cta_list_l2_allow_txt);
            rb_ask_each_time.setVisibility(View.GONE);
        }
        // The allow-always label is set here, but initLocationView hides that button again when
        // the group has no background permission.
        if (android.Manifest.permission_group.LOCATION.equals(mPermissionApp.getPermissionGroup().getName())){
            rb_allow_always.setText(R.string.grant_dialog_button_allow_always);
            initLocationView();
        } else if (android.Manifest.permission_group.CAMERA.equals(mPermissionApp.getPermissionGroup().getName())) {
            // Camera and microphone offer no allow-always choice. The helper checks a button based
            // on the single permission that stands for the group.
            rb_allow_always.setVisibility(View.GONE);
            initCameraMicrophoneView(android.Manifest.permission.CAMERA);
        } else if (android.Manifest.permission_group.MICROPHONE.equals(mPermissionApp.getPermissionGroup().getName())) {
            rb_allow_always.setVisibility(View.GONE);
            initCameraMicrophoneView(android.Manifest.permission.RECORD_AUDIO);
        } else if (Utils.isStoragePermissionGroups(mPermissionApp.getPermissionGroup().getName())) {
            rb_allow_always.setText(R.string.cta_list_l2_allow_txt);
            rb_allow_foreground.setVisibility(View.GONE);
            rb_ask_each_time.setVisibility(View.GONE);
            if (mPermissionApp.getPermissionGroup().areRuntimePermissionsGranted(false)) {
                mVm.setRadioId(rb_allow_always.getId());
                rb_allow_always.setChecked(true);
            } else {
                mVm.setRadioId(rb_deny.getId());
                rb_deny.setChecked(true);
            }
        } else if (android.Manifest.permission_group.SENSORS.equals(mPermissionApp.getPermissionGroup().getName())) {
            rb_allow_always.setText(R.string.grant_dialog_button_allow_always);
            initSensorView();
        } else {
            rb_allow_always.setText(R.string.cta_list_l2_allow_txt);
            rb_allow_foreground.setVisibility(View.GONE);
            rb_ask_each_time.setVisibility(View.GONE);
            if (mPermissionName == null) {
                if(mPermissionApp.getPermissionGroup().areRuntimePermissionsGranted(false)){
                    rb_allow_always.setChecked(true);
                }else{
                    rb_deny.setChecked(true);
                }
            } else {
                if (mPermissionApp.areRuntimePermissionsGranted()) {
                    rb_allow_always.setChecked(true);
                } else {
                    rb_deny.setChecked(true);
                }
            }

        }
        // Disable allow/deny for SMS permissions of a legacy default SMS app
        if (mPermissionApp.getAppInfo().targetSdkVersion < Build.VERSION_CODES.M) {
            // Both radios are disabled for the whole SMS group, or for RECEIVE_SMS alone. Other
            // single SMS permissions of the same app stay changeable.
            if (Utils.isDefaultSms(mContext, mPermissionApp.getAppInfo().packageName)) {
                if (android.Manifest.permission_group.SMS.equals(mPermissionGroupName) && mPermissionName == null) {
                    rb_allow_always.setEnabled(false);
                    rb_deny.setEnabled(false);
                } else if (android.Manifest.permission.RECEIVE_SMS.equals(mPermissionName)) {
                    rb_allow_always.setEnabled(false);
                    rb_deny.setEnabled(false);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                getFragmentManager().popBackStack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView runs before the view is returned, so every radio field is bound before onResume
        // calls updateUI.
        View view = inflater.inflate(R.layout.single_app_permission_detail_activity, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        ImageView imageView = view.findViewById(R.id.iv_app_icon);
        TextView textView = view.findViewById(R.id.tv_app_label);
        TextView descriptionView = view.findViewById(R.id.tv_permission_description);

        rb_allow_always = view.findViewById(R.id.rb_allow_always);
        rb_allow_foreground = view.findViewById(R.id.rb_allow_foreground);
        rb_ask_each_time = view.findViewById(R.id.rb_ask_each_time);
        rb_deny = view.findViewById(R.id.rb_deny);
        // All four buttons share this fragment as their click listener, and onClick tells them
        // apart by id. Using click listeners rather than check-change listeners means the
        // setChecked calls in updateUI never trigger a grant or revoke.
        rb_allow_always.setOnClickListener(this);
        rb_allow_foreground.setOnClickListener(this);
        rb_ask_each_time.setOnClickListener(this);
        rb_deny.setOnClickListener(this);

        mPreciseLocationLayout = view.findViewById(R.id.precise_location_layout);
        mLocationPreciseSwitch = view.findViewById(R.id.location_precise_switch);

        descriptionView.setText(getString(R.string.permission_detail_permission_description,
                Utils.getPermissionDescription(mContext, mPermissionGroupName,mPermissionIndex)));
        PackageManager packageManager = mContext.getPackageManager();
        // The lookup fills mAppInfo for the icon, the label and the default-app notices. If the
        // package is no longer installed, the hosting activity is finished and the notices are
        // skipped.
        try {
            packageInfo = packageManager.getPackageInfo(mPermissionApp.getPackageName(), PackageManager.GET_PERMISSIONS);
            mAppInfo = packageInfo.applicationInfo;
            imageView.setImageDrawable(mAppInfo.loadIcon(packageManager));
            textView.setText(mAppInfo.loadLabel(packageManager));
        } catch (PackageManager.NameNotFoundException e) {
            Utils.Log.e(TAG, "catch exception:" + e.toString());
            getActivity().finish();
            return;
        }
        // Each notice formats the app label with a type string. An app that is both the default
        // SMS app and the default dialer shows both notices.
        if (Utils.isDefaultSms(mContext, mPermissionApp.getPackageName())) {
            TextView smsTextView = view.findViewById(R.id.tv_default_sms_app_description);
            smsTextView.setVisibility(View.VISIBLE);
            smsTextView.setText(mContext.getResources().getString(R.string.default_app_notification_format_txt, mAppInfo.loadLabel(packageManager),
                    getString(R.string.default_app_notification_type_SMS)));
        }
        if (Utils.isDefaultDial(mContext, mPermissionApp.getPackageName())) {
            TextView dialTextView = view.findViewById(R.id.tv_default_call_app_description);
            dialTextView.setVisibility(View.VISIBLE);
            dialTextView.setText(mContext.getResources().getString(R.string.default_app_notification_format_txt, mAppInfo.loadLabel(packageManager),
                    getString(R.string.default_app_notification_type_Dial)));
        }
    }

    /**
     * Without a background permission in the group, only foreground, ask each time and deny remain
     * as choices.
     */
    private void initLocationView() {
        AppPermissionGroup background = mPermissionApp.getPermissionGroup().getBackgroundPermissions();
        if (background == null) {
            rb_allow_always.setVisibility(View.GONE);
        }
        // Runtime-permission path. Fine and coarse grants are collected in one pass over the
        // group. For apps targeting S or later, the precise switch is set from the fine-location
        // entry.
        if (mPermissionApp.getPermissionGroup().hasRuntimePermission()) {
            boolean granted = false;
            boolean grantedCoarse = false;
            for (Permission per : mPermissionApp.getPermissionGroup().getPermissions()) {
                if (android.Manifest.permission.ACCESS_FINE_LOCATION.equals(per.getName())) {
                    granted = per.isGranted();
                    if (isSupportApproximateLocation()) {
                        if (per.isSelectLocationAccuracy()) {
                            mLocationPreciseSwitch.setChecked(true);
                        } else {
                            // Precise only when fine location is granted, not one-time and precise is the default.
                            boolean isOnetime = per.isOneTime();
                            boolean isPermittedPrecise = granted && !isOnetime && Utils.getDefaultPrecision();
                            mLocationPreciseSwitch.setChecked(isPermittedPrecise);
                        }
                        // Attached after setChecked, so setting the initial state does not run the
                        // listener.
                        mLocationPreciseSwitch.setOnCheckedChangeListener(
                                Utils.createSwitchChangedListener(mPermissionApp.getPermissionGroup()));
                    }
                }
                if (android.Manifest.permission.ACCESS_COARSE_LOCATION.equals(per.getName())) {
                    grantedCoarse = per.isGranted();
                }
            }
            // The first matching rule picks the radio. If the app is the location provider, the
            // choice is reduced to allow or deny. Otherwise, foreground plus background gives
            // allow always, foreground alone gives foreground, user-fixed gives deny, and anything
            // else gives ask each time. Example: coarse granted, fine not, background granted
            // gives allow always; nothing granted and not user-fixed gives ask each time.
            boolean fore = granted || grantedCoarse;
            boolean always = false;
            if (background != null) {
                // Only one background permission for location.
                always = background.getPermissions().get(0).isGranted();
            }
            boolean fixed = mPermissionApp.getPermissionGroup().isUserFixed();
            if (LocationUtils.isLocationGroupAndProvider(mPermissionGroupName,
                    mPermissionApp.getPackageName())) {
                if (mPermissionApp.areRuntimePermissionsGranted()) {
                    rb_allow_always.setChecked(true);
                } else {
                    rb_deny.setChecked(true);
                }
            } else if (fore && always) {
                rb_allow_always.setChecked(true);
            } else if (fore) {
                rb_allow_foreground.setChecked(true);
            } else if (fixed) {
                rb_deny.setChecked(true);
            } else {
                rb_ask_each_time.setChecked(true);
            }
        } else {
            // Apps without runtime permissions. The switch mirrors only the stored accuracy
            // selection, without looking at the grant or one-time state.
            if (isSupportApproximateLocation()) {
                // Switch follows the selected location accuracy.
                for (Permission per : mPermissionApp.getPermissionGroup().getPermissions()) {
                    if (android.Manifest.permission.ACCESS_FINE_LOCATION.equals(per.getName())) {
                        if (per.isSelectLocationAccuracy()) {
                            mLocationPreciseSwitch.setChecked(true);
                        } else {
                            mLocationPreciseSwitch.setChecked(false);
                        }
                        mLocationPreciseSwitch.setOnCheckedChangeListener(
                                Utils.createSwitchChangedListener(mPermissionApp.getPermissionGroup()));
                    }
                }
            }
            if (mPermissionApp.areRuntimePermissionsGranted()) {
                boolean always = false;
                AppPermissionGroup group = mPermissionApp.getPermissionGroup();
                PackageInfo pkg=group.getApp();
                // For these apps the background choice is read from platform flags. A set
                // FLAG_PERMISSION_REVOKED_COMPAT bit on the background permission makes the screen
                // show foreground; a clear bit shows allow always. Example: flags holding only
                // that bit give foreground.
                if (background != null) {
                    int flags = mContext.getPackageManager().getPermissionFlags(
                            background.getPermissions().get(0).getName(),
                            pkg.packageName, new UserHandle(mContext.getUserId()));
                    if ((flags & PackageManager.FLAG_PERMISSION_REVOKED_COMPAT) == 0) {
                        always = true;
                    }
                }
                if (always) {
                    rb_allow_always.setChecked(true);
                } else {
                    rb_allow_foreground.setChecked(true);
                }
            } else {
                rb_deny.setChecked(true);
            }
        }
        // Runs after the radios have been checked, so showPreciseSwitchUI sees a checked deny and
        // keeps the switch hidden.
        if (isSupportApproximateLocation()) {
            showPreciseSwitchUI(true);
        }
    }

    /**
     * Uses the one permission that stands for the group, CAMERA or RECORD_AUDIO, and stops at its
     * first match. On the runtime path, granted gives foreground; otherwise user-fixed gives deny,
     * and anything else gives ask each time.
     */
    private void initCameraMicrophoneView(String permission) {
        if (mPermissionApp.getPermissionGroup().hasRuntimePermission()) {
            boolean granted = false;
            for (Permission per : mPermissionApp.getPermissionGroup().getPermissions()) {
                if (permission.equals(per.getName())) {
                    granted = per.isGranted();
                    break;
                }
            }
            boolean fixed = mPermissionApp.getPermissionGroup().isUserFixed();
            if (granted) {
                rb_allow_foreground.setChecked(true);
            } else if (fixed) {
                rb_deny.setChecked(true);
            } else {
                rb_ask_each_time.setChecked(true);
            }
        } else {
            // For apps without runtime permissions, the checked radio depends only on
            // areRuntimePermissionsGranted: foreground when it is true, deny otherwise.
            if (mPermissionApp.areRuntimePermissionsGranted()) {
                List<Permission> allAppPermissions = mPermissionApp.getPermissionGroup().getPermissions();
                boolean grant = false;
                PackageManager packageManager = mContext.getPackageManager();
                PackageInfo pkg=mPermissionApp.getPermissionGroup().getApp();
                if (allAppPermissions.size() > 0) {
                    int flags = packageManager.getPermissionFlags(
                            allAppPermissions.get(0).getName(),
                            pkg.packageName, new UserHandle(mContext.getUserId()));
                    grant = (flags & PackageManager.FLAG_PERMISSION_REVOKED_COMPAT) == 0;
                }
                Utils.Log.d(TAG,"Old app granted = "+grant);
                rb_allow_foreground.setChecked(true);
            } else {
                rb_deny.setChecked(true);
            }
        }
    }

    /**
     * The shared refresh flag is raised on every tap, including taps that end in a cancelled
     * dialog. Storage groups of apps targeting below Tiramisu need confirmation: tapping the
     * button already recorded in mVm does nothing, and tapping the other one opens createDialog.
     * All other groups, and newer storage apps, apply the choice immediately.
     */
    @Override
    public void onClick(View view) {
        ShowByAccessFragment.IS_NEED_REFRESH = true;
        switch (view.getId()) {
            case (R.id.rb_allow_always):
                Utils.Log.d("SinglePermissionAppsDetailFragment", "allow always radio button click");
                if (!Utils.isStoragePermissionGroups(
                        mPermissionApp.getPermissionGroup().getName())
                        || mPermissionApp.getAppInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                    setAllowAlways();
                } else {
                    if (mVm.getRadioId() != R.id.rb_allow_always) {
                        createDialog(TYPE_ALLOW);
                    }
                }
                break;
            case (R.id.rb_allow_foreground):
                Utils.Log.d("SinglePermissionAppsDetailFragment", "allow foreground radio button click");
                setAllowForeground();
                break;
            case (R.id.rb_ask_each_time):
                Utils.Log.d("SinglePermissionAppsDetailFragment", "ask each time radio button click");
                setAskEachTime();
                break;
            case (R.id.rb_deny):
                Utils.Log.d("SinglePermissionAppsDetailFragment", "deny radio button click");
                if (!Utils.isStoragePermissionGroups(
                        mPermissionApp.getPermissionGroup().getName())
                        || mPermissionApp.getAppInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                    setDeny();
                } else {
                    if (mVm.getRadioId() != R.id.rb_deny) {
                        createDialog(TYPE_DENY);
                    }
                }
                break;
        }
    }

    /**
     * Approximate location is offered only to apps targeting S or later. A null group gives false
     * instead of throwing. All four setters and the location view use this check.
     */
    private boolean isSupportApproximateLocation() {
        return mPermissionApp.getPermissionGroup() != null
                && mPermissionApp.getPermissionGroup().getApp().applicationInfo.targetSdkVersion >= Build.VERSION_CODES.S;
    }

    /**
     * The steps run in a fixed order: show the precise switch, call Utils.revokeRuntimePermission
     * on the group, settle the accuracy flags, then grant. The accuracy has to be settled before
     * granting, because the coarse-only check below reads flags that updatePreciseAccuracy may
     * have just set.
     */
    private void setAllowAlways() {
        if (isSupportApproximateLocation()) showPreciseSwitchUI(true);
        Utils.revokeRuntimePermission(mPermissionApp.getPermissionGroup());
        Utils.Log.d(TAG, "mPermissionName: " + mPermissionName);
        Utils.Log.d(TAG, "mPermissionGroupName: " + mPermissionGroupName);
        updatePreciseAccuracy(mPermissionApp.getPermissionGroup());
        if(mPermissionName==null){
            if(android.Manifest.permission_group.LOCATION.equals(mPermissionGroupName)) {
                AppPermissionGroup group = mPermissionApp.getPermissionGroup();
                if (group != null) {
                    // Example: when only the coarse accuracy flag is set, the grant names just
                    // coarse and background location, which leaves fine location out. When precise
                    // is set, the call passes null instead of a name list.
                    String[] approxLoc = {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                    boolean isCoarseAcc = group.isCoarseLocationAccuracy();
                    boolean isPreciseAcc = group.isPreciseLocationAccuracy();
                    Utils.Log.d(TAG,"isCoarse = " + isCoarseAcc + ", isPrecise =" + isPreciseAcc);
                    if (isCoarseAcc && !isPreciseAcc) {
                        // Coarse accuracy only: grant without fine location.
                        mPermissionApp.grantRuntimePermissions(true, true, approxLoc);
                    } else {
                        mPermissionApp.grantRuntimePermissions(true, true, null);
                    }
                } else {
                    Utils.Log.e(TAG, "group == null do nothing!");
                }
            } else {
                mPermissionApp.grantRuntimePermissions(true, true, null);
            }
        }else {
            mPermissionApp.grantRuntimePermissions(true, true, new String[] { mPermissionName});
        }
    }

    /**
     * Same sequence as setAllowAlways, but with false as the second grant argument, and the
     * coarse-only list leaves out background location.
     */
    private void setAllowForeground() {
        if (isSupportApproximateLocation()) showPreciseSwitchUI(true);
        Utils.revokeRuntimePermission(mPermissionApp.getPermissionGroup());
        Utils.Log.d(TAG,"mPermissionName: "+mPermissionName);
        Utils.Log.d(TAG,"mPermissionGroupName: "+mPermissionGroupName);
        updatePreciseAccuracy(mPermissionApp.getPermissionGroup());
        if(mPermissionName==null){
            if(android.Manifest.permission_group.LOCATION.equals(mPermissionGroupName)) {
                AppPermissionGroup group = mPermissionApp.getPermissionGroup();
                if (group != null) {
                    String[] approxLocFore = {android.Manifest.permission.ACCESS_COARSE_LOCATION};
                    boolean isCoarseAcc = group.isCoarseLocationAccuracy();
                    boolean isPreciseAcc = group.isPreciseLocationAccuracy();
                    Utils.Log.d(TAG,"isCoarse = " + isCoarseAcc + ", isPrecise =" + isPreciseAcc);
                    if (isCoarseAcc && !isPreciseAcc) {
                        // Coarse accuracy only: grant without fine location.
                        mPermissionApp.grantRuntimePermissions(true, false, approxLocFore);
                    } else {
                        mPermissionApp.grantRuntimePermissions(true, false, null);
                    }
                } else {
                    Utils.Log.e(TAG, "group == null do nothing!");
                }
            }else{
                mPermissionApp.grantRuntimePermissions(true, false, null);
            }
        }else {
            mPermissionApp.grantRuntimePermissions(true, false, new String[]{mPermissionName});
        }
    }

    /**
     * No accuracy update happens here. The revoke passes false as its first argument and is
     * limited to the named permission when one is set.
     */
    private void setAskEachTime() {
        if (isSupportApproximateLocation()) showPreciseSwitchUI(true);
        Utils.revokeRuntimePermission(mPermissionApp.getPermissionGroup());
        Utils.Log.d(TAG,"mPermissionName: "+mPermissionName);
        Utils.Log.d(TAG,"mPermissionGroupName: "+mPermissionGroupName);
        if (mPermissionName == null) {
            mPermissionApp.revokeRuntimePermissions(false, null);
        } else {
            mPermissionApp.revokeRuntimePermissions(false, new String[]{mPermissionName});
        }
    }

    /**
     * The precise switch is hidden first. When the group supports one-time grants, the revoke
     * passes true and a null list even if a single permission was chosen, so the single-permission
     * screen behaves like the group screen. Without one-time support, a single permission is
     * revoked alone, except CALL_PHONE, which also takes the null list.
     */
    private void setDeny() {
        if (isSupportApproximateLocation()) showPreciseSwitchUI(false);
        Utils.revokeRuntimePermission(mPermissionApp.getPermissionGroup());
        Utils.Log.d(TAG,"mPermissionName: "+mPermissionName);
        Utils.Log.d(TAG,"mPermissionGroupName: "+mPermissionGroupName);
        if(mPermissionName==null){
            Utils.Log.d(TAG,"mPermissionGroupName: "+mPermissionGroupName+", mPermissionName: "+mPermissionName);
            Utils.Log.d(TAG,"setDeny: revoke group permission");
            if(mPermissionApp.getPermissionGroup().supportsOneTimeGrant()){
                mPermissionApp.revokeRuntimePermissions(true, null);
                Utils.Log.d(TAG,"setDeny: revoke with user fixed");
            }else{
                Utils.Log.d(TAG,"setDeny: just deny");
                mPermissionApp.revokeRuntimePermissions(false, null);
            }
        }else {
            Utils.Log.d(TAG,"mPermissionGroupName: "+mPermissionGroupName+", mPermissionName: "+mPermissionName);
            Utils.Log.d(TAG,"setDeny: revoke sub permission");
            if (mPermissionApp.getPermissionGroup().supportsOneTimeGrant()) {
                Utils.Log.d(TAG,"setDeny: revoke with user fixed");
                mPermissionApp.revokeRuntimePermissions(true, null);
            } else {
                Utils.Log.d(TAG,"setDeny: just deny");
                if(android.Manifest.permission.CALL_PHONE.equals(mPermissionName)){
                    mPermissionApp.revokeRuntimePermissions(false, null);
                }else{
                    mPermissionApp.revokeRuntimePermissions(false, new String[]{mPermissionName});
                }
            }
        }
    }

    /**
     * Acts only on location groups that Utils.isLegalGroupOfLocation accepts. With neither
     * accuracy flag set, it marks fine location as the accuracy and checks the switch to match.
     * The listener is removed around setChecked so the programmatic change is not applied again as
     * a user toggle. With only coarse set, a user-fixed fine location becomes user-set and the
     * group's accuracy is recomputed.
     */
    private void updatePreciseAccuracy(AppPermissionGroup group) {
        if (!group.getName().equals(android.Manifest.permission_group.LOCATION) || !Utils.isLegalGroupOfLocation(group))
            return;
        boolean isCoarseAcc = group.isCoarseLocationAccuracy();
        boolean isPreciseAcc = group.isPreciseLocationAccuracy();
        Utils.Log.d(TAG,"isCoarseAccuracy = " + isCoarseAcc + ", isPreciseAccuracy =" + isPreciseAcc);
        if (!isCoarseAcc && !isPreciseAcc) {
            Utils.updateLocationAccuracyFlag(group, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION});
            //update UI
            mLocationPreciseSwitch.setOnCheckedChangeListener(null);
            mLocationPreciseSwitch.setChecked(true);
            mLocationPreciseSwitch.setOnCheckedChangeListener(
                    Utils.createSwitchChangedListener(group));
        } else if (isCoarseAcc && !isPreciseAcc){
            for (Permission per : group.getPermissions()) {
                if (per.getName().equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // A user-fixed fine location becomes user-set so the accuracy can be updated.
                    Utils.Log.d(TAG, "Perm:" + per.getName()
                            + ", UserFixed:" + per.isUserFixed()
                            + ", UserSet:" + per.isUserSet());
                    if (per.isUserFixed()) {
                        per.setUserFixed(false);
                        per.setUserSet(true);
                        group.updateLocationAccuracy();
                        return;
                    }
                }
            }
        }
    }

    /**
     * The switch shows only when show is true, the group is location, Utils.isLegalGroupOfLocation
     * accepts it, and deny is not both visible and checked. When called from a click, the new
     * radio is already checked, so the allow choices keep the switch visible; setDeny passes false
     * to hide it outright.
     */
    private void showPreciseSwitchUI(boolean show) {
        if (show && mPermissionApp.getPermissionGroup().getName().equals(
                android.Manifest.permission_group.LOCATION) && Utils.isLegalGroupOfLocation(mPermissionApp.getPermissionGroup())) {
            if (rb_deny.getVisibility() == View.VISIBLE && rb_deny.isChecked()) {
                //if set deny, hidden precise switch.
                mPreciseLocationLayout.setVisibility(View.GONE);
            } else {
                mPreciseLocationLayout.setVisibility(View.VISIBLE);
            }
        } else {
            mPreciseLocationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the labels of granted groups, joined by "、 ". It looks the package up again,
     * replacing packageInfo, and returns an empty string when the package is missing.
     */
    private String allGroupsLabel() {
        String allLabelGroups = "";
        boolean isPhoneInclude = false;
        boolean isSmsInclude = false;
        StringBuilder sb = new StringBuilder();
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(mPackageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Utils.Log.w(TAG, e.toString());
            return "";
        }

        AppPermissions appPermissions = new AppPermissions(mContext, packageInfo, null, null);
        for (AppPermissionGroup group : appPermissions.getPermissionGroups()) {
            // Three named groups are skipped entirely. A group's label is added only if
            // Utils.shouldShowPermission allows it, its runtime permissions are granted, and the
            // platform package declares it. A label already present in the text is not added
            // again.
            if (!group.getName().equals("android.permission-group.NETWORK") && !group.getName().equals("android.permission-group.QUERY_ALL_PACKAGES")
                    && !group.getName().equals("android.permission-group.CERTIFICATION_FINGER")) {
                if (Utils.shouldShowPermission(group, mPackageName) && group.areRuntimePermissionsGranted(false)
                        && "android".equals(group.getDeclaringPackage())) {
                    if (!sb.toString().contains(group.getLabel())) {
                        sb.append(group.getLabel() + "、 ");
                    }
                }
                // Phone and SMS presence is noted even when those groups are not granted, so the
                // database lookup below can still add their labels.
                if (group.getName().equals(android.Manifest.permission_group.PHONE)) {
                    isPhoneInclude = true;
                } else if (group.getName().equals(android.Manifest.permission_group.SMS)) {
                    isSmsInclude = true;
                }
            }
        }
        // The stored values come from PermissionDataHelper, keyed by uid and package. They are
        // consulted only while Utils.isAccessPermissionsUpdatedMarkInDB reports no mark for this
        // package. A value of 1 for call forwarding adds the phone label; a 1 for sending MMS or
        // modifying SMS adds the SMS label. This needs mAppInfo, which initView sets.
        if (isPhoneInclude || isSmsInclude) {
            if (!Utils.isAccessPermissionsUpdatedMarkInDB(mPackageName)) {
                PermissionDataHelper permissionDataHelper = new PermissionDataHelper(mContext, "sqlite");
                int callForward = permissionDataHelper.getPermission(mAppInfo.uid, mAppInfo.packageName,
                        PermissionData.PERMISSION_CALL_FORWARD_INDEX);
                int sendMms = permissionDataHelper.getPermission(mAppInfo.uid, mAppInfo.packageName,
                        PermissionData.PERMISSION_SEND_MMS_INDEX);
                int modifySms = permissionDataHelper.getPermission(mAppInfo.uid, mAppInfo.packageName,
                        PermissionData.PERMISSION_MODIFY_SMS_INDEX);

                if (callForward == 1) {
                    CharSequence label = appPermissions.getPermissionGroup(
                            android.Manifest.permission_group.PHONE).getLabel();
                    if (!sb.toString().contains(label)) {
                        sb.append(label + "、 ");
                    }
                }
                if (sendMms == 1 || modifySms == 1) {
                    CharSequence label = appPermissions.getPermissionGroup(
                            android.Manifest.permission_group.SMS).getLabel();
                    if (!sb.toString().contains(label)) {
                        sb.append(label + "、 ");
                    }
                }
            }
        }
        // Cuts at the last separator to drop the trailing one. Example: "Camera、 Location、 "
        // becomes "Camera、 Location". An empty builder leaves the empty string.
        if (sb.length() > 0) {
            allLabelGroups = sb.substring(0, sb.lastIndexOf("、 "));
        }
        return allLabelGroups;
    }

    /**
     * Confirmation for storage changes. Only when the user confirms is the choice stored in mVm,
     * the radio checked and the matching setter run; every other way of closing the dialog goes
     * through restore.
     */
    private void createDialog(final int type) {
        int title;
        int okBtn;
        if (TYPE_DENY == type) {
            title = R.string.storage_permission_alert_allow_deny_str;
            okBtn = R.string.storage_permission_alert_button_deny;
        } else {
            title = R.string.storage_permission_alert_allow_dialog_str;
            okBtn = R.string.cta_dialog_list_allow_txt;
        }
        final DialogInterface.OnClickListener restore = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The click has already checked the new radio button, so cancel, a touch
                // outside and back put back the choice recorded in the view model.
                if (mVm.getRadioId() == rb_allow_always.getId()) {
                    rb_allow_always.setChecked(true);
                } else if (mVm.getRadioId() == rb_deny.getId()) {
                    rb_deny.setChecked(true);
                }
                dialog.dismiss();
            }
        };
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setMessage(title)
                .setNegativeButton(R.string.cancel, restore)
                .setOnCancelListener(d -> restore.onClick(d, DialogInterface.BUTTON_NEGATIVE))
                .setPositiveButton(okBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.Log.d(TAG, "Click 1");
                        if (type == TYPE_ALLOW) {
                            mVm.setRadioId(rb_allow_always.getId());
                            rb_allow_always.setChecked(true);
                            setAllowAlways();
                        } else {
                            mVm.setRadioId(rb_deny.getId());
                            rb_deny.setChecked(true);
                            setDeny();
                        }
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Follows the location logic for BODY_SENSORS, with two differences on the runtime path: ask
     * each time is always hidden, and an ungranted group shows deny whether or not it is
     * user-fixed. Example: body sensors granted with background granted gives allow always;
     * granted without background gives foreground.
     */
    private void initSensorView() {
        AppPermissionGroup background = mPermissionApp.getPermissionGroup().getBackgroundPermissions();
        if (background == null) {
            rb_allow_always.setVisibility(View.GONE);
        }
        if (mPermissionApp.getPermissionGroup().hasRuntimePermission()) {
            boolean granted = false;
            for (Permission per : mPermissionApp.getPermissionGroup().getPermissions()) {
                if (android.Manifest.permission.BODY_SENSORS.equals(per.getName())) {
                    granted = per.isGranted();
                }
            }
            boolean fore = granted;
            boolean always = false;
            if (background != null) {
                // Only one background permission for Sensor.
                always = background.getPermissions().get(0).isGranted();
            }
            rb_ask_each_time.setVisibility(View.GONE);

            if (fore && always) {
                rb_allow_always.setChecked(true);
            } else if (fore) {
                rb_allow_foreground.setChecked(true);
            } else {
                rb_deny.setChecked(true);
            }
        } else {
            // For apps without runtime permissions, this view uses the group-wide grant check,
            // whereas the location view asks the PermissionApp. As there, a clear
            // FLAG_PERMISSION_REVOKED_COMPAT bit on the background permission selects allow
            // always.
            if (mPermissionApp.getPermissionGroup().areRuntimePermissionsGranted(false)) {
                boolean always = false;
                AppPermissionGroup group = mPermissionApp.getPermissionGroup();
                PackageInfo pkg=group.getApp();
                if (background != null) {
                    int flags = mContext.getPackageManager().getPermissionFlags(
                            background.getPermissions().get(0).getName(),
                            pkg.packageName, new UserHandle(mContext.getUserId()));
                    if ((flags & PackageManager.FLAG_PERMISSION_REVOKED_COMPAT) == 0) {
                        always = true;
                    }
                }
                if (always) {
                    rb_allow_always.setChecked(true);
                } else {
                    rb_allow_foreground.setChecked(true);
                }
            } else {
                rb_deny.setChecked(true);
            }
        }
    }
}
