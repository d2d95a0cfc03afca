/*
 * Wraps an android.location.Location with a random uuid and a UTC timestamp string, both fixed at
 * construction, and turns the fix into JSON for a given configuration. renderJson either builds a
 * fixed uuid/timestamp/is_moving/odometer/coords object or fills the configuration's template from
 * the flat string map that templateValues builds. It then merges the configuration's extras into
 * the result; a JSON error is logged and yields an empty object.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ActivityUtils;
import com.dorbefen.locationmanager.util.TemplateRenderer;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * A location fix as the library records and posts it: an android.location.Location with a uuid and a timestamp.
 */
public class TSLocation {
    private final Location location;
    private final String uuid;
    private final String timestamp;

    public TSLocation(Location location) {
        this.location = location;
        // Each instance draws its own random uuid, so wrapping the same Location twice yields two
        // different uuids.
        this.uuid = UUID.randomUUID().toString();
        this.timestamp = formatDate(location.getTime());
    }

    /** A time as the library writes it: ISO 8601 in UTC. */
    public static String formatDate(long time) {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads; Locale.US keeps the digits ASCII whatever the device locale. For time 0 the
        // result is 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    public Location getLocation() { return location; }
    public String getUUID() { return uuid; }
    public String getTimestamp() { return timestamp; }

    /**
     * The location's JSON, or the configuration's location template filled with its values; the
     * configuration's extras are merged in.
     */
    public JSONObject renderJson(TSConfig config) {
        try {
            JSONObject json;
            if (config.hasLocationTemplate()) {
                // The template text is rendered with the string values and then parsed; text that
                // is not valid JSON throws JSONException and lands in the catch below.
                json = new JSONObject(new TemplateRenderer(config.getLocationTemplate()).render(templateValues(config)));
            } else {
                // JSONObject.put rejects NaN and infinite doubles with JSONException, so such a
                // coordinate makes this method return an empty object.
                JSONObject coords = new JSONObject()
                        .put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude())
                        .put("accuracy", location.getAccuracy())
                        .put("speed", location.getSpeed())
                        .put("heading", location.getBearing())
                        .put("altitude", location.getAltitude());
                json = new JSONObject()
                        .put("uuid", uuid)
                        .put("timestamp", timestamp)
                        .put("is_moving", config.getIsMoving())
                        .put("odometer", config.getOdometer())
                        .put("coords", coords);
            }
            return ActivityUtils.mergeJson(json, config.getExtras());
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            // This empty object is returned without the configuration's extras.
            return new JSONObject();
        }
    }

    /**
     * Every value is a string from String.valueOf, so a latitude of 51.5 becomes "51.5". The
     * coordinates are flat keys here, not nested under coords as in the default JSON.
     */
    private HashMap<String, String> templateValues(TSConfig config) {
        HashMap<String, String> values = new HashMap<>();
        values.put("uuid", uuid);
        values.put("timestamp", timestamp);
        values.put("latitude", String.valueOf(location.getLatitude()));
        values.put("longitude", String.valueOf(location.getLongitude()));
        values.put("accuracy", String.valueOf(location.getAccuracy()));
        values.put("speed", String.valueOf(location.getSpeed()));
        values.put("heading", String.valueOf(location.getBearing()));
        values.put("altitude", String.valueOf(location.getAltitude()));
        values.put("is_moving", String.valueOf(config.getIsMoving()));
        values.put("odometer", String.valueOf(config.getOdometer()));
        return values;
    }
}
