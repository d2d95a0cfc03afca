/*
 * Stand-in for Google Play services' LocationResult (a device service that can't run here): the fixes of a
 * location update, carried in an intent's extras. Only the members this project uses.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {
    static final String EXTRA = LocationResult.class.getName();

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(Collections.unmodifiableList(new ArrayList<>(locations)));
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA);
    }

    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        ArrayList<Location> locations = intent.getParcelableArrayListExtra(EXTRA);
        return create(locations);
    }

    /** What the device service does: put the result in the intent it sends. */
    public void putInto(Intent intent) {
        intent.putParcelableArrayListExtra(EXTRA, new ArrayList<>(locations));
    }

    public List<Location> getLocations() {
        return locations;
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
