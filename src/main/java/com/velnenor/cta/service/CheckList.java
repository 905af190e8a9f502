/*
 * Decides, for the permission type fixed at construction, whether a caller's uid and pid is
 * approved, blocked or still needs a check, and writes decisions back. checkRule(uid, pid) first
 * resolves the package name. A granted one-time camera or location permission then overrides
 * stored data. Otherwise the value stored by PermissionDataHelper is mapped to a result code, with
 * a fallback to a single-entry, 10-second cache that setCachedRecord fills. setPermissionData and
 * setCachedRecord both skip types 0, 1, 4 and 23, which checkRule(uid, pid) always answers with
 * NEED_CHECK.
 */
package com.velnenor.cta.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.UserHandle;

import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.cta.util.Utils;

public class CheckList {
    private static final String LOG_TAG = "CheckList";

    /**
     * Result codes returned by the checkRule overloads.
     */
    public static final int APPROVED = 0;
    public static final int BLOCKED = 1;
    public static final int NEED_CHECK = 2;
    public static final int APPROVED_NEED_RECORD = 3;
    public static final int BLOCKED_NEED_RECORD = 4;

    /**
     * Permission type of this instance. It is passed to every PermissionDataHelper read and write,
     * and compared with fixed values to pick the special cases in checkRule.
     */
    protected int mType;
    protected Context mContext;
    protected PermissionDataHelper mDataHelper;
    /**
     * Window in which a cached decision for the same uid and pid is reused. For example, a record
     * stored at 1000 ms still answers at 11000 ms, because 1000 + 10000 >= 11000, but not at 11001
     * ms.
     */
    private static final long BUFFER_TIME = 10000; // in milliseconds
    /**
     * Holds only the most recent decision and is created lazily. A call for a different uid or pid
     * replaces it.
     */
    private CachedRecord mCachedRecord = null;

    public CheckList(Context context, int type) {
        mType = type;
        // The application context is kept so that a long-lived instance does not hold on to the
        // component that created it.
        mContext = context.getApplicationContext();
        mDataHelper = new PermissionDataHelper(mContext, "sqlite");
    }

    /**
     * Returns the helper's stored value unchanged, without the mapping, one-time override or cache
     * used by the other overload. With no context or helper it returns APPROVED_NEED_RECORD,
     * whereas the other overload returns NEED_CHECK in that case.
     */
    public int checkRule(String packageName, int uid) {
        if (mContext == null || mDataHelper == null) {
            return APPROVED_NEED_RECORD;
        }
        return mDataHelper.getPermission(uid, packageName, mType);
    }

