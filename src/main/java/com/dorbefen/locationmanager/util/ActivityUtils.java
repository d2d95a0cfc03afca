/*
 * Converts between activity-name strings and DetectedActivity integer constants in both
 * directions, and offers a merge of two JSON objects. Name lookups are exact and case-sensitive.
 * Anything unrecognised falls back to a default value rather than failing.
 */
package com.dorbefen.locationmanager.util;

import android.support.annotation.NonNull;

import com.google.android.gms.location.DetectedActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A set of tools for translating between ActivityRecognition DetectedActivity types and activity names.
 */
public class ActivityUtils {
    public static final String ACTIVITY_IN_VEHICLE  = Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
    public static final String ACTIVITY_ON_BICYCLE  = Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
    public static final String ACTIVITY_ON_FOOT     = Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
    public static final String ACTIVITY_RUNNING     = Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
    public static final String ACTIVITY_WALKING     = Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
    public static final String ACTIVITY_STILL       = Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
    public static final String ACTIVITY_UNKNOWN     = Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
    public static final String ACTIVITY_TILTING     = Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));


    /**
     * Builds a new object by copying every key of a and then every key of b, so on a duplicate key
     * b's value wins and neither input is changed. For example, a {x:1, y:2} with b {y:3} gives
     * {x:1, y:3}.
     */
    public static @NonNull JSONObject mergeJson(@NonNull JSONObject a, @NonNull JSONObject b) throws JSONException {
        JSONObject mergedJSON = new JSONObject();
        JSONObject[] sources = { a, b };
        for (JSONObject source: sources) {
            Iterator<String> iterator = source.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // A JSONException from put is not caught here and reaches the caller.
                mergedJSON.put(key, source.get(key));
            }
        }
        return mergedJSON;
    }

    /**
     * @param activityName - the name of an activity
     * @return the matching DetectedActivity type.
     */
    public static @NonNull Integer toActivityType(@NonNull String activityName) {
        // Names are checked in this order with case-sensitive equals, and the first match returns.
        // A null name throws NullPointerException on this first comparison.
        if (activityName.equals(Sensors$Sensors.print(Sensors$StringCipher.decrypt(""))))       return DetectedActivity.IN_VEHICLE;
        if (activityName.equals(Sensors$Sensors.print(Sensors$StringCipher.decrypt(""))))       return DetectedActivity.ON_BICYCLE;
        if (activityName.equals(Sensors$Sensors.print(Sensors$StringCipher.decrypt(""))))       return DetectedActivity.ON_FOOT;
        if (activityName.equals(Sensors$Sensors.print(Sensors$StringCipher.decrypt(""))))       return DetectedActivity.RUNNING;
        if (activityName.equals(Sensors$Sensors.print(Sensors$StringCipher.decrypt(""))))       return DetectedActivity.WALKING;
        if (activityName.equals(Sensors$Sensors.print(Sensors$StringCipher.decrypt(""))))       return DetectedActivity.STILL;
        if (activityName.equals(Sensors$Sensors.print(Sensors$StringCipher.decrypt(""))))       return DetectedActivity.UNKNOWN;
        if (activityName.equals(Sensors$Sensors.print(Sensors$StringCipher.decrypt(""))))       return DetectedActivity.TILTING;

        // Any name outside the eight checks, including a differently cased one, maps to UNKNOWN,
        // so the result is never null.
        return DetectedActivity.UNKNOWN;
    }

    /**
     * Reverse of toActivityType: a switch over the eight DetectedActivity constants, each case
     * returning its name string.
     */
    public static String activityName(int activityType) {
        switch(activityType) {
            case DetectedActivity.IN_VEHICLE:
                return Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
            case DetectedActivity.ON_BICYCLE:
                return Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
            case DetectedActivity.ON_FOOT:
                return Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
            case DetectedActivity.RUNNING:
                return Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
            case DetectedActivity.WALKING:
                return Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
            case DetectedActivity.STILL:
                return Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
            case DetectedActivity.TILTING:
                return Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
            case DetectedActivity.UNKNOWN:
                return Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
            // Any integer not among those eight constants, such as a negative value, lands here
            // instead of throwing.
            default:
                return Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
        }
    }
}
