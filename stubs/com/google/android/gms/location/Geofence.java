/*
 * Stand-in for Google Play services' Geofence (a device service that can't run here): a circular region
 * whose transitions the geofencing client reports. Only the members this project uses.
 */
package com.google.android.gms.location;

public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int transitionTypes;
    private final int loiteringDelay;
    private final long expirationDuration;

    Geofence(String requestId, double latitude, double longitude, float radius, int transitionTypes,
             int loiteringDelay, long expirationDuration) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
        this.loiteringDelay = loiteringDelay;
        this.expirationDuration = expirationDuration;
    }

    public String getRequestId() {
        return requestId;
    }

    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;
        private int loiteringDelay = -1;
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) { this.requestId = requestId; return this; }
        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }
        public Builder setTransitionTypes(int transitionTypes) { this.transitionTypes = transitionTypes; return this; }
        public Builder setLoiteringDelay(int millis) { this.loiteringDelay = millis; return this; }
        public Builder setExpirationDuration(long millis) { this.expirationDuration = millis; return this; }

        /**
         * This build() checks nothing, and the expiration duration defaults to NEVER_EXPIRE. Play
         * services' builder throws when the request id, the region, the transition types or the
         * expiration duration is unset, or when dwell is requested without a non-negative
         * loitering delay.
         */
        public Geofence build() {
            return new Geofence(requestId, latitude, longitude, radius, transitionTypes, loiteringDelay, expirationDuration);
        }
    }
}
