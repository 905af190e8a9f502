/*
 * A variant of PreSettingDialog that lists the app's permissions through
 * LegacyPermissionOperationAdapter and, when OK is pressed, persists the adapter's choices before
 * dismissing. showDialog builds the adapter first and shows the dialog only for a non-system app
 * that has at least one item. show() then triggers onCreate, which builds the view and writes the
 * package's requested permissions and their skip flags to the permission database. The header
 * always uses the deny text, whatever the app's target SDK.
 */
package com.velnenor.cta.service;

import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.cta.LegacyPermissionOperationAdapter;
import com.velnenor.cta.R;
import com.velnenor.cta.model.AppPermissions;
import com.velnenor.cta.provider.AppPermissionProviderInfo;
import com.velnenor.cta.provider.PermissionDataCache;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.cta.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class LegacyAppPreSettingDialog extends PreSettingDialog {

    private static final String TAG = LegacyAppPreSettingDialog.class.getSimpleName();
    protected LegacyPermissionOperationAdapter mLegacyAdapter;
    /**
     * Kept here because the base class stores only the AppPermissions built from the package info.
     */
    private final PackageInfo mPackageInfo;

    public LegacyAppPreSettingDialog(Context context,
        ApplicationInfo appInfo, PackageInfo packageInfo) {
        super(context, appInfo, packageInfo);

        mPackageInfo = packageInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view is built before the CTA switch is checked; when the switch is off the dialog is
        // dismissed as soon as it shows, but the database init below still runs.
        prepareDialog();
        boolean isCtaOn = PermissionDataCache.getInstance().isCTAOn();
        Utils.Log.d(TAG, "isCTAOn=" + isCtaOn);
        if (!isCtaOn) {
            Utils.Log.d(TAG, "ignore permission check for new added app");
            setOnShowListener(dialog -> endDialog());
        }

        // Runs on every create, whether or not CTA is on.
        initPackageStateInCtaDb(mContext, mAppPermissions, mAppInfo.packageName, mPackageInfo);
    }

    /**
     * Init package state in DB: writes the requested permissions of the package
     * together with their skip flags.
     */
    private void initPackageStateInCtaDb(Context context, AppPermissions appPermissions,
            String packageName, PackageInfo packageInfo) {
        PackageManager pm = context.getPackageManager();
        PermissionDataHelper permissionDatabaseHelper =
                 new PermissionDataHelper(context, "sqlite");
        List<Integer> applyList = new ArrayList<>();
        List<Integer> applySkipList = new ArrayList<>();

        try {
            // Looked up again to get the uid; a failed lookup or any exception from the database
            // write is logged, and the method returns without retrying.
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName,
                                                     PackageManager.GET_META_DATA);
            // Walks every index of PERMISSION_COLUMNS and records the requested ones. The two
            // lists stay parallel: if indexes 3 and 7 are requested and only 7 is
            // custom-group-relative, applyList is [3, 7] and applySkipList is [0, 1].
            for (int i = 0;
                 i < AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS.length; i++) {
                if (Utils.isPermissionRequested(context, i, packageInfo)) {
                    applyList.add(i);
                    if (Utils.isCustomPermissionGroupRelativeIndex(i)) {
                        applySkipList.add(1);
                    } else {
                        applySkipList.add(0);
                    }
                }
            }
            permissionDatabaseHelper.setPermissionClearData(appInfo.uid, appInfo.packageName,
                                                     applyList, applySkipList);
        } catch (Exception e) {
            Utils.Log.e(TAG, "catch exception:" + e.toString());
        }
    }

    @Override
    public void endDialog() {
        dismiss();
    }

    @Override
    protected void prepareDialog() {
        View convertView = getLayoutInflater().inflate(R.layout.pre_setting_dialog, null);
        setContentView(convertView);

        int statusBarHeight = getStatusBarHeight();

        // make the status bar placeholder as high as the real status bar
        ((TextView)convertView.findViewById(R.id.statusbar)).setHeight(statusBarHeight);

        TextView headerLine1 = ((TextView)convertView.findViewById(R.id.cta_pre_setting_header_l1));
        TextView headerLine2 = ((TextView)convertView.findViewById(R.id.cta_pre_setting_header_l2));
        ListView listView = ((ListView)convertView.findViewById(R.id.list));
        // These views are found through the dialog's own findViewById, which searches the content
        // view set above.
        Button okButton = ((Button)findViewById(R.id.btn_ok));
        ImageView appIconView = ((ImageView) findViewById(R.id.app_icon));
        TextView appNameView = (TextView) findViewById(R.id.app_name);
        TextView emptyView = (TextView)convertView.findViewById(R.id.empty_view);

        // mLegacyAdapter is created in showDialog before show(), and show() is what runs onCreate
        // and this method, so it is set by now.
        listView.setAdapter(mLegacyAdapter);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLegacyAdapter != null) {
                    // The user's choices are persisted before dismissing; endDialog alone does not
                    // save them.
                    mLegacyAdapter.persistentPermissions();
                }
                endDialog();
            }
        });

        Resources resources = mContext.getResources();
        headerLine1.setText(resources.getString(R.string.cta_pre_setting_header_deny_l1_txt));
        headerLine2.setText(resources.getString(R.string.cta_pre_setting_header_l2_txt));
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        mLegacyAdapter.notifyDataSetChanged();

        PackageManager pm = mContext.getPackageManager();
        try {
            appIconView.setImageDrawable(pm.getApplicationIcon(mAppInfo.packageName));
        } catch (Exception e) {
            Utils.Log.e(TAG, "failed to get application icon", e);
        }
        appNameView.setText(mAppInfo.loadLabel(pm));

        // we do not want user can use this dialog if press back or press outside.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    public void showDialog() {
        if (mAppInfo == null) {
            return;
        }

        if (Utils.isSystemApp(mAppInfo)) {
            Utils.Log.d(TAG, "system app, ignore");
            return;
        }

        mLegacyAdapter = new LegacyPermissionOperationAdapter(mContext, mAppPermissions);
        if (mLegacyAdapter.getCount() == 0) {
            Utils.Log.d(TAG, "No runtime permissions need to check, don't show dialog");
            return;
        }

        // The window type is set before show() so the dialog can appear over other apps; the
        // action bar is hidden after it has shown.
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        show();

        // no need to show actionbar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
