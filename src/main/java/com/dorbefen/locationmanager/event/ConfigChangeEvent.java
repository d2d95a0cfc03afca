package com.dorbefen.locationmanager.event;

import android.content.Context;

/** Posted on EventBus when the configuration changes. */
public class ConfigChangeEvent {
    private final Context context;

    public ConfigChangeEvent(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
