/*
 * Stand-in for Google Play services' LocationRequest (a device service that can't run here): the
 * parameters of a location request. Only the members this project uses.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority = 102;
    private long interval = 3600000L;
    private float smallestDisplacement;
    private int numUpdates = Integer.MAX_VALUE;
    private long expirationDuration = Long.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }
    public LocationRequest setInterval(long millis) { this.interval = millis; return this; }
    // android.location.LocationManager has no fastest interval nor batching: fixes come as the provider gives them
    public LocationRequest setFastestInterval(long millis) { return this; }
    public LocationRequest setSmallestDisplacement(float meters) { this.smallestDisplacement = meters; return this; }
    public LocationRequest setMaxWaitTime(long millis) { return this; }
    public LocationRequest setNumUpdates(int numUpdates) { this.numUpdates = numUpdates; return this; }
    public LocationRequest setExpirationDuration(long millis) { this.expirationDuration = millis; return this; }

    int getPriority() { return priority; }
    public long getInterval() { return interval; }
    public float getSmallestDisplacement() { return smallestDisplacement; }
    int getNumUpdates() { return numUpdates; }
    long getExpirationDuration() { return expirationDuration; }
}
