/*
 * Runs as a scheduled job that finds installed apps left unused for a threshold period and revokes
 * their runtime permissions. onStartJob hands the job parameters to an AsyncTask. Its background
 * step builds a candidate list from usage stats, the installed-package list and the permission
 * controller's hibernation eligibility. Its post-execute step, on the main thread, reports the job
 * finished and then revokes each candidate's permission items through PermissionOperation. One
 * AsyncTaskParameters object carries the job parameters into the task and the resulting list back
 * out.
 */
package com.velnenor.cta.service;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.AsyncTask;
import android.os.UserHandle;
import android.permission.PermissionControllerManager;
import android.provider.DeviceConfig;
import android.util.ArrayMap;

import com.velnenor.cta.PermissionOperation;
import com.velnenor.cta.model.AppPermissions;
import com.velnenor.cta.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class JobSchedulerService extends JobService {
    private static final String TAG = JobSchedulerService.class.getSimpleName();
    /**
     * Task for the current run; onStartJob keeps it only while it has not started, because an
     * AsyncTask instance can execute only once.
     */
    private JobTask mJobTask;

    // you should start your work on a separate thread from here.
    @Override
    public boolean onStartJob(JobParameters params) {
        Utils.Log.d(TAG, "== onStartJob ==");
        // A task runs only once, so every start after the first takes a new one.
        if (mJobTask == null || mJobTask.getStatus() != AsyncTask.Status.PENDING) {
            mJobTask = new JobTask(this);
        }
        AsyncTaskParameters parameters = new AsyncTaskParameters();
        parameters.setJobParameters(params);
        // doInBackground runs on a worker thread and onPostExecute on the main thread, so the slow
        // scan never blocks the service's callbacks.
        mJobTask.execute(parameters);
        return true; // if jobFinished is called in JobTask, set true.
    }

    // you may finish your work from here.
    @Override
    public boolean onStopJob(JobParameters params) {
        Utils.Log.d(TAG, "== onStopJob ==");
        // Returning false tells JobScheduler not to reschedule this run when the system stops it.
        return false;
    }

    //AsyncTask has 3 generic types.
    // Params - the type of the parameters sent to the task upon execution.
    // !only Params can be set in execute method.
    // Progress - the type of the progress units published during the background computation.
    // Result - the type of the result of the background computation.
    // doInBackground input is AsyncTaskParameters, output is AsyncTaskParameters.
    // onPostExecute input is AsyncTaskParameters, no output.
    private class JobTask extends AsyncTask<AsyncTaskParameters, Void, AsyncTaskParameters> {
        /**
         * Shadows the outer TAG so log lines from the task carry the inner class name.
         */
        private final String TAG = JobTask.class.getSimpleName();
        private final JobService jobService;
        /**
         * Per-user context cache filled lazily by getUserContext; it belongs to this task, so each
         * run builds its own.
         */
        private ArrayMap<UserHandle, Context> mUserContexts = new ArrayMap<>();
        /**
         * Monitor for the handshake between the worker thread and the eligibility callback,
         * guarding mAppEligibleStateSet.
         */
        private final Object mLock = new Object();
        /**
         * Latest eligibility answer from the callback; its starting value is never read, because
         * each read follows a wait that ends only after the callback has written it.
         */
        private int mAppEligibleState = 2;
        /** Set under mLock when the callback has answered for the package being checked. */
        private boolean mAppEligibleStateSet = false;

        public JobTask(JobService jobService) {
            this.jobService = jobService;
        }

        @Override
        protected AsyncTaskParameters doInBackground(AsyncTaskParameters... params) {
            // The whole scan, including one blocking wait per candidate package, happens here on
            // the worker thread.
            List<AppPermissions> revokeList = loadDataAndPostValue(
                    JobSchedulerService.this.getApplicationContext());
            // params[0] is the single object passed to execute; it is returned as the result so
            // onPostExecute receives both the job parameters and the list.
            params[0].setAppPermissionList(revokeList);
            return params[0];
        }

        @Override
        protected void onPostExecute(AsyncTaskParameters params) {
            // The job is reported finished, with no reschedule, before the revocations below run
            // on the main thread.
            jobService.jobFinished(params.getJobParameters(), false);
            List<AppPermissions> revokeList = params.getAppPermissionList();

            Utils.Log.d(TAG, "onPostExecute list.size = " + revokeList.size());

            // revoke the runtime permissions
            Utils.Log.d(TAG, "loop for start");

            // For each candidate, PermissionOperation exposes its permission items by index; items
            // not skipped below are handed to processPermissionItemChange.
            for (AppPermissions app : revokeList) {
                Utils.Log.d(TAG, "revoke packageName:" + app.getPackageInfo().packageName);
                PermissionOperation ctrl = new PermissionOperation(
                        JobSchedulerService.this.getApplicationContext(), app, false, null);

                int count = ctrl.getPermissionItemCount();
                Utils.Log.d(TAG, "total count:" + count);

                for (int i = 0; i < count; i++) {
                    PermissionOperation.PermissionItem item = ctrl.getPermissionItem(i);
                    // don't change the custom permission group data, just revoke all the
                    // children permissions of custom permission group
                    if (item.mType == PermissionOperation.PermissionItemType.PERMISSION_GROUP &&
                            item.getSubItemListSize() > 0) {
                        continue;
                    }
                    // Items in these three named groups are left unchanged.
                    if (item.mGroupName.equals("android.permission-group.NETWORK")) {
                        continue;
                    }
                    if (item.mGroupName.equals("android.permission-group.QUERY_ALL_PACKAGES")) {
                        continue;
                    }
                    if (item.mGroupName.equals("android.permission-group.CERTIFICATION_FINGER")) {
                        continue;
                    }
                    ctrl.processPermissionItemChange(item, false, false, false, null);
                }

                Utils.Log.d(TAG, "loop for end");
            }
        }

        /**
         * Get or create the context to use for itself but override for another user.
         *
         * @param user The user the context is created for
         *
         * @return The context for this user.
         */
        public Context getUserContext(Application app, UserHandle user)
                throws PackageManager.NameNotFoundException {
            // The context is created once per user through createPackageContextAsUser with flags
            // 0; later calls for the same user return the cached one. A missing package throws
            // NameNotFoundException before anything is cached.
            if (!mUserContexts.containsKey(user)) {
                mUserContexts.put(user,
                        app.getApplicationContext()
                                .createPackageContextAsUser(app.getPackageName(), 0, user));
            }
            return mUserContexts.get(user);
        }

        /**
         * Load data and return the new data list sent to ui thread
         * return List<AppPermissions>, only the auto revoke apps are showed.
         */
        private List<AppPermissions> loadDataAndPostValue(Context context) {
            // One reference time is used for both the usage window and the install-age check, so
            // they agree.
            long now = System.currentTimeMillis();
            UsageStatsManager usageStatsManager = null;
            try {
                // Usage stats come from a context for the caller's user; if that context or the
                // service cannot be obtained, the method returns an empty list and nothing is
                // revoked.
                Context userContext = getUserContext(getApplication(),
                        new UserHandle(context.getUserId()));
                usageStatsManager = userContext.getSystemService(UsageStatsManager.class);
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                Utils.Log.e(TAG, nameNotFoundException.toString());
            }

            if (usageStatsManager == null) {
                Utils.Log.w(TAG, "return an empty list.");
                return new ArrayList<AppPermissions>();
            }
            // The window starts one threshold before now; with the 60-day default it covers the
            // last 60 days.
            long beginTime = now - getUnusedThresholdMs();
            List<UsageStats> stats = usageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_MONTHLY, beginTime, now);

            Set<String> packagesOpenedInPeriod = new HashSet<>();
            for (UsageStats stat : stats) {
                // A bucket whose lastTimeUsed is zero does not mark its package as opened; any
                // other returned bucket does.
                if (stat.getLastTimeUsed() == 0) {
                    continue;
                }
                packagesOpenedInPeriod.add(stat.getPackageName());

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
                String dateString = formatter.format(stat.getLastTimeUsed());
                Utils.Log.d(TAG, "package:" + stat.getPackageName() + ", time:" + dateString);
            }

            List<PackageInfo> packageInfoList = new ArrayList<>();

            PackageManager pm = getPackageManager();
            List<PackageInfo> packages = null;
            try {
                // GET_PERMISSIONS fills requestedPermissions; a RuntimeException here leaves
                // packages null, which yields an empty list.
                packages = pm.getInstalledPackagesAsUser(PackageManager.GET_PERMISSIONS, context.getUserId());
            } catch (RuntimeException runtimeException) {
                Utils.Log.e(TAG, runtimeException.toString());
            }

            if (packages == null) {
                Utils.Log.w(TAG, "empty app list!");
                return new ArrayList<AppPermissions>();
            }

            for (int i = 0; i < packages.size(); i++) {
                PackageInfo pi = packages.get(i);
                // Updated system, system and privileged apps are never candidates; they are only
                // logged in the else branch.
                final boolean isSystemApp = pi.applicationInfo.isUpdatedSystemApp()
                        || pi.applicationInfo.isSystemApp() || pi.applicationInfo.isPrivilegedApp();

                if (!isSystemApp) {
                    boolean hasDangerousPermission = false;
                    if (pi.requestedPermissions != null) {
                        for (int j = 0; j < pi.requestedPermissions.length; j++) {
                            try {
                                // only consider the platform permissions
                                if (Utils.getGroupOfPlatformPermission(pi.requestedPermissions[j]) != null) {
                                    PermissionInfo info = pm.getPermissionInfo(pi.requestedPermissions[j], 0);
                                    if (info != null) {
                                        // A permission counts only if its protection is dangerous,
                                        // FLAG_INSTALLED is set and FLAG_REMOVED is clear; the
                                        // first such permission ends the scan of this package.
                                        final boolean isDangerous =
                                                info.getProtection() == PermissionInfo.PROTECTION_DANGEROUS &&
                                                        ((info.flags
                                                                & PermissionInfo.FLAG_INSTALLED) != 0);
                                        final boolean isNotRemoved = (info.flags &
                                                PermissionInfo.FLAG_REMOVED) == 0;
                                        if (isDangerous && isNotRemoved) {
                                            hasDangerousPermission = true;
                                            break;
                                        }
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                // An unknown permission name is logged and the scan goes on with
                                // the next requested permission.
                                Utils.Log.e(TAG, "NameNotFoundException package:" + pi.packageName + " PermissionName:" +
                                        pi.requestedPermissions[j] + " name not found.");
                            }
                        }
                    }

                    if (!hasDangerousPermission) {
                        Utils.Log.w(TAG, "this app has not dangerous permission:" +
                                pi.applicationInfo.packageName);
                        continue;
                    }

                    if (packagesOpenedInPeriod.contains(pi.packageName)) {
                        Utils.Log.w(TAG, "this app has been opened before:" +
                                pi.applicationInfo.packageName);
                        continue;
                    }

                    // Skips apps installed less than one threshold ago and apps whose install time
                    // lies after now. Example with 60 days: installed 45 days ago gives 45 < 60,
                    // so skipped; installed 61 days ago passes.
                    final long installedDuration = now - pi.firstInstallTime;
                    if (pi.firstInstallTime > now || installedDuration < getUnusedThresholdMs()) {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
                        String dateString = formatter.format(pi.firstInstallTime);
                        Utils.Log.w(TAG, "package:" + pi.packageName + ", has been installed in:" + dateString);
                        continue;
                    }
                    packageInfoList.add(pi);
                } else {
                    Utils.Log.d(TAG, "packageName:" + pi.applicationInfo.packageName +
                            ", isSignedWithPlatformKey:" + pi.applicationInfo.isSignedWithPlatformKey() +
                            ", isSystemApp:" + pi.applicationInfo.isSystemApp() +
                            ", isPrivilegedApp:" + pi.applicationInfo.isPrivilegedApp() +
                            ", isUpdatedSystemApp:" + pi.applicationInfo.isUpdatedSystemApp());
                }
            }

            Utils.Log.d(TAG, "appsFinal.size = " + packageInfoList.size());

            // Candidates are queried one at a time, so the loop below is serial and each package
            // waits for its own answer.
            PermissionControllerManager permissionControllerManager =
                    context.getSystemService(PermissionControllerManager.class);

            List<AppPermissions> revokeList = new ArrayList<>();
            for (PackageInfo pi : packageInfoList) {
                // The callback runs on the main executor while this method runs on the task's
                // worker thread. Each package blocks until its own callback has set the flag, so
                // mAppEligibleState holds that package's result when it is read, even if the
                // callback came before the wait.
                permissionControllerManager.getHibernationEligibility(pi.packageName,
                        context.getMainExecutor(), (appEligibleState) -> {
                            mAppEligibleState = appEligibleState;
                            Utils.Log.d(TAG, "Notify wait lock!");
                            synchronized (mLock) {
                                mAppEligibleStateSet = true;
                                mLock.notify();
                            }
                        });

                // wait for the eligibility callback
                synchronized (mLock) {
                    Utils.Log.d(TAG, "Start wait lock!");
                    while (!mAppEligibleStateSet) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            // An interrupt, like a spurious wake-up, goes back to waiting for
                            // this package's callback.
                            e.printStackTrace();
                        }
                    }
                    // Clearing the flag makes the next package wait for its own callback instead
                    // of passing on this one's.
                    mAppEligibleStateSet = false;
                }

                // Only HIBERNATION_ELIGIBILITY_ELIGIBLE adds the package; every other state is
                // just logged.
                if (mAppEligibleState
                        == PermissionControllerManager.HIBERNATION_ELIGIBILITY_ELIGIBLE) {
                    Utils.Log.d(TAG, "AutoRevoke package:" + pi.packageName + ", "
                            + pi.applicationInfo.loadLabel(getPackageManager()));
                    revokeList.add(new AppPermissions(context, pi, null, null));
                } else {
                    Utils.Log.d(TAG,"Package:" + pi.packageName + ", auto revoke area not showing " +
                            "or switch button disabled:" + mAppEligibleState);
                }
            }

            return revokeList;
        }

        /**
         * Reads the device-config value with a 60-day default. A value below 60 days is halved and
         * anything else yields 60 days: a configured 20 days gives 10, 90 days gives 60, and unset
         * gives 60.
         */
        private long getUnusedThresholdMs() {
            long systemUnusedThresholdMs = TimeUnit.DAYS.toMillis(60);
            long unusedThresholdMs = DeviceConfig.getLong(DeviceConfig.NAMESPACE_PERMISSIONS,
                    "auto_revoke_unused_threshold_millis2", systemUnusedThresholdMs);
            return unusedThresholdMs < systemUnusedThresholdMs ? unusedThresholdMs / 2
                    : systemUnusedThresholdMs;
        }
    }

    /**
     * Inner class, so instances need an enclosing service; it carries the job parameters into the
     * task and the revoke list back out.
     */
    public class AsyncTaskParameters {
        private List<AppPermissions> mAppPermissionList;
        private JobParameters mJobParameters;

        public List<AppPermissions> getAppPermissionList() {
            return mAppPermissionList;
        }

        public void setAppPermissionList(List<AppPermissions> appPermissionList) {
            mAppPermissionList = appPermissionList;
        }

        public JobParameters getJobParameters() {
            return mJobParameters;
        }

        public void setJobParameters(JobParameters jobParameters) {
            mJobParameters = jobParameters;
        }
    }
}
