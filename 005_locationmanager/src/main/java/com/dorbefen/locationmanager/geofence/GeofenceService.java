/*
 * Receives the geofence intents sent through the PendingIntent that GeofenceManager registers and
 * reposts each enter, exit or dwell event on the default EventBus. Before posting, it adds a
 * decoded key and value, the battery level and the charging state to the triggering location's
 * extras. IntentService runs onHandleIntent on a worker thread, one intent at a time.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.GeofencingEvent;

import org.greenrobot.eventbus.EventBus;

public class GeofenceService extends IntentService {

    private static final String TAG = Geofence.decode(Geofence.encoded(""));

    public GeofenceService() {
        super(Geofence.decode(Geofence.encoded("")));
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        Log.i(Geofence.decode(Geofence.encoded("")), Geofence.decode(Geofence.encoded("")) + geofencingEvent);
        // Error events are logged and dropped; nothing is posted.
        if (geofencingEvent.hasError()) {
            Log.e(Geofence.decode(Geofence.encoded("")), Geofence.decode(Geofence.encoded("")) + geofencingEvent.getErrorCode());
            return;
        }
        Location loc = geofencingEvent.getTriggeringLocation();
        Bundle extras = loc.getExtras();
        // A location may have no extras bundle, so a new one is created to hold the added values.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Geofence.decode(Geofence.encoded("")), Geofence.decode(Geofence.encoded("")));
        IntentFilter ifilter = new IntentFilter(Geofence.decode(Geofence.encoded("")));
        // With a null receiver this registers nothing and only returns the last sticky intent
        // matching the filter, or null.
        Intent batteryStatus = registerReceiver(null, ifilter);
        if (batteryStatus != null) {
            int level = batteryStatus.getIntExtra(Geofence.decode(Geofence.encoded("")), -1);
            int scale = batteryStatus.getIntExtra(Geofence.decode(Geofence.encoded("")), -1);

            // Level divided by scale gives a fraction. Example: level 45 and scale 100 store 0.45.
            float batteryPct = level / (float) scale;
            extras.putFloat(Geofence.decode(Geofence.encoded("")), batteryPct);

            int status = batteryStatus.getIntExtra(Geofence.decode(Geofence.encoded("")), -1);
            // A full battery counts as charging along with an actively charging one.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            extras.putBoolean(Geofence.decode(Geofence.encoded("")), isCharging);
        }

        loc.setExtras(extras);

        // Only dwell, enter and exit transitions are posted; any other value is dropped silently.
        switch (geofencingEvent.getGeofenceTransition()) {
            case com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_DWELL:
            case com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER:
            case com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT:
                EventBus.getDefault().post(geofencingEvent);
                break;
        }
    }
}
