/*
 * Stand-in for Google Play services' LocationServices (a device service that can't run here): the entry
 * points of the fused location provider, handed on to android.location.LocationManager, and of the
 * geofencing client. Only the members this project uses.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            // None of these three methods checks that the client is connected. Play services
            // throws IllegalStateException when the GoogleApiClient has not connected yet.
            return LocationUpdates.lastLocation(client.getContext());
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final PendingIntent callbackIntent) {
            final Context context = client.getContext();
            LocationUpdates.request(context, request, callbackIntent, new LocationUpdates.Receiver() {
                @Override
                public void onResult(LocationResult result) {
                    Intent intent = new Intent();
                    result.putInto(intent);
                    send(intent);
                }

                @Override
                public void onAvailability(boolean available) {
                    send(new Intent().putExtra(LocationAvailability.EXTRA, available));
                }

                private void send(Intent intent) {
                    try {
                        callbackIntent.send(context, 0, intent);
                    } catch (PendingIntent.CanceledException e) {
                        LocationUpdates.remove(callbackIntent);
                    }
                }
            }, Looper.getMainLooper());
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            LocationUpdates.remove(callbackIntent);
        }
    };

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context.getApplicationContext());
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context.getApplicationContext());
    }
}
