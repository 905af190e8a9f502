// Stand-in for the device's idle controller, the platform's "deviceidle" service
// (IDeviceIdleController). It keeps the user power-save whitelist; the rest of the interface
// answers the interface's defaults.
package com.velnenor.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.IDeviceIdleController;
import android.os.ServiceManager;

import java.util.HashSet;
import java.util.Set;

public class DeviceIdleController extends IDeviceIdleController.Default {
    private final Set<String> mWhitelist = new HashSet<>();
    private final Binder mBinder = new Binder();

    private DeviceIdleController() {
        mBinder.attachInterface(this, IDeviceIdleController.Stub.DESCRIPTOR);
    }

    /** Creates the service and registers it under the name that the platform gives it. */
    static void register() {
        ServiceManager.addService("deviceidle", new DeviceIdleController().asBinder());
    }

    @Override
    public IBinder asBinder() {
        return mBinder;
    }

    @Override
    public synchronized void addPowerSaveWhitelistApp(String name) {
        // Any name is kept, installed or not, with no caller permission check, whereas the
        // platform's service requires DEVICE_POWER and skips unknown packages.
        mWhitelist.add(name);
    }

    @Override
    public synchronized void removePowerSaveWhitelistApp(String name) {
        mWhitelist.remove(name);
    }

    @Override
    public synchronized boolean isPowerSaveWhitelistApp(String name) {
        return mWhitelist.contains(name);
    }
}
