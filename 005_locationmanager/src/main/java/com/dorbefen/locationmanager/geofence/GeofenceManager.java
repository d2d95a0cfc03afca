/*
 * Keeps an in-memory map of Geofence objects keyed by identifier, stores it as a JSON array
 * through Settings, and registers the whole set with the Play services geofencing API. Geofences
 * enter the map through single calls, through a JSON array in addGeofencesFromJson, or from stored
 * settings when the constructor runs restoreGeofences. The methods that add or remove entries
 * persist the map and then call registerGeofences, which removes the previous registration and
 * submits every current geofence under one PendingIntent aimed at GeofenceService. Registration
 * needs a connected client; without one only the map and settings change. getInstance hands out
 * one shared manager until release clears it.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceManager {
    private static String TAG                           = Geofence.decode(Geofence.encoded(""));

    /**
     * Field names that addGeofencesFromJson puts into missingFields when an entry lacks the
     * matching data; the values come from Geofence.decode.
     */
    private static String identifier                    = Geofence.decode(Geofence.encoded(""));
    private static String latitude                      = Geofence.decode(Geofence.encoded(""));
    private static String longitude                     = Geofence.decode(Geofence.encoded(""));
    private static String radius                        = Geofence.decode(Geofence.encoded(""));
    private static String transitionTypes               = Geofence.decode(Geofence.encoded(""));

    /**
     * Shared manager returned by getInstance; release sets it back to null so the next getInstance
     * call builds a new one.
     */
    private static GeofenceManager instance = null;

    private GoogleApiClient client;
    private Context context;
    /**
     * Keyed by identifier, so adding a geofence whose identifier is already present replaces the
     * earlier entry.
     */
    private Map geofences = new HashMap();
    private String label;

    /**
     * Set only while a registration is in place; unregisterGeofences uses it to remove that
     * registration and then resets it to null.
     */
    PendingIntent pendingIntent;
    /**
     * Cleared at the start of each JSON import and read afterwards by getMissingFieldsMessage.
     */
    private ArrayList missingFields = new ArrayList();

    /**
     * Only the first call creates the manager, so a later call with a different client still gets
     * the first client. The application context is stored instead of the caller's context.
     */
    public static GeofenceManager getInstance(Context context, GoogleApiClient client) {
        if (instance == null) {
            instance = new GeofenceManager(context.getApplicationContext(), client);
        }
        return instance;
    }

    /**
     * Loads stored geofences into the map right away but does not register them; registerGeofences
     * must be called once the client is connected.
     */
    public GeofenceManager(Context context, GoogleApiClient client) {
        this.context = context;
        this.client = client;

        restoreGeofences();
    }

    /**
     * The Play services registration is removed only if the client is still connected; the manager
     * then drops its client and its singleton slot.
     */
    public void release() {
        unregisterGeofences();
        client = null;
        instance = null;
    }

    /**
     * Changes only the in-memory map: nothing is persisted or registered. The JSON import and
     * restore paths catch IllegalArgumentException from the Geofence constructor.
     */
    public Geofence addGeofence(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiterDelay) {
        Geofence geofence = new Geofence(this, identifier, radius, latitude, longitude, notifyOnEntry, notifyOnExit, notifyOnDwell, loiterDelay);
        geofences.put(identifier, geofence);
        TSLog.i(Geofence.decode(Geofence.encoded("")) + identifier);
        return geofence;
    }
    /**
     * The map is persisted before registration, so the geofence survives in settings even when the
     * client is not connected.
     */
    public Geofence addGeofenceAndRegister(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiterDelay)  {
        Geofence geofence = addGeofence(identifier, radius, latitude, longitude, notifyOnEntry, notifyOnExit, notifyOnDwell, loiterDelay);
        saveGeofences();
        registerGeofences();
        return geofence;
    }

    /**
     * Stops at the first entry with missing data and returns false before anything is saved or
     * registered. Example: an entry with only an identifier, a radius and no transition flags
     * leaves missingFields holding latitude, longitude and transitionTypes.
     */
    public boolean addGeofencesFromJson(JSONArray data) {
        missingFields.clear();

        try {
            for(int i=0;i<data.length();i++) {
                JSONObject config = data.getJSONObject(i);
                try {
                    // Missing flags default to false and a missing loitering delay defaults to 0.
                    boolean notifyOnEntry = (config.has(Geofence.decode(Geofence.encoded(""))))         ? config.getBoolean(Geofence.decode(Geofence.encoded(""))) : false;
                    boolean notifyOnExit = (config.has(Geofence.decode(Geofence.encoded("")))) ? config.getBoolean(Geofence.decode(Geofence.encoded(""))) : false;
                    boolean notifyOnDwell = (config.has(Geofence.decode(Geofence.encoded("")))) ? config.getBoolean(Geofence.decode(Geofence.encoded(""))) : false;
                    int loiteringDelay = (config.has(Geofence.decode(Geofence.encoded("")))) ? config.getInt(Geofence.decode(Geofence.encoded("")))            : 0;

                    if (!config.has(Geofence.decode(Geofence.encoded("")))) missingFields.add(identifier);
                    if (!config.has(Geofence.decode(Geofence.encoded("")))) missingFields.add(latitude);
                    if (!config.has(Geofence.decode(Geofence.encoded("")))) missingFields.add(longitude);
                    if (!config.has(Geofence.decode(Geofence.encoded("")))) missingFields.add(radius);
                    // An entry must enable at least one transition; all three flags false counts
                    // as a missing field.
                    if (!notifyOnEntry && ! notifyOnExit && ! notifyOnDwell) missingFields.add(transitionTypes);
                    if (!missingFields.isEmpty()) return false;

                    addGeofence(
                            config.getString(Geofence.decode(Geofence.encoded(""))),
                            (float)config.getDouble(Geofence.decode(Geofence.encoded(""))),
                            config.getDouble(Geofence.decode(Geofence.encoded(""))),
                            config.getDouble(Geofence.decode(Geofence.encoded(""))),
                            notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);
                } catch (IllegalArgumentException e) {
                    // Values that Geofence rejects end the whole import with false.
                    TSLog.e(Geofence.decode(Geofence.encoded("")));
                    e.printStackTrace();
                    return false;
                }
            }
            // Persist geofences.
            saveGeofences();

            // Refresh.
            registerGeofences();
            // An empty array reaches this point too: it saves the unchanged map, re-registers it
            // and returns true.
            return true;
        } catch (JSONException e) {
            // Raised when an element is not an object or a required value has the wrong type.
            TSLog.e(Geofence.decode(Geofence.encoded("")));
            e.printStackTrace();
        }
        return false;
    }

    public boolean removeGeofence(String identifier) {
        if (geofences.containsKey(identifier) == false) {
            TSLog.w(Geofence.decode(Geofence.encoded("")) + identifier + Geofence.decode(Geofence.encoded("")));
            return false;
        }
        TSLog.i(Geofence.decode(Geofence.encoded("")) + identifier);
        geofences.remove(identifier);
        saveGeofences();
        // Re-registering submits the remaining set; if the map is now empty, registerGeofences
        // only unregisters and returns.
        if (client.isConnected()) {
            registerGeofences();
        }
        return true;
    }

    /**
     * Removes the Play services registration, then replaces the map and stores the empty array.
     */
    public void clearGeofences() {
        unregisterGeofences();
        this.geofences = new HashMap();

        saveGeofences();

        TSLog.i(Geofence.decode(Geofence.encoded("")));
    }
    /**
     * The array follows HashMap iteration order, not the order in which geofences were added.
     */
    private void saveGeofences() {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Geofence> entry : (Set<Map.Entry<String, Geofence>>) geofences.entrySet()) {
            array.put(entry.getValue().toJson());
        }
        Settings.setGeofences(array);
        TSLog.i(Geofence.decode(Geofence.encoded("")));
    }
    /**
     * Unlike the JSON import, an entry without flags is kept with entry notification turned on,
     * and an entry that Geofence rejects is skipped while the rest load. A JSONException stops the
     * loop, so later entries are not restored.
     */
    private void restoreGeofences() {
        try {
            JSONArray array = Settings.getGeofences();
            TSLog.i(Geofence.decode(Geofence.encoded("")) + array.length() + Geofence.decode(Geofence.encoded("")));
            for (int i = 0; i < array.length(); i++) {
                JSONObject config = array.getJSONObject(i);
                boolean notifyOnEntry   = false;
                boolean notifyOnExit    = false;
                boolean notifyOnDwell   = false;
                int loiteringDelay      = 0;
                if (config.has(Geofence.decode(Geofence.encoded("")))) notifyOnEntry = config.getBoolean(Geofence.decode(Geofence.encoded("")));
                if (config.has(Geofence.decode(Geofence.encoded(""))))  notifyOnExit = config.getBoolean(Geofence.decode(Geofence.encoded("")));
                if (config.has(Geofence.decode(Geofence.encoded(""))))  notifyOnDwell = config.getBoolean(Geofence.decode(Geofence.encoded("")));
                if (config.has(Geofence.decode(Geofence.encoded(""))))    loiteringDelay = config.getInt(Geofence.decode(Geofence.encoded("")));
                if (!notifyOnEntry && !notifyOnExit && !notifyOnDwell) notifyOnEntry = true;
                try {
                    Geofence geofence = addGeofence(
                            config.getString(Geofence.decode(Geofence.encoded(""))),
                            (float) config.getDouble(Geofence.decode(Geofence.encoded(""))),
                            config.getDouble(Geofence.decode(Geofence.encoded(""))),
                            config.getDouble(Geofence.decode(Geofence.encoded(""))),
                            notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay
                    );
                    this.geofences.put(geofence.identifier, geofence);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, Geofence.decode(Geofence.encoded("")));
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, Geofence.decode(Geofence.encoded("")));
            e.printStackTrace();
        }
    }

    /**
     * Each name is followed by the decoded separator. Example: missingFields holding latitude and
     * radius gives latitude, separator, radius, separator. An empty list returns an empty string.
     */
    public String getMissingFieldsMessage() {
        String msg = "";
        for (String name : (ArrayList<String>) missingFields) {
            msg = msg + name + Geofence.decode(Geofence.encoded(""));
        }
        return msg;
    }

    /**
     * Does nothing when nothing is registered or the client is disconnected; in that case
     * pendingIntent keeps its value.
     */
    public void unregisterGeofences() {
        if ((pendingIntent != null) && (client != null) && client.isConnected()) {
            TSLog.i(Geofence.decode(Geofence.encoded("")));
            LocationServices.GeofencingApi.removeGeofences(client, pendingIntent);
            pendingIntent = null;
        }
    }

    /**
     * Any existing registration is removed first, so each call replaces the set instead of adding
     * to it.
     */
    public void registerGeofences() {
        if ((client == null) || !client.isConnected()) {
            return;
        }
        unregisterGeofences();

        if (geofences.isEmpty()) {
            return;
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With INITIAL_TRIGGER_ENTER, a geofence the device is already inside fires an enter event
        // as soon as it is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences configured by user.
        for (Geofence geofence : (Collection<Geofence>) geofences.values()) {
            builder.addGeofence(geofence.toGmsGeofence());
        }

        GeofencingRequest request = builder.build();

        Intent intent = new Intent(context, GeofenceService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call. It
        // is mutable so Play services can add the event data to the intent it sends.
        pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        try {
            LocationServices.GeofencingApi.addGeofences(client, request, pendingIntent);
        } catch (SecurityException e) {
            // Play services throws SecurityException when location permission is not granted.
            TSLog.e(Geofence.decode(Geofence.encoded("")) + e.getMessage());
        }
        // The count is logged even when addGeofences threw.
        TSLog.i(Geofence.decode(Geofence.encoded("")) + geofences.entrySet().toArray().length + Geofence.decode(Geofence.encoded("")));
    }
}
