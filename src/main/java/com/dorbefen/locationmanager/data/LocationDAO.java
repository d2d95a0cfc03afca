/*
 * Declares the operations of a location record store: reading all records, the first one, or a
 * batch with locking up to a limit; unlocking one, several or all; persisting from a TSLocation or
 * a JSONObject; pruning by a day count; deleting, clearing, counting and closing.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

import java.util.List;

/**
 * The store of recorded locations: what each location DAO offers.
 */
public interface LocationDAO {
    List<LocationModel> all();

    List<LocationModel> allWithLocking(Integer limit);

    LocationModel first();

    boolean unlock(LocationModel model);

    boolean unlock(List<LocationModel> models);

    boolean unlock();

    boolean persist(TSLocation location);

    String persist(JSONObject json);

    void prune(int maxDays);

    boolean destroy(LocationModel model);

    void destroyAll(List<LocationModel> models);

    boolean clear();

    int count();

    void close();
}
