// Stand-in for the platform's hook service interface: the host's netfilter hook that takes
// per-uid network rules. It is not part of this app; the platform serves it.
package com.velnenor.securityguard;

interface IHookService {
    void applyNetfilterRules(String rules, boolean handled);
}
