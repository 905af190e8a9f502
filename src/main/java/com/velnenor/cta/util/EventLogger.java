/*
 * Formats a permission event, the permission and the package into one debug line under the
 * EventLogger tag.
 */
package com.velnenor.cta.util;

/**
 * Writes permission events to the log. Nothing reads these lines back.
 */
public class EventLogger {
    private static final String TAG = "EventLogger";

    /**
     * Logs one permission event, for example 1242 for a requested permission.
     */
    public static void logPermission(int event, String permission, String packageName) {
        Utils.Log.d(TAG, "event=" + event + ", permission=" + permission
                + ", package=" + packageName);
    }
}
