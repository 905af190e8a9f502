/*
 * A ViewModel holding one int, the radio button id, so the value outlives configuration changes of
 * the screen that owns it.
 */
package com.velnenor.cta.util;

import androidx.lifecycle.ViewModel;

/**
 * Keeps the id of the last confirmed radio button of a detail screen across configuration
 * changes.
 */
public class DetailFragmentData extends ViewModel {
    /**
     * No radio button is recorded yet. R ids are positive, so -1 matches none of them.
     */
    private static final int NO_RADIO_ID = -1;

    private int mRadioId = NO_RADIO_ID;

    /**
     * The default ViewModel factory needs this public no-argument constructor to create the class.
     */
    public DetailFragmentData() {
    }

    public int getRadioId() {
        return mRadioId;
    }

    public void setRadioId(int radioId) {
        mRadioId = radioId;
    }
}
