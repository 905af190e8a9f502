/*
 * Starts AdapterService with the connect action and checks that the first service intent it
 * records carries the HCE service component and the HOST_APDU_SERVICE action, with exactly one
 * bound connection held.
 */
package com.velnenor.cta.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.velnenor.cta.FreshProcess;
import com.velnenor.device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdapterServiceTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Application mContext = RuntimeEnvironment.getApplication();

    @Test
    public void connectActionBindsWeChatHceService() {
        Device.setUp(mContext);
        Robolectric.buildService(AdapterService.class, new Intent("ACTION_CONNECT_WECHAT"))
                .create().startCommand(0, 1);
        Intent bound = shadowOf(mContext).getNextStartedService();
        assertEquals(new ComponentName("com.tencent.mm",
                "com.tencent.mm.plugin.appbrand.jsapi.nfc.hce.HCEService"), bound.getComponent());
        assertEquals("android.nfc.cardemulation.action.HOST_APDU_SERVICE", bound.getAction());
        assertEquals(1, shadowOf(mContext).getBoundServiceConnections().size());
    }
}
