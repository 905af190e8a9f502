/*
 * Answers permission questions for other processes over Binder and records the answers. Each entry
 * point packs the caller's pid, uid and an action index into a Bundle and passes it to
 * getResponse, which applies the CTA switch, then the stored per-permission rules in a CheckList.
 * When no rule decides, it waits for a shared lock so that only one blocking dialog is open at a
 * time, shows the dialog, and stores the answer. The constructor publishes the service under
 * "security-guard" in the background. Other methods broadcast behavior and test-mode events, and
 * static caches keyed by pid or uid are shared by all binder threads.
 */
package com.velnenor.cta.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.WindowManager;

import com.velnenor.cta.nfw.NetfilterRules;
import com.velnenor.cta.provider.AppPermissionProviderInfo;
import com.velnenor.cta.provider.PermissionDataCache;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.cta.util.Utils;
import com.velnenor.securityguard.ISecurityGuard;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.draratro.mc.ctacommonutil.BehaviorData;

/**
 * Most checks end in getResponse and therefore depend on the CTA switch. isPermissionGrantInDB,
 * getPackageName and the broadcast methods do not go through getResponse.
 */
public class SecurityGuardService
        extends ISecurityGuard.Stub
{
    private static final String LOG_TAG = "SecurityGuardService";

    // UIDs of system apps and of the XMT package, which may skip the checks
    private static Set<Integer> systemAppUidSet = new HashSet<Integer>();

    /**
     * Once more than this many calls of types 0, 1, 4 and 23 are inside getResponse, a call of
     * those types that fails to get the dialog lock is rejected instead of waiting again.
     */
    private static final int MAX_INFINITE_WAIT_COUNT = 8;

    // Number of UIDs per user
    public static final int PER_USER_RANGE = 100000;

    /**
     * Action value that marks a provider access. getResponse then takes the real check-list index
     * from DB_TYPE instead of using this value as the type.
     */
    public static final int ACTION_HOOK_ACCESS_DB = 100;
    /**
     * Keys of the request Bundle built by the entry points, read back in getResponse. The same
     * Bundle is handed to BlockDialog.showDialog.
     */
    public static final String TRANSACT_CODE = "transact_code";
    public static final String CALLING_PID = "calling_pid";
    public static final String CALLING_UID = "calling_uid";
    public static final String DB_TYPE = "db_type";
    public static final String DATA_BUNDLE_ACTION = "date_bundle_action";
    public static final String ALWAYS_CHECK = "always_check";
    public static final String SMS_DES_ADDR = "sms_des_addr";
    public static final String SMS_SRC_ADDR = "sms_src_addr";
    public static final String SMS_BODY = "sms_body";
    public static final String CALLING_PACKAGENAME = "calling_pkg";

    /**
     * Answers returned by BlockDialog.showDialog. Each AUTO_ value is handled like its manual
     * counterpart in getResponse, but countAutoResult also counts it toward AUTO_RESULT_THRESHOLD.
     */
    public static final int RESPONSE_YES = 0;
    public static final int RESPONSE_NO = 1;
    public static final int RESPONSE_ALWAYS_YES = 2;
    public static final int RESPONSE_ALWAYS_NO = 3;
    public static final int RESPONSE_AUTO_DENY = 4;
    public static final int RESPONSE_AUTO_ALWAYS_DENY = 5;
    public static final int RESPONSE_AUTO_ALLOW = 6;
    public static final int RESPONSE_AUTO_ALWAYS_ALLOW = 7;

    // threshold of user response times for auto action
    private static final int AUTO_RESULT_THRESHOLD = 3;

    private static IBinder sIHookService = null;
    /**
     * Serializes stored-rule lookups in getResponseWODialog and the lazy creation of mCheckLists
     * entries, so two threads never build two lists for one index. The dialog itself runs outside
     * this lock.
     */
    private static final Object sResponseLock = new Object();
    /**
     * Static, so at most one block dialog is shown at a time across all binder threads.
     * getResponse holds it from a successful tryLock until the inner finally releases it.
     */
    private static final ReentrantLock sUILock = new ReentrantLock();
    /**
     * Maps a pid to the uid whose run of consecutive automatic answers is counted in
     * sPidAutoTimesCache. The uid guards against a pid that is reused by another app.
     */
    private static SparseIntArray sPidUidCache = new SparseIntArray();
    private static SparseIntArray sPidAutoTimesCache = new SparseIntArray();
    /**
     * Map a pid to the uid that got a one-time MMS (type 6) answer, so that later type 6 calls
     * from that process get the same answer without a dialog.
     */
    private static SparseIntArray sDeniedMmsPid = new SparseIntArray();
    private static SparseIntArray sApprovedMmsPid = new SparseIntArray();
    /**
     * Raw uid to the "<label>[package]" string built by getPackageName.
     */
    private static SparseArray<String> sPackageNameUidCache = new SparseArray<String>();
    /**
     * Counts the calls of types 0, 1, 4 and 23 that are now inside getResponse, including one that
     * already holds the dialog lock.
     */
    private static volatile AtomicInteger sInfiniteWaitCount = new AtomicInteger(0);

    /**
     * Also bounds the registration attempts in the constructor. There, each failed getService
     * check is followed by a five-second sleep.
     */
    private static final int MAX_WAIT_TIME = 10; // attempts of one second each to get the dialog lock
    /**
     * One CheckList per permission column, created on first use under sResponseLock. The array
     * index equals the request type used by getResponse.
     */
    private CheckList[] mCheckLists = new
            CheckList[AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS.length];
    private Context mContext = null;
    /**
     * uid of the first row in the permission table. The value 0 means not loaded, so an empty
     * table causes a reload on every first-insert request.
     */
    private int mFirstInstalledAppUid = 0;

    /**
     * Provider transaction codes that arrive as dbType in getRespForAccessDB.
     * getProviderCheckListIndex turns them into check-list indexes.
     */
    public static final int PROVIDER_TRANSACTION_CODE_SMS = 200;
    public static final int PROVIDER_TRANSACTION_CODE_MMS = 201;
    public static final int PROVIDER_TRANSACTION_CODE_MMS_SMS = 202;

    public static final int PROVIDER_TRANSACTION_CODE_CONTACTS = 210;
    public static final int PROVIDER_TRANSACTION_CODE_CALL_LOG = 211;
    public static final int PROVIDER_TRANSACTION_CODE_VOICE_MAIL = 212;
    public static final int PROVIDER_TRANSACTION_CODE_CALENDAR = 213;

    public static final int PROVIDER_TRANSACTION_CODE_MODIFY_CONTACTS = 220;
    public static final int PROVIDER_TRANSACTION_CODE_MODIFY_CALL_LOG = 221;
    public static final int PROVIDER_TRANSACTION_CODE_MODIFY_SMS = 222;
    public static final int PROVIDER_TRANSACTION_CODE_MODIFY_CALENDAR = 223;


    /**
     * Registration runs on its own thread, so construction does not wait for the retries. The
     * system-app uid set is filled before the constructor returns.
     */
    public SecurityGuardService(Context context)
    {
        Utils.Log.d(LOG_TAG, "new SecurityGuardService instance");
        mContext = context;

        // Register the service in the background.
        Thread initThread = new Thread() {
            @Override
            public void run() {
                IBinder securityGuardService = ServiceManager.getService("security-guard");
                // Registration, and after it the initial netfilter rules, happen only when nothing
                // is published under this name yet.
                if (securityGuardService == null) {
                    int triedCount = MAX_WAIT_TIME;
                    while (triedCount > 0) {
                        try {
                            // An exception skips the sleep, so the next attempt follows at once.
                            // Each attempt counts against the ten attempts whatever its outcome.
                            ServiceManager.addService("security-guard", SecurityGuardService.this);
                            // check result
                            securityGuardService = ServiceManager.getService("security-guard");
                            if (securityGuardService != null) {
                                Utils.Log.d(LOG_TAG, "add security-guard service successfully");
                                break;
                            } else {
                                Utils.Log.e(LOG_TAG, "add security-guard service failed");
                                // wait then try again
                                Thread.sleep(5000);
                            }

                        } catch (Exception e) {
                            Utils.Log.e(LOG_TAG, "add security-guard service got exception", e);
                        }
                        triedCount--;
                    }
                    if (securityGuardService != null) {
                        Utils.Log.d(LOG_TAG, "Our hook security-guard created successfully");
                    } else {
                        Utils.Log.d(LOG_TAG, "Our hook security-guard created failed");
                    }

                    // Applied after the registration attempts end, whether or not they succeeded.
                    boolean isCTAOn = PermissionDataCache.getInstance().isCTAOn();
                    if (isCTAOn) {
                        NetfilterRules.applyInitialRules(mContext);
                    } else {
                        Utils.Log.d(LOG_TAG, "cta is off");
                    }
                }
            }
        };
        initThread.start();

        // Installed apps are read only here. An app installed later is never added to
        // systemAppUidSet by this class.
        for (ApplicationInfo appInfo :
                context.getPackageManager().getInstalledApplications(0)) {
            if(Utils.isSystemApp(appInfo)
                    || Utils.XMT_PACKAGE_NAME.equals(appInfo.packageName)){
                // Stored modulo PER_USER_RANGE to match the reduced uid that getResponse looks up.
                // For example, uid 1010123 from another user is stored as 10123.
                systemAppUidSet.add(appInfo.uid % PER_USER_RANGE);
            }
        }
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {

        // Authorize uid
        if (!Utils.checkSignature(mContext, getCallingUid())) {
            Utils.Log.e(LOG_TAG, "Authorize failed.");
            return false;
        }
        // Only callers that pass Utils.checkSignature reach the generated stub dispatch. Returning
        // false tells Binder that the transaction was not handled.
        return super.onTransact(code, data, reply, flags);
    }

    @Override
    public boolean getRespForSendSms(String desAddr, String srcAddr, String body,
            int callingPid, int callingUid) {
        Utils.Log.d(LOG_TAG, "invoke getRespForSendSms");
        // Action 5 carries the SMS addresses and body for the dialog. The true flag lets system
        // apps skip the check.
        Bundle dataBundle = new Bundle();
        dataBundle.putString(SMS_DES_ADDR, desAddr);
        dataBundle.putString(SMS_SRC_ADDR, srcAddr);
        dataBundle.putString(SMS_BODY, body);
        dataBundle.putInt(CALLING_PID, callingPid);
        dataBundle.putInt(CALLING_UID, callingUid);
        dataBundle.putInt(DATA_BUNDLE_ACTION, 5);
        return getResponse(dataBundle, true);
    }

    @Override
    public boolean getRespForAccessDB(int dbType, int transactCode, int callingPid,
            int callingUid) throws RemoteException {
        Utils.Log.d(LOG_TAG, "invoke get getUserResponForAccessDB. Type is " +
                dbType + " uid = " + callingUid + " pid = " + callingPid);
        Bundle dataBundle = new Bundle();
        // The provider code is turned into a check-list index here. ACTION_HOOK_ACCESS_DB then
        // tells getResponse to read that index back from DB_TYPE. For example, a call-log read
        // (211) is checked as index 2.
        dataBundle.putInt(DB_TYPE, getProviderCheckListIndex(dbType));
        dataBundle.putInt(TRANSACT_CODE, transactCode);
        dataBundle.putInt(CALLING_PID, callingPid);
        dataBundle.putInt(CALLING_UID, callingUid);
        dataBundle.putInt(DATA_BUNDLE_ACTION, ACTION_HOOK_ACCESS_DB);

        return getResponse(dataBundle, true);
    }

    @Override
    public boolean getRespForDialCallByIntent(int callingPid, int callingUid) {
        Utils.Log.d(LOG_TAG, "invoke getRespForOpenCallByIntent");
        // Call requests carry only pid and uid. Dialing uses action 12 and call forwarding, below,
        // uses action 19. System apps may skip both.
        Bundle dataBundle = new Bundle();
        dataBundle.putInt(CALLING_PID, callingPid);
        dataBundle.putInt(CALLING_UID, callingUid);
        dataBundle.putInt(DATA_BUNDLE_ACTION, 12);
        return getResponse(dataBundle, true);
    }

    @Override
    public boolean getRespForCallFowardByIntent(int callingPid, int callingUid) {
        Utils.Log.d(LOG_TAG, "invoke getRespForCallFowardByIntent");
        Bundle dataBundle = new Bundle();
        dataBundle.putInt(CALLING_PID, callingPid);
        dataBundle.putInt(CALLING_UID, callingUid);
        dataBundle.putInt(DATA_BUNDLE_ACTION, 19);
        return getResponse(dataBundle, true);
    }

    @Override
    public boolean getUserResponForAppPermit(int pid) {
        Utils.Log.d(LOG_TAG, "invoke getUserResponForAppPermit");
        // Only a negative argument goes on. Any value of zero or more is answered true with no
        // check.
        if (pid >= 0) {
            Utils.Log.e(LOG_TAG, "Wrong type input uid:" + pid);
            return true;
        }

        // The negative value is sent as the pid, with the placeholder uid -100 and action -1, and
        // system-app skipping is turned off.
        Bundle dataBundle = new Bundle();
        dataBundle.putInt(CALLING_PID, pid);
        dataBundle.putInt(CALLING_UID, -100);
        dataBundle.putInt(DATA_BUNDLE_ACTION, -1);
        return getResponse(dataBundle, false);
    }

    @Override
    public boolean askPermission(int permissionIndex, int pid, int uid) {
        Utils.Log.d(LOG_TAG, "askPermission = " + permissionIndex + ", pid=" + pid + ", uid=" + uid);

        boolean defaultRet;
        // Indexes outside the known columns are not rejected here; they go on with system-app
        // skipping allowed.
        if (permissionIndex >= 0
                && AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS.length > permissionIndex) {
            Utils.Log.d(LOG_TAG, "invoke askPermission :" +
                    AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS[permissionIndex]);

            // Index 23 does not let system apps skip the check
            defaultRet = (permissionIndex != 23);
        } else {
            Utils.Log.d(LOG_TAG, "invoke askPermission index :" + permissionIndex);
            defaultRet = true;
        }

        // The index becomes the request type unchanged. Apart from the special action values that
        // getResponse checks first, getResponseWODialog approves any negative index and any index
        // at or past the column count without a rule lookup.
        Bundle dataBundle = new Bundle();
        dataBundle.putInt(CALLING_PID, pid);
        dataBundle.putInt(CALLING_UID, uid);
        dataBundle.putInt(DATA_BUNDLE_ACTION, permissionIndex);

        return getResponse(dataBundle, defaultRet);
    }

    /**
     * Get user response. This method does not get user response with block dialog.
     *
     * @param type
     * @param uid
     * @param pid
     * @return 0 or 3: pass; 1 or 4: reject; anything else: ask the user
     */
    private int getResponseWODialog(int type, int uid, int pid, boolean needSystemAppCheck) {
        // The system-app pass is checked first, so it wins even for known types. It applies only
        // when the caller allows it and the reduced uid is in systemAppUidSet.
        synchronized (sResponseLock) {
            Utils.Log.d(LOG_TAG, "application uid:" + uid + " pid:" + pid);

            // If system app pass the uri filter
            if(needSystemAppCheck == true && systemAppUidSet.contains(uid)){
                Utils.Log.d(LOG_TAG, "System application uid:" + uid + " pid:" + pid + " pass");
                return CheckList.APPROVED;
            }

            // Types at or past the column count, and negative types, never reach a CheckList and
            // are approved.
            if (type >= AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS.length) {
                Utils.Log.e(LOG_TAG, "Unknown type:" + type + " uid:" + uid + " pid:" + pid);
                return CheckList.APPROVED;
            }

            int response = CheckList.APPROVED;
            // check DB
            if (type >= 0) {
                // Lazy creation under sResponseLock. It guarantees that mCheckLists[type] exists
                // for any later code in getResponse that reaches the dialog with a type of zero or
                // more.
                if (mCheckLists[type] == null) {
                    mCheckLists[type] = new CheckList(mContext, type);
                }
                Utils.Log.d(LOG_TAG, "mCheckLists[" + AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS[type] +
                        "].checkRule(" + uid + "," + pid + ")");
                response = mCheckLists[type].checkRule(uid, pid);
            }
            return response;
        }
    }

    /**
     * Returns whether the request is allowed. The flag arrives as the system-app skip switch and,
     * after a dialog, is overwritten with the user's answer.
     */
    private boolean getResponse(Bundle data, boolean result) {
        int type = data.getInt(DATA_BUNDLE_ACTION);

        // First insert record.
        if (type == AppPermissionProviderInfo.PermissionData.PERMISSION_SETTING_ORIG_INDEX) {
            // Loads the first table uid when not loaded. If the table is empty, it stays 0, every
            // positive uid is refused, and the load is tried again on the next call.
            if (mFirstInstalledAppUid == 0) {
                initFirstInsertRecord();
            }

            // The raw calling uid, not reduced by PER_USER_RANGE, is compared. With a first uid of
            // 10050, uid 10020 gets the CTA switch as its answer and uid 10080 is refused.
            int callingUid = data.getInt(CALLING_UID);
            if (callingUid > mFirstInstalledAppUid) {
                return false;
            }

            return PermissionDataCache.getInstance().isCTAOn();
        }

        // CTA is OFF
        if (!PermissionDataCache.getInstance().isCTAOn()) {
            return true;
        }

        // Provider accesses take their check-list index from DB_TYPE. All later steps use that
        // index as the type.
        if (type == ACTION_HOOK_ACCESS_DB) {
            type = data.getInt(DB_TYPE);
        }

        // Before any lookup, the uid is reduced to its per-user part. For example, 1010050 and
        // 10050 share rules, the system-app set, and the MMS and auto caches.
        int uid = data.getInt(CALLING_UID);
        int pid = data.getInt(CALLING_PID);

        /* Matching uid and pid */
        uid = uid % PER_USER_RANGE;
        int response;

        // These types wait for the dialog lock without an attempt limit. The counter bounds how
        // many do so at once and is lowered when the call returns.
        if (type == 0 || type == 1 || type == 4 || type == 23) {
            sInfiniteWaitCount.getAndIncrement();
        }

        try {
            int count = 0;
            // Each pass reads the stored rules again. An answer saved by another thread's dialog
            // while this call waited therefore ends the loop without a second dialog.
            do {
                Utils.Log.d(LOG_TAG, "getResponse: uid:" + uid + " pid:" + pid + " (ext)type:" +
                        type + "  count " + count);
                response = getResponseWODialog(type, uid, pid, result);

                switch (response) {
                    case CheckList.APPROVED: // return true
                        Utils.Log.d(LOG_TAG, "uid:" + uid + " pid:" + pid + " (ext)type:" +
                                type + " pass");
                        return true;

                    case CheckList.BLOCKED: // return false
                        Utils.Log.d(LOG_TAG, "uid:" + uid + " pid:" + pid + " (ext)type:" +
                                type + " reject");
                        return false;

                    case CheckList.APPROVED_NEED_RECORD: // return true
                        Utils.Log.d(LOG_TAG, "uid:" + uid + " pid:" + pid + " (ext)type:" +
                                type + " pass");
                        return true;

                    case CheckList.BLOCKED_NEED_RECORD: // return false
                        Utils.Log.d(LOG_TAG, "uid:" + uid + " pid:" + pid + " (ext)type:" +
                                type + " reject");
                        return false;

                    default: // Check block dialog.
                        try {
                            // For other types, the counter rises on each failed one-second
                            // tryLock. With MAX_WAIT_TIME 10, the eleventh failure returns false,
                            // roughly eleven seconds after the call began waiting.
                            if (!sUILock.tryLock(1, TimeUnit.SECONDS)) {
                                // Other types give up after MAX_WAIT_TIME attempts.
                                if (!(type == 0
                                        || type == 1
                                            || type == 4
                                                || type == 23)) {
                                    count++;
                                    if (count > MAX_WAIT_TIME) {
                                        Utils.Log.d(LOG_TAG, "time out, return false");
                                        return false;
                                    }
                                }
                                // These types wait without an attempt limit, but only a limited
                                // number of them may wait at once.
                                else
                                {
                                    // The counter includes this call. With MAX_INFINITE_WAIT_COUNT
                                    // 8, a waiter that misses the lock while nine or more such
                                    // calls are in flight is rejected.
                                    if (sInfiniteWaitCount.get() > MAX_INFINITE_WAIT_COUNT) {
                                        Utils.Log.d(LOG_TAG, "uid:" + uid + " pid:" + pid + " (ext)type:" +
                                                type + " too much, reject");
                                        return false;    // just block (reject) them if we get too much
                                    }
                                }
                            }
                        } catch (InterruptedException e) {
                            // An interrupt is only logged. The lock is not held, so after the
                            // liveness check the loop runs again.
                            Utils.Log.e(LOG_TAG, "tryLock interrupted!");
                        }

                        // If original process is dead, just return;
                        if (!isPidAlive(pid)) {
                            // A dead caller ends the wait with false. The lock is released only if
                            // the tryLock above got it, since a failed attempt also reaches this
                            // check.
                            Utils.Log.d(LOG_TAG, "Pid " + pid + " already not existed.");
                            if (sUILock.isHeldByCurrentThread()) {
                                sUILock.unlock();
                            }
                            return false;
                        }
                        break;
                }
            } while (!sUILock.isHeldByCurrentThread());

            // From here the lock is held. The inner finally releases it on every path, including
            // the early returns below.
            try {
                // This second lookup returns on the same codes as the loop. Only an undecided code
                // goes on to the MMS cache and the dialog.
                response = getResponseWODialog(type, uid, pid, result);

                // result may have been confirmed meanwhile
                switch (response) {
                    case CheckList.APPROVED: // return true
                        Utils.Log.d(LOG_TAG, "uid:" + uid + " pid:" + pid + " (ext)type:" +
                                type + " pass");
                        return true;

                    case CheckList.BLOCKED: // return false
                        Utils.Log.d(LOG_TAG, "uid:" + uid + " pid:" + pid + " (ext)type:" +
                                type + " reject");
                        return false;

                    case CheckList.APPROVED_NEED_RECORD: // return true
                        Utils.Log.d(LOG_TAG, "uid:" + uid + " pid:" + pid + " (ext)type:" +
                                type + " pass");
                        return true;

                    case CheckList.BLOCKED_NEED_RECORD: // return false
                        Utils.Log.d(LOG_TAG, "uid:" + uid + " pid:" + pid + " (ext)type:" +
                                type + " reject");
                        return false;

                    default: // check block dialog;
                        break;
                }

                // A pid already answered for type 6 gets the same answer again.
                if (type == 6) {
                    if (sDeniedMmsPid.get(pid) == uid) {
                        Utils.Log.d(LOG_TAG, "Denied MMS uid:" + uid + " pid:" + pid + " reject");
                        return false;
                    }

                    if (sApprovedMmsPid.get(pid) == uid) {
                        Utils.Log.d(LOG_TAG, "Approved MMS uid:" + uid + " pid:" + pid + " reject");
                        return true;
                    }
                }

                // Building a Dialog on a thread needs a Looper there, and a binder thread has none
                // unless one is prepared.
                if(Looper.myLooper() == null)
                {
                    Looper.prepare();
                }

                // After three automatic answers in a row from the same pid and uid, ALWAYS_CHECK
                // is set in the Bundle handed to the dialog. A negative type has no counter, so
                // the flag is never set for it.
                if(type >= 0) {
                    int autoTime = getAutoTimes(pid, uid);
                    if(autoTime >= AUTO_RESULT_THRESHOLD)
                        data.putBoolean(ALWAYS_CHECK, true);
                }

                // If original process is dead, just return;
                if (!isPidAlive(pid)) {
                    // Checked again because the caller may have died while this call waited for
                    // the lock. No dialog is shown for a dead caller.
                    Utils.Log.d(LOG_TAG, "Pid " + pid + " already not existed (2).");
                    return false;
                }
                // Bring up dialog here.
                BlockDialog dialog = new BlockDialog(mContext, uid);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
                int responseState = dialog.showDialog(data);

                Utils.Log.d(LOG_TAG, "User response is " + responseState);

                // Value recorded unless the user chose an "always" answer
                response = AppPermissionProviderInfo.PermissionData.ASK_EACH_TIME;

                // Process Block Response.
                switch (responseState) {
                    case RESPONSE_YES:
                    case RESPONSE_AUTO_ALLOW:
                        // One-time answers are remembered, only for MMS, per pid by handleSendMms.
                        // "Always" answers are written as stored rules instead.
                        result = true;
                        handleSendMms(type, uid, pid, result);
                        break;

                    case RESPONSE_NO:
                    case RESPONSE_AUTO_DENY:
                        result = false;
                        handleSendMms(type, uid, pid, result);
                        break;

                    case RESPONSE_ALWAYS_YES:
                    case RESPONSE_AUTO_ALWAYS_ALLOW:
                        result = true;
                        response = AppPermissionProviderInfo.PermissionData.ALWAYS_PASS;
                        break;

                    case RESPONSE_ALWAYS_NO:
                    case RESPONSE_AUTO_ALWAYS_DENY:
                        result = false;
                        response = AppPermissionProviderInfo.PermissionData.ALWAYS_REJECT;
                        break;

                    default:
                        Utils.Log.e(LOG_TAG, "Unknown reponse from block dialog: " + responseState);
                        // An unrecognized answer is treated as allow, including for the MMS cache.
                        handleSendMms(type, uid, pid, true);
                        result = true;
                        break;
                }

                // Record the data.
                setPermissionData(type, uid, pid, response);

                // Reaching here with a type of zero or more means getResponseWODialog saw a type
                // below the column count and created mCheckLists[type], so the access is non-null.
                // A manual answer clears the auto streak in countAutoResult.
                if (type >= 0) {
                    countAutoResult(pid, uid, responseState);
                    mCheckLists[type].setCachedRecord(uid, pid, result);
                }

                Utils.Log.d(LOG_TAG, "Got user response uid:" + uid + " pid:" + pid + " (ext)type:" + type +
                        " result:" + result);
                return result;
            } finally {
                Utils.Log.d(LOG_TAG, "sUILock unlocked");
                // Releases the lock taken by the successful tryLock that ended the wait loop, so
                // the next waiting call can show its dialog.
                sUILock.unlock();
            }
        } finally {
            // Every return gives back the slot taken on entry, whether the call was answered by
            // a stored rule, a dead caller, a rejection or the dialog.
            if (type == 0 || type == 1 || type == 4 || type == 23) {
                sInfiniteWaitCount.getAndDecrement();
            }
        }

    }

    /**
     * Negative types have no CheckList, so nothing is stored for them.
     */
    private void setPermissionData(int type, int uid, int pid, int response) {
        if (type >= 0) {
            mCheckLists[type].setPermissionData(uid, pid, response);
        }
    }

    /**
     * Only type 6 is cached. An answer for a pid overwrites that pid in its own map but leaves any
     * entry in the other map, and getResponse checks the denied map first.
     */
    private void handleSendMms(int type, int uid, int pid, boolean result) {
        if (type == 6) {
            if (result) {
                sApprovedMmsPid.put(pid, uid);
            } else {
                sDeniedMmsPid.put(pid, uid);
            }
        }
    }

    /**
     * Returns the count only when the pid is still tied to the same uid. A stored 0 reads the same
     * as no entry, since SparseIntArray.get returns 0 for a missing key.
     */
    private int getAutoTimes(int pid, int uid) {
        int target = sPidUidCache.get(pid);

        if (target == 0) {
            return 0;
        }

        return (target == uid) ? sPidAutoTimesCache.get(pid) : 0;
    }

    /**
     * Automatic answers extend a streak per pid. A new uid for the pid restarts it at 1, and the
     * same uid adds one, giving 1, 2, 3. Any other answer removes both entries, so only
     * consecutive automatic answers count.
     */
    private void countAutoResult(int pid, int uid, int responseState) {
        if (responseState == RESPONSE_AUTO_DENY
                || responseState == RESPONSE_AUTO_ALWAYS_DENY
                || responseState == RESPONSE_AUTO_ALLOW
                || responseState == RESPONSE_AUTO_ALWAYS_ALLOW) {
            int target = sPidUidCache.get(pid);
            int count = 0;
            if (target == uid) {
                count = sPidAutoTimesCache.get(pid);
            } else {
                sPidUidCache.put(pid, uid);
            }
            sPidAutoTimesCache.put(pid, ++count);
        } else {
            // There is no auto result, clear the cache
            if(sPidUidCache.get(pid) != 0)
            {
                sPidUidCache.delete(pid);
                sPidAutoTimesCache.delete(pid);
            }
        }
    }

    /**
     * Returns "<label>[package]", with the package cut at its first colon, so a name such as
     * com.a:1000 becomes "<Label>[com.a]". An unknown uid yields "" and is not cached.
     */
    @Override
    public synchronized String getPackageName(int uid)
    {
        // Cached by the raw uid. A null name is not cached, so it is looked up again on the next
        // call. Binder threads take turns, as the cache is not thread-safe.
        String pkgName = sPackageNameUidCache.get(uid);
        if(pkgName != null)
            return pkgName;

        pkgName = mContext.getPackageManager().getNameForUid(uid);

        if(pkgName == null)
        {
          Utils.Log.w(LOG_TAG, "calling App=" + pkgName + ", callingUid=" + uid + ", not exist!");
          return "";
        }
        else
        {
          int idx = pkgName.indexOf(":");
          if(idx != -1)
          {
            pkgName = pkgName.substring(0, idx);
          }
          // A failed label lookup leaves the label empty, so "<>[name]" is built and cached.
          String label = "";
          try {
            label += mContext.getPackageManager().getApplicationInfo(pkgName,
                    PackageManager.GET_META_DATA).loadLabel(mContext.getPackageManager());
          } catch (PackageManager.NameNotFoundException e) {
            Utils.Log.e(LOG_TAG, "catch exception:" + e.toString() + ", callingApp=" + pkgName);
          }

          pkgName = "<" + label + ">[" + pkgName + "]";
          sPackageNameUidCache.put(uid, pkgName);
        }
        return pkgName;
    }

    /**
     * A non-empty package name is used as given. Otherwise, the name is resolved from the uid and
     * cut at its first colon, and nothing is sent if the uid has no name.
     */
    @Override
    public void sendBehavior(int callingUid, String packageName, int intType, boolean isAllowed)
    {
        if(mContext == null)
        {
            Utils.Log.e(LOG_TAG, "mContext is null");
            return;
        }

        if(packageName != null && !packageName.isEmpty())
        {
            sendBehavior(packageName, intType, isAllowed);
            return;
        }

        PackageManager pm = mContext.getPackageManager();
        packageName = pm.getNameForUid(callingUid);
        if (packageName == null) {
          Utils.Log.e(LOG_TAG, "callingUid :" + callingUid + " packageName is null");
        } else {
          int idx = packageName.indexOf(':');
          if (idx != -1)
            packageName = packageName.substring(0, idx);

          sendBehavior(packageName, intType, isAllowed);
        }
    }

    /**
     * The receiver check matches on the action alone, while the broadcast itself is addressed to
     * one component.
     */
    private void sendBehavior(String packageName, int intType, boolean isAllowed)
    {
        if(mContext == null)
        {
            Utils.Log.e(LOG_TAG, "mContext is null");
            return;
        }

        // Check the receiver first
        if(hasMLCReceiver(mContext.getPackageManager()))
        {
            final Intent intent = new Intent();
            intent.setAction("com.velnenor.ctaservice.intent.action.BEHAVIOR_RECORD");
            intent.setComponent(new ComponentName("com.velnenor.ctaservice", "com.velnenor.ctaservice.CtaBehaviorRecordReceiver"));

            intent.putExtra("packageName", packageName);
            intent.putExtra("behaviorType", intType);
            intent.putExtra("isAllowed", isAllowed);
            intent.putExtra("timeMills", System.currentTimeMillis());

            // Delivered to the current foreground user.
            mContext.sendBroadcastAsUser(intent, UserHandle.CURRENT);
        }
    }

    /**
     * True when at least one receiver resolves for the action. A null PackageManager counts as
     * none.
     */
    private boolean hasMLCReceiver(PackageManager pm)
    {
        if(pm == null)
            return false;

        final Intent intent = new Intent();
        intent.setAction("com.velnenor.ctaservice.intent.action.BEHAVIOR_RECORD");
        List<ResolveInfo> ris = pm.queryBroadcastReceivers(intent, 0);
        if(ris != null && !ris.isEmpty())
            return true;
        else
            return false;
    }

    /**
     * Linear scan of the running app processes. A pid not in that list counts as dead, which makes
     * getResponse return false.
     */
    private boolean isPidAlive(int pid) {
        ActivityManager am =
                (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo rap : appList) {
            if (rap.pid == pid) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a stored ALWAYS_REJECT denies. Unknown, negative or unstored indexes count as granted.
     * Unlike getResponse, this ignores the CTA switch and the system-app set, and it uses the uid
     * as given.
     */
    @Override
    public boolean isPermissionGrantInDB(int permissionIndex, String packageName, int uid) {
        Utils.Log.d(LOG_TAG, "IsPermissionGrantInDB = " + permissionIndex + ", packageName= "
                + packageName);
        if (permissionIndex >= AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS.length) {
            Utils.Log.e(LOG_TAG, "Unknown permissionIndex:" + permissionIndex);
            return true;
        }

        boolean granted = true;
        if (permissionIndex >= 0) {
            // Created under the same lock as in getResponseWODialog, so one list serves each index.
            synchronized (sResponseLock) {
                if (mCheckLists[permissionIndex] == null) {
                    mCheckLists[permissionIndex] = new CheckList(mContext, permissionIndex);
                }
            }
            if (mCheckLists[permissionIndex].checkRule(packageName, uid)
                    == AppPermissionProviderInfo.PermissionData.ALWAYS_REJECT) {
                granted = false;
            }
        }
        return granted;
    }

    @Override
    public void sendTestModeBehavior(final String packageName, final String callAPIName,
            final String behavior, final String additionalInfo) {
        if (mContext == null) {
            Utils.Log.e(LOG_TAG, "mContext is null");
            return;
        }

        // Nothing is sent unless test mode is on. An unknown package still sends, with an empty
        // label and process name.
        if (BehaviorData.isTestModeOn()) {
            final Intent intent = new Intent();
            intent.setAction("com.velnenor.ctaservice.intent.action.TEST_MODE");
            intent.setComponent(new ComponentName("com.velnenor.ctaservice",
                    "com.velnenor.ctaservice.CtaTestModeReceiver"));

            String labelName = "";
            String processName = "";
            try {
                ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(
                        packageName, PackageManager.GET_META_DATA);
                labelName += appInfo.loadLabel(mContext.getPackageManager());
                processName = appInfo.processName;
            } catch (PackageManager.NameNotFoundException e) {
                Utils.Log.e(LOG_TAG, "catch exception:" + e.toString() + ", packageName=" + packageName);
            }

            intent.putExtra("packageName", packageName);
            intent.putExtra("labelName", labelName);
            intent.putExtra("processName", processName);
            intent.putExtra("callAPIName", callAPIName);
            intent.putExtra("behavior", behavior);
            intent.putExtra("additionalInfo", additionalInfo);
            intent.putExtra("timeMills", System.currentTimeMillis());

            mContext.sendBroadcastAsUser(intent, UserHandle.CURRENT);
        }
    }

    /**
     * Reads the permission table by _id ascending and keeps the uid of its first row. The while
     * with break runs at most once, so it acts as an if.
     */
    private void initFirstInsertRecord() {
        PermissionDataHelper dbHelper = new PermissionDataHelper(mContext, "sqlite");
        Cursor cursor = dbHelper.queryPermissions(null, null, null, "_id ASC");
        try {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToFirst()) {
                    mFirstInstalledAppUid = cursor.getInt(cursor
                            .getColumnIndex("uid"));
                    break;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Several codes share one index. Voice mail (212) and any unknown code fall to 7, like SMS.
     * For example, 223 maps to 22 and 210 maps to 3.
     */
    private int getProviderCheckListIndex(int dbType){
        int index;
        switch (dbType) {
            case PROVIDER_TRANSACTION_CODE_SMS:
            case PROVIDER_TRANSACTION_CODE_MMS:
            case PROVIDER_TRANSACTION_CODE_MMS_SMS:
                index = 7;
                break;
            case PROVIDER_TRANSACTION_CODE_CONTACTS:
                index = 3;
                break;
            case PROVIDER_TRANSACTION_CODE_CALL_LOG:
                index = 2;
                break;
            case PROVIDER_TRANSACTION_CODE_CALENDAR:
                index = 21;
                break;
            case PROVIDER_TRANSACTION_CODE_MODIFY_CONTACTS:
                index = 14;
                break;
            case PROVIDER_TRANSACTION_CODE_MODIFY_CALL_LOG:
                index = 13;
                break;
            case PROVIDER_TRANSACTION_CODE_MODIFY_SMS:
                index = 15;
                break;
            case PROVIDER_TRANSACTION_CODE_MODIFY_CALENDAR:
                index = 22;
                break;
            default:
                index = 7;
                break;
        }
        return index;
    }
}
