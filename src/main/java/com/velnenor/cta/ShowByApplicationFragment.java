/*
 * Lists installed apps that request a normal or dangerous permission or hold the screen-capture
 * setting, each with a one-line permission summary, and lets the user open one app's permission
 * screen or filter the list by name. AppListLoader builds the AppDetails on a background thread.
 * onLoadFinished drops the entry whose package is com.velnenor.cta, sorts the rest and hands them
 * to two adapters: one over the full list, and a search adapter holding only the matching entries.
 * The search item's expand and collapse listeners swap which adapter the list shows, and query
 * edits refilter after a 300 ms delay. The static mShowSystem flag is toggled from the menu and
 * read by the loader thread, and each toggle restarts the loader.
 */
package com.velnenor.cta;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.ArraySet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.cta.model.AppManager;
import com.velnenor.cta.model.AppManager.AppDetails;
import com.velnenor.cta.model.AppManager.AppInfo;
import com.velnenor.cta.provider.AppPermissionProviderInfo.PermissionData;
import com.velnenor.cta.provider.PermissionDataCache;
import com.velnenor.cta.ui.GrantPermissionsViewHandler;
import com.velnenor.cta.util.CTAProgressDialog;
import com.velnenor.cta.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Main fragment for installed app listing mode of app permission view.
 */
