/*
 * Checks the Messenger exchange with GameEnhancerShortcutService. A client registers by sending
 * its own Messenger as replyTo, then asks whether the game enhancer shortcut exists, and its
 * main-looper handler records the what of each reply. The user then creates the shortcut from the
 * first item on SpecialAppsConfigActivity's function list, and the same request is sent again. The
 * two replies must differ and arrive in order, and each exchange is completed by idling the main
 * looper.
 */
package com.velnenor.cta.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.ListView;

import com.velnenor.cta.FreshProcess;
import com.velnenor.cta.R;
import com.velnenor.cta.SpecialAppsActivityTest;
import com.velnenor.cta.SpecialAppsConfigActivity;
import com.velnenor.device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameEnhancerShortcutServiceTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Application mContext = RuntimeEnvironment.getApplication();

    @Test
    public void registeredClientLearnsWhetherTheShortcutIsPinned() throws Exception {
        SpecialAppsActivityTest.installSpecialApps(mContext);
        Device.install(mContext, "com.android.settings", "Settings", 1000, 34, true, true);
        // onBind returns the binder of the service's own Messenger, and wrapping it gives the test
        // a way to send to the service's handler.
        Messenger service = new Messenger(Robolectric.buildService(
                GameEnhancerShortcutService.class).create().get().onBind(new Intent()));
        List<Integer> replies = new ArrayList<>();
        // The handler records only what, and returns true so the message counts as handled.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            replies.add(msg.what);
            return true;
        }));
        Message register = Message.obtain(null, GameEnhancerShortcutService.MSG_REGISTER_CLIENT);
        register.replyTo = client;
        // Registration is queued ahead of the request on the same looper, so the service already
        // knows the reply target when the request arrives.
        service.send(register);
        service.send(Message.obtain(null,
                GameEnhancerShortcutService.MSG_REQUEST_EXISTS_GAME_ENHANCER_SHORTCUT));
        shadowOf(Looper.getMainLooper()).idle();

        // The user creates the shortcut on the game enhancer's config screen.
        SpecialAppsConfigActivity config = Robolectric.buildActivity(
                SpecialAppsConfigActivity.class, new Intent(mContext,
                        SpecialAppsConfigActivity.class).putExtra("package_name",
                        SpecialAppsActivityTest.GE).putExtra("app_label", "Game enhancer"))
                .setup().get();
        // Clicking item 0 is what creates the shortcut before the second request is sent.
        shadowOf((ListView) config.findViewById(R.id.list_function)).performItemClick(0);
        service.send(Message.obtain(null,
                GameEnhancerShortcutService.MSG_REQUEST_EXISTS_GAME_ENHANCER_SHORTCUT));
        shadowOf(Looper.getMainLooper()).idle();
        // The first value is the reply from before the click and the second from after it; list
        // equality also checks their order.
        assertEquals(Arrays.asList(42, 41), replies);
    }
}
