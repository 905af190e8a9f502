/*
 * Drives the by-access list of SomcCTAMainActivity over the apps that
 * SomcCTAMainActivityTest.installApps sets up, and reads each row back as text. The list shows
 * each permission group with an allowed count over the counted apps; some groups are followed by
 * rows for single permissions. Tapping a single-permission row starts
 * SinglePermissionAppsActivity, and the last row opens a sublist of permissions defined by apps.
 */
package com.velnenor.cta;

import static com.velnenor.cta.SomcCTAMainActivityTest.installApps;
import static com.velnenor.cta.SomcCTAMainActivityTest.launch;
import static com.velnenor.cta.SomcCTAMainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.widget.ListView;

import com.velnenor.device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowByAccessFragmentTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Opens the by-access list from the drawer's third item. */
    private static ListView openByAccess(SomcCTAMainActivity activity) {
        ListView drawer = activity.findViewById(R.id.left_drawer_child);
        // Position 2 with id 2 selects the third drawer entry. Idling the main looper lets the
        // fragment switch run before the list is looked up.
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(android.R.id.list);
    }

    /** Each row of the list as its shown texts joined by spaces. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing no view to reuse makes the adapter build a fresh row for position i. The
            // texts of that row, joined by spaces, are what the tests compare.
            rows.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    @Test
    public void listsGroupsWithCountsAndChildRows() throws Exception {
        installApps(mContext);
        SomcCTAMainActivity activity = launch();
        // Each group row reads allowed over counted apps, so Call logs 1/1 means one counted app
        // has it and is allowed. Single-permission rows follow their group and carry no count.
        ListView list = openByAccess(activity);
        // Counted over the launcher apps: the system app Sync without one is left out.
        assertEquals(Arrays.asList("Body sensors 0/0 apps allowed",
                "Calendar 0/0 apps allowed", "Read calendar", "Modify calendar",
                "Call logs 1/1 apps allowed", "Read call log", "Modify call log",
                "Camera 0/1 apps allowed", "Contacts 0/1 apps allowed", "Read contacts",
                "Modify contacts", "Files and media 0/0 apps allowed",
                "Location 1/1 apps allowed", "Microphone 0/0 apps allowed",
                "Music and audio 0/0 apps allowed", "Notifications 0/0 apps allowed",
                "Phone 1/1 apps allowed", "Make phone calls", "Forward calls",
                "Photos and videos 0/0 apps allowed",
                "Read app certificate fingerprints 0/0 apps allowed",
                "See installed apps 0/1 apps allowed", "SMS 0/0 apps allowed", "Send SMS",
                "Send MMS", "Read messages", "Modify messages", "Receive SMS", "Receive MMS",
                "Use network 0/1 apps allowed"), rows(list));
    }

    @Test
    public void tappingARowStartsItsScreen() {
        installApps(mContext);
        SomcCTAMainActivity activity = launch();
        ListView list = openByAccess(activity);
        // Finds the row by its text, so the position does not depend on how many rows come before
        // it.
        int row = rows(list).indexOf("Read call log");
        // The position also serves as the id. The row view is null, so the click handler works
        // from the position alone.
        list.performItemClick(null, row, row);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SinglePermissionAppsActivity.class.getName(),
                started.getComponent().getClassName());
        assertEquals("android.permission-group.CALL_LOG",
                started.getStringExtra("com.velnenor.cta.PERMISSIONGROUP_NAME"));
        assertEquals("android.permission.READ_CALL_LOG",
                started.getStringExtra("com.velnenor.cta.PERMISSION_NAME"));
        // The -1 default keeps a missing index extra from matching 2.
        assertEquals(2, started.getIntExtra("com.velnenor.cta.PERMISSION_INDEX", -1));
    }

    @Test
    public void otherRelatedShowsTheAppsOwnGroupsAndBackReturns() throws Exception {
        installApps(mContext);
        // A dangerous, installed permission defined by the vpn package itself. It sets no group,
        // which is why it appears under Other permissions.
        PermissionInfo tunnel = new PermissionInfo();
        tunnel.name = "com.example.vpn.permission.TUNNEL";
        tunnel.packageName = "com.example.vpn";
        tunnel.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        tunnel.flags = PermissionInfo.FLAG_INSTALLED;
        tunnel.nonLocalizedLabel = "Open tunnels";
        shadowOf(mContext.getPackageManager()).addPermissionInfo(tunnel);
        PackageInfo vpn = Device.install(mContext, "com.example.vpn", "Vpn", 10106, 34, false,
                true, tunnel.name);
        // Device.install returns the package it made. Declaring the permission on it and
        // installing it again through the shadow makes the vpn package the permission's owner.
        vpn.permissions = new PermissionInfo[] {tunnel};
        shadowOf(mContext.getPackageManager()).installPackage(vpn);
        SomcCTAMainActivity activity = launch();
        ListView list = openByAccess(activity);
        List<String> groups = rows(list);
        // The app-defined permission adds one last row, with its count in brackets.
        assertEquals("Other permissions (1)", groups.get(groups.size() - 1));

        // Clicks the last row with id 0; after the idle, the same ListView shows the sublist.
        list.performItemClick(null, groups.size() - 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Open tunnels 0/1 apps allowed"), rows(list));
        activity.onBackPressed();
        // Back restores the group list exactly, and the activity keeps running, so the back press
        // went to the list rather than closing the screen.
        assertEquals(groups, rows(list));
        assertEquals(false, activity.isFinishing());
    }
}
