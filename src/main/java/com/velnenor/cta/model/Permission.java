/*
 * Keeps a cached copy of one requested permission: its name, protection level, grant state, app op
 * state and permission flags. The flags are a single int bitmask. The private hasFlag and setFlag
 * test or change one PackageManager FLAG_PERMISSION_* bit, and each public is/set pair wraps one
 * such bit. The protection level never changes after construction. Its base feeds isRuntime, and
 * its flag bits feed isEphemeral and isRuntimeOnly, which isGrantingAllowed combines. Only
 * isPermissionGranted asks the package manager; every other method reads the fields.
 */
package com.velnenor.cta.model;

import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

/**
 * One permission that an app requests, with its grant state, app op and permission flags as they
 * were read. The setters change only this in-memory copy; AppPermissionGroup writes the changes
 * to the package manager.
 */
public final class Permission {
    private final String mName;
    private final String mAppOp;
    /**
     * Holds the base level in the bits of PROTECTION_MASK_BASE and the protection flags in the
     * rest.
     */
    private final int mProtectionLevel;

    private boolean mGranted;
    private boolean mAppOpAllowed;
    /**
     * Bitmask of FLAG_PERMISSION_* values, changed only through setFlags and setFlag.
     */
    private int mFlags;

    /**
     * @param name the permission name
     * @param info the permission's info as the caller read it, or null; the protection level is
     *             taken from protectionLevel, so info is not kept
     * @param granted whether the app holds the permission
     * @param appOp the app op tied to the permission, or null
     * @param appOpAllowed whether that app op is MODE_ALLOWED for the app
     * @param flags the PackageManager FLAG_PERMISSION_* flags of the permission for the app
     * @param protectionLevel the PermissionInfo protection level, base and flags (1 is
     *                        PROTECTION_DANGEROUS)
     */
    public Permission(String name, PermissionInfo info, boolean granted, String appOp,
            boolean appOpAllowed, int flags, int protectionLevel) {
        mName = name;
        mGranted = granted;
        mAppOp = appOp;
        mAppOpAllowed = appOpAllowed;
        mFlags = flags;
        mProtectionLevel = protectionLevel;
    }

    /**
     * Live check: asks the package manager whether the package holds the permission now, whatever
     * the cached state says. A legacy app holds its permissions from install, so this stays true
     * for it after a revoke, which only sets REVOKED_COMPAT and the app op.
     */
    public static boolean isPermissionGranted(PackageManager pm, String packageName,
            Permission permission) {
        // Reads only the name from permission; mGranted and the flags are neither read nor
        // updated.
        return pm.checkPermission(permission.getName(), packageName)
                == PackageManager.PERMISSION_GRANTED;
    }

    public String getName() {
        return mName;
    }

