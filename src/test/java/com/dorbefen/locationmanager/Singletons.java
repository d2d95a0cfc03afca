/*
 * Clears the library's static singletons by reflection between tests. For each listed class it
 * reads the static field named instance and unregisters that object from the default EventBus if
 * it is subscribed. It then nulls the field, so the next getInstance builds a new object against
 * the current application. Unregistering first keeps a stale instance from receiving events posted
 * by later tests.
 */
package com.dorbefen.locationmanager;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application, while the library keeps one instance of its
 * singletons per process: tests start each of them anew, off EventBus.
 */
public final class Singletons {
    /**
     * Loaded by name with Class.forName. Each class must declare a static field named instance on
     * itself, or reset fails.
     */
    private static final String[] CLASSES = {
            "com.dorbefen.locationmanager.adapter.BackgroundGeolocation",
            "com.dorbefen.locationmanager.adapter.TSConfig",
            "com.dorbefen.locationmanager.data.database.LocationDatabase",
            "com.dorbefen.locationmanager.data.sqlite.GeofenceDAO",
            "com.dorbefen.locationmanager.geofence.TSGeofenceManager",
            "com.dorbefen.locationmanager.http.HttpService",
            "com.dorbefen.locationmanager.location.TSLocationManager",
            "com.dorbefen.locationmanager.scheduler.TSScheduleManager",
            "com.dorbefen.locationmanager.verification.PluginVerifier",
            "com.dorbefen.locationmanager.util.Sensors",
    };

    public static void reset() {
        for (String name : CLASSES) {
            try {
                Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                // get(null) reads the static field; it is null when the singleton was never
                // created, and then only the field is cleared.
                Object instance = field.get(null);
                if (instance != null && EventBus.getDefault().isRegistered(instance)) {
                    EventBus.getDefault().unregister(instance);
                }
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                // A missing class or field becomes an AssertionError, so the calling test fails in
                // setUp instead of running on old state.
                throw new AssertionError(e);
            }
        }
    }
}
