/*
 * An IntentService that receives location, stop-timeout and heartbeat intents and turns them into
 * events on the default EventBus. For each intent, onHandleIntent loads the shared TSConfig and
 * checks Settings, then obtains BackgroundGeolocation with the intent before routing by action
 * string. Location intents have their availability and each fix logged, and the whole
 * LocationResult is posted. Stop-timeout and heartbeat intents post their event objects only while
 * config reports tracking enabled, and otherwise stop the service.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class LocationService extends IntentService {
    private static final String TAG = BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.prepare(""));

    private static final float MINIMUM_ACCURACY = 1000f;

    public static final String EVENT_LOCATION       = BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.prepare(""));
    public static final String EVENT_STOP_TIMEOUT   = BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.prepare(""));
    public static final String EVENT_HEARTBEAT      = BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.prepare(""));
    public static final String EVENT_WATCH_POSITION = BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.prepare(""));

    /**
     * Four distinct integer codes, one for each kind of event named by the EVENT_ constants above.
     */
    public static final int LOCATION_REQUEST_CODE       = 1;
    public static final int HEARTBEAT_REQUEST_CODE      = 2;
    public static final int STOP_TIMEOUT_REQUEST_CODE   = 3;
    public static final int WATCH_POSITION_REQUEST_CODE = 4;

    public LocationService() {
        super(BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.prepare("")));
    }

    /**
     * Returns the fix's age in milliseconds. On API 17 and above it uses the monotonic
     * elapsed-realtime clock, so wall-clock changes do not skew it; for example, now at
     * 5,000,000,000 ns and a fix at 3,500,000,000 ns gives 1,500,000,000 / 1,000,000 = 1500 ms.
     * Older releases fall back to the difference between wall-clock times.
     */
    public static long locationAge(Location l) {
        if (Build.VERSION.SDK_INT >= 17) {
            return (SystemClock.elapsedRealtimeNanos() - l.getElapsedRealtimeNanos()) / 1000000;
        }
        return System.currentTimeMillis() - l.getTime();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // The config instance is obtained with the application context before anything else.
        // onStopTimeout and onHeartbeat fetch the same instance again to read the enabled flag.
        TSConfig.getInstance(getApplicationContext());
        if (!Settings.isValid(getApplicationContext())) {
            stopSelf();
        }
        BackgroundGeolocation.getInstance(this, intent);

        // Only the first branch matches by substring on the lower-cased action; the others need a
        // whole, case-insensitive match. Because the substring test runs first, any action
        // containing that text goes to onLocation. An action matching none of the three is
        // ignored.
        if (action.toLowerCase().contains(BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.prepare("")))) {
            onLocation(intent);
        } else if (action.equalsIgnoreCase(BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.prepare("")))) {
            onStopTimeout(intent);
        } else if (action.equalsIgnoreCase(BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.prepare("")))) {
            onHeartbeat(intent);
        }
    }

    /**
     * EventBus posts a NoSubscriberEvent when an event reaches no subscriber. Receiving one here
     * logs a warning and stops the service.
     */
    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.prepare(""))));
        stopSelf();
    }

    private void onLocation(Intent intent) {
        // Availability is only logged; no event is posted for it.
        if (LocationAvailability.hasLocationAvailability(intent)) {
            LocationAvailability locationAvailability = LocationAvailability.extractLocationAvailability(intent);
            TSLog.logger.info(TSLog.info(BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.prepare(""))+locationAvailability.isLocationAvailable()));
        }
        // Only intents carrying a LocationResult produce an event. All fixes in the batch share
        // one debug message: a header with the action, then one row per fix showing its age from
        // locationAge and its fix time.
        if (LocationResult.hasResult(intent)) {
            StringBuffer sb = new StringBuffer();
            sb.append(TSLog.header(BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.prepare(""))+intent.getAction()));
            LocationResult result = LocationResult.extractResult(intent);
            for (Location location : result.getLocations()) {
                long locationAge = locationAge(location);
                sb.append(TSLog.boxRow(BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.prepare("")) + location.toString() + BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.prepare("")) + locationAge + BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.prepare("")) + location.getTime()));
            }
            TSLog.logger.debug(sb.toString());
            // The whole LocationResult is posted as one event, not one event per Location, so
            // subscribers receive the batch together.
            EventBus.getDefault().post(result);
        }
    }

    /**
     * Posts a StopTimeoutEvent while tracking is enabled.
     */
    private void onStopTimeout(Intent intent) {
        // The enabled flag is read when the intent is handled, not when it was scheduled. If
        // tracking has since been disabled, the service stops and posts nothing.
        TSConfig config = TSConfig.getInstance(getApplicationContext());
        if (!config.getEnabled()) {
            stopSelf();
            return;
        }
        TSLog.logger.debug("");
        EventBus.getDefault().post(new StopTimeoutEvent());
    }

    /**
     * Posts a HeartbeatEvent while tracking is enabled.
     */
    private void onHeartbeat(Intent intent) {
        TSConfig config = TSConfig.getInstance(getApplicationContext());
        // The same enabled check as in onStopTimeout, so a heartbeat arriving after tracking is
        // disabled posts no event.
        if (!config.getEnabled()) {
            stopSelf();
            return;
        }
        TSLog.logger.debug(BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.prepare("")));
        EventBus.getDefault().post(new HeartbeatEvent());
    }
}
