/*
 * Backs a permission list with a BaseAdapter whose rows are the PermissionItem objects held by a
 * PermissionOperation built in the constructor. Each row is drawn either as a group row with icon,
 * label and switch, or as a sub row with a name and a switch. A switch change reaches
 * onCheckedChanged. Location, camera, microphone, sensor and older-target storage groups first
 * open a bottom-anchored, non-cancelable dialog, whose buttons call processPermissionItemChange
 * and then rewrite the row label; other groups go straight to adapterGrantPermission. Each bound
 * item keeps its view holder in mTag, which lets mPermissionChangeHandler flip the matching switch
 * without re-entering onCheckedChanged.
 */
package com.velnenor.cta;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.PostProcessor;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.UserHandle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.cta.PermissionOperation.PermissionChangeHandler;
import com.velnenor.cta.PermissionOperation.PermissionItem;
import com.velnenor.cta.model.AppPermissionGroup;
import com.velnenor.cta.model.AppPermissions;
import com.velnenor.cta.model.Permission;
import com.velnenor.cta.ui.AdapterNotifyListener;
import com.velnenor.cta.util.LocationUtils;
import com.velnenor.cta.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is itself the checked-change listener for every switch in every row, and it finds
 * the row behind a switch through the position stored as that switch's tag.
 */
