// Stand-in for the platform's netfilter hook service (com.velnenor.securityguard.IHookService).
// The platform applies the rules to its firewall; this stand-in only keeps the last rule it was
// given for each uid, as "3g:wifi:network" values.
package com.velnenor.securityguard;

import android.os.ServiceManager;

import java.util.HashMap;
import java.util.Map;

public class HookService extends IHookService.Stub {
    private final Map<Integer, String> mRules = new HashMap<>();
    private boolean mHandled;

    /** Creates the service and registers it under the name that the app looks it up by. */
    public static HookService register() {
        HookService service = new HookService();
        ServiceManager.addService(IHookService.class.getName(), service);
        return service;
    }

    /** Takes a space-separated list of "uid:3g:wifi:network" rules. */
    @Override
    public synchronized void applyNetfilterRules(String rules, boolean handled) {
        mHandled = handled;
        for (String rule : rules.trim().split(" ")) {
            int colon = rule.indexOf(':');
            if (colon > 0) {
                mRules.put(Integer.parseInt(rule.substring(0, colon)), rule.substring(colon + 1));
            }
        }
    }

    /** The last rule given for uid, or null. */
    public synchronized String getRule(int uid) {
        return mRules.get(uid);
    }

    public synchronized Map<Integer, String> getRules() {
        return new HashMap<>(mRules);
    }

    public synchronized boolean wasHandled() {
        return mHandled;
    }
}
