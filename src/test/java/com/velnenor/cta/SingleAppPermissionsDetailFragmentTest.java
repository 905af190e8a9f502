/*
 * Robolectric tests for the detail screen of one permission, reached from one app's permission
 * list. Each test installs the sample app and starts SingleAppPermissionActivity through the
 * helpers shared from SingleAppPermissionActivityTest. It then taps a list row to bring up the
 * detail view and clicks its radio choices or switch. Results are read back from the package
 * manager's grant state for PKG, so a choice only counts if it reaches the real grant. The order
 * is always: install, start, click a row, then read the view of the fragment now shown.
 */
package com.velnenor.cta;

import static com.velnenor.cta.SingleAppPermissionActivityTest.PKG;
import static com.velnenor.cta.SingleAppPermissionActivityTest.UID;
import static com.velnenor.cta.SingleAppPermissionActivityTest.installMaps;
import static com.velnenor.cta.SingleAppPermissionActivityTest.label;
import static com.velnenor.cta.SingleAppPermissionActivityTest.row;
import static com.velnenor.cta.SingleAppPermissionActivityTest.shown;
import static com.velnenor.cta.SingleAppPermissionActivityTest.start;
import static com.velnenor.cta.SingleAppPermissionActivityTest.stateIcon;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SingleAppPermissionsDetailFragmentTest {
    /**
     * JUnit applies a rule field around every test method, and the field must be public for JUnit
     * to accept it.
     */
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    /**
     * This is the Robolectric application context; its package manager holds the installed apps
     * and the grants the tests read back.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * openDetail sets this, so a test can later drive the activity's menu while the detail screen
     * is up.
     */
    private SingleAppPermissionActivity mActivity;

    /**
     * Opens the per-app screen of the installed app and taps the row at the position.
     */
    private View openDetail(int position) {
        installMaps(mContext);
        mActivity = start(mContext, PKG);
        ListView list = shown(mActivity).getView().findViewById(R.id.list);
        // The view is fetched again after the click, because the radio buttons the tests use
        // belong to the detail view shown after the tap, not to the list.
        shadowOf(list).performItemClick(position);
        return shown(mActivity).getView();
    }

    /**
     * The grant is read from the package manager, not from the UI, so each click is checked by its
     * real effect on PKG.
     */
    private boolean granted(String permission) {
        return mContext.getPackageManager().checkPermission(permission, PKG)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The visible radio choices, by their text.
     */
    private static String choices(View detail) {
        // Each visible choice's text is added with a trailing semicolon, always in the order
        // always, foreground, ask, deny. Hidden buttons add nothing, so a group showing only two
        // choices gives a string like "Allow;Don't allow;".
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.rb_allow_always, R.id.rb_allow_foreground,
                R.id.rb_ask_each_time, R.id.rb_deny}) {
            TextView choice = detail.findViewById(id);
            if (choice.getVisibility() == View.VISIBLE) {
                text.append(choice.getText()).append(';');
            }
        }
        return text.toString();
    }

    @Test
    public void contactsDenyAndAllowChangeTheGrant() {
        // Row 5 of the app's list is the contacts entry, as the label check after going back
        // confirms.
        View detail = openDetail(5);
        assertEquals("Read contacts access for this app", ((TextView) detail.findViewById(
                R.id.tv_permission_description)).getText().toString());
        assertEquals("Allow;Don't allow;", choices(detail));

        // Allowing and then denying shows that the grant follows every click, not just the first.
        detail.findViewById(R.id.rb_allow_always).performClick();
        assertEquals(true, granted(Manifest.permission.READ_CONTACTS));
        detail.findViewById(R.id.rb_deny).performClick();
        assertEquals(false, granted(Manifest.permission.READ_CONTACTS));

        // The home item leads back to the list. Row 5 must now carry the fixed-deny icon for the
        // denial just made.
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        ListView list = shown(mActivity).getView().findViewById(R.id.list);
        assertEquals("Read contacts", label(row(list, 5)));
        assertEquals(R.drawable.ic_permission_deny_fixed, stateIcon(row(list, 5)));
    }

    @Test
    public void locationChoicesGrantForegroundBackgroundAndAccuracy() {
        // Row 1 is location, the one group here that offers all four choices.
        View detail = openDetail(1);
        assertEquals("Allow all the time;Allow only while using the app;Ask every time;"
                + "Don't allow;", choices(detail));

        // Allow all the time grants fine, coarse and background location together.
        detail.findViewById(R.id.rb_allow_always).performClick();
        assertEquals(true, granted(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(true, granted(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertEquals(true, granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION));

        // Allow only while using keeps fine and coarse but takes back background.
        detail.findViewById(R.id.rb_allow_foreground).performClick();
        assertEquals(true, granted(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(true, granted(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertEquals(false, granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION));

        // The precise switch is visible once location is allowed and starts on while fine is
        // granted. Turning it off revokes only fine, so coarse stays.
        Switch precise = detail.findViewById(R.id.location_precise_switch);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.precise_location_layout).getVisibility());
        assertEquals(true, precise.isChecked());
        precise.performClick();
        assertEquals(false, granted(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(true, granted(Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    @Test
    public void storageChoiceCancelledByTouchOutsideIsUndone() {
        // The app is installed here with storage as its only requested permission, which puts
        // storage at row 0 instead of using installMaps.
        Device.setUp(mContext);
        Device.install(mContext, PKG, "Maps", UID, 30, false, true,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        mActivity = start(mContext, PKG);
        ListView list = shown(mActivity).getView().findViewById(R.id.list);
        shadowOf(list).performItemClick(0);
        View detail = shown(mActivity).getView();

        detail.findViewById(R.id.rb_allow_always).performClick();
        // Allow opens a dialog. The test cancels it as a touch outside would, then idles the main
        // looper so the cancel work runs. The radio must then return to Don't allow with storage
        // still ungranted.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, ((RadioButton) detail.findViewById(R.id.rb_deny)).isChecked());
        assertEquals(false, granted(Manifest.permission.READ_EXTERNAL_STORAGE));
    }
}
