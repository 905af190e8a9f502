/*
 * Shows how one permission entry of one app is granted and lets the user change it with four radio
 * buttons (allow always, allow in foreground, ask each time, deny) and a precise-location switch.
 * newInstance puts the app's AppPermissions, the entry position, a context and the package name
 * straight into fields. onCreateView builds the views and the app header. Each onResume then
 * refreshes the permission model, builds a new PermissionOperation, takes the item at mPosition
 * and reflects its state in the buttons. A tap is routed by onClick to one set* method, which
 * revokes through Utils and then writes the new state with processPermissionItemChange. Storage
 * groups of apps targeting below API 33 first pass through a confirmation dialog, whose last
 * confirmed choice is kept in the DetailFragmentData view model.
 */
package com.velnenor.cta;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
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

import com.velnenor.cta.PermissionOperation.PermissionItem;
import com.velnenor.cta.model.AppPermissionGroup;
import com.velnenor.cta.model.AppPermissions;
import com.velnenor.cta.model.Permission;
import com.velnenor.cta.provider.AppPermissionProviderInfo.PermissionData;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.cta.util.DetailFragmentData;
import com.velnenor.cta.util.LocationUtils;
import com.velnenor.cta.util.Utils;

import java.util.List;

/**
 * The fragment is its own click listener, so all four radio buttons share one onClick that
 * dispatches on the view id.
 */
public class SingleAppPermissionsDetailFragment extends Fragment implements View.OnClickListener {
    /**
     * Filled in initView from the package lookup of mPackageName and used for the icon, the label
     * and the default SMS or dialer notice text.
     */
    protected ApplicationInfo mAppInfo;
    /**
     * Selects which storage confirmation dialog createDialog builds and which action its confirm
     * button runs.
     */
    private static final int TYPE_ALLOW = 1;
    private static final int TYPE_DENY = 2;
    private RadioButton rb_allow_always;
    private RadioButton rb_allow_foreground;
    private RadioButton rb_ask_each_time;
    private RadioButton rb_deny;
    /**
     * Row holding the precise-location switch. Its visibility is decided only by
     * showPreciseSwitchUI.
     */
    private LinearLayout mPreciseLocationLayout;
    /**
     * Its listener comes from Utils.createSwitchChangedListener. It is detached in onPause and
     * around programmatic changes in updatePreciseAccuracy.
     */
    private Switch mLocationPreciseSwitch;
    private TextView tv_permission_description;

    private static final String TAG = "SingleAppPermissionsDetailFragment";
    /**
     * Context given to newInstance. It is used for the package manager, resources and the Utils
     * and PermissionDataHelper calls instead of the fragment's own context.
     */
    private Context mContext;
    /**
     * Rebuilt on every onResume. Every permission write in this fragment goes through it.
     */
    private PermissionOperation mPermissionOperation;
    private AppPermissions mAppPermissions;
    /**
     * Index into the item list of PermissionOperation, chosen by the caller and never changed
     * here.
     */
    private int mPosition;
    /**
     * Entry being shown. It stays null until the first onResume, which is why
     * isSupportApproximateLocation checks for null.
     */
    private PermissionItem mPermissionItem;
    /**
     * Holds the radio id last confirmed for storage entries. onClick compares taps against it, and
     * the dialog's cancel path restores it.
     */
    private DetailFragmentData mVm;
    private String mPackageName;
    /**
     * Loaded with GET_PERMISSIONS in initView. It stays null if the package lookup fails.
     */
    private PackageInfo mPackageInfo = null;

    /**
     * State is held only in fields, not in fragment arguments. The setRetainInstance call in
     * onCreate is what carries these values across a configuration change.
     */
    public static SingleAppPermissionsDetailFragment newInstance(
            AppPermissions appPermissions, int position, Context context, String packageName) {

        SingleAppPermissionsDetailFragment f = new SingleAppPermissionsDetailFragment();
        f.mAppPermissions = appPermissions;
        f.mPosition = position;
        f.mContext = context;
        f.mPackageName = packageName;

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this same instance, with the fields set by newInstance, when the activity is
        // recreated.
        setRetainInstance(true);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to this fragment. It is created after onCreateView, so initView cannot use it,
        // but updateUI, called later from onResume, can seed it.
        mVm = new ViewModelProvider(this).get(DetailFragmentData.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.Log.d(TAG, "resume");
        // Re-reads the permission state before the buttons are set, so changes made while this
        // screen was paused are shown.
        mAppPermissions.refresh();
        // A new operation over the refreshed model, so the item fetched next reflects current
        // grants rather than the ones from the last resume.
        mPermissionOperation = new PermissionOperation(mContext, mAppPermissions, false, null);
        mPermissionItem = mPermissionOperation.getPermissionItem(mPosition);
        updateUI();
        // Framework ActionBar of the host activity. It is titled with the same permission
        // description used in the body text.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(Utils.getPermissionDescription(mContext,
                    mPermissionItem.mGroupName, mPermissionItem.mPermissionIndex));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

