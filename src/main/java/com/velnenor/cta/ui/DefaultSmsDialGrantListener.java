package com.velnenor.cta.ui;

/**
 * Receives the answer of UntouchableDialog, the confirmation for a default SMS or dial app.
 */
public interface DefaultSmsDialGrantListener {
    /**
     * OK was pressed.
     *
     * @param switchIndex index of the switch that opened the dialog
     * @param newState the state the switch is to take (the inverse of its old state)
     * @param packageName the app the dialog is about
     */
    void onPositiveButtonClick(int switchIndex, boolean newState, String packageName);

    /**
     * Cancel was pressed.
     *
     * @param packageName the app the dialog is about
     * @param oldState the state the switch had, which it keeps
     * @param switchIndex index of the switch that opened the dialog
     */
    void onNegativeButtonClick(String packageName, boolean oldState, int switchIndex);
}
