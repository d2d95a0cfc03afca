package com.dorbefen.locationmanager.geofence;

/**
 * A name the geofence classes call their strings through; it hands on to the geofence package's decoder.
 */
public class ManagerStrings {
    static final String decode(String s) {
        return GeofenceStringCipher.decrypt(s);
    }
}
