/*
 * Application object that, after the variant check passes, registers the permission data cache
 * observer, records whether the stored app version differed from the hard-coded one, and publishes
 * itself as a static context.
 */
package com.velnenor.cta;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.velnenor.cta.provider.PermissionDataCache;
import com.velnenor.cta.util.Utils;

/**
 * Class SomcWallApp extends from Application.
 */
public class SomcWallApp extends Application {
    private boolean mIsFota = false;

    /**
     * Set only at the end of a successful onCreate, so it stays null when the variant check fails.
     */
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //Check variant name
        if(!Utils.isVariantNameAsChina()){
            Toast.makeText(this.getApplicationContext(),"Only Support for China",Toast.LENGTH_SHORT).show();
            return;
        }
        PermissionDataCache.getInstance().registerObserver(this);
        String oldVersion = Utils.getAppVersions(this);
        // An empty or different stored version counts as an upgrade. The stored value is
        // overwritten, and isFota returns true for the rest of this process.
        if (TextUtils.isEmpty(oldVersion) || !oldVersion.equals("13.0.A.1.43")) {
            Utils.setAppVersion("13.0.A.1.43", this);
            mIsFota = true;
        }

        sContext = this;
    }

    /**
     * Has fota upgrade or not
     *
     * @return mIsFota
     */
    public boolean isFota() {
        return mIsFota;
    }
}