public class ShowByApplicationFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<List<AppDetails>>,
        GrantPermissionsViewHandler.ResultListener {

    private static final String TAG = "ShowByApplicationFragment";

    /**
     * Sorted list given to both adapters. It is null until the first load finishes, and both query
     * callbacks ignore input while it is null or empty.
     */
    private List<AppDetails> mData = null;
    /**
     * Read once from PermissionDataCache in onCreate. When false, rows are drawn disabled and the
     * list view is disabled with no click listener attached.
     */
    private boolean mEnable = true;
    /**
     * Static and volatile because AppListLoader reads it on its background thread. True lists
     * every qualifying app; false lists only those Utils.isLauncherApp accepts. Every onCreate
     * resets it to false.
     */
    private static volatile boolean mShowSystem;
    /**
     * Both adapters are rebuilt together in updateAdapter each time data arrives, so any reference
     * kept from an earlier load no longer backs the list.
     */
    private InstalledAppListAdapter mAdapter = null;
    private SearchInstalledAppListAdapter mSearchAdapter = null;
    /**
     * Current search text. It is cleared whenever the search view expands or collapses.
     */
    private String mQueryString = "";
    private SearchView mSearchView;

    /**
     * Used to debounce search refilters and to defer expanding the search view. Everything it runs
     * touches views, so it must run on the thread that created the fragment.
     */
    private Handler mHandler = new Handler();

    /**
     * Package of the last accepted row click. It is used after the detail activity returns, and on
     * search collapse, to recompute the summary of that one row instead of reloading everything.
     */
    private String mSelectedPkgName = null;
    /**
     * Used both as the loader id and as the startActivityForResult request code.
     */
    public static final int GET_STATUS = 1;
    /**
     * Static, so it survives fragment recreation. While true, onCreateOptionsMenu hides every item
     * except the search item's action view.
     */
    private static boolean mOpenSearchMode = false;
    private TextView mHeaderView;
    /**
     * Refilters the search adapter with whatever mQueryString holds when it finally runs, so only
     * the latest text of a burst of edits is applied.
     */
    private Runnable mReloadSearchList = new Runnable() {
        @Override
        public void run() {
            if (mSearchAdapter != null) {
                mSearchAdapter.setSearchString(mQueryString);
                mSearchAdapter.notifyDataSetChanged();
            }
        }
    };

    private MenuItem mSearchMenu;
    private MenuItem mShowSysMenu;
    private MenuItem mHideSysMenu;
    private MenuItem mUpsMenu;
    private MenuItem mSignatureMenu;
    private MenuItem mAppBehaviorMenu;
    /**
     * A click counts only if more than this many milliseconds have passed since the last accepted
     * one. For example, with a last click at 5000, clicks at 5800 and 6000 are dropped and a click
     * at 6001 is accepted.
     */
    public static final int MIN_DOUBLE_CLICK_DELAY_TIME = 1000;
    private long mLastClickTime = 0;

    /**
     * Submit hides the keyboard and applies the filter at once. Text changes are debounced.
     */
    private SearchView.OnQueryTextListener mQueryTextListener =
            new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            if (mData == null) {
                return true;
            }
            if (mData.size() == 0) {
                return true;
            }

            // Hides the soft keyboard and drops focus so the filtered list is visible right after
            // submitting.
            if (mSearchView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                }
                mSearchView.clearFocus();
            }

            // These two exact queries switch the permission-checking service state through
            // PermissionDataCache, show a toast and finish the activity. The filter code below
            // still runs afterwards.
            if("stoppermissioncheck".equals(query)){
                PermissionDataCache.getInstance().setServicesState(false, getActivity());
                Toast.makeText(getActivity(), "App Access Management stop " +
                        "checking permission, please reboot device", Toast.LENGTH_SHORT).show();
                // Stored in the static flag, so the next menu build after recreation starts in
                // search mode; the other command clears it again.
                mOpenSearchMode = true;
                getActivity().finish();
            }else if("startpermissioncheck".equals(query)){
                PermissionDataCache.getInstance().setServicesState(true, getActivity());
                Toast.makeText(getActivity(), "App Access Management start" +
                        " checking permission, please reboot device", Toast.LENGTH_SHORT).show();
                mOpenSearchMode = false;
                getActivity().finish();
            }

            if (query != null && !query.equals(mQueryString)) {
                mQueryString = query;
            }

            // Unlike onQueryTextChange, a submit refilters immediately without the 300 ms delay.
            mSearchAdapter.setSearchString(mQueryString);
            mSearchAdapter.notifyDataSetChanged();

            mSearchMenu.setVisible(false);
            return true;
        }
        @Override
        public boolean onQueryTextChange(String newText) {
            if (mData == null) {
                return true;
            }
            if (mData.size() == 0) {
                return true;
            }

            // Text changes count only while the search view is expanded. Unchanged text returns
            // false. New text replaces the query and restarts the 300 ms timer, so typing "cam"
            // quickly filters once instead of three times.
            if (mSearchMenu.isActionViewExpanded()) {
                if (newText.equals(mQueryString)) {
                    return false;
                }
                mQueryString = newText;
                mHandler.removeCallbacks(mReloadSearchList);
                mHandler.postDelayed(mReloadSearchList, 300);
                return true;
            }
            return false;
        }
    };

    private MenuItem.OnActionExpandListener mOnActionExpandListener =
            new MenuItem.OnActionExpandListener() {
        // Switching to the search adapter with an empty query. The adapter keeps its current rows
        // until the next setSearchString call.
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            mQueryString = "";
            setListAdapter(mSearchAdapter);
            return true;
        }
        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            // Search mode is left only when the feature is enabled. Otherwise the static flag
            // stays set and the menu keeps its other items hidden.
            if(mEnable){
                mOpenSearchMode = false;
            }
            // Resets the filter, shows the full adapter again and cancels any pending refilter.
            // notifyDataSetChanged on the full adapter rewrites the header count, and
            // invalidateOptionsMenu rebuilds the menu so the items hidden in search mode return.
            if (mSearchAdapter != null) {
                mQueryString = "";
                mSearchAdapter.setSearchString(mQueryString);
            }
            setListAdapter(mAdapter);
            mHandler.removeCallbacks(mReloadSearchList);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mSearchMenu.setVisible(false);
            getActivity().invalidateOptionsMenu();
            updatePermissionInfoForAppList(mSelectedPkgName);
            return true;
        }
    };

    /**
     * Sorts in place by AppDetails' natural ordering and returns the same list instance.
     */
    private List<AppDetails> sortAppList(List<AppDetails> list) {
        Collections.sort(list);
        return list;
    }

    private OnItemClickListener mNormalOnItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View vw, int position, long id) {
            long currentClickTime= java.util.Calendar.getInstance().getTimeInMillis();
            // getView tags each row with its AppInfo. A view with no tag is ignored before the
            // click throttle updates mLastClickTime.
            AppInfo applicationInfo = (AppInfo) vw.getTag();
            if (applicationInfo == null)
                return;
            if (currentClickTime - mLastClickTime <= MIN_DOUBLE_CLICK_DELAY_TIME) {
                return;
            }
            mLastClickTime = currentClickTime;
            // Remembers the package so onActivityResult can refresh that row. The detail activity
            // receives package, uid, display name and a data_from value of 2.
            mSelectedPkgName = applicationInfo.appinfo.packageName;
            Intent intent = new Intent(getActivity(), SingleAppPermissionActivity.class);
            intent.putExtra("data_package", applicationInfo.appinfo.packageName);
            intent.putExtra("data_uid", applicationInfo.uid);
            intent.putExtra("data_name", applicationInfo.getName());
            intent.putExtra("data_from", 2);
            startActivityForResult(intent, GET_STATUS);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.Log.d(TAG, "onCreate: " + mOpenSearchMode);
        // Starts or reconnects to AppListLoader; results arrive in onLoadFinished, possibly before
        // the view exists, which setAppList handles.
        getLoaderManager().initLoader(GET_STATUS, null, this);

        mEnable = PermissionDataCache.getInstance().isCTAOn();
        setHasOptionsMenu(true);
        mShowSystem = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mShowSysMenu != null) {
            mShowSysMenu.setTitle(R.string.menu_show_system);
        }

        if (mHideSysMenu != null) {
            mHideSysMenu.setTitle(R.string.menu_hide_system);
        }
        if (mSearchView != null) {
            mSearchView.setQueryHint(
                    getResources().getString(R.string.cta_action_bar_search_txt));
        }
    }

    /**
     * Set install application list to {@link InstalledAppListAdapter}.
     *
     * @param list : install application list.
     */
    public void setAppList(List<AppDetails> list) {
        mData = sortAppList(list);
        if (isAdded()) {
            updateAdapter();
        }
    }

    /**
     * The full adapter wraps mData itself, while the search adapter copies matching entries out of
     * it. Whichever adapter matches the search item's expansion state is shown, and notifying it
     * rewrites the header count.
     */
    private void updateAdapter() {

        if (mData == null) {
            return;
        }

        mAdapter = new InstalledAppListAdapter(getActivity(), R.layout.show_by_application_list_item,
                R.id.installed_app_name, mData, mEnable);
        mSearchAdapter = new SearchInstalledAppListAdapter(getActivity(),
                R.layout.show_by_application_list_item, R.id.installed_app_name,
                mData, mQueryString, mEnable);

        if (mSearchMenu != null && mSearchMenu.isActionViewExpanded()) {
            setListAdapter(mSearchAdapter);
            mSearchAdapter.notifyDataSetChanged();
        } else {
            setListAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        updatePermissionInfoForAppList(mSelectedPkgName);
    }

    /**
     * Recomputes one app's summary on the calling thread. Both adapters pass the instanceof check
     * because the search adapter extends InstalledAppListAdapter. The scan is linear and stops at
     * the first row with a matching package name.
     */
    private void updatePermissionInfoForAppList(String pkgName) {
        if (pkgName == null) {
            return;
        }

        final ListAdapter listAdapter = getListAdapter();

        if (listAdapter == null) {
            return;
        }

        if (!(listAdapter instanceof InstalledAppListAdapter)) {
            return;
        }

        final InstalledAppListAdapter appListAdapter = (InstalledAppListAdapter) listAdapter;

        int count =appListAdapter.getCount();

        for (int i = 0; i < count; i++) {
            AppInfo appInfo  = appListAdapter.getItem(i).mAppInfo;
            String pkgNameInList = appInfo.appinfo.packageName;
            if (pkgName.equals(pkgNameInList)) {
                // Writes the new summary into the shared AppInfo, so the row changes in both
                // adapters; the notify that follows redraws the list and header.
                updatePermissionInfo(getActivity(), pkgNameInList, appInfo);
                ((InstalledAppListAdapter) getListAdapter()).notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending refilter, detaches the query listener and dismisses the progress
        // dialog before the view goes away.
        mHandler.removeCallbacks(mReloadSearchList);
        if (mSearchView != null) {
            mSearchView.setOnQueryTextListener(null);
        }
        CTAProgressDialog.cancelProgressBar();

        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates the menu, caches its items and wires the search view. Item visibility is then
        // set from the static search-mode and show-system flags.
        getActivity().getMenuInflater().inflate(R.menu.installed_app_list_options_menu, menu);
        String searchHint = getResources().
                getString(R.string.cta_action_bar_search_txt);

        mSearchMenu = (menu.findItem(R.id.menu_search));
        mShowSysMenu = (menu.findItem(R.id.app_permission_show_system));
        mHideSysMenu = (menu.findItem(R.id.app_permission_hide_system));
        mUpsMenu = (menu.findItem(R.id.open_ups));
        mSignatureMenu = (menu.findItem(R.id.menu_signature));
        mAppBehaviorMenu = (menu.findItem(R.id.menu_app_behavior_record));
        menu.setGroupDividerEnabled(true);

        mSearchMenu.setOnActionExpandListener(mOnActionExpandListener);

        mSearchView = (SearchView) mSearchMenu.getActionView();
        // Without an action view the listeners and all visibility rules below are skipped, leaving
        // the inflated defaults.
        if (mSearchView == null) {
            return;
        }
        mSearchView.setQueryHint(searchHint);
        mSearchView.setOnQueryTextListener(mQueryTextListener);
        // Gives the search view the searchable configuration registered for the hosting activity's
        // component, if there is one.
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo searchableInfo =
                    searchManager.getSearchableInfo(getActivity().getComponentName());
            mSearchView.setSearchableInfo(searchableInfo);
        }

        // In search mode every other item is hidden. Otherwise exactly one of show-system and
        // hide-system is visible, mirroring mShowSystem. The UPS item appears only after a load
        // has set Utils.IS_UPS_INSTALLED.
        if (mOpenSearchMode) {
            mHideSysMenu.setVisible(false);
            mShowSysMenu.setVisible(false);
            mUpsMenu.setVisible(false);
            mSignatureMenu.setVisible(false);
            mAppBehaviorMenu.setVisible(false);
        } else {
            mShowSysMenu.setVisible(!mShowSystem);
            mHideSysMenu.setVisible(mShowSystem);
            if (Utils.IS_UPS_INSTALLED) {
                mUpsMenu.setVisible(true);
            } else {
                mUpsMenu.setVisible(false);
            }
            mSignatureMenu.setVisible(true);
            mAppBehaviorMenu.setVisible(true);
        }
        // The search item is never shown as a menu entry; it is expanded only through
        // openSearchMode.
        mSearchMenu.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two toggle items swap visibility, set mShowSystem and restart the loader so the list
        // is rebuilt with the new filter. The progress dialog shown here is cancelled in
        // onLoadFinished.
        switch (item.getItemId()) {
            case R.id.app_permission_show_system:
                mShowSysMenu.setVisible(false);
                mHideSysMenu.setVisible(true);
                mShowSystem = true;
                getLoaderManager().restartLoader(GET_STATUS, null, this);
                CTAProgressDialog.showProgressBar(getActivity());
                return true;
            case R.id.app_permission_hide_system:
                mShowSysMenu.setVisible(true);
                mHideSysMenu.setVisible(false);
                mShowSystem = false;
                getLoaderManager().restartLoader(GET_STATUS, null, this);
                CTAProgressDialog.showProgressBar(getActivity());
                return true;
            case R.id.open_ups:
                // Opens the activity by explicit class name, built from Utils.UPS_PACKAGES plus
                // ".PermissionDialogActivity".
                Intent intent = new Intent();
                intent.setClassName(Utils.UPS_PACKAGES,
                        Utils.UPS_PACKAGES + ".PermissionDialogActivity");
                getContext().startActivity(intent);
                return true;
            case R.id.menu_signature:
                startSignatureIntent();
                return true;
            case R.id.menu_app_behavior_record:
                startBehaviorRecordIntent("app");
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The action is limited by setPackage to one receiving package. The mode string goes in the
     * "testmode_or_app" extra, and NEW_TASK is set because the start goes through the fragment's
     * context.
     */
    private void startBehaviorRecordIntent(String data) {
        Intent bIntent = new Intent("jp.co.draratro.mc.behaviorrecord.action.MAIN");
        bIntent.setPackage("jp.co.draratro.mc.behaviorui");
        bIntent.putExtra("testmode_or_app", data);
        bIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(bIntent);
    }

    /**
     * Same target package as startBehaviorRecordIntent, with a different action and no extras.
     */
    private void startSignatureIntent() {
        Intent sIntent = new Intent("jp.co.draratro.mc.behaviorrecord.action.SIGNATURE");
        sIntent.setPackage("jp.co.draratro.mc.behaviorui");
        sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(sIntent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The list view exists only from here on. Its click listener is attached only when
        // enabled. The header TextView is added before updateAdapter sets any adapter.
        super.onActivityCreated(savedInstanceState);
        Utils.Log.d(TAG, "onActivityCreated");

        if (mEnable) {
            getListView().setOnItemClickListener(mNormalOnItemClickListener);
        } else {
            getListView().setEnabled(false);
        }
        getListView().setDivider(null);

        mHeaderView = new TextView(getActivity(), null);
        mHeaderView.setTextAppearance(getActivity(), R.style.TextAppearanceCategoryTitle);
        mHeaderView.setTextColor(Utils.getThemeColor(
                getContext(),android.R.attr.colorControlNormal));
        mHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // The disabled header only shows the count text that
        // InstalledAppListAdapter.notifyDataSetChanged writes into it.
        mHeaderView.setEnabled(false);
        int height = getResources().getDimensionPixelSize(R.dimen.list_category_height);
        mHeaderView.setHeight(height);
        mHeaderView.setGravity(Gravity.CENTER_VERTICAL);
        mHeaderView.setPaddingRelative(getResources().getDimensionPixelSize(
                R.dimen.activity_horizontal_margin), 0, getResources().getDimensionPixelSize(
                R.dimen.activity_horizontal_margin), 0);
        getListView().addHeaderView(mHeaderView);
        getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Builds adapters from data that arrived before the fragment was attached, if any.
        updateAdapter();
        // Set action bar title
        if (getActivity() != null) {
            getActivity().getActionBar().setTitle(R.string.cta_action_bar_app_acc_manage_txt);
        }
    }

    @Override
    public Loader<List<AppDetails>> onCreateLoader(int id, Bundle args) {
        return new AppListLoader(getActivity());
    }

    private List<AppDetails> mAllAppList;
    private List<AppDetails> mInstallAppList;

    @Override
    public void onLoadFinished(Loader<List<AppDetails>> loader, List<AppDetails> data) {
        mAllAppList = data;
        filtrateApp();
        updateData();
        if (Utils.IS_UPS_INSTALLED) {
            Utils.Log.d(TAG, "Platform support ups!");
            getActivity().invalidateOptionsMenu();
        }
        CTAProgressDialog.cancelProgressBar();
    }
    
    /**
     * The same mInstallAppList instance is cleared and refilled on every load and passed to
     * setAppList, so mData and the full adapter always refer to this one list.
     */
    private void filtrateApp() {
        if(mInstallAppList == null) {
            mInstallAppList = new ArrayList<AppDetails>();
        } else {
            mInstallAppList.clear();
        }
        for(int i = 0; i < mAllAppList.size(); i++) {
            AppDetails appDetails = mAllAppList.get(i);
            if("com.velnenor.cta".equals(appDetails.mAppInfo.appinfo.packageName)) {
                continue;
            }
            mInstallAppList.add(appDetails);
        }
    }

    private void updateData() {
        setAppList(mInstallAppList);
    }

    @Override
    public void onLoaderReset(Loader<List<AppDetails>> loader) {
    }

    @Override
    public void onPermissionGrantResult(String name, int result, String[] grantedPermissions) {
    }

    /**
     * Starts empty and keeps a reference to the full list. setSearchString fills it with entries
     * whose name contains the query ignoring case: "cam" matches "Camera" and "WebCam", and an
     * empty query matches every entry.
     */
    private class SearchInstalledAppListAdapter extends InstalledAppListAdapter {

        private String mSearchString = "";
        private List<AppDetails> mAllDetails = null;
        private ArrayList<AppDetails> mFilteredAppDetails = null;

        public SearchInstalledAppListAdapter(Context context, int layout, int id,
                List<AppDetails> appDetails, String searchString, boolean enable){
            super(context, layout, id, new ArrayList<AppDetails>(), enable);
            mAllDetails = appDetails;
            mFilteredAppDetails = new ArrayList<AppDetails>();
            setSearchString(searchString);
        }

        public void setSearchString(String search) {
            mSearchString = search;
            mFilteredAppDetails.clear();
            // A null list or null query returns before the adapter's own items are replaced.
            if(mAllDetails == null || mSearchString == null) {
                return;
            }

            // Both sides are lower-cased with the default locale before the substring test.
            String trueSearch = mSearchString.toLowerCase();

            for(AppDetails ad : mAllDetails) {
                if(ad.mAppInfo.getName().toLowerCase().indexOf(trueSearch) != -1) {
                    mFilteredAppDetails.add(ad);
                }
            }

            // ArrayAdapter's clear and addAll notify by default, which runs the overridden
            // notifyDataSetChanged and updates the header count.
            clear();
            addAll(mFilteredAppDetails);
        }
    }

    /**
     * Each row shows icon, trimmed name and permission summary. The row's tag holds the AppInfo
     * read by the click listener, and its id is the app uid. notifyDataSetChanged also rewrites
     * the fragment's header.
     */
    private class InstalledAppListAdapter extends ArrayAdapter<AppDetails> {

        private Context mCtx;
        private boolean mEnable;

        public InstalledAppListAdapter(Context context, int layout, int id,
                List<AppDetails> appDetails, boolean enable) {
            super(context, layout, id, appDetails);
            mCtx = context;
            mEnable = enable;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                // The context is cast to Activity to get an inflater, so the adapter must be built
                // with an Activity context, as getActivity() provides.
                LayoutInflater inflater = ((Activity) mCtx).getLayoutInflater();
                rowView = inflater.inflate(R.layout.show_by_application_list_item, parent, false);
            }

            AppDetails appDetails = getItem(position);
            if (appDetails == null) {
                return null;
            }

            ImageView imageView = (ImageView) rowView.findViewById(R.id.installed_app_icon);
            imageView.setImageDrawable(appDetails.mAppInfo.getIcon());

            TextView textName = (TextView) rowView.findViewById(R.id.installed_app_name);
            String appName = appDetails.mAppInfo.getName();
            textName.setText(appName.trim());

            textName.setEnabled(mEnable);

            TextView txtView = (TextView) rowView.findViewById(R.id.installed_app_status);
            txtView.setText(appDetails.mAppInfo.permissionSummary);

            txtView.setEnabled(mEnable);
            rowView.setTag(appDetails.mAppInfo);
            rowView.setId(appDetails.mAppInfo.uid);
            return rowView;
        }

        @Override
        public void notifyDataSetChanged() {
            // The header text depends on the adapter count, which excludes the header itself: 0
            // uses the no-apps string, 1 the single-app string, and 12 formats the amount string
            // with 12.
            switch (getCount()) {
                case 0:
                    mHeaderView.setText(getString(R.string.cta_devider_no_apps_text));
                    break;

                case 1:
                    mHeaderView.setText(getString(R.string.cta_devider_1_app_txt));
                    break;

                default:
                    mHeaderView.setText(getString(
                            R.string.cta_devider_apps_amount_txt, getCount()));
                    break;
            }
            super.notifyDataSetChanged();
        }
    }

    /**
     * Helper for determining if the configuration has changed in an interesting way for app list.
     */
    public static class InterestingConfigChanges {
        final Configuration mOldConfig = new Configuration();
        int mOldDensity;

        boolean applyNewConfig(Resources res) {
            boolean densityChanged = mOldDensity != res.getDisplayMetrics().densityDpi;
            // updateFrom copies the new values into the snapshot on every call, even when the
            // result is false.
            int configChanges = mOldConfig.updateFrom(res.getConfiguration());

            if (!densityChanged && (configChanges & (ActivityInfo.CONFIG_LOCALE
                    | ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_SCREEN_LAYOUT)) == 0) {
                return false;
            }
            // The density is stored only when a reload is reported, so the next call compares
            // against the last reported state.
            mOldDensity = res.getDisplayMetrics().densityDpi;
            return true;
        }
    }


    /**
     * Loads the installed apps that request permissions.
     */
    public static class AppListLoader extends AsyncTaskLoader<List<AppDetails>> {

        final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();
        List<AppDetails> mApps;
        PackageIntentReceiver mPackageObserver;
        private File mApkFile;

        public AppListLoader(Context context) {
            super(context);
        }

        @Override
        public List<AppDetails> loadInBackground() {
            List<AppDetails> entries;
            PackageManager pm = getContext().getPackageManager();
            List<ApplicationInfo> installedApplicationsList;
            try {
                // Includes packages whose data remains after uninstall, and disabled ones. A
                // RuntimeException gets one identical retry; a second failure propagates out of
                // loadInBackground.
                installedApplicationsList = pm.getInstalledApplications(
                        PackageManager.MATCH_UNINSTALLED_PACKAGES
                                | PackageManager.MATCH_DISABLED_COMPONENTS);
            } catch (RuntimeException e) {
                installedApplicationsList = pm.getInstalledApplications(
                        PackageManager.MATCH_UNINSTALLED_PACKAGES
                                | PackageManager.MATCH_DISABLED_COMPONENTS);
            }

            if (installedApplicationsList == null) {
                installedApplicationsList = new ArrayList<ApplicationInfo>();
            }

            Context context = getContext();
            ArraySet<String> launchers = Utils.getLauncherPackages(context);

            entries = new ArrayList<AppDetails>();
            // Fetched once per load and reused for every package in the loop below.
            List<AppInfo> listScreenCapture = AppManager.getAppByPermissionSetted(context,
                    PermissionData.PERMISSION_SCREEN_CAPTURE_INDEX);
            for (int i = 0; i < installedApplicationsList.size(); i++) {

                ApplicationInfo applicationInfo = installedApplicationsList.get(i);

                PackageInfo packageInfo;
                try {
                    String pkgName = applicationInfo.packageName;
                    packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);

                    boolean isSysPermission = false;
                    if (packageInfo.requestedPermissions != null) {
                        for (int j = 0; j < packageInfo.requestedPermissions.length; j++) {
                            PermissionInfo pi;
                            try {
                                // A requested permission the system does not define is logged and
                                // skipped, so it cannot qualify the app.
                                pi = pm.getPermissionInfo(packageInfo.requestedPermissions[j], 0);

                            } catch (NameNotFoundException e) {
                                Utils.Log.e("ShowByApplicationFragment",
                                        "applicationInfo.packageName:" + applicationInfo.packageName
                                                + " perm_name:"
                                                + packageInfo.requestedPermissions[j]
                                                + " name not found");
                                continue;
                            }

                            // getProtection returns only the base protection type. Signature-level
                            // permissions alone do not qualify an app, and the first qualifying
                            // permission ends the scan.
                            if (pi.getProtection() == PermissionInfo.PROTECTION_NORMAL
                                    || pi.getProtection() == PermissionInfo.PROTECTION_DANGEROUS) {
                                isSysPermission = true;
                                break;
                            }
                        }
                    }

                    // A screen-capture entry matches only if both its uid and its first package
                    // name equal this app's.
                    for (int k = 0; k < listScreenCapture.size(); k++) {
                        if (listScreenCapture.get(k).uid == applicationInfo.uid && listScreenCapture.
                                get(k).names[0].equals(applicationInfo.packageName)) {
                            Utils.Log.d("ShowByApplicationFragment",
                                    "loadInBackground listScreenCapture:" + applicationInfo.packageName);
                            isSysPermission = true;
                            break;
                        }
                    }

                    if (!isSysPermission) {
                        continue;
                    }

                    // Side effect on static state: this is the only place shown that sets the
                    // flag, and it only ever sets it to true. The menu reads it.
                    if(applicationInfo.packageName.equals(Utils.UPS_PACKAGES)){
                        Utils.IS_UPS_INSTALLED = true;
                    }

                    if (mShowSystem || Utils.isLauncherApp(launchers, applicationInfo)) {

                        // If the APK file is missing, the package name is used as the display name
                        // instead of the loaded label.
                        mApkFile = new File(applicationInfo.sourceDir);
                        String name = !mApkFile.exists()
                                        ? applicationInfo.packageName
                                        : applicationInfo.loadLabel(context.getPackageManager()).toString();

                        AppInfo appInfo = new AppInfo(applicationInfo.uid, name, applicationInfo);
                        updatePermissionInfo(getContext(),pkgName, appInfo);
                        // If loading the icon throws, one retry is made with a freshly obtained
                        // PackageManager.
                        try {
                            appInfo.setIcon(applicationInfo.loadIcon(pm));
                        } catch (RuntimeException e) {
                            pm = getContext().getPackageManager();
                            appInfo.setIcon(applicationInfo.loadIcon(pm));
                        }
                        AppDetails entry = new AppDetails(context, appInfo);
                        entries.add(entry);
                    }
                } catch (NameNotFoundException e) {
                    Utils.Log.e("ShowByApplicationFragment",
                            "applicationInfo.packageName:" + applicationInfo.packageName
                                    + " name not found", e);
                }
            }
            return entries;
        }

        @Override
        public void deliverResult(List<AppDetails> apps) {
            if (isReset() && apps != null) {
                onReleaseResources(apps);
            }
            mApps = apps;

            if (isStarted()) {
                super.deliverResult(apps);
            }

            if (apps != null) {
                onReleaseResources(apps);
            }
        }

        @Override
        protected void onStartLoading() {
            if (mApps != null) {
                deliverResult(mApps);
            }

            if (mPackageObserver == null) {
                mPackageObserver = new PackageIntentReceiver(this);
            }
            boolean configChange = mLastConfig.applyNewConfig(getContext().getResources());

            if (takeContentChanged() || mApps == null || configChange) {
                forceLoad();
            }
        }

        @Override
        public void onCanceled(List<AppDetails> apps) {
            super.onCanceled(apps);
            onReleaseResources(apps);
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            if (mApps != null) {
                onReleaseResources(mApps);
                mApps = null;
            }
            if (mPackageObserver != null) {
                getContext().unregisterReceiver(mPackageObserver);
                mPackageObserver = null;
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        protected void onReleaseResources(List<AppDetails> apps) {
        }
    }

    /**
     * Helper for state refreshing installed apps list.
     */
    public static class PackageIntentReceiver extends BroadcastReceiver {
        final AppListLoader mLoader;

        public PackageIntentReceiver(AppListLoader loader) {
            mLoader = loader;

            // With a null loader the receiver is created but never registered.
            if (mLoader == null) {
                return;
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
            filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
            mLoader.getContext().registerReceiver(this, filter,
                    Context.RECEIVER_EXPORTED);

            filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            // Package broadcasts carry a package: URI, and a filter with no data scheme matches
            // only intents without data, so this scheme is needed.
            filter.addDataScheme("package");
            mLoader.getContext().registerReceiver(this, filter,
                    Context.RECEIVER_EXPORTED);
        }

        /**
         * The intent content is not inspected; any matching broadcast triggers a full reload.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Tell the loader about the change.
            mLoader.onContentChanged();
        }
    }

    /**
     * Utils.getPermissionsCount fills count with granted, requested and additional granted counts
     * plus display labels. No requested permissions gives the no-permissions text and marks the
     * app as not opening details. No granted permissions gives the none-granted text. Otherwise
     * the labels are joined with splitStr.
     */
    private static void updatePermissionInfo(Context context, String pkgName,
                                             AppInfo appInfo) {
        String summary = "";
        String splitStr = Utils.getSplitStr();
        int [] count = new int[3];
        ArrayList<CharSequence> displayNames = new ArrayList<CharSequence>();
        Utils.getPermissionsCount(context, pkgName,count,displayNames);
        int grantedRTPermissionCount = count[0];
        int requestedPermissionCount = count[1];
        boolean startApplicationDetailActivity = true;
        int additionalGrantedRTPermissionCount = count[2];
        Resources res = context.getResources();
        if (requestedPermissionCount == 0) {
            startApplicationDetailActivity = false;
            summary = res.getString(
                    R.string.runtime_permissions_summary_no_permissions_requested);
        } else {
            // Copies the labels so the additional-count text can be appended without changing
            // displayNames.
            ArrayList<CharSequence> permissionLabels = new ArrayList<CharSequence>(
                    Arrays.asList(displayNames.toArray(
                            new CharSequence[displayNames.size()])));
            if (additionalGrantedRTPermissionCount > 0) {
                permissionLabels.add(res.getQuantityString(
                        R.plurals.runtime_permissions_additional_count,
                        additionalGrantedRTPermissionCount,
                        additionalGrantedRTPermissionCount));
            }
            if (grantedRTPermissionCount == 0) {
                summary = res.getString(
                        R.string.runtime_permissions_summary_no_permissions_granted);
            } else {
                // For labels "Camera" and "Location" with 2 additional, the summary is "Camera",
                // splitStr, "Location", splitStr, then the plural text for 2. A label already
                // present as text in the summary is skipped.
                summary += permissionLabels.get(0);
                for (int i = 1; i < permissionLabels.size(); i++) {
                    if (!summary.contains(permissionLabels.get(i))){
                        CharSequence nextPermissionsGroupLabel = permissionLabels.get(i);
                        // Set permissions app list divider character
                        summary = summary + splitStr + nextPermissionsGroupLabel;
                    }
                }
            }
        }
        Utils.Log.d("ShowByApplicationFragment", "updatePermissionInfo summary:" + summary + ", pkgName:" + pkgName
                + ", totalCount:" + requestedPermissionCount + ", grantCount:" + grantedRTPermissionCount);
        // Stores the result on the shared AppInfo, which getView shows as the row's status line.
        appInfo.setPermissionInfo(startApplicationDetailActivity, summary);
    }

    /**
     * Does nothing until both adapters exist, that is, after the first load. It sets the static
     * flag, rebuilds the menu so other items hide, and posts expandActionView, which triggers
     * mOnActionExpandListener to show the search adapter.
     */
    public void openSearchMode() {
        if (mSearchAdapter == null || mAdapter == null) {
            return;
        }
        mOpenSearchMode = true;
        setHasOptionsMenu(true);
        this.getActivity().invalidateOptionsMenu();
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mSearchMenu.expandActionView();
            }
        });
    }

    /**
     * Only clears the static flag; the menu changes at its next rebuild.
     */
    public static void resetSearchMode(){
        mOpenSearchMode = false;
    }
}
