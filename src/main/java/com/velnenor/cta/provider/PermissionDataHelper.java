/*
 * Reads and writes per-app permission states through the processor that DataProcessorBuilder picks
 * for mProcessorType, with PermissionDataCache in front of it. A read first asks the cache, which
 * matches on both package name and uid; on a miss it queries the provider by uid and package and
 * loads the rows it gets back into the cache. Each write builds ContentValues holding uid,
 * package_name and the changed columns, then calls update on the permissions URI. When that update
 * reports rows, the write patches the cached entry if one was already there and may queue a
 * netfilter rule change. Those rule changes run later on one shared background thread, where they
 * can call back into getPermission.
 */
package com.velnenor.cta.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ServiceManager;

import com.velnenor.cta.nfw.NetfilterRules;
import com.velnenor.cta.provider.AppPermissionProviderInfo.PermissionData;
import com.velnenor.cta.util.Utils;
import com.velnenor.securityguard.IHookService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A helper class to get or set permission data.
 */
public class PermissionDataHelper {

    private static final String LOG_TAG = "PermissionDataHelper";
    /**
     * Static, so every helper instance shares one worker thread. A single-thread executor runs
     * tasks one at a time in the order they were submitted, so rule updates for the same app are
     * applied in call order.
     */
    private static ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    private Context mContext;
    private String mProcessorType;

    public PermissionDataHelper(Context context, String processorType) {
        mContext = context;
        mProcessorType = processorType;
    }

