/*
 * Stand-in for Google Play services (a device service that can't run here): an API that a GoogleApiClient
 * is built with. Only the members this project uses.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
