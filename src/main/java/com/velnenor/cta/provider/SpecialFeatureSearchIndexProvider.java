/*
 * Supplies the system settings search with entries for the special-apps screen. queryRawData
 * builds an in-memory cursor of five rows, one per feature plus one for the screen itself. Each
 * row points back to SpecialAppsActivity in this app through an ACTION_MAIN intent. XML resources
 * and non-indexable keys are reported as empty. Every query ignores its projection and no state is
 * kept between calls, so each call rebuilds its rows from the current resources.
 */
package com.velnenor.cta.provider;

import static android.provider.SearchIndexablesContract.INDEXABLES_RAW_COLUMNS;
import static android.provider.SearchIndexablesContract.INDEXABLES_XML_RES_COLUMNS;
import static android.provider.SearchIndexablesContract.NON_INDEXABLES_KEYS_COLUMNS;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.SearchIndexablesContract;
import android.provider.SearchIndexablesProvider;

import com.velnenor.cta.R;
import com.velnenor.cta.SpecialAppsActivity;

public class SpecialFeatureSearchIndexProvider extends SearchIndexablesProvider {


    @Override
    public Cursor queryXmlResources(String[] projection) {
        // An empty cursor with the standard column set tells the indexer there are no XML
        // preference screens to scan.
        return new MatrixCursor(INDEXABLES_XML_RES_COLUMNS);
    }

    @Override
    public Cursor queryRawData(String[] projection) {
        // Rows must follow the INDEXABLES_RAW_COLUMNS order. That is why each row array is sized
        // to that array and filled through the COLUMN_INDEX_RAW_* constants; columns left unset
        // stay null.
        MatrixCursor cursor = new MatrixCursor(INDEXABLES_RAW_COLUMNS);
        Object[] row;
        Resources resources = getContext().getResources();
        // Read once and reused as the screen title of every row, and as the title and keywords of
        // the last row.
        String specialApps = resources.getString(R.string.special_apps);
        // Security Center
         row = new Object[INDEXABLES_RAW_COLUMNS.length];
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_TITLE] = resources.getString(R.string.special_apps_subjuct_security_center);
        // Keywords repeat the title string, so the entry is matched by the same words as its
        // title.
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_KEYWORDS] = resources.getString(R.string.special_apps_subjuct_security_center);
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_SCREEN_TITLE] = specialApps;
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_ICON_RESID] = R.drawable.ic_baseline_stars_24;
        // Every row opens the same activity through an explicit package and class, so tapping any
        // of these results lands on the special-apps screen.
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_ACTION] = Intent.ACTION_MAIN;
        // The package comes from this app's own ApplicationInfo, so the target follows whatever
        // package name the app is installed under.
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_TARGET_PACKAGE] = getContext().getApplicationInfo().packageName;
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_TARGET_CLASS] = SpecialAppsActivity.class.getName();
        // Each row's key is read from its own string resource and is what distinguishes the rows,
        // since their intent fields are identical.
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_KEY] = resources.getString(R.string.special_share_search_key_activity_security);
        cursor.addRow(row);

        // Aicy Voice
         row = new Object[INDEXABLES_RAW_COLUMNS.length];
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_TITLE] = resources.getString(R.string.special_apps_subject_aicy_voice);
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_KEYWORDS] = resources.getString(R.string.special_apps_subject_aicy_voice);
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_SCREEN_TITLE] = specialApps;
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_ICON_RESID] = R.drawable.ic_baseline_stars_24;
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_ACTION] = Intent.ACTION_MAIN;
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_TARGET_PACKAGE] = getContext().getApplicationInfo().packageName;
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_TARGET_CLASS] = SpecialAppsActivity.class.getName();
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_KEY] = resources.getString(R.string.special_share_search_key_activity_aicy_voices);
        cursor.addRow(row);

        // Game Enhancer
         row = new Object[INDEXABLES_RAW_COLUMNS.length];
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_TITLE] = resources.getString(R.string.special_apps_subject_game_enhancer);
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_KEYWORDS] = resources.getString(R.string.special_apps_subject_game_enhancer);
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_SCREEN_TITLE] = specialApps;
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_ICON_RESID] = R.drawable.ic_baseline_stars_24;
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_ACTION] = Intent.ACTION_MAIN;
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_TARGET_PACKAGE] = getContext().getApplicationInfo().packageName;
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_TARGET_CLASS] = SpecialAppsActivity.class.getName();
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_KEY] = resources.getString(R.string.special_share_search_key_activity_game_enhancer);
        cursor.addRow(row);

        // Aicy Glance
         row = new Object[INDEXABLES_RAW_COLUMNS.length];
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_TITLE] = resources.getString(R.string.special_apps_subject_aicy_glance);
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_KEYWORDS] = resources.getString(R.string.special_apps_subject_aicy_glance);
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_SCREEN_TITLE] = specialApps;
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_ICON_RESID] = R.drawable.ic_baseline_stars_24;
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_ACTION] = Intent.ACTION_MAIN;
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_TARGET_PACKAGE] = getContext().getApplicationInfo().packageName;
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_TARGET_CLASS] = SpecialAppsActivity.class.getName();
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_KEY] = resources.getString(R.string.special_share_search_key_activity_aicy_glance);
        cursor.addRow(row);

        //All Special Features
        row = new Object[INDEXABLES_RAW_COLUMNS.length];
        // For the screen-level row, title, keywords and screen title are all the same string.
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_TITLE] = specialApps;
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_KEYWORDS] = specialApps;
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_SCREEN_TITLE] = specialApps;
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_ICON_RESID] = R.drawable.ic_baseline_stars_24;
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_ACTION] = Intent.ACTION_MAIN;
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_TARGET_PACKAGE] = getContext().getApplicationInfo().packageName;
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_TARGET_CLASS] =  SpecialAppsActivity.class.getName();
        row[SearchIndexablesContract.COLUMN_INDEX_RAW_KEY] = resources.getString(R.string.special_share_search_key_activity_special_features);
        cursor.addRow(row);

        // Five rows in total, returned in the order they were added.
        return cursor;
    }

    @Override
    public Cursor queryNonIndexableKeys(String[] projection) {
        // No keys are excluded from search results.
        return new MatrixCursor(NON_INDEXABLES_KEYS_COLUMNS);
    }

    @Override
    public boolean onCreate() {
        // Nothing is set up here; returning true reports a successful start, and resources are
        // instead read through getContext() on each query.
        return true;
    }
}
