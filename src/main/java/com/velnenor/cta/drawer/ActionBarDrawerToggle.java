/*
 * Couples a DrawerLayout's start drawer to the framework action bar's home button. It keeps the
 * DrawerArrowDrawable's progress in step with the drawer through the DrawerListener callbacks, and
 * keeps the home button's content description in step with open or closed. The activity must
 * register it as the drawer listener, call syncState after restoring state, and forward
 * onConfigurationChanged and onOptionsItemSelected. The indicator flag decides whether home
 * belongs to the drawer or to the activity's Up handling. Progress is tracked even while the flag
 * is off, so the arrow is correct again when it is turned back on.
 */
package com.velnenor.cta.drawer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Ties the start-side drawer of an androidx DrawerLayout to the home button of the framework
 * action bar (activity.getActionBar()). While the drawer indicator is enabled, the home button
 * shows a DrawerArrowDrawable that follows the drawer's slide, and pressing home opens or closes
 * the drawer. While it is disabled, the action bar's plain Up indicator is shown and home is left
 * to the activity and its fragments.
 */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity mActivity;
    private final DrawerLayout mDrawerLayout;
    /**
     * The same instance is installed as the home indicator by setActionBarUpIndicator. Its
     * progress and color are driven only through this class's calls.
     */
    private final DrawerArrowDrawable mSlider;
    private final int mOpenDrawerContentDescRes;
    private final int mCloseDrawerContentDescRes;
    /**
     * Starts true, so a first setDrawerIndicatorEnabled(true) returns without touching the action
     * bar.
     */
    private boolean mDrawerIndicatorEnabled = true;

    /**
     * @param openDrawerContentDescRes home button description while the drawer is open
     * @param closeDrawerContentDescRes home button description while the drawer is closed
     */
    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout,
            DrawerArrowDrawable slider, int openDrawerContentDescRes,
            int closeDrawerContentDescRes) {
        mActivity = activity;
        mDrawerLayout = drawerLayout;
        mSlider = slider;
        mOpenDrawerContentDescRes = openDrawerContentDescRes;
        mCloseDrawerContentDescRes = closeDrawerContentDescRes;
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            // The action bar may have its own (e.g. dark) theme; the bars take its control color
            // as the platform's up indicator does.
            mSlider.setColor(DrawerArrowDrawable.resolveColor(actionBar.getThemedContext()));
        }
    }

    /**
     * Matches the indicator to the drawer's current state. Call it after the activity's state has
     * been restored (onPostCreate), as the drawer may come back open.
     */
    public void syncState() {
        // Only the start-side drawer is considered. An end-side drawer never moves the indicator.
        final boolean open = mDrawerLayout.isDrawerOpen(Gravity.START);
        // Progress is updated even with the indicator disabled, so re-enabling it shows the right
        // shape without another sync.
        mSlider.setProgress(open ? 1f : 0f);
        if (mDrawerIndicatorEnabled) {
            setActionBarUpIndicator(mSlider,
                    open ? mOpenDrawerContentDescRes : mCloseDrawerContentDescRes);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // The action bar is rebuilt for the new configuration, so the indicator is set again.
        syncState();
    }

    /**
     * Home opens or closes the drawer while the drawer indicator is enabled.
     *
     * @return true if the item was home and the drawer was toggled; false otherwise, so that the
     *         activity or a fragment can handle it.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is accepted and simply returns false.
        if (item != null && item.getItemId() == android.R.id.home && mDrawerIndicatorEnabled) {
            toggle();
            return true;
        }
        return false;
    }

    private void toggle() {
        // Example: with the drawer visible and locked open, the first branch is skipped and the
        // second also fails, because the lock mode is not LOCKED_CLOSED but the drawer is open.
        // The openDrawer call then leaves it open. A closed drawer locked closed is never opened.
        final int lockMode = mDrawerLayout.getDrawerLockMode(Gravity.START);
        // isDrawerVisible is used rather than isDrawerOpen so that a drawer partway through
        // sliding is closed instead of being opened again.
        if (mDrawerLayout.isDrawerVisible(Gravity.START)
                && lockMode != DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (lockMode != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Shows the drawer indicator (true) or the action bar's plain Up indicator (false).
     */
    public void setDrawerIndicatorEnabled(boolean enable) {
        // Repeating the current value returns early, so callers may invoke it on every screen
        // change without resetting the action bar.
        if (enable == mDrawerIndicatorEnabled) {
            return;
        }
        mDrawerIndicatorEnabled = enable;
        if (enable) {
            // Picks the description from the live drawer state, because onDrawerOpened and
            // onDrawerClosed do not update it while the indicator is off.
            setActionBarUpIndicator(mSlider, mDrawerLayout.isDrawerOpen(Gravity.START)
                    ? mOpenDrawerContentDescRes : mCloseDrawerContentDescRes);
        } else {
            // null and 0 restore the theme's Up indicator and its default description.
            setActionBarUpIndicator(null, 0);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Any offset outside 0 to 1 is clamped by the drawable's setProgress.
        mSlider.setProgress(slideOffset);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Pins the final shape regardless of the last slide offset that was delivered.
        mSlider.setProgress(1f);
        if (mDrawerIndicatorEnabled) {
            setActionBarDescription(mOpenDrawerContentDescRes);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Pins the hamburger shape once the drawer has fully closed, as onDrawerOpened does for
        // the arrow.
        mSlider.setProgress(0f);
        if (mDrawerIndicatorEnabled) {
            setActionBarDescription(mCloseDrawerContentDescRes);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    private void setActionBarUpIndicator(Drawable indicator, int contentDescRes) {
        // The action bar is looked up on every call rather than cached. Without one, the call does
        // nothing.
        ActionBar actionBar = mActivity.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(indicator);
            actionBar.setHomeActionContentDescription(contentDescRes);
        }
    }

    private void setActionBarDescription(int contentDescRes) {
        ActionBar actionBar = mActivity.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeActionContentDescription(contentDescRes);
        }
    }
}
