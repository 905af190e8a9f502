// Stand-in for the platform's security-guard interface, in the order SecurityGuardService
// implements it. The platform's hooks call it; this app implements it.
package com.velnenor.securityguard;

interface ISecurityGuard {
    boolean getRespForSendSms(String desAddr, String srcAddr, String body, int callingPid, int callingUid);
    boolean getRespForAccessDB(int dbType, int transactCode, int callingPid, int callingUid);
    boolean getRespForDialCallByIntent(int callingPid, int callingUid);
    boolean getRespForCallFowardByIntent(int callingPid, int callingUid);
    boolean getUserResponForAppPermit(int pid);
    boolean askPermission(int permissionIndex, int pid, int uid);
    String getPackageName(int uid);
    void sendBehavior(int callingUid, String packageName, int intType, boolean isAllowed);
    boolean isPermissionGrantInDB(int permissionIndex, String packageName, int uid);
    void sendTestModeBehavior(String packageName, String callAPIName, String behavior, String info);
}
