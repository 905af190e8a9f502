package com.velnenor.cta.provider;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.LruCache;

import com.velnenor.cta.provider.AppPermissionProviderInfo.PermissionData;
import com.velnenor.cta.util.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Permission data cache which is a middle layer between PermissionDataHelper and Provider.
 */
public class PermissionDataCache {
    /**
     * Any value other than "1" at start-up turns the service off; an unset property is first
     * persisted as "1".
     */
    private static final String TAG = "PermissionDataCache";
    private static final String CTA_ENABLE = "ctaEnable";
    private static final String ENABLE_PROPERTY = "persist.service.cta.enable";

    private static volatile PermissionDataCache sInstance;
    private static volatile AtomicBoolean sServicesState = new AtomicBoolean(true);
    private static Object mCacheLock;
    private static Object mInstanceLock;
    /**
     * Keyed by package name, or by the decimal uid when no package name is given; at most 256
     * entries, dropping the least recently used.
     */
    private LruCache<String, AppPermissionProviderInfo.PermissionData> mCache =
            new LruCache<String, AppPermissionProviderInfo.PermissionData>(256);
    private ContentObserver mObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Any change reported under either permission URI or its descendants drops every entry,
            // so later reads on a miss go back to the provider.
            synchronized (mCacheLock) {
                mCache.evictAll();
            }
        }
    };

    static {
        String value = SystemProperties.get(ENABLE_PROPERTY);
        Utils.Log.d(TAG,"value:"+value);
        if(TextUtils.isEmpty(value)){
           SystemProperties.set(ENABLE_PROPERTY,"1");
           value="1";
        }
        sServicesState.set("1".equals(value));
        mCacheLock = new Object();
        mInstanceLock = new Object();
    }

    /**
     * Register content observer to the cache
     * @param context Application context
     */
    public synchronized void registerObserver(Context context) {
        context.getContentResolver().registerContentObserver(AppPermissionProviderInfo.ALL_PERMISSION_URI,
                true, mObserver);
        context.getContentResolver().registerContentObserver(Uri.parse("content://"
                + AppPermissionProviderInfo.AUTHORITY + "/"
                + AppPermissionProviderInfo.NETWORK_PERMISSION_APPEND_URI), true, mObserver);
    }

    /**
     * Get the instance of current class
     * @return Instance of current class
     */
    public static PermissionDataCache getInstance() {
        if (sInstance == null) {
            synchronized (mInstanceLock) {
                if (sInstance == null) {
                    sInstance = new PermissionDataCache();
                }
            }
        }
        return sInstance;
    }

    /**
     * Get a permission data according to uid and packageName.
     * If not exist, create a new one.
     * @param uid uid
     * @param packageName package name
     * @return A permission data
     */
    private PermissionData getOrCreatePermissionData(int uid, String packageName) {
        PermissionData pData = null;
        // A null package name keys the entry by uid, e.g. uid 10057 becomes "10057".
        if(packageName == null)
            packageName = Integer.toString(uid);
        synchronized (mCacheLock) {
            pData = mCache.get(packageName);
        }
        // An entry cached under this key for another uid is not reused; the fresh object is not
        // put into the cache here.
        if (pData == null || pData.uid != uid) {
            pData = new PermissionData();
            pData.uid = uid;
            pData.packageName = packageName;
        }
        return pData;
    }

    /**
     * Get a permission data according to uid and packageName.
     * If not exist, return null.
     * @param uid uid
     * @param packageName package name
     * @return A permission data
     */
    public PermissionData getPermissionData(int uid, String packageName) {
        if(packageName == null) {
            return null;
        }
        PermissionData pData = null;
        synchronized (mCacheLock) {
            pData = mCache.get(packageName);
        }
        if (pData == null) {
            return null;
        }
        // Returns the cached object itself, so callers that write into it change the cache
        // directly.
        if (pData.uid == uid) {
            return pData;
        }
        return null;
    }

    /**
     * Set a permission data. States equal to 3 are not copied.
     * @param uid     uid
     * @param packageName     package name
     * @param pData   A permission data
     */
    public void setPermissionData(int uid, String packageName, PermissionData pData) {
        // When the caller passes the cached object, this copies it onto itself; the put below then
        // marks the entry as most recently used.
        PermissionData oldpData = getOrCreatePermissionData(uid,packageName);

        for (int i=0;i<PermissionData.PERMISSION_COLUMNS.length;i++) {
            if(pData.permissions[i] != PermissionData.UNKNOWN)
                oldpData.permissions[i] = pData.permissions[i];
        }
        synchronized (mCacheLock) {
            mCache.put(oldpData.packageName, oldpData);
        }

    }

    public void cursorToCache(Cursor cr) {
        // A null or empty cursor, or one without uid and package_name columns, leaves the cache
        // untouched.
        if (cr == null) {
            return;
        }
        if (cr.getCount() <= 0 || !cr.moveToFirst()) {
            return;
        }
        int uidIndex = cr.getColumnIndex("uid");
        int pkgIndex = cr.getColumnIndex("package_name");
        if (uidIndex == -1 || pkgIndex == -1) {
            return;
        }
        // The loop leaves the cursor after its last row; callers that read it afterwards must move
        // it back first.
        synchronized (mCacheLock) {
            do {
                PermissionData pData = getOrCreatePermissionData(
                        cr.getInt(uidIndex), cr.getString(pkgIndex));
                for (int i=0;i<PermissionData.PERMISSION_COLUMNS.length;i++) {
                    int index = cr.getColumnIndex(PermissionData.PERMISSION_COLUMNS[i]);
                    // States for columns missing from the cursor keep the values the object
                    // already had.
                    if (index != -1) {
                        pData.permissions[i] = cr.getInt(index);
                    }
                }
                mCache.put(pData.packageName, pData);
            } while (cr.moveToNext());
        }
    }

    public boolean isCTAOn(){
      Utils.Log.d(TAG,"isCTAOn sServicesState:"+sServicesState.get());
      return sServicesState.get();
    }

    public synchronized void setServicesState(boolean enable,Context context){
        sServicesState.set(enable);
        SystemProperties.set(ENABLE_PROPERTY,enable?"1":"0");
        Utils.Log.d(TAG,"setServicesState sServicesState:"+sServicesState.get());
    }

}
