package com.dorbefen.locationmanager.event;

/** Posted on EventBus when the heartbeat alarm fires. */
public class HeartbeatEvent {
}