       // Needed so onOptionsItemSelected receives the home/up click enabled above.
       setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        // Detaching here means the setChecked calls made while the next onResume rebuilds the
        // screen do not reach the old listener. initLocationView attaches a fresh one after it
        // sets the switch.
        if (mLocationPreciseSwitch != null) {
            Utils.Log.d(TAG, "onPause");
            mLocationPreciseSwitch.setOnCheckedChangeListener(null);
        }
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up pops this fragment off the back stack instead of finishing the activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                getFragmentManager().popBackStack();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container. initView runs before returning so every
        // view field is set before onResume calls updateUI.
        View v =  inflater.inflate(R.layout.single_app_permission_detail_activity, container, false);
        initView(v);
        return v;
    }

    /**
     * Wires the radio buttons to onClick, then fills the header from the package manager and shows
     * the default-SMS or default-dialer notice when it applies. It only finds views and loads
     * package data; the checked states are left to updateUI.
     */
    private void initView(View v) {
        ImageView imageView = (ImageView) v.findViewById(R.id.iv_app_icon);
        TextView tv_app_name = (TextView) v.findViewById(R.id.tv_app_label);
        tv_permission_description =
                (TextView) v.findViewById(R.id.tv_permission_description);

        rb_allow_always = (RadioButton) v.findViewById(R.id.rb_allow_always);
        rb_allow_foreground = (RadioButton) v.findViewById(R.id.rb_allow_foreground);
        rb_ask_each_time = (RadioButton) v.findViewById(R.id.rb_ask_each_time);
        rb_deny = (RadioButton) v.findViewById(R.id.rb_deny);
        rb_allow_always.setOnClickListener(this);
        rb_allow_foreground.setOnClickListener(this);
        rb_ask_each_time.setOnClickListener(this);
        rb_deny.setOnClickListener(this);
        mPreciseLocationLayout = (LinearLayout) v.findViewById(R.id.precise_location_layout);
        mLocationPreciseSwitch = (Switch) v.findViewById(R.id.location_precise_switch);

        // GET_PERMISSIONS asks the package manager to include the requested permissions in the
        // returned PackageInfo.
        PackageManager pm = mContext.getPackageManager();
        try {
            mPackageInfo =
                    pm.getPackageInfo(mPackageName, PackageManager.GET_PERMISSIONS);
            mAppInfo = mPackageInfo.applicationInfo;
            imageView.setImageDrawable(mAppInfo.loadIcon(pm));
            tv_app_name.setText(mAppInfo.loadLabel(pm));
        } catch (PackageManager.NameNotFoundException ex) {
            // If the package cannot be found, the error is logged and the host activity is
            // finished.
            Utils.Log.e(TAG, "catch exception:" + ex.toString());
            getActivity().finish();
        }

        // The notice text is one format string that takes the app label and a type word, here the
        // SMS type. The dialer branch below reuses it with the Dial type.
        if(Utils.isDefaultSms(mContext, mPackageName)) {
            TextView defaultSmsApp = v.findViewById(R.id.tv_default_sms_app_description);
            defaultSmsApp.setVisibility(View.VISIBLE);
            String descriptionString = mContext.getResources().getString(
                    R.string.default_app_notification_format_txt,
                    mAppInfo.loadLabel(pm),
                    getString(R.string.default_app_notification_type_SMS));
            defaultSmsApp.setText(descriptionString);
        }

        if(Utils.isDefaultDial(mContext, mPackageName)) {
            TextView defaultDialApp = v.findViewById(R.id.tv_default_call_app_description);
            defaultDialApp.setVisibility(View.VISIBLE);
            String descriptionString = mContext.getResources().getString(
                    R.string.default_app_notification_format_txt,
                    mAppInfo.loadLabel(pm),
                    getString(R.string.default_app_notification_type_Dial));
            defaultDialApp.setText(descriptionString);
        }
    }

    /**
     * Decides which buttons are visible, what the first one says and which one is checked, based
     * on the group name. Location, camera, microphone, storage and sensors each have their own
     * path, and any other group gets a plain allow/deny pair. It runs on every onResume, so it
     * must be able to re-apply state over views it has already configured.
     */
    private void updateUI() {
        tv_permission_description.setText(getString(
                R.string.permission_detail_permission_description,
                Utils.getPermissionDescription(mContext, mPermissionItem.mGroupName,
                        mPermissionItem.mPermissionIndex)));
        // Groups with no runtime permission get the plain "allow" label and lose ask each time.
        // Later branches may override the label again.
        if (!mPermissionItem.mGroup.hasRuntimePermission()) {
            rb_allow_always.setText(R.string.cta_list_l2_allow_txt);
            rb_ask_each_time.setVisibility(View.GONE);
        }
        // Group names are compared against platform constants, so the checks below are mutually
        // exclusive and only the first match runs.
        if(Manifest.permission_group.LOCATION.equals(mPermissionItem.mGroup.getName())) {
            // Location shows the "allow always" label
            rb_allow_always.setText(R.string.grant_dialog_button_allow_always);
            initLocationView(mPermissionItem);
        } else if(Manifest.permission_group.CAMERA.equals(mPermissionItem.mGroup.getName())) {
            // Camera and microphone offer no "allow always". They leave foreground, ask each time
            // and deny, which initCameraMicrophoneView then checks.
            rb_allow_always.setVisibility(View.GONE);
            initCameraMicrophoneView(mPermissionItem, Manifest.permission.CAMERA);
        } else if(Manifest.permission_group.MICROPHONE.equals(mPermissionItem.mGroup.getName())) {
            rb_allow_always.setVisibility(View.GONE);
            initCameraMicrophoneView(mPermissionItem, Manifest.permission.RECORD_AUDIO);
        } else if(Utils.isStoragePermissionGroups(mPermissionItem.mGroup.getName())) {
            rb_allow_always.setText(R.string.cta_list_l2_allow_txt);
            rb_allow_foreground.setVisibility(View.GONE);
            rb_ask_each_time.setVisibility(View.GONE);
            if (mPermissionItem.mOn) {
                mVm.setRadioId(rb_allow_always.getId());
                rb_allow_always.setChecked(true);
            } else {
                mVm.setRadioId(rb_deny.getId());
                rb_deny.setChecked(true);
            }
        } else  if(Manifest.permission_group.SENSORS.equals(mPermissionItem.mGroup.getName())) {
            // Sensors show the "allow always" label
            rb_allow_always.setText(R.string.grant_dialog_button_allow_always);
            initSensorView(mPermissionItem);
        } else{
            rb_allow_always.setText(R.string.cta_list_l2_allow_txt);
            rb_allow_foreground.setVisibility(View.GONE);
            rb_ask_each_time.setVisibility(View.GONE);
            if (mPermissionItem.mOn) {
                rb_allow_always.setChecked(true);
            } else {
                rb_deny.setChecked(true);
            }
        }

        // Runs after the group branch, so it only disables the allow and deny buttons. Whatever
        // the branch checked stays checked.
        if (mAppPermissions.getPackageInfo().applicationInfo.targetSdkVersion < Build.VERSION_CODES.M
            && Utils.isDefaultSms(mContext, mAppPermissions.getPackageInfo().packageName) &&
                Manifest.permission.RECEIVE_SMS.equals(mPermissionItem.mRelativePermission)) {
            //If App target sdk < 23 and default sms and ask for RECEIVE_SMS,
            //the choice cannot be changed.
            rb_allow_always.setEnabled(false);
            rb_deny.setEnabled(false);
        }
    }

    /**
     * Sets the location buttons and the precise switch. Without a background permission group
     * there is no "allow always". For runtime-permission apps, the checked button follows this
     * order: a location-provider entry mirrors mOn; foreground plus background granted gives allow
     * always; foreground only gives foreground; nothing granted and user-fixed gives deny;
     * otherwise ask each time. For example, coarse granted, background not granted selects
     * foreground.
     */
    private void initLocationView(PermissionItem permissionItem) {
        AppPermissionGroup backgroundAppPermissionGroup =
                permissionItem.mGroup.getBackgroundPermissions();

        if (backgroundAppPermissionGroup == null) {
            rb_allow_always.setVisibility(View.GONE);
        }

        // Runtime branch: grants are read per permission from the group model. The legacy branch
        // below reads mOn and platform flags instead.
        if(permissionItem.mGroup.hasRuntimePermission()) {
            boolean isFineGranted = false;
            boolean isCoarseGranted = false;
            // Fine and coarse are read separately, so either one alone counts as location being
            // granted.
            for(Permission permission : permissionItem.mGroup.getPermissions()) {
                if(Manifest.permission.ACCESS_FINE_LOCATION.equals(permission.getName())) {
                    isFineGranted = permission.isGranted();
                    // The switch only matters for apps targeting API 31 or higher, where
                    // approximate location exists.
                    if(isSupportApproximateLocation()) {
                        if(permission.isSelectLocationAccuracy()){
                            mLocationPreciseSwitch.setChecked(true);
                        } else {
                            //When auto refresh screen, need to change the switch button
                            boolean isOnetime = permission.isOneTime();
                            // Without a recorded accuracy choice, the switch is on only if fine is
                            // granted, not one-time, and Utils.getDefaultPrecision is true. For
                            // example, fine granted as a one-time grant shows the switch off.
                            boolean isPrecise =
                                    isFineGranted && !isOnetime && Utils.getDefaultPrecision();
                            mLocationPreciseSwitch.setChecked(isPrecise);
                        }
                        // Attached after setChecked, so setting the initial value does not trigger
                        // the listener.
                        mLocationPreciseSwitch.setOnCheckedChangeListener(
                                Utils.createSwitchChangedListener(permissionItem.mGroup));
                    }
                }
                if(Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission.getName())) {
                    isCoarseGranted = permission.isGranted();
                }
            }
            boolean isLocationGranted = false;
            if(isFineGranted || isCoarseGranted) {
                isLocationGranted = true;
            }
            boolean isBackgroundGranted = false;
            if(null != backgroundAppPermissionGroup) {
               // The first permission of the background group stands for the whole background
               // grant.
               isBackgroundGranted =
                       backgroundAppPermissionGroup.getPermissions().get(0).isGranted();
            }
            // User-fixed separates a firm deny from ask each time when nothing is granted.
            boolean isLocationFixed = permissionItem.mGroup.isUserFixed();
            // An entry that is both the location group and a location provider package mirrors mOn
            // directly and skips the foreground/background split.
            if (LocationUtils.isLocationGroupAndProvider(permissionItem.mGroupName,
                    permissionItem.mGroup.getPackageInfo().packageName)) {
                if (permissionItem.mOn) {
                    rb_allow_always.setChecked(true);
                } else {
                    rb_deny.setChecked(true);
                }
            } else if(isLocationGranted && isBackgroundGranted) {
                //allow all the time
                rb_allow_always.setChecked(true);
            } else if(isLocationGranted && !isBackgroundGranted) {
                //allow foreground
                rb_allow_foreground.setChecked(true);
            } else if(isLocationFixed) {
                rb_deny.setChecked(true);
            } else {
                rb_ask_each_time.setChecked(true);
            }
        } else {
            // For non-runtime groups the switch shows only the stored accuracy choice. The loop
            // stops at the first fine-location permission.
            if(isSupportApproximateLocation()) {
                for(Permission permission : permissionItem.mGroup.getPermissions()) {
                    if(Manifest.permission.ACCESS_FINE_LOCATION.equals(permission.getName())) {
                        if(permission.isSelectLocationAccuracy()){
                            mLocationPreciseSwitch.setChecked(true);
                        } else {
                            mLocationPreciseSwitch.setChecked(false);
                        }
                        mLocationPreciseSwitch.setOnCheckedChangeListener(
                                Utils.createSwitchChangedListener(permissionItem.mGroup));
                        break;
                    }
                }
            }
            // When allowed, the choice is allow always unless the background permission carries
            // FLAG_PERMISSION_REVOKED_COMPAT. With no background group it is always foreground.
            if(permissionItem.mOn) {
                PackageInfo pkgInfo = permissionItem.mGroup.getApp();
                boolean isAllowAlways = false;
                if(null != backgroundAppPermissionGroup) {
                    Permission permission = backgroundAppPermissionGroup.getPermissions().get(0);
                    int flags = mContext.getPackageManager().getPermissionFlags(permission.getName(),
                            pkgInfo.packageName, new UserHandle(mContext.getUserId()));
                    if((flags & PackageManager.FLAG_PERMISSION_REVOKED_COMPAT) == 0) {
                        isAllowAlways = true;
                    }
                }
                if(isAllowAlways) {
                    //allow all the time
                    rb_allow_always.setChecked(true);
                } else {
                    //allow foreground
                    rb_allow_foreground.setChecked(true);
                }
            } else {
                rb_deny.setChecked(true);
            }
        }
        // Runs after the buttons are set. showPreciseSwitchUI hides the row when deny ended up
        // checked.
        if(isSupportApproximateLocation()) {
            showPreciseSwitchUI(true);
        }
    }

    /**
     * Checks foreground, ask each time or deny for camera or microphone. The given permission name
     * selects which member of the group is inspected.
     */
    private void initCameraMicrophoneView(PermissionItem permissionItem, String permission) {
        // Runtime branch: granted means foreground, since "allow always" is hidden for these
        // groups. Not granted and user-fixed means deny, and anything else means ask each time.
        if(permissionItem.mGroup.hasRuntimePermission()) {
            boolean isPermissionGranted = false;
            for(Permission p : permissionItem.mGroup.getPermissions()) {
                if(permission.equals(p.getName())) {
                    isPermissionGranted = p.isGranted();
                    break;
                }
            }
            boolean isFixed = permissionItem.mGroup.isUserFixed();
            if(isPermissionGranted) {
                //allow
                Utils.Log.d(TAG, permission + " set allow foreground");
                rb_allow_foreground.setChecked(true);
            } else if(isFixed) {
                Utils.Log.d(TAG, permission + " set deny");
                rb_deny.setChecked(true);
            } else {
                Utils.Log.d(TAG, permission + " set ask each time");
                rb_ask_each_time.setChecked(true);
            }
        } else {
            //old mgr
            boolean isPermissionGranted = false;
            // Legacy branch: the choice follows mOn alone, either foreground or deny. The flag
            // lookup only feeds the log line.
            if(permissionItem.mOn) {
                List<Permission> permissions =  permissionItem.mGroup.getPermissions();
                PackageInfo pkgInfo = permissionItem.mGroup.getApp();
                if(permissions.size() > 0) {
                    Permission perm = permissions.get(0);
                    int flags = mContext.getPackageManager().getPermissionFlags(perm.getName(),
                            pkgInfo.packageName, new UserHandle(mContext.getUserId()));
                    if((flags & PackageManager.FLAG_PERMISSION_REVOKED_COMPAT) == 0) {
                        isPermissionGranted = true;
                    }
                }
                Utils.Log.d(TAG, "Old app granted = " + isPermissionGranted);
                rb_allow_foreground.setChecked(true);
            } else {
                rb_deny.setChecked(true);
            }
        }
    }


    /**
     * Allow always and deny on storage groups of apps targeting below API 33 go through a
     * confirmation dialog. Every other tap applies at once, because storage hides the foreground
     * and ask each time buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rb_allow_always:
                Utils.Log.d(TAG, "allow always radio button click");
                if(Utils.isStoragePermissionGroups(mPermissionItem.mGroup.getName()) &&
                   mAppPermissions.getPackageInfo().applicationInfo.targetSdkVersion < Build.VERSION_CODES.TIRAMISU){
                    // A tap on the button already recorded in mVm does nothing, so confirming the
                    // same choice again opens no dialog.
                    if(mVm.getRadioId() != R.id.rb_allow_always){
                        createDialog(TYPE_ALLOW);
                    }
                }else{
                    setAllowAlways();
                }

                break;
            // Foreground and ask each time apply straight away. Their set* methods handle location
            // accuracy themselves.
            case R.id.rb_allow_foreground:
                Utils.Log.d(TAG, "allow foreground radio button click");
                setAllowForeground();
                break;
            case R.id.rb_ask_each_time:
                Utils.Log.d(TAG, "ask each time radio button click");
                setAskEachTime();
                break;
            case R.id.rb_deny:
                Utils.Log.d(TAG, "deny radio button click");
                if(Utils.isStoragePermissionGroups(mPermissionItem.mGroup.getName()) &&
                        mAppPermissions.getPackageInfo().applicationInfo.targetSdkVersion < Build.VERSION_CODES.TIRAMISU){
                    if(mVm.getRadioId() != R.id.rb_deny){
                        createDialog(TYPE_DENY);
                    }
                }else{
                    setDeny();
                }
                break;
            default:
                break;
        }
    }

    /**
     * True only once an item is loaded and its app targets API 31 or higher. For example, an app
     * targeting 30 never shows the precise switch.
     */
    private boolean isSupportApproximateLocation() {
        if (mPermissionItem != null &&
                mPermissionItem.mGroup.getApp().applicationInfo.targetSdkVersion >= Build.VERSION_CODES.S) {
            return true;
        }
        return false;
    }

    private void setAllowAllFiles(){
        Utils.Log.d(TAG, "Storage permission execute here. group: "
                + mPermissionItem.mGroupName + ", permission_name: "
                + mPermissionItem.mRelativePermission);

        if(mPermissionItem.mRelativePermission.equals("") ){
            Utils.Log.d(TAG, "set storage permission to all files");
            mPermissionOperation.processPermissionItemChange(mPermissionItem, true,
                    false, false, null);
        }
    }

    /**
     * Shows the precise row, revokes the group through Utils, then grants. For one-time-capable
     * groups, location passes a permission list when only coarse accuracy is selected. In that
     * case fine is first cleared in memory and the list holds coarse plus background, so fine is
     * not granted back. Other groups pass no list and the whole item is changed. Compared with
     * setAllowForeground, the third argument is true on every grant path here.
     */
    private void setAllowAlways() {
        if (isSupportApproximateLocation()) {
            showPreciseSwitchUI(true);
        }

        // The revoke comes before every grant below, so the grant starts from a revoked group.
        Utils.revokeRuntimePermission(mPermissionItem.mGroup);

        Utils.Log.d(TAG, "set permission allow always, group: " + mPermissionItem.mGroupName
                + ", permission_name: " + mPermissionItem.mRelativePermission);

        // Groups supporting one-time grants (location, microphone, camera, per the log) take this
        // path. Other groups fall through to the group or sub-permission logic.
        if(mPermissionItem.mGroup.supportsOneTimeGrant()){
            Utils.Log.d(TAG, "set loc/mic/camera permission to allow always");
            updatePreciseAccuracy(mPermissionItem.mGroup);
            if(mPermissionItem.mGroup.getName().equals(Manifest.permission_group.LOCATION)) {
                String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                boolean isCoarse = mPermissionItem.mGroup.isCoarseLocationAccuracy();
                boolean isPrecise = mPermissionItem.mGroup.isPreciseLocationAccuracy();
                Utils.Log.d(TAG, "isCoarse = " + isCoarse + ", isPrecise =" + isPrecise);
                if (isCoarse && !isPrecise ) {
                    if (mPermissionItem.mGroup.isRuntimePermissionsGranted(
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        mPermissionItem.mGroup.setPermissionInMemory(
                                Manifest.permission.ACCESS_FINE_LOCATION, false);
                    }
                    mPermissionOperation.processPermissionItemChange(mPermissionItem,
                            true, true, false,
                            permissions);
                } else {
                    mPermissionOperation.processPermissionItemChange(mPermissionItem,
                            true, true, false, null);
                }
            } else {
                mPermissionOperation.processPermissionItemChange(mPermissionItem,
                    true, false, false, null);
            }
        } else {
            // An empty relative permission means the item stands for its whole group. A non-empty
            // one names a single permission that is granted alone.
            if(mPermissionItem.mRelativePermission.equals("")){
                Utils.Log.d(TAG, "set group permission to allow always");
                // combineGrantStorage returns true only if it granted at least one storage-type
                // item. For example, if every storage group is already granted, it returns false
                // and the item is granted here instead.
                if(combineGrantStorage()){
                    // nothing to do here
                }else{
                    mPermissionOperation.processPermissionItemChange(mPermissionItem,
                            true, true, false, null);
                }
            }else{
                Utils.Log.d(TAG, "set sub permission to allow always");
                mPermissionOperation.processPermissionItemChange(mPermissionItem,
                        true, true, false, new String[]{mPermissionItem.mRelativePermission});
            }
        }
    }

    /**
     * Same preparation as setAllowAlways. For location with only coarse accuracy selected, the
     * list holds just coarse location, so neither fine nor background is granted. Every other case
     * changes the whole item.
     */
    private void setAllowForeground() {
        if (isSupportApproximateLocation()) {
            showPreciseSwitchUI(true);
        }

        Utils.revokeRuntimePermission(mPermissionItem.mGroup);

        Utils.Log.d(TAG, "set permission foreground, group: " + mPermissionItem.mGroupName
                + ", permission_name: " + mPermissionItem.mRelativePermission);

        // Called for every group, but updatePreciseAccuracy acts only on legal location groups.
        updatePreciseAccuracy(mPermissionItem.mGroup);
        if(mPermissionItem.mGroup.getName().equals(Manifest.permission_group.LOCATION)) {
            String[] permissions = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION};
            boolean isCoarse = mPermissionItem.mGroup.isCoarseLocationAccuracy();
            boolean isPrecise = mPermissionItem.mGroup.isPreciseLocationAccuracy();
            Utils.Log.d(TAG, "isCoarse = " + isCoarse + ", isPrecise =" + isPrecise);
            // Fine is cleared in memory first when it is currently granted, so a coarse-only
            // choice does not leave fine granted.
            if (isCoarse && !isPrecise ) {
                if (mPermissionItem.mGroup.isRuntimePermissionsGranted(
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    mPermissionItem.mGroup.setPermissionInMemory(
                            Manifest.permission.ACCESS_FINE_LOCATION, false);
                }
                mPermissionOperation.processPermissionItemChange(mPermissionItem,
                        true, false, false, permissions);
            } else {
                mPermissionOperation.processPermissionItemChange(mPermissionItem,
                        true, false, false, null);
            }
        } else {
            mPermissionOperation.processPermissionItemChange(mPermissionItem,
                    true, false, false, null);
        }
    }

    /**
     * Revokes and then writes the item with every flag false and no permission list.
     */
    private void setAskEachTime() {
        if (isSupportApproximateLocation()) {
            showPreciseSwitchUI(true);
        }

        Utils.revokeRuntimePermission(mPermissionItem.mGroup);

        Utils.Log.d(TAG, "set permission ask each time, group: " + mPermissionItem.mGroupName
                + ", permission_name: " + mPermissionItem.mRelativePermission);
        mPermissionOperation.processPermissionItemChange(mPermissionItem, false, false, false, null);
    }

    /**
     * Hides the precise row, revokes, then writes the denial. One-time-capable groups set the
     * fourth argument. Whole-group items try combineRevokeStorage first. A sub permission is
     * denied alone, except CALL_PHONE, which changes the whole item.
     */
    private void setDeny() {
        if (isSupportApproximateLocation()) {
            showPreciseSwitchUI(false);
        }

        Utils.revokeRuntimePermission(mPermissionItem.mGroup);

        Utils.Log.d(TAG, "set permission deny, group: " + mPermissionItem.mGroupName
                + ", permission_name: " + mPermissionItem.mRelativePermission);

        if(mPermissionItem.mGroup.supportsOneTimeGrant()){
            Utils.Log.d(TAG, "set loc/mic/camera permission to deny");
            mPermissionOperation.processPermissionItemChange(mPermissionItem, false, false, true, null);
        } else {
            // Whole-group deny: combineRevokeStorage handles the related storage groups. If it
            // revoked nothing, the item itself is revoked.
            if(mPermissionItem.mRelativePermission.equals("")){
                Utils.Log.d(TAG, "set group permission to deny");
                if(combineRevokeStorage()){
                    // nothing to do here
                }else{
                    mPermissionOperation.processPermissionItemChange(mPermissionItem, false, false, false, null);
                }
            }else{
                Utils.Log.d(TAG, "set sub permission to deny");
                if(mPermissionItem.mRelativePermission != null && mPermissionItem.
                        mRelativePermission.equals(Manifest.permission.CALL_PHONE)) {
                    mPermissionOperation.processPermissionItemChange(mPermissionItem, false, false, false, null);
                } else {
                    mPermissionOperation.processPermissionItemChange(mPermissionItem, false, false, false,
                            new String[]{mPermissionItem.mRelativePermission});
                }
            }
        }
    }

    /**
     * Acts only on legal location groups. If neither accuracy is selected, it records fine as the
     * accuracy and turns the switch on with the listener detached, so the change does not re-enter
     * the listener. If only coarse is selected and fine is user-fixed, fine is unfixed and marked
     * user-set before the group recomputes its accuracy.
     */
    private void updatePreciseAccuracy(AppPermissionGroup appPermissionGroup) {
        if (appPermissionGroup.getName().equals(Manifest.permission_group.LOCATION)
                && Utils.isLegalGroupOfLocation(appPermissionGroup)) {
            boolean isCoarseAccuracy = appPermissionGroup.isCoarseLocationAccuracy();
            boolean isPreciseAccuracy = appPermissionGroup.isPreciseLocationAccuracy();
            Utils.Log.d(TAG, "isCoarseAccuracy = " + isCoarseAccuracy + ", isPreciseAccuracy =" + isPreciseAccuracy);
            if (!isCoarseAccuracy && !isPreciseAccuracy) {
                Utils.updateLocationAccuracyFlag(appPermissionGroup, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
                // The listener is removed for the setChecked call and then reattached, so only
                // user changes reach it.
                mLocationPreciseSwitch.setOnCheckedChangeListener(null);
                mLocationPreciseSwitch.setChecked(true);
                mLocationPreciseSwitch.setOnCheckedChangeListener(
                        Utils.createSwitchChangedListener(mPermissionItem.mGroup));
            } else if (isCoarseAccuracy && !isPreciseAccuracy) {
                // The loop stops at the first fine-location permission that is user-fixed. Fine
                // permissions that are not fixed are left as they are.
                List<Permission> permissions = appPermissionGroup.getPermissions();
                for (Permission permission : permissions) {
                    if (permission.getName().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        Utils.Log.d(TAG, "Perm:" + permission.getName() + ", UserFixed:"+ permission.isUserFixed()
                                + ", UserSet:"+ permission.isUserSet());
                        if (permission.isUserFixed()) {
                            permission.setUserFixed(false);
                            permission.setUserSet(true);
                            appPermissionGroup.updateLocationAccuracy();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The row is visible only when asked to show it, the group is a legal location group and deny
     * is not a visible, checked button. Every other call hides it, including the call from setDeny
     * with false.
     */
    private void showPreciseSwitchUI(boolean isShow) {
        if (isShow && mPermissionItem.mGroup.getName().equals(Manifest.permission_group.LOCATION)
                && Utils.isLegalGroupOfLocation(mPermissionItem.mGroup)) {
            //Hide switch
            if(rb_deny.getVisibility() == View.VISIBLE && rb_deny.isChecked()) {
                mPreciseLocationLayout.setVisibility(View.GONE);
            } else {
                //First click allow always radio btn -> turn on switch
                mPreciseLocationLayout.setVisibility(View.VISIBLE);
            }
        } else {
            mPreciseLocationLayout.setVisibility(View.GONE);
        }
    }

    private String allGroupsLabel() {
        StringBuilder permissionString = new StringBuilder();

        boolean isPhonePermission = false;
        boolean isSmsPermission = false;
        for(AppPermissionGroup group : mAppPermissions.getPermissionGroups()) {
            if(group.getName().equals("android.permission-group.NETWORK")
            || group.getName().equals("android.permission-group.QUERY_ALL_PACKAGES")
            || group.getName().equals("android.permission-group.CERTIFICATION_FINGER")) {
                continue;
            }

            if(Utils.shouldShowPermission(group, mPackageName) && group.areRuntimePermissionsGranted(false)) {
                if("android".equals(group.getDeclaringPackage())){
                    if(!permissionString.toString().contains(group.getLabel())) {
                        permissionString.append(group.getLabel() + "\u3001 ");
                    }
                }
            }

            // Remember whether the app has phone or SMS groups
            if(group.getName().equals(Manifest.permission_group.PHONE)) {
                isPhonePermission = true;
            } else if(group.getName().equals(Manifest.permission_group.SMS)) {
                isSmsPermission = true;
            }
        }
        if(isPhonePermission || isSmsPermission) {
            if(Utils.isAccessPermissionsUpdatedMarkInDB(mPackageName)) {
                return (permissionString.length() > 0)
                        ? permissionString.substring(0, permissionString.lastIndexOf("\u3001 "))
                        : "";
            }

            PermissionDataHelper permissionDataHelper = new PermissionDataHelper(mContext,
                    "sqlite");
            // Add phone and SMS labels allowed in the permission database
            int callForwardPermission = permissionDataHelper.getPermission(mAppInfo.uid,
                    mAppInfo.packageName, PermissionData.PERMISSION_CALL_FORWARD_INDEX);
            int sendMmsPermission = permissionDataHelper.getPermission(mAppInfo.uid,
                    mAppInfo.packageName, PermissionData.PERMISSION_SEND_MMS_INDEX);
            int modifySmsPermission = permissionDataHelper.getPermission(mAppInfo.uid,
                    mAppInfo.packageName, PermissionData.PERMISSION_MODIFY_SMS_INDEX);

            if(callForwardPermission == 1) {
                CharSequence groupLabel = mAppPermissions
                        .getPermissionGroup(Manifest.permission_group.PHONE).getLabel();
                if(!permissionString.toString().contains(groupLabel)) {
                    permissionString.append(groupLabel + "\u3001 ");
                }
            }
            if(sendMmsPermission == 1 || modifySmsPermission == 1) {
                CharSequence groupLabel = mAppPermissions
                        .getPermissionGroup(Manifest.permission_group.SMS).getLabel();
                if(!permissionString.toString().contains(groupLabel)) {
                    permissionString.append(groupLabel + "\u3001 ");
                }
            }
        }

        return (permissionString.length() > 0)
                ? permissionString.substring(0, permissionString.lastIndexOf("\u3001 "))
                : "";
    }

    /**
     * Cancelling, by the button, a touch outside or back, restores the choice recorded in mVm,
     * because the tap already checked the new button. The confirm button records the new id
     * before applying it, so later taps on it are ignored.
     */
    private void createDialog(final int type){
        // TYPE_DENY selects the deny text. Any other value gets the allow text.
        int messageId;
        int positiveTextId;
        if(TYPE_DENY == type){
            messageId = R.string.storage_permission_alert_allow_deny_str;
            positiveTextId = R.string.storage_permission_alert_button_deny;
        }else{
            messageId = R.string.storage_permission_alert_allow_dialog_str;
            positiveTextId = R.string.cta_dialog_list_allow_txt;
        }
        // A touch outside or back cancels the dialog, which restores the choice as cancel does.
        final DialogInterface.OnClickListener restore = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only allow always and deny are restored, because those are the only two buttons
                // a storage entry shows.
                if(mVm.getRadioId() == rb_allow_always.getId()){
                    rb_allow_always.setChecked(true);
                }else if(mVm.getRadioId() == rb_deny.getId()){
                    rb_deny.setChecked(true);
                }
                dialog.dismiss();
            }
        };
        Dialog dialog = new AlertDialog.Builder(getContext())
                .setMessage(messageId)
                .setNegativeButton(R.string.cancel, restore)
                .setOnCancelListener(d -> restore.onClick(d, DialogInterface.BUTTON_NEGATIVE))
                .setPositiveButton(positiveTextId, new DialogInterface.OnClickListener() {  // positive button
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        Utils.Log.d(TAG, "Click 1");
                        // The id is recorded in mVm before setChecked and the set* call, so
                        // onClick ignores later taps on the same button.
                        if(type == TYPE_ALLOW){
                            mVm.setRadioId(rb_allow_always.getId());
                            rb_allow_always.setChecked(true);
                            setAllowAlways();
                        }else{
                            mVm.setRadioId(rb_deny.getId());
                            rb_deny.setChecked(true);
                            setDeny();
                        }
                        dialog.dismiss();
                    }
                })
                .create();

        // A touch outside cancels the dialog, which runs the cancel listener and so restores the
        // recorded choice.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Applies only to apps targeting below API 33 when the current item is a storage, audio or
     * visual media group. It then grants every such item in the operation's list that is not yet
     * fully granted, not just the tapped one. It returns true if at least one was granted, and
     * false tells setAllowAlways to grant the current item itself. For example, STORAGE granted
     * and READ_MEDIA_VISUAL not granted grants READ_MEDIA_VISUAL and returns true.
     */
    private boolean combineGrantStorage(){
        int sdkVersion = mAppPermissions.getPackageInfo().applicationInfo.targetSdkVersion;
        if( sdkVersion < Build.VERSION_CODES.TIRAMISU && ( Manifest.permission_group.STORAGE.equals(mPermissionItem.mGroup.getName())
                || Manifest.permission_group.READ_MEDIA_AURAL.equals(mPermissionItem.mGroup.getName())
                || Manifest.permission_group.READ_MEDIA_VISUAL.equals(mPermissionItem.mGroup.getName()))){
            int groupCount = mPermissionOperation.getPermissionItemCount();
            boolean ret = false;
            for (int i = 0; i < groupCount; i++) {
                PermissionItem pitem = mPermissionOperation.getPermissionItem(i);
                if(Manifest.permission_group.STORAGE.equals(pitem.mGroup.getName()) ||
                        Manifest.permission_group.READ_MEDIA_AURAL.equals(pitem.mGroup.getName()) ||
                        Manifest.permission_group.READ_MEDIA_VISUAL.equals(pitem.mGroup.getName())){
                    // Passing false to areRuntimePermissionsGranted is the same check used for the
                    // revoke side below.
                    boolean granted = pitem.mGroup.areRuntimePermissionsGranted(false);
                    if(granted) {
                        Utils.Log.w(TAG, "group ," + pitem.mGroup.getName() + ", granted.");
                    }else{
                        mPermissionOperation.processPermissionItemChange(pitem, true,
                                true, false, null);
                        ret = true;
                    }
                }
            }
            // Still false when every matching group was already granted, so the caller falls back
            // to a normal group grant.
            return ret;
        }
        return false;
    }

    /**
     * Mirror of combineGrantStorage. For apps targeting below API 33 on a storage-type item, it
     * revokes every storage, audio or visual media item that is currently granted. It returns true
     * if it revoked at least one, and false lets setDeny revoke the current item itself.
     */
    private boolean combineRevokeStorage(){
        int sdkVersion = mAppPermissions.getPackageInfo().applicationInfo.targetSdkVersion;
        if( sdkVersion < Build.VERSION_CODES.TIRAMISU && ( Manifest.permission_group.STORAGE.equals(mPermissionItem.mGroup.getName())
                || Manifest.permission_group.READ_MEDIA_AURAL.equals(mPermissionItem.mGroup.getName())
                || Manifest.permission_group.READ_MEDIA_VISUAL.equals(mPermissionItem.mGroup.getName()))) {
            int groupCount = mPermissionOperation.getPermissionItemCount();
            boolean ret = false;
            for (int i = 0; i < groupCount; i++) {
                PermissionItem pitem = mPermissionOperation.getPermissionItem(i);
                if (Manifest.permission_group.STORAGE.equals(pitem.mGroup.getName()) ||
                        Manifest.permission_group.READ_MEDIA_AURAL.equals(pitem.mGroup.getName()) ||
                        Manifest.permission_group.READ_MEDIA_VISUAL.equals(pitem.mGroup.getName())) {
                    boolean granted = pitem.mGroup.areRuntimePermissionsGranted(false);
                    if (granted) {
                        mPermissionOperation.processPermissionItemChange(pitem, false,
                                false, false, null);
                        ret = true;
                    } else {
                        Utils.Log.w(TAG, "group ," + pitem.mGroup.getName() + ", revoked.");
                    }
                }
            }
            return ret;
        }
        return false;
    }

    /**
     * Body-sensor version of the location logic. Without a background group there is no "allow
     * always". The runtime branch never offers ask each time, and the non-runtime branch uses mOn
     * and the background permission's revoked-compat flag exactly as in initLocationView.
     */
    private void initSensorView(PermissionItem permissionItem) {
        AppPermissionGroup backgroundAppPermissionGroup =
                permissionItem.mGroup.getBackgroundPermissions();

        if (backgroundAppPermissionGroup == null) {
            rb_allow_always.setVisibility(View.GONE);
        }

        // Runtime branch: body sensors plus background granted means allow always, body sensors
        // only means foreground, and otherwise deny.
        if (permissionItem.mGroup.hasRuntimePermission()) {
            boolean isBodySensorGranted = false;

            for (Permission permission : permissionItem.mGroup.getPermissions()) {
                if (Manifest.permission.BODY_SENSORS.equals(permission.getName())) {
                    isBodySensorGranted = permission.isGranted();
                }
            }

            // The first permission of the background group stands for the whole background grant.
            boolean isBackgroundGranted = false;
            if (null != backgroundAppPermissionGroup) {
                isBackgroundGranted =
                        backgroundAppPermissionGroup.getPermissions().get(0).isGranted();
            }
            // Hidden here, so deny is the fallback when nothing is granted.
            rb_ask_each_time.setVisibility(View.GONE);
            if (isBodySensorGranted && isBackgroundGranted) {
                // Allow all the time
                rb_allow_always.setChecked(true);
            } else if (isBodySensorGranted) {
                rb_allow_foreground.setChecked(true);
            } else {
                rb_deny.setChecked(true);
            }
        } else {
            // Legacy branch: when allowed, the choice is allow always unless the background
            // permission is marked revoked-compat. With no background group it is foreground, and
            // when not allowed it is deny.
            if (permissionItem.mOn) {
                PackageInfo pkgInfo = permissionItem.mGroup.getApp();
                boolean isAllowAlways = false;
                if (null != backgroundAppPermissionGroup) {
                    Permission permission =
                            backgroundAppPermissionGroup.getPermissions().get(0);
                    int flags = mContext.getPackageManager()
                            .getPermissionFlags(permission.getName(),
                                    pkgInfo.packageName,
                                    new UserHandle(mContext.getUserId()));
                    if ((flags & PackageManager.FLAG_PERMISSION_REVOKED_COMPAT) == 0) {
                        isAllowAlways = true;
                    }
                }
                if (isAllowAlways) {
                    // Allow all the time
                    rb_allow_always.setChecked(true);
                } else {
                    // Allow foreground
                    rb_allow_foreground.setChecked(true);
                }
            } else {
                rb_deny.setChecked(true);
            }
        }
    }
}
