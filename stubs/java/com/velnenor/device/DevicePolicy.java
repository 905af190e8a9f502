// Stand-in for the device's policy service as DevicePolicyManager answers it: the platform gives a
// caller that names no admin (getPermissionPolicy(null), as the permission prompt asks) the
// device-wide permission policy, where Robolectric's DevicePolicyManager throws. This device has
// no admin, so that policy is the default one, PROMPT.
package com.velnenor.device;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class DevicePolicy extends ShadowDevicePolicyManager {
    @Implementation
    @Override
    protected int getPermissionPolicy(ComponentName admin) {
        return admin == null ? DevicePolicyManager.PERMISSION_POLICY_PROMPT
                : super.getPermissionPolicy(admin);
    }
}
