package com.velnenor.cta;

import com.velnenor.cta.provider.DataProcessorBuilder;
import com.velnenor.cta.provider.PermissionDataCache;
import com.velnenor.cta.receiver.WallAppReceiver;
import com.velnenor.cta.util.Utils;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts each test as a new process of the app starts: Robolectric gives every test a new
 * application, but the app's per-process singletons would otherwise live on from the test before.
 */
public class FreshProcess extends ExternalResource {

    @Override
    protected void before() throws Exception {
        Object helper = field(Class.forName("com.velnenor.cta.provider.SQLiteHelper"), "sInstance")
                .get(null);
        if (helper != null) {
            ((android.database.sqlite.SQLiteOpenHelper) helper).close();
            field(helper.getClass(), "sInstance").set(null, null);
        }
        ((Map<?, ?>) field(DataProcessorBuilder.class, "sProcessorMap").get(null)).clear();
        field(PermissionDataCache.class, "sInstance").set(null, null);
        ((AtomicBoolean) field(PermissionDataCache.class, "sServicesState").get(null)).set(true);
        field(WallAppReceiver.class, "INIT_FLAG").set(null, false);
        Utils.DEFAULT_SYSTEM_SMS_PACKAGE_ARRAY.clear();
    }

    public static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
