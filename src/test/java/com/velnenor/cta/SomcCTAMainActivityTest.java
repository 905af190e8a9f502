/*
 * Robolectric tests for the main activity and the intents that pass through it. installApps puts
 * four sample apps on the device and grants some permissions. launch resolves an intent through
 * the manifest, runs AsyncTasks inline and starts the activity unless it finished in onCreate.
 * forward launches an intent, requires the activity to finish, and returns the intent it started.
 * The tests check the drawer and app list, an early exit on another variant, management intents
 * that open a fragment or forward with translated extras, and usage intents passed on to the
 * behavior UI package.
 */
package com.velnenor.cta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.cta.service.GuardService;
import com.velnenor.device.Device;

import jp.co.draratro.mc.ctacommonutil.BehaviorData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SomcCTAMainActivityTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    /**
     * These action strings are written out in full, so the test checks the exact values the
     * manifest and activity accept.
     */
    private static final String MANAGE_PERMISSION =
            "com.velnenor.cta.intent.action.MANAGE_PERMISSION";
    private static final String MANAGE_APP_PERMISSION =
            "com.velnenor.cta.intent.action.MANAGE_APP_PERMISSION";
    /**
     * This is the extra key under which forwarded per-permission intents carry the group name.
     */
    private static final String GROUP = "com.velnenor.cta.PERMISSIONGROUP_NAME";

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Sets up the device with two user apps, a system app with a launcher entry and a system app
     * without one. Some runtime permissions are granted.
     */
    static void installApps(Context context) {
        Device.setUp(context);
        // Of the four apps, only Sync, the system app without a launcher entry, is left out of the
        // main list, which counts 3 apps.
        Device.install(context, "com.example.maps", "Maps", 10101, 34, false, true,
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.INTERNET");
        Device.install(context, "com.example.chat", "Chat", 10102, 34, false, true,
                "android.permission.CAMERA", "android.permission.READ_CONTACTS");
        Device.install(context, "com.example.dialer", "Dialer", 10103, 34, true, true,
                "android.permission.CALL_PHONE", "android.permission.READ_CALL_LOG");
        Device.install(context, "com.example.sync", "Sync", 10104, 34, true, false,
                "android.permission.READ_CONTACTS");
        // Only these three permissions are granted. So Chat's row reads No permissions allowed,
        // while Dialer and Maps name their allowed groups.
        context.getPackageManager().grantRuntimePermission("com.example.maps",
                "android.permission.ACCESS_FINE_LOCATION", Process.myUserHandle());
        context.getPackageManager().grantRuntimePermission("com.example.dialer",
                "android.permission.CALL_PHONE", Process.myUserHandle());
        context.getPackageManager().grantRuntimePermission("com.example.dialer",
                "android.permission.READ_CALL_LOG", Process.myUserHandle());
    }

    /** Opens the app as the launcher does. */
    static SomcCTAMainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        return launch(context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName()));
    }

    /**
     * Starts the main activity with the intent, which the manifest must route to it, and runs its
     * loaders to the end.
     */
    static SomcCTAMainActivity launch(Intent intent) {
        // This fails at once if the manifest would route the intent to any other activity.
        // setPackage changes the caller's intent and limits resolution to this app.
        assertEquals(SomcCTAMainActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent.setPackage("com.velnenor.cta"),
                        PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // AsyncTasks now run on the calling thread, so the activity's loaders finish during
        // launch.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<SomcCTAMainActivity> controller =
                Robolectric.buildActivity(SomcCTAMainActivity.class, intent).create();
        // As on Android, an activity that finishes in onCreate is not started.
        if (!controller.get().isFinishing()) {
            // postCreate gets null because there is no saved state to restore.
            controller.start().postCreate(null).resume().visible();
        }
        // Idling runs whatever the start-up steps posted to the main looper before the activity is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The texts of the shown TextViews below the view, top to bottom. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // The walk is depth first: a TextView's own text comes before its children's, and any view
        // that is not VISIBLE hides everything below it.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    if (group.getChildAt(i) instanceof TextView) {
                        texts.add(((TextView) group.getChildAt(i)).getText().toString());
                    }
                    texts.addAll(texts(group.getChildAt(i)));
                }
            }
        }
        return texts;
    }

    @Test
    public void startShowsDrawerAndAppList() throws Exception {
        installApps(mContext);
        SomcCTAMainActivity activity = launch();

        // Launching also starts GuardService, the first service the activity starts.
        assertEquals(GuardService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(Arrays.asList("Search apps", "By app", "By permission"),
                texts(activity.findViewById(R.id.left_drawer_child)));
        ListView list = activity.findViewById(android.R.id.list);
        // A header gives the count, then each app row gives its label and a summary of allowed
        // groups. Maps, for example, shows Location from its fine location grant.
        assertEquals(Arrays.asList("3 apps", "Chat", "No permissions allowed", "Dialer",
                "Phone, Call logs", "Maps", "Location"), texts(list));
        // Child 1 is the first app row after the count header.
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.installed_app_icon))
                .getDrawable());
    }

    @Test
    public void otherVariantLeavesAtOnce() {
        // With the variant property set to another value, the activity finishes in onCreate, so
        // launch skips start and resume.
        ShadowSystemProperties.override(Device.VARIANT_PROPERTY, "global");
        assertTrue(launch().isFinishing());
    }

    /** Starts the activity with the intent and returns the intent it forwards to. */
    private static Intent forward(Intent intent) {
        // Forwarding intents finish the activity at once, and the started intent is left on its
        // shadow.
        SomcCTAMainActivity activity = launch(intent);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void intentsOpenTheirScreens() {
        installApps(mContext);
        // MANAGE_PERMISSION keeps the activity open and shows ShowByAccessFragment under the tag
        // current.
        SomcCTAMainActivity activity = launch(new Intent(MANAGE_PERMISSION));
        assertFalse(activity.isFinishing());
        assertTrue(activity.getFragmentManager().findFragmentByTag("current")
                instanceof ShowByAccessFragment);

        // For a known package, the activity forwards to the per-app screen with the package, uid
        // 10101, label and a from value of 1, and clears any activities above it.
        Intent app = forward(new Intent(MANAGE_APP_PERMISSION)
                .putExtra(Intent.EXTRA_PACKAGE_NAME, "com.example.maps"));
        assertEquals(SingleAppPermissionActivity.class.getName(),
                app.getComponent().getClassName());
        assertEquals("com.example.maps", app.getStringExtra("data_package"));
        assertEquals(10101, app.getIntExtra("data_uid", 0));
        assertEquals("Maps", app.getStringExtra("data_name"));
        assertEquals(1, app.getIntExtra("data_from", 0));
        assertTrue((app.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // An unknown package shows the main screen.
        activity = launch(new Intent(MANAGE_APP_PERMISSION)
                .putExtra(Intent.EXTRA_PACKAGE_NAME, "com.example.gone"));
        assertFalse(activity.isFinishing());
        assertTrue(activity.getFragmentManager().findFragmentByTag("current")
                instanceof ShowByApplicationFragment);

        // The _APP suffix forwards to the per-permission screen, carrying the platform's group
        // extra under the app's own key.
        Intent perm = forward(new Intent(MANAGE_PERMISSION + "_APP")
                .putExtra(Intent.EXTRA_PERMISSION_GROUP_NAME, "android.permission-group.SMS"));
        assertEquals(SinglePermissionAppsActivity.class.getName(),
                perm.getComponent().getClassName());
        assertEquals("android.permission-group.SMS", perm.getStringExtra(GROUP));

        // The behavior variant also moves the permission name and the given index, here 5, onto
        // the app's own extra keys.
        perm = forward(new Intent(MANAGE_PERMISSION + "_APP_FROM_BEHAVIOR")
                .putExtra(Intent.EXTRA_PERMISSION_GROUP_NAME, "android.permission-group.SMS")
                .putExtra(Intent.EXTRA_PERMISSION_NAME, "android.permission.SEND_SMS")
                .putExtra("jp.co.draratro.mc.PERMISSION_INDEX", 5));
        assertEquals("android.permission-group.SMS", perm.getStringExtra(GROUP));
        assertEquals("android.permission.SEND_SMS",
                perm.getStringExtra("com.velnenor.cta.PERMISSION_NAME"));
        assertEquals(5, perm.getIntExtra("com.velnenor.cta.PERMISSION_INDEX", -1));

        // The settings search action takes the group from the comma-separated fragment args value,
        // the part after permissions.
        perm = forward(new Intent(
                "com.velnenor.cta.intent.settingssearch.action.MANAGE_PERMISSION_APPS")
                .putExtra(":settings:fragment_args_key",
                        "permissions,android.permission-group.CAMERA"));
        assertEquals("android.permission-group.CAMERA", perm.getStringExtra(GROUP));
    }

    @Test
    public void behaviorIntentsForwardToBehaviorUi() {
        // Only the device is set up; no apps are installed, since these intents are only passed
        // on.
        Device.setUp(mContext);
        Intent usage = forward(new Intent("com.velnenor.cta.intent.action.APP_PERMISSION_USAGE"));
        assertEquals("jp.co.draratro.mc.behaviorrecord.action.MAIN", usage.getAction());
        assertEquals("jp.co.draratro.mc.behaviorui", usage.getPackage());
        // The flags must be exactly NEW_TASK, with no other bit set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, usage.getFlags());
        assertEquals("app", usage.getStringExtra("testmode_or_app"));

        usage = forward(new Intent("com.velnenor.cta.intent.action.BEHAVIOR_APP_DETAILS_USAGE")
                .putExtra(Intent.EXTRA_PACKAGE_NAME, "com.example.maps"));
        assertEquals("jp.co.draratro.mc.behaviorrecord.action.APP_DETAILS", usage.getAction());
        assertEquals("com.example.maps", usage.getStringExtra("package_name"));

        usage = forward(new Intent("com.velnenor.cta.intent.action.BEHAVIOR_DETAILS_USAGE")
                .putExtra(Intent.EXTRA_PERMISSION_GROUP_NAME, "android.permission-group.CAMERA"));
        assertEquals("jp.co.draratro.mc.behaviorrecord.action.BEHAVIOR_DETAILS", usage.getAction());
        // The camera group maps to the Take_Photo_Video behavior type, sent as its ordinal.
        assertEquals(BehaviorData.BehaviorType.Take_Photo_Video.ordinal(),
                usage.getIntExtra("behavior_type", -1));
        assertEquals("jp.co.draratro.mc.behaviorui", usage.getPackage());
    }
}
