/*
 * Talks to another app's content provider through ContentResolver. Static methods read and write
 * two tables directly: the per-package app list and the one-row auto-optimize switch. The single
 * shared instance keeps an in-memory copy of the app list for fast status lookups.
 * initAppListCache fills that copy, and the observer that registerAppListObserver installs keeps
 * it current. Registering loads nothing by itself, so initAppListCache must run once before
 * getNameStatus returns real statuses. The read paths turn a missing provider, a missing row or a
 * null cursor into -1, an empty list or the unchanged cache.
 */
package com.velnenor.cta.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the power optimizer's app list and its auto-optimize switch. Both tables belong
 * to the provider of the optimizer app (com.velnenor.smartoptimizer, another program, not this
 * app), the same provider whose profile table WallAppReceiver and PowerOptimizerService read
 * directly. Every table there has the columns _id, name and status.
 */
public class PowerDatabaseOperator {
    private static final String TAG = PowerDatabaseOperator.class.getSimpleName();

    /**
     * Authority of the optimizer app's provider.
     */
    private static final String AUTHORITY = "com.velnenor.smartoptimizer.provider";

    /**
     * The app list: one row per package (name) with its status: 0 not optimized, 1 intelligent,
     * 2 enhance, 5 added before the switch was ever set.
     */
    public static final Uri URI_APP_LISTS_TABLE = Uri.parse("content://" + AUTHORITY
            + "/app_lists");

    /**
     * The auto-optimize switch: one row named SWITCH_NAME whose status is 1 (on) or 0 (off).
     * There is no row until the switch is set.
     */
    private static final Uri URI_SWITCH_TABLE = Uri.parse("content://" + AUTHORITY + "/switch");

    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_STATUS = "status";
    private static final String SWITCH_NAME = "auto_optimize";
    private static final int SWITCH_ON = 1;
    /**
     * The status that updateAppList looks for and replaces.
     */
    private static final int STATUS_SWITCH_NOT_SET = 5;
    /**
     * Bound in order to the two placeholders of getOptimizedPackageList's selection. They are
     * strings because selection arguments are text.
     */
    private static final String[] OPTIMIZED_STATUSES = new String[] {"1", "2"};

    /**
     * Created lazily by getInstance. The static methods never use it.
     */
    private static PowerDatabaseOperator sInstance;

    /**
     * Package name to status, as read from the app list. It is replaced as a whole on every
     * reload, so readers on other threads see either the old or the new map.
     */
    private volatile Map<String, Integer> mAppListCache = new HashMap<String, Integer>();
    /**
     * Non-null once registerAppListObserver has run. The field is private and nothing here
     * unregisters it, so the cache follows the table for the life of the process.
     */
    private ContentObserver mAppListObserver;

    private PowerDatabaseOperator() {
    }

    /**
     * Synchronized, so two first callers cannot create two instances, each with its own cache.
     */
    public static synchronized PowerDatabaseOperator getInstance() {
        if (sInstance == null) {
            sInstance = new PowerDatabaseOperator();
        }
        return sInstance;
    }

