/*
 * Backs a ListView of an app's permission groups and sub-permissions with switches, and hands item
 * state and granting to a PermissionOperation built in the constructor. getView inflates one of
 * two row layouts and rewrites the labels of the location, camera and microphone groups to show
 * the current grant level. Toggling a switch reaches onCheckedChanged, which applies the change
 * directly or, for location, storage and sensors groups, first shows a bottom dialog whose buttons
 * apply it. PermissionOperation reports state changes back through mPermissionChangeHandler, which
 * flips the bound switch without re-entering onCheckedChanged. Location dialog choices are
 * remembered in mSyncUIFlag so later redraws keep the same label, and persistentPermissions writes
 * every item's mOn and isBgOn state through PermissionOperation in one pass.
 */
package com.velnenor.cta;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.UserHandle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.cta.PermissionOperation.PermissionChangeHandler;
import com.velnenor.cta.PermissionOperation.PermissionItem;
import com.velnenor.cta.PermissionOperation.PermissionItemType;
import com.velnenor.cta.model.AppPermissionGroup;
import com.velnenor.cta.model.AppPermissions;
import com.velnenor.cta.model.Permission;
import com.velnenor.cta.util.Utils;

import java.util.List;

/**
 * The adapter is its own switch listener, so every row's switch routes to onCheckedChanged, which
 * finds the item by the Integer position stored in the switch tag.
 */
