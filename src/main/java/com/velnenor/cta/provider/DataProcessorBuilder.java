/*
 * Caches one data processor per type string in a static map. Synchronized, so concurrent callers
 * get the same instance. Every type, including null or an unknown value, gets a
 * SQLiteDataProcessor, created with the first caller's context.
 */
package com.velnenor.cta.provider;

import android.content.Context;

import java.util.HashMap;

public class DataProcessorBuilder {

    private static HashMap<String, IPermissionDataProcessor> sProcessorMap = new HashMap<String, IPermissionDataProcessor>();

    public static synchronized IPermissionDataProcessor build(Context context, String type) {
        IPermissionDataProcessor dataProcessor;

        dataProcessor = sProcessorMap.get(type);
        if (dataProcessor == null) {
            dataProcessor = new SQLiteDataProcessor();
            dataProcessor.create(context);
            sProcessorMap.put(type, dataProcessor);
        }
        return dataProcessor;
    }
}
