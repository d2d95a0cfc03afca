/*
 * Handles geofence transition intents from Google Play services on the IntentService worker
 * thread. It parses the GeofencingEvent, makes sure the BackgroundGeolocation singleton exists,
 * and logs the transition label together with each triggering geofence id. It then adds battery
 * level and charging state to the triggering Location's extras. Enter, exit and dwell events are
 * posted on the default EventBus. An event that reports an error is logged and dropped before any
 * of these steps.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

public class GeofenceService extends IntentService {
    private static final String TAG = GeofenceStringCipher.decrypt(ManagerStrings.decode(""));

    public GeofenceService() {
        super(GeofenceStringCipher.decrypt(ManagerStrings.decode("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // Make sure the BackgroundGeolocation singleton exists.
        BackgroundGeolocation.getInstance(this, intent);

        // An errored event carries no usable transition or location, so only its error code is
        // logged and nothing is posted.
        if (geofencingEvent.hasError()) {
            TSLog.logger.warn(TSLog.warn(GeofenceStringCipher.decrypt(ManagerStrings.decode("")) + geofencingEvent.getErrorCode()));
            return;
        }

        String action = GeofenceStringCipher.decrypt(ManagerStrings.decode(""));
        // The label chosen here is used only in the log header; any other transition value keeps
        // the default label.
        switch (geofencingEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = GeofenceStringCipher.decrypt(ManagerStrings.decode(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = GeofenceStringCipher.decrypt(ManagerStrings.decode(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = GeofenceStringCipher.decrypt(ManagerStrings.decode(""));
                break;
            default:
                break;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(GeofenceStringCipher.decrypt(ManagerStrings.decode("")) + action));
        // One event can be fired by several geofences at once, so each request id gets its own log
        // row.
        for (Geofence fence : geofencingEvent.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(fence.getRequestId()));
        }
        sb.append(GeofenceStringCipher.decrypt(ManagerStrings.decode("")));
        TSLog.logger.info(sb.toString());

        Location location = geofencingEvent.getTriggeringLocation();
        Bundle extras = location.getExtras();
        // A Location with no extras can return null here, so a fresh bundle is made rather than
        // writing into null.
        if (extras == null) { extras = new Bundle(); }

        extras.putString(GeofenceStringCipher.decrypt(ManagerStrings.decode("")), GeofenceStringCipher.decrypt(ManagerStrings.decode("")));
        // Add battery information
        Intent batteryIntent = registerReceiver(null, new IntentFilter(GeofenceStringCipher.decrypt(ManagerStrings.decode(""))));
        // Registering a null receiver returns the current sticky broadcast that matches the
        // filter, or null, without leaving a receiver registered. When it is null, no battery
        // values are added.
        if (batteryIntent != null) {
            // Battery level
            float batteryLevel = (float) batteryIntent.getIntExtra(GeofenceStringCipher.decrypt(ManagerStrings.decode("")), -1) / batteryIntent.getIntExtra(GeofenceStringCipher.decrypt(ManagerStrings.decode("")), -1);
            // The cast applies to the first operand, so the division is done in float: a level of
            // 45 over a scale of 100 gives 0.45.
            extras.putFloat(GeofenceStringCipher.decrypt(ManagerStrings.decode("")), batteryLevel);
            // Determine charging status
            int status = batteryIntent.getIntExtra(GeofenceStringCipher.decrypt(ManagerStrings.decode("")), -1);
            // A full battery also counts as charging, so a device at 100% on power reports true.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(GeofenceStringCipher.decrypt(ManagerStrings.decode("")), isCharging);
        }
        // The bundle is stored back on the location, which is needed when a new bundle was created
        // above.
        location.setExtras(extras);
        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Only the three known transitions reach subscribers; any other value is logged but never
        // posted.
        switch(geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_EXIT:
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                EventBus.getDefault().post(geofencingEvent);
                break;
        }
    }
}
