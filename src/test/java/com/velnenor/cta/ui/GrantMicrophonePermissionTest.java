/*
 * Checks the microphone prompt that GrantMicrophonePermission shows for one app. answer builds the
 * app's permission model, shows the prompt in a host activity's fragment manager and presses one
 * button, while the listener records each answer as "package,granted,doNotAskAgain" in mAnswers.
 * The first test compares that list, in order, after an allow and a deny-and-don't-ask. The second
 * recreates the host activity and shows that the restored prompt still answers once a listener is
 * set on it again. Device.setUp and the install must come before AppPermissions reads the package.
 */
package com.velnenor.cta.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velnenor.cta.FreshProcess;
import com.velnenor.cta.R;
import com.velnenor.cta.model.AppPermissions;
import com.velnenor.device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GrantMicrophonePermissionTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private static final String PKG = "com.example.recorder";

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Both prompts of a test append here, so the list's order is the order of the clicks.
     */
    private final List<String> mAnswers = new ArrayList<>();

    /** Shows the prompt for the app's microphone group and presses the given button. */
    private Dialog answer(Activity host, int button) throws Exception {
        // PackageInfo lists requested permissions only when GET_PERMISSIONS is passed, and the
        // model needs them to build the microphone group.
        AppPermissions app = new AppPermissions(mContext, mContext.getPackageManager()
                .getPackageInfo(PKG, PackageManager.GET_PERMISSIONS), null, null);
        GrantMicrophonePermission prompt = GrantMicrophonePermission.newInstance(
                app.getPermissionGroup(Manifest.permission_group.MICROPHONE), "Recorder", PKG);
        prompt.setListener((pkg, granted, doNotAskAgain) ->
                mAnswers.add(pkg + "," + granted + "," + doNotAskAgain));
        prompt.show(host.getFragmentManager(), GrantMicrophonePermission.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // performClick fires the listener even on a hidden view, so visibility is checked first to
        // press only what a user could.
        assertEquals(View.VISIBLE, dialog.findViewById(button).getVisibility());
        dialog.findViewById(button).performClick();
        return dialog;
    }

    @Test
    public void allowAndDenyReachTheListener() throws Exception {
        Device.setUp(mContext);
        Device.install(mContext, PKG, "Recorder", 10400, 34, false, true,
                Manifest.permission.RECORD_AUDIO);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        Dialog dialog = answer(host, R.id.permission_allow_button);
        assertEquals("Allow Recorder to access Microphone?",
                ((TextView) dialog.findViewById(R.id.detail_message)).getText().toString());

        // The second prompt on the same host offers deny-and-don't-ask, which reports not granted
        // with the flag set.
        answer(host, R.id.permission_deny_and_dont_ask_again_button);
        assertEquals(List.of(PKG + ",true,false", PKG + ",false,true"), mAnswers);
    }

    @Test
    public void promptRecreatedWithItsActivityStillAnswers() throws Exception {
        Device.setUp(mContext);
        Device.install(mContext, PKG, "Recorder", 10400, 34, false, true,
                Manifest.permission.RECORD_AUDIO);
        // The controller is kept, unlike in the first test, because recreate needs it.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        AppPermissions app = new AppPermissions(mContext, mContext.getPackageManager()
                .getPackageInfo(PKG, PackageManager.GET_PERMISSIONS), null, null);
        GrantMicrophonePermission.newInstance(app.getPermissionGroup(
                Manifest.permission_group.MICROPHONE), "Recorder", PKG)
                .show(host.get().getFragmentManager(), GrantMicrophonePermission.TAG);
        shadowOf(Looper.getMainLooper()).idle();

        // The system recreates the prompt with its activity, which listens to it again.
        host.recreate();
        // Runs the recreation's queued work so the restored prompt is up; the listener set next is
        // its only one, so mAnswers holds just the click below.
        shadowOf(Looper.getMainLooper()).idle();
        ((GrantMicrophonePermission) host.get().getFragmentManager().findFragmentByTag(
                GrantMicrophonePermission.TAG)).setListener((pkg, granted, doNotAskAgain) ->
                mAnswers.add(pkg + "," + granted + "," + doNotAskAgain));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The restored prompt still carries the app's label and the group's name after the
        // recreation.
        assertEquals("Allow Recorder to access Microphone?",
                ((TextView) dialog.findViewById(R.id.detail_message)).getText().toString());
        dialog.findViewById(R.id.permission_allow_button).performClick();
        assertEquals(List.of(PKG + ",true,false"), mAnswers);
    }
}
