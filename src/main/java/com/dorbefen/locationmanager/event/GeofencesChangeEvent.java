/*
 * Carries one geofence change as two lists, the geofences that began to be monitored and the
 * identifiers that were dropped, and turns it into JSON for the change broadcast. The no-argument
 * constructor gives an event with both lists empty.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The geofences that began to be monitored ("on") and those no longer monitored ("off"). */
public class GeofencesChangeEvent {
    private final List<TSGeofence> on;
    private final List<String> off;

    public GeofencesChangeEvent() {
        this(new ArrayList<TSGeofence>(), new ArrayList<String>());
    }

    public GeofencesChangeEvent(List<TSGeofence> on, List<String> off) {
        this.on = on;
        this.off = off;
    }

    /**
     * Builds {"on": [identifiers], "off": [identifiers]}. For "on" only each geofence's identifier
     * is kept, so a new radius or new flags do not show in the JSON. A JSONException from put is
     * rethrown as IllegalStateException, so callers need no checked handling.
     */
    public JSONObject toJson() {
        JSONArray onIds = new JSONArray();
        for (TSGeofence geofence : on) {
            onIds.put(geofence.identifier);
        }
        JSONObject json = new JSONObject();
        try {
            json.put("on", onIds);
            json.put("off", new JSONArray(off));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
