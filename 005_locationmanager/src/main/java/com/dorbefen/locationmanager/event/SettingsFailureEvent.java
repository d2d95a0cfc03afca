/*
 * Carries a failure message as a public, mutable field set at construction.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    public String message;
    public SettingsFailureEvent(String message) {
        this.message = message;
    }
}
