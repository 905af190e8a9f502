// Stand-in for the device's app-ops service where Robolectric's differs from it: on the device,
// AppOpsManager.checkOp(int, int, String) answers the mode that setMode stored, and throws for
// MODE_ERRORED; under Robolectric it reaches a null service proxy and answers 0 (MODE_ALLOWED).
package com.velnenor.device;

import android.app.AppOpsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppOpsManager;

@Implements(AppOpsManager.class)
public class DeviceAppOpsManager extends ShadowAppOpsManager {

    @Implementation
    protected int checkOp(int op, int uid, String packageName) {
        int mode = checkOpNoThrow(op, uid, packageName);
        if (mode == AppOpsManager.MODE_ERRORED) {
            throw new SecurityException("Operation not allowed: op " + op + " uid " + uid);
        }
        return mode;
    }
}
