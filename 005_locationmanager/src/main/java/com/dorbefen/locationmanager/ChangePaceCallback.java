/*
 * Passes the success or error result it receives on to the callback of an optional change-pace
 * task, and does nothing when no task was given.
 */
package com.dorbefen.locationmanager;

import android.support.annotation.Nullable;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;

class ChangePaceCallback implements TSCallback {

    private BackgroundGeolocation.ChangePaceTask changePaceTask;

    final BackgroundGeolocationService service;

    public ChangePaceCallback(BackgroundGeolocationService service, @Nullable BackgroundGeolocation.ChangePaceTask changePaceTask) {
        this.service = service;
        this.changePaceTask = changePaceTask;
    }

    @Override
    public void success(Object arg) {
        // A null task makes this a no-op, so the result is dropped; error applies the same check.
        if (changePaceTask != null) {
            changePaceTask.getCallback().success(arg);
        }
    }
    @Override
    public void error(Object arg) {
        if (changePaceTask != null) {
            changePaceTask.getCallback().error(arg);
        }
    }
}
