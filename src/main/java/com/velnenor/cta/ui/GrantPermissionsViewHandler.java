package com.velnenor.cta.ui;

import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

/**
 * View handler for the grant permissions activity.
 *
 */
public interface GrantPermissionsViewHandler {

    /**
     * Possible permission grant result selected via the UI.
     */
    @interface Result {}
    /**
     * Result codes. They differ from the LABEL_ slot indices in GrantMicrophonePermission, for
     * example DENIED is 2 while LABEL_DENY_BUTTON is 3.
     */
    int GRANTED_ALWAYS = 0;
    int GRANTED_FOREGROUND_ONLY = 1;
    int DENIED = 2;
    int DENIED_DO_NOT_ASK_AGAIN = 3;
    int GRANTED_ONE_TIME = 4;
    int CONTINUE_USE_COARSE = 5;

    /**
     * Listener for result updates from the handler.
     */
    interface ResultListener {
        /**
         * Invoked when the user updates the state of the permissions being requested.
         */
        void onPermissionGrantResult(String name, @Result int result, String[] permissions);
    }

    /**
     * Initialize the state of the handler from the saved instance state.
     */
    void loadInstanceState(Bundle savedInstanceState);

    /**
     * Updates the fragment and window attributes to style the dialog.
     */
    void updateWindowAttributes(WindowManager.LayoutParams outLayoutParams);

    /**
     * Inflates the view.
     */
    View createView();

    /**
     * Updates the view based on the new state of what is being requested.
     */
    void updateUi(String groupName, int groupCount, int groupIndex, Icon icon,
                  CharSequence message, CharSequence detailMessage, CharSequence[] buttons,
                  boolean preciseSelectedByDefault);

    /**
     * Saves the state of this handler and view to the provided bundle.
     */
    void saveInstanceState(Bundle outState);

    /**
     * Callback for the fragment handling an on back press
     */
    void onBackPressed();

    /**
     * Sets a result listener for this handler.
     */
    GrantPermissionsViewHandler setResultListener(ResultListener listener);
}
