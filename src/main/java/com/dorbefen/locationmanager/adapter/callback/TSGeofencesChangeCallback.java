package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.event.GeofencesChangeEvent;

/** Receives the changes of the set of monitored geofences. */
public interface TSGeofencesChangeCallback {
    void onGeofencesChange(GeofencesChangeEvent event);
}