public class LegacyPermissionOperationAdapter extends BaseAdapter
        implements CompoundButton.OnCheckedChangeListener {

    protected AppPermissions mAppPermissions;
    protected LayoutInflater mInflater;
    protected Context mContext;
    /**
     * Owns the item list (mItemList) that getCount, getItem and getView index by position; every
     * switch and dialog action goes through it.
     */
    protected PermissionOperation mLegacyPermissionOp;

    /**
     * Set in the constructor when the location group is a background group; decides whether the
     * location dialog offers its plain Allow button.
     */
    private boolean mIsAppContainBackgroundPermission = false;
    /**
     * Last choice made in the location dialog: -1 none yet, 1 allow with background, 2 foreground
     * only, 3 deny. changeLocationListTextStyle reads it when the group has no runtime permission
     * and the flags do not already allow background.
     */
    private int mSyncUIFlag = -1;

    private static final String LOG_TAG =
            LegacyPermissionOperationAdapter.class.getSimpleName();

    /**
     * Whether app has background sensor permission.
     */
    private boolean mIsSensorBgPerm = false;

    public LegacyPermissionOperationAdapter(Context context,
            AppPermissions appPermissions) {
        mContext = context;
        mInflater = (LayoutInflater) mContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAppPermissions = appPermissions;

        // mPermissionChangeHandler is a field initializer, so it is already assigned when the
        // constructor body runs and can be passed here.
        mLegacyPermissionOp = new PermissionOperation(mContext, appPermissions,
                mPermissionChangeHandler, true);

        // Only the location and sensors groups are checked; with neither present, both flags stay
        // false and both dialogs hide their Allow button.
        for (AppPermissionGroup group : mAppPermissions.getPermissionGroups()) {
            if (group.getName().equals(Manifest.permission_group.LOCATION)) {
                if (group.isBackgroundGroup()) {
                    mIsAppContainBackgroundPermission = true;
                }
            } else if (Manifest.permission_group.SENSORS.equals(group.getName())) {
                if (group.isBackgroundGroup()) {
                    mIsSensorBgPerm = true;
                }
            }
        }
    }

    /**
     * Appends the current access level to a location group row's label and leaves other groups
     * untouched. With runtime permissions it reads grant state: fine or coarse granted counts as
     * foreground, and the first background permission decides background. Without them it uses
     * mOn, the background permission's flags and mSyncUIFlag.
     */
    private void changeLocationListTextStyle(PermissionItem item, ViewHolderGroup holderGroup) {
        if (Manifest.permission_group.LOCATION.equals(item.mGroup.getName())) {
            if (item.mGroup.hasRuntimePermission()) {
                boolean isGrantedForegroundLocation = false;
                boolean isGrantedBackgroundLocation = false;

                // Either fine or coarse being granted is enough; OR-ing keeps an earlier true when
                // the other one is denied.
                for (Permission permission : item.mGroup.getPermissions()) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission.getName())) {
                        isGrantedForegroundLocation |= permission.isGranted();
                    }

                    if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission.getName())) {
                        isGrantedForegroundLocation |= permission.isGranted();
                    }
                }

                AppPermissionGroup backgroundGroup = item.mGroup.getBackgroundPermissions();
                // An absent or empty background group leaves background as not granted.
                if (backgroundGroup != null && backgroundGroup.getPermissions().size() > 0) {
                    isGrantedBackgroundLocation =
                            backgroundGroup.getPermissions().get(0).isGranted();
                }
                boolean userFixedLocation = item.mGroup.isUserFixed();

                // Example: fine granted, coarse denied and background denied give foreground true
                // and background false, so the second branch shows the label followed by the
                // allow-foreground text in parentheses.
                if (isGrantedForegroundLocation && isGrantedBackgroundLocation) {
                    String allowAlwaysText =
                            mContext.getString(R.string.grant_dialog_button_allow_always);
                    holderGroup.mGroupName.setText(item.mGroup.getLabel() + " (" + allowAlwaysText + ")");
                } else if (isGrantedForegroundLocation && !isGrantedBackgroundLocation) {
                    String allowForegroundText =
                            mContext.getString(R.string.grant_dialog_button_allow_foreground);
                    holderGroup.mGroupName.setText(item.mGroup.getLabel() + " (" + allowForegroundText + ")");
                } else if (userFixedLocation) {
                    holderGroup.mGroupName.setText(item.mGroup.getLabel());
                } else {
                    String askText = mContext.getString(R.string.app_permission_button_ask);
                    holderGroup.mGroupName.setText(item.mGroup.getLabel() + " (" + askText + ")");
                }
            } else if (item.mOn){
                AppPermissionGroup backgroundGroup = item.mGroup.getBackgroundPermissions();
                PackageInfo pkgInfo = item.mGroup.getApp();

                boolean backgroundAllowed = false;
                // Background permission without flag 0x8 set: show "allow always".
                if (backgroundGroup != null) {
                    PackageManager pmm = mContext.getPackageManager();
                    int flags = pmm.getPermissionFlags(
                            backgroundGroup.getPermissions().get(0).getName(),
                            pkgInfo.packageName, new UserHandle(mContext.getUserId()));
                    // Worked example: flags 0x18 gives 0x18 & 8 = 8, so backgroundAllowed is false
                    // and the dialog choice decides the text. Flags 0x10 gives 0, so "allow always"
                    // is shown. With no background group, backgroundAllowed stays false.
                    backgroundAllowed =
                            (flags & PackageManager.FLAG_PERMISSION_REVOKED_COMPAT) == 0;
                }
                if (backgroundAllowed) {
                    String allowAlwaysText =
                            mContext.getString(R.string.grant_dialog_button_allow_always);
                    holderGroup.mGroupName.setText(item.mGroup.getLabel() + " (" + allowAlwaysText + ")");
                }else {
                    // The flags did not allow background, so the dialog choice decides: none yet
                    // (-1) or foreground (2) shows foreground, allow (1) shows always, and deny
                    // (3) shows the bare label.
                    if (mSyncUIFlag == -1 || mSyncUIFlag == 2) {
                        String allowForegroundText =
                                mContext.getString(R.string.grant_dialog_button_allow_foreground);
                        holderGroup.mGroupName.setText(item.mGroup.getLabel() + " (" + allowForegroundText + ")");
                    } else if (mSyncUIFlag == 1){
                        String allowAlwaysText =
                                mContext.getString(R.string.grant_dialog_button_allow_always);
                        holderGroup.mGroupName.setText(item.mGroup.getLabel() + " (" + allowAlwaysText + ")");
                    } else {
                        holderGroup.mGroupName.setText(item.mGroup.getLabel());
                    }
                }
            } else {
                holderGroup.mGroupName.setText(item.mGroup.getLabel());
            }
        }
    }

    /**
     * Sets the label of a group tied to one permission, such as camera or microphone. With runtime
     * permissions it appends the ask text only when permissionName is neither granted nor
     * user-fixed; in every other case the label stays bare.
     */
    private void changePermissionListTextStyle(PermissionItem item, ViewHolderGroup holderGroup, String permissionName) {
        if (item.mGroup.hasRuntimePermission()) {
            boolean isGrantedPermission = false;
            // Stops at the first permission with the given name; if none matches, the permission
            // counts as not granted, so a group that is not user-fixed shows ask.
            for (Permission permission : item.mGroup.getPermissions()) {
                if (permissionName.equals(permission.getName())) {
                    isGrantedPermission = permission.isGranted();
                    break;
                }
            }

            boolean userFixed = item.mGroup.isUserFixed();

            if (isGrantedPermission) {
                holderGroup.mGroupName.setText(item.mGroup.getLabel());
            } else if (userFixed) {
                holderGroup.mGroupName.setText(item.mGroup.getLabel());
            } else {
                String askText = mContext.getString(R.string.app_permission_button_ask);
                holderGroup.mGroupName.setText(item.mGroup.getLabel() + " (" + askText + ")");
            }
        }else if (!item.mOn){
            holderGroup.mGroupName.setText(item.mGroup.getLabel());
        } else {
            List<Permission> permissionList = item.mGroup.getPermissions();
            PackageInfo pkgInfo = item.mGroup.getApp();
            if(permissionList.size() > 0){
                PackageManager pmm = mContext.getPackageManager();
                pmm.getPermissionFlags(
                        permissionList.get(0).getName(),
                        pkgInfo.packageName, new UserHandle(mContext.getUserId()));
            }
            holderGroup.mGroupName.setText(item.mGroup.getLabel());
        }
    }

    @Override
    public int getCount() {
        // Count and items come straight from PermissionOperation, so adapter positions are indexes
        // into its item list.
        return mLegacyPermissionOp.getPermissionItemCount();
    }

    @Override
    public Object getItem(int position) {
        return mLegacyPermissionOp.getPermissionItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, 0 and 1, so that a convertView is only
        // reused for the layout it was inflated from.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        PermissionItem item = mLegacyPermissionOp.getPermissionItem(position);
        // Group items, and items whose group name Utils.considerItsUiAsGroup accepts, get the
        // group row with an icon; all other items get the sub-item row.
        if (PermissionItemType.PERMISSION_GROUP == item.mType
                || Utils.considerItsUiAsGroup(item.mGroupName)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderGroup holderGroup = null;
        ViewHolderSub holderSub = null;
        PermissionItem item = mLegacyPermissionOp.getPermissionItem(position);
        int viewtype = getItemViewType(position);
        View result = null;

        switch (viewtype) {
        case 0: { // Group view
            // The holder cached in the tag saves the findViewById calls on reuse. A recycled
            // convertView comes from the same view type, so the cast matches.
            if (convertView == null) {
                // inflate a view
                result = mInflater.inflate(R.layout.permission_item, null);
                holderGroup = new ViewHolderGroup();
                holderGroup.mGroupIcon = (ImageView) result.findViewById(R.id.permission_icon);
                holderGroup.mGroupName = (TextView) result
                        .findViewById(R.id.permission_name);
                holderGroup.mGroupSwitch = (Switch) result
                        .findViewById(R.id.permission_switch);
                result.setTag(holderGroup);
            } else {
                result = convertView;
                holderGroup = (ViewHolderGroup) convertView.getTag();
            }
            // Reset the label first: a recycled row keeps its old text, and the helpers below
            // overwrite it only for their own groups.
            holderGroup.mGroupName.setText(item.mGroup.getLabel());
            Drawable icon = Utils.loadDrawable(mContext.getPackageManager(),
                    item.mGroup.getIconPkg(), item.mGroup.getIconResId());
            holderGroup.mGroupIcon.setImageDrawable(
                                            Utils.applyTint(mContext, icon,
                                                    android.R.attr.colorControlNormal));

            // When sub-items are available, hide the group switch.
            if (item.mSubItem.size() != 0) {
                // INVISIBLE rather than GONE keeps the switch's space in the layout.
                holderGroup.mGroupSwitch.setVisibility(View.INVISIBLE);
            } else {
                holderGroup.mGroupSwitch.setVisibility(View.VISIBLE);
            }

            changeLocationListTextStyle(item, holderGroup);

            if (Manifest.permission_group.CAMERA.equals(item.mGroup.getName())) {
                changePermissionListTextStyle(item, holderGroup, Manifest.permission.CAMERA);
            } else if (Manifest.permission_group.MICROPHONE.equals(item.mGroup.getName())) {
                changePermissionListTextStyle(item, holderGroup, Manifest.permission.RECORD_AUDIO);
            }
            // The tag is set before setChecked because a recycled switch may still have this
            // adapter as its listener. setChecked can then call onCheckedChanged, which reads this
            // tag, finds mOn equal to isChecked for the new position and returns at once.
            holderGroup.mGroupSwitch.setTag(position);
            holderGroup.mGroupSwitch.setChecked(item.mOn);
            holderGroup.mGroupSwitch.setOnCheckedChangeListener(this);
            // Records which holder shows this item so mPermissionChangeHandler can update its
            // switch later; a holder reused for another position is tagged onto that item instead.
            item.mTag = holderGroup;
            break;
        }

        case 1: { // Sub-item view
            if (convertView == null) {
                result = mInflater.inflate(R.layout.permission_sub_item, null);
                holderSub = new ViewHolderSub();
                holderSub.mPermissionName = (TextView) result
                        .findViewById(R.id.permission_name);
                holderSub.mPermissionSwitch = (Switch) result
                        .findViewById(R.id.permission_switch);
                result.setTag(holderSub);
            } else {
                result = convertView;
                holderSub = (ViewHolderSub) convertView.getTag();
            }
            // As in the group case, the tag must be set before setChecked.
            holderSub.mPermissionSwitch.setTag(position);
            holderSub.mPermissionName.setText(item.mSubName);
            holderSub.mPermissionSwitch.setChecked(item.mOn);
            holderSub.mPermissionSwitch.setOnCheckedChangeListener(this);
            item.mTag = holderSub;
            break;
        }

        default:
            break;
        }
        return result;
    }

    /**
     * PermissionOperation calls this when an item's state changes. mTag is whichever holder
     * getView last bound to the item; if the item was never drawn it is null and nothing is
     * updated.
     */
    protected PermissionChangeHandler mPermissionChangeHandler = new PermissionChangeHandler() {
        @Override
        public void onPermissionChange(PermissionItem item, boolean status) {
            if (item.mTag instanceof ViewHolderGroup) {
                ViewHolderGroup holderGroup = (ViewHolderGroup) item.mTag;
                // Detaching the listener stops setChecked from re-entering onCheckedChanged, which
                // would otherwise start another change or open a dialog for a change that has
                // already happened.
                holderGroup.mGroupSwitch.setOnCheckedChangeListener(null);
                holderGroup.mGroupSwitch.setChecked(status);
                holderGroup.mGroupSwitch.setOnCheckedChangeListener(LegacyPermissionOperationAdapter.this);
            } else if (item.mTag instanceof ViewHolderSub) {
                ViewHolderSub holderSub = (ViewHolderSub) item.mTag;
                holderSub.mPermissionSwitch.setOnCheckedChangeListener(null);
                holderSub.mPermissionSwitch.setChecked(status);
                holderSub.mPermissionSwitch.setOnCheckedChangeListener(LegacyPermissionOperationAdapter.this);
            }
        }
        @Override
        public void onPermissionChangeDenied(PermissionItem item, boolean isBackground) {
            // Only logs; this adapter takes no action on a denied change.
            Utils.Log.d(LOG_TAG, "PresetDialog For 5.0 app, do not trigger this callback!");
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView != null) {
            // Every switch gets its Integer position tag in getView before this listener is
            // attached.
            int position = (Integer)buttonView.getTag();
            PermissionItem item = mLegacyPermissionOp.getPermissionItem(position);
            // Already in the requested state, which covers the setChecked calls made while rows
            // are bound.
            if (item.mOn == isChecked) {
                return;
            }
            // Location permission goes through the preset dialog
            if (Manifest.permission_group.LOCATION.equals(item.mGroup.getName())){
                forPresetLocationPermission(item);
            } else if (Utils.isStoragePermissionGroups(item.mGroup.getName())) {
                if (isChecked) {
                    createDialog();
                } else {
                    combineClearSwitchState();
                }
            } else if (Manifest.permission_group.SENSORS.equals(item.mGroup.getName())){
                forPresetSensorPermission(item);
            }else {
                // Every other group applies the switch state directly, with no dialog.
                mLegacyPermissionOp.processPermissionItemChange(item, isChecked, false, false);
            }
        }
    }

    /**
     * Walks the whole item list in order and writes each item's mOn and isBgOn through
     * PermissionOperation, choosing the write path by item type and mRelativePermission.
     */
    public void persistentPermissions(){
        for(PermissionItem item : mLegacyPermissionOp.mItemList){
            Utils.Log.d(LOG_TAG, "item.mSubName="+item.mSubName
                                +", index="+item.mType+", mOn="+item.mOn+", isBgOn="+item.isBgOn);
            // A group item with no relative permission writes the whole group and passes null as
            // the permission list.
            if (item.mType == PermissionItemType.PERMISSION_GROUP
                    && TextUtils.isEmpty(item.mRelativePermission)) {
                // When location is on, fine location alone is passed to
                // Utils.updateLocationAccuracyFlag before the group is written.
                if(item.mOn && item.mGroupName.equals(Manifest.permission_group.LOCATION)){
                    String[] grantLocation = {Manifest.permission.ACCESS_FINE_LOCATION};
                    Utils.updateLocationAccuracyFlag(item.mGroup, grantLocation);
                }
                mLegacyPermissionOp.processPermissionItemChange(item, item.mOn, item.isBgOn,
                        false, null);
            } else if (item.mType == PermissionItemType.PERMISSION_CTA){
                if (item.mRelativePermission.equals("GROUP")) {
                    mLegacyPermissionOp.processPermissionItemChange(item, item.mOn, item.isBgOn,
                            false, null);
                } else if(item.mRelativePermission.equals("DB_COLUMN")) {
                    Utils.Log.d(LOG_TAG, "mSubName = " + item.mSubName);
                    mLegacyPermissionOp.setPermissionsStatus(item.mPermissionIndex,
                        item.mOn? 1: 0);
                } else {
                    String[] permissions = {item.mRelativePermission};
                    mLegacyPermissionOp.processPermissionItemChange(item, item.mOn,
                            item.isBgOn, false, permissions);
                }
            } else {
                // Any other item type is logged and skipped, and the loop goes on.
                Utils.Log.e(LOG_TAG, "Error type of PermissionItem: " + item.mType);
            }
        }
    }

    /**
     * Shows the location choice dialog on the grant_permissions layout, offering plain Allow (only
     * when the app has a background location group), foreground only, and deny. Each button
     * dismisses the dialog, applies the choice through PermissionOperation, relabels the location
     * group row and stores the choice in mSyncUIFlag.
     */
    private void forPresetLocationPermission(final PermissionItem item){
        View dialogView = null;
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        dialogView = inflater.inflate(R.layout.grant_permissions, null);
        dialogView.setMinimumHeight(mContext.getResources().getDisplayMetrics().heightPixels);

        TextView permTextView = (TextView) dialogView
                .findViewById(R.id.permission_message);
        TextView detailTextView = (TextView) dialogView
                .findViewById(R.id.detail_message);
        ImageView iconImageView = (ImageView) dialogView
                .findViewById(R.id.permission_icon);
        Icon icon = null;
        try {
            icon = Icon.createWithResource(item.mGroup.getIconPkg(),
                    item.mGroup.getIconResId());
        } catch (Resources.NotFoundException e) {
            Utils.Log.e(LOG_TAG,
                    "Cannot load icon for group" + item.mGroup.getName(), e);
        }
        iconImageView.setImageDrawable(icon.loadDrawable(mContext));

        Button allowOneButton = (Button) dialogView
                                        .findViewById(R.id.permission_allow_button);
        // Plain Allow is the choice that includes background, so it is offered only when the
        // constructor found a background location group.
        if (!mIsAppContainBackgroundPermission) {
            allowOneButton.setVisibility(View.GONE);
        } else {
            allowOneButton.setText(mContext.getString(R.string.grant_dialog_button_allow));
        }

        Button allowAlwaysButton = (Button) dialogView
                .findViewById(R.id.permission_allow_always_button);
        // The allow-always, one-time and deny-and-don't-ask buttons are hidden, leaving at most
        // three choices.
        allowAlwaysButton.setVisibility(View.GONE);

        Button allowForegroundButton = (Button) dialogView
                .findViewById(R.id.permission_allow_foreground_only_button);
        allowForegroundButton.setText(
                mContext.getString(R.string.grant_dialog_button_allow_foreground));

        Button oneTimeButton = (Button) dialogView
                .findViewById(R.id.permission_one_time_button);
        oneTimeButton.setVisibility(View.GONE);

        Button denyButton = (Button) dialogView
                .findViewById(R.id.permission_deny_button);

        Button denyAndDontAsk = (Button) dialogView
                .findViewById(R.id.permission_deny_and_dont_ask_again_button);
        denyAndDontAsk.setVisibility(View.GONE);

        CharSequence grantBy = item.mGroup.getDescription();
        SpannableString grantBySpannable = new SpannableString(mContext.getString(
                R.string.permission_description_template, grantBy));
        permTextView.setText(grantBySpannable);

        CharSequence detail = item.mGroup.getRequestPermissionsDescription();
        CharSequence appName = mAppPermissions.getAppLabel();
        CharSequence permGroup = item.mGroup.getLabel();
        // The request template gets the app label, the group label and, when the group has a
        // request description, that description after the detail prefix; otherwise it gets an
        // empty string.
        SpannableString detailSpannable = new SpannableString(mContext.getString(
                R.string.application_permission_group_request_template,
                appName.toString(),
                permGroup,
                TextUtils.isEmpty(detail) ? ""
                : mContext.getString(R.string.permission_description_detail_prefix) + detail));
        // Colors the first occurrence of the app label. If the formatted text holds a 5-character
        // label at index 12, the span covers 12 to 17.
        int spanStart = detailSpannable.toString().indexOf(appName.toString(), 0);
        int spanEnd = spanStart + appName.length();
        int color = mContext.getColor(R.color.grant_permissions_app_color);
        detailSpannable.setSpan(new ForegroundColorSpan(color), spanStart, spanEnd, 0);
        detailTextView.setText(detailSpannable);

        builder.setView(dialogView);
        // dialog is assigned only once, so it is effectively final and the button listeners below
        // can capture it to dismiss it.
        dialog = builder.create();

        if(allowOneButton.getVisibility() != View.GONE){
            allowOneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The third argument is true here, the slot persistentPermissions fills from
                    // isBgOn; that is all that separates this from the foreground-only button.
                    mLegacyPermissionOp.processPermissionItemChange(item, true, true, false);
                    // Relabels the first location group item's row at once. mSyncUIFlag then makes
                    // later getView calls, through changeLocationListTextStyle, show the same
                    // text.
                    for(PermissionItem permissionItem : mLegacyPermissionOp.mItemList){
                        if (permissionItem.mGroupName.equals(Manifest.permission_group.LOCATION)
                            && permissionItem.mType == PermissionItemType.PERMISSION_GROUP){
                            ViewHolderGroup holderGroup = (ViewHolderGroup) permissionItem.mTag;
                            if (holderGroup != null) {
                                String allowAlwaysText =
                                    mContext.getString(R.string.grant_dialog_button_allow_always);
                                holderGroup.mGroupName.setText(item.mGroup.getLabel() +
                                    " (" + allowAlwaysText + ")");
                                mSyncUIFlag = 1;
                            }
                            break;
                        }
                    }
                }
            });
        }

        allowForegroundButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Foreground only: the third argument is false.
                mLegacyPermissionOp.processPermissionItemChange(item, true, false, false);
                for(PermissionItem permissionItem : mLegacyPermissionOp.mItemList){
                    if (permissionItem.mGroupName.equals(Manifest.permission_group.LOCATION)
                        && permissionItem.mType == PermissionItemType.PERMISSION_GROUP){
                        ViewHolderGroup holderGroup = (ViewHolderGroup) permissionItem.mTag;
                        if (holderGroup != null) {
                            String allowForegroundText =
                                mContext.getString(R.string.grant_dialog_button_allow_foreground);
                            holderGroup.mGroupName.setText(item.mGroup.getLabel() +
                                " (" + allowForegroundText + ")");
                        }
                        // 2 selects the foreground label in changeLocationListTextStyle.
                        mSyncUIFlag = 2;
                        break;
                    }
                }
            }
        });

        denyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A denial passes true as the fourth argument.
                mLegacyPermissionOp.processPermissionItemChange(item, false, false, true);
                for(PermissionItem permissionItem : mLegacyPermissionOp.mItemList){
                    if (permissionItem.mGroupName.equals(Manifest.permission_group.LOCATION)
                        && permissionItem.mType == PermissionItemType.PERMISSION_GROUP){
                        ViewHolderGroup holderGroup = (ViewHolderGroup) permissionItem.mTag;
                        if (holderGroup != null) {
                            holderGroup.mGroupName.setText(item.mGroup.getLabel());
                        }
                        // 3 makes changeLocationListTextStyle show the bare label.
                        mSyncUIFlag = 3;
                        break;
                    }
                }
            }
        });

        // Transparent background, bottom gravity and wrap-content size. The dialog cannot be
        // cancelled by back or by an outside touch, so one of the buttons must close it. It uses
        // the system dialog window type.
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics dm = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        dialog.show();
        return;
    }

    /**
     * Confirms turning storage on: Allow switches every storage group item on and Cancel switches
     * every one off. The dialog cannot be cancelled, so one of these two buttons always runs.
     */
    private void createDialog() {
        Dialog dialog;
        View dialogView = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        dialogView = layoutInflater.inflate(R.layout.alert_dialog, null);
        dialogView.setMinimumHeight(mContext.getResources().getDisplayMetrics().heightPixels);
        Button cancelButton = (Button)dialogView.findViewById(R.id.btn_cancel);
        Button allowButton = (Button)dialogView.findViewById(R.id.btn_allow);

        builder.setView(dialogView);
        dialog = builder.create();

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel turns off every storage item, including the one whose switch opened the
                // dialog.
                dialog.dismiss();
                combineClearSwitchState();
            }
        });

        allowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allow turns every storage group item on, then closes the dialog.
                combineGrantStorage();
                dialog.dismiss();
            }
        });

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics dm = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        dialog.show();
        return;
    }

    /**
     * Walks the whole list, so all storage groups are switched off together, not only the one that
     * was toggled.
     */
    private void combineClearSwitchState() {
        for(PermissionItem permissionItem : mLegacyPermissionOp.mItemList){
            if (Utils.isStoragePermissionGroups(permissionItem.mGroup.getName())){
                mLegacyPermissionOp.processPermissionItemChange(permissionItem, false, false, false);
            }
        }
    }

    /**
     * Counterpart of combineClearSwitchState: switches every storage group item on.
     */
    private void combineGrantStorage(){
        for(PermissionItem permissionItem : mLegacyPermissionOp.mItemList){
            if (Utils.isStoragePermissionGroups(permissionItem.mGroup.getName())){
                mLegacyPermissionOp.processPermissionItemChange(permissionItem, true, false, false);
            }
        }
    }

    /**
     * Same dialog as forPresetLocationPermission, but for sensors. Allow appears only when the
     * constructor found a background sensors group, and the choices neither relabel rows nor touch
     * mSyncUIFlag.
     */
    private void forPresetSensorPermission(final PermissionItem item) {
        View dialogView = null;
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        dialogView = inflater.inflate(R.layout.grant_permissions, null);
        dialogView.setMinimumHeight(mContext.getResources().getDisplayMetrics().heightPixels);

        TextView permTextView = (TextView) dialogView
                .findViewById(R.id.permission_message);
        TextView detailTextView = (TextView) dialogView
                .findViewById(R.id.detail_message);
        ImageView iconImageView = (ImageView) dialogView
                .findViewById(R.id.permission_icon);
        Icon icon = null;
        try {
            icon = Icon.createWithResource(item.mGroup.getIconPkg(),
                    item.mGroup.getIconResId());
        } catch (Resources.NotFoundException e) {
            Utils.Log.e(LOG_TAG,
                    "Cannot load icon for group" + item.mGroup.getName(), e);
        }
        iconImageView.setImageDrawable(icon.loadDrawable(mContext));

        Button allowOneButton = (Button) dialogView
                .findViewById(R.id.permission_allow_button);
        if (!mIsSensorBgPerm) {
            allowOneButton.setVisibility(View.GONE);
        } else {
            allowOneButton.setText(mContext.getString(R.string.grant_dialog_button_allow));
        }

        Button allowAlwaysButton = (Button) dialogView
                .findViewById(R.id.permission_allow_always_button);
        allowAlwaysButton.setVisibility(View.GONE);

        Button allowForegroundButton = (Button) dialogView
                .findViewById(R.id.permission_allow_foreground_only_button);
        allowForegroundButton.setText(
                mContext.getString(R.string.grant_dialog_button_allow_foreground));

        Button oneTimeButton = (Button) dialogView
                .findViewById(R.id.permission_one_time_button);
        oneTimeButton.setVisibility(View.GONE);

        Button denyButton = (Button) dialogView
                .findViewById(R.id.permission_deny_button);

        Button denyAndDontAsk = (Button) dialogView
                .findViewById(R.id.permission_deny_and_dont_ask_again_button);
        denyAndDontAsk.setVisibility(View.GONE);

        CharSequence grantBy = item.mGroup.getDescription();
        SpannableString grantBySpannable = new SpannableString(mContext.getString(
                R.string.permission_description_template, grantBy));
        permTextView.setText(grantBySpannable);

        CharSequence detail = item.mGroup.getRequestPermissionsDescription();
        CharSequence appName = mAppPermissions.getAppLabel();
        CharSequence permGroup = item.mGroup.getLabel();
        SpannableString detailSpannable = new SpannableString(mContext.getString(
                R.string.application_permission_group_request_template,
                appName.toString(),
                permGroup,
                TextUtils.isEmpty(detail) ? ""
                : mContext.getString(R.string.permission_description_detail_prefix) + detail));
        int spanStart = detailSpannable.toString().indexOf(appName.toString(), 0);
        int spanEnd = spanStart + appName.length();
        int color = mContext.getColor(R.color.grant_permissions_app_color);
        detailSpannable.setSpan(new ForegroundColorSpan(color), spanStart, spanEnd, 0);
        detailTextView.setText(detailSpannable);

        builder.setView(dialogView);
        dialog = builder.create();

        if(allowOneButton.getVisibility() != View.GONE){
            allowOneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // As in the location dialog, the third argument true is what separates Allow
                    // from foreground only.
                    mLegacyPermissionOp.processPermissionItemChange(item, true, true, false);
                }
            });
        }

        allowForegroundButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mLegacyPermissionOp.processPermissionItemChange(item, true, false, false);
            }
        });

        denyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Unlike the location deny button, the fourth argument is false here.
                mLegacyPermissionOp.processPermissionItemChange(item, false, false, false);
            }
        });

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics dm = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        dialog.show();
        return;
    }

    /**
     * Views of a group row, cached as the row's tag and also stored in item.mTag so
     * mPermissionChangeHandler can reach the switch.
     */
    static class ViewHolderGroup {
        ImageView mGroupIcon;
        TextView mGroupName;
        Switch mGroupSwitch;
    }

    /**
     * Views of a sub-item row, which has a name and a switch but no icon.
     */
    static class ViewHolderSub {
        TextView mPermissionName;
        Switch mPermissionSwitch;
    }

}
