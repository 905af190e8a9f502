// Stand-in for the device's service manager: Robolectric's ServiceManager ignores addService, so
// the binders that this app and the platform's stand-ins register are kept here and handed out by
// getService and checkService, as the device's service manager does.
package com.velnenor.device;

import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.HashMap;
import java.util.Map;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class DeviceServiceManager extends ShadowServiceManager {
    private static final Map<String, IBinder> sAdded = new HashMap<>();

    @Implementation
    protected static synchronized void addService(String name, IBinder service) {
        // Any caller may register any name here, and a later binder replaces an earlier one under
        // the same name, whereas on a device SELinux policy restricts adding services.
        sAdded.put(name, service);
    }

    @Implementation
    protected static synchronized IBinder getService(String name) {
        IBinder binder = sAdded.get(name);
        return binder != null ? binder : ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static synchronized IBinder checkService(String name) {
        IBinder binder = sAdded.get(name);
        return binder != null ? binder : ShadowServiceManager.checkService(name);
    }

    @Resetter
    public static synchronized void reset() {
        sAdded.clear();
        ShadowServiceManager.reset();
    }
}
