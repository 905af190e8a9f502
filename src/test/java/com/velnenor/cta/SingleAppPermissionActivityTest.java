/*
 * Tests SingleAppPermissionActivity for one installed app. The tests start the screen with the
 * extras the by-application list passes, find the fragment the user sees, and read each row's
 * label and state icon. The screen keeps several fragments in one container and hides those not in
 * front. For that reason the tests idle the main looper and then look only at the visible
 * fragment.
 */
package com.velnenor.cta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnenor.cta.receiver.WallAppReceiver;
import com.velnenor.device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SingleAppPermissionActivityTest {
    static final String PKG = "com.example.maps";
    static final int UID = 10100;

    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Installs the app and records it as the system's PACKAGE_ADDED broadcast has it recorded.
     */
    static void installMaps(Context context) {
        Device.setUp(context);
        Device.install(context, PKG, "Maps", UID, 34, false, true,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS);
        // The broadcast goes straight to a new WallAppReceiver, with the uid as an extra, and the
        // looper is idled, so the app is recorded before the screen reads it.
        new WallAppReceiver().onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:" + PKG)).putExtra(Intent.EXTRA_UID, UID));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the screen with the extras ShowByApplicationFragment puts.
     */
    static SingleAppPermissionActivity start(Context context, String pkg) {
        // data_from 2 matches what the by-application list passes. UID is sent even when pkg names
        // another package, as in the not-installed test.
        Intent intent = new Intent(context, SingleAppPermissionActivity.class)
                .putExtra("data_package", pkg).putExtra("data_uid", UID)
                .putExtra("data_name", "Maps").putExtra("data_from", 2);
        // setup() creates, starts and resumes the activity and makes it visible; the idle then
        // runs the fragment transactions it posted.
        SingleAppPermissionActivity activity =
                Robolectric.buildActivity(SingleAppPermissionActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The fragment the user sees: the container also holds the hidden all-permissions list.
     */
    static Fragment shown(SingleAppPermissionActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // If several fragments are visible, the last one in the manager's list wins; null means
        // none is visible.
        Fragment shown = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                shown = fragment;
            }
        }
        return shown;
    }

    /**
     * The row views of the shown list, laid out as the screen lays them.
     */
    static View row(ListView list, int position) {
        // Passing no view to reuse makes the adapter inflate and bind a fresh row, as the screen
        // does for a row shown for the first time.
        return list.getAdapter().getView(position, null, list);
    }

    static int stateIcon(View row) {
        ImageView state = row.findViewById(R.id.iv_permission_stats);
        // Returns the resource id the drawable was created from, or 0 when the icon is hidden, so
        // a row with no state reads as 0.
        return state.getVisibility() == View.VISIBLE
                ? shadowOf(state.getDrawable()).getCreatedFromResId() : 0;
    }

    static String label(View row) {
        return ((TextView) row.findViewById(R.id.permission_name)).getText().toString();
    }

    @Test
    public void showsTheAppsGroupsAndOpensTheDetail() {
        installMaps(mContext);
        SingleAppPermissionActivity activity = start(mContext, PKG);
        assertEquals("Security", activity.getActionBar().getTitle());
        View root = shown(activity).getView();
        assertEquals("Maps", ((TextView) root.findViewById(R.id.app_name)).getText().toString());
        assertNotNull(((ImageView) root.findViewById(R.id.app_icon)).getDrawable());
        ListView list = root.findViewById(R.id.list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            // Each row becomes label:state, where - means no icon and fixed stands for any icon
            // other than allow or deny.
            rows.append(label(row)).append(':').append(stateIcon(row) == 0 ? "-"
                    : stateIcon(row) == R.drawable.ic_permission_allow ? "allow"
                    : stateIcon(row) == R.drawable.ic_permission_deny ? "deny" : "fixed")
                    .append(';');
        }
        // Group rows head their sub items; the app was just installed, so nothing is granted.
        assertEquals("Location:-;Use location:deny;Camera:-;Take pictures:deny;Contacts:-;"
                + "Read contacts:fixed;Modify contacts:fixed;SMS:-;Send SMS:fixed;Send MMS:fixed;"
                + "Read messages:fixed;", rows.toString());

        // A group row that heads sub items opens nothing; its sub item opens the detail.
        shadowOf(list).performItemClick(4);
        // Position 4 is the Contacts group row, so the group list stays in front after that click.
        // The next click, on position 5 (Read contacts), opens the detail.
        assertTrue(shown(activity) instanceof SingleAppPermissionFragment);
        shadowOf(list).performItemClick(5);
        assertTrue(shown(activity) instanceof SingleAppPermissionsDetailFragment);
    }

    @Test
    public void menuShowsEveryRequestedPermission() {
        installMaps(mContext);
        SingleAppPermissionActivity activity = start(mContext, PKG);
        // The all-permissions menu item brings the hidden AppAllPermissionsFragment to the front.
        shadowOf(activity).clickMenuItem(R.id.single_app_all_permission_menu);
        Fragment all = shown(activity);
        assertTrue(all instanceof AppAllPermissionsFragment);
        assertEquals("Maps", ((TextView) all.getView().findViewById(R.id.app_name)).getText()
                .toString());
        ListView list = all.getView().findViewById(R.id.list);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are the adapter's labels: here each requested permission, in request order, as
            // lower-case words without its prefix, so ACCESS_FINE_LOCATION reads access fine
            // location.
            labels.append(list.getAdapter().getItem(i)).append(';');
        }
        assertEquals("access fine location;access coarse location;access background location;"
                + "camera;read contacts;write contacts;send sms;read sms;", labels.toString());
        // Back hides the all-permissions list again and returns to the group list rather than
        // finishing.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof SingleAppPermissionFragment);
    }

    @Test
    public void packageNotInstalledShowsAnEmptyContainer() {
        Device.setUp(mContext);
        // Device.setUp without an install leaves com.example.gone unknown to the package manager.
        SingleAppPermissionActivity activity = start(mContext, "com.example.gone");
        assertEquals("Security", activity.getActionBar().getTitle());
        // With no package to show, the activity adds no fragment and keeps running, with an empty
        // container under the same title.
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(
                R.id.single_app_permission_activity_container)).getChildCount());
        assertEquals(0, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(false, activity.isFinishing());
    }
}
