/*
 * Handles intents delivered to an IntentService on its worker thread. Each intent first makes sure
 * the TSConfig and BackgroundGeolocation instances exist, then is routed by its action string.
 * Fused-location intents log availability and every fix with its age, then post the whole
 * LocationResult to the default EventBus. Heartbeat and stop-timeout intents post a fresh event
 * when tracking is enabled and stop the service otherwise.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class LocationService extends IntentService {
    private static final String TAG = Constants$Constants.p(ActivityRecognitionService$Constants.onReceive(""));

    public static final String EVENT_LOCATION           = Constants$Constants.p(ActivityRecognitionService$Constants.onReceive(""));
    public static final String EVENT_STOP_TIMEOUT       = Constants$Constants.p(ActivityRecognitionService$Constants.onReceive(""));
    public static final String EVENT_HEARTBEAT          = Constants$Constants.p(ActivityRecognitionService$Constants.onReceive(""));
    public static final String EVENT_WATCH_POSITION     = Constants$Constants.p(ActivityRecognitionService$Constants.onReceive(""));

    public static final int LOCATION_REQUEST_CODE       = 1;
    public static final int HEARTBEAT_REQUEST_CODE      = 2;
    public static final int STOP_TIMEOUT_REQUEST_CODE   = 3;
    public static final int WATCH_POSITION_REQUEST_CODE = 4;

    static private final float MINIMUM_ACCURACY = 1000f;

    public LocationService() {
        super(Constants$Constants.p(ActivityRecognitionService$Constants.onReceive("")));
    }

    /**
     * Returns how many milliseconds ago the fix was taken. On API 17 and later it subtracts
     * elapsed-realtime nanoseconds, so wall-clock changes do not affect it; for example,
     * 5,000,000,000 ns converts to 5000 ms. Older devices fall back to the system clock minus the
     * fix time.
     */
    public static long locationAge(Location location) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return TimeUnit.MILLISECONDS.convert((SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()), TimeUnit.NANOSECONDS);
        } else {
            return System.currentTimeMillis() - location.getTime();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // Called only to create or load the shared config before the settings check and before the
        // handlers read its enabled flag.
        TSConfig.getInstance(getApplicationContext());
        if (!Settings.isValid(getApplicationContext())) {
            stopSelf();
        }
        // The intent is handed to BackgroundGeolocation before dispatch so that instance exists
        // when the posted events arrive.
        BackgroundGeolocation.getInstance(this, intent);

        // The first branch matches any action that contains this text, ignoring case, so it is
        // checked ahead of the exact-match branches. Actions that match none of the three are
        // ignored. The action must be non-null, because toLowerCase is called on it.
        if (action.toLowerCase().contains(Constants$Constants.p(ActivityRecognitionService$Constants.onReceive("")))) {
            onLocation(intent);
        } else if (action.equalsIgnoreCase(Constants$Constants.p(ActivityRecognitionService$Constants.onReceive("")))) {
            onStopTimeout(intent);
        } else if (action.equalsIgnoreCase(Constants$Constants.p(ActivityRecognitionService$Constants.onReceive("")))) {
            onHeartbeat(intent);
        }
    }

    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(Constants$Constants.p(ActivityRecognitionService$Constants.onReceive(""))));
        stopSelf();
    }

    private void onLocation(Intent intent) {
        // An intent may carry an availability report, a location result, or both, so each is
        // checked separately.
        if (LocationAvailability.hasLocationAvailability(intent)) {
            LocationAvailability availability = LocationAvailability.extractLocationAvailability(intent);
            TSLog.logger.info(TSLog.info(Constants$Constants.p(ActivityRecognitionService$Constants.onReceive("")) + availability.isLocationAvailable()));
        }

        if (LocationResult.hasResult(intent)) {
            StringBuffer sb = new StringBuffer();
            sb.append(TSLog.header(Constants$Constants.p(ActivityRecognitionService$Constants.onReceive("")) + intent.getAction()));

            // The whole result is posted once after the loop, not once per location.
            LocationResult result = LocationResult.extractResult(intent);
            for(Location location : result.getLocations()) {
                // Every location gets a non-null extras Bundle before it is posted, so consumers
                // can read or add extras without a null check.
                if (location.getExtras() == null) {
                    location.setExtras(new Bundle());
                }
                long age = locationAge(location);
                sb.append(TSLog.boxRow(Constants$Constants.p(ActivityRecognitionService$Constants.onReceive("")) + location.toString() + Constants$Constants.p(ActivityRecognitionService$Constants.onReceive("")) + age + Constants$Constants.p(ActivityRecognitionService$Constants.onReceive("")) + location.getTime()));
            }
            TSLog.logger.debug(sb.toString());
            EventBus.getDefault().post(result);
        }
    }

    private void onHeartbeat(Intent intent) {
        // The enabled flag is re-read for each intent. When tracking is off, no event is posted
        // and the service stops.
        if (!TSConfig.getInstance(getApplicationContext()).getEnabled()) {
            stopSelf();
            return;
        }
        TSLog.logger.debug(Constants$Constants.p(ActivityRecognitionService$Constants.onReceive("")));

        HeartbeatEvent event = new HeartbeatEvent();
        EventBus.getDefault().post(event);
    }

    private void onStopTimeout(Intent intent) {
        // Same guard as the heartbeat handler. A disabled tracker stops the service instead of
        // posting a StopTimeoutEvent.
        if (!TSConfig.getInstance(getApplicationContext()).getEnabled()) {
            stopSelf();
            return;
        }
        TSLog.logger.debug("");

        StopTimeoutEvent event = new StopTimeoutEvent();
        EventBus.getDefault().post(event);
    }

}
