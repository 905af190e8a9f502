// Stand-in for the device's package manager where Robolectric's differs from it: the platform's
// checkSignatures(int, int) compares the signing certificates of the two uids' packages, while
// Robolectric's answers SIGNATURE_MATCH for any two uids; and the packages installed for a user
// are those installed on the device, which has one user.
package com.velnenor.device;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.List;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {

    @Implementation
    protected int checkSignatures(int uid1, int uid2) {
        String[] packages1 = getPackagesForUid(uid1);
        String[] packages2 = getPackagesForUid(uid2);
        if (packages1 == null || packages2 == null) {
            return PackageManager.SIGNATURE_UNKNOWN_PACKAGE;
        }
        // Only the first package of each uid is compared, whereas the platform compares a uid's
        // shared-user signatures when it has a shared user.
        return checkSignatures(packages1[0], packages2[0]);
    }

    @Implementation
    protected List<PackageInfo> getInstalledPackagesAsUser(int flags, int userId) {
        return getInstalledPackages(flags);
    }
}
