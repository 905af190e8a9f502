/*
 * A non-cancelable alert shows an app's icon and label with a message naming the SMS or the dialer
 * role, and reports the button pressed to a DefaultSmsDialGrantListener. newInstance sets what the
 * dialog shows. setListener and setSwitchIndex supply the listener, the previous state, the
 * package name and the index passed back on click. All of these values are held only in fields,
 * not in fragment arguments.
 */
package com.velnenor.cta.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.velnenor.cta.R;

public class UntouchableDialog extends DialogFragment {

    public static final String TAG = UntouchableDialog.class.getName();
    public static final String DEFAULT_SMS = "SMS";
    public static final String DEFAULT_DIAL = "Dial";
    private DefaultSmsDialGrantListener mListener;
    /**
     * The state before the change: OK reports its inverse, and Cancel reports it unchanged.
     */
    private boolean mOldState;
    private String mPackageName;
    /**
     * The index reported back to the listener; it stays 0 unless setSwitchIndex is called.
     */
    private int mSwitchIndex = 0;
    private String mType;
    private String mAppLabel;
    private Drawable mIcon;

    public static UntouchableDialog newInstance(Drawable icon,
                                                String appLabel, String type) {
        UntouchableDialog instance = new UntouchableDialog();
        instance.mIcon = icon;
        instance.mAppLabel = appLabel;
        instance.mType = type;
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message;
        String format = getResources().getString(R.string.default_app_notification_format_txt);
        // Any type other than DEFAULT_SMS, null included, selects the dialer wording. Both
        // branches fill the same format with the label and the type string.
        if (DEFAULT_SMS.equals(mType)) {
            String appType = getResources().getString(R.string.default_app_notification_type_SMS);
            message = String.format(format, mAppLabel, appType);
        } else {
            String appType = getResources().getString(R.string.default_app_notification_type_Dial);
            message = String.format(format, mAppLabel, appType);
        }
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setIcon(mIcon)
                .setTitle(mAppLabel)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, pressing the button only closes the dialog.
                        if (mListener != null) {
                            mListener.onPositiveButtonClick(
                                    mSwitchIndex, !mOldState, mPackageName);
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            // The argument order differs from the positive callback: the package
                            // name comes first and the switch index last.
                            mListener.onNegativeButtonClick(mPackageName, mOldState, mSwitchIndex);
                        }
                    }
                }).create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }


    /**
     * This must be called before the user presses a button for either callback to fire.
     */
    public void setListener(DefaultSmsDialGrantListener listener,
                            boolean oldState, String packageName) {
        this.mListener = listener;
        this.mOldState = oldState;
        this.mPackageName = packageName;
    }

    public void setSwitchIndex(int index) {
        mSwitchIndex = index;
    }
}
