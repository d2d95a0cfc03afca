package com.dorbefen.locationmanager.event;

/** Posted on EventBus when a location request is refused for want of permission. */
public class SecurityExceptionEvent {
    private final SecurityException exception;
    private final int action;

    public SecurityExceptionEvent(SecurityException exception, int action) {
        this.exception = exception;
        this.action = action;
    }

    public SecurityException getException() {
        return exception;
    }

    public int getAction() {
        return action;
    }
}