    public int checkRule(int uid, int pid) {
        if (mContext == null || mDataHelper == null) {
            return NEED_CHECK;
        }
        String packageName = Utils.getPackageName(mContext, pid, uid);

        String select = "package_name = ? AND uid = ?";
        String[] args = new String[] {packageName, Integer.toString(uid)};
        // Only whether any row exists for this package and uid is used, and the cursor is closed
        // right after counting.
        Cursor cursor = mDataHelper.queryPermissions(null, select, args, null);

        if (null != cursor) {
            boolean exist = (cursor.getCount() > 0);
            cursor.close();

            if (exist) {
                // For type 11, a runtime grant of a one-time camera permission wins over the
                // stored value. This applies only to packages that already have a row.
                if (11 == mType) {
                    // deal with one time permissions
                    if (isOneTime(Manifest.permission.CAMERA, packageName)) {
                        int ret = mContext.checkPermission(Manifest.permission.CAMERA,
                                pid, uid);
                        if (PackageManager.PERMISSION_GRANTED == ret) {
                            return APPROVED;
                        }
                    }
                } else if (10 == mType) {
                    // deal with one time permissions
                    if (isOneTime(Manifest.permission.ACCESS_FINE_LOCATION, packageName)
                            || isOneTime(Manifest.permission.ACCESS_COARSE_LOCATION,
                                    packageName)) {
                        // Fine and coarse location count equally: a one-time flag on either,
                        // together with a current grant of either, returns APPROVED.
                        int fineResult = mContext.checkPermission(
                                Manifest.permission.ACCESS_FINE_LOCATION, pid, uid);
                        int coarseResult = mContext.checkPermission(
                                Manifest.permission.ACCESS_COARSE_LOCATION, pid, uid);

                        if (PackageManager.PERMISSION_GRANTED == fineResult
                                || PackageManager.PERMISSION_GRANTED == coarseResult) {
                            return APPROVED;
                        }
                    }
                }
            }
        }

        int permission = mDataHelper.getPermission(uid, packageName, mType);

        // These types are never resolved from the database or the cache
        if (mType == 0
                || mType == 1
                || mType == 4
                || mType == 23) {
            return NEED_CHECK;
        }

        // The database stores 1 for granted and 0 for denied
        switch (permission) {
            case 0:
                Utils.Log.d(LOG_TAG, "db check BLOCKED_NEED_RECORD");
                return BLOCKED_NEED_RECORD;
            case 1:
                Utils.Log.d(LOG_TAG, "db check APPROVED_NEED_RECORD");
                return APPROVED_NEED_RECORD;
            // A stored 2 means undecided. Types 5 and 6 go straight to NEED_CHECK. Other types may
            // reuse the cached decision if uid and pid match and the record is within BUFFER_TIME.
            case NEED_CHECK:
                // No cache lookup for these types
                if (mType == 5 || mType == 6) {
                    break;
                }

                long now = System.currentTimeMillis();
                if (mCachedRecord == null) {
                    // A record created here has lastTime 0, which cannot fall within BUFFER_TIME
                    // of the current time, so this call still ends in NEED_CHECK.
                    mCachedRecord = new CachedRecord();
                } else {
                    long timeLastRecord = mCachedRecord.lastTime;
                    if (mCachedRecord.lastUid == uid
                            && mCachedRecord.lastPid == pid
                            && timeLastRecord + BUFFER_TIME >= now) {
                        boolean result = mCachedRecord.lastResult;
                        int re = (result ? APPROVED_NEED_RECORD : BLOCKED_NEED_RECORD);
                        String value = (result ? "APPROVED_NEED_RECORD" : "BLOCKED_NEED_RECORD");
                        Utils.Log.d(LOG_TAG, "cache check " + value);
                        return re;
                    }
                }
                break;
            // A stored 3 resolves by type: type 18 asks again, type 25 approves with a record
            // request, and every other type is blocked.
            case 3:
                if (mType == 18) {
                    return NEED_CHECK;
                }
                if (mType == 25) {
                    return APPROVED_NEED_RECORD;
                }
                return BLOCKED_NEED_RECORD;
            default:
                return NEED_CHECK;
        }
        return NEED_CHECK;
    }

    /**
     * Whether the app has one time permission or not.
     *
     * @param permission need to check
     * @param packageName who want to check
     * @return true if one time, false else.
     */
    private boolean isOneTime(String permission, String packageName) {
        // Flags are read for the user this context runs as. A set FLAG_PERMISSION_ONE_TIME bit
        // marks the grant as one-time.
        int flags = mContext.getPackageManager().getPermissionFlags(permission, packageName,
                new UserHandle(mContext.getUserId()));
        return (flags & PackageManager.FLAG_PERMISSION_ONE_TIME) != 0;
    }

    /**
     * Stores a decision for the package behind the uid and pid under this type. Writing NEED_CHECK
     * over a value that is already NEED_CHECK is skipped, so an unchanged undecided entry is not
     * rewritten.
     */
    public void setPermissionData(int uid, int pid, int value) {
        if (mType == 0
                || mType == 1
                || mType == 4
                || mType == 23) {
            return;
        }
        if (mContext == null || mDataHelper == null) {
            return;
        }
        String packageName = Utils.getPackageName(mContext, pid, uid);
        if (value == CheckList.NEED_CHECK
                && mDataHelper.getPermission(uid, packageName, mType) == CheckList.NEED_CHECK) {
            // do nothing
            return;
        }
        mDataHelper.setPermission(uid, packageName, mType, value);
    }

    /**
     * Overwrites the single record. The next checkRule for the same uid and pid within BUFFER_TIME
     * then returns APPROVED_NEED_RECORD for true or BLOCKED_NEED_RECORD for false, if the stored
     * value is still 2.
     */
    protected void setCachedRecord(int uid, int pid, boolean result) {
        // These types are never cached
        if (mType == 0
                || mType == 1
                || mType == 4
                || mType == 23) {
            return;
        }
        if (mCachedRecord == null) {
            mCachedRecord = new CachedRecord();
        }
        long now = System.currentTimeMillis();

        mCachedRecord.lastPid = pid;
        mCachedRecord.lastUid = uid;
        mCachedRecord.lastTime = now;
        mCachedRecord.lastResult = result;
    }

    /**
     * Inner class, so one instance is shared by checkRule and setCachedRecord. All fields start at
     * zero or false.
     */
    private class CachedRecord {
        public int lastUid = 0;
        public int lastPid = 0;
        public boolean lastResult = false;
        public long lastTime = 0;
    }
}
