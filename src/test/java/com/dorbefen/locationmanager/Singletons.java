package com.dorbefen.locationmanager;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application, while the library keeps one instance of its
 * singletons per process: tests start each of them anew.
 */
public final class Singletons {
    private static final String[] CLASSES = {
            "com.dorbefen.locationmanager.adapter.BackgroundGeolocation",
            "com.dorbefen.locationmanager.adapter.TSConfig",
            "com.dorbefen.locationmanager.data.database.LocationDatabase",
            "com.dorbefen.locationmanager.http.HttpService",
            "com.dorbefen.locationmanager.verification.PluginVerifier",
            "com.dorbefen.locationmanager.util.Sensors",
    };

    public static void reset() {
        for (String name : CLASSES) {
            try {
                Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
