package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.data.LocationModel;

import java.util.ArrayList;

/**
 * Answers a sync of the stored locations to the configured url.
 */
public interface TSSyncCallback {
    /** @param locations the locations the server accepted */
    void onSuccess(ArrayList<LocationModel> locations);

    void onFailure(String error);
}
