/*
 * Runs a continuous position watch on the fused location provider. The builder fixes the accuracy
 * and interval. start() asks for location permission and, once it is granted, checks that the
 * location manager exists and that location services are on before subscribing. Each update is
 * logged and posted on the default EventBus as a WatchPositionResult, and stopLocationUpdates ends
 * the subscription. Permission or service failures go to the inherited callback's onError.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.intentfilter.androidpermissions.PermissionManager;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.LocationPermissions;

import org.greenrobot.eventbus.EventBus;

public class TSWatchPositionRequest extends SingleLocationRequest {
    /**
     * Milliseconds between updates, used as both the normal and the fastest rate.
     */
    private long interval;

    private PendingIntent pendingIntent;

    protected TSWatchPositionRequest(Builder builder) {
        super(builder);
        TSConfig config = TSConfig.getInstance(context);
        // An accuracy set on the builder is translated by TSConfig, otherwise the configured
        // default applies; the result is later handed to setPriority.
        this.accuracy = (builder.desiredAccuracy != null) ? config.translateDesiredAccuracy(builder.desiredAccuracy) : config.getDesiredAccuracy();
        // Unboxing the Long means a builder given setInterval(null) throws NullPointerException
        // here.
        this.interval = builder.interval;
    }

    public static class Builder extends SingleLocationRequest.Builder<Builder> {
        /**
         * Default of 1000 ms asks for roughly one update per second.
         */
        private Long interval = 1000L;
        public Builder(Context context) {
            super(context);
        }

        public Builder setInterval(Long interval) {
            this.interval = interval;
            return this;
        }

        @Override
        public TSWatchPositionRequest build() {
            return new TSWatchPositionRequest(this);
        }
    }

    public long getInterval() { return this.interval; }

    @Override
    void start() {
        LocationPermissions.requestLocationPermission(context, new PermissionManager.PermissionRequestListener() {
            @Override
            public void onPermissionGranted() {
                TSLocationManager locationManager = TSLocationManager.getInstance(context);
                // A null manager is reported as not initialized instead of subscribing.
                if (locationManager == null) {
                    callback.onError(TSLocationManager.LOCATION_ERROR_NOT_INITIALIZED);
                    return;
                }
                // Granted permission is not enough when device location services are switched off.
                if (!locationManager.isLocationServicesEnabled()) {
                    callback.onError(TSLocationManager.LOCATION_ERROR_DENIED);
                    return;
                }
                startLocationUpdates();
            }
            @Override
            public void onPermissionDenied() {
                callback.onError(TSLocationManager.LOCATION_ERROR_DENIED);
            }
        });
    }

    void stopLocationUpdates() {
        // Makes repeated stops harmless; clearing the field afterwards marks the watch as stopped.
        if (locationCallback == null) return;
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        fusedLocationClient.removeLocationUpdates(locationCallback);
        locationCallback = null;
    }

    private void startLocationUpdates() {
        TSConfig config = TSConfig.getInstance(context);
        // With invalid settings the start silently does nothing and no callback fires.
        if (!Settings.isValid(context)) return;
        // Drops any earlier subscription so only one callback stays registered.
        if (locationCallback != null) stopLocationUpdates();

        locationCallback =  new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                StringBuffer sb = new StringBuffer();
                sb.append(TSLog.header(StringDecoder.decode(StringDecryptor.decrypt(""))));
                Location location = result.getLastLocation();
                long locationAge = LocationService.locationAge(location);
                sb.append(TSLog.boxRow(StringDecoder.decode(StringDecryptor.decrypt("")) + location.toString() + StringDecoder.decode(StringDecryptor.decrypt("")) + locationAge + StringDecoder.decode(StringDecryptor.decrypt("")) + location.getTime()));

                // Listeners receive positions only through this event, not through the request
                // callback.
                EventBus.getDefault().post(new WatchPositionResult(result.getLastLocation()));
                TSLog.logger.debug(sb.toString());
            }
        };

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(accuracy);
        locationRequest.setInterval(interval);
        // Equal rates cap delivery, so an interval of 5000 gives updates no closer than 5 s, even
        // when other apps request faster ones.
        locationRequest.setFastestInterval(interval);
        // Zero displacement keeps updates coming while the device is still.
        locationRequest.setSmallestDisplacement(0);
        // Zero wait disables batching, so each result normally carries one fresh fix.
        locationRequest.setMaxWaitTime(0);

        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(context);
        try {
            // The main looper makes onLocationResult run on the main thread.
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error(StringDecoder.decode(StringDecryptor.decrypt("")) + e.getMessage()), e);
        }
    }
}
