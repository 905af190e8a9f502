/*
 * Checks that every raw row from the search-indexables provider opens an exported
 * SpecialAppsActivity, and that the titles come in a fixed order. The provider is found through
 * the package manager by the SearchIndexablesContract interface action and created by Robolectric
 * with that ProviderInfo. It is then queried through the content resolver at its raw path. Each
 * row's action, target package and target class are rebuilt into an intent and resolved, to check
 * where a search result would lead.
 */
package com.velnenor.cta.provider;

import static android.provider.SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_ACTION;
import static android.provider.SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_TARGET_CLASS;
import static android.provider.SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_TARGET_PACKAGE;
import static android.provider.SearchIndexablesContract.COLUMN_INDEX_RAW_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchIndexablesContract;

import com.velnenor.cta.FreshProcess;
import com.velnenor.cta.SpecialAppsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpecialFeatureSearchIndexProviderTest {
    @Rule
    public final FreshProcess mProcess = new FreshProcess();

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void rawDataOpensSpecialAppsActivity() throws Exception {
        PackageManager pm = mContext.getPackageManager();
        // Settings finds the provider by its interface action, as it does on the device.
        ProviderInfo info = pm.queryIntentContentProviders(
                new Intent(SearchIndexablesContract.PROVIDER_INTERFACE), 0).get(0).providerInfo;
        // The base class refuses a provider that is not exported, granting and guarded.
        Robolectric.buildContentProvider(SpecialFeatureSearchIndexProvider.class).create(info);
        List<String> titles = new ArrayList<>();
        try (Cursor c = mContext.getContentResolver().query(Uri.parse("content://"
                + info.authority + "/" + SearchIndexablesContract.INDEXABLES_RAW_PATH),
                null, null, null, null)) {
            while (c.moveToNext()) {
                titles.add(c.getString(COLUMN_INDEX_RAW_TITLE));
                // The intent names its class explicitly, so resolution checks that this exact
                // class is declared; a null result would throw on activityInfo.
                Intent intent = new Intent(c.getString(COLUMN_INDEX_RAW_INTENT_ACTION))
                        .setClassName(c.getString(COLUMN_INDEX_RAW_INTENT_TARGET_PACKAGE),
                                c.getString(COLUMN_INDEX_RAW_INTENT_TARGET_CLASS));
                ActivityInfo target = pm.resolveActivity(intent, 0).activityInfo;
                assertEquals(SpecialAppsActivity.class.getName(), target.name);
                assertTrue(target.exported);
            }
        }
        // List equality compares positions, so the order in which the provider emits its rows is
        // part of what is checked.
        assertEquals(Arrays.asList("Security center", "Aicy voice", "Game enhancer", "Aicy glance",
                "Special apps"), titles);
    }
}
