/*
 * Builds a single-location request whose action is ACTION_PROVIDER_CHANGE; the constructor is
 * private, so instances come only from Builder.build.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;

/** A request for the location when the location providers change. */
public class TSProviderChangeRequest extends SingleLocationRequest {
    private TSProviderChangeRequest(Builder builder) {
        super(builder);
        // Assigned after super(builder) returns, so it replaces any action the parent constructor
        // set.
        this.action = ACTION_PROVIDER_CHANGE;
    }

    public static class Builder extends SingleLocationRequest.Builder<Builder> {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public TSProviderChangeRequest build() {
            return new TSProviderChangeRequest(this);
        }
    }
}
