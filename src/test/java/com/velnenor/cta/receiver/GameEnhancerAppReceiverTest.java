/*
 * Checks that the disable action broadcast leaves the installed game enhancer package in the
 * user-disabled enabled state once the main looper has delivered it.
 */
package com.velnenor.cta.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.velnenor.cta.FreshProcess;
import com.velnenor.device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameEnhancerAppReceiverTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Application mContext = RuntimeEnvironment.getApplication();

    @Test
    public void actionDisablesGameEnhancer() {
        Device.setUp(mContext);
        Device.install(mContext, "com.velnenor.gameenhancer", "Game enhancer", 10170, 34, true, true);
        mContext.sendBroadcast(new Intent(
                "com.velnenor.gameenhancer.CHANGE_GE_COMPONENT_ENABLED_STATE_TO_DISABLED_USER"));
        // Broadcasts are queued on the main looper; without idling, the receiver would not yet
        // have run when the assertion reads the setting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                mContext.getPackageManager().getApplicationEnabledSetting(
                        "com.velnenor.gameenhancer"));
    }
}
