/*
 * Checks that the rules sent to HookService follow the stored network and MMS columns. It covers
 * the initial pass, a change made on an app's permission screen, an app installed later, and the
 * next start. screenOf builds the same PermissionOperation the per-app screen uses, so changes go
 * through that path and not straight to the store.
 */
package com.velnenor.cta.nfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;

import com.velnenor.cta.FreshProcess;
import com.velnenor.cta.PermissionOperation;
import com.velnenor.cta.model.AppPermissions;
import com.velnenor.cta.receiver.WallAppReceiver;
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

    /** The rows of the app's per-app screen, built as that screen builds them. */
    private PermissionOperation screenOf(String pkg) throws Exception {
        return new PermissionOperation(mContext, new AppPermissions(mContext, mContext
                .getPackageManager().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS), null,
                null), false, null);
    }

    @Test
    public void startSendsWhatTheStoredSendMmsAndNetworkColumnsHold() throws Exception {
        HookService hook = Device.setUp(mContext);
        Device.install(mContext, "com.example.browser", "Browser", 10101, 34, false, true,
                Manifest.permission.INTERNET);
        Device.install(mContext, "com.example.notes", "Notes", 10102, 34, false, true,
                Manifest.permission.CAMERA);
        Device.install(mContext, "com.example.systemweb", "System web", 1500, 34, true, false,
                Manifest.permission.INTERNET);

        // The initial pass returns true and sends 1:1:1 for the browser and for Process.PHONE_UID,
        // although only the browser was installed here with INTERNET.
        assertTrue(NetfilterRules.applyInitialRules(mContext));
        assertTrue(hook.wasHandled());
        assertEquals("1:1:1", hook.getRule(10101));
        assertEquals("1:1:1", hook.getRule(Process.PHONE_UID));
        // Notes requests no INTERNET, and the uid 1500 app was installed with the other two flags
        // flipped; neither gets a rule.
        assertNull(hook.getRule(10102));
        assertNull(hook.getRule(1500));

        // "Use network" set to "Don't allow" for the app that the initial rules stored.
        screenOf("com.example.browser").setPermissionsStatus(20, 0);
        // finishNetfilterWork is called before each read so the rule sent after a change is in
        // place.
        FreshProcess.finishNetfilterWork();
        assertEquals("3:3:0", hook.getRule(10101));

        // An app installed later that may change mobile data and Wi-Fi; the user allows its MMS.
        Device.install(mContext, "com.example.hotspot", "Hotspot", 10103, 34, false, true,
                Manifest.permission.INTERNET, Manifest.permission.SEND_SMS,
                Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        // The receiver is driven by hand with the package-added broadcast and the new uid before
        // the app's screen is used.
        new WallAppReceiver().onReceive(mContext, new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.example.hotspot")).putExtra(Intent.EXTRA_UID, 10103));
        // Column 6 set to 1 leads to the rule 1:1:3 for uid 10103.
        screenOf("com.example.hotspot").setPermissionsStatus(6, 1);
        FreshProcess.finishNetfilterWork();
        assertEquals("1:1:3", hook.getRule(10103));

        // The next start sends the same choices, read back from the stored rows.
        HookService next = Device.setUp(mContext);
        assertTrue(NetfilterRules.applyInitialRules(mContext));
        assertEquals("3:3:0", next.getRule(10101));
        assertEquals("1:1:1", next.getRule(10103));
        // The count keeps any uid beyond the expected ones from receiving a rule.
        assertEquals(3, next.getRules().size());
    }
}
