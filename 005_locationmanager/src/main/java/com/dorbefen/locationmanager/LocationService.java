/*
 * Runs as a queued background service that turns incoming alarm and location intents into EventBus
 * events, picking the path from the intent action. Location intents are unpacked, and each
 * location gets the current battery level, charging state and a random UUID in its extras before
 * one of three event types is posted. Heartbeat and stop-timeout intents become events only while
 * Settings reports tracking enabled. When Settings is not loaded yet, the service cancels the
 * alarm that delivered the intent and stops, so nothing is posted.
 */
package com.dorbefen.locationmanager;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.LocationEvent;
import com.dorbefen.locationmanager.location.SingleLocationResult;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class LocationService extends IntentService {
    private static final String TAG = TSLog.asString(Constants.decryptString(""));

    private static final float ACCURACY_THRESHOLD = 1000;
    public static final String LOCATION_ACTION = TSLog.asString(Constants.decryptString(""));
    public static final String HEARTBEAT_ACTION = TSLog.asString(Constants.decryptString(""));
    public static final String STOP_TIMEOUT_ACTION = TSLog.asString(Constants.decryptString(""));
    public static final String SINGLE_LOCATION_ACTION = TSLog.asString(Constants.decryptString(""));

    // Request codes of the PendingIntents, one per alarm source.
    public static final int ALARM_TYPE_LOCATION         = 1;
    public static final int ALARM_TYPE_HEARTBEAT        = 2;
    public static final int ALARM_TYPE_STOP_TIMEOUT     = 3;
    public static final int ALARM_TYPE_SINGLE_LOCATION  = 4;

    /**
     * IntentService uses this name for its worker thread, which handles queued intents one at a
     * time.
     */
    public LocationService() { super(TSLog.asString(Constants.decryptString(""))); }

    /**
     * Runs on the worker thread, not the main thread, so the blocking work below does not stall
     * the UI.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        TSLog.notice(TSLog.asString(Constants.decryptString("")) + action);

        if (!Settings.isLoaded()) {
            // Settings not yet loaded: cancel the alarm that woke us and bail out.
            TSLog.w(TSLog.asString(Constants.decryptString("")));
            // Stays 0 when no action matches. The location test is a substring match because that
            // action can carry an appended request-id suffix, which handleLocationResult parses.
            int extra = 0;
            if (action.toLowerCase().contains(TSLog.asString(Constants.decryptString("")))) {
                extra = ALARM_TYPE_LOCATION;
            } else if (action.equalsIgnoreCase(TSLog.asString(Constants.decryptString("")))) {
                extra = ALARM_TYPE_SINGLE_LOCATION;
            } else if (action.equalsIgnoreCase(TSLog.asString(Constants.decryptString("")))) {
                extra = ALARM_TYPE_STOP_TIMEOUT;
            } else if (action.equalsIgnoreCase(TSLog.asString(Constants.decryptString("")))) {
                extra = ALARM_TYPE_HEARTBEAT;
            }
            // The request code plus an intent equal to the delivered one rebuild a PendingIntent
            // that matches the alarm's, which is what lets cancel remove that alarm.
            PendingIntent pi = PendingIntent.getService(this.getApplicationContext(), extra, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(TSLog.asString(Constants.decryptString("")));
            alarmManager.cancel(pi);
            this.stopSelf();
            return;
        }
        if (!Settings.isValid()) {
            this.stopSelf();
        }
        // We received a location update:
        if (action.toLowerCase().contains(TSLog.asString(Constants.decryptString(""))) || action.equalsIgnoreCase(TSLog.asString(Constants.decryptString("")))) {
            // Both location actions share one handler. Which event it posts depends on the action
            // text and any request id inside it.
            handleLocationResult(intent);
        } else if (action.equalsIgnoreCase(TSLog.asString(Constants.decryptString("")))) {
            handleStopTimeout(intent);
        } else if (action.equalsIgnoreCase(TSLog.asString(Constants.decryptString("")))) {
            handleHeartbeat(intent);
        }
    }

    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        // A posted event found no subscriber: stop the service.
        TSLog.w(TSLog.asString(Constants.decryptString("")));
        stopSelf();
    }

    /**
     * Handles a LocationResult delivered by the intent.
     */
    private void handleLocationResult(Intent intent) {
        // An intent without a LocationResult is dropped without posting anything.
        if (!LocationResult.hasResult(intent)) { return; }

        Integer requestId = null;
        String action = intent.getAction();
        if (action != null) {
            // The text after the separator is read as the request id. For example, an action
            // ending in separator then "7" gives parts[1] = "7" and requestId 7. A non-numeric
            // suffix makes Integer.valueOf throw NumberFormatException.
            String[] parts = action.split(TSLog.asString(Constants.decryptString("")));
            if (parts.length > 1) {
                requestId = Integer.valueOf(parts[1]);
            }
        }

        TSLog.box(TSLog.asString(Constants.decryptString("")));
        LocationResult result = LocationResult.extractResult(intent);

        // Battery state is read once per intent, so every location in this result carries the same
        // level and charging values.
        Bundle batteryInfo = getBatteryInfo(this);
        Float batteryLevel = batteryInfo.getFloat(TSLog.asString(Constants.decryptString("")));
        Boolean isCharging = batteryInfo.getBoolean(TSLog.asString(Constants.decryptString("")));

        for (Location loc : result.getLocations()) {
            // getExtras may return null, so a fresh Bundle is made and attached afterwards with
            // setExtras.
            Bundle extras = loc.getExtras();
            if (extras == null) {
                extras = new Bundle();
            }

            if (requestId != null) {
                extras.putInt(TSLog.asString(Constants.decryptString("")), requestId);
            }
            extras.putFloat(TSLog.asString(Constants.decryptString("")), batteryLevel);
            extras.putBoolean(TSLog.asString(Constants.decryptString("")), isCharging);
            // Each location gets its own random UUID, even when several arrive in one result.
            extras.putString(TSLog.asString(Constants.decryptString("")), UUID.randomUUID().toString());

            TSLog.boxRow(loc.toString());

            loc.setExtras(extras);
        }

        // A parsed request id wins and posts SingleLocationResult. Otherwise a matching action
        // posts LocationEvent. Both carry only the last location, while the final branch posts the
        // whole LocationResult.
        if (requestId != null) {
            EventBus.getDefault().post(new SingleLocationResult(requestId, result.getLastLocation()));
        } else if (action.equalsIgnoreCase(TSLog.asString(Constants.decryptString("")))) {
            EventBus.getDefault().post(new LocationEvent(result.getLastLocation()));
        } else {
            EventBus.getDefault().post(result);
        }
    }

    /**
     * Passing a null receiver returns the current sticky broadcast for the filter without
     * registering anything. The result falls back to -1 and false when no such broadcast or level
     * extra exists.
     */
    public static Bundle getBatteryInfo(Context context) {
        Bundle result = new Bundle();
        IntentFilter ifilter = new IntentFilter(TSLog.asString(Constants.decryptString("")));
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        float batteryPct = -1;
        boolean isCharging = false;

        if ((batteryStatus != null) && batteryStatus.hasExtra(TSLog.asString(Constants.decryptString("")))) {
            int level = batteryStatus.getIntExtra(TSLog.asString(Constants.decryptString("")), -1);
            int scale = batteryStatus.getIntExtra(TSLog.asString(Constants.decryptString("")), -1);
            // Gives a fraction, not a percent. For example, level 45 with scale 100 gives 0.45.
            batteryPct = (float) level / scale;

            int status = batteryStatus.getIntExtra(TSLog.asString(Constants.decryptString("")), -1);

            // A full battery counts as charging, as well as one that is actively charging.
            isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status ==  BatteryManager.BATTERY_STATUS_FULL);
        }

        result.putFloat(TSLog.asString(Constants.decryptString("")), batteryPct);
        result.putBoolean(TSLog.asString(Constants.decryptString("")), isCharging);

        return result;
    }

    /**
     * Handles heartbeat events
     */
    private void handleHeartbeat(Intent intent) {
        // While tracking is disabled, the service stops instead of posting a heartbeat.
        if (!Settings.getEnabled()) { stopSelf(); return; }
        EventBus.getDefault().post(new HeartbeatEvent());
    }

    /**
     * Handles stop-timeout event
     */
    private void handleStopTimeout(Intent intent) {
        // While tracking is disabled, the service stops instead of posting the stop-timeout event.
        if (!Settings.getEnabled()) { stopSelf(); return; }
        EventBus.getDefault().post(new StopTimeoutEvent());
    }
}
