/*
 * Checks the security guard service as the platform's permission hooks reach it. setUp installs
 * three apps, gives only the chat app a running process, starts the guard and wraps its binder
 * from the service manager in Remote, so every call crosses a Binder transact. Each call runs on a
 * new thread with its own looper, since the guard's dialog spins a nested loop of the calling
 * thread; a user callback queued on that looper answers the dialog as soon as it shows and keeps
 * it in mDialog for text(). Tests seed decisions through PermissionDataHelper, where 1 answers
 * true, 0 false and 2 brings up a dialog, then compare answers, dialogs and stored values.
 */
package com.velnenor.cta.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.widget.TextView;

import com.velnenor.cta.FreshProcess;
import com.velnenor.cta.R;
import com.velnenor.cta.provider.PermissionDataCache;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.device.Device;
import com.velnenor.securityguard.HookService;
import com.velnenor.securityguard.ISecurityGuard;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * The test plays the platform's hooks: it takes the guard from the service manager, calls it
 * through a proxy from a binder thread of its own, and answers the dialog as the user would.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityGuardServiceTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private static final String APP = "com.example.chat";
    private static final int APP_UID = 10301;
    private static final int APP_PID = 4301;
    private static final String OTHER = "com.example.notes";
    private static final int OTHER_UID = 10302;
    private static final String SYSTEM = "com.example.clock";
    private static final int SYSTEM_UID = 10303;
    /**
     * ALLOW and DENY are the AlertDialog's positive and negative buttons; REMEMBER is the dialog's
     * checkbox that makes an answer stick.
     */
    private static final int ALLOW = android.R.id.button1;
    private static final int DENY = android.R.id.button2;
    private static final int REMEMBER = R.id.checkbox_item;

    private final Context mContext = RuntimeEnvironment.getApplication();
    private PermissionDataHelper mHelper;
    private Remote mRemote;
    private ISecurityGuard mGuard;
    /** The dialog of the last call, or null if it showed none. */
    private AlertDialog mDialog;

    @Before
    public void setUp() throws Exception {
        HookService hook = Device.setUp(mContext);
        Device.install(mContext, APP, "Chat", APP_UID, 34, false, false);
        Device.install(mContext, OTHER, "Notes", OTHER_UID, 34, false, false);
        // The key of its own gives callerWithAnotherSignatureGetsNoAnswer a caller uid with
        // another signature.
        Device.sign(mContext, OTHER, new Signature("0badc0de"));
        // Clock is the only app here installed with the sixth argument true, and it is the system
        // app of systemAppPassesWithoutDialogExceptForNfc.
        Device.install(mContext, SYSTEM, "Clock", SYSTEM_UID, 34, true, false);
        // Only the chat app has a running process, under APP_PID; a call naming pid 4303 finds
        // none, which the NFC case counts on.
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(APP, APP_PID, new String[] {APP});
        process.uid = APP_UID;
        shadowOf(mContext.getSystemService(ActivityManager.class))
                .setProcesses(Collections.singletonList(process));
        // Values written through this helper are the decisions the guard answers from, as
        // storedDecisionAnswersWithoutDialog shows.
        mHelper = new PermissionDataHelper(mContext, "sqlite");

        // The guard registers itself, then sends the initial netfilter rules.
        FreshProcess.startGuard(hook);
        assertTrue(hook.wasHandled());
        mRemote = new Remote(ServiceManager.getService("security-guard"));
        // Remote attaches no interface, so asInterface returns the generated proxy and each call
        // is marshalled into parcels as it would be across processes.
        mGuard = ISecurityGuard.Stub.asInterface(mRemote);
        // The platform's hooks call from system_server.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
    }

    @Test
    public void storedDecisionAnswersWithoutDialog() throws Exception {
        mHelper.setPermission(APP_UID, APP, 11, 1);
        assertEquals(true, call(ask(11), null));
        mHelper.setPermission(APP_UID, APP, 11, 0);
        assertEquals(false, call(ask(11), null));
        // No dialog was shown, so both answers came from the store alone.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void askDecisionShowsDialogAndTakesTheAnswer() throws Exception {
        // Both indexes start at 2, so each first call opens a dialog.
        mHelper.setPermission(APP_UID, APP, 11, 2);
        mHelper.setPermission(APP_UID, APP, 12, 2);

        // Allow with "remember": 1 is stored, and the next call needs no dialog.
        assertEquals(true, call(ask(11), dialog -> click(dialog, REMEMBER, ALLOW)));
        assertEquals("Chat wants to:", text(R.id.app_access_header_txt));
        assertEquals(mContext.getString(R.string.cta_dialog_body_take_picture_txt),
                text(R.id.access_permission));
        assertEquals(1, mHelper.getPermission(APP_UID, APP, 11));
        // The remembered allow replaced 2 with 1, so this repeat is answered from the store
        // without a dialog.
        assertEquals(true, call(ask(11), null));

        // Deny once: the decision stays "ask".
        assertEquals(false, call(ask(12), dialog -> click(dialog, DENY)));
        assertEquals(mContext.getString(R.string.cta_dialog_body_dial_call_txt),
                text(R.id.access_permission));
        // Without the checkbox nothing is written, so the value stays 2 and a later call would ask
        // again.
        assertEquals(2, mHelper.getPermission(APP_UID, APP, 12));
        // One dialog per call that found 2; the remembered repeat added none.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void systemAppPassesWithoutDialogExceptForNfc() throws Exception {
        mHelper.setPermission(SYSTEM_UID, SYSTEM, 11, 0);
        // Clock's stored 0 is passed over: the system app gets true without a dialog.
        assertEquals(true, call(guard -> guard.askPermission(11, 4303, SYSTEM_UID), null));
        // NFC asks a system app too; its process is gone, so the answer is no.
        assertEquals(false, call(guard -> guard.askPermission(23, 4303, SYSTEM_UID), null));
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void callsAnsweredWithoutDialogDoNotCountAsWaiting() throws Exception {
        // The clock app turns Wi-Fi on eight times; each call passes without a dialog.
        for (int i = 0; i < 8; i++) {
            // Each call joins its thread before the next starts, so these eight never overlap.
            assertEquals(true, call(guard -> guard.askPermission(1, 4303, SYSTEM_UID), null));
        }
        // Two threads of the chat app ask for Wi-Fi at once. The second waits while the user
        // reads the first one's dialog, and gets a dialog of its own once that one is answered.
        CountDownLatch read = new CountDownLatch(1);
        AtomicReference<Object> first = new AtomicReference<>();
        // The first thread's callback blocks on the latch while its dialog shows, keeping that
        // dialog open until the test releases it.
        Thread firstThread = start(ask(1), dialog -> {
            try {
                read.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            click(dialog, DENY);
        }, first);
        // Polls in real time until the first dialog is up, so the second call starts while it is
        // showing.
        while (ShadowDialog.getShownDialogs().isEmpty()) {
            Thread.sleep(10);
        }
        AtomicReference<Object> second = new AtomicReference<>();
        Thread secondThread = start(ask(1), dialog -> click(dialog, ALLOW), second);
        secondThread.join(2_000);
        // After two seconds the second call is still held, so its answer is still null.
        assertNull(second.get());
        // Releasing the latch lets the first dialog be denied; only then does the second call get
        // its own dialog, which its callback allows.
        read.countDown();
        firstThread.join(10_000);
        secondThread.join(10_000);
        assertEquals(false, first.get());
        assertEquals(true, second.get());
    }

    @Test
    public void ctaOffAnswersEveryCallTrue() throws Exception {
        // Seeded with 0 and 2, so a true answer with no dialog can only come from the services
        // being off.
        mHelper.setPermission(APP_UID, APP, 11, 0);
        mHelper.setPermission(APP_UID, APP, 5, 2);
        PermissionDataCache.getInstance().setServicesState(false, mContext);

        assertEquals(true, call(ask(11), null));
        // SMS, database-access and dial-by-intent calls all answer true as well, not only
        // askPermission.
        assertEquals(true, call(guard -> guard.getRespForSendSms("10086", "", "Hi", APP_PID,
                APP_UID), null));
        assertEquals(true, call(guard -> guard.getRespForAccessDB(210, 0, APP_PID, APP_UID), null));
        assertEquals(true, call(guard -> guard.getRespForDialCallByIntent(APP_PID, APP_UID), null));
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void sendSmsDialogShowsRecipientAndBody() throws Exception {
        // Index 5 at 2 is what makes this SMS call show a dialog.
        mHelper.setPermission(APP_UID, APP, 5, 2);
        assertEquals(false, call(guard -> guard.getRespForSendSms("10086", "", "See you at 8",
                APP_PID, APP_UID), dialog -> click(dialog, DENY)));
        assertEquals(mContext.getString(R.string.cta_dialog_body_send_sms_txt),
                text(R.id.access_permission));
        // The dialog shows the recipient after "To: " and the body after "Message: ".
        assertEquals("To: 10086", text(R.id.to_field));
        assertEquals("Message: See you at 8", text(R.id.content));
    }

    @Test
    public void otherCallsAnswerFromTheirColumns() throws Exception {
        // Each pair holds an access code and the column the guard reads for it; several codes
        // share column 7.
        int[][] codeColumns = {{200, 7}, {201, 7}, {202, 7}, {210, 3}, {211, 2}, {212, 7},
            {213, 21}, {220, 14}, {221, 13}, {222, 15}, {223, 22}, {299, 7}};
        for (int[] codeColumn : codeColumns) {
            // Only this pair's column is 1 while its code is asked, and it goes back to 0 after,
            // so a column left at 1 by an earlier pair cannot make a later code pass.
            mHelper.setPermission(APP_UID, APP, codeColumn[1], 1);
            assertEquals("code " + codeColumn[0], true, call(guard -> guard.getRespForAccessDB(
                    codeColumn[0], 0, APP_PID, APP_UID), null));
            mHelper.setPermission(APP_UID, APP, codeColumn[1], 0);
        }

        // The label comes in angle brackets, followed by the package in square brackets.
        assertEquals("<Chat>[" + APP + "]", call(guard -> guard.getPackageName(APP_UID), null));

        mHelper.setPermission(APP_UID, APP, 11, 2);
        mHelper.setPermission(APP_UID, APP, 12, 1);
        // Index 22 was left at 0 by the loop above and reads as not granted, while 2 and 1 both
        // read as granted.
        assertEquals(false, call(guard -> guard.isPermissionGrantInDB(22, APP, APP_UID), null));
        assertEquals(true, call(guard -> guard.isPermissionGrantInDB(11, APP, APP_UID), null));
        assertEquals(true, call(guard -> guard.isPermissionGrantInDB(12, APP, APP_UID), null));
        // OTHER has nothing stored at all, yet the same index answers true.
        assertEquals(true, call(guard -> guard.isPermissionGrantInDB(22, OTHER, OTHER_UID), null));

        // Types outside the columns answer yes.
        assertEquals(true, call(guard -> guard.getUserResponForAppPermit(-1), null));
        assertEquals(true, call(ask(26), null));
        assertEquals(true, call(ask(-3), null));
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void sendBehaviorReportsToTheRecorder() throws Exception {
        String action = "com.velnenor.ctaservice.intent.action.BEHAVIOR_RECORD";
        ComponentName recorder = new ComponentName("com.velnenor.ctaservice",
                "com.velnenor.ctaservice.CtaBehaviorRecordReceiver");
        // The receiver is registered with this action under the recorder's package, so the
        // broadcast sendBehavior sends can be matched against both.
        Device.install(mContext, recorder.getPackageName(), "CTA service", 1310, 34, true, false);
        shadowOf(mContext.getPackageManager()).addReceiverIfNotPresent(recorder);
        shadowOf(mContext.getPackageManager()).addIntentFilterForReceiver(recorder,
                new IntentFilter(action));

        call(guard -> {
            // The package is passed as null, so the packageName extra below must come from the
            // uid.
            guard.sendBehavior(APP_UID, null, 11, false);
            return null;
        }, null);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(action, sent.get(0).getAction());
        assertEquals(recorder, sent.get(0).getComponent());
        assertEquals(APP, sent.get(0).getStringExtra("packageName"));
        assertEquals(11, sent.get(0).getIntExtra("behaviorType", -1));
        assertFalse(sent.get(0).getBooleanExtra("isAllowed", true));
    }

    @Test
    public void callerWithAnotherSignatureGetsNoAnswer() throws Exception {
        mHelper.setPermission(APP_UID, APP, 11, 1);
        // With a non-system caller uid the guard's transact returns false and gives no answer; the
        // call's result is not checked.
        ShadowBinder.setCallingUid(OTHER_UID);
        call(ask(11), null);
        assertFalse(mRemote.mAnswered);
        // Back on the system uid, the same call is answered and transact returns true.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        assertEquals(true, call(ask(11), null));
        assertTrue(mRemote.mAnswered);
    }

    /** The guard as the platform's hooks see it from their own process. */
    private static final class Remote extends Binder {
        private final IBinder mGuard;
        /** What the guard's transact returned for the last call. */
        volatile boolean mAnswered;

        Remote(IBinder guard) {
            mGuard = guard;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Runs on the calling binder thread while the test thread reads the flag, which is why
            // the field is volatile.
            mAnswered = mGuard.transact(code, data, reply, flags);
            return mAnswered;
        }
    }

    private interface Call {
        /**
         * The answer is returned boxed, so booleans, strings and null share one path through call.
         */
        Object on(ISecurityGuard guard) throws RemoteException;
    }

    private static Call ask(int index) {
        // Every ask uses the chat app's pid and uid, which is why its dialogs name "Chat".
        return guard -> guard.askPermission(index, APP_PID, APP_UID);
    }

    /**
     * Calls the guard from a binder thread and waits for the answer. The dialog runs in a nested
     * loop of the calling thread's looper, so the user's part is queued there before the call and
     * runs as soon as the dialog shows. It runs ahead of the countdown, whose sleeps pass at once
     * on the test clock.
     */
    private Object call(Call call, Consumer<AlertDialog> user) throws Exception {
        AtomicReference<Object> answer = new AtomicReference<>();
        // The wait gives up after ten seconds; if no answer came by then, the result is null.
        start(call, user, answer).join(10_000);
        // Exceptions thrown on the binder thread are carried in the answer and rethrown here, on
        // the test thread.
        if (answer.get() instanceof Exception) {
            throw (Exception) answer.get();
        }
        return answer.get();
    }

    /** Starts the call on a binder thread of its own; the answer is set when the call returns. */
    private Thread start(Call call, Consumer<AlertDialog> user, AtomicReference<Object> answer) {
        // Cleared per call so that text() never reads the dialog of an earlier call.
        mDialog = null;
        Thread binderThread = new Thread(() -> {
            // The thread needs a looper before the guard's dialog can loop on it and before a
            // Handler can post to it.
            Looper.prepare();
            if (user != null) {
                // Queued before the call begins, the callback waits until the dialog's nested loop
                // runs the queue, when the latest dialog is this call's.
                new Handler(Looper.myLooper()).post(() -> {
                    mDialog = (AlertDialog) ShadowDialog.getLatestDialog();
                    user.accept(mDialog);
                });
            }
            try {
                // Blocks until the guard answers, which with a dialog happens only after the
                // callback has clicked.
                answer.set(call.on(mGuard));
            } catch (Exception e) {
                answer.set(e);
            }
        });
        binderThread.start();
        return binderThread;
    }

    private static void click(AlertDialog dialog, int... ids) {
        for (int id : ids) {
            // Clicks run in the given order, so the checkbox is set before the button that closes
            // the dialog.
            dialog.findViewById(id).performClick();
        }
    }

    private String text(int id) {
        // Reads from the last call's dialog and throws a NullPointerException if that call showed
        // none.
        return ((TextView) mDialog.findViewById(id)).getText().toString();
    }
}
