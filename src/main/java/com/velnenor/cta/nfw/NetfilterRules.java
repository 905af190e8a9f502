/*
 * Keeps one network rule per app uid, with separate decisions for mobile data and Wi-Fi, and sends
 * the whole set to a hook service as a single encoded string. A set comes from the Builder, from
 * rows read through the permission provider, or from scanning installed apps. Since the map is
 * keyed by uid, adding a second rule for a uid replaces the first. applyInitialRules loads the
 * stored rules, or creates and saves them, adds an accept-all rule for the phone app and then
 * applies the set. updateProvider writes a set back by comparing each rule with the stored row for
 * its uid.
 */
package com.velnenor.cta.nfw;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.os.ServiceManager;
import android.text.TextUtils;

import com.velnenor.cta.nfw.NetfilterRule.Decision;
import com.velnenor.cta.provider.AppPermissionProviderInfo;
import com.velnenor.cta.provider.DataProcessorBuilder;
import com.velnenor.cta.provider.IPermissionDataProcessor;
import com.velnenor.cta.provider.PermissionDataHelper;
import com.velnenor.cta.util.Utils;
import com.velnenor.securityguard.IHookService;

import java.util.HashMap;
import java.util.List;

public class NetfilterRules {
    private static final String TAG = NetfilterRules.class.getSimpleName();

    /**
     * Keyed by NetfilterRule.mUid, so a set never holds two rules for one uid. It is filled only
     * through addRule.
     */
    private HashMap<Integer, NetfilterRule> mRules = null;

    private NetfilterRules() {
        mRules = new HashMap<Integer, NetfilterRule>();
    }

    /**
     * Returns null when no rule exists for the uid. updateProvider relies on this to tell a new
     * app from one already stored.
     */
    public NetfilterRule getRule(int uid) {
        return mRules.get(uid);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Netfilter rules:");

        // toArray gives null, not an empty array, for an empty set. The order follows HashMap
        // iteration, not insertion order.
        NetfilterRule[] rules = toArray();
        if (rules == null || rules.length == 0) {
            sb.append("None");
        } else {
            for (NetfilterRule rule : rules) {
                sb.append("\n");
                sb.append(rule.toString());
            }
        }

        return sb.toString();
    }

    /**
     * put replaces any rule already held for the same uid, so the rule added last wins.
     */
    private void addRule(NetfilterRule rule) {
        mRules.put(rule.mUid, rule);
    }

    /**
     * Used by updateProvider with a single argument, the uid of the stored rule.
     */
    private static final String SELECTION = "uid = ?";

    /**
     * Collects rules into one NetfilterRules. create hands out that same instance, so calling
     * addRule after create still changes the set that was returned.
     */
    public static class Builder {
        private NetfilterRules mRules = null;

        public Builder() {
            mRules = new NetfilterRules();
        }

        /**
         * Both ints must map to a Decision through fromValue. If either gives null, the rule is
         * dropped with a log. Otherwise the Decision overload runs, and it also checks the uid and
         * isValid.
         */
        public Builder addRule(int uid, String packageName, int decision3g,
            int decisionWifi) {
            Decision r3g = Decision.fromValue(decision3g);
            Decision rWifi = Decision.fromValue(decisionWifi);
            if (r3g == null || rWifi == null) {
                Utils.Log.e(TAG, "Invalid decisioin for 3g or wifi");
                return this;
            }

            return addRule(uid, packageName, Decision.fromValue(decision3g),
                Decision.fromValue(decisionWifi));
        }

        /**
         * A value that fromValue cannot map is skipped without a log. The single Decision goes to
         * the NetfilterRule constructor that takes one decision.
         */
        public Builder addRule(int uid, String packageName, int decision) {
            Decision r = Decision.fromValue(decision);
            if (r != null) {
                mRules.addRule(new NetfilterRule(uid, packageName, r));
            }
            return this;
        }

