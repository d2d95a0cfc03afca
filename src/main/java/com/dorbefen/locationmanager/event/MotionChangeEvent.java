/*
 * An immutable value that holds whether the device is now moving, the location where that change
 * happened and its JSON form. The constructor sets all three and the getters read them back.
 */
package com.dorbefen.locationmanager.event;

import android.location.Location;

import com.dorbefen.locationmanager.location.LocationJsonObject;

/** Posted on EventBus with the location of a motion change. */
public class MotionChangeEvent {
    private final boolean isMoving;
    private final Location location;
    private final LocationJsonObject json;

    /**
     * Stores the three values as given; nothing here checks that json was built from location.
     */
    public MotionChangeEvent(boolean isMoving, Location location, LocationJsonObject json) {
        this.isMoving = isMoving;
        this.location = location;
        this.json = json;
    }

    public boolean isMoving() {
        return isMoving;
    }

    public Location getLocation() {
        return location;
    }

    public LocationJsonObject getJson() {
        return json;
    }
}
