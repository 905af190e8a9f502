/*
 * A full-screen dialog that lists a newly launched app's runtime permission items through
 * PermissionOperationAdapter so the user can set them. Callers construct it and call showDialog.
 * That method returns without showing for a null or system app, or when the adapter has no items.
 * Otherwise show() triggers onCreate, which builds the view with prepareDialog and, when CTA is
 * off, dismisses the dialog as soon as it appears. prepareDialog reads mAdapter, so it depends on
 * showDialog having created it first.
 */
package com.velnenor.cta.service;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.cta.PermissionOperationAdapter;
import com.velnenor.cta.R;
import com.velnenor.cta.model.AppPermissions;
import com.velnenor.cta.provider.PermissionDataCache;
import com.velnenor.cta.util.Utils;

/**
 * Show dialog which help user to operate permission on launching new application.
 */
public class PreSettingDialog extends Dialog {
    private static final String TAG = "PreSettingDialog";
    protected Context mContext;
    protected AppPermissions mAppPermissions;
    protected ApplicationInfo mAppInfo;
    protected PermissionOperationAdapter mAdapter;

    public PreSettingDialog(Context context, ApplicationInfo appInfo, PackageInfo packageInfo) {
        super(context, R.style.FullScreenDialog);
        Utils.Log.d(TAG, "packageName:"+ (appInfo!=null ? appInfo.packageName : "null"));
        // The dialog window uses the given context, while resources, the package manager and the
        // adapter use the application context.
        mContext = context.getApplicationContext();
        mAppInfo = appInfo;
        // Built eagerly in the constructor, even if showDialog later returns without showing.
        mAppPermissions = new AppPermissions(mContext, packageInfo, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareDialog();
        boolean isCtaOn = PermissionDataCache.getInstance().isCTAOn();
        Utils.Log.d(TAG, "isCTAOn=" + isCtaOn);
        if (!isCtaOn) {
            Utils.Log.d(TAG, "ignore permission check for new added app");
            // With CTA off, the dialog is built and dismissed as soon as it shows; a dismiss here,
            // before show() has marked it shown, would be ignored.
            setOnShowListener(dialog -> endDialog());
        }
    }

    protected void prepareDialog() {
        View convertView = getLayoutInflater().inflate(R.layout.pre_setting_dialog, null);
        setContentView(convertView);

        int statusBarHeight = getStatusBarHeight();

        // make the status bar placeholder as high as the real status bar
        ((TextView)convertView.findViewById(R.id.statusbar)).setHeight(statusBarHeight);

        TextView headerLine1 = ((TextView)convertView.findViewById(R.id.cta_pre_setting_header_l1));
        TextView headerLine2 = ((TextView)convertView.findViewById(R.id.cta_pre_setting_header_l2));
        ListView listView = ((ListView)convertView.findViewById(R.id.list));
        Button okButton = ((Button)findViewById(R.id.btn_ok));
        ImageView appIconView = ((ImageView) findViewById(R.id.app_icon));
        TextView appNameView = (TextView) findViewById(R.id.app_name);
        TextView emptyView = (TextView)convertView.findViewById(R.id.empty_view);

        listView.setAdapter(mAdapter);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDialog();
            }
        });

        Resources resources = mContext.getResources();
        // Target SDK above LOLLIPOP_MR1 (API 22) gets the deny header and 22 or lower gets the
        // allow header; for example, target 23 shows the deny text.
        if (mAppInfo.targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
            headerLine1.setText(resources.getString(
                    R.string.cta_pre_setting_header_deny_l1_txt));
        } else {
            headerLine1.setText(resources.getString(
                    R.string.cta_pre_setting_header_allow_l1_txt));
        }
        headerLine2.setText(resources.getString(R.string.cta_pre_setting_header_l2_txt));
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        // Refreshes the list now that the adapter is attached to it.
        mAdapter.notifyDataSetChanged();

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

    public void endDialog() {
        dismiss();
    }

    /**
     * You should construct an object,
     * then use it to show dialog with this interface.
     */
    public void showDialog() {
        if (mAppInfo == null) {
            return;
        }

        if (Utils.isSystemApp(mAppInfo)) {
            Utils.Log.d(TAG, "system app, ignore");
            return;
        }

        // Created here rather than in the constructor, so a dialog that never calls showDialog has
        // no adapter and must not be shown.
        mAdapter = new PermissionOperationAdapter(mContext, mAppPermissions, true, null);
        if (mAdapter.getCount() == 0) {
            Utils.Log.d(TAG, "No runtime permissions need to check, don't show dialog");
            return;
        }

        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        show();

        // no need to show actionbar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // notification permission popup dialog when display pre-setting activity
        mAdapter.interceptPCNotificationDialog();
    }

    /**
     * Reads the platform's status_bar_height dimension in pixels for the placeholder view at the
     * top of the layout.
     */
    protected int getStatusBarHeight() {
        Resources res  = getContext().getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        return res.getDimensionPixelSize(resourceId);
    }

    public ApplicationInfo getAppInfo() {
        return mAppInfo;
    }
}
