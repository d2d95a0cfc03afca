/*
 * Declares the contract for a capacity-limited collection of LocationEntry records. It covers
 * adding and removing entries singly or in bulk, reading all entries or up to a row limit, and
 * checking for empty or full. It also covers truncating to a size, clearing, and restoring from a
 * JSON snapshot with a day limit.
 */
package com.dorbefen.locationmanager.data;

import java.util.List;

import org.json.JSONObject;

public interface LocationStore {
    public boolean add(LocationEntry l);
    public boolean addAll(List locations);
    public void removeAll(List locations);
    public LocationEntry getCurrent();
    boolean remove(LocationEntry l);
    public List getItems();
    public List getItemsFor(Integer maxRows);
    public boolean isEmpty();
    public boolean isFull();
    public void truncate(int maxSize);
    public void clear();
    public int size();
    /**
     * @param restoredStore Existing queue of locations
     */
    public boolean restoreFrom(JSONObject restoredStore, int maxDays);
}
