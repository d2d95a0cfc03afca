/*
 * Handles geofence intents on the IntentService worker thread. It parses a GeofencingEvent, logs
 * the transition with each triggering geofence id, adds extras to the triggering location, and
 * posts the event on the default EventBus. BackgroundGeolocation.getInstance is called with this
 * context and the intent before any event checks.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceService extends IntentService {

    private static final String threadName = StringCipher.decode(StringDecoder.decrypt(""));

    /**
     * IntentService uses the name passed to super to name its worker thread.
     */
    public GeofenceService() {
        super(StringCipher.decode(StringDecoder.decrypt("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // This runs before the error check, so even a failed event reaches getInstance.
        BackgroundGeolocation.getInstance(this, intent);

        // A failed event is logged with its error code and returns before logging, tagging or
        // posting.
        if (event.hasError()) {
            TSLog.logger.warn(TSLog.warn(StringCipher.decode(StringDecoder.decrypt("")) + event.getErrorCode()));
            return;
        }
        // This initial value stays for any transition other than enter, exit or dwell.
        String name = StringCipher.decode(StringDecoder.decrypt(""));
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                name = StringCipher.decode(StringDecoder.decrypt(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                name = StringCipher.decode(StringDecoder.decrypt(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                name = StringCipher.decode(StringDecoder.decrypt(""));
                break;
        }

        // All pieces go into one buffer: a header, one row per triggering request id, then a
        // closing string, so they are logged as a single info entry.
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(StringCipher.decode(StringDecoder.decrypt("")) + name));
        List<Geofence> fences = event.getTriggeringGeofences();
        for (Geofence fence : fences) {
            sb.append(TSLog.boxRow(fence.getRequestId()));
        }
        sb.append(StringCipher.decode(StringDecoder.decrypt("")));
        TSLog.logger.info(sb.toString());

        // Tag the triggering location's extras before it is posted
        Location location = event.getTriggeringLocation();
        Bundle extras = location.getExtras();
        // getExtras can return null, so a new Bundle is used and then set back on the location
        // below.
        if (extras == null) { extras = new Bundle(); }
        extras.putString(StringCipher.decode(StringDecoder.decrypt("")), StringCipher.decode(StringDecoder.decrypt("")));

        // Read values from the current sticky broadcast, if any
        Intent stickyIntent = registerReceiver(null, new IntentFilter(StringCipher.decode(StringDecoder.decrypt(""))));
        if (stickyIntent != null) {
            int numerator = stickyIntent.getIntExtra(StringCipher.decode(StringDecoder.decrypt("")), -1);
            int denominator = stickyIntent.getIntExtra(StringCipher.decode(StringDecoder.decrypt("")), -1);
            // This is float division, so it never throws: 50 and 100 give 0.5, two missing extras
            // give -1/-1 = 1.0, and a zero denominator gives Infinity or NaN.
            float ratio = (float) numerator / (float) denominator;
            extras.putFloat(StringCipher.decode(StringDecoder.decrypt("")), ratio);
            int value = stickyIntent.getIntExtra(StringCipher.decode(StringDecoder.decrypt("")), -1);
            // A missing extra reads as -1, so the flag is false.
            boolean matches = value == 2 || value == 5;
            extras.putBoolean(StringCipher.decode(StringDecoder.decrypt("")), matches);
        }
        location.setExtras(extras);

        // Only the three known transitions are posted; any other value is logged above but not
        // posted.
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_EXIT:
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                EventBus.getDefault().post(event);
                break;
            default:
                break;
        }
    }
}
