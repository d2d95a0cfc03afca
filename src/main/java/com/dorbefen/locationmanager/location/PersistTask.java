/*
 * When run, writes each LocationJsonObject in the list to the LocationDAO, in list order. The
 * one-record constructor wraps its argument in a one-element list, so both constructors end in the
 * same loop.
 */
package com.dorbefen.locationmanager.location;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.LocationDAO;

import java.util.Collections;
import java.util.List;

/** Persists the locations that TSLocationManager records, off the main thread, through the location DAO. */
public class PersistTask implements Runnable {
    final TSLocationManager outer;
    private final List<LocationJsonObject> locations;

    public PersistTask(TSLocationManager outer, List<LocationJsonObject> locations) {
        this.outer = outer;
        this.locations = locations;
    }

    public PersistTask(TSLocationManager outer, LocationJsonObject location) {
        this(outer, Collections.singletonList(location));
    }

    @Override
    public void run() {
        // The DAO is fetched from the outer manager's context on each run; a null list throws here
        // before anything is written.
        LocationDAO dao = BackgroundGeolocation.getLocationDAO(outer.context);
        for (LocationJsonObject location : locations) {
            dao.persist(location);
        }
    }
}