public class PermissionOperationAdapter extends BaseAdapter
        implements CompoundButton.OnCheckedChangeListener {
    private static final String LOG_TAG = PermissionOperationAdapter.class.getSimpleName();

    /**
     * Owns the item list and performs every grant or revoke; the dialog handlers below also scan
     * its mItemList directly to find the group row to relabel.
     */
    protected PermissionOperation mPermissionOperation;
    protected LayoutInflater mInflater;
    protected AppPermissions mAppPermissions;
    protected Context mContext;
    /**
     * Passed to PermissionOperation and also checked by interceptPCNotificationDialog, which acts
     * only while this is true.
     */
    protected boolean mIsInstall;
    private AdapterNotifyListener mAdapterListener;
    /**
     * These three views are reassigned each time a location dialog is built for an S-or-later
     * target, so they always point at the most recently built dialog.
     */
    private LinearLayout mPrecisionRootLayout;
    private RadioButton mFineRadioButton;
    private RadioButton mCoarseRadioButton;

    /**
     * Set in the constructor when the location group is a background group; it decides whether the
     * location dialog shows and wires the plain allow button.
     */
    private boolean mIsLocationBgPerm = false;
    /**
     * Pixel size, rounded from a dimension resource in the constructor, used as both width and
     * height when the accuracy images are decoded, so they come out square.
     */
    private int mLocationAccuracyImageDiameter = 0;
    /**
     * First location item in the list, cached once in the constructor; the accuracy radios read
     * its precise flag and write the accuracy flag back to its group.
     */
    private PermissionItem locationItem = null;
    /**
     * Four animated images, one for each on/off state of coarse and fine, decoded for the current
     * night setting; runLocationAccuracyAnimation starts one pair and stops the other.
     */
    private AnimatedImageDrawable mCoarseOffDrawable = null;
    private AnimatedImageDrawable mCoarseOnDrawable = null;
    private AnimatedImageDrawable mFineOffDrawable = null;
    private AnimatedImageDrawable mFineOnDrawable = null;
    /**
     * Permission names from the accuracy radio group: fine and coarse after choosing fine, coarse
     * alone after choosing coarse. It is emptied only by the radio listener, so it stays empty
     * until a radio changes.
     */
    private ArrayList<String> mLocationAccuracyList = new ArrayList<>();
    /**
     * Set in the constructor when the sensors group is a background group; it decides whether the
     * sensor dialog shows and wires the plain allow button.
     */
    private boolean mIsSensorBgPerm = false;

    public PermissionOperationAdapter(Context context, AppPermissions appPermissions,
            boolean isInstall, AdapterNotifyListener listener) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mIsInstall = isInstall;
        mAppPermissions = appPermissions;
        mAdapterListener = listener;
        mLocationAccuracyImageDiameter = Math.round(mContext.getResources().getDimension(
                    R.dimen.location_accuracy_image_size));
        // mPermissionChangeHandler is a field initializer, and Java runs field initializers before
        // the constructor body, so the handler is already non-null when it is passed here.
        mPermissionOperation = new PermissionOperation(mContext, mAppPermissions, mIsInstall,
                mPermissionChangeHandler);
        // bgPerm check
        for (AppPermissionGroup group : mAppPermissions.getPermissionGroups()) {
            // Each group is checked once; both flags stay false when the matching group is absent
            // or is not a background group.
            if ("android.permission-group.LOCATION".equals(group.getName()) && group.isBackgroundGroup()) {
                mIsLocationBgPerm = true;
            } else if ("android.permission-group.SENSORS".equals((group.getName()))) {
                if (group.isBackgroundGroup()) {
                    mIsSensorBgPerm = true;
                }
            }
        }
        // cache locationItem
        for (PermissionItem permissionItem : mPermissionOperation.mItemList) {
            // Only the first match is kept. If no location item exists, locationItem stays null
            // and the location dialog skips its accuracy controls.
            if (permissionItem.mGroupName.equals("android.permission-group.LOCATION")) {
                locationItem = permissionItem;
                break;
            }
        }

    }

     /**
      * Relabels a camera or microphone group row. For runtime groups it finds the named
      * permission's grant state and adds the ask suffix only when that permission is not granted
      * and the group is not user-fixed. For example, camera not granted and not fixed gives "label
      * (ask)", while granted or fixed gives the bare label. Every other case sets the bare label.
      */
     private void changePermissionListTextStyle(PermissionItem permissionItem,
             ViewHolderGroup holder, String permissionName) {
         if (permissionItem.mGroup.hasRuntimePermission()) {
                 boolean foreground = false;
                 boolean userFixed;
                 for (Permission permission : permissionItem.mGroup.getPermissions()) {
                     // If the named permission is not in the group, foreground stays false, and
                     // the label then depends on userFixed alone.
                     if (permissionName.equals(permission.getName())) {
                         foreground = permission.isGranted();
                         break;
                     }
                 }
                 userFixed = permissionItem.mGroup.isUserFixed();
                 if (!foreground && !userFixed) {
                     holder.mGroupName.setText(permissionItem.mGroup.getLabel()
                             + " (" + mContext.getString(R.string.app_permission_button_ask)
                             + ")");
                 } else {
                     holder.mGroupName.setText(permissionItem.mGroup.getLabel());
                 }
         } else if (permissionItem.mOn) {
                 List<Permission> permissions = permissionItem.mGroup.getPermissions();
                 PackageInfo app = permissionItem.mGroup.getApp();
                 // Reads the package manager flags of the group's first permission for the current
                 // user. granted is true when the revoked-compat bit is clear, false for an empty
                 // group, and it only feeds the log line below.
                 boolean granted = permissions.size() > 0 && (mContext.getPackageManager()
                         .getPermissionFlags(permissions.get(0).getName(), app.packageName,
                                 new UserHandle(mContext.getUserId()))
                         & PackageManager.FLAG_PERMISSION_REVOKED_COMPAT) == 0;
                 Utils.Log.d(LOG_TAG, "Old app granted = " + granted);
                 holder.mGroupName.setText(permissionItem.mGroup.getLabel());
         } else {
                 holder.mGroupName.setText(permissionItem.mGroup.getLabel());
         }
     }
    /**
     * Delegates to PermissionOperation, which rereads item states from the app-ops mode.
     */
    public void refresh() {
        mPermissionOperation.refreshPermissionFromAppOpsMode();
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
        // Positions double as ids, so an id names a row slot rather than a particular permission.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a group row: a real group item, or any item whose group
        // Utils.considerItsUiAsGroup marks. All others are type 1 sub rows. Values must stay below
        // getViewTypeCount, which is why that method returns 2.
        PermissionItem permissionItem = mPermissionOperation.getPermissionItem(position);
        if (PermissionOperation.PermissionItemType.PERMISSION_GROUP == permissionItem.mType
                || Utils.considerItsUiAsGroup(permissionItem.mGroupName)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list hands back a convertView of the same view type, so the holder found in a
        // recycled view's tag matches the cast chosen for that type.
        View view = convertView;
        ViewHolderSub vh2 = null;
        ViewHolderGroup vh1 = null;

        PermissionItem permissionItem = mPermissionOperation.getPermissionItem(position);
        int type = getItemViewType(position);

        switch (type) {
            case 0:
                if (null == view) {
                    // Inflated with a null parent, so the layout root's own layout parameters are
                    // not applied here.
                    view = mInflater.inflate(R.layout.permission_item, null);
                    vh1 = new ViewHolderGroup();
                    vh1.mGroupIcon = (ImageView) view.findViewById(R.id.permission_icon);
                    vh1.mGroupName = (TextView) view.findViewById(R.id.permission_name);
                    vh1.mGroupSwitch = (Switch) view.findViewById(R.id.permission_switch);

                    view.setTag(vh1);
                } else {
                    vh1 = (ViewHolderGroup) view.getTag();
                }
                // The plain label is written first; the location, camera and microphone helpers
                // below may overwrite it with a suffixed form.
                vh1.mGroupName.setText(permissionItem.mGroup.getLabel());

                Drawable icon =
                        Utils.loadDrawable(mContext.getPackageManager(), permissionItem.mGroup.getIconPkg(),
                                permissionItem.mGroup.getIconResId());
                vh1.mGroupIcon.setImageDrawable(
                        Utils.applyTint(mContext, icon, android.R.attr.colorControlNormal));

                // A group with sub items hides its switch as INVISIBLE rather than GONE, so the
                // switch still takes its space in the row layout.
                if (permissionItem.mSubItem.size() != 0) {
                    vh1.mGroupSwitch.setVisibility(View.INVISIBLE);
                } else {
                    vh1.mGroupSwitch.setVisibility(View.VISIBLE);
                }
                changeLocationListTextStyle(permissionItem, vh1);
                // Camera and microphone rows check their own runtime permission to choose the
                // label; location rows were handled by the call just above.
                if ("android.permission-group.CAMERA".equals(permissionItem.mGroup.getName())) {
                    changePermissionListTextStyle(permissionItem, vh1,
                            Manifest.permission.CAMERA);
                } else if ("android.permission-group.MICROPHONE".equals(permissionItem.mGroup.getName())) {
                    changePermissionListTextStyle(permissionItem, vh1,
                            Manifest.permission.RECORD_AUDIO);
                }

                // On a recycled row the previous listener, this adapter, is still attached when
                // setChecked runs. The tag already holds the new position and the value equals
                // mOn, so onCheckedChanged returns at its equality check and nothing is granted.
                vh1.mGroupSwitch.setTag(position);
                vh1.mGroupSwitch.setChecked(permissionItem.mOn);
                vh1.mGroupSwitch.setOnCheckedChangeListener(this);
                // Stores the holder on the item so dialog handlers and mPermissionChangeHandler
                // can reach this row's views later.
                permissionItem.mTag = vh1;
                break;

            case 1:
                if (null == view) {
                    view = mInflater.inflate(R.layout.permission_sub_item, null);
                    vh2 = new ViewHolderSub();
                    vh2.mPermissionName = (TextView) view.findViewById(R.id.permission_name);
                    vh2.mPermissionSwitch = (Switch) view.findViewById(R.id.permission_switch);
                    view.setTag(vh2);
                } else {
                    vh2 = (ViewHolderSub) view.getTag();
                }
                vh2.mPermissionSwitch.setTag(position);
                // Sub rows show mSubName, not the group label, and wire their switch in the same
                // tag, setChecked, listener order as group rows.
                vh2.mPermissionName.setText(permissionItem.mSubName);
                vh2.mPermissionSwitch.setChecked(permissionItem.mOn);
                vh2.mPermissionSwitch.setOnCheckedChangeListener(this);
                permissionItem.mTag = vh2;
                break;
        }

        return view;
    }

    /**
     * Relabels the location row with its grant mode. For runtime groups, foreground is true when
     * fine or coarse is granted, and background is true when the first background permission is
     * granted. Provider rows show allow-always when on. Otherwise foreground with background shows
     * allow-always, and foreground alone shows allow-foreground unless the grant is one-time.
     * Anything else shows ask unless user-fixed. Example: coarse granted, no background, not
     * one-time gives "label (allow foreground)".
     */
    private void changeLocationListTextStyle(PermissionItem permissionItem, ViewHolderGroup vh1) {
        if ("android.permission-group.LOCATION".equals(permissionItem.mGroup.getName())) {
            if (permissionItem.mGroup.hasRuntimePermission()) {
                boolean foreground = false;
                boolean background = false;
                boolean userFixed;
                for (Permission permission : permissionItem.mGroup.getPermissions()) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission.getName())) {
                        // The OR lets either location permission count as a foreground grant; the
                        // order of permissions in the group does not matter.
                        foreground |= permission.isGranted();
                    }
                    if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission.getName())) {
                        foreground |= permission.isGranted();
                    }
                }
                AppPermissionGroup bgPerm = permissionItem.mGroup.getBackgroundPermissions();
                if (bgPerm != null) {
                    // Only the first permission of the background group is consulted; without a
                    // background group, background stays false.
                    background = bgPerm.getPermissions().get(0).isGranted();
                }
                userFixed = permissionItem.mGroup.isUserFixed();
                // When LocationUtils reports the group and package as a location provider, mOn
                // alone decides the label, ahead of every grant check below.
                boolean locationAndProvider =
                        LocationUtils.isLocationGroupAndProvider(permissionItem.mGroupName,
                        permissionItem.mGroup.getPackageInfo().packageName);
                if (locationAndProvider) {
                    if (permissionItem.mOn) {
                        vh1.mGroupName.setText(permissionItem.mGroup.getLabel() + " ("
                                + (mContext.getString(R.string.grant_dialog_button_allow_always))
                                + ")");
                    } else {
                        vh1.mGroupName.setText(permissionItem.mGroup.getLabel());
                    }
                } else if (foreground && background && !locationAndProvider) {
                    vh1.mGroupName.setText(permissionItem.mGroup.getLabel() + " ("
                            + (mContext.getString(R.string.grant_dialog_button_allow_always))
                            + ")");
                } else if (foreground && !background && !locationAndProvider) {
                    if (permissionItem.mGroup.isOneTime()) {
                        vh1.mGroupName.setText(permissionItem.mGroup.getLabel());
                    } else {
                        vh1.mGroupName.setText(permissionItem.mGroup.getLabel() + " ("
                                + (mContext.getString(R.string.grant_dialog_button_allow_foreground))
                                + ")");
                    }
                } else {
                    if (userFixed) {
                        vh1.mGroupName.setText(permissionItem.mGroup.getLabel());
                    } else {
                        vh1.mGroupName.setText(permissionItem.mGroup.getLabel() + " ("
                                + (mContext.getString(R.string.app_permission_button_ask))
                                + ")");
                    }
                }
            } else {
                // For groups without runtime permissions: an item that is on shows allow-always
                // when the first background permission lacks the revoked-compat flag. It shows
                // allow-foreground when that flag is set or there is no background group. An item
                // that is off shows the bare label.
                if (permissionItem.mOn) {
                    AppPermissionGroup bgPerm = permissionItem.mGroup.getBackgroundPermissions();
                    PackageInfo app = permissionItem.mGroup.getApp();
                    boolean background = false;
                    boolean oldBackgroundFlag = true;
                    if (bgPerm != null) {
                        int oldPermissionFlags = mContext.getPackageManager()
                            .getPermissionFlags(bgPerm.getPermissions().get(0).getName(),
                                app.packageName, new UserHandle(mContext.getUserId()));
                        oldBackgroundFlag = (oldPermissionFlags &
                                PackageManager.FLAG_PERMISSION_REVOKED_COMPAT) != 0;
                        if (!oldBackgroundFlag) {
                            background = true;
                        }
                    }
                    if (background) {
                        vh1.mGroupName.setText(permissionItem.mGroup.getLabel() + " ("
                                + (mContext.getString(R.string.grant_dialog_button_allow_always))
                                + ")");
                    } else {
                        vh1.mGroupName.setText(permissionItem.mGroup.getLabel() + " ("
                            + (mContext.getString(R.string.grant_dialog_button_allow_foreground))
                            + ")");
                    }
                } else {
                    vh1.mGroupName.setText(permissionItem.mGroup.getLabel());
                }
            }
        }
    }

    /**
     * Clears the one-time state only when the group exists, supports one-time grants and is
     * currently one-time; in every other case it does nothing.
     */
    private void revokeOneTimePermission(PermissionItem item) {
        if (item.mGroup != null && item.mGroup.supportsOneTimeGrant() && item.mGroup.isOneTime()) {
            item.mGroup.setOneTime(false);
        }
    }

    /**
     * Routes a switch change by group name. Location, camera, microphone and sensors open their
     * dialogs whatever the new value. Storage groups of apps targeting below TIRAMISU open the
     * storage dialog when turned on, and clear all storage groups when turned off. Everything else
     * goes straight to adapterGrantPermission. The dialogs choose the final state from the pressed
     * button, so isOn is not passed to them.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
        if (null == compoundButton) {
            return;
        }

        // Every switch bound by getView carries its row position as an Integer tag; the cast
        // unboxes it to look the item up.
        int position = (Integer) compoundButton.getTag();
        PermissionItem permissionItem = mPermissionOperation.getPermissionItem(position);

        if (null == permissionItem) {
            Utils.Log.e(LOG_TAG, "PermissionItem is NULL.");
            return;
        }
        // Ends early when the switch already matches the item, as it does when getView rebinds a
        // row, so no grant or dialog runs.
        if (permissionItem.mOn == isOn) {
            return;
        }

        if ("android.permission-group.LOCATION".equals(permissionItem.mGroup.getName())) {
            forPresetLocationPermission(permissionItem);
        } else if ("android.permission-group.CAMERA".equals(permissionItem.mGroup.getName())) {
            forPresetMicrophoneAndCameraPermission(permissionItem, true);
        } else if ("android.permission-group.MICROPHONE".equals(permissionItem.mGroup.getName())) {
            forPresetMicrophoneAndCameraPermission(permissionItem, false);
        } else if (mAppPermissions.getPackageInfo().applicationInfo.targetSdkVersion <
                Build.VERSION_CODES.TIRAMISU
                && Utils.isStoragePermissionGroups(permissionItem.mGroup.getName())) {
            // Turning one storage group on asks first and, on allow, grants every storage group
            // together; turning one off clears every storage group at once without a dialog.
            if (isOn) {
                createDialog();
            } else {
                combineClearSwitchState();
            }
        } else if ("android.permission-group.SENSORS".equals((permissionItem.mGroup.getName()))) {
            forPresetSensorPermission(permissionItem);
        } else {
            adapterGrantPermission(permissionItem, isOn);
        }
    }

    /**
     * Applies a change by item type. A group item without a relative permission, or a CTA item
     * whose relative permission is GROUP, changes the whole item. A CTA item marked DB_COLUMN
     * stores 1 or 0 at its permission index. Any other CTA item passes its relative permission as
     * the single entry of the permission array. Other types are only logged.
     */
    private void adapterGrantPermission(PermissionItem permissionItem, boolean isOn) {
        if (permissionItem.mType == PermissionOperation.PermissionItemType.PERMISSION_GROUP
                && TextUtils.isEmpty(permissionItem.mRelativePermission)) {
            mPermissionOperation.processPermissionItemChange(permissionItem, isOn,
                    false, false, null);
        } else if (permissionItem.mType == PermissionOperation.PermissionItemType.PERMISSION_CTA) {
            if (permissionItem.mRelativePermission.equals("GROUP")) {
                mPermissionOperation.processPermissionItemChange(permissionItem, isOn,
                        false, false, null);
            } else if (permissionItem.mRelativePermission.equals("DB_COLUMN")) {
                Utils.Log.d(LOG_TAG,"mSubName = "+permissionItem.mSubName);
                // This path does not go through processPermissionItemChange, so mOn and the
                // handler notification are updated here by hand.
                mPermissionOperation.setPermissionsStatus(
                        permissionItem.mPermissionIndex, isOn ? 1 : 0);
                permissionItem.mOn = isOn;
                if (mPermissionOperation.mHandler != null) {
                    mPermissionOperation.mHandler.onPermissionChange(permissionItem, isOn);
                }
            } else {
                // The relative permission is wrapped as a one-element array, so only that
                // permission is changed.
                String[] permissions = new String[1];
                permissions[0] = permissionItem.mRelativePermission;
                mPermissionOperation.processPermissionItemChange(permissionItem, isOn,
                        false, false, permissions);
            }
        } else {
            Utils.Log.e(LOG_TAG, "Error type of PermissionItem: " + permissionItem.mType);
        }
    }

    /**
     * Builds the location grant dialog from the grant_permissions layout. Allow appears only for a
     * background location group, allow-foreground and deny always, and ask only for runtime
     * groups; allow-always and deny-and-don't-ask are hidden. Each click dismisses the dialog,
     * calls processPermissionItemChange with the flags for its choice, then rewrites the location
     * row label. For S-or-later targets it also shows the accuracy radios and passes the chosen
     * names along.
     */
    private void forPresetLocationPermission(PermissionItem permissionItem) {
        AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.grant_permissions, null);
        contentView.setMinimumHeight(mContext.getResources().getDisplayMetrics().heightPixels);

        TextView messageView = (TextView) contentView.findViewById(R.id.permission_message);
        TextView detailMessageView = (TextView) contentView.findViewById(R.id.detail_message);
        ImageView iconView = (ImageView) contentView.findViewById(R.id.permission_icon);
        Icon icon = null;
        try {
            icon = Icon.createWithResource(permissionItem.mGroup.getIconPkg(),
                    permissionItem.mGroup.getIconResId());
        } catch (Resources.NotFoundException e) {
            Utils.Log.e(LOG_TAG, "Cannot load icon for group"
                    + permissionItem.mGroup.getName(), e);
        }
        iconView.setImageDrawable(icon.loadDrawable(mContext));
        Button allowButton = (Button) contentView.findViewById(R.id.permission_allow_button);
        if (!mIsLocationBgPerm) {
            allowButton.setVisibility(View.GONE);
        } else {
            allowButton.setText(mContext.getString(R.string.grant_dialog_button_allow));
        }
        Button allowAlwaysButton = (Button) contentView.findViewById(R.id.
                permission_allow_always_button);
        allowAlwaysButton.setVisibility(View.GONE);
        Button allowForegroundButton = (Button) contentView.findViewById(
                R.id.permission_allow_foreground_only_button);
        allowForegroundButton.setText(mContext.getString(
                R.string.grant_dialog_button_allow_foreground));

        Button okOnceButton = (Button) contentView.findViewById(R.id.permission_one_time_button);
        okOnceButton.setText(mContext.getString(R.string.app_permission_button_ask));
        if (permissionItem.mGroup.hasRuntimePermission()) {
            okOnceButton.setVisibility(View.VISIBLE);
        } else {
            okOnceButton.setVisibility(View.GONE);
        }

        Button denyButton = (Button) contentView.findViewById(R.id.permission_deny_button);

        Button denyAndDontAskButton = (Button) contentView.findViewById(
                R.id.permission_deny_and_dont_ask_again_button);
        denyAndDontAskButton.setVisibility(View.GONE);

        // set dialog content text
        String descriptionStyle = mContext.getString(R.string.permission_description_template,
            permissionItem.mGroup.getDescription());
        // The group description is placed in a template string resource; this SpannableString
        // carries no spans.
        SpannableString descriptionSp = new SpannableString(descriptionStyle);
        messageView.setText(descriptionSp);

        CharSequence detailDescription = permissionItem.mGroup.getRequestPermissionsDescription();
        CharSequence appLabel = mAppPermissions.getAppLabel();
        // The request template is filled with the app label, the group label, and either nothing
        // or the detail prefix followed by the group's request description when that description
        // is not empty.
        String detailStyle = mContext.getString(
            R.string.application_permission_group_request_template,
            appLabel.toString(),
            permissionItem.mGroup.getLabel(),
            TextUtils.isEmpty(detailDescription) ? "" :
            mContext.getString(R.string.permission_description_detail_prefix) + detailDescription);
        SpannableString detailDescriptionSp = new SpannableString(detailStyle);

        // Colors the first occurrence of the app label in the filled text; for example, a
        // five-character label found at index 10 is colored from 10 up to 15.
        int start = detailDescriptionSp.toString().indexOf(appLabel.toString(),
                /* starting index */ 0);
        int end = start + appLabel.length();
        int greyColor = mContext.getColor(R.color.grant_permissions_app_color);
        detailDescriptionSp.setSpan(
            new ForegroundColorSpan(greyColor), start, end, /* flags */ 0);
        detailMessageView.setText(detailDescriptionSp);

        adb.setView(contentView);
        final Dialog dialog = adb.create();
        // The allow listener is attached only when the button is visible, which happens only when
        // mIsLocationBgPerm is true.
        if ((allowButton.getVisibility()) != View.GONE) {
             allowButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    dialog.dismiss();
                                                    // Copies the current accuracy choice into an array
                                                    // sized to the list: both names after choosing fine,
                                                    // only coarse after choosing coarse, or an empty
                                                    // array if no radio has changed.
                                                    String[] locationAccuracyArr =
                                                            new String[mLocationAccuracyList.size()];
                                                    locationAccuracyArr = mLocationAccuracyList
                                                            .toArray(locationAccuracyArr);
                                                    Utils.Log.d(LOG_TAG, "allowButton locationAccuracyArr "
                                                            + "= " + locationAccuracyArr.length);
                                                    // For S-or-later targets, resetLocationBeforeGrant
                                                    // may first turn the item off; then the grant goes
                                                    // out with the chosen accuracy names. Older targets
                                                    // pass null for the permission array.
                                                    if (mAppPermissions.getPackageInfo()
                                                            .applicationInfo.targetSdkVersion
                                                            >= Build.VERSION_CODES.S) {
                                                        resetLocationBeforeGrant(permissionItem);
                                                    // Allow passes true as the third argument where
                                                    // allow-foreground passes false; the other arguments
                                                    // of the call are the same.
                                                    mPermissionOperation.processPermissionItemChange(
                                                        permissionItem, true, true, false, locationAccuracyArr);
                                                } else {
                                                     mPermissionOperation.processPermissionItemChange(
                                                        permissionItem, true, true, false, null);
                                                 }
                                                    // Finds the location group row, skipping sub items,
                                                    // and sets its label straight through the stored
                                                    // holder. A row that getView never bound has no
                                                    // holder and is skipped.
                                                    for (PermissionItem item : mPermissionOperation.mItemList) {
                                                        if (item.mGroupName.equals("android.permission-group.LOCATION") &&
                                                                item.mType == PermissionOperation.PermissionItemType.PERMISSION_GROUP) {
                                                            ViewHolderGroup vh1 = (ViewHolderGroup) item.mTag;
                                                            if (vh1 != null) {
                                                                String allowAlwaysStr = mContext.getString(R.string
                                                                        .grant_dialog_button_allow_always);
                                                                vh1.mGroupName.setText(
                                                                        permissionItem.mGroup.getLabel() + " ("
                                                                                + allowAlwaysStr + ")");
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                            });
        }
        // Same sequence as allow, but with false as the third argument and the allow-foreground
        // label on the row.
        allowForegroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                String[] locationAccuracyArr =
                        new String[mLocationAccuracyList.size()];
                locationAccuracyArr = mLocationAccuracyList
                        .toArray(locationAccuracyArr);
                Utils.Log.d(LOG_TAG, "allowForegroundButton locationAccuracyArr "
                        + "= " + locationAccuracyArr.length);
                if (mAppPermissions.getPackageInfo()
                        .applicationInfo.targetSdkVersion
                        >= Build.VERSION_CODES.S) {
                    resetLocationBeforeGrant(permissionItem);
                    mPermissionOperation.processPermissionItemChange(permissionItem,
                    true, false, false, locationAccuracyArr);
                } else {
                    mPermissionOperation.processPermissionItemChange(permissionItem,
                            true, false, false, null);
                }
                for (PermissionItem item : mPermissionOperation.mItemList) {
                    if (item.mGroupName.equals("android.permission-group.LOCATION") &&
                            item.mType == PermissionOperation.PermissionItemType.PERMISSION_GROUP) {
                        ViewHolderGroup vh1 = (ViewHolderGroup) item.mTag;
                        if (vh1 != null) {
                            String allowForegroundStr = mContext.getString(R.string
                                    .grant_dialog_button_allow_foreground);
                            vh1.mGroupName.setText(
                                    permissionItem.mGroup.getLabel() + " ("
                                            + allowForegroundStr + ")");
                        }
                        break;
                    }
                }
            }
        });
        // Ask turns the item off with every flag false, sends no accuracy array, and gives the row
        // the ask suffix.
        okOnceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        mPermissionOperation.processPermissionItemChange(permissionItem,
                                false, false, false, null);
                        for (PermissionItem item : mPermissionOperation.mItemList) {
                            if (item.mGroupName.equals("android.permission-group.LOCATION") &&
                                    item.mType == PermissionOperation.PermissionItemType.PERMISSION_GROUP) {
                                ViewHolderGroup vh1 = (ViewHolderGroup) item.mTag;
                                if (vh1 != null) {
                                    vh1.mGroupName.setText(permissionItem.mGroup.getLabel() + " ("
                                            + (mContext.getString(R.string.app_permission_button_ask))
                                            + ")");
                                }
                                break;
                            }
                        }
                    }
                });
        // Deny also turns the item off, but passes true as the fourth argument, which ask leaves
        // false, and restores the bare label.
        denyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        mPermissionOperation.processPermissionItemChange(permissionItem,
                                false, false, true, null);
                        for (PermissionItem item : mPermissionOperation.mItemList) {
                            if (item.mGroupName.equals("android.permission-group.LOCATION") &&
                                    item.mType == PermissionOperation.PermissionItemType.PERMISSION_GROUP) {
                                ViewHolderGroup vh1 = (ViewHolderGroup) item.mTag;
                                if (vh1 != null) {
                                    vh1.mGroupName.setText(permissionItem.mGroup.getLabel());
                                }
                                break;
                            }
                        }
                    }
                });
        // The accuracy section appears only for S-or-later targets with a cached location item. A
        // legal location group shows both radios, pre-checked fine or coarse from the precise
        // flag. A group with exactly one permission hides fine and checks coarse. Checking a radio
        // fires the RadioGroup listener from initPrecisionUi, which fills mLocationAccuracyList
        // and starts the animations, so initPrecisionUi must run before these setChecked calls.
        if (mAppPermissions.getPackageInfo().applicationInfo.targetSdkVersion
                >= Build.VERSION_CODES.S) {
            Utils.Log.d(LOG_TAG, "Android S preset dialog");
            if (locationItem != null) {
                initPrecisionUi(contentView);
                mPrecisionRootLayout.setVisibility(View.VISIBLE);
                boolean isPrecise = locationItem.mGroup.isPreciseLocationAccuracy();
                Utils.Log.d(LOG_TAG, "size=" + locationItem.mGroup.getPermissions().size() + ", flag=" + isPrecise);

                if (Utils.isLegalGroupOfLocation(locationItem.mGroup)) {
                    mFineRadioButton.setVisibility(View.VISIBLE);
                    mCoarseRadioButton.setVisibility(View.VISIBLE);
                    if (isPrecise) {
                        mFineRadioButton.setChecked(true);
                    } else {
                        mCoarseRadioButton.setChecked(true);
                    }
                } else if (locationItem.mGroup.getPermissions().size() == 1) {
                    mFineRadioButton.setVisibility(View.GONE);
                    mCoarseRadioButton.setChecked(true);
                }
            }
        }
        // Transparent background, bottom gravity and content-sized width and height are set before
        // show, so the layout's own background and size decide what appears.
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics metrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        // With back and outside-touch cancelling disabled, the dialog closes only through one of
        // its buttons, and each wired button calls processPermissionItemChange.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        dialog.show();
    }

    /**
     * Turns the item off first, with every flag false, when the group reports its runtime
     * permissions granted for argument false. The grant that follows then starts from a revoked
     * state; otherwise nothing changes.
     */
    private void resetLocationBeforeGrant(PermissionItem permissionItem) {
        boolean hasFine = permissionItem.mGroup.areRuntimePermissionsGranted(false);
        Utils.Log.d(LOG_TAG, "previous fine state:" + hasFine);
        if (hasFine) {
            mPermissionOperation.processPermissionItemChange(permissionItem,
                    false, false, false, null);
        }
    }

    /**
     * Wires the accuracy radio group of a freshly inflated dialog. A fine check stores fine and
     * coarse, a coarse check stores coarse alone, and either one plays the matching animation.
     * initializeAnimatedImages at the end assigns the radio buttons and drawables the listener
     * uses. The listener fires only on later check changes, so they are ready by then.
     */
    private void initPrecisionUi(ViewGroup contentView) {
        mPrecisionRootLayout = (LinearLayout) contentView.findViewById(
                R.id.permission_location_accuracy);
        RadioGroup radioGroup = (RadioGroup) contentView.findViewById(
                R.id.permission_location_accuracy_radio_group);
        radioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                        if (checkedId == R.id.permission_location_accuracy_radio_fine) {
                            // The list is cleared before it is refilled, so repeated choices
                            // replace the earlier entries instead of stacking duplicates.
                            mFineRadioButton.setChecked(true);
                            mLocationAccuracyList.clear();
                            mLocationAccuracyList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                            mLocationAccuracyList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                            runLocationAccuracyAnimation(true);
                        } else if (checkedId == R.id.permission_location_accuracy_radio_coarse) {
                            mCoarseRadioButton.setChecked(true);
                            mLocationAccuracyList.clear();
                            mLocationAccuracyList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                            runLocationAccuracyAnimation(false);
                        }
                    }
                });
        initializeAnimatedImages(contentView);
    }

    /**
     * Picks dark or light variants by testing the night bits of the current uiMode, decodes all
     * four images, and stores this dialog's radio buttons. The casts assume each resource decodes
     * to an AnimatedImageDrawable.
     */
    private void initializeAnimatedImages(ViewGroup contentView) {
        boolean isNightMode =
                (mContext.getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES;
        int offCoarseId = isNightMode ? R.drawable.coarse_off_dark : R.drawable.coarse_off_light;
        int onCoarseId = isNightMode ? R.drawable.coarse_on_dark : R.drawable.coarse_on_light;
        int offFineId = isNightMode ? R.drawable.fine_off_dark : R.drawable.fine_off_light;
        int onFineId = isNightMode ? R.drawable.fine_on_dark : R.drawable.fine_on_light;

        mCoarseOffDrawable = (AnimatedImageDrawable) getDrawableFromId(mContext,offCoarseId);
        mCoarseOnDrawable = (AnimatedImageDrawable) getDrawableFromId(mContext, onCoarseId);
        mFineOffDrawable = (AnimatedImageDrawable) getDrawableFromId(mContext, offFineId);
        mFineOnDrawable = (AnimatedImageDrawable) getDrawableFromId(mContext, onFineId);
        mFineRadioButton = contentView.findViewById(R.id.permission_location_accuracy_radio_fine);
        mCoarseRadioButton = contentView.findViewById(R.id.permission_location_accuracy_radio_coarse);
    }

    /**
     * Decodes a drawable resource with ImageDecoder, scales it to a square of
     * mLocationAccuracyImageDiameter pixels and masks it to an ellipse in the post processor; on
     * IOException it logs and returns null.
     */
    private Drawable getDrawableFromId(Context context, int id) {
        Drawable drawable = null;

        ImageDecoder.Source source = ImageDecoder.createSource(context.getResources(), id);

        try {
            drawable =
                    ImageDecoder.decodeDrawable(source, new ImageDecoder.OnHeaderDecodedListener() {
                        @Override
                        public void onHeaderDecoded(ImageDecoder imageDecoder,
                                                    ImageDecoder.ImageInfo imageInfo,
                                                    ImageDecoder.Source source) {

                            imageDecoder.setTargetSize(mLocationAccuracyImageDiameter,
                                    mLocationAccuracyImageDiameter);
                            imageDecoder.setPostProcessor(new PostProcessor() {
                                @Override
                                public int onPostProcess(Canvas c) {
                                    Path path = new Path();
                                    // The inverse even-odd fill covers everything outside the
                                    // rounded rectangle. With radii of half the width and height
                                    // the rectangle becomes an ellipse, and a circle on the square
                                    // target; for 48 by 48 the radii are 24, so only the central
                                    // disc stays visible.
                                    path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
                                    int width = c.getWidth();
                                    int height = c.getHeight();
                                    //use roundRect for all four rounded corners
                                    path.addRoundRect(0f, 0f, Math.round(width),Math.round(height),
                                            Math.round(width)/2,Math.round(height)/2,
                                            Path.Direction.CW);
                                    Paint paint = new Paint();
                                    paint.setAntiAlias(true);
                                    paint.setColor(Color.TRANSPARENT);
                                    // SRC mode with a transparent color writes zero alpha instead
                                    // of blending, which erases the pixels outside the shape.
                                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                                    c.drawPath(path, paint);
                                    // Reporting TRANSLUCENT tells the decoder that the result now
                                    // holds transparent pixels.
                                    return PixelFormat.TRANSLUCENT;
                                }
                            });
                        }
                    });
        } catch (IOException e) {
            Utils.Log.e(LOG_TAG, "catch exception:" + e.toString());
        }
        return drawable;
    }


    /**
     * Shows fine-on with coarse-off, or coarse-on with fine-off, above the radio buttons. The pair
     * being replaced is stopped before the new pair is set and started. The choice is also
     * recorded on the cached location group through Utils.updateLocationAccuracyFlag with a
     * one-name array. The four drawables must have been decoded by initializeAnimatedImages first.
     */
    private void runLocationAccuracyAnimation(boolean fineMode) {
        if (fineMode) {
            mCoarseOnDrawable.stop();
            mFineOffDrawable.stop();
            mCoarseRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, mCoarseOffDrawable,
                    null, null);
            mFineRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, mFineOnDrawable,
                    null, null);
            mCoarseOffDrawable.start();
            mFineOnDrawable.start();
            if (locationItem != null ) {
                String[] locationAccuracyArr = new String[1];
                locationAccuracyArr[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                Utils.updateLocationAccuracyFlag(locationItem.mGroup, locationAccuracyArr);
            }
        } else {
            mCoarseOffDrawable.stop();
            mFineOnDrawable.stop();
            mCoarseRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, mCoarseOnDrawable,
                    null, null);
            mFineRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, mFineOffDrawable,
                    null, null);
            mCoarseOnDrawable.start();
            mFineOffDrawable.start();
            if (locationItem != null) {
                String[] locationAccuracyArr = new String[1];
                locationAccuracyArr[0] = Manifest.permission.ACCESS_COARSE_LOCATION;
                Utils.updateLocationAccuracyFlag(locationItem.mGroup, locationAccuracyArr);
            }
        }
    }

    /**
     * Uses the same layout as the location dialog with allow and allow-always hidden, leaving
     * allow-foreground, deny, and ask for runtime groups only. isCamera picks which group row is
     * relabeled after a click: the bare label after allow-foreground or deny, the ask suffix after
     * ask.
     */
    private void forPresetMicrophoneAndCameraPermission(PermissionItem permissionItem, boolean isCamera) {
        AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.grant_permissions, null);
        contentView.setMinimumHeight(mContext.getResources().getDisplayMetrics().heightPixels);

        TextView messageView = (TextView) contentView.findViewById(R.id.permission_message);
        TextView detailMessageView = (TextView) contentView.findViewById(R.id.detail_message);
        ImageView iconView = (ImageView) contentView.findViewById(R.id.permission_icon);
        Icon icon = null;
        try {
            icon = Icon.createWithResource(permissionItem.mGroup.getIconPkg(),
                    permissionItem.mGroup.getIconResId());
        } catch (Resources.NotFoundException e) {
            Utils.Log.e(LOG_TAG, "Cannot load icon for group"
                    + permissionItem.mGroup.getName(), e);
        }
        iconView.setImageDrawable(icon.loadDrawable(mContext));
        //disable allow button
        Button allowButton = (Button) contentView.findViewById(R.id.permission_allow_button);
        allowButton.setText(mContext.getString(R.string.grant_dialog_button_allow));
        allowButton.setVisibility(View.GONE);
        //disable allow always button
        Button allowAlwaysButton = (Button) contentView.findViewById(R.id.
                permission_allow_always_button);
        allowAlwaysButton.setVisibility(View.GONE);
        Button allowForegroundButton = (Button) contentView.findViewById(
                R.id.permission_allow_foreground_only_button);
        //ask button, shown only for runtime permissions
        Button okOnceButton = (Button) contentView.findViewById(R.id.permission_one_time_button);
        okOnceButton.setText(mContext.getString(R.string.app_permission_button_ask));
        if (permissionItem.mGroup.hasRuntimePermission()) {
            okOnceButton.setVisibility(View.VISIBLE);
        } else {
            okOnceButton.setVisibility(View.GONE);
        }
        Button denyButton = (Button) contentView.findViewById(R.id.permission_deny_button);

        Button denyAndDontAskButton = (Button) contentView.findViewById(
                R.id.permission_deny_and_dont_ask_again_button);
        denyAndDontAskButton.setVisibility(View.GONE);

        // set dialog content text
        String descriptionStyle = mContext.getString(R.string.permission_description_template,
            permissionItem.mGroup.getDescription());
        SpannableString descriptionSp = new SpannableString(descriptionStyle);
        messageView.setText(descriptionSp);

        CharSequence detailDescription = permissionItem.mGroup.getRequestPermissionsDescription();
        CharSequence appLabel = mAppPermissions.getAppLabel();
        String detailStyle = mContext.getString(
            R.string.application_permission_group_request_template,
            appLabel.toString(),
            permissionItem.mGroup.getLabel(),
            TextUtils.isEmpty(detailDescription) ? "" :
            mContext.getString(R.string.permission_description_detail_prefix) + detailDescription);
        SpannableString detailDescriptionSp = new SpannableString(detailStyle);

        int start = detailDescriptionSp.toString().indexOf(appLabel.toString(),
                /* starting index */ 0);
        int end = start + appLabel.length();
        int greyColor = mContext.getColor(R.color.grant_permissions_app_color);
        detailDescriptionSp.setSpan(
            new ForegroundColorSpan(greyColor), start, end, /* flags */ 0);
        detailMessageView.setText(detailDescriptionSp);
        adb.setView(contentView);
        final Dialog dialog = adb.create();
        // Allow-foreground grants with the second and third flags false; the bare label it sets
        // matches what changePermissionListTextStyle shows for a granted camera or microphone
        // group.
        allowForegroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                mPermissionOperation.processPermissionItemChange(permissionItem,
                        true, false, false, null);
                String group = isCamera ? "android.permission-group.CAMERA"
                        : "android.permission-group.MICROPHONE";
                for (PermissionItem item : mPermissionOperation.mItemList) {
                    if (item.mGroupName.equals(group) &&
                            item.mType == PermissionOperation.PermissionItemType.PERMISSION_GROUP) {
                        ViewHolderGroup vh1 = (ViewHolderGroup) item.mTag;
                        if (vh1 != null) {
                            vh1.mGroupName.setText(
                                    permissionItem.mGroup.getLabel());
                        }
                        break;
                    }
                }
            }
        });
        // Ask turns the item off with every flag false and marks the row with the ask suffix, as
        // changePermissionListTextStyle does for a group that is neither granted nor user-fixed.
        okOnceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                mPermissionOperation.processPermissionItemChange(permissionItem,
                        false, false, false, null);
                String group = isCamera ? "android.permission-group.CAMERA"
                        : "android.permission-group.MICROPHONE";
                for (PermissionItem item : mPermissionOperation.mItemList) {
                    if (item.mGroupName.equals(group) &&
                            item.mType == PermissionOperation.PermissionItemType.PERMISSION_GROUP) {
                        ViewHolderGroup vh1 = (ViewHolderGroup) item.mTag;
                        if (vh1 != null) {
                            vh1.mGroupName.setText(permissionItem.mGroup.getLabel() + " ("
                                    + (mContext.getString(R.string.app_permission_button_ask))
                                    + ")");
                        }
                        break;
                    }
                }
            }
        });
        // Deny differs from ask only in the fourth argument being true and in restoring the bare
        // label.
        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                mPermissionOperation.processPermissionItemChange(permissionItem,
                        false, false, true, null);
                String group = isCamera ? "android.permission-group.CAMERA"
                        : "android.permission-group.MICROPHONE";
                for (PermissionItem item : mPermissionOperation.mItemList) {
                    if (item.mGroupName.equals(group) &&
                            item.mType == PermissionOperation.PermissionItemType.PERMISSION_GROUP) {
                        ViewHolderGroup vh1 = (ViewHolderGroup) item.mTag;
                        if (vh1 != null) {
                            vh1.mGroupName.setText(permissionItem.mGroup.getLabel());
                        }
                        break;
                    }
                }
            }
        });
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics metrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        dialog.show();
    }


    /**
     * Sensor variant of the grant dialog: allow appears only for a background sensor group,
     * allow-foreground and deny always, and ask is hidden. Unlike the other dialogs, its handlers
     * relabel no row. Deny passes false for every flag, the same call the ask buttons make
     * elsewhere.
     */
    private void forPresetSensorPermission(PermissionItem permissionItem) {
        AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.grant_permissions, null);
        contentView.setMinimumHeight(mContext.getResources().getDisplayMetrics().heightPixels);

        TextView messageView = (TextView) contentView.findViewById(R.id.permission_message);
        TextView detailMessageView = (TextView) contentView.findViewById(R.id.detail_message);
        ImageView iconView = (ImageView) contentView.findViewById(R.id.permission_icon);
        Icon icon = null;
        try {
            icon = Icon.createWithResource(permissionItem.mGroup.getIconPkg(),
                    permissionItem.mGroup.getIconResId());
        } catch (Resources.NotFoundException e) {
            Utils.Log.e(LOG_TAG, "Cannot load icon for group"
                    + permissionItem.mGroup.getName(), e);
        }
        iconView.setImageDrawable(icon.loadDrawable(mContext));
        Button allowButton = (Button) contentView.findViewById(R.id.permission_allow_button);
        if (!mIsSensorBgPerm) {
            allowButton.setVisibility(View.GONE);
        } else {
            allowButton.setText(mContext.getString(R.string.grant_dialog_button_allow));
        }

        Button allowAlwaysButton = (Button) contentView.findViewById(R.id.
                permission_allow_always_button);
        allowAlwaysButton.setVisibility(View.GONE);
        Button allowForegroundButton = (Button) contentView.findViewById(
                R.id.permission_allow_foreground_only_button);
        allowForegroundButton.setText(mContext.getString(
                R.string.grant_dialog_button_allow_foreground));

        Button okOnceButton = (Button) contentView.findViewById(R.id.permission_one_time_button);
        okOnceButton.setVisibility(View.GONE);

        Button denyButton = (Button) contentView.findViewById(R.id.permission_deny_button);

        Button denyAndDontAskButton = (Button) contentView.findViewById(
                R.id.permission_deny_and_dont_ask_again_button);
        denyAndDontAskButton.setVisibility(View.GONE);

        // set dialog content text
        String descriptionStyle = mContext.getString(R.string.permission_description_template,
            permissionItem.mGroup.getDescription());
        SpannableString descriptionSp = new SpannableString(descriptionStyle);
        messageView.setText(descriptionSp);

        CharSequence detailDescription = permissionItem.mGroup.getRequestPermissionsDescription();
        CharSequence appLabel = mAppPermissions.getAppLabel();
        String detailStyle = mContext.getString(
            R.string.application_permission_group_request_template,
            appLabel.toString(),
            permissionItem.mGroup.getLabel(),
            TextUtils.isEmpty(detailDescription) ? "" :
            mContext.getString(R.string.permission_description_detail_prefix) + detailDescription);
        SpannableString detailDescriptionSp = new SpannableString(detailStyle);

        int start = detailDescriptionSp.toString().indexOf(appLabel.toString(),
                /* starting index */ 0);
        int end = start + appLabel.length();
        int greyColor = mContext.getColor(R.color.grant_permissions_app_color);
        detailDescriptionSp.setSpan(
                new ForegroundColorSpan(greyColor), start, end, /* flags */ 0);
        detailMessageView.setText(detailDescriptionSp);

        adb.setView(contentView);
        final Dialog dialog = adb.create();
        if ((allowButton.getVisibility()) != View.GONE) {
            allowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    mPermissionOperation.processPermissionItemChange(permissionItem,
                            true, true, false, null);
                }
            });
        }
        allowForegroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                mPermissionOperation.processPermissionItemChange(permissionItem,
                        true, false, false, null);
            }
        });
        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                mPermissionOperation.processPermissionItemChange(permissionItem,
                        false, false, false, null);
            }
        });

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics metrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        dialog.show();
    }

    /**
     * Acts only while installing: if the app has a notifications group it calls setUserSetForPN on
     * it; otherwise it does nothing.
     */
    public void interceptPCNotificationDialog() {
        if (mIsInstall) {
            AppPermissionGroup group = mAppPermissions.getPermissionGroup(
                    "android.permission-group.NOTIFICATIONS");
            if (group != null) {
                group.setUserSetForPN();
            }
        }
    }

    /**
     * Storage confirmation built from alert_dialog. Cancel clears the state of every storage group
     * and allow grants every storage group, each through adapterGrantPermission. Allow grants
     * before dismissing, while cancel dismisses first.
     */
    private void createDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.alert_dialog, null);
        contentView.setMinimumHeight(mContext.getResources().getDisplayMetrics().heightPixels);
        Button cancelBtn = (Button) contentView.findViewById(R.id.btn_cancel);
        Button allowBtn = (Button) contentView.findViewById(R.id.btn_allow);
        adb.setView(contentView);
        final Dialog dialog = adb.create();
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    combineClearSwitchState();
                }
            });
            allowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    combineGrantStorage();
                    dialog.dismiss();
                }
            });

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics metrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        dialog.show();
    }

    /**
     * Applies the on state to every item whose group Utils counts as storage, so the storage
     * groups move together, each through the same type routing as a single switch.
     */
    private void combineGrantStorage() {
        for (PermissionItem permissionItem : mPermissionOperation.mItemList) {
            if (Utils.isStoragePermissionGroups(permissionItem.mGroup.getName())) {
                adapterGrantPermission(permissionItem, true);
            }
        }
    }

    /**
     * Turns every storage item off through adapterGrantPermission; used both for a direct
     * switch-off and for the cancel button of the storage dialog.
     */
    private void combineClearSwitchState() {
        for (PermissionItem permissionItem : mPermissionOperation.mItemList) {
            if (Utils.isStoragePermissionGroups(permissionItem.mGroup.getName())) {
                adapterGrantPermission(permissionItem, false);
            }
        }
    }

    /**
     * Receives change results from PermissionOperation and mirrors them on the row switches
     * through the holder stored in mTag; an item never bound by getView has no holder and is
     * ignored.
     */
    protected PermissionChangeHandler mPermissionChangeHandler = new PermissionChangeHandler() {
        @Override
        public void onPermissionChange(PermissionItem permissionItem, boolean isOn) {
            if (permissionItem.mTag instanceof ViewHolderGroup) {
                // Update switch state
                // Set (null) listener to prevent callback triggering
                ViewHolderGroup vh1 = (ViewHolderGroup) permissionItem.mTag;
                vh1.mGroupSwitch.setOnCheckedChangeListener(null);
                vh1.mGroupSwitch.setChecked(isOn);
                // Reattaching afterwards keeps later user taps on this switch routed to
                // onCheckedChanged.
                vh1.mGroupSwitch.setOnCheckedChangeListener(PermissionOperationAdapter.this);
            } else if (permissionItem.mTag instanceof ViewHolderSub) {
                ViewHolderSub vh2 = (ViewHolderSub) permissionItem.mTag;
                // Sub rows use the same detach, set and reattach order as group rows.
                vh2.mPermissionSwitch.setOnCheckedChangeListener(null);
                vh2.mPermissionSwitch.setChecked(isOn);
                vh2.mPermissionSwitch.setOnCheckedChangeListener(PermissionOperationAdapter.this);
            }
        }

        @Override
        public void onPermissionChangeDenied(PermissionItem permissionItem, boolean isOn) {
            // Denied changes are only logged; this handler does not touch any switch.
            Utils.Log.d(LOG_TAG, "PresetDialog , do not trigger this callback!");
        }
    };

    /**
     * Views of one group row, cached in the row view's tag by getView and also stored on the bound
     * item's mTag.
     */
    static class ViewHolderGroup {
        ImageView mGroupIcon;
        TextView  mGroupName;
        Switch    mGroupSwitch;
    }

    /**
     * Views of one sub row, cached and shared the same way as the group holder.
     */
    static class ViewHolderSub {
        TextView mPermissionName;
        Switch   mPermissionSwitch;
    }
}
