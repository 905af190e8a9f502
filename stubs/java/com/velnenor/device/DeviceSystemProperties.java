// Stand-in for the device's build properties: a China device is built with its variant property
// set, so the app reads it from its very start, before any test code runs.
package com.velnenor.device;

import android.os.SystemProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemProperties;

@Implements(value = SystemProperties.class, isInAndroidSdk = false)
public class DeviceSystemProperties extends ShadowSystemProperties {

    @Implementation
    protected static String native_get(String key) {
        return native_get(key, "");
    }

    @Implementation
    protected static String native_get(String key, String def) {
        String value = ShadowSystemProperties.native_get(key, def);
        // A variant property set to exactly the default value also reads as China, not only an
        // unset one.
        return Device.VARIANT_PROPERTY.equals(key) && value.equals(def) ? Device.VARIANT_CHINA : value;
    }
}
