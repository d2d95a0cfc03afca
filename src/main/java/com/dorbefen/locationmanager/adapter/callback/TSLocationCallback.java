package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.location.TSLocation;

/** Receives the answer to a location request. */
public interface TSLocationCallback {
    void onLocation(TSLocation location);

    void onError(Integer error);
}
