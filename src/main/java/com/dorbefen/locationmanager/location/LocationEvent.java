package com.dorbefen.locationmanager.location;

import android.location.Location;

/** A location posted on EventBus; TSLocationManager also calls its strings through it. */
public class LocationEvent {
    private final Location location;

    public LocationEvent(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    static final String decode(String s) {
        return WatchPositionResult.destroy(s);
    }
}
