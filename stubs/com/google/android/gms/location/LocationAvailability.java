/*
 * Stand-in for Google Play services' LocationAvailability (a device service that can't run here): whether
 * fixes are to be had, carried in an intent's extras. Only the members this project uses.
 */
package com.google.android.gms.location;

import android.content.Intent;

public final class LocationAvailability {
    static final String EXTRA = LocationAvailability.class.getName();

    private final boolean available;

    private LocationAvailability(boolean available) {
        this.available = available;
    }

    public static boolean hasLocationAvailability(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA);
    }

    public static LocationAvailability extractLocationAvailability(Intent intent) {
        return hasLocationAvailability(intent) ? new LocationAvailability(intent.getBooleanExtra(EXTRA, false)) : null;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
