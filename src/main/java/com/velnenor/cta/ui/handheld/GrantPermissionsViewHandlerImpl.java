/*
 * Drives the permission prompt view. Callers push a group's data through updateUi, which stores it
 * in fields and draws it into the views once createView has built them. The stored fields double
 * as saved state: saveInstanceState writes them to a Bundle, and loadInstanceState feeds them back
 * through updateUi. Button clicks, back presses and the location accuracy radio group all lead to
 * reportResult. It sends one result code per group to the ResultListener, plus the chosen location
 * permissions when an accuracy choice is shown.
 */
package com.velnenor.cta.ui.handheld;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velnenor.cta.R;
import com.velnenor.cta.ui.GrantPermissionsViewHandler;
import com.velnenor.cta.util.Utils;

/**
 * The permission prompt: one group at a time, with its icon, an "n of N" count, the message, the
 * detail, a button per non-null label and, for location, the precise/approximate choice.
 *
 * The label array is indexed like the callers' LABEL_ constants: 0 allow, 1 allow always,
 * 2 allow in foreground, 3 deny, 4 deny and don't ask again, 5 one time, 6 precise (fine) and
 * 7 approximate (coarse). Slots 0-5 are buttons; 6 and 7 are the accuracy radio buttons.
 */
public class GrantPermissionsViewHandlerImpl implements GrantPermissionsViewHandler,
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private static final String TAG = "GrantPermissionsViewHandlerImpl";

    /**
     * BUTTON_IDS and BUTTON_RESULTS follow these slot numbers by position, so a new button needs
     * an entry at the same index in both arrays and a matching label slot.
     */
    private static final int LABEL_ALLOW_BUTTON = 0;
    private static final int LABEL_ALLOW_ALWAYS_BUTTON = 1;
    private static final int LABEL_ALLOW_FOREGROUND_BUTTON = 2;
    private static final int LABEL_DENY_BUTTON = 3;
    private static final int LABEL_DENY_AND_DONT_ASK_AGAIN_BUTTON = 4;
    private static final int LABEL_ONE_TIME_BUTTON = 5;
    private static final int LABEL_FINE_RATIO_BUTTON = 6;
    private static final int LABEL_COARSE_RATIO_BUTTON = 7;

    /** Button view ids, indexed by label slot (0-5). */
    private static final int[] BUTTON_IDS = {
            R.id.permission_allow_button,
            R.id.permission_allow_always_button,
            R.id.permission_allow_foreground_only_button,
            R.id.permission_deny_button,
            R.id.permission_deny_and_dont_ask_again_button,
            R.id.permission_one_time_button,
    };

    /** Result reported by each button, indexed by label slot (0-5). */
    private static final int[] BUTTON_RESULTS = {
            GRANTED_ALWAYS,
            GRANTED_ALWAYS,
            GRANTED_FOREGROUND_ONLY,
            DENIED,
            DENIED_DO_NOT_ASK_AGAIN,
            GRANTED_ONE_TIME,
    };

    /**
     * Keys carry the TAG prefix so they do not clash with other entries the host puts into the
     * same Bundle.
     */
    private static final String ARG_GROUP_NAME = TAG + ".ARG_GROUP_NAME";
    private static final String ARG_GROUP_COUNT = TAG + ".ARG_GROUP_COUNT";
    private static final String ARG_GROUP_INDEX = TAG + ".ARG_GROUP_INDEX";
    private static final String ARG_GROUP_ICON = TAG + ".ARG_GROUP_ICON";
    private static final String ARG_GROUP_MESSAGE = TAG + ".ARG_GROUP_MESSAGE";
    private static final String ARG_GROUP_DETAIL_MESSAGE = TAG + ".ARG_GROUP_DETAIL_MESSAGE";
    private static final String ARG_GROUP_BUTTON_LABELS = TAG + ".ARG_GROUP_BUTTON_LABELS";
    private static final String ARG_GROUP_PRECISE = TAG + ".ARG_GROUP_PRECISE";

    private final Activity mActivity;
    private final String mAppPackageName;
    /**
     * True when the view is shown inside a DialogFragment's dialog, which sizes and places its own
     * window. The view is then the dialog container alone, without the ManualLayoutFrame that
     * fills the activity's window.
     */
    private final boolean mIsDialogFragment;

    /**
     * May stay null; results are then only logged.
     */
    private ResultListener mResultListener;

    // The group shown.
    private String mGroupName;
    private int mGroupCount;
    /**
     * Zero-based; the counter text shows it plus one.
     */
    private int mGroupIndex;
    private Icon mGroupIcon;
    private CharSequence mGroupMessage;
    private CharSequence mDetailMessage;
    /**
     * Must hold at least eight entries, since slots 6 and 7 are read directly; a null entry hides
     * that control.
     */
    private CharSequence[] mButtonLabels;
    /** Precise (fine) is chosen rather than approximate (coarse). */
    private boolean mPreciseChecked;

    // Views.
    private View mRootView;
    private ImageView mIconView;
    private TextView mCurrentGroupView;
    private TextView mMessageView;
    private TextView mDetailMessageView;
    /**
     * Filled by createView in BUTTON_IDS order, so mButtons[i] is the button for label slot i.
     */
    private final Button[] mButtons = new Button[BUTTON_IDS.length];
    private LinearLayout mLocationAccuracy;
    private RadioGroup mLocationAccuracyRadioGroup;
    private RadioButton mFineRadioButton;
    private RadioButton mCoarseRadioButton;

    /**
     * @param userHandle the user of the requesting app; the texts come from the caller, so it is
     *         not needed here
     * @param isDialogFragment true when hosted in a DialogFragment, false in an activity
     */
    public GrantPermissionsViewHandlerImpl(Activity activity, String appPackageName,
            UserHandle userHandle, boolean isDialogFragment) {
        // Only the activity, the package and the hosting mode are kept; the UserHandle is not
        // stored.
        mActivity = activity;
        mAppPackageName = appPackageName;
        mIsDialogFragment = isDialogFragment;
    }

    @Override
    public GrantPermissionsViewHandlerImpl setResultListener(ResultListener listener) {
        mResultListener = listener;
        return this;
    }

    @Override
    public void saveInstanceState(Bundle arguments) {
        // Writes the last group passed to updateUi, plus mPreciseChecked as updated by the radio
        // group, so a user's accuracy change survives recreation.
        arguments.putString(ARG_GROUP_NAME, mGroupName);
        arguments.putInt(ARG_GROUP_COUNT, mGroupCount);
        arguments.putInt(ARG_GROUP_INDEX, mGroupIndex);
        arguments.putParcelable(ARG_GROUP_ICON, mGroupIcon);
        arguments.putCharSequence(ARG_GROUP_MESSAGE, mGroupMessage);
        arguments.putCharSequence(ARG_GROUP_DETAIL_MESSAGE, mDetailMessage);
        arguments.putCharSequenceArray(ARG_GROUP_BUTTON_LABELS, mButtonLabels);
        arguments.putBoolean(ARG_GROUP_PRECISE, mPreciseChecked);
    }

    @Override
    public void loadInstanceState(Bundle savedInstanceState) {
        String groupName = savedInstanceState.getString(ARG_GROUP_NAME);
        // Nothing was shown before the state was saved.
        if (groupName == null) {
            return;
        }
        // Goes through updateUi so the fields are restored. If createView already ran, the views
        // are redrawn at once; otherwise createView draws them later.
        updateUi(groupName,
                savedInstanceState.getInt(ARG_GROUP_COUNT),
                savedInstanceState.getInt(ARG_GROUP_INDEX),
                savedInstanceState.getParcelable(ARG_GROUP_ICON),
                savedInstanceState.getCharSequence(ARG_GROUP_MESSAGE),
                savedInstanceState.getCharSequence(ARG_GROUP_DETAIL_MESSAGE),
                savedInstanceState.getCharSequenceArray(ARG_GROUP_BUTTON_LABELS),
                savedInstanceState.getBoolean(ARG_GROUP_PRECISE));
    }

    /**
     * @param preciseSelectedByDefault for location, whether precise is checked rather than
     *         approximate
     */
    @Override
    public void updateUi(String groupName, int groupCount, int groupIndex, Icon icon,
            CharSequence message, CharSequence detailMessage, CharSequence[] buttonLabels,
            boolean preciseSelectedByDefault) {
        // Example: index 0 of 3 groups logs as 1/3.
        Utils.Log.d(TAG, "updateUi " + groupName + " " + (groupIndex + 1) + "/" + groupCount
                + " for " + mAppPackageName);
        mGroupName = groupName;
        mGroupCount = groupCount;
        mGroupIndex = groupIndex;
        mGroupIcon = icon;
        mGroupMessage = message;
        mDetailMessage = detailMessage;
        mButtonLabels = buttonLabels;
        // Each call resets the accuracy choice to the caller's default, dropping any selection
        // made on the previous group.
        mPreciseChecked = preciseSelectedByDefault;
        // Before createView the group is only kept; createView shows it.
        if (mRootView != null) {
            updateAll();
        }
    }

    @Override
    public View createView() {
        // Inflated without a parent, so the frame is not attached until the host adds the returned
        // view.
        ViewGroup frame = (ViewGroup) mActivity.getLayoutInflater()
                .inflate(R.layout.grant_permissions, null);
        View container = frame.findViewById(R.id.dialog_container);

        mIconView = container.findViewById(R.id.permission_icon);
        mCurrentGroupView = container.findViewById(R.id.current_page_text);
        mMessageView = container.findViewById(R.id.permission_message);
        mDetailMessageView = container.findViewById(R.id.detail_message);
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            mButtons[i] = container.findViewById(BUTTON_IDS[i]);
            // All buttons share this handler; onClick tells them apart by comparing the view
            // against mButtons.
            mButtons[i].setOnClickListener(this);
        }
        mLocationAccuracy = container.findViewById(R.id.permission_location_accuracy);
        mLocationAccuracyRadioGroup = container.findViewById(
                R.id.permission_location_accuracy_radio_group);
        mFineRadioButton = container.findViewById(R.id.permission_location_accuracy_radio_fine);
        mCoarseRadioButton = container.findViewById(
                R.id.permission_location_accuracy_radio_coarse);
        // The listener is set before updateAll calls check(), so a programmatic check that changes
        // the selection also reaches onCheckedChanged and keeps mPreciseChecked in step.
        mLocationAccuracyRadioGroup.setOnCheckedChangeListener(this);

        if (mIsDialogFragment) {
            // The container is detached so the dialog can take it as its own content; the frame is
            // then dropped.
            frame.removeView(container);
            mRootView = container;
        } else {
            mRootView = frame;
        }
        // Draws a group that arrived through updateUi or loadInstanceState before the views
        // existed.
        if (mGroupName != null) {
            updateAll();
        }
        return mRootView;
    }

    /**
     * The activity's window spans the screen; its ManualLayoutFrame places the dialog container
     * in it.
     */
    @Override
    public void updateWindowAttributes(WindowManager.LayoutParams outLayoutParams) {
        outLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        outLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

    private void updateAll() {
        mIconView.setImageIcon(mGroupIcon);

        // With one group the counter is hidden. With three groups at index 1, the template is
        // filled with 2 and 3.
        if (mGroupCount > 1) {
            mCurrentGroupView.setText(mActivity.getString(R.string.current_permission_template,
                    mGroupIndex + 1, mGroupCount));
            mCurrentGroupView.setVisibility(View.VISIBLE);
        } else {
            mCurrentGroupView.setVisibility(View.GONE);
        }

        mMessageView.setText(mGroupMessage);

        if (TextUtils.isEmpty(mDetailMessage)) {
            mDetailMessageView.setVisibility(View.GONE);
        } else {
            mDetailMessageView.setText(mDetailMessage);
            mDetailMessageView.setVisibility(View.VISIBLE);
        }

        // mButtons has six entries, so only slots 0-5 are drawn here; slots 6 and 7 are handled by
        // updateLocationAccuracy.
        for (int i = 0; i < mButtons.length; i++) {
            CharSequence label = mButtonLabels[i];
            if (i == LABEL_DENY_BUTTON && label == null && isPreciseUpgrade()) {
                // The caller hides deny when approximate location is already granted; the way out
                // of the upgrade is then to keep approximate (CONTINUE_USE_COARSE).
                label = mActivity.getString(R.string.grant_dialog_button_deny);
            }
            if (label != null) {
                mButtons[i].setText(label);
                mButtons[i].setVisibility(View.VISIBLE);
            } else {
                mButtons[i].setVisibility(View.GONE);
            }
        }

        updateLocationAccuracy();
    }

    /**
     * The accuracy section shows a radio button for each of the precise and approximate labels
     * that is not null, and is hidden when both are null.
     */
    private void updateLocationAccuracy() {
        CharSequence fineLabel = mButtonLabels[LABEL_FINE_RATIO_BUTTON];
        CharSequence coarseLabel = mButtonLabels[LABEL_COARSE_RATIO_BUTTON];
        // Labels in slots 6 and 7 are ignored for any group other than location.
        if (!hasLocationAccuracy()) {
            mLocationAccuracy.setVisibility(View.GONE);
            return;
        }
        mFineRadioButton.setVisibility(fineLabel != null ? View.VISIBLE : View.GONE);
        if (fineLabel != null) {
            mFineRadioButton.setText(fineLabel);
        }
        mCoarseRadioButton.setVisibility(coarseLabel != null ? View.VISIBLE : View.GONE);
        if (coarseLabel != null) {
            mCoarseRadioButton.setText(coarseLabel);
        }
        // A single choice is the one checked, whatever the default.
        boolean precise = coarseLabel == null || (fineLabel != null && mPreciseChecked);
        // Examples: with both labels given and mPreciseChecked false, coarse is checked. With only
        // the fine label, fine is checked. With only the coarse label, coarse is checked.
        mLocationAccuracyRadioGroup.check(precise
                ? R.id.permission_location_accuracy_radio_fine
                : R.id.permission_location_accuracy_radio_coarse);
        mLocationAccuracy.setVisibility(View.VISIBLE);
    }

    private boolean hasLocationAccuracy() {
        return Manifest.permission_group.LOCATION.equals(mGroupName)
                && (mButtonLabels[LABEL_FINE_RATIO_BUTTON] != null
                || mButtonLabels[LABEL_COARSE_RATIO_BUTTON] != null);
    }

    /**
     * Only the precise label is given for location: approximate is granted (or not asked) and the
     * prompt asks to upgrade to precise.
     */
    private boolean isPreciseUpgrade() {
        return Manifest.permission_group.LOCATION.equals(mGroupName)
                && mButtonLabels[LABEL_FINE_RATIO_BUTTON] != null
                && mButtonLabels[LABEL_COARSE_RATIO_BUTTON] == null;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than the fine button, including -1 when the group's check is cleared,
        // counts as approximate.
        mPreciseChecked = checkedId == R.id.permission_location_accuracy_radio_fine;
    }

    @Override
    public void onClick(View view) {
        // Views that are not in mButtons are ignored.
        for (int i = 0; i < mButtons.length; i++) {
            if (view == mButtons[i]) {
                int result = BUTTON_RESULTS[i];
                // In a precise upgrade, the deny slot shows the fallback label set in updateAll,
                // and pressing it keeps approximate instead of denying.
                if (i == LABEL_DENY_BUTTON && isPreciseUpgrade()) {
                    result = CONTINUE_USE_COARSE;
                }
                reportResult(result);
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Before any group is set, back does nothing; afterwards it counts as a plain deny.
        if (mGroupName != null) {
            reportResult(DENIED);
        }
    }

    /**
     * Reports the result for the group shown. For location with an accuracy choice, the chosen
     * permissions go with it: fine and coarse for precise, coarse only for approximate. Otherwise
     * null, meaning all of the group's requested permissions.
     */
    private void reportResult(int result) {
        String[] permissions = null;
        if (hasLocationAccuracy()) {
            // Example: in a precise upgrade, fine is checked, but pressing deny gives
            // CONTINUE_USE_COARSE, so only coarse is sent. Allow with fine checked sends fine and
            // coarse.
            boolean precise = result != CONTINUE_USE_COARSE && mPreciseChecked;
            permissions = precise
                    ? new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION }
                    : new String[] { Manifest.permission.ACCESS_COARSE_LOCATION };
        }
        Utils.Log.d(TAG, "result " + result + " for " + mGroupName);
        // Without a listener the result is only logged.
        if (mResultListener != null) {
            mResultListener.onPermissionGrantResult(mGroupName, result, permissions);
        }
    }
}
