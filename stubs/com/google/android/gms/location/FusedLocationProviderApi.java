/*
 * Stand-in for Google Play services' FusedLocationProviderApi (a device service that can't run here): the
 * fused provider reached through a GoogleApiClient. Only the members this project uses.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    Location getLastLocation(GoogleApiClient client);

    /** Each update is sent through the PendingIntent, its intent carrying a LocationResult or a LocationAvailability. */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent);

    void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent);
}
