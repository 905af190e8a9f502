/*
 * Lists a fixed set of packages, skipping any that are not installed, and lets the user open each
 * one or manage whether it is enabled. Enabled state is read and written through
 * SpecialAppsConfigActivity's static helpers. The SPECIAL_HANDLE_PKG row gets an on/off switch.
 * Every other row has a settings button that opens SpecialAppsConfigActivity; tapping the row
 * launches the app, or shows an ErrorHandleAlertDialog when it is disabled. The switch listener,
 * the settings button and the confirm callbacks all address rows by their position in
 * mSpecialAppsList.
 */
package com.velnenor.cta;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.cta.ui.ErrorHandleAlertDialog;
import com.velnenor.cta.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * For special application permission, ex:Sony
 */

public class SpecialAppsActivity extends Activity implements
        CompoundButton.OnCheckedChangeListener, ErrorHandleAlertDialog.IConfirm {

    private static final String TAG = SpecialAppsActivity.class.getSimpleName();

    public static final String SPECIAL_HANDLE_PKG = "com.meizu.assistant";
    public static final String GAME_ENHANCE_PKG = "com.velnenor.gameenhancer";
    public final static String FM_VOICE_ASSISTANT_PKG = "com.fm.voiceassistant.sony";
    public final static String FM_SAFE_PKG = "com.fm.safe.sony";
    private Context mContext;

    /**
     * This order sets the list order. Packages missing on the device are dropped in
     * initSpecialApps, so a position in mSpecialAppsList need not match an index in this array.
     */
    private static final String[] sApps = new String[]{
            GAME_ENHANCE_PKG,
            FM_SAFE_PKG,
            FM_VOICE_ASSISTANT_PKG,
            SPECIAL_HANDLE_PKG,};

    /**
     * Filled once in onCreate and never changed afterwards, so positions stored in view tags keep
     * pointing at the same rows.
     */
    private List<SpecialAppListViewParam> mSpecialAppsList = new ArrayList<>();
    private ListView mListView;
    SpecialAppsListViewAdapter specialAppsListViewAdapter;
    /**
     * Created at the end of onCreate and released in onDestroy; createDialog does nothing while it
     * is null or already showing.
     */
    private ErrorHandleAlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Check variant name
        if(!Utils.isVariantNameAsChina()){
            Utils.Log.e(TAG, "Only Support for China");
            return;
        }
        mContext = this;
        setContentView(R.layout.special_apps_activity);
        hiddenActionBar();
        initSpecialApps();
        mListView = (ListView) findViewById(R.id.app_listView);

        specialAppsListViewAdapter = new SpecialAppsListViewAdapter();
        mListView.setAdapter(specialAppsListViewAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The SPECIAL_HANDLE_PKG row is never launched; it is controlled only through its
                // switch.
                String packageName = mSpecialAppsList.get(position).packageName;
                Utils.Log.d(TAG, "packageName: " + packageName + ",position:" + position);
                if (SPECIAL_HANDLE_PKG.equals(packageName)) {
                    // do nothing
                    Utils.Log.w(TAG, "Do not open assistant!");
                } else {
                    // An enabled app is opened through the intent Utils builds for it, and the
                    // game-enhance package also gets a launch_way extra. A disabled one gets a
                    // SPECIAL_AC dialog with no confirm callback and position -1.
                    if (SpecialAppsConfigActivity.checkAppEnabled(mContext, packageName)) {
                        Intent intent = Utils.getSpecialActivity(mContext, packageName);
                        if (intent == null) {
                            Utils.Log.e(TAG, "Can't start Activity for package:" + packageName);
                        } else {
                            if (GAME_ENHANCE_PKG.equals(packageName)) {
                                intent.putExtra("launch_way",
                                        "from_special_features");
                            }
                            startActivity(intent);
                        }
                    } else {
                        createDialog(packageName, ErrorHandleAlertDialog.SPECIAL_AC, null, -1);
                    }
                }
            }
        });
        specialAppsListViewAdapter.notifyDataSetChanged();

        Button backButton = (Button) findViewById(R.id.back_icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mDialog = ErrorHandleAlertDialog.newInstance();
    }

    @Override
    protected void onDestroy() {
        // Releases the dialog before the activity goes away and clears the field, so createDialog
        // sees null afterwards.
        if (mDialog != null) {
            mDialog.destroyDialog();
            mDialog = null;
        }
        super.onDestroy();
    }

    private void hiddenActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    private class SpecialAppsListViewAdapter extends BaseAdapter {

        public SpecialAppsListViewAdapter() {
        }

        @Override
        public int getCount() {
            return mSpecialAppsList.size();
        }

        @Override
        public Object getItem(int index) {
            return mSpecialAppsList.get(index);

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two layouts: type 0 with a settings button, type 1 with a switch. The count must
            // cover both values from getItemViewType so ListView recycles a view only into a row
            // of the same type, which the holder casts in getView rely on.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            String packageName = mSpecialAppsList.get(position).packageName;
            if (SPECIAL_HANDLE_PKG.equals(packageName)) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            final ClickViewHolder clickViewHolder;
            final SwitchViewHolder switchViewHolder;

            final SpecialAppListViewParam param = mSpecialAppsList.get(position);

            int type = getItemViewType(position);
            switch (type) {
                case 0:
                    if (view == null) {
                        view = LayoutInflater.from(mContext).inflate(
                                R.layout.special_apps_adapter, null);
                        clickViewHolder = new ClickViewHolder();
                        clickViewHolder.ivAppIcon = (ImageView) view.findViewById(R.id.special_app_icon);
                        //Set app_name
                        clickViewHolder.tvName = (TextView) view.findViewById(R.id.special_app_label);
                        clickViewHolder.ivSettingIcon = (ImageButton) view.findViewById(R.id.special_app_setting);
                        view.setTag(clickViewHolder);
                    } else {
                        clickViewHolder = (ClickViewHolder) view.getTag();
                    }
                    clickViewHolder.tvName.setText(param.labelName);
                    clickViewHolder.ivAppIcon.setImageDrawable(param.icon);
                    // The click handler reads the row position back from the button's tag and
                    // passes it to gotoConfigActivity, which rejects out-of-range values.
                    clickViewHolder.ivSettingIcon.setTag(position);
                    clickViewHolder.ivSettingIcon.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            int position = (Integer) view.getTag();
                            gotoConfigActivity(position);

                        }
                    });

                    break;
                case 1:
                    if (view == null) {
                        view = LayoutInflater.from(mContext).inflate(
                                R.layout.special_apps_adapter_switch, null);
                        switchViewHolder = new SwitchViewHolder();
                        switchViewHolder.ivAppIcon = (ImageView) view.findViewById(R.id.special_app_icon);
                        switchViewHolder.tvName = (TextView) view.findViewById(R.id.special_app_label);
                        switchViewHolder.stopSwitch = (Switch) view.findViewById(R.id.stop_function_switch);
                        view.setTag(switchViewHolder);
                    } else {
                        switchViewHolder = (SwitchViewHolder) view.getTag();
                    }
                    switchViewHolder.tvName.setText(param.labelName);
                    switchViewHolder.ivAppIcon.setImageDrawable(param.icon);
                    // Each time the row is bound, the switch shows the stored enabled state.
                    // onCheckedChanged reads the row from the tag set below and writes the new
                    // state back.
                    switchViewHolder.stopSwitch
                            .setChecked(SpecialAppsConfigActivity
                                    .checkAppEnabled(mContext, param.packageName));
                    switchViewHolder.stopSwitch.setOnCheckedChangeListener(SpecialAppsActivity.this);
                    switchViewHolder.stopSwitch.setTag(position);

                    break;

            }

            return view;
        }
    }

    private static class ClickViewHolder {
        ImageView ivAppIcon;
        TextView tvName;
        ImageButton ivSettingIcon;
    }

    private static class SwitchViewHolder {
        ImageView ivAppIcon;
        TextView tvName;
        Switch stopSwitch;
    }

    /**
     * Looks up each package with the package manager and keeps its label and icon. A
     * NameNotFoundException is only logged, so an uninstalled package leaves no row.
     */
    private void initSpecialApps() {
        for (String packageName : sApps) {
            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(
                        packageName, PackageManager.GET_META_DATA);
                if (info != null) {
                    SpecialAppListViewParam param = new SpecialAppListViewParam();
                    param.packageName = packageName;
                    param.labelName = info.loadLabel(getPackageManager()).toString();
                    param.icon = info.loadIcon(getPackageManager());
                    mSpecialAppsList.add(param);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // can't get right package, ignore it
                Utils.Log.e(TAG, packageName + " not found");
            }
        }
    }

    /**
     * Row data cached at startup, so getView does not query the package manager for labels and
     * icons.
     */
    private static class SpecialAppListViewParam {
        String labelName;
        String packageName;
        Drawable icon;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag holds the row position set in getView. The new checked state is written straight
        // to the stored setting, with no confirmation dialog.
        if (buttonView != null) {
            int pos = (Integer) buttonView.getTag();
            SpecialAppListViewParam param = mSpecialAppsList.get(pos);
            Utils.Log.d(TAG, "onCheckedChanged pos="
                    + pos + ", " + isChecked + ", "
                    + param.labelName);
            SpecialAppsConfigActivity.setAppEnabled(mContext, param.packageName, isChecked);
        }
    }

    /**
     * Builds the dialog with the app's icon and label and passes type, iConfirm and pos through
     * unchanged. Does nothing when the dialog is missing or already showing, and only logs when
     * the package cannot be found.
     */
    public void createDialog(String pkg, int type, ErrorHandleAlertDialog.IConfirm iConfirm, int pos) {
        try {
            if (mDialog != null && !mDialog.isShowing()) {
                ApplicationInfo info = getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
                Drawable icon = null;
                String label = "";
                if (info != null) {
                    icon = info.loadIcon(getPackageManager());
                    label = info.loadLabel(getPackageManager()).toString();
                    mDialog.createDialog(this, icon, label, type, iConfirm, pos);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // can't get right package, ignore it
            Utils.Log.e(TAG, pkg + " not found");
        }

    }

    @Override
    public void negative() {
        // Redraws the list so every switch is re-read from the stored enabled state.
        specialAppsListViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void positive(int pos) {
        // Disables the app at pos only when pos indexes the list; -1 and other out-of-range values
        // are only logged.
        final int size = mSpecialAppsList.size();
        if (pos >= 0 && pos < size) {
            SpecialAppListViewParam param = mSpecialAppsList.get(pos);
            SpecialAppsConfigActivity.setAppEnabled(this, param.packageName, false);
        } else {
            Utils.Log.e(TAG, "argument error.");
        }
    }

    /**
     * Opens the config activity for the app at the given list position.
     *
     * @param pos position in the app list
     */
    public void gotoConfigActivity(int pos) {
        // Guards against stale or out-of-range positions from button tags before indexing the
        // list.
        if (pos < 0 || pos >= mSpecialAppsList.size()) {
            Utils.Log.e(TAG, "select item index error!" + pos);
            return;
        }

        final String packageName = mSpecialAppsList.get(pos).packageName;
        Utils.Log.d(TAG, "position:" + pos
                + ", packageName=" + packageName);

        // Passes the package name and the cached label as extras to SpecialAppsConfigActivity.
        Intent intent = new Intent(mContext, SpecialAppsConfigActivity.class);
        intent.putExtra("package_name", packageName);
        intent.putExtra("app_label", mSpecialAppsList.get(pos).labelName);
        startActivity(intent);
    }
}
