package com.velnenor.cta.nfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.os.Process;

import com.velnenor.cta.FreshProcess;
import com.velnenor.device.Device;
import com.velnenor.securityguard.HookService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetfilterRulesTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void initialRulesAreStoredSentAndReadBack() {
        HookService hook = Device.setUp(mContext);
        Device.install(mContext, "com.example.browser", "Browser", 10101, 34, false, true,
                Manifest.permission.INTERNET);
        Device.install(mContext, "com.example.notes", "Notes", 10102, 34, false, true,
                Manifest.permission.CAMERA);
        Device.install(mContext, "com.example.systemweb", "System web", 1500, 34, true, false,
                Manifest.permission.INTERNET);

        assertTrue(NetfilterRules.applyInitialRules(mContext));
        assertTrue(hook.wasHandled());
        assertEquals("1:1:3", hook.getRule(10101));
        assertEquals("1:1:1", hook.getRule(Process.PHONE_UID));
        assertNull(hook.getRule(10102));
        assertNull(hook.getRule(1500));
        NetfilterRule stored = NetfilterRules.fromProvider(mContext).getRule(10101);
        assertEquals(new NetfilterRule(10101, "com.example.browser",
                NetfilterRule.Decision.Accept, NetfilterRule.Decision.Accept), stored);

        // The next run takes the stored rules as they were written.
        HookService next = Device.setUp(mContext);
        assertTrue(NetfilterRules.applyInitialRules(mContext));
        assertEquals("1:1:3", next.getRule(10101));
        assertEquals(2, next.getRules().size());
    }
}
