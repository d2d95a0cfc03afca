package com.dorbefen.locationmanager.event;

/** Posted on EventBus when the stop-timeout begins: the device may be about to become stationary. */
public class StopDetectionEvent {
}
