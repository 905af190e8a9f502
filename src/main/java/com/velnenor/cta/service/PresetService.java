/*
 * Runs once per start request. It reads the package name from the intent, looks up the app and its
 * requested permissions, and opens the pre-setting dialog that matches the app's permission model.
 * Binding is not offered. The service stops itself right after opening the dialog.
 */
package com.velnenor.cta.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.velnenor.cta.util.Utils;

/**
 * Shows the pre-setting dialog for a newly installed app, then stops. Started by WallAppReceiver
 * with the app's package in the String extra "packageName". An app targeting API 22 or lower gets
 * LegacyAppPreSettingDialog, an app with runtime permissions gets PreSettingDialog.
 */
public class PresetService extends Service {
    private static final String TAG = "PresetService";

    private static final String EXTRA_PACKAGE_NAME = "packageName";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        Utils.Log.d(TAG, "onStartCommand packageName=" + packageName);
        // An absent or empty extra shows nothing, but the service is still stopped below.
        if (!TextUtils.isEmpty(packageName)) {
            showPreSettingDialog(packageName);
        }
        // The dialog is a system window of its own, so it stays up after the service stops.
        stopSelf(startId);
        // If the process is killed, this start request is not redelivered.
        return START_NOT_STICKY;
    }

    private void showPreSettingDialog(String packageName) {
        PackageManager pm = getPackageManager();
        ApplicationInfo ai;
        PackageInfo pi;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
            // GET_PERMISSIONS makes the PackageInfo carry the app's requested permissions for the
            // dialogs. Either lookup throws NameNotFoundException if the package is no longer
            // installed, for example when it was removed before the service ran.
            pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Utils.Log.e(TAG, "package not found: " + packageName);
            return;
        }
        // LOLLIPOP_MR1 is API 22, so a target of 22 picks the legacy dialog and a target of 23
        // picks the runtime one.
        if (ai.targetSdkVersion <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            new LegacyAppPreSettingDialog(this, ai, pi).showDialog();
        } else {
            new PreSettingDialog(this, ai, pi).showDialog();
        }
    }
}
