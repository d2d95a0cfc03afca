/*
 * Stand-in for Google Play services' GeofencingEvent (a device service that can't run here): a geofence
 * transition (or an error), carried in an intent's extras. Only the members this project uses.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private static final String EXTRA_ERROR = GeofencingEvent.class.getName() + ".errorCode";
    private static final String EXTRA_TRANSITION = GeofencingEvent.class.getName() + ".transition";
    private static final String EXTRA_IDS = GeofencingEvent.class.getName() + ".geofenceIds";
    private static final String EXTRA_LOCATION = GeofencingEvent.class.getName() + ".triggeringLocation";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    /** A transition of the geofences at the location; an error code of -1 means no error. */
    public GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Geofence> geofences = null;
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_IDS);
        if (ids != null) {
            geofences = new ArrayList<>();
            for (String id : ids) {
                geofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR, -1), intent.getIntExtra(EXTRA_TRANSITION, -1),
                geofences, intent.getParcelableExtra(EXTRA_LOCATION));
    }

    /** What the device service does: put the event in the intent it sends. */
    public void putInto(Intent intent) {
        ArrayList<String> ids = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {
            ids.add(geofence.getRequestId());
        }
        intent.putExtra(EXTRA_ERROR, errorCode).putExtra(EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(EXTRA_IDS, ids).putExtra(EXTRA_LOCATION, triggeringLocation);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
