/*
 * Stand-in for Google Play services' FusedLocationProviderClient (a device service that can't run here):
 * updates are handed on to android.location.LocationManager. Only the members this project uses.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.os.Looper;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationUpdates.request(context, request, callback, new LocationUpdates.Receiver() {
            @Override
            public void onResult(LocationResult result) {
                callback.onLocationResult(result);
            }

            @Override
            public void onAvailability(boolean available) {
            }
        }, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationUpdates.remove(callback);
    }
}
