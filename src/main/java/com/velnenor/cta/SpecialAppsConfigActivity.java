/*
 * Shows a settings screen for one package, whose name and label arrive as intent extras. Its list
 * has one row that pins a home-screen shortcut and one row that turns the app on or off. onCreate
 * reads the extras and builds the list through SpecialAppsConfigAdapter. A click on the shortcut
 * row pins a shortcut, or opens a dialog when the app is user-disabled; that dialog's positive
 * callback re-enables the app. The static setAppEnabled and checkAppEnabled are shared with the
 * adapter and SpecialTransparentActivity, so all three treat only the user-disabled state as off.
 * The pinned shortcut points at SpecialTransparentActivity, not at the app itself.
 */
package com.velnenor.cta;

import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.cta.ui.ErrorHandleAlertDialog;
import com.velnenor.cta.util.Utils;

/**
 * Implements IConfirm so that ErrorHandleAlertDialog can report the user's choice back through
 * positive and negative.
 */
public class SpecialAppsConfigActivity extends Activity implements AdapterView.OnItemClickListener,
        ErrorHandleAlertDialog.IConfirm {

    /**
     * Log tag.
     */
    private static final String TAG = SpecialAppsConfigActivity.class.getSimpleName();

    /**
     * Start SpecialTransparentActivity's extra data.
     */
    public static final String DATA_PACKAGE_NAME = "package_name";

    /**
     * Extra key for the display label; the shortcut intent reuses it, and so does
     * SpecialTransparentActivity when it reopens this screen.
     */
    public static final String DATA_APP_LABEL = "app_label";

    /**
     * Extra key for the target activity class; only the shortcut intent and
     * SpecialTransparentActivity use it, and onCreate here never reads it.
     */
    public static final String DATA_COMPONENT_CLASS = "class_name";

    /**
     * Extra info data. If comes from home screen.
     */
    public static final String DATA_FROM_HOME_SCREEN = "home_screen";

    /**
     * Use for list show apps.
     */
    private ListView mList;

    /**
     * Adapter for apps info list.
     */
    private SpecialAppsConfigAdapter mAdapter;

    /**
     * Use for make sure change enable state, check enable state.
     */
    private String mPackageName = "";

    /**
     * Use for create shortcut name
     */
    private String mLabelName = "";

    /**
     * Use for show disable app.
     */
    private boolean mIsFromHomeScreen;

    /**
     * Use for Settings context.
     */
    private Context mSettingsContext = null;

    /**
     * Alert dialog shown when the app is disabled.
     */
    private ErrorHandleAlertDialog mDialog;

    /**
     * Use for related CTA shortcut.
     */
    private ShortcutManager mShortcutManager;

    /**
     * Default options menu.
     *
     * @param menu
     *            option menu
     * @return result of the default implementation
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reads the app info from the intent and sets up the views and shortcut manager.
     *
     * @param savedInstanceState
     *            savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_settting_activity);
        Intent intent = getIntent();
        if (intent == null) {
            Utils.Log.e(TAG, "Intent is null");
            return;
        }
        // A missing or empty package name ends the activity at once, because every row, dialog and
        // enable check works on this one package.
        mPackageName = intent.getStringExtra(DATA_PACKAGE_NAME);
        if (TextUtils.isEmpty(mPackageName)) {
            Utils.Log.w(TAG, "package name is empty, finish activity.");
            finish();
            return;
        }
        // The label may be null; it is used for the title and in toast text, but the shortcut's
        // own label comes from the package manager.
        mLabelName = intent.getStringExtra(DATA_APP_LABEL);
        // True only when SpecialTransparentActivity forwarded here because the app was disabled;
        // onResume reads it to decide on the toast.
        mIsFromHomeScreen = intent.getBooleanExtra(DATA_FROM_HOME_SCREEN, false);
        hiddenActionBar();
        // initView creates the adapter, and the adapter's constructor calls getLabelName, so
        // mLabelName must be set before this call.
        initView();
        try {
            // When the Settings package context is found, it supplies the ShortcutManager and
            // builds the ShortcutInfo; if the lookup throws, the context stays null and this
            // activity's own context is used in both places.
            mSettingsContext = createPackageContext("com.android.settings",
                    Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            Utils.Log.e(TAG, "catch exception:" + e.toString());
        }

        if (mSettingsContext != null) {
            mShortcutManager = mSettingsContext.getSystemService(ShortcutManager.class);
        } else {
            mShortcutManager = getSystemService(ShortcutManager.class);
        }
        mDialog = ErrorHandleAlertDialog.newInstance();
    }

    /**
     * Use for turn off feature, show a toast.
     */
    @Override
    protected void onResume() {
        // Runs on every resume, so coming back to this screen while the app is still user-disabled
        // shows the toast again.
        if (mIsFromHomeScreen && !checkAppEnabled(this, mPackageName)) {
            Toast.makeText(this, getResources().getString(R.string.create_shortcut_error3),
                    Toast.LENGTH_LONG).show();
        }
        // Rebinding the rows reads checkAppEnabled again, so the switch catches up with state
        // changes made while the screen was paused.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    /**
     * Use for destroy the dialog.
     */
    @Override
    protected void onDestroy() {
        // Releases the dialog and clears the reference, so createDialog, which checks for null,
        // cannot use it afterwards.
        if (mDialog != null) {
            mDialog.destroyDialog();
            mDialog = null;
        }
        super.onDestroy();
    }

    private void hiddenActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.hide();
    }

    /**
     * Use for get apps label name.
     *
     * @return mLabelName
     */
    public String getLabelName() {
        return mLabelName;
    }

    /**
     * Sets up the function list, back button and title.
     */
    private void initView() {
        mList = (ListView) findViewById(R.id.list_function);
        mAdapter = new SpecialAppsConfigAdapter(this, mPackageName);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        mAdapter.notifyDataSetChanged();
        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView appName = (TextView) findViewById(R.id.app_name);
        appName.setText(mLabelName);
    }

    /**
     * Configuration change handling.
     *
     * @param newConfig
     *            Configuration newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * ctrl the option item.
     *
     * @param item
     *            MenuItem item
     * @return result of the default implementation
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has been clicked.
     *
     * @param parent
     *            The AbsListView where the click happened
     * @param view
     *            The view within the AbsListView that was clicked
     * @param position
     *            The position of the view in the list
     * @param id
     *            The row id of the item that was clicked
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are matched by their localized title, not by position. Only the shortcut row is
        // handled here; the switch row acts through the adapter's own checked-change listener.
        if (mAdapter.getListMenu().get(position)
                .equals(getResources().getString(R.string.create_shortcut))) {
            // A shortcut is only offered for an app that is not user-disabled; otherwise the
            // dialog first asks to turn it back on.
            if (checkAppEnabled(this, mPackageName)) {
                Intent intentApp = Utils.getSpecialActivity(this, mPackageName);
                if (intentApp != null) {
                    // The class name of the activity found by Utils.getSpecialActivity goes into
                    // the shortcut, so SpecialTransparentActivity can start that component
                    // directly.
                    createShortcut(mPackageName, intentApp.getComponent().getClassName());
                } else {
                    Utils.Log.e(TAG, "Shortcut crate fail:" + mPackageName);
                }
            } else {
                createDialog(ErrorHandleAlertDialog.SETTINGS_AC);
            }
        }
    }

    /**
     * Use to create special effects shortcut for activity.
     *
     * @param pkgName package name
     * @param className class name
     */
    @SuppressWarnings("deprecation")
    private void createShortcut(String pkgName, String className) {
        // If pinned shortcuts are not supported, nothing is built and only an error toast appears.
        if (mShortcutManager.isRequestPinShortcutSupported()) {
            Context context = mSettingsContext != null ? mSettingsContext : this;
            // At most one shortcut is requested per package; if one already exists, the only
            // result is a toast with the label in brackets.
            if (Utils.isShortcutExisted(mShortcutManager, pkgName, context)) {
                Toast.makeText(this,
                        "[" + mLabelName + "]" + getResources()
                                .getString(R.string.create_shortcut_error) + "!", Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // Show toast when special effects app is not installed.
            PackageInfo packageInfo = null;
            try {
                packageInfo = getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this,
                        "[" + mLabelName + "]" + getResources()
                                .getString(R.string.create_shortcut_error2) + "!",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Both the icon and the short label come from the installed app's ApplicationInfo, not
            // from the label extra.
            Drawable d = packageInfo.applicationInfo.loadIcon(getPackageManager());

            // The shortcut opens SpecialTransparentActivity, which checks the enabled state at tap
            // time before it starts the target class.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.setComponent(
                    new ComponentName("com.velnenor.cta", "com.velnenor.cta.SpecialTransparentActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(DATA_PACKAGE_NAME, pkgName);
            intent.putExtra(DATA_COMPONENT_CLASS, className);
            intent.putExtra(DATA_APP_LABEL, mLabelName);

            // Request a pinned shortcut that opens SpecialTransparentActivity for this app.
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, pkgName)
                    .setShortLabel(packageInfo.applicationInfo.loadLabel(getPackageManager()).toString())
                    .setIcon(Icon.createWithBitmap(Utils.drawableToBitmap(d)))
                    .setId(Utils.getShortcutId(pkgName, context)).setIntent(intent).build();
            // The result intent is wrapped in a broadcast PendingIntent and passed to
            // requestPinShortcut as the callback that is sent once the shortcut is pinned.
            Intent result = mShortcutManager.createShortcutResultIntent(shortcutInfo);
            PendingIntent intentSender = PendingIntent.getBroadcast(getApplicationContext(),
                    0, result, PendingIntent.FLAG_MUTABLE);
            mShortcutManager.requestPinShortcut(shortcutInfo, intentSender.getIntentSender());
        } else {
            Toast.makeText(this, getResources().getString(R.string.create_shortcut_error5), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Shows the confirm dialog for the app.
     *
     * @param msgCode
     *            message type
     */
    public void createDialog(int msgCode) {
        try {
            // A dialog that is already showing is not rebuilt, so repeated clicks do not stack
            // dialogs.
            if (mDialog != null && !mDialog.isShowing()) {
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(mPackageName,
                        PackageManager.GET_META_DATA);
                if (appInfo == null) {
                    return;
                }
                // Passes this activity as the IConfirm receiver and -1 as the position; positive
                // receives that value back but does not use it.
                mDialog.createDialog(this, appInfo.loadIcon(getPackageManager()),
                        appInfo.loadLabel(getPackageManager()).toString(), msgCode, this, -1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Utils.Log.e(TAG, mPackageName + " not found");
        }
    }

    /**
     * Click cancel button, dialog's negative callback function.
     */
    @Override
    public void negative() {
        // Rebinds the rows so the switch shows the state that was left unchanged.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Click confirm button, dialog's positive callback function.
     *
     * @param pos
     *            position given to createDialog
     */
    @Override
    public void positive(int pos) {
        // Confirming re-enables the package synchronously, and the refresh then shows the switch
        // as on.
        setAppEnabled(this, mPackageName, true);
        mAdapter.notifyDataSetChanged();
    }

    /*
       Turn on or turn off the app according to its package name.
       Game Enhancer is not disabled here; it is asked to prepare by broadcast instead.
    */
    public static void setAppEnabled(Context context, String pkgName, boolean enable) {
        // Enabling always writes COMPONENT_ENABLED_STATE_ENABLED with SYNCHRONOUS, so the state is
        // written before the call returns. For the gameenhancer package, a broadcast to its state
        // receiver then reports the change.
        if (enable) {
            context.getPackageManager().setApplicationEnabledSetting(pkgName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.SYNCHRONOUS);
            if ("com.velnenor.gameenhancer".equals(pkgName)) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.velnenor.gameenhancer",
                        "com.velnenor.gameenhancer.common.GEComponentEnabledStateChangeReceiver"));
                intent.setAction("com.velnenor.cta.COMPONENT_ENABLED_STATE_ENABLED");
                context.sendBroadcast(intent);
            }
        } else {
            // Turning off the gameenhancer package only sends the preparation broadcast; its
            // enabled state is not changed here, so checkAppEnabled still reports it as on right
            // after this call.
            if ("com.velnenor.gameenhancer".equals(pkgName)) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.velnenor.gameenhancer",
                        "com.velnenor.gameenhancer.common.GEComponentEnabledStateChangeReceiver"));
                intent.setAction("com.velnenor.cta.REQUEST_PREPARATION_COMPONENT_ENABLED_STATE_DISABLED_USER");
                context.sendBroadcast(intent);
            } else {
                // All other packages are set to DISABLED_USER, the only state that checkAppEnabled
                // treats as off.
                context.getPackageManager().setApplicationEnabledSetting(pkgName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                        PackageManager.SYNCHRONOUS);
            }
        }
    }

    /**
     * Only COMPONENT_ENABLED_STATE_DISABLED_USER reads as off; DEFAULT, ENABLED and the other
     * disabled states all return true. getApplicationEnabledSetting throws
     * IllegalArgumentException for a package that is not installed, and that maps to false, so a
     * missing app reads as disabled.
     */
    public static boolean checkAppEnabled(Context context, String pkgName) {
        try {
            int enabledState = context.getPackageManager().getApplicationEnabledSetting(pkgName);
            return enabledState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
        } catch (IllegalArgumentException illegalE) {
            return false;
        }
    }
}
