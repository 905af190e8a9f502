/*
 * Connects an activity's DrawerLayout, its item list and an action bar toggle through one
 * process-wide helper, turning list taps into selection changes reported to a
 * DrawerNavigationListener. initializeDrawer must run first, because the other methods use the
 * layout, adapter and toggle it creates, and only updateDrawerToggle checks for a missing toggle.
 * A tap goes from onItemClick to selectItem, which stores the selection in the adapter, calls the
 * listener and redraws the rows. The activity forwards menu clicks, configuration changes and
 * state syncing to the toggle through the short delegating methods.
 */
package com.velnenor.cta.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.velnenor.cta.R;
import com.velnenor.cta.provider.PermissionDataCache;

import java.util.ArrayList;

public class DrawerHelper implements AdapterView.OnItemClickListener {

    /**
     * Created on first use inside the synchronized getInstance; it holds the views of whichever
     * activity last called initializeDrawer.
     */
    private static DrawerHelper instance = null;

    private DrawerNavigationListener mListener;

    private DrawerLayout mDrawerLayout;

    private ListView mDrawerList;

    private DrawerAdapter mAdapter;

    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerArrowDrawable drawerArrow;

    private DrawerHelper() {
    }

    public synchronized static DrawerHelper getInstance() {
        if (instance == null) {
            instance = new DrawerHelper();
        }
        return instance;
    }

    public void initializeDrawer(Activity activity, boolean isCTAOn,
            DrawerNavigationListener listener) {
        mListener = listener;
        mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        mDrawerList = (ListView) activity.findViewById(R.id.left_drawer_child);
        ArrayList<DrawerItem> items = populateDrawerItems(activity);
        mAdapter = new DrawerAdapter(activity, items);
        updateDrawerList(PermissionDataCache.getInstance().isCTAOn());
        mDrawerList.setAdapter(mAdapter);
        mDrawerList.setDrawSelectorOnTop(true);
        mDrawerList.setOnItemClickListener(DrawerHelper.this);
        // Forces the arrow to draw left-to-right regardless of layout direction.
        drawerArrow = new DrawerArrowDrawable(activity) {
            @Override
            public boolean isLayoutRtl() {
                return false;
            }
        };
        mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout, drawerArrow,
                R.string.cta_accessibility_drawer_opened_txt,
                R.string.cta_accessibility_drawer_close_txt) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Focus moves into the list once the drawer is fully open, so key navigation
                // starts on the drawer items.
                mDrawerList.requestFocus();
            }

            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };
        // Registers the toggle so its open, close and slide callbacks run as the drawer moves.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    public void syncDrawer() {
        mDrawerToggle.syncState();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawerToggle.onOptionsItemSelected(item);
    }

    public void onConfigChange(Configuration newConfig) {
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Example: with by-apps (1) selected, tapping search (0) closes the drawer, keeps the stored
     * selection at 1 because setSelectedItem ignores 0, calls the listener with type 0 and
     * redraws; tapping search again repeats all of it, while tapping by-apps again only closes the
     * drawer.
     */
    public void selectItem(int position, boolean shouldAnimate, boolean uiRefresh) {
        Object selection = mAdapter.getItem(position);
        // An out-of-range position returns before the drawer is closed.
        if (selection == null) {
            return;
        }
        mDrawerLayout.closeDrawers();
        // Reselecting the stored row closes the drawer but skips the listener call and redraw.
        if (mAdapter.getSelectedItemPosition() == position) {
            return;
        }
        mAdapter.setSelectedItem(position);
        // The position is passed as the type, which holds because populateDrawerItems adds rows in
        // type order; the tag argument is null in this call.
        mListener.onDrawerNavigated(null, position, shouldAnimate, uiRefresh);
        // Redrawing comes last so the rows reflect the selection stored above.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Order matters: each row's index equals its type constant (search 0, by apps 1, by access 2),
     * and setSelectedItem and getView rely on that match.
     */
    private ArrayList<DrawerItem> populateDrawerItems(Context ctx) {
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        items.add(new DrawerItem(ctx.getString(R.string.cta_drawer_search_apps_txt),
                DrawerItem.ITEM_SEARCH));
        items.add(new DrawerItem(ctx.getString(R.string.cta_drawer_by_apps_txt),
                DrawerItem.ITEM_SHOW_BY_APPLICATION));
        items.add(new DrawerItem(ctx.getString(R.string.cta_drawer_by_access_txt),
                DrawerItem.ITEM_SHOW_BY_ACCESS));
        return items;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps from the list always animate and refresh the UI.
        selectItem(position, true, true);
    }

    public void updateDrawerList(boolean isAccessServiceOn) {
        mAdapter.updateDrawerList(isAccessServiceOn);
    }

    /**
     * Helper method to update the drawer indicator
     *
     * @param isEnabled true/false
     */
    public void updateDrawerToggle(boolean isEnabled) {
        // The null check lets this run before initializeDrawer without failing.
        if (mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(isEnabled);
        }
    }

    /**
     * Method to refresh the Drawer UI with the latest items
     */
    public void refreshItemUi(Context context) {
        // Titles are rebuilt from the given context's strings, and the stored selection index
        // carries over to the new list.
        ArrayList<DrawerItem> items = populateDrawerItems(context);
        mAdapter.setItems(items);
        mAdapter.updateDrawerList(true);
    }
}
