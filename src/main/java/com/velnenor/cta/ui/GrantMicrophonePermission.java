/*
 * A dialog fragment at the bottom of the screen asks about the microphone permission group for one
 * app and passes some of the user's choices to an AskEveryTimeDialogGrantListener. newInstance
 * sets the group, label and package; if the fragment is recreated without them, onCreate rebuilds
 * them from its arguments and the package manager. onCreateDialog creates the
 * GrantPermissionsViewHandlerImpl view and the button labels, onStart sizes the window, and
 * onResume fills the view with the group's icon and texts. The handler then calls
 * onPermissionGrantResult, which turns the result code into granted and don't-ask-again flags for
 * the listener.
 */
package com.velnenor.cta.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velnenor.cta.R;
import com.velnenor.cta.model.AppPermissionGroup;
import com.velnenor.cta.model.AppPermissions;
import com.velnenor.cta.ui.handheld.GrantPermissionsViewHandlerImpl;
import com.velnenor.cta.util.Utils;

public class GrantMicrophonePermission extends DialogFragment implements
        GrantPermissionsViewHandler.ResultListener {
    public static final String TAG = GrantMicrophonePermission.class.getName();

    private static final String ARG_APP_LABEL = "appLabel";
    private static final String ARG_PACKAGE_NAME = "packageName";
    private static final String ARG_GROUP_NAME = "groupName";

    /**
     * The permission group being asked about. onCreateDialog, onResume and onPermissionGrantResult
     * all read it, so it has to be set before the dialog is built.
     */
    private AppPermissionGroup mGroup;
    private String mAppLabel;

    public static final int LABEL_ALLOW_BUTTON = 0;
    public static final int LABEL_ALLOW_ALWAYS_BUTTON = 1;
    public static final int LABEL_ALLOW_FOREGROUND_BUTTON = 2;
    public static final int LABEL_DENY_BUTTON = 3;
    public static final int LABEL_DENY_AND_DONT_ASK_AGAIN_BUTTON = 4;
    public static final int LABEL_ONE_TIME_BUTTON = 5;
    public static final int LABEL_FINE_RATIO_BUTTON = 6;
    public static final int LABEL_COARSE_RATIO_BUTTON = 7;
    public static final int NUM_BUTTONS = 8;
    private String mPackageName;
    /**
     * One label per LABEL_ slot, sized by NUM_BUTTONS and passed to the view handler in onResume;
     * slots left null get no label text.
     */
    private CharSequence[] mButtonLabels;

    private GrantPermissionsViewHandler mViewHandler;

    /**
     * Receives the mapped result; it is null until setListener is called and again after
     * removeListener.
     */
    private AskEveryTimeDialogGrantListener mGrantResultListener;

    /**
     * The values are held in fields and also in the arguments, from which onCreate reads them
     * again when the system recreates the fragment. onCreateDialog and onResume dereference
     * mGroup, so it must be non-null.
     */
    public static GrantMicrophonePermission newInstance(AppPermissionGroup group,
                                                        String appLabel, String packageName) {
        GrantMicrophonePermission instance = new GrantMicrophonePermission();
        instance.mAppLabel = appLabel;
        instance.mPackageName = packageName;
        instance.mGroup = group;
        Bundle args = new Bundle();
        args.putString(ARG_APP_LABEL, appLabel);
        args.putString(ARG_PACKAGE_NAME, packageName);
        args.putString(ARG_GROUP_NAME, group.getName());
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null mGroup means newInstance already set the fields; null means the fragment was
        // rebuilt, so the label, package and group are read back from the arguments.
        if (mGroup == null) {
            mAppLabel = getArguments().getString(ARG_APP_LABEL);
            mPackageName = getArguments().getString(ARG_PACKAGE_NAME);
            try {
                // The group is looked up by its saved name in an AppPermissions built from the
                // package's PackageInfo with GET_PERMISSIONS; if the package is not found, the
                // error is logged and mGroup stays null.
                mGroup = new AppPermissions(getContext(), getContext().getPackageManager()
                        .getPackageInfo(mPackageName, PackageManager.GET_PERMISSIONS), null, null)
                        .getPermissionGroup(getArguments().getString(ARG_GROUP_NAME));
            } catch (PackageManager.NameNotFoundException e) {
                Utils.Log.e(TAG, mPackageName + " not found", e);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // setResultListener returns the handler itself, so this chained call both registers this
        // fragment for results and gives the handler stored in mViewHandler.
        mViewHandler = new GrantPermissionsViewHandlerImpl(
                getActivity(), mPackageName, new
                UserHandle(getActivity().getUserId()), true)
                .setResultListener(this);
        View view = mViewHandler.createView();
        builder.setView(view);

        final AlertDialog dialog = builder.create();

        // With both flags off, neither the back key nor a tap outside the window dismisses the
        // dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        mButtonLabels = new CharSequence[NUM_BUTTONS];

        mButtonLabels[LABEL_ALLOW_BUTTON] = getString(R.string.grant_dialog_button_allow);
        mButtonLabels[LABEL_ALLOW_ALWAYS_BUTTON] = null;
        mButtonLabels[LABEL_ALLOW_FOREGROUND_BUTTON] = null;
        // The deny slot gets the ask-every-time label only when the group has a runtime
        // permission; otherwise it keeps the array's default null.
        if (mGroup.hasRuntimePermission()) {
            mButtonLabels[LABEL_DENY_BUTTON] = getString(R.string.app_permission_button_ask);
        }
        mButtonLabels[LABEL_DENY_AND_DONT_ASK_AGAIN_BUTTON] = getString(R.string.grant_dialog_button_deny);
        mButtonLabels[LABEL_ONE_TIME_BUTTON] = null;
        mButtonLabels[LABEL_FINE_RATIO_BUTTON] = null;
        mButtonLabels[LABEL_COARSE_RATIO_BUTTON] = null;

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        // A transparent window background leaves only the handler's view visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        WindowManager.LayoutParams params = window.getAttributes();
        // The window is anchored to the bottom of the screen and sized to the handler's view, not
        // to the display.
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    @Override
    public void onResume() {
        super.onResume();
        CharSequence permissionSummary = new SpannableString(getString(R.string
                .permission_description_template, mGroup.getDescription()));
        CharSequence detailedDescription = mGroup.getRequestPermissionsDescription();

        // The detail line joins the app label, the group label and, only when the group has a
        // request description, the detail prefix followed by that description; an empty
        // description leaves the third part empty.
        CharSequence detailedDescriptionStr = new SpannableString(getString(R.string
                .application_permission_group_request_template,
                mAppLabel, mGroup.getLabel(), TextUtils.isEmpty(detailedDescription)
                ? "" : getString(R.string.permission_description_detail_prefix)+
                detailedDescription));
        int appNameLength = mAppLabel.length();
        // Only the first occurrence of the app label is coloured, in the theme's
        // colorControlNormal; for example, if the formatted text has "Notes" starting at index 12,
        // the span covers indices 12 to 17.
        int start = detailedDescriptionStr.toString().indexOf(mAppLabel, 0);
        ((SpannableString) detailedDescriptionStr).setSpan(
                new ForegroundColorSpan(
                        Utils.getThemeColor(getContext(), android.R.attr.colorControlNormal)),
                start,
                start + appNameLength,
                0);
        Icon icon = null;
        try {
            icon = Icon.createWithResource(mGroup.getIconPkg(), mGroup.getIconResId());
        } catch (Resources.NotFoundException e) {
            Utils.Log.e(TAG, "Cannot load icon for group"
                    + mGroup.getName(), e);
        }

        // The view is filled as the only group of one (count 1, index 0), named as the microphone
        // group, with precise selection not chosen by default.
        mViewHandler.updateUi("android.permission-group.MICROPHONE",1, 0, icon, permissionSummary,
                detailedDescriptionStr, mButtonLabels, false);
    }

    /**
     * Only the field changes; the arguments keep the newInstance value, which onCreate reads back
     * after recreation.
     */
    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    @Override
    public void onPermissionGrantResult(String name,
                                        @GrantPermissionsViewHandler.Result int result,
                                        String[] permissions) {
        // With no listener the result is dropped here, before the group is passed to
        // revertOneTimePermission.
        if(mGrantResultListener == null) {
            return ;
        }
        // result is 0 --> always allow
        // 1 --> allow for foreground
        // 2 --> deny
        // 3 --> deny (and don't ask again)
        // 4 --> allow one time
        // 5 --> continue use with coarse location
        Utils.revertOneTimePermission(mGroup);
        // Only always-allow, deny and deny-and-don't-ask-again reach the listener, as (granted,
        // don't ask again) = (true, false), (false, false) and (false, true); the foreground,
        // one-time and coarse results stop after the revert.
        switch (result) {
            case GrantPermissionsViewHandler.GRANTED_ALWAYS:
                //allow
                mGrantResultListener.onPermissionGrantResult(mPackageName, true,false);
                break;
            case GrantPermissionsViewHandler.GRANTED_FOREGROUND_ONLY:
                // allow for foreground
                break;
            case GrantPermissionsViewHandler.DENIED:
                // deny
                mGrantResultListener.onPermissionGrantResult(mPackageName, false, false);
                break;
            case GrantPermissionsViewHandler.DENIED_DO_NOT_ASK_AGAIN:
                // deny (and don't ask again)
                mGrantResultListener.onPermissionGrantResult(mPackageName, false, true);
                break;
            case GrantPermissionsViewHandler.GRANTED_ONE_TIME:
                // allow one time
                break;
            case GrantPermissionsViewHandler.CONTINUE_USE_COARSE:
                // continue use with coarse location
                break;
        }
    }

    /**
     * The listener is not kept in the arguments, so a recreated fragment has none until this is
     * called again.
     */
    public void  setListener(AskEveryTimeDialogGrantListener grantListener) {
        this.mGrantResultListener = grantListener;
    }

    /**
     * As with setPackageName, only the field changes; onResume reads it to build the detail text
     * and find the span to colour.
     */
    public void setAppLabel(String label) {
        this.mAppLabel = label;
    }

    /**
     * After this call, onPermissionGrantResult returns at once for every result.
     */
    public void removeListener(){
        this.mGrantResultListener = null;
    }
}
