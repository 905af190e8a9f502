// The binder interface that the power optimizer app binds to. PowerOptimizerService implements
// it; the methods keep the order of its Stub, which sets the transaction codes.
package com.velnenor.cta.util;

import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import com.velnenor.cta.util.AppPermissionGroupPO;
import com.velnenor.cta.util.BatteryParcelable;

interface IPowerOptimizerInterface {
    List<PackageInfo> getInstalledPackages(int flag);
    int getBackgroundActivityStatus(String packageName, int uid);
    int setBackgroundActivityStatus(String packageName, int uid, int value, boolean isRemoveReceiver);
    List<ActivityManager.RunningAppProcessInfo> getRuntimeAppProcesses();
    int killSelectedRuntimeApps(in String[] packageList);
    List<BatteryParcelable> getUsageList();
    double getTotalPower();
    double removeHiddenBatterySippers(in List<BatteryParcelable> list);
    List<AppPermissionGroupPO> getPermissionList(String packageName);
    int setPermission(String packageName, String groupName, boolean isGranted);
    int getDischargeAmount();
    long[] getProcessPss(in int[] pids);
    boolean isApp64Bit(String packageName);
    int getPOPackageListPermission();
    int getAgentVersion();
}
