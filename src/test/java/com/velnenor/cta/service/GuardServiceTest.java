/*
 * Checks that GuardService, once started, publishes SecurityGuardService as the security-guard
 * binder and registers a WallAppReceiver for package broadcasts. It then checks that the service
 * follows changes to the SMS, dialer and assistant roles by rewriting permission columns and the
 * saved previous default package. Rows are seeded through mHelper before the start, and read gets
 * a uid's column through getPermission. The service works on its own thread, so await polls while
 * idling the main looper to let role listeners and posted changes run.
 */
package com.velnenor.cta.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.ServiceManager;
import android.telecom.TelecomManager;

import com.velnenor.cta.FreshProcess;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.cta.receiver.WallAppReceiver;
import com.velnenor.cta.util.Utils;
import com.velnenor.device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowTelephony;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GuardServiceTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Application mContext = RuntimeEnvironment.getApplication();
    /**
     * Built at field initialisation on the same sqlite backend as the service, so seeds and reads
     * reach the service's table.
     */
    private final PermissionDataHelper mHelper = new PermissionDataHelper(mContext, "sqlite");

    private int read(String pkg, int uid, int column) {
        return mHelper.getPermission(uid, pkg, column);
    }

    /** Waits for the service's worker thread; the main thread meanwhile hears the changes. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // A 5 s deadline. Each loop gives the worker 5 ms and delivers anything posted to the main
        // thread, and the final assertion turns a timeout into a failure.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void moveRole(String role, String pkg) {
        // The main looper is idled afterwards so that role listeners registered there hear the
        // change.
        ShadowRoleManager.addRoleHolder(role, pkg, Process.myUserHandle());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createRegistersGuardAndReceiverThenFollowsRoleChanges() throws Exception {
        Device.setUp(mContext);
        Device.install(mContext, "com.example.sms1", "SMS one", 10130, 34, false, true,
                "android.permission.SEND_SMS", "android.permission.READ_SMS");
        Device.install(mContext, "com.example.sms2", "SMS two", 10131, 34, false, true,
                "android.permission.SEND_SMS", "android.permission.READ_SMS");
        Device.install(mContext, "com.example.dialer", "Dialer", 10132, 34, false, true,
                "android.permission.CALL_PHONE");
        Device.install(mContext, "com.example.assist", "Assistant", 10133, 34, false, true,
                "android.permission.READ_SMS", "android.permission.READ_CALL_LOG");
        // Seeds: sms1 has 1 in columns 5 and 7, sms2 has 0 in 5, dialer has 0 in 12, and assist
        // has 0 in 2 and 1 in 7.
        mHelper.setPermission(10130, "com.example.sms1", 5, 1);
        mHelper.setPermission(10130, "com.example.sms1", 7, 1);
        mHelper.setPermission(10131, "com.example.sms2", 5, 0);
        mHelper.setPermission(10132, "com.example.dialer", 12, 0);
        mHelper.setPermission(10133, "com.example.assist", 2, 0);
        mHelper.setPermission(10133, "com.example.assist", 7, 1);
        mContext.getPackageManager().grantRuntimePermission("com.example.sms1",
                "android.permission.READ_SMS", Process.myUserHandle());
        mContext.getPackageManager().grantRuntimePermission("com.example.assist",
                "android.permission.READ_CALL_LOG", Process.myUserHandle());
        // sms1 becomes the previous holder that the first role move acts on.
        Utils.savePreviousDefaultPackage("packagename", "com.example.sms1", mContext);

        Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
        await(() -> ServiceManager.getService("security-guard") instanceof SecurityGuardService);
        boolean registered = false;
        // Any one matching registration is enough; the loop ORs over every receiver the
        // application holds.
        for (ShadowApplication.Wrapper wrapper : shadowOf(mContext).getRegisteredReceivers()) {
            registered |= wrapper.broadcastReceiver instanceof WallAppReceiver
                    && wrapper.intentFilter.hasAction(Intent.ACTION_PACKAGE_ADDED)
                    && wrapper.intentFilter.hasDataScheme("package");
        }
        assertTrue(registered);

        // SMS moves to another non-system app: its columns become 1, the previous holder's follow
        // its grants.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms2");
        // The telephony default and the role holder are both set to sms2, so either lookup agrees.
        moveRole(RoleManager.ROLE_SMS, "com.example.sms2");
        // sms1 was granted READ_SMS but not SEND_SMS: its column 5 drops from 1 to 0 while column
        // 7 stays 1, and sms2's column 5 rises from 0 to 1.
        await(() -> read("com.example.sms1", 10130, 5) == 0);
        assertEquals(1, read("com.example.sms1", 10130, 7));
        assertEquals(1, read("com.example.sms2", 10131, 5));
        assertEquals("com.example.sms2", Utils.getPreviousDefaultPackage("packagename", mContext));

        shadowOf(mContext.getSystemService(TelecomManager.class))
                .setDefaultDialerPackage("com.example.dialer");
        // The saved package is now sms2, so moving the dialer role drops sms2's column 5 to 0 and
        // raises the dialer's column 12 to 1; SMS and dialer share the packagename key.
        moveRole(RoleManager.ROLE_DIALER, "com.example.dialer");
        await(() -> read("com.example.sms2", 10131, 5) == 0);
        assertEquals(1, read("com.example.dialer", 10132, 12));
        assertEquals("com.example.dialer", Utils.getPreviousDefaultPackage("packagename", mContext));

        // The assistant's SMS and call log grants are copied.
        moveRole(RoleManager.ROLE_ASSISTANT, "com.example.assist");
        // No await is needed, because the rows are already rewritten when moveRole's idle returns.
        // The assistant holds READ_CALL_LOG but not READ_SMS, so column 2 goes from 0 to 1 and
        // column 7 from 1 to 0.
        assertEquals(1, read("com.example.assist", 10133, 2));
        assertEquals(0, read("com.example.assist", 10133, 7));
        // The assistant is saved under its own key, so the value saved under packagename is left
        // alone.
        assertEquals("com.example.assist",
                Utils.getPreviousDefaultPackage("packagename_assist", mContext));
    }
}
