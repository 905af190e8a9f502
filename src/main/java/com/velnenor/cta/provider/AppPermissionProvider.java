/*
 * Content provider that forwards each call to a data processor chosen by the "processor_type"
 * query parameter of the uri, passing its own context. It registers four uri patterns under its
 * authority, but the methods here route only by that parameter. A query with exactly two selection
 * arguments is refused with null when either argument appears in
 * WallAppReceiver.mSystemSMSAppArray.
 */
package com.velnenor.cta.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.cta.receiver.WallAppReceiver;
import com.velnenor.cta.util.Utils;

import java.util.Arrays;
import java.util.List;

public class AppPermissionProvider extends ContentProvider {

    private static final String TAG = "AppPermissionProvider";

    /**
     * Public and static, with codes from AppPermissionProviderInfo. The "/#" patterns match the
     * same path followed by a numeric id.
     */
    public static final UriMatcher sUriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AppPermissionProviderInfo.AUTHORITY,
                AppPermissionProviderInfo.ALL_PERMISSION_APPEND_URI,
                AppPermissionProviderInfo.ALL_PERMISSION_INDEX);
        sUriMatcher.addURI(AppPermissionProviderInfo.AUTHORITY,
                AppPermissionProviderInfo.ALL_PERMISSION_APPEND_URI + "/#",
                AppPermissionProviderInfo.ALL_PERMISSION_ID_INDEX);
        sUriMatcher.addURI(AppPermissionProviderInfo.AUTHORITY,
                AppPermissionProviderInfo.NETWORK_PERMISSION_APPEND_URI,
                AppPermissionProviderInfo.NETWORK_PERMISSION_INDEX);
        sUriMatcher.addURI(AppPermissionProviderInfo.AUTHORITY,
                AppPermissionProviderInfo.NETWORK_PERMISSION_APPEND_URI + "/#",
                AppPermissionProviderInfo.NETWORK_PERMISSION_ID_INDEX);
    }

    @Override
    public boolean onCreate() {
        // No setup happens here. A processor is built on demand by getProcessor on each call.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        IPermissionDataProcessor dataProcessor = getProcessor(uri);
        if (dataProcessor == null) {
            Utils.Log.e(TAG, "Error no data processor");
            return null;
        }

        // Only calls with exactly two selection arguments are checked. Calls with any other count
        // pass straight to the processor.
        if ((selectionArgs != null) && (selectionArgs.length == 2)) {
            List system_sms_app = Arrays.asList(WallAppReceiver.mSystemSMSAppArray);
            String arg1 = selectionArgs[0];
            String arg2 = selectionArgs[1];
            boolean arg1state = system_sms_app.contains(arg1);
            boolean arg2state = system_sms_app.contains(arg2);

            // When either argument is listed, the caller gets null instead of a cursor.
            if (arg1state || arg2state) {
                Utils.Log.d(
                        TAG,
                        "query arg1:" + arg1 + ", state:" + arg1state + ", arg2:" + arg2
                                + ", state:" + arg2state);
                return null;
            }
        }
        return dataProcessor.query(getContext(), uri, projection, selection, selectionArgs,
                sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        IPermissionDataProcessor dataProcessor = getProcessor(uri);
        if (dataProcessor == null) {
            Utils.Log.e(TAG, "Error no data processor");
            return null;
        }
        return dataProcessor.getType(getContext(), uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        IPermissionDataProcessor dataProcessor = getProcessor(uri);
        if (dataProcessor == null) {
            Utils.Log.e(TAG, "Error no data processor");
            return null;
        }
        return dataProcessor.insert(getContext(), uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        IPermissionDataProcessor dataProcessor = getProcessor(uri);
        if (dataProcessor == null) {
            Utils.Log.e(TAG, "Error no data processor");
            return 0;
        }
        return dataProcessor.delete(getContext(), uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        IPermissionDataProcessor dataProcessor = getProcessor(uri);
        if (dataProcessor == null) {
            Utils.Log.e(TAG, "Error no data processor");
            return 0;
        }
        return dataProcessor.update(getContext(), uri, values, selection,
                selectionArgs);
    }

    /**
     * The type comes from the uri's query parameter and is null when the parameter is absent.
     * DataProcessorBuilder.build, as shown, still returns a cached or new processor in that case,
     * keyed by null.
     */
    IPermissionDataProcessor getProcessor(Uri uri) {
        String type = uri.getQueryParameter(AppPermissionProviderInfo.DATA_PROCESSOR_TYPE_PARAMETER);
        return DataProcessorBuilder.build(getContext(), type);
    }

}
