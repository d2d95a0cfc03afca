/*
 * Handles intents fired by location requests and alarms, then turns them into EventBus events.
 * onHandleIntent first checks that Settings are loaded. If they are not, it cancels the
 * PendingIntent or alarm that fired, so it stops repeating, and then stops the service. Otherwise
 * it routes the action to one of three handlers. The location handler tags each fix with an
 * optional request id and posts one of three result types. The heartbeat and stop-timeout handlers
 * post their events only while tracking is enabled.
 */
package com.dorbefen.locationmanager;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationResult;
import com.dorbefen.locationmanager.location.WatchPositionResult;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class LocationService extends IntentService {
    private static final String TAG = Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));
    private static final float MINIMUM_ACCURACY = 1000;

    public static final String EVENT_LOCATION               = Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));
    public static final String EVENT_STOP_TIMEOUT          = Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));
    public static final String EVENT_HEARTBEAT             = Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));
    public static final String EVENT_WATCH_POSITION        = Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));

    /**
     * These request codes must match the codes used when the PendingIntents were created.
     * Cancellation below rebuilds a PendingIntent with the same code and intent in order to find
     * the existing one.
     */
    public static final int LOCATION_REQUEST_CODE       = 1;
    public static final int HEARTBEAT_REQUEST_CODE      = 2;
    public static final int STOP_TIMEOUT_REQUEST_CODE   = 3;
    public static final int WATCH_POSITION_REQUEST_CODE = 4;

    public LocationService() {
        super(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
    }

    /**
     * Returns the age of a fix in milliseconds. On API 17 and later it uses monotonic elapsed
     * time: for example, now at 5,000,000,000 ns and the fix at 3,500,000,000 ns gives
     * 1,500,000,000 / 1,000,000 = 1500 ms. Older APIs subtract wall-clock times, so a change to
     * the device clock shifts the result.
     */
    public static long locationAge(Location location) {
        long age;
        if (Build.VERSION.SDK_INT >= 17) {
            long nowNanos = SystemClock.elapsedRealtimeNanos();
            age = (nowNanos - location.getElapsedRealtimeNanos())/1000000;
        } else {
            age = System.currentTimeMillis() - location.getTime();
        }
        return age;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();

        if (!Settings.isLoaded()) {
            TSLog.logger.warn(TSLog.warn(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")) + action + Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));

            int requestCode = 0;
            // Actions containing this marker carry a request id as the second part after
            // splitting. With no second part the id defaults to 1, and a non-numeric part makes
            // Integer.valueOf throw NumberFormatException. For example, a second part of 7 cancels
            // the broadcast PendingIntent that has request code 7.
            if (action.toLowerCase().contains(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")))) {
                String[] ary = action.split(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
                int reqId = (ary.length > 1) ? Integer.valueOf(ary[1]) : 1;
                PendingIntent pItem = PendingIntent.getBroadcast(getApplicationContext(), reqId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                pItem.cancel();
            } else {
                // Each of the three other actions maps to its fixed request code. Any other action
                // leaves the code at 0, so no alarm is cancelled.
                if (action.equalsIgnoreCase(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")))) {
                    requestCode = WATCH_POSITION_REQUEST_CODE;
                } else if (action.equalsIgnoreCase(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")))) {
                    requestCode = STOP_TIMEOUT_REQUEST_CODE;
                } else if (action.equalsIgnoreCase(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")))) {
                    requestCode = HEARTBEAT_REQUEST_CODE;
                }
                if (requestCode > 0) {
                    // Using getService with the same request code and intent matches the
                    // PendingIntent the alarm was set with, so AlarmManager.cancel removes that
                    // alarm.
                    PendingIntent pItem = PendingIntent.getService(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
                    alarmManager.cancel(pItem);
                }
            }

            BackgroundGeolocation.getInstance(getApplicationContext(), intent);

            // When tracking is still meant to run after the app is terminated, the warning and a
            // settings dump are logged before the service stops.
            if (Settings.getEnabled() && !Settings.getStopOnTerminate()) {
                TSLog.logger.warn(TSLog.warn(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));
                Settings.print();
            }

            stopSelf();
            // This return keeps the unloaded-settings path from reaching the dispatch below.
            return;
        }

        if (!Settings.isValid(getApplicationContext())) {
            stopSelf();
        }
        BackgroundGeolocation.getInstance(this, intent);

        // Location handling runs when the action contains the marker or equals a second action.
        // Stop-timeout and heartbeat actions are matched exactly, and any other action does
        // nothing.
        if (action.toLowerCase().contains(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))) || action.equalsIgnoreCase(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")))) {
            onLocation(intent);
        } else if (action.equalsIgnoreCase(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")))) {
            onStopTimeout(intent);
        } else if (action.equalsIgnoreCase(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")))) {
            onHeartbeat(intent);
        }
    }

    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));
        stopSelf();
    }

    private void onLocation(Intent intent) {
        // Availability is only logged and does not affect what is posted.
        if (LocationAvailability.hasLocationAvailability(intent)) {
            LocationAvailability availability = LocationAvailability.extractLocationAvailability(intent);
            TSLog.logger.info(TSLog.info(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")) + availability.isLocationAvailable()));
        }
        if (LocationResult.hasResult(intent)) {
            StringBuffer sb = new StringBuffer();
            sb.append(TSLog.header(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))+intent.getAction()));

            Integer reqId = null;
            String action = intent.getAction();
            if (action != null) {
                String[] ary = action.split(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
                // reqId is null when there is no action or no second part after splitting, and
                // that null picks the routing in the final block.
                reqId = (ary.length > 1) ? Integer.valueOf(ary[1]) : null;
            }

            LocationResult result = LocationResult.extractResult(intent);
            // Each fix gets a Bundle, created if missing, holding the request id when there is
            // one. The Bundle is set back on the location, so subscribers can see the id. The age
            // is computed only for the log row.
            for (Location location : (List<Location>) result.getLocations()) {
                long age = locationAge(location);

                Bundle extras = location.getExtras();
                if (extras == null) {
                    extras = new Bundle();
                }

                if (reqId != null) {
                    extras.putInt(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")), reqId);
                }
                sb.append(TSLog.boxRow(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")) + location.toString() + Constants.decryptStringPrimary(Constants.decryptStringSecondary("")) + age + Constants.decryptStringPrimary(Constants.decryptStringSecondary("")) + location.getTime()));
                location.setExtras(extras);
            }
            TSLog.logger.debug(sb.toString());

            // With a request id, only the last location is posted as a SingleLocationResult.
            // Otherwise, an action equal to the watch action posts a WatchPositionResult, and
            // anything else posts the full LocationResult. equalsIgnoreCase returns false for a
            // null action.
            if (reqId != null) {
                EventBus.getDefault().post(new SingleLocationResult(reqId, result.getLastLocation()));
            } else {
                if (Constants.decryptStringPrimary(Constants.decryptStringSecondary("")).equalsIgnoreCase(action)) {
                    EventBus.getDefault().post(new WatchPositionResult(result.getLastLocation()));
                } else {
                    EventBus.getDefault().post(result);
                }
            }
        }
    }

    /**
     * When tracking is disabled, the service stops and posts no HeartbeatEvent.
     */
    private void onHeartbeat(Intent intent) {
        if (!Settings.getEnabled()) {
            stopSelf();
            return;
        }
        TSLog.logger.debug(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
        EventBus.getDefault().post(new HeartbeatEvent());
    }

    /**
     * This follows the same rule as onHeartbeat: with tracking disabled, no StopTimeoutEvent is
     * posted.
     */
    private void onStopTimeout(Intent intent) {
        if (!Settings.getEnabled()) {
            stopSelf();
            return;
        }
        TSLog.logger.debug("");

        EventBus.getDefault().post(new StopTimeoutEvent());
    }
}
