/*
 * Two static helpers for location provider packages. One is a check that Utils uses to keep such a
 * package's location group visible and unrevoked. The other is a one-button dialog telling the
 * user that this access cannot be changed.
 */
package com.velnenor.cta.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.WindowManager;

import com.velnenor.cta.R;
import com.velnenor.cta.SomcWallApp;

/**
 * Helpers for the location provider package, whose location access cannot be taken away.
 */
public class LocationUtils {

    /**
     * True for the location group of a package that provides location. Uses the application
     * context, so it is false before SomcWallApp.onCreate has set it.
     */
    public static boolean isLocationGroupAndProvider(String groupName, String packageName) {
        // The group name is compared first, so any other group returns without asking
        // LocationManager.
        if (!Manifest.permission_group.LOCATION.equals(groupName)) {
            return false;
        }
        Context context = SomcWallApp.getContext();
        if (context == null) {
            return false;
        }
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        // A null LocationManager gives false. Otherwise the answer is isProviderPackage for this
        // package alone.
        return locationManager != null && locationManager.isProviderPackage(packageName);
    }

    /**
     * Tells the user that the app's location access cannot be changed. The dialog has one OK
     * button, which calls listener when it is not null. From a context that is not an activity
     * the dialog is shown as a system dialog.
     */
    public static void showLocationDialog(Context context, CharSequence appLabel,
            DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(appLabel)
                .setMessage(context.getString(R.string.location_provider_dialog_message, appLabel))
                .setPositiveButton(android.R.string.ok, listener)
                .create();
        if (!(context instanceof Activity)) {
            // A context that is not an activity has no window token to attach to. The system
            // dialog window type lets the dialog show from such a context anyway.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        }
        dialog.show();
    }
}