    /**
     * True when the optimizer app's provider answers for the app list. An older optimizer that
     * only has the profile table, or none at all, gives false.
     */
    public static boolean isAutoOptimizeProviderExist(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(URI_APP_LISTS_TABLE,
                    new String[] {COLUMN_NAME}, null, null, null);
            // query returns null when no provider answers for the authority.
            return cursor != null;
        } catch (Exception e) {
            Utils.Log.e(TAG, "app list query failed: " + e.toString());
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Removes the switch, so that it reads as never set. This runs when the optimizer app is
     * removed, so the provider may already be gone; then there is nothing to reset.
     */
    public static void resetAutoOptimizeStatus(Context context) {
        // An unknown authority makes ContentResolver.delete throw, so this check keeps the reset
        // quiet once the optimizer is gone.
        if (!isAutoOptimizeProviderExist(context)) {
            Utils.Log.d(TAG, "provider not exist, nothing to reset.");
            return;
        }
        // rows is 0 when the switch was never set.
        int rows = context.getContentResolver().delete(URI_SWITCH_TABLE, COLUMN_NAME + " = ?",
                new String[] {SWITCH_NAME});
        Utils.Log.d(TAG, "resetAutoOptimizeStatus rows=" + rows);
    }

    /**
     * Deletes the app list row of the package.
     */
    public static void delete(Context context, String pkgName) {
        // Deletes every row with this name, so rows can be 0, 1 or more.
        int rows = context.getContentResolver().delete(URI_APP_LISTS_TABLE, COLUMN_NAME + " = ?",
                new String[] {pkgName});
        Utils.Log.d(TAG, "delete " + pkgName + " rows=" + rows);
    }

    /**
     * True when the switch has been set, on or off.
     */
    public static boolean isSwitchStatusInserted(Context context) {
        // -1 also comes back when the provider is missing, so a missing provider reads as never
        // set.
        return getSwitchStatus(context) != -1;
    }

    public static boolean isSwitchStatusOn(Context context) {
        // Only status 1 counts. Status 0 and a missing row both read as off.
        return getSwitchStatus(context) == SWITCH_ON;
    }

    /**
     * Returns the status of the switch row, or -1 when there is none.
     */
    private static int getSwitchStatus(Context context) {
        int status = -1;
        Cursor cursor = context.getContentResolver().query(URI_SWITCH_TABLE,
                new String[] {COLUMN_STATUS}, COLUMN_NAME + " = ?", new String[] {SWITCH_NAME},
                null);
        if (cursor != null) {
            // Only the first matching row is read. getInt(0) is the status, the only column in the
            // projection.
            if (cursor.moveToFirst()) {
                status = cursor.getInt(0);
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
        return status;
    }

    /**
     * Sets the status of the package in the app list, adding its row if there is none.
     */
    public static void insert(Context context, String pkgName, int status) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, status);
        // Update comes first. For a listed package rows is 1 and only the status changes. For a
        // new package rows is 0, so the name joins the same values and the row is inserted. For
        // example, insert(ctx, "p", 2) on an empty table ends with the single row p/2.
        int rows = resolver.update(URI_APP_LISTS_TABLE, values, COLUMN_NAME + " = ?",
                new String[] {pkgName});
        if (rows == 0) {
            values.put(COLUMN_NAME, pkgName);
            resolver.insert(URI_APP_LISTS_TABLE, values);
        }
        Utils.Log.d(TAG, "insert " + pkgName + " status=" + status);
    }

    /**
     * Calls the observer when the switch changes.
     */
    public static void registerObserver(Context context, ContentObserver observer) {
        // notifyForDescendants is true, so changes to URIs below the switch table also reach the
        // observer.
        context.getContentResolver().registerContentObserver(URI_SWITCH_TABLE, true, observer);
    }

    /**
     * After a FOTA upgrade no switch was ever set; this sets it on.
     */
    public static void insertAutoFlagWhenFOTA(Context context) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, SWITCH_NAME);
        // A fresh switch row named auto_optimize with status 1.
        values.put(COLUMN_STATUS, SWITCH_ON);
        context.getContentResolver().insert(URI_SWITCH_TABLE, values);
    }

    /**
     * Gives the packages that were added before the switch was set (status 5) the status given.
     */
    public static void updateAppList(Context context, int status) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, status);
        // Only rows holding the marker 5 change. For example, updateAppList(ctx, 1) turns every 5
        // into 1 and leaves rows with 0, 1 or 2 alone.
        int rows = context.getContentResolver().update(URI_APP_LISTS_TABLE, values,
                COLUMN_STATUS + " = ?", new String[] {String.valueOf(STATUS_SWITCH_NOT_SET)});
        Utils.Log.d(TAG, "updateAppList status=" + status + " rows=" + rows);
    }

    /**
     * Returns the packages whose status is intelligent (1) or enhance (2). Never null.
     */
    public static ArrayList<String> getOptimizedPackageList(Context context) {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = context.getContentResolver().query(URI_APP_LISTS_TABLE,
                new String[] {COLUMN_NAME}, COLUMN_STATUS + " = ? or " + COLUMN_STATUS + " = ?",
                OPTIMIZED_STATUSES, null);
        if (cursor != null) {
            // One name per row, read from column 0, the only column in the projection.
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Returns the status of the package from the cache, or -1 when it is not in the app list or
     * the cache was never loaded.
     */
    public int getNameStatus(String pkgName) {
        // The volatile read returns whichever map was last published, and the Integer is unboxed
        // only when present.
        Integer status = mAppListCache.get(pkgName);
        return status == null ? -1 : status;
    }

    /**
     * Reloads the cache whenever the app list changes. Registered once per process.
     */
    public synchronized void registerAppListObserver(Context context) {
        // The check and the registration run under the instance lock, so two callers cannot both
        // register.
        if (mAppListObserver != null) {
            return;
        }
        // The observer lives as long as the process, so it keeps the application context rather
        // than whatever context the caller passed.
        final Context appContext = context.getApplicationContext();
        // With a null Handler, onChange runs on the thread that delivers the notification, not on
        // the main thread.
        mAppListObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // Every change, of any size, re-reads the whole table.
                initAppListCache(appContext);
            }
        };
        appContext.getContentResolver().registerContentObserver(URI_APP_LISTS_TABLE, true,
                mAppListObserver);
    }

    /**
     * Loads the whole app list into the cache. A failed query keeps the cache as it was.
     */
    public void initAppListCache(Context context) {
        Cursor cursor = context.getContentResolver().query(URI_APP_LISTS_TABLE,
                new String[] {COLUMN_NAME, COLUMN_STATUS}, null, null, null);
        // Returning here leaves the previous map in place, so lookups keep answering from the old
        // data.
        if (cursor == null) {
            Utils.Log.w(TAG, "initAppListCache: PO db error!");
            return;
        }
        // A new map is filled and then published whole; the map readers hold is never modified.
        Map<String, Integer> cache = new HashMap<String, Integer>();
        while (cursor.moveToNext()) {
            // If two rows share a name, the later row's status wins.
            cache.put(cursor.getString(0), cursor.getInt(1));
        }
        cursor.close();
        mAppListCache = cache;
        Utils.Log.d(TAG, "initAppListCache size=" + cache.size());
    }

    /**
     * Takes the packages that must not be optimized (Utils.batteryWhiteList and
     * Utils.appListWithoutPO) off the app list, since their lists may change with an upgrade.
     */
    public void updatePOWhiteList(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Queries every name in the app list.
        Cursor cursor = resolver.query(URI_APP_LISTS_TABLE, new String[] {COLUMN_NAME}, null,
                null, null);
        if (cursor == null) {
            Utils.Log.w(TAG, "updatePOWhiteList: PO db error!");
            return;
        }
        // Names are collected first and deleted only after the cursor is closed, so no delete runs
        // while the query's cursor is still open.
        ArrayList<String> whiteListed = new ArrayList<String>();
        while (cursor.moveToNext()) {
            String pkgName = cursor.getString(0);
            if (Utils.batteryWhiteList.contains(pkgName)
                    || Utils.appListWithoutPO.contains(pkgName)) {
                whiteListed.add(pkgName);
            }
        }
        cursor.close();
        for (String pkgName : whiteListed) {
            // Each delete is a separate provider call. With the observer registered, each one can
            // trigger a full cache reload.
            delete(context, pkgName);
        }
    }
}
