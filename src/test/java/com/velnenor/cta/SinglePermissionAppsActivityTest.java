/*
 * Robolectric tests for the screen that lists the apps requesting one permission group. start
 * builds the intent with the group and, when given, one permission and its index; the list then
 * loads in the background and awaitRows waits for it. A row click swaps in
 * SinglePermissionAppsDetailFragment, whose radio choices change the grants. Grants are read from
 * the package manager, except for one SMS permission whose choice is read from
 * PermissionDataHelper. The last test rebuilds the activity from a saved Bundle to show that both
 * screens come back.
 */
package com.velnenor.cta;

import static com.velnenor.cta.SingleAppPermissionActivityTest.PKG;
import static com.velnenor.cta.SingleAppPermissionActivityTest.UID;
import static com.velnenor.cta.SingleAppPermissionActivityTest.installMaps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SinglePermissionAppsActivityTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * With a null permission only the group extra is sent and index goes unused; the tests pass -1
     * in that case.
     */
    private SinglePermissionAppsActivity start(String group, String permission, int index) {
        Intent intent = new Intent(mContext, SinglePermissionAppsActivity.class)
                .putExtra(SinglePermissionAppsActivity.PERMISSIONGROUP_NAME, group);
        if (permission != null) {
            intent.putExtra(SinglePermissionAppsActivity.PERMISSION_NAME, permission)
                    .putExtra(SinglePermissionAppsActivity.PERMISSION_INDEX, index);
        }
        // setup takes the activity through create, start and resume and makes it visible before it
        // is returned.
        return Robolectric.buildActivity(SinglePermissionAppsActivity.class, intent).setup().get();
    }

    /**
     * Idling the main looper first means pending fragment work, such as the swap a row click
     * starts, is done before the container is read.
     */
    private static Fragment shown(SinglePermissionAppsActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager()
                .findFragmentById(R.id.single_permission_apps_activity_container);
    }

    /**
     * Waits for the apps the list loads in the background, and returns "label:state;" per row.
     */
    private static String awaitRows(SinglePermissionAppsActivity activity, int count)
            throws InterruptedException {
        ListView list = shown(activity).getView().findViewById(R.id.list);
        // Robolectric's SystemClock stands still while the test sleeps, so real time is counted.
        long end = System.nanoTime() + 5_000_000_000L;
        // This polls every 10 ms until the adapter holds count rows or five real seconds pass. A
        // timeout does not fail here; the rows seen so far are returned and the caller's equality
        // check shows the mismatch.
        while (list.getAdapter().getCount() != count && System.nanoTime() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built afresh from the adapter rather than read from the ListView's
            // children, so rows that were never laid out are still counted.
            View row = list.getAdapter().getView(i, null, list);
            // The state is judged by the icon's resource id: only ic_permission_allow reads as
            // allow, and any other icon reads as denied.
            int state = shadowOf(((ImageView) row.findViewById(R.id.iv_permission_stats))
                    .getDrawable()).getCreatedFromResId();
            rows.append(((TextView) row.findViewById(R.id.app_label)).getText()).append(':')
                    .append(state == R.drawable.ic_permission_allow ? "allow" : "denied")
                    .append(';');
        }
        return rows.toString();
    }

    private boolean granted(String permission) {
        return mContext.getPackageManager().checkPermission(permission, PKG)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Test
    public void listsContactsAppsAndChangesTheirGrant() throws InterruptedException {
        // Besides Maps, Sync requests contacts and Clock requests only camera, so Clock should
        // never appear under the contacts group.
        installMaps(mContext);
        Device.install(mContext, "com.example.sync", "Sync", 1500, 34, true, false,
                Manifest.permission.READ_CONTACTS);
        Device.install(mContext, "com.example.clock", "Clock", 10101, 34, false, true,
                Manifest.permission.CAMERA);
        SinglePermissionAppsActivity activity =
                start(Manifest.permission_group.CONTACTS, null, -1);
        // At first only Maps is listed, and Sync shows up only after the Menu.FIRST item is
        // clicked, making two rows.
        assertEquals("Maps:denied;", awaitRows(activity, 1));
        assertEquals("Contacts", activity.getActionBar().getTitle());

        shadowOf(activity).clickMenuItem(Menu.FIRST);
        assertEquals("Maps:denied;Sync:denied;", awaitRows(activity, 2));

        shadowOf((ListView) shown(activity).getView().findViewById(R.id.list))
                .performItemClick(0);
        View detail = shown(activity).getView();
        assertTrue(shown(activity) instanceof SinglePermissionAppsDetailFragment);
        // Allow and deny on the contacts group move READ_CONTACTS and WRITE_CONTACTS together.
        detail.findViewById(R.id.rb_allow_always).performClick();
        assertEquals(true, granted(Manifest.permission.READ_CONTACTS));
        assertEquals(true, granted(Manifest.permission.WRITE_CONTACTS));
        detail.findViewById(R.id.rb_deny).performClick();
        assertEquals(false, granted(Manifest.permission.READ_CONTACTS));
        assertEquals(false, granted(Manifest.permission.WRITE_CONTACTS));
    }

    @Test
    public void sendMmsChangeIsStoredInItsColumn() throws InterruptedException {
        installMaps(mContext);
        // This starts on a single SMS permission with index 6, whose choice is checked in the
        // app's database rather than in the package manager.
        SinglePermissionAppsActivity activity =
                start(Manifest.permission_group.SMS, "send_mms", 6);
        assertEquals("Maps:denied;", awaitRows(activity, 1));
        shadowOf((ListView) shown(activity).getView().findViewById(R.id.list))
                .performItemClick(0);
        View detail = shown(activity).getView();
        // This separate helper reads the stored value for UID, PKG and index 6: it is 1 after
        // allow and 0 after deny.
        PermissionDataHelper helper = new PermissionDataHelper(mContext, "sqlite");
        detail.findViewById(R.id.rb_allow_always).performClick();
        assertEquals(1, helper.getPermission(UID, PKG, 6));
        detail.findViewById(R.id.rb_deny).performClick();
        assertEquals(0, helper.getPermission(UID, PKG, 6));
    }

    @Test
    public void storageChoiceCancelledByBackIsUndone() throws InterruptedException {
        Device.setUp(mContext);
        Device.install(mContext, PKG, "Maps", UID, 30, false, true,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        SinglePermissionAppsActivity activity =
                start(Manifest.permission_group.STORAGE, null, -1);
        assertEquals("Maps:denied;", awaitRows(activity, 1));
        shadowOf((ListView) shown(activity).getView().findViewById(R.id.list))
                .performItemClick(0);
        View detail = shown(activity).getView();
        detail.findViewById(R.id.rb_allow_always).performClick();
        // Back on the dialog must undo the choice just like a cancel. Don't allow stays checked
        // and storage stays ungranted.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RadioButton) detail.findViewById(R.id.rb_deny)).isChecked());
        assertEquals(false, granted(Manifest.permission.READ_EXTERNAL_STORAGE));
    }

    @Test
    public void screensComeBackAfterTheProcessIsKilled() throws InterruptedException {
        installMaps(mContext);
        Intent intent = new Intent(mContext, SinglePermissionAppsActivity.class)
                .putExtra(SinglePermissionAppsActivity.PERMISSIONGROUP_NAME,
                        Manifest.permission_group.CONTACTS);
        // The controller is kept so the activity can later be taken through pause, stop, save and
        // destroy.
        ActivityController<SinglePermissionAppsActivity> controller =
                Robolectric.buildActivity(SinglePermissionAppsActivity.class, intent).setup();
        assertEquals("Maps:denied;", awaitRows(controller.get(), 1));
        shadowOf((ListView) shown(controller.get()).getView().findViewById(R.id.list))
                .performItemClick(0);
        // Idling here lets the detail fragment be in place before state is saved, so the Bundle
        // holds the detail screen and not just the list.
        shown(controller.get());
        Bundle saved = new Bundle();
        // State is saved before destroy, so saved captures the fragments on screen at that point.
        controller.pause().stop().saveInstanceState(saved).destroy();

        // The system builds the screens again from the saved state in a new process.
        controller = Robolectric.buildActivity(SinglePermissionAppsActivity.class, intent)
                .setup(saved);
        // The rebuilt activity shows the Maps detail screen straight away, with no row click.
        View detail = shown(controller.get()).getView();
        assertEquals("Maps", ((TextView) detail.findViewById(R.id.tv_app_label)).getText());
        detail.findViewById(R.id.rb_allow_always).performClick();
        assertEquals(true, granted(Manifest.permission.READ_CONTACTS));
        // Back returns to the list, which loads again and must now show Maps as allowed, with the
        // group title back in the action bar.
        controller.get().onBackPressed();
        assertEquals("Maps:allow;", awaitRows(controller.get(), 1));
        assertEquals("Contacts", controller.get().getActionBar().getTitle());
    }
}
