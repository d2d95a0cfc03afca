/*
 * Stand-in for Google Play services' LocationCallback (a device service that can't run here): receives
 * location updates. Only the members this project uses.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
