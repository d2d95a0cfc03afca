package com.dorbefen.locationmanager.event;

import android.net.ConnectivityManager;
import android.os.Bundle;

/** Posted on EventBus when the network connectivity changes. */
public class ConnectivityChangeEvent {
    private final Bundle extras;

    /** @param extras the extras of the connectivity broadcast */
    public ConnectivityChangeEvent(Bundle extras) {
        this.extras = extras;
    }

    public boolean hasConnection() {
        return extras == null || !extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
