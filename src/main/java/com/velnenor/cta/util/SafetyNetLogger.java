/*
 * Turns one app's requested permission groups into a single debug line under the SafetyNetLogger
 * tag.
 */
package com.velnenor.cta.util;

import android.content.pm.PackageInfo;

import com.velnenor.cta.model.AppPermissionGroup;

import java.util.List;

/**
 * Writes the permission groups an app asked for to the log. Nothing reads these lines back.
 */
public class SafetyNetLogger {
    private static final String TAG = "SafetyNetLogger";

    /**
     * Logs the package, its uid and the names of the requested groups in one line.
     */
    public static void logPermissionsRequested(PackageInfo packageInfo,
            List<AppPermissionGroup> groups) {
        StringBuilder builder = new StringBuilder();
        for (AppPermissionGroup group : groups) {
            // A comma goes before every name except the first. Groups A, B and C give "A,B,C", and
            // an empty list leaves nothing after "groups=".
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(group.getName());
        }
        Utils.Log.d(TAG, "permissions requested: package=" + packageInfo.packageName
                + ", uid=" + packageInfo.applicationInfo.uid + ", groups=" + builder);
    }
}
