/*
 * A JSONObject that also keeps the TSLocationManager that created it, in the outer field.
 */
package com.dorbefen.locationmanager.location;

import org.json.JSONObject;

/**
 * Every JSON section that TSLocationManager builds for a location is one of these, so each one
 * holds a reference back to its manager.
 */
public class LocationJsonObject extends JSONObject {
    final TSLocationManager outer;
    public LocationJsonObject(TSLocationManager outer) {
        super();
        this.outer = outer;
    }
}
