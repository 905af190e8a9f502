/*
 * Shows and removes one blocking spinner dialog through two static methods that share the sDialog
 * field: show replaces the field and cancel clears it. Both create or touch a Dialog, so they
 * belong on the UI thread.
 */
package com.velnenor.cta.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

import com.velnenor.cta.R;

/**
 * A modal, indeterminate spinner shown while a list reloads. Only one is shown at a time and it
 * is held in a static field, so it can be cancelled from a loader callback.
 */
public class CTAProgressDialog {
    private static Dialog sDialog;

    /**
     * Shows the spinner over the activity. A spinner still shown from an earlier call is
     * dismissed first, since it could not be dismissed any more once the field is replaced.
     */
    public static void showProgressBar(Activity activity) {
        cancelProgressBar();
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.cta_progress_dialog);
        // Neither the back key nor a touch outside closes the dialog, so cancelProgressBar is the
        // only way it goes away.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        sDialog = dialog;
    }

    /**
     * Dismisses the spinner. Does nothing when none is shown.
     */
    public static void cancelProgressBar() {
        if (sDialog != null) {
            if (sDialog.isShowing()) {
                sDialog.dismiss();
            }
            // The field is cleared even when the dialog is already hidden, so a second call does
            // nothing.
            sDialog = null;
        }
    }
}
