package com.dorbefen.locationmanager.adapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.data.database.SqliteLocationDAO;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's facade: one instance for the application, reached by the services, receivers and
 * helpers through {@link #getInstance(Context, Intent)}.
 */
public class BackgroundGeolocation implements Application.ActivityLifecycleCallbacks {
    private static BackgroundGeolocation instance;
    private static Handler uiHandler;
    private static ExecutorService threadPool;

    private final Context context;
    private Activity activity;

    /**
     * @param context the application's main Activity when the app calls, else a service's or receiver's context
     * @param intent  the intent that started the calling component
     */
    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        if (context instanceof Activity) {
            instance.activity = (Activity) context;
        }
        return instance;
    }

    public static synchronized Handler getUiHandler() {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    /** The store of recorded locations. */
    public static SqliteLocationDAO getLocationDAO(Context context) {
        return new SqliteLocationDAO(context.getApplicationContext());
    }

    public static synchronized ExecutorService getThreadPool() {
        if (threadPool == null) {
            threadPool = Executors.newCachedThreadPool();
        }
        return threadPool;
    }

    /** The intent action under which the library broadcasts the named event to the app. */
    public static String getBroadcastAction(String event) {
        return BackgroundGeolocation.class.getPackage().getName() + ".event." + event.toUpperCase(Locale.ROOT);
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
        ((Application) context).registerActivityLifecycleCallbacks(this);
    }

    public boolean isMainActivityActive() {
        return activity != null;
    }

    @Override
    public void onActivityDestroyed(Activity destroyed) {
        if (destroyed == activity) {
            activity = null;
        }
    }

    @Override public void onActivityCreated(Activity a, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityResumed(Activity a) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle outState) {}
}
