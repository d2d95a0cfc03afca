/*
 * Runs as an IntentService, handling each incoming location-related intent on a worker thread and
 * turning it into an EventBus post. onHandleIntent loads the config, checks the settings, obtains
 * the adapter with the intent, and then routes by action. Location results are logged with their
 * age and posted as the LocationResult itself. Heartbeat and stop-timeout actions post their event
 * objects only while the config is enabled; otherwise the service stops itself. A handler for
 * NoSubscriberEvent logs a warning and stops the service.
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

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class LocationService extends IntentService {

    private static final String TAG = StringDecryptor.decrypt(StringScrambler.unscramble(""));

    private static final float MINIMUM_ACCURACY = 1000.0f;

    // Age of the location in milliseconds
    public static long locationAge(Location location) {
        // On API 17 and later, age uses the monotonic elapsed-realtime clock, so changes to the
        // wall clock do not skew it. Older devices subtract the fix's wall-clock time instead,
        // which can give a negative age if the clock is set back.
        long age = 0;
        if (Build.VERSION.SDK_INT >= 17) {
            long nanoAge = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
            // Integer division converts nanoseconds to milliseconds and drops the fraction, e.g.
            // 2,500,400,000 ns becomes 2500 ms.
            age = nanoAge / 1000000;
        } else {
            long msAge = System.currentTimeMillis() - location.getTime();
            age = msAge;
        }
        return age;
    }

    // Event names
    public static final String EVENT_LOCATION           = StringDecryptor.decrypt(StringScrambler.unscramble(""));
    public static final String EVENT_STOP_TIMEOUT       = StringDecryptor.decrypt(StringScrambler.unscramble(""));
    public static final String EVENT_HEARTBEAT          = StringDecryptor.decrypt(StringScrambler.unscramble(""));
    public static final String EVENT_WATCH_POSITION     = StringDecryptor.decrypt(StringScrambler.unscramble(""));

    // Request codes
    public static final int LOCATION_REQUEST_CODE       = 1;
    public static final int HEARTBEAT_REQUEST_CODE      = 2;
    public static final int STOP_TIMEOUT_REQUEST_CODE   = 3;
    public static final int WATCH_POSITION_REQUEST_CODE = 4;

    /**
     * IntentService requires a name from its subclass constructor and uses it to name its worker
     * thread.
     */
    public LocationService() {
        super(StringDecryptor.decrypt(StringScrambler.unscramble("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        TSConfig.getInstance(getApplicationContext());
        if (!Settings.isValid(getApplicationContext())) {
            this.stopSelf();
        }
        // The adapter is obtained with the current intent before any of the handlers below run.
        BackgroundGeolocation.getInstance(this, intent);

        // Handle each EVENT type:
        if (action.toLowerCase().contains(StringDecryptor.decrypt(StringScrambler.unscramble("")))) {
            this.onLocation(intent);
        } else if (action.equalsIgnoreCase(StringDecryptor.decrypt(StringScrambler.unscramble("")))) {
            this.onStopTimeout(intent);
        } else if (action.equalsIgnoreCase(StringDecryptor.decrypt(StringScrambler.unscramble("")))) {
            this.onHeartbeat(intent);
        }
    }

    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(StringDecryptor.decrypt(StringScrambler.unscramble(""))));
        // An event with no receiver ends the service.
        this.stopSelf();
    }

    private void onLocation(Intent intent) {
        // Availability is logged separately from the result, since an intent may carry either,
        // both or neither.
        if (LocationAvailability.hasLocationAvailability(intent)) {
            LocationAvailability locationAvailability = LocationAvailability.extractLocationAvailability(intent);
            TSLog.logger.info(TSLog.info(StringDecryptor.decrypt(StringScrambler.unscramble("")) + locationAvailability.isLocationAvailable()));
        }
        if (LocationResult.hasResult(intent)) {
            StringBuffer sb = new StringBuffer();
            sb.append(TSLog.header(StringDecryptor.decrypt(StringScrambler.unscramble("")) + intent.getAction()));
            LocationResult result = LocationResult.extractResult(intent);
            for (Location loc : result.getLocations()) {
                // Every location that is logged and posted ends up with a non-null extras Bundle.
                if (loc.getExtras() == null) { loc.setExtras(new Bundle()); }
                long age = locationAge(loc);
                sb.append(TSLog.boxRow(StringDecryptor.decrypt(StringScrambler.unscramble("")) + loc.toString() + StringDecryptor.decrypt(StringScrambler.unscramble("")) + age + StringDecryptor.decrypt(StringScrambler.unscramble("")) + loc.getTime()));
            }
            // All the rows are built first and written as one debug entry before the result is
            // posted.
            TSLog.logger.debug(sb.toString());

            // Post the LocationResult on the EventBus
            EventBus.getDefault().post(result);
        }
    }

    private void onHeartbeat(Intent intent) {
        // While the config is disabled, no heartbeat is posted and the service stops itself.
        if (!TSConfig.getInstance(getApplicationContext()).getEnabled()) {
            this.stopSelf();
            return;
        }
        TSLog.logger.debug(StringDecryptor.decrypt(StringScrambler.unscramble("")));
        EventBus.getDefault().post(new HeartbeatEvent());

    }

    private void onStopTimeout(Intent intent) {
        // The stop-timeout event follows the same rule: it is posted only while the config is
        // enabled.
        if (!TSConfig.getInstance(getApplicationContext()).getEnabled()) {
            this.stopSelf();
            return;
        }
        TSLog.logger.debug("");
        EventBus.getDefault().post(new StopTimeoutEvent());
    }
}
