package com.dorbefen.locationmanager.event;

/** Posted on EventBus when a location request fails. */
public class LocationErrorEvent {
    private final Integer errorCode;

    public LocationErrorEvent(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public Integer getErrorCode() {
        return errorCode;
    }
}
