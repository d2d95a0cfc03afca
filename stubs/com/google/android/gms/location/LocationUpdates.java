/*
 * Part of the stand-in for Google Play services (a device service that can't run here): the fused location
 * provider's updates, handed on to android.location.LocationManager. Each request (keyed by its PendingIntent
 * or LocationCallback) listens to the platform providers and passes each fix on.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LocationUpdates {
    interface Receiver {
        void onResult(LocationResult result);

        void onAvailability(boolean available);
    }

    private static final Map<Object, Listener> listeners = new HashMap<>();

    private LocationUpdates() {}

    static void checkPermission(Context context) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
        }
    }

    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The platform providers a fused request listens to, the passive one aside. */
    static List<String> providers(LocationManager manager, int priority) {
        // A fused request is mapped onto platform providers. High accuracy means GPS alone, and
        // any other priority means every enabled provider except passive. The interval becomes
        // LocationManager's minimum time between fixes.
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            return Collections.singletonList(LocationManager.GPS_PROVIDER);
        }
        List<String> providers = new ArrayList<>(manager.getProviders(true));
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    static Location lastLocation(Context context) {
        checkPermission(context);
        LocationManager manager = locationManager(context);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    static void request(Context context, LocationRequest request, Object key, Receiver receiver, Looper looper) {
        checkPermission(context);
        remove(key);
        LocationManager manager = locationManager(context);
        Listener listener = new Listener(manager, request, key, receiver);
        synchronized (listeners) {
            listeners.put(key, listener);
        }
        for (String provider : providers(manager, request.getPriority())) {
            manager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(), listener, looper);
        }
    }

    static void remove(Object key) {
        Listener listener;
        synchronized (listeners) {
            listener = listeners.remove(key);
        }
        if (listener != null) {
            listener.manager.removeUpdates(listener);
        }
    }

    private static final class Listener implements LocationListener {
        final LocationManager manager;
        final Object key;
        final Receiver receiver;
        final int numUpdates;
        final long expiresAt;
        int delivered;

        Listener(LocationManager manager, LocationRequest request, Object key, Receiver receiver) {
            this.manager = manager;
            this.key = key;
            this.receiver = receiver;
            this.numUpdates = request.getNumUpdates();
            long duration = request.getExpirationDuration();
            long now = SystemClock.elapsedRealtime();
            this.expiresAt = (duration > Long.MAX_VALUE - now) ? Long.MAX_VALUE : now + duration;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Expiry is checked only when a fix arrives, so an expired request stays registered
            // until its next fix. The fused provider instead cancels the request as soon as the
            // time runs out.
            if (SystemClock.elapsedRealtime() > expiresAt) {
                stop();
                return;
            }
            delivered++;
            if (delivered >= numUpdates) {
                stop();
            }
            // Each platform fix is sent as its own one-location result and is never batched.
            receiver.onResult(LocationResult.create(Collections.singletonList(location)));
        }

        private void stop() {
            synchronized (listeners) {
                if (listeners.get(key) == this) {
                    listeners.remove(key);
                }
            }
            manager.removeUpdates(this);
        }

        @Override
        public void onProviderEnabled(String provider) {
            receiver.onAvailability(true);
        }

        @Override
        public void onProviderDisabled(String provider) {
            receiver.onAvailability(!providers(manager, 0).isEmpty());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