    /**
     * True for a runtime (dangerous) permission, the only kind that can be granted or revoked.
     */
    boolean isRuntime() {
        // The flag bits are masked off first, so a dangerous permission that also carries
        // PROTECTION_FLAG_INSTANT still counts as runtime.
        return (mProtectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                == PermissionInfo.PROTECTION_DANGEROUS;
    }

    public boolean isGranted() {
        return mGranted;
    }

    public void setGranted(boolean granted) {
        mGranted = granted;
    }

    public boolean hasAppOp() {
        return mAppOp != null;
    }

    public String getAppOp() {
        return mAppOp;
    }

    public boolean isAppOpAllowed() {
        return mAppOpAllowed;
    }

    public void setAppOpAllowed(boolean allowed) {
        mAppOpAllowed = allowed;
    }

    /**
     * Granted, and its app op (if any) allowed.
     */
    public boolean isGrantedIncludingAppOp() {
        // Granted with an app op that is not allowed gives false; granted with no app op gives
        // true, whatever mAppOpAllowed holds.
        return mGranted && (!hasAppOp() || mAppOpAllowed);
    }

    int getFlags() {
        return mFlags;
    }

    /**
     * Replaces every bit at once, unlike setFlag, which changes one.
     */
    void setFlags(int flags) {
        mFlags = flags;
    }

    private boolean hasFlag(int flag) {
        return (mFlags & flag) != 0;
    }

    private void setFlag(int flag, boolean set) {
        if (set) {
            // OR adds only this bit and leaves the others as they were.
            mFlags |= flag;
        } else {
            // AND with the complement clears only this bit: flags 0b101 cleared of 0b100 give
            // 0b001.
            mFlags &= ~flag;
        }
    }

    public boolean isUserSet() {
        return hasFlag(PackageManager.FLAG_PERMISSION_USER_SET);
    }

    public void setUserSet(boolean userSet) {
        setFlag(PackageManager.FLAG_PERMISSION_USER_SET, userSet);
    }

    public boolean isUserFixed() {
        return hasFlag(PackageManager.FLAG_PERMISSION_USER_FIXED);
    }

    public void setUserFixed(boolean userFixed) {
        setFlag(PackageManager.FLAG_PERMISSION_USER_FIXED, userFixed);
    }

    public boolean isPolicyFixed() {
        return hasFlag(PackageManager.FLAG_PERMISSION_POLICY_FIXED);
    }

    public boolean isSystemFixed() {
        return hasFlag(PackageManager.FLAG_PERMISSION_SYSTEM_FIXED);
    }

    public boolean isGrantedByDefault() {
        return hasFlag(PackageManager.FLAG_PERMISSION_GRANTED_BY_DEFAULT);
    }

    public boolean isReviewRequired() {
        return hasFlag(PackageManager.FLAG_PERMISSION_REVIEW_REQUIRED);
    }

    public boolean isRevokedCompat() {
        return hasFlag(PackageManager.FLAG_PERMISSION_REVOKED_COMPAT);
    }

    public void setRevokedCompat(boolean revokedCompat) {
        setFlag(PackageManager.FLAG_PERMISSION_REVOKED_COMPAT, revokedCompat);
    }

    public boolean isOneTime() {
        return hasFlag(PackageManager.FLAG_PERMISSION_ONE_TIME);
    }

    /**
     * True when this permission carries the user's chosen location accuracy (set on fine
     * location for precise, on coarse location for approximate).
     */
    public boolean isSelectLocationAccuracy() {
        return hasFlag(PackageManager.FLAG_PERMISSION_SELECTED_LOCATION_ACCURACY);
    }

    public void setSelectLocationAccuracy(boolean selected) {
        setFlag(PackageManager.FLAG_PERMISSION_SELECTED_LOCATION_ACCURACY, selected);
    }

    /**
     * Whether the user is told about this permission in its current grant state.
     */
    public boolean isUserSensitive() {
        // The flag that is read depends on mGranted, so setGranted alone can change the answer
        // while the flags stay the same.
        return mGranted
                ? hasFlag(PackageManager.FLAG_PERMISSION_USER_SENSITIVE_WHEN_GRANTED)
                : hasFlag(PackageManager.FLAG_PERMISSION_USER_SENSITIVE_WHEN_DENIED);
    }

    /**
     * The permission may be granted to instant apps.
     */
    public boolean isEphemeral() {
        // Tests a flag bit only, independent of the base level.
        return (mProtectionLevel & PermissionInfo.PROTECTION_FLAG_INSTANT) != 0;
    }

    /**
     * The permission exists only under the runtime model and cannot go to a legacy app.
     */
    public boolean isRuntimeOnly() {
        return (mProtectionLevel & PermissionInfo.PROTECTION_FLAG_RUNTIME_ONLY) != 0;
    }

    /**
     * An instant app may only get instant permissions, and an app without runtime permission
     * support may not get runtime-only ones.
     */
    public boolean isGrantingAllowed(boolean isEphemeralApp, boolean supportsRuntime) {
        // An instant app with a non-instant permission gives false. An app that is not instant and
        // supports runtime permissions gives true. A legacy app asking for a runtime-only
        // permission gives false.
        return (!isEphemeralApp || isEphemeral()) && (supportsRuntime || !isRuntimeOnly());
    }
}
