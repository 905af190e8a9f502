/*
 * Handles one broadcast action by disabling a fixed package for the current user through
 * PackageManager. It acts only when the variant check passes and a context is present.
 */
package com.velnenor.cta.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velnenor.cta.util.Utils;

public class GameEnhancerAppReceiver extends BroadcastReceiver {

    private static final String TAG = "GameEnhancerAppReceiver";
    private static final String ACTION_CHANGE_GE_COMPONENT_ENABLED_STATE_TO_DISABLED_USER = "com.velnenor.gameenhancer.CHANGE_GE_COMPONENT_ENABLED_STATE_TO_DISABLED_USER";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Checked before anything else, so on other variants the receiver logs and returns
        // whatever the action is.
        if (!Utils.isVariantNameAsChina()) {
            Utils.Log.e(TAG, "Only Support for China");
            return;
        }

        if (context == null) {
            Utils.Log.e(TAG, "context is null");
            return;
        }

        // Any other action, or a null action, makes equals return false and nothing happens.
        if (ACTION_CHANGE_GE_COMPONENT_ENABLED_STATE_TO_DISABLED_USER.equals(intent.getAction())) {
            // Marks the package as disabled by the user rather than by default, passing the
            // SYNCHRONOUS flag with the request.
            context.getPackageManager().setApplicationEnabledSetting("com.velnenor.gameenhancer",
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                    PackageManager.SYNCHRONOUS);
        }
    }
}
