/*
 * Drives the by-application list of SomcCTAMainActivity over the apps installApps sets up: the
 * system-apps menu toggle, the search field with its delayed filter, taps on an app row, and the
 * hidden search words. Each list is read as texts, starting with a count header such as 3 apps, 1
 * app or No apps. Many steps idle or advance the main looper, because the list reload and the
 * search filter run as posted work.
 */
package com.velnenor.cta;

import static com.velnenor.cta.SomcCTAMainActivityTest.installApps;
import static com.velnenor.cta.SomcCTAMainActivityTest.launch;
import static com.velnenor.cta.SomcCTAMainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemProperties;
import android.text.SpannableString;
import android.view.Menu;
import android.widget.ListView;
import android.widget.SearchView;

import com.velnenor.cta.provider.PermissionDataCache;
import com.velnenor.device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ShowByApplicationFragmentTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Opens the search from the drawer's first item and returns the search field. */
    private static SearchView openSearch(SomcCTAMainActivity activity) {
        ListView drawer = activity.findViewById(R.id.left_drawer_child);
        // Position 0 selects the first drawer entry, which opens the list with its search
        // expanded. The assertion fails early if the action view did not expand.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_search).isActionViewExpanded());
        return (SearchView) menu.findItem(R.id.menu_search).getActionView();
    }

    /** Types the query and waits out the search's delay. */
    private static void type(SearchView search, String query) {
        search.setQuery(query, false);
        // Passing false for submit runs only the typing path, not the submit path that the hidden
        // words use.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void showSystemAddsSystemAppsAndHideRemovesThem() {
        installApps(mContext);
        SomcCTAMainActivity activity = launch();
        ListView list = activity.findViewById(android.R.id.list);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Hide system is offered only while system apps are shown.
        assertFalse(menu.findItem(R.id.app_permission_hide_system).isVisible());

        menu.performIdentifierAction(R.id.app_permission_show_system, 0);
        // The show action first opens a dialog, which stays up until the posted reload runs on the
        // idled looper.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The header counts 4 apps with Sync, the system app, and 3 without it.
        assertEquals("4 apps", texts(list).get(0));
        assertTrue(texts(list).contains("Sync"));
        assertTrue(menu.findItem(R.id.app_permission_hide_system).isVisible());

        menu.performIdentifierAction(R.id.app_permission_hide_system, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3 apps", texts(list).get(0));
        assertFalse(texts(list).contains("Sync"));
    }

    @Test
    public void searchKeepsMatchingAppsAlsoAfterAReload() throws Exception {
        installApps(mContext);
        SomcCTAMainActivity activity = launch();
        ListView list = activity.findViewById(android.R.id.list);
        SearchView search = openSearch(activity);

        // mA matches Maps although the case differs, so the filter ignores case; Location is the
        // row's second text.
        type(search, "mA");
        assertEquals(Arrays.asList("1 app", "Maps", "Location"), texts(list));
        // A package change reloads the list while the search is open.
        Device.install(mContext, "com.example.mail", "Mail", 10105, 34, false, true,
                "android.permission.READ_CONTACTS");
        // Its label is styled text, as an app's label may be.
        shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo("com.example.mail")
                .applicationInfo.nonLocalizedLabel = new SpannableString("Mail");
        mContext.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.example.mail")));
        shadowOf(Looper.getMainLooper()).idle();
        // The reload keeps the query. Mail also matches mA, even with a SpannableString label, and
        // is listed before Maps with no permissions allowed.
        assertEquals(Arrays.asList("2 apps", "Mail", "No permissions allowed", "Maps",
                "Location"), texts(list));

        type(search, "xyz");
        // A query with no match leaves only the No apps header.
        assertEquals(Collections.singletonList("No apps"), texts(list));
    }

    @Test
    public void tappingAnAppStartsItsScreen() {
        installApps(mContext);
        SomcCTAMainActivity activity = launch();
        ListView list = activity.findViewById(android.R.id.list);

        // Position 3 in the list built by installApps is the Maps row; the tap starts the app
        // screen for a result.
        list.performItemClick(list.getChildAt(3), 3, 0);
        ShadowActivity.IntentForResult started =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SingleAppPermissionActivity.class.getName(),
                started.intent.getComponent().getClassName());
        assertEquals("com.example.maps", started.intent.getStringExtra("data_package"));
        assertEquals(10101, started.intent.getIntExtra("data_uid", 0));
        // The same data_from value 2 is what SingleAppPermissionActivityTest passes when it starts
        // the screen directly.
        assertEquals(2, started.intent.getIntExtra("data_from", 0));
        // GET_STATUS is the request code the result will come back with.
        assertEquals(ShowByApplicationFragment.GET_STATUS, started.requestCode);
    }

    @Test
    public void hiddenSearchWordsSwitchTheCheckOffAndOn() {
        installApps(mContext);
        SomcCTAMainActivity activity = launch();
        // The hidden words act only on submit, which the true flag gives. The switch-off shows in
        // the system property, in PermissionDataCache and in the activity finishing.
        openSearch(activity).setQuery("stoppermissioncheck", true);
        assertEquals("0", SystemProperties.get("persist.service.cta.enable"));
        assertFalse(PermissionDataCache.getInstance().isCTAOn());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith(
                "App Access Management stop"));
        assertTrue(activity.isFinishing());

        // A second launch within the same test, with no reset in between, shows that the start
        // word turns the check back on from the off state left above.
        activity = launch();
        openSearch(activity).setQuery("startpermissioncheck", true);
        assertEquals("1", SystemProperties.get("persist.service.cta.enable"));
        assertTrue(PermissionDataCache.getInstance().isCTAOn());
        assertTrue(activity.isFinishing());
    }
}
