/*
 * Holds one circular geofence and turns it into a Play services Geofence, building the transition
 * mask from the three notify flags. Its static g and i methods hand strings to the package's
 * cipher for the geofence manager.
 */
package com.dorbefen.locationmanager.geofence;

import com.google.android.gms.location.Geofence;

/**
 * A geofence of the geofence store: a circle around a point, with the transitions to report.
 * The geofence manager also calls its strings through it.
 */
public class TSGeofence {
    public final String identifier;
    public final double latitude;
    public final double longitude;
    public final float radius;
    public final boolean notifyOnEntry;
    public final boolean notifyOnExit;
    public final boolean notifyOnDwell;
    public final int loiteringDelay;

    public TSGeofence(String identifier, double latitude, double longitude, float radius,
                      boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.notifyOnEntry = notifyOnEntry;
        this.notifyOnExit = notifyOnExit;
        this.notifyOnDwell = notifyOnDwell;
        this.loiteringDelay = loiteringDelay;
    }

    /** The Play services geofence to monitor. */
    public Geofence build() {
        // Worked example: notifyOnEntry and notifyOnDwell set gives ENTER | DWELL; all three false
        // gives a mask of 0.
        int transitions = (notifyOnEntry ? Geofence.GEOFENCE_TRANSITION_ENTER : 0)
                | (notifyOnExit ? Geofence.GEOFENCE_TRANSITION_EXIT : 0)
                | (notifyOnDwell ? Geofence.GEOFENCE_TRANSITION_DWELL : 0);
        // The geofence never expires. The loitering delay only takes effect when DWELL is in the
        // mask.
        return new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(transitions)
                .setLoiteringDelay(loiteringDelay)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    /**
     * g and i both pass s unchanged to GeofenceStringCipher.decrypt. Because the cipher seeds from
     * a stack frame's names, the chain of calls that reaches it affects the result.
     */
    static final String g(String s) {
        return GeofenceStringCipher.decrypt(s);
    }

    static final String i(String s) {
        return GeofenceStringCipher.decrypt(s);
    }
}