    /**
     * Query data according to selection
     * @param projection     See {@link android.content.ContentProvider#query}
     * @param selection      See {@link android.content.ContentProvider#query}
     * @param selectionArgs  See {@link android.content.ContentProvider#query}
     * @param sortOrder      See {@link android.content.ContentProvider#query}
     * @return See {@link android.content.ContentProvider#query}
     */
    public Cursor queryPermissions(String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Uri uri = AppPermissionProviderInfo.ALL_PERMISSION_URI;
        // Every query goes to ALL_PERMISSION_URI, whatever the caller's selection is, and a new
        // processor is built for each call.
        return DataProcessorBuilder.build(mContext, mProcessorType).query(mContext, uri,
                projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Get all permissions.
     * @return All permissions
     */
    public Cursor getAllPermissions() {
        // The cursor is not closed here; it goes back to the caller.
        Cursor cr = queryPermissions(null, null, null, null);

        if (PermissionDataCache.getInstance() != null) {
            // cursorToCache walks every row with moveToNext, so a non-empty cursor comes back
            // positioned after its last row, and callers must move it before reading.
            PermissionDataCache.getInstance().cursorToCache(cr);
        }

        return cr;
    }

    /**
     * Query apps whose state for the permission is 1, or 1, 0 or 2 when not only confirmed.
     */
    public Cursor getAppsWithConfirmedPermission(int permission, boolean confirmedOnly) {
        // The selection compares PERMISSION_COLUMNS[permission] with bound arguments. For example,
        // permission 0 with confirmedOnly gives "<column 0> =?" bound to ALWAYS_PASS.
        if (confirmedOnly) {
            return queryPermissions(null, PermissionData.PERMISSION_COLUMNS[permission] + " =?",
                        new String[]{ Integer.toString(PermissionData.ALWAYS_PASS)}, null);
        } else {
            return queryPermissions(null, PermissionData.PERMISSION_COLUMNS[permission] + " =? OR "
                        + PermissionData.PERMISSION_COLUMNS[permission] + " =? OR "
                        + PermissionData.PERMISSION_COLUMNS[permission] + " =?",
                        new String[]{ Integer.toString(PermissionData.ALWAYS_PASS),
                                      Integer.toString(PermissionData.ALWAYS_REJECT),
                                      Integer.toString(PermissionData.ASK_EACH_TIME)},
                        null);

        }
    }

    /**
     * Get permission state.
     * @param uid         uid
     * @param packageName package name
     * @param pIndex      permission index
     * @return permission state
     */
   public int getPermission(int uid, String packageName, int pIndex) {
        PermissionDataCache cache = PermissionDataCache.getInstance();
        if (cache == null) {
            Utils.Log.e(LOG_TAG, "Can not get cache");
        } else {
            // This is a hit only if an entry exists under packageName and its uid equals uid; a
            // null package or a uid mismatch falls through to the provider query.
            PermissionData pData = cache.getPermissionData(uid, packageName);
            if (pData != null) {
                return pData.permissions[pIndex];
            }
        }
        // Stays UNKNOWN when the provider returns no matching row or a null cursor.
        int permission = PermissionData.UNKNOWN;
        Cursor cr = queryPermissions(null, "uid = ? AND package_name = ?", new String[]{
                        Integer.toString(uid), packageName}, null);
        if (cr != null) {
            try {
                if (cr.getCount() > 0 && cr.moveToFirst()) {
                    // The state is read from the first row before cursorToCache runs, because
                    // caching moves the cursor past its last row.
                    permission = cr.getInt(cr.getColumnIndex(PermissionData.PERMISSION_COLUMNS[pIndex]));
                    if (PermissionDataCache.getInstance() != null) {
                        PermissionDataCache.getInstance().cursorToCache(cr);
                    }
                }
            } finally {
                // Closing in finally releases the cursor even when reading or caching throws.
                cr.close();
            }
        }
        return permission;
    }

    public int setPermission(int uid, String packageName, int pIndex, int newState) {
        // Passes the enable flag currently held in PermissionDataCache.
        return setPermission(uid, packageName, pIndex, newState, PermissionDataCache.getInstance().isCTAOn());
    }

    /**
     * Set permission state.
     * @param uid         uid
     * @param packageName package name
     * @param pIndex      permission index
     * @param newState    new state
     * @return See {@link android.content.ContentProvider#update}
     */
    public int setPermission(int uid, String packageName, int pIndex, int newState, boolean isCTAOn) {
        PermissionData pData = null;
        PermissionDataCache cache = PermissionDataCache.getInstance();
        if (cache == null ) {
            Utils.Log.d(LOG_TAG, "Cannot get cache");
        } else {
            pData = cache.getPermissionData(uid, packageName);
            // If the cached state already equals newState, the method returns 1 at once, as if one
            // row had been updated. Nothing is written, nothing is notified and no netfilter rule
            // is queued.
            if (pData != null && pData.permissions[pIndex] == newState) {
                return 1;
            }
        }

        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("package_name", packageName);
        values.put(PermissionData.PERMISSION_COLUMNS[pIndex], newState);

        // The argument order follows the selection: package name first, then uid.
        String[] selectionArgs = {packageName, Integer.toString(uid)};
        // UriMatcher matches on path segments only, so the cache=handled query parameter does not
        // change which processor branch handles the call.
        Uri uri = Uri.parse(AppPermissionProviderInfo.ALL_PERMISSION_URI.toString() + "?cache=handled");
        int result = DataProcessorBuilder.build(mContext, mProcessorType).update(mContext, uri,
                values, "package_name = ? AND uid = ?", selectionArgs);
        // A non-zero result means rows were updated, or, with the SQLite processor, that a new row
        // was inserted. The cache is patched only when an entry was found earlier; otherwise the
        // next read loads the state from the provider.
        if (result != 0) {
            if (pData != null) {
              pData.permissions[pIndex] = newState;
              // pData is the cached object itself, so setPermissionData merges it into itself,
              // skipping UNKNOWN states, and puts it back under its package key.
              PermissionDataCache.getInstance().setPermissionData(uid, packageName, pData);
            }

            // In this overload only the MMS and network indexes cause a rule update; other indexes
            // are only stored.
            if (pIndex == PermissionData.PERMISSION_SEND_MMS_INDEX) {
                Utils.Log.d(LOG_TAG, "updateNetfilterRule for MMS, uid:" + uid + " packageName:"
                        + packageName + " index:" + pIndex + " value:" + newState);
                updateNetfilterRule(uid, packageName, pIndex, newState);
            }
            if (pIndex == PermissionData.PERMISSION_NETWORK_INDEX) {
                Utils.Log.d(LOG_TAG, "updateNetfilterRule for APP network, uid:" + uid + " packageName:"
                        + packageName + " index:" + pIndex + " value:" + newState);
                updateNetfilterRule(uid, packageName, pIndex, newState);
            }
        }
        return result;
    }


    /**
     * Writes every permission column together with the access_permissions text as one upsert. The
     * update result is not checked and the cache is not touched.
     */
    public void setUpgradeAppPermissions(int uid, String packageName,
            int[] permissionsStates, boolean forNetwork, String permissionItems) {
        // The array needs exactly one state per permission column; an array one element short is
        // logged and nothing is written.
        if (permissionsStates == null || permissionsStates.length != PermissionData.PERMISSION_COLUMNS.length) {
            Utils.Log.w(LOG_TAG, "error arguments of permissions!");
            return;
        }
        Utils.Log.d(LOG_TAG, "permissions arr.length=" + permissionsStates.length);

        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("package_name", packageName);
        values.put("access_permissions", permissionItems);
        for (int i = 0; i < PermissionData.PERMISSION_COLUMNS.length; i++) {
            values.put(PermissionData.PERMISSION_COLUMNS[i], permissionsStates[i]);
        }

        String[] selectionArgs = {packageName, Integer.toString(uid)};
        Uri uri = Uri.parse(AppPermissionProviderInfo.ALL_PERMISSION_URI.toString() + "?cache=handled");
        DataProcessorBuilder.build(mContext, mProcessorType).update(mContext, uri, values,
                "package_name = ? AND uid = ?", selectionArgs);
        if (forNetwork) {
            // With forNetwork set, the network rule is queued as ALWAYS_PASS, whatever state
            // permissionsStates holds for that column.
            updateNetfilterRule(uid, packageName, PermissionData.PERMISSION_NETWORK_INDEX,
                    PermissionData.ALWAYS_PASS);
        }
    }

    /**
     * pIndexList and newStateList are parallel lists: the state at position i goes to the column
     * at position i. Unlike the single-index setPermission, it writes even when the cache already
     * holds the same states.
     */
    public int setPermissionClearData(int uid, String packageName,
            List<Integer> pIndexList, List<Integer> newStateList) {
        PermissionData pData = null;
        PermissionDataCache cache = PermissionDataCache.getInstance();
        if (cache == null ) {
            Utils.Log.d(LOG_TAG, "Cannot get cache");
        } else {
            pData = cache.getPermissionData(uid, packageName);
        }
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("package_name", packageName);
        for (int i = 0; i < pIndexList.size(); i++) {
            // If an index appears twice, ContentValues keeps the last put, so for the indexes [2,
            // 2] with the states [0, 1], column 2 gets 1; the cache loop below gives the same
            // result.
            values.put(PermissionData.PERMISSION_COLUMNS[pIndexList.get(i)], newStateList.get(i));
        }

        String[] selectionArgs = {packageName, Integer.toString(uid)};
        Uri uri = Uri.parse(AppPermissionProviderInfo.ALL_PERMISSION_URI.toString() + "?cache=handled");
        int result = DataProcessorBuilder.build(mContext, mProcessorType).update(mContext, uri, values,
                "package_name = ? AND uid = ?", selectionArgs);
        if(result != 0) {
            if (pData != null) {
                for (int i = 0; i < pIndexList.size(); i++) {
                    pData.permissions[pIndexList.get(i)] = newStateList.get(i);
                }
                PermissionDataCache.getInstance().setPermissionData(uid, packageName, pData);
            }
            for (int i = 0; i < pIndexList.size(); i++) {
                // Only the first network index in the list queues a rule update, and the break
                // ends the scan there.
                if (PermissionData.PERMISSION_NETWORK_INDEX == pIndexList.get(i)) {
                    updateNetfilterRule(uid, packageName, PermissionData.PERMISSION_NETWORK_INDEX,
                            newStateList.get(i));
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Sets every listed column to the same newState in a single update.
     */
    public int setPermission(int uid, String packageName, ArrayList<Integer> pIndexList, int newState) {
        PermissionData pData = null;
        PermissionDataCache cache = PermissionDataCache.getInstance();
        if (cache == null ) {
            Utils.Log.d(LOG_TAG, "Cannot get cache");
        }
        else {
            pData = cache.getPermissionData(uid, packageName);
        }

        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("package_name", packageName);
        for (int pIndex : pIndexList) {
            values.put(PermissionData.PERMISSION_COLUMNS[pIndex], newState);
        }

        String[] selectionArgs = {packageName, Integer.toString(uid)};
        Uri uri = Uri.parse(AppPermissionProviderInfo.ALL_PERMISSION_URI.toString() + "?cache=handled");
        int result = DataProcessorBuilder.build(mContext, mProcessorType).update(mContext, uri, values,
                "package_name = ? AND uid = ?", selectionArgs);
        if(result != 0) {
            if (pData != null) {
                for (int pIndex : pIndexList) {
                    pData.permissions[pIndex] = newState;
                }
                PermissionDataCache.getInstance().setPermissionData(uid, packageName, pData);
            }
            // After any write that reports rows, this queues the MMS rule with newState, whatever
            // indexes the list holds.
            updateNetfilterRule(uid, packageName, PermissionData.PERMISSION_SEND_MMS_INDEX,
                    newState);
        }
        return result;
    }

    public void updateNetfilterRule(final int uid, final String packageName,
            final int permissionId, final int state) {
        // The rule work runs on singleThreadExecutor, so this method returns before the rule is
        // applied and the caller never sees the outcome.
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The hook service is looked up each time the task runs, by the interface's
                    // class name, through ServiceManager.
                    IHookService hookService = IHookService.Stub.asInterface(
                            ServiceManager.getService(IHookService.class.getName()));
                    NetfilterRules.Builder netfilterRulesBuilder = new NetfilterRules.Builder();
                    if (permissionId == PermissionData.PERMISSION_SEND_MMS_INDEX) {
                        // For MMS the same state is passed as both rule arguments.
                        netfilterRulesBuilder.addRule(uid, packageName, state, state);
                    } else if (permissionId == PermissionData.PERMISSION_NETWORK_INDEX) {
                        netfilterRulesBuilder.addRule(uid, packageName, state);
                    } else {
                        // States for permission indexes 0 and 1; missing ones are read back
                        int firstState =
                                permissionId == PermissionData.PERMISSION_3G_INDEX ? state : -1;
                        int secondState =
                                permissionId == PermissionData.PERMISSION_WIFI_INDEX ? state : -1;
                        // For example, if permissionId is the WIFI index with state 2, the second
                        // state is 2 and the first is read through getPermission, from the cache
                        // or else from the provider.
                        if (firstState == -1) {
                            firstState = getPermission(uid, packageName,
                                    PermissionData.PERMISSION_3G_INDEX);
                        }
                        if (secondState == -1) {
                            secondState = getPermission(uid, packageName,
                                    PermissionData.PERMISSION_WIFI_INDEX);
                        }
                        netfilterRulesBuilder.addRule(uid, packageName, firstState, secondState);
                    }

                    // Every branch ends here, so each queued call builds and applies exactly one
                    // rule for the app.
                    netfilterRulesBuilder.create().apply(hookService, false);
                } catch (Exception e) {
                    // Any failure, including a missing service, is logged without its details and
                    // dropped, which leaves the rules as they were.
                    Utils.Log.e(LOG_TAG, "updateNetfilterRule exception.");
                }
            }
        });
    }

}
