package com.velnenor.cta.drawer;

/**
 * Interface to communicate drawer navigation to the navigation listener
 */
public interface DrawerNavigationListener {

    /**
     * Callback to be implemented by host activity to handle the drawer item navigation
     */
    public void onDrawerNavigated(String tag, int type, boolean shouldAnimate, boolean uiRefresh);
}
