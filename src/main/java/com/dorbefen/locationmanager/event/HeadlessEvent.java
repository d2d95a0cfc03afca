package com.dorbefen.locationmanager.event;

import android.content.Context;

/** An event handed to the app's headless class (see util.HeadlessScheduler) when no app screen is running. */
public class HeadlessEvent {
    private final Context context;
    private final String name;

    public HeadlessEvent(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public Context getContext() {
        return context;
    }

    public String getName() {
        return name;
    }
}
