// Stand-in for the device this app runs on: a China-variant phone with the platform's netfilter
// hook service and the apps that a test or the start installs. Robolectric plays the rest of it.
package com.velnenor.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemProperties;

import com.velnenor.securityguard.HookService;

public final class Device {
    /** The variant property as a China device sets it. */
    public static final String VARIANT_PROPERTY = "ro.velnenor.variant";
    public static final String VARIANT_CHINA = "china";

    private Device() {
    }

    /** Sets the China variant and starts the platform's hook service. */
    public static HookService setUp() {
        SystemProperties.set(VARIANT_PROPERTY, VARIANT_CHINA);
        return HookService.register();
    }

    /**
     * Installs an app that requests the given permissions, none of them granted yet. A launcher
     * app gets a MAIN/LAUNCHER activity.
     */
    public static PackageInfo install(Context context, String packageName, String label, int uid,
            int targetSdk, boolean system, boolean launcher, String... permissions) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.processName = packageName;
        app.name = label;
        app.nonLocalizedLabel = label;
        app.uid = uid;
        app.targetSdkVersion = targetSdk;
        app.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        app.enabled = true;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = app;
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[permissions.length];
        shadowOf(context.getPackageManager()).installPackage(info);
        if (launcher) {
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new ActivityInfo();
            resolve.activityInfo.packageName = packageName;
            resolve.activityInfo.name = packageName + ".MainActivity";
            resolve.activityInfo.applicationInfo = app;
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
        }
        return info;
    }
}
