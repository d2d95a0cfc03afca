/*
 * Forwards a TSCallback result to an optional ChangePaceTask's own callback. On failure it first
 * sets the service's isMoving flag to null, then forwards the error.
 */
package com.dorbefen.locationmanager;

import android.support.annotation.Nullable;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;

/**
 * Forwards results to the callback of a ChangePaceTask.
 * Reverts `isMoving` on the service to `null` on error.
 */
class ChangePaceCallback2 implements TSCallback {
    final BackgroundGeolocationService service;
    private BackgroundGeolocation.ChangePaceTask task;

    /**
     * The task may be null; success is then ignored, and error only resets the service flag.
     */
    public ChangePaceCallback2(BackgroundGeolocationService service, @Nullable BackgroundGeolocation.ChangePaceTask task) {
        this.service = service;
        this.task = task;
    }

    @Override
    public void success(Object o) {
        if (task != null) {
            task.getCallback().success(o);
        }
    }

    @Override
    public void error(Object o) {
        // This runs before the task callback, so that callback already sees the cleared value.
        service.isMoving = null;
        if (task != null) {
            task.getCallback().error(o);
        }
    }

}
