/*
 * A callback that reports one app's location result: whether it was granted, and the fine and
 * background flags.
 */
package com.velnenor.cta.ui;

public interface LocationPermissionGrantListener {
    void onLocationPermissionGrantResult(String packageName, boolean granted,
                                         boolean fine, boolean background);
}
