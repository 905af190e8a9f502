/*
 * Runs when a pinned shortcut built by SpecialAppsConfigActivity is tapped, and never shows a
 * screen of its own. It reads the package, class and label extras from the shortcut intent. If
 * checkAppEnabled reports the package as on, it starts the target activity. Otherwise it opens
 * SpecialAppsConfigActivity marked as coming from the home screen, where the user gets a toast and
 * a way to re-enable the app.
 */
package com.velnenor.cta;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;

import com.velnenor.cta.util.Utils;

public class SpecialTransparentActivity extends Activity {
    /**
     * Use for log.
     */
    private static final String TAG = SpecialTransparentActivity.class.getSimpleName();

    /**
     * Called when the activity is starting. This is where most initialization should go.
     *
     * @param savedInstanceState
     *            savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            String packageName = intent.getStringExtra(SpecialAppsConfigActivity.DATA_PACKAGE_NAME);
            String className = intent.getStringExtra(SpecialAppsConfigActivity.DATA_COMPONENT_CLASS);
            String specialName = intent.getStringExtra(SpecialAppsConfigActivity.DATA_APP_LABEL);

            Utils.Log.d(TAG, "Open app activity:" + packageName + ", className:" + className);

            // Both the package and the class are needed to build the component, so if either is
            // missing the activity closes without launching anything.
            if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(className)) {
                Utils.Log.e(TAG, "Could not launch relative app!");
                finish();
                return;
            }

            if (SpecialAppsConfigActivity.checkAppEnabled(this, packageName)) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_MAIN);
                i.setComponent(new ComponentName(packageName, className));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Source bounds are set on the launch intent, and the gameenhancer package also
                // gets a launch_way extra naming the shortcut as the origin.
                i.setSourceBounds(new Rect(0, 0, 100, 100));
                if ("com.velnenor.gameenhancer".equals(packageName)) {
                    i.putExtra("launch_way", "from_shortcut");
                }
                startActivity(i);
                Utils.Log.d(TAG, "startActivity " + packageName);
            } else {
                Intent i = new Intent(this, SpecialAppsConfigActivity.class);
                i.putExtra(SpecialAppsConfigActivity.DATA_PACKAGE_NAME, packageName);
                i.putExtra(SpecialAppsConfigActivity.DATA_APP_LABEL, specialName);
                i.putExtra(SpecialAppsConfigActivity.DATA_FROM_HOME_SCREEN, true);
                startActivity(i);
                Utils.Log.d(TAG, "startActivity Settings");
            }
        }
        // Reached on every path, including a null intent, so this activity always closes after
        // handing off.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