        /**
         * A negative uid, or either decision failing isValid, drops the rule. The builder is still
         * returned, so chained calls go on.
         */
        public Builder addRule(int uid, String packageName, Decision r3g, Decision rwifi) {
            if (uid < 0) {
                Utils.Log.e(TAG, "invalid uid in addRule");
                return this;
            }

            if (!r3g.isValid() || !rwifi.isValid()) {
                Utils.Log.e(TAG, "invalid t3g or wifi in addRule");
                return this;
            }

            mRules.addRule(new NetfilterRule(uid, packageName, r3g, rwifi));
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy.
         */
        public NetfilterRules create() {
            return mRules;
        }
    }

    /**
     * Joins the encode() of each valid rule with single spaces, skipping invalid ones. With two
     * valid rules A and B the result is "A B". With none it is the empty string.
     */
    private String encode() {
        StringBuffer sb = new StringBuffer();

        NetfilterRule[] rules = toArray();
        if (rules != null) {
            int count = rules.length;
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    if (!rules[i].isValid()) {
                        continue;
                    }
                    // The separator goes in only once something has been appended, so the result
                    // has no leading space.
                    if (!TextUtils.isEmpty(sb)) {
                        sb.append(" ");
                    }
                    sb.append(rules[i].encode());
                }
            }
        }

