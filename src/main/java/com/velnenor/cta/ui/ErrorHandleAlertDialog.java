/*
 * Wraps a single AlertDialog reference. createDialog builds, shows and stores the alert; isShowing
 * reads it; destroyDialog dismisses it and clears the reference, so later isShowing calls return
 * false. Button presses are forwarded to the optional IConfirm, and the caller's position is
 * passed through unchanged to positive.
 */
package com.velnenor.cta.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import com.velnenor.cta.R;
import com.velnenor.cta.util.Utils;

/**
 * Alert that tells the user an app is disabled. One instance is kept per screen; createDialog
 * builds and shows a new alert, destroyDialog dismisses it.
 */
public class ErrorHandleAlertDialog {
    private static final String TAG = ErrorHandleAlertDialog.class.getSimpleName();

    /** Opened from the special apps list (SpecialAppsActivity). */
    public static final int SPECIAL_AC = 0;

    /** Opened from an app's settings screen (SpecialAppsConfigActivity). */
    public static final int SETTINGS_AC = 1;

    /**
     * Receives the button choice of the alert.
     */
    public interface IConfirm {
        /** Cancel was pressed. */
        void negative();

        /** OK was pressed; pos is the position given to createDialog. */
        void positive(int pos);
    }

    /**
     * Null before the first createDialog and after destroyDialog; otherwise holds the alert most
     * recently created.
     */
    private AlertDialog mDialog;

    public static ErrorHandleAlertDialog newInstance() {
        return new ErrorHandleAlertDialog();
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    /**
     * Builds and shows the alert for the app with the given icon and label.
     *
     * @param type SPECIAL_AC or SETTINGS_AC, the screen that opens it
     * @param confirm receives the button choice; when null, both buttons only dismiss the alert
     * @param pos passed back to confirm.positive
     */
    public void createDialog(Activity activity, Drawable icon, String label, int type,
            final IConfirm confirm, final int pos) {
        Utils.Log.d(TAG, "createDialog type=" + type + ", label=" + label + ", pos=" + pos);
        mDialog = new AlertDialog.Builder(activity)
                .setIcon(icon)
                .setTitle(label)
                .setMessage(activity.getString(R.string.app_disabled_dialog_message, label))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An AlertDialog closes itself after a button press, so these handlers
                        // only forward the choice.
                        if (confirm != null) {
                            confirm.positive(pos);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (confirm != null) {
                            confirm.negative();
                        }
                    }
                })
                .create();
        mDialog.show();
    }

    /**
     * Dismisses the alert if it is showing. Called from the owner's onDestroy.
     */
    public void destroyDialog() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // Cleared even when the alert had already been dismissed, so isShowing stays false
            // until the next createDialog.
            mDialog = null;
        }
    }
}
