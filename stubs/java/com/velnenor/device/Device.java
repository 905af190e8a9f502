// Stand-in for the device this app runs on: a China-variant phone with the platform's netfilter
// hook service and the apps that a test or the start installs. Robolectric plays the rest of it.
package com.velnenor.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Process;

import com.velnenor.securityguard.HookService;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Device {
    /** The variant property as a China device is built with it. */
    public static final String VARIANT_PROPERTY = "ro.velnenor.variant";
    public static final String VARIANT_CHINA = "china";

    /** The platform's signing certificate, which this app is signed with. */
    public static final Signature PLATFORM_KEY = new Signature("0a1b2c3d4e5f");

    /** The platform's runtime permission groups: label, description, icon, then their permissions. */
    private static final Object[][] PLATFORM_GROUPS = {
        {"CALENDAR", "Calendar", "access your calendar",
            android.R.drawable.ic_menu_agenda,
            "READ_CALENDAR", "WRITE_CALENDAR"},
        {"CALL_LOG", "Call logs", "read and write the call log",
            android.R.drawable.ic_menu_recent_history,
            "READ_CALL_LOG", "WRITE_CALL_LOG", "PROCESS_OUTGOING_CALLS"},
        {"CAMERA", "Camera", "take pictures and record video",
            android.R.drawable.ic_menu_camera, "CAMERA"},
        {"CONTACTS", "Contacts", "access your contacts",
            android.R.drawable.ic_menu_myplaces,
            "READ_CONTACTS", "WRITE_CONTACTS", "GET_ACCOUNTS"},
        {"LOCATION", "Location", "access this device's location",
            android.R.drawable.ic_menu_mylocation,
            "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "ACCESS_BACKGROUND_LOCATION"},
        {"MICROPHONE", "Microphone", "record audio",
            android.R.drawable.ic_btn_speak_now, "RECORD_AUDIO"},
        {"PHONE", "Phone", "make and manage phone calls",
            android.R.drawable.ic_menu_call,
            "READ_PHONE_STATE", "READ_PHONE_NUMBERS", "CALL_PHONE", "ADD_VOICEMAIL", "USE_SIP",
            "ANSWER_PHONE_CALLS"},
        {"SENSORS", "Body sensors", "access sensor data about your vital signs",
            android.R.drawable.ic_menu_compass, "BODY_SENSORS"},
        {"SMS", "SMS", "send and view SMS messages",
            android.R.drawable.sym_action_chat,
            "SEND_SMS", "RECEIVE_SMS", "READ_SMS", "RECEIVE_WAP_PUSH", "RECEIVE_MMS"},
        {"STORAGE", "Files and media", "access photos, media and files on your device",
            android.R.drawable.ic_menu_save,
            "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE"},
        {"READ_MEDIA_AURAL", "Music and audio", "access music and audio on this device",
            android.R.drawable.ic_media_play,
            "READ_MEDIA_AUDIO"},
        {"READ_MEDIA_VISUAL", "Photos and videos", "access photos and videos on this device",
            android.R.drawable.ic_menu_gallery,
            "READ_MEDIA_IMAGES", "READ_MEDIA_VIDEO"},
        {"NOTIFICATIONS", "Notifications", "send you notifications",
            android.R.drawable.ic_popup_reminder,
            "POST_NOTIFICATIONS"},
    };

    private Device() {
    }

    /**
     * Declares the platform's permissions and starts the platform's services. The China variant
     * property is built in (DeviceSystemProperties).
     */
    public static HookService setUp(Context context) {
        PackageManager pm = context.getPackageManager();
        // The platform package, which declares the groups below and holds their icons.
        install(context, "android", "Android System", Process.SYSTEM_UID,
                Build.VERSION_CODES.VANILLA_ICE_CREAM, true, false);
        for (Object[] group : PLATFORM_GROUPS) {
            PermissionGroupInfo groupInfo = new PermissionGroupInfo();
            groupInfo.name = "android.permission-group." + group[0];
            groupInfo.packageName = "android";
            groupInfo.nonLocalizedLabel = (String) group[1];
            groupInfo.nonLocalizedDescription = (String) group[2];
            groupInfo.icon = (Integer) group[3];
            shadowOf(pm).addPermissionGroupInfo(groupInfo);
            for (int i = 4; i < group.length; i++) {
                declare(pm, "android.permission." + group[i], PermissionInfo.PROTECTION_DANGEROUS);
            }
        }
        // The platform and this app are signed with the platform key, the device has no sync
        // adapters, and the platform's idle service keeps its power-save whitelist.
        sign(context, "android", PLATFORM_KEY);
        sign(context, context.getPackageName(), PLATFORM_KEY);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        DeviceIdleController.register();
        return HookService.register();
    }

    /** Gives an installed package its signing certificate. */
    public static void sign(Context context, String packageName, Signature signature) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(packageName)
                .signatures = new Signature[] {signature};
    }

    /** Declares a platform permission, as the platform's manifest does. */
    private static void declare(PackageManager pm, String name, int protection) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        info.packageName = "android";
        info.group = "android.permission-group.UNDEFINED";
        info.protectionLevel = protection;
        info.flags = PermissionInfo.FLAG_INSTALLED;
        info.nonLocalizedLabel = name.substring(name.lastIndexOf('.') + 1).toLowerCase()
                .replace('_', ' ');
        shadowOf(pm).addPermissionInfo(info);
    }

    /**
     * Installs an app that requests the given permissions. Install-time permissions are granted,
     * runtime ones not yet, except for an app targeting below M (23), which holds them all from
     * install as on the platform. A launcher app gets a MAIN/LAUNCHER activity.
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
        // An installed app has its APK on the device; one with an empty manifest entry stands for
        // it, so that the APK can be opened (createPackageContext) and has no resources.
        File apk = new File(context.getDir("apks", Context.MODE_PRIVATE), packageName + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        app.sourceDir = apk.getPath();
        app.publicSourceDir = apk.getPath();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = app;
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[permissions.length];
        PackageManager pm = context.getPackageManager();
        for (int i = 0; i < permissions.length; i++) {
            PermissionInfo declared;
            try {
                declared = pm.getPermissionInfo(permissions[i], 0);
            } catch (PackageManager.NameNotFoundException e) {
                // A requested permission that no package declares is declared here as normal and
                // then granted at install. On Android, a requested permission that nothing
                // declares is not granted to the app.
                declare(pm, permissions[i], PermissionInfo.PROTECTION_NORMAL);
                declared = null;
            }
            if (declared == null || declared.getProtection() != PermissionInfo.PROTECTION_DANGEROUS
                    || targetSdk < Build.VERSION_CODES.M) {
                info.requestedPermissionsFlags[i] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
            }
        }
        shadowOf(pm).installPackage(info);
        if (launcher) {
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new ActivityInfo();
            resolve.activityInfo.packageName = packageName;
            resolve.activityInfo.name = packageName + ".MainActivity";
            resolve.activityInfo.applicationInfo = app;
            shadowOf(pm).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
            // The same activity for getLaunchIntentForPackage, which asks per package.
            shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), resolve);
        }
        return info;
    }
}