        return sb.toString();
    }

    /**
     * Returns true only when applyNetfilterRules returns without throwing. Any exception from the
     * call is logged and turns into false. An empty set is sent as an empty string, and handled is
     * passed through unchanged.
     */
    public boolean apply(IHookService hookService, boolean handled) {
        if (hookService == null) {
            Utils.Log.e(TAG, "service is null");
            return false;
        }

        String rules = isEmpty() ? "" : encode();
        try {
            hookService.applyNetfilterRules(rules, handled);
            return true;
        } catch (Exception e) {
            Utils.Log.e(TAG, "apply rules failed", e);
        }
        return false;
    }

    /**
     * Gives null rather than an empty array, so callers must check for null as well as for length.
     */
    public NetfilterRule[] toArray() {
        if (mRules == null || mRules.isEmpty()) {
            return null;
        }

        NetfilterRule[] rules = new NetfilterRule[mRules.size()];
        mRules.values().toArray(rules);

        return rules;
    }

    public boolean isEmpty() {
        return mRules == null || mRules.isEmpty();
    }

    /**
     * Returns true only when the hook service was found and the rules were sent without an
     * exception. A null context or a missing service returns false before any rules are read.
     */
    public static boolean applyInitialRules(Context context) {
        boolean applied = false;
        if (context == null) {
            Utils.Log.e(TAG, "context is null");
            return applied;
        }

        try {
            // get service
            IHookService hookService = IHookService.Stub.asInterface(ServiceManager
                .getService("com.velnenor.securityguard.IHookService"));
            // ServiceManager.getService returns null when no service is registered under that
            // name. In that case nothing is loaded or applied.
            if (hookService == null) {
                Utils.Log.d(TAG, "service is null");
                return applied;
            }

            // get initial rules
            NetfilterRules rules = getOrCreateInitialRules(context);
            if (rules == null) {
                Utils.Log.e(TAG, "can not get initial rules");
                return applied;
            }

            // add uid rule
            int uid = Process.PHONE_UID;
            try {
                ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo("com.android.phone", PackageManager.GET_META_DATA);
                uid = applicationInfo.uid;
            } catch (PackageManager.NameNotFoundException e) {
                Utils.Log.e(TAG, "com.android.phone" + " not found");
            }

            Utils.Log.d(TAG, "add uid rule:" + uid);
            // This rule is added after getOrCreateInitialRules has already saved, so it is sent to
            // the service but not stored by this method. It also replaces any stored rule for the
            // same uid in this set.
            rules.addRule(new NetfilterRule(uid, "com.android.phone",
                Decision.Accept, Decision.Accept, Decision.Accept));

            // apply rules
            applied = rules.apply(hookService, true);
        } catch (Exception e) {
            // Catches failures from the service lookup, package queries and provider access. apply
            // already handles its own exceptions.
            Utils.Log.e(TAG, "apply initial rules failed", e);
        }

        return applied;
    }

    /**
     * New rules are built only when fromProvider returns null, which happens when the cursor is
     * null or has no rows. If rows exist but all are invalid, the result is an empty, non-null
     * set, and it is used as it is.
     */
    private static NetfilterRules getOrCreateInitialRules(Context context) {
        Utils.Log.d(TAG, "==> getOrCreateInitialRules");
        if (context == null) {
            Utils.Log.e(TAG, "context is null");
            return null;
        }

        NetfilterRules rules = fromProvider(context); // get rules from provider
        if (rules == null) {
            Utils.Log.d(TAG, "create initial rules");
            rules = createInitialRules(context);
            if (rules != null) {
                // The boolean from updateProvider is ignored. An empty created set returns early
                // there, so nothing is written.
                rules.updateProvider(context); // save rules to provider
            }
        }

        return rules;
    }

    /**
     * Only non-system apps that hold INTERNET get a rule, with Accept for 3G, Wi-Fi and network.
     * Returns an empty, non-null set when no app qualifies.
     */
    private static NetfilterRules createInitialRules(Context context) {
        Utils.Log.d(TAG, "==> createInitialRules");
        if (context == null) {
            Utils.Log.e(TAG, "context is null");
            return null;
        }

        NetfilterRules rules = new NetfilterRules();
        PackageManager packageManager = context.getPackageManager();

        // add rules for non-system apps that have internet permission
        List<ApplicationInfo> applicationInfos = packageManager
            .getInstalledApplications(0);
        for (ApplicationInfo applicationInfo : applicationInfos) {
            String packageName = applicationInfo.packageName;
            if (packageManager.checkPermission(Manifest.permission.INTERNET, packageName)
                != PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            if (Utils.isSystemApp(applicationInfo)) { // system apps are ignored
                continue;
            }

            Utils.Log.d(TAG, "==> addRule for" + packageName);
            rules.addRule(new NetfilterRule(applicationInfo.uid, packageName,
                Decision.Accept, Decision.Accept, Decision.Accept));
        }

        return rules;
    }

    /**
     * The cursor must already sit on its first row, which fromProvider ensures with moveToFirst.
     * The do-while reads the current row before it advances. Returns null when
     * NetfilterRuleProject cannot be built from the cursor.
     */
    private static NetfilterRules fromCursor(Cursor cursor) {
        Utils.Log.d(TAG, "==> fromCursor");
        NetfilterRuleProject project = NetfilterRuleProject.fromCursor(cursor);
        if (project == null) {
            Utils.Log.e(TAG, "can not get project in fromCursor");
            return null;
        }

        NetfilterRules rules = new NetfilterRules();
        do {
            NetfilterRule rule = NetfilterRule.fromCursor(cursor, project);
            // Inside a do-while, continue jumps to the while condition, so the cursor still
            // advances past a row that is skipped.
            if (rule == null || !rule.isValid()) {
                continue;
            }

            rules.addRule(rule);
        } while (cursor.moveToNext());

        return rules;
    }

    /**
     * Reads every stored row through PermissionDataHelper with the sqlite processor type. Returns
     * null for a null context, a null cursor or no rows. The cursor is closed here on every path,
     * so fromCursor must not keep it.
     */
    public static NetfilterRules fromProvider(Context context) {
        Utils.Log.d(TAG, "==> fromProvider");
        NetfilterRules rules = null;
        if (context == null) {
            Utils.Log.e(TAG, "context is null in fromProvider");
            return rules;
        }

        PermissionDataHelper dataHelper = new PermissionDataHelper(context,
            AppPermissionProviderInfo.SQLITE_DATA_PROCESSOR_TYPE);
        Cursor cursor = dataHelper.getAllPermissions();
        if (cursor == null || !cursor.moveToFirst()) {
            Utils.Log.e(TAG, "get all permissions failed");
        } else {
            rules = fromCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return rules;
    }

    /**
     * Builds a full row: uid, package name, and the three decisions. Returns null for a null or
     * invalid rule.
     */
    private static ContentValues extractContentValues(NetfilterRule rule) {
        if (rule == null || !rule.isValid()) {
            Utils.Log.e(TAG, "rule is invalid");
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(AppPermissionProviderInfo.PermissionData.APP_UID_COLUMN, rule.mUid);
        values.put(AppPermissionProviderInfo.PermissionData.APP_PACKAGE_NAME_COLUMN, rule.mPackageName);
        values.put(NetfilterRuleProject.COLUMN_3G, rule.m3g.toValue());
        values.put(NetfilterRuleProject.COLUMN_WIFI, rule.mWifi.toValue());
        values.put(NetfilterRuleProject.COLUMN_NETWORK, rule.mNetwork.toValue());

        return values;
    }

    /**
     * Builds update values that hold only the 3G and Wi-Fi columns where destRule differs from
     * srcRule. The network column is not compared. For example, if only the Wi-Fi decision
     * changed, the values hold just COLUMN_WIFI. Returns null when either rule is invalid, when
     * they are equal, or when their uids differ.
     */
    private static ContentValues extractContentValuesByCompare(NetfilterRule srcRule,
        NetfilterRule destRule) {
        if (srcRule == null || !srcRule.isValid()
            || destRule == null || !destRule.isValid()) {
            Utils.Log.e(TAG, "Invalid parameter");
            return null;
        }

        // Equality here follows NetfilterRule.equals.
        if (srcRule.equals(destRule)) {
            Utils.Log.e(TAG, "two rules are same");
            return null;
        }

        if (srcRule.mUid != destRule.mUid) {
            Utils.Log.e(TAG, "uid is not same");
            return null;
        }

        ContentValues values = new ContentValues();
        if (destRule.m3g.isValid() && destRule.m3g != srcRule.m3g) {
            values.put(NetfilterRuleProject.COLUMN_3G, destRule.m3g.toValue());
        }
        if (destRule.mWifi.isValid() && destRule.mWifi != srcRule.mWifi) {
            values.put(NetfilterRuleProject.COLUMN_WIFI, destRule.mWifi.toValue());
        }

        return values;
    }

    /**
     * Returns true from each early exit: null context, no rules, no processor. It returns false
     * only when an insert gives a null Uri, because update results are not checked. Writes go
     * straight to the processor from DataProcessorBuilder rather than through a ContentResolver.
     */
    public boolean updateProvider(Context context) {
        Utils.Log.d(TAG, "==> updateProvider");
        boolean updated = true;
        if (context == null) {
            Utils.Log.e(TAG, "context is null");
            return updated;
        }

        NetfilterRule[] rules = toArray();
        if (rules == null || rules.length == 0) {
            Utils.Log.e(TAG, "there is no rule");
            return updated;
        }

        // The stored rows are read once for the whole loop. A null result makes every rule count
        // as new.
        NetfilterRules existRules = fromProvider(context);
        IPermissionDataProcessor dataProcessor = DataProcessorBuilder.build(context,
            AppPermissionProviderInfo.SQLITE_DATA_PROCESSOR_TYPE);
        if (dataProcessor == null) {
            return updated;
        }

        for (NetfilterRule rule : rules) {
            NetfilterRule existRule = (existRules == null) ? null : existRules.getRule(rule.mUid);
            if (existRule == null) {
                ContentValues values = extractContentValues(rule);
                if (values != null) {
                    Uri result = dataProcessor.insert(context,
                        NetfilterRuleProject.NETWORK_PERMISSION_CONTENT_URI, values);
                    if (result == null) {
                        Utils.Log.d(TAG, "insert permission data failed");
                        updated = false;
                    }
                }
            } else {
                // The row is matched by uid through SELECTION. No update runs when compare returns
                // null, for example when the rules are equal.
                ContentValues values = extractContentValuesByCompare(existRule, rule);
                String[] selectionArgs = {
                    Integer.toString(existRule.mUid)
                };

                if (values != null) {
                    dataProcessor.update(context,
                        NetfilterRuleProject.NETWORK_PERMISSION_CONTENT_URI, values, SELECTION,
                        selectionArgs);
                }
            }
        }

        return updated;
    }
}
