package com.velnenor.cta.ui;

/**
 * Receives the answer of GrantMicrophonePermission for one package.
 */
public interface AskEveryTimeDialogGrantListener {
    /**
     * @param packageName the app that was asked about
     * @param granted true if the user allowed
     * @param doNotAskAgain true if the user denied and asked not to be asked again
     */
    void onPermissionGrantResult(String packageName, boolean granted, boolean doNotAskAgain);
}
