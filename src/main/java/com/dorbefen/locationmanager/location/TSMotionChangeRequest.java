/*
 * Builds a single-location request whose action is ACTION_MOTION_CHANGE; the constructor is
 * private, so instances come only from Builder.build.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;

/** A request for the location of a motion change (moving / stationary). */
public class TSMotionChangeRequest extends SingleLocationRequest {
    private TSMotionChangeRequest(Builder builder) {
        super(builder);
        // Assigned after super(builder) returns, so it replaces any action the parent constructor
        // set.
        this.action = ACTION_MOTION_CHANGE;
    }

    public static class Builder extends SingleLocationRequest.Builder<Builder> {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public TSMotionChangeRequest build() {
            return new TSMotionChangeRequest(this);
        }
    }
}
