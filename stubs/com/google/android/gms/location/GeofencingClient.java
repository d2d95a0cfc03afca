/*
 * Stand-in for Google Play services' GeofencingClient (a device service that can't run here): it keeps the
 * geofences each app has added, with the PendingIntent that would carry their transitions, until they are
 * removed. It reports no transitions: only the device does. Only the members this project uses.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GeofencingClient {
    /** Per application: request id -> the PendingIntent its transitions go to. */
    private static final Map<Context, Map<String, PendingIntent>> monitored = new WeakHashMap<>();

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context;
    }

    private Map<String, PendingIntent> geofences() {
        Map<String, PendingIntent> geofences = monitored.get(context);
        if (geofences == null) {
            geofences = new LinkedHashMap<>();
            monitored.put(context, geofences);
        }
        return geofences;
    }

    public void addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Geofencing needs the ACCESS_FINE_LOCATION permission");
        }
        synchronized (monitored) {
            for (Geofence geofence : request.getGeofences()) {
                geofences().put(geofence.getRequestId(), pendingIntent);
            }
        }
    }

    public void removeGeofences(PendingIntent pendingIntent) {
        synchronized (monitored) {
            geofences().values().removeIf(pendingIntent::equals);
        }
    }

    public void removeGeofences(List<String> requestIds) {
        synchronized (monitored) {
            geofences().keySet().removeAll(requestIds);
        }
    }

    /** What the device service monitors for the app: request id -> the PendingIntent its transitions go to. */
    public static Map<String, PendingIntent> monitored(Context context) {
        synchronized (monitored) {
            Map<String, PendingIntent> geofences = monitored.get(context.getApplicationContext());
            return geofences == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(geofences));
        }
    }
}
