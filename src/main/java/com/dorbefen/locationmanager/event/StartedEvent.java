package com.dorbefen.locationmanager.event;

/** Posted on EventBus when the tracking service starts, or refuses to. */
public class StartedEvent {
    private final boolean started;

    public StartedEvent(boolean started) {
        this.started = started;
    }

    public boolean isStarted() {
        return started;
    }
}
