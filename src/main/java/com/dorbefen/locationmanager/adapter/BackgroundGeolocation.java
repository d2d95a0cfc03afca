package com.dorbefen.locationmanager.adapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.database.SqliteLocationDAO;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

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

    /** After the device booted: starts the tracking service again. */
    public void startOnBoot() {
        startTrackingService();
    }

    /** After the device booted: starts the scheduler again. */
    public void startSchedule() {
        TSScheduleManager.getInstance(context).start();
    }

    /** A scheduled period begins: starts the tracking service. */
    public void startOnSchedule() {
        startTrackingService();
    }

    /** A scheduled period ends: stops the tracking service. */
    public void stopOnSchedule() {
        context.stopService(new Intent(context, BackgroundGeolocationService.class));
    }

    private void startTrackingService() {
        Intent intent = new Intent(context, BackgroundGeolocationService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && TSConfig.getInstance(context).getForegroundService()) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onActivityDestroyed(Activity destroyed) {
        if (destroyed == activity) {
            activity = null;
            EventBus.getDefault().post(new ActivityDestroyed());
        }
    }

    /** Posted on EventBus to move the tracking service into the moving or the stationary state. */
    public static class ChangePaceTask {
        private final Boolean isMoving;
        private final TSCallback callback;

        public ChangePaceTask(Boolean isMoving, TSCallback callback) {
            this.isMoving = isMoving;
            this.callback = callback;
        }

        public Boolean getIsMoving() {
            return isMoving;
        }

        public TSCallback getCallback() {
            return callback;
        }
    }

    /** Posted on EventBus when the application's main activity is destroyed. */
    public static class ActivityDestroyed {
    }

    @Override public void onActivityCreated(Activity a, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityResumed(Activity a) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle outState) {}
}
