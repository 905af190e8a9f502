/*
 * Supplies the app-list models and static helpers behind the screen-capture and per-permission
 * settings screens. AppInfo holds one app's uid, package name, ApplicationInfo and screen-capture
 * flag. AppDetails wraps an AppInfo and, when constructed, builds a 0/1 array over the permission
 * columns from two sources: the package's requested permissions and the matching row in the sqlite
 * permission store. getAppByPermissionSetted reads stored rows, matches them to installed
 * applications and returns AppInfo objects. setScreenCapturePermissionData writes the stored value
 * and then mirrors it into the app-op through reflection. All app-op helpers share one lazily
 * fetched AppOpsManager held in a static field.
 */
package com.velnenor.cta.model;

import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.velnenor.cta.provider.AppPermissionProviderInfo;
import com.velnenor.cta.provider.AppPermissionProviderInfo.PermissionData;
import com.velnenor.cta.provider.DataProcessorBuilder;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.cta.util.Utils;

import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppManager {
    private static final String TAG = "AppManager";
    /**
     * Op code passed through reflection to noteOpNoThrow and setMode. The two MODE constants below
     * are the modes setScreenCapturePermissionData chooses between.
     */
    public static final int OP_PROJECT_MEDIA = 46;
    public static final int MODE_ALLOWED = 0;
    public static final int MODE_IGNORED = 1;
    /**
     * Created by whichever static helper runs first, from that caller's Context, and reused by
     * every later call in the process. Nothing resets it.
     */
    private static AppOpsManager mAppOps;

    /**
     * Mutable holder for one app entry. Both constructors create a one-element names array, so
     * toString and getName render just that name.
     */
    public static final class AppInfo {
        public int uid;
        public String[] names;
        public ApplicationInfo appinfo;
        public boolean checked = false;
        public boolean permissionEnable = true;
        public CharSequence permissionSummary = null;
        private Drawable mIcon;
        String tostr;
        /**
         * Set only by the four-argument constructor. getAppByPermissionSetted passes true when the
         * stored screen-capture value is 1.
         */
        boolean selected_screencapture = false;

        public AppInfo(int uid, String name, ApplicationInfo appinfo) {
            this.uid = uid;
            names = new String[1];
            names[0] = name;
            this.appinfo = appinfo;
        }

        public AppInfo(int uid, String name, ApplicationInfo appinfo,
                boolean mode) {
            this.uid = uid;
            names = new String[1];
            names[0] = name;
            this.appinfo = appinfo;
            this.selected_screencapture = mode;
        }

        public void setPermissionInfo(boolean enabled, CharSequence summary) {
            permissionEnable = enabled;
            permissionSummary = summary;
        }

        @Override
        public String toString() {
            // Built once and cached in tostr. A uid of 0 or below omits the prefix; uid 10123 with
            // name "a.b" gives "10123: a.b\n".
            if (tostr == null) {
                StringBuilder s = new StringBuilder();
                if (uid > 0) {
                    s.append(uid + ": ");
                }
                for (int i = 0; i < names.length; i++) {
                    if (i != 0) {
                        s.append(", ");
                    }
                    s.append(names[i]);
                }
                s.append("\n");
                tostr = s.toString();
            }
            return tostr;
        }

        public boolean screenCapture_Opened() {
            return selected_screencapture;
        }

        /**
         * Same join as toString but without the uid prefix, and rebuilt on every call.
         * AppDetails.compareTo sorts by this text.
         */
        public String getName() {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < names.length; i++) {
                if (i != 0) {
                    s.append(", ");
                }
                s.append(names[i]);
            }
            s.append("\n");
            tostr = s.toString();
            return s.toString();
        }

        public Drawable getIcon() {
            return mIcon;
        }

        public void setIcon(Drawable drawable) {
            this.mIcon = drawable;
        }

    };

    /**
     * Pairs an AppInfo with a per-column flag array. Instances sort by app name using a Collator.
     */
    public static class AppDetails implements Comparable<AppDetails> {
        public AppInfo mAppInfo;
        /**
         * One slot per entry of PERMISSION_COLUMNS, indexed the same way. setPermissions leaves a
         * slot at 0 or sets it to 1.
         */
        public int[] mPermissions =
                new int[AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS.length];
        private Context mContext;

        public AppDetails(Context context, AppInfo appInfo) {
            mContext = context;
            mAppInfo = appInfo;
            // Resets every slot to 0 before setPermissions marks columns. The order matters
            // because setPermissions only ever writes 1s and never clears a slot.
            for (int i = 0; i < mPermissions.length; i++) {
                mPermissions[i] = 0;
            }
            setPermissions();
        }

        /**
         * Works in three passes. First, each column is marked 2 if the package requests that
         * permission, else 3. Next, requested columns are overwritten with the stored value from
         * the row matching package name and uid. Last, any column not equal to 3 is set to 1.
         * Example: a requested column with stored value 0 ends as 1; a requested column whose
         * stored value is 3 ends as 0; an unrequested column ends as 0 whatever is stored.
         */
        public void setPermissions() {
            PermissionDataHelper dataHelper =
                    new PermissionDataHelper(mContext, "sqlite");

            // Order must match the two placeholders in the query below: package name first, then
            // uid.
            String[] selectionArgs = new String[2];
            selectionArgs[0] = mAppInfo.appinfo.packageName;
            selectionArgs[1] = Integer.toString(mAppInfo.uid);

            PackageInfo pkginfo = null;
            try {
                pkginfo =
                        mContext.getPackageManager().getPackageInfo(
                                mAppInfo.appinfo.packageName,
                                PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
                // On a missing package, pkginfo stays null and is still passed to
                // Utils.isPermissionRequested below.
                Utils.Log.e(TAG, "catch exception:" + e.toString());
            }

            // 2: requested by the app, 3: not requested
            int[] permissionStates =
                    new int[AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS.length];
            for (int i = 0; i < AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS.length; i++) {
                if (Utils.isPermissionRequested(mContext, i, pkginfo)) {
                    permissionStates[i] = 2;
                } else {
                    permissionStates[i] = 3;
                }
            }

            Cursor cursor =
                    dataHelper.queryPermissions(null, "package_name = ? AND uid = ?",
                            selectionArgs, null);
            if (cursor != null) {
                try {
                    // Only the first matching row is read. With no row, each requested column
                    // keeps state 2 and so ends as 1.
                    if (cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            for (int i = 0; i < AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS.length; i++) {
                                int index = cursor.getColumnIndex(AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS[i]);
                                // Unrequested columns keep 3 regardless of what is stored.
                                if (3 != permissionStates[i]) {
                                    permissionStates[i] = cursor.getInt(index);
                                }
                            }
                        }
                    }
                } finally {
                    // Closed in finally so the cursor is released even if reading a column throws.
                    cursor.close();
                }
            }
            for (int i = 0; i < AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS.length; i++) {
                if (3 != permissionStates[i]) {
                    mPermissions[i] = 1;
                }
            }
        }

        /**
         * Compares getName() strings, each ending in a newline, with an English collator, or a
         * China-locale collator when the device language is "zh". A null argument compares as
         * equal rather than throwing.
         */
        @Override
        public int compareTo(AppDetails another) {
            if (another == null) {
                return 0;
            }

            String name1 = mAppInfo.getName();
            String name2 = another.mAppInfo.getName();

            Collator localeCollator = Collator.getInstance(Locale.ENGLISH);
            String lang = Locale.getDefault().getLanguage();
            if (lang.equals("zh")) {
                localeCollator = Collator.getInstance(Locale.CHINA);
            }
            return localeCollator.compare(name1, name2);
        }
    };

    /**
     * Calls AppOpsManager.noteOpNoThrow(int, int, String) through reflection for OP_PROJECT_MEDIA
     * and returns the mode it reports. Any reflection or invocation failure is logged at debug
     * level, and -1 is returned to mean the lookup failed.
     */
    public static int checkMode_OP_PROJECT_MEDIA(Context context, int uid,
            String packageName) {
        if (mAppOps == null) {
            mAppOps = (AppOpsManager) context.getSystemService(
                    Context.APP_OPS_SERVICE);
        }
        int result = -1;
        try {
            Class clazz = mAppOps.getClass();
            Method noteOpNoThrow = clazz.getMethod("noteOpNoThrow", int.class,
                    int.class, String.class);
            result = (Integer) noteOpNoThrow.invoke(mAppOps, OP_PROJECT_MEDIA,
                    uid, packageName);

        } catch (Exception e) {
            Utils.Log.d("APP_OPS", e.toString());
        }
        return result;
    }

    /**
     * Reflectively calls setMode(op, uid, packageName, mode) with OP_PROJECT_MEDIA. Failures are
     * only logged, so the caller gets no signal when the mode did not change.
     */
    public static void setMode_OP_PROJECT_MEDIA(Context context, int mode,
            int uid, String packageName) {
        if (mAppOps == null) {
            mAppOps = (AppOpsManager) context.getSystemService(
                    Context.APP_OPS_SERVICE);
        }

        try {
            Class clazz = mAppOps.getClass();
            Method setMode = clazz.getMethod("setMode", int.class, int.class,
                    String.class, int.class);
            setMode.invoke(mAppOps, OP_PROJECT_MEDIA, uid, packageName, mode);
        } catch (Exception e) {
            Utils.Log.d("APP_OPS", e.toString());
        }
    }

    /**
     * Returns an entry only when permissionIndex is PERMISSION_SCREEN_CAPTURE_INDEX and a stored
     * row matches an installed application. For any other index, or a null cursor, the list is
     * empty. Each entry's screen-capture flag is true when the stored screen-capture value is 1.
     */
    public static List<AppInfo> getAppByPermissionSetted(Context context,
            int permissionIndex) {
        List<AppInfo> result = new ArrayList<AppInfo>();

        PermissionDataHelper dataHelper =
                new PermissionDataHelper(context, "sqlite");

        Cursor cursor =
                dataHelper.getAppsWithConfirmedPermission(permissionIndex, false);
        PackageManager pm = context.getPackageManager();
        // Fetched once and scanned linearly for each row, so matching costs rows times installed
        // apps.
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    // The do-while needs a valid first row, which the getCount check above
                    // guarantees. It then visits every row.
                    cursor.moveToFirst();
                    do {
                        ApplicationInfo appInfo = null;
                        String packageName =
                                cursor.getString(cursor.getColumnIndex("package_name"));
                        int uid =
                                cursor.getInt(cursor.getColumnIndex("uid"));
                        // column 18 holds the screen capture status
                        int status =
                                cursor.getInt(cursor.getColumnIndex(
                                        PermissionData.PERMISSION_COLUMNS[
                                        PermissionData.PERMISSION_SCREEN_CAPTURE_INDEX]));
                        for (ApplicationInfo app : packages) {
                            int pkgUid = app.uid;
                            String pkgName = app.packageName;
                            // Both uid and package name must match. A row whose uid differs from
                            // the installed app's uid finds nothing and is skipped.
                            if (uid == pkgUid && pkgName.equals(packageName)) {
                                appInfo = app;
                                break;
                            }

                        }
                        // Only 1 counts as granted; setScreenCapturePermissionData stores 2 for
                        // off.
                        boolean granted = 1 == status;
                        if (appInfo != null && (PermissionData.PERMISSION_SCREEN_CAPTURE_INDEX
                                == permissionIndex)) {
                            Utils.Log.d(TAG, "getAppByPermissionSetted pkg:" +
                                    packageName + ", screenCaptureStatus:" +
                                    status);
                            AppInfo info =
                                    new AppInfo(uid, packageName, appInfo,
                                            granted);
                            result.add(info);
                        }
                    }
                    while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // A failure mid-scan is logged, and the entries gathered before it are still
                // returned.
                Utils.Log.d("getAppByPermissionSetted()", e.toString());
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Writes the stored screen-capture value first, then the app-op mode. True stores 1 and sets
     * MODE_ALLOWED; false stores 2 and sets MODE_IGNORED. The where clause selects by package name
     * and uid, and both are also put into values with the same values.
     */
    public static void setScreenCapturePermissionData(Context context,
            int uid, String pkgName, boolean status) {
        ContentValues values = new ContentValues();
        String where = "package_name = ? AND uid = ?";
        String[] selectionArgs =
                {
                        pkgName, Integer.toString(uid)
                };
        int value;

        values.put("uid", uid);
        values.put("package_name", pkgName);
        int newMode = MODE_ALLOWED;
        if (status) {
            value = 1;
        } else {
            value = 2;
            newMode = MODE_IGNORED;
        }
        values.put(
                PermissionData.PERMISSION_COLUMNS[PermissionData.PERMISSION_SCREEN_CAPTURE_INDEX],
                value);
        DataProcessorBuilder.build(context, "sqlite")
                .update(context,
                        AppPermissionProviderInfo.ALL_PERMISSION_URI,
                        values,
                        where,
                        selectionArgs);

        // Runs regardless of the update's outcome, since the update's return value is not used.
        setMode_OP_PROJECT_MEDIA(context, newMode, uid, pkgName);
    }

    /**
     * Reads the auto-revoke-if-unused op by its string name through reflection on
     * unsafeCheckOpNoThrow. Returns -1 when the method is not found or the call throws.
     */
    public static int checkModeOPAutoRevoke(Context context, int uid,
                                         String packageName) {
        int result = -1;
        if (mAppOps == null){
            mAppOps = (AppOpsManager) context.getSystemService(
                    Context.APP_OPS_SERVICE);
        }
        try {
            Class clazz = mAppOps.getClass();
            Method unsafeCheckOp = clazz.getMethod("unsafeCheckOpNoThrow", String.class, int.class,
                    String.class);
            result = (Integer) unsafeCheckOp.invoke(mAppOps, "android:auto_revoke_permissions_if_unused",
                    uid, packageName);

        } catch (Exception e) {
            Utils.Log.e(TAG, e.toString());
        }
        return result;
    }

    /**
     * Counterpart that sets the same op by numeric code through setMode. Errors are logged at
     * error level and swallowed.
     */
    public static void setModeOPAutoRevoke(Context context, int mode,
                                      int uid, String packageName){
        if (mAppOps == null) {
            mAppOps = (AppOpsManager) context.getSystemService(
                    Context.APP_OPS_SERVICE);
        }

        try {
            Class clazz = mAppOps.getClass();
            Method setMode = clazz.getMethod("setMode", int.class, int.class,
                    String.class, int.class);
            // 97: op code of auto revoke permissions if unused
            setMode.invoke(mAppOps, 97, uid, packageName, mode);
        } catch (Exception e) {
            Utils.Log.e(TAG, e.toString());
        }
    }
}
