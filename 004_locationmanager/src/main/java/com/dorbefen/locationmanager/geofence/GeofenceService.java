/*
 * Handles geofencing intents delivered to an IntentService, one intent at a time on its worker
 * thread. It turns the intent into a GeofencingEvent, logs any error code and stops, or else logs
 * the transition and the request IDs of the triggering geofences. It then adds values to the
 * triggering location's extras, some read from a sticky broadcast, and posts the event on the
 * default EventBus for enter, exit and dwell transitions.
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

public class GeofenceService extends android.app.IntentService {
    @SuppressWarnings("unused")
    private static final String tag = TSGeofence.g(TSGeofence.i(""));
    public GeofenceService() {
        super(TSGeofence.g(TSGeofence.i("")));
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Called before the error check, so it runs for every intent, including ones that end
        // early; the returned instance is not kept here.
        BackgroundGeolocation.getInstance(this, intent);

        if (event.hasError()) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.g(TSGeofence.i("")) + event.getErrorCode()));
            return;
        }

        // The default label stays in place for any transition value other than the three handled
        // cases.
        String transitionName = TSGeofence.g(TSGeofence.i(""));
        int transition = event.getGeofenceTransition();

        switch(transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER: {
                transitionName = TSGeofence.g(TSGeofence.i(""));
                break;
            }
            case Geofence.GEOFENCE_TRANSITION_EXIT: {
                transitionName = TSGeofence.g(TSGeofence.i(""));
                break;
            }
            case Geofence.GEOFENCE_TRANSITION_DWELL: {
                transitionName = TSGeofence.g(TSGeofence.i(""));
                break;
            }
        }
        // The log text is built as a header, one row per triggering geofence and a closing part,
        // then written in a single info call.
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(TSGeofence.g(TSGeofence.i("")) + transitionName));
        List<Geofence> triggeredGeofences = event.getTriggeringGeofences();
        for(Geofence geofence : triggeredGeofences) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(TSGeofence.g(TSGeofence.i("")));
        TSLog.logger.info(sb.toString());

        Location location = event.getTriggeringLocation();
        Bundle locationExtras = location.getExtras();
        // A location that carries no extras returns null, so a fresh Bundle is used instead.
        if (locationExtras == null) {
            locationExtras = new Bundle();
        }

        locationExtras.putString(TSGeofence.g(TSGeofence.i("")), TSGeofence.g(TSGeofence.i("")));

        // Read values from a sticky broadcast into the location extras.
        Intent stickyIntent = registerReceiver(null, new IntentFilter(TSGeofence.g(TSGeofence.i(""))));
        // Passing a null receiver only fetches the last sticky broadcast for the filter without
        // registering anything; the result is null when none has been sent.
        if (stickyIntent != null) {
            int numerator = stickyIntent.getIntExtra(TSGeofence.g(TSGeofence.i("")), -1);
            int denominator = stickyIntent.getIntExtra(TSGeofence.g(TSGeofence.i("")), -1);
            // Missing extras default to -1, so with both absent the ratio is -1 / -1 = 1.0; float
            // division means a zero denominator gives infinity or NaN rather than an exception.
            float ratio = numerator / (float)denominator;
            locationExtras.putFloat(TSGeofence.g(TSGeofence.i("")), ratio);
            int status = stickyIntent.getIntExtra(TSGeofence.g(TSGeofence.i("")), -1);
            // True only for status 2 or 5; a missing status reads as -1 and gives false.
            boolean statusMatches = status == 2 ||
                    status == 5;
            locationExtras.putBoolean(TSGeofence.g(TSGeofence.i("")), statusMatches);
        }

        // Writes the Bundle back to the Location, which a Bundle created above needs before the
        // location carries it.
        location.setExtras(locationExtras);

        // Post the event to whomever is registered.
        // We only fire events for ENTER / DWELL / EXIT transitions.
        switch(transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_EXIT:
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                // Subscribers receive the whole GeofencingEvent; other transition values are
                // logged above but never posted.
                EventBus.getDefault().post(event);
                break;
        }
    }
}
