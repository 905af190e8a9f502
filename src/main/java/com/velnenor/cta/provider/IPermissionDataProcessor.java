/*
 * Storage operations the provider forwards to. They mirror ContentProvider's query, getType,
 * insert, delete and update, but take the caller's context on each call. DataProcessorBuilder
 * calls create once before it caches an instance.
 */
package com.velnenor.cta.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public interface IPermissionDataProcessor {

    public Cursor query(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder);

    public String getType(Context context, Uri uri);

    public Uri insert(Context context, Uri uri, ContentValues values);

    public int delete(Context context, Uri uri, String selection, String[] selectionArgs);

    public int update(Context context, Uri uri,
            ContentValues values, String selection, String[] selectionArgs);

    public boolean create(Context context);
}
