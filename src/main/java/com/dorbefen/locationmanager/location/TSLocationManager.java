/*
 * Wraps the Play services fused location API behind a shared instance that runs three kinds of
 * request: one-shot position requests kept in pendingRequests by id, continuous motion-tracking
 * updates held in updatesIntent and locationRequest, and watch-position updates held in
 * periodicIntent and periodicRequest. Results come back as EventBus events (LocationResult,
 * LocationEvent, SingleLocationResult, request timeouts, provider and config changes), and the
 * @Subscribe methods handle them. Locations those handlers accept are passed to recordLocation,
 * which updates the median accuracy, odometer, reference location and last location, then builds
 * and posts the location JSON. Saving is handed to PersistTask on the BackgroundGeolocation thread
 * pool. The instance registers on the default EventBus when constructed, and stop unregisters it
 * and clears the client and the static instance.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.LocationErrorEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.MotionChangeEvent;
import com.dorbefen.locationmanager.logger.ErrorReporter;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton facade for Google Play Services Location.
 */
public class TSLocationManager {
    /**
     * Set by getInstance(Context, GoogleApiClient) and cleared by stop, so the next getInstance
     * after a stop builds a new manager and a new client.
     */
    private static TSLocationManager instance = null;

    // Flag errors
    public static final Integer LOCATION_ERROR_UNKNOWN      = 0;
    public static final Integer LOCATION_ERROR_DENIED       = 1;
    public static final Integer LOCATION_ERROR_NETWORK      = 2;
    public static final Integer LOCATION_ERROR_MINIMUM_ACCURACY      = 100;
    public static final Integer LOCATION_ERROR_TRACKING_MODE_DISABLED= 101;
    /**
     * Passed to request callbacks through onError and posted in a LocationErrorEvent when
     * onLocationTimeout gives up on a request.
     */
    public static final Integer LOCATION_ERROR_TIMEOUT      = 408;
    public static final Integer LOCATION_ERROR_NOT_INITIALIZED = 3;

    /**
     * Through getInstance this is the application context, so the long-lived instance never holds
     * an Activity.
     */
    Context context;
    
    // Location apis
    private GoogleApiClient googleApiClient;

    // Collection of current requests
    private Map pendingRequests = new ConcurrentHashMap();
    // Reference to the watch-position PendingIntent
    private PendingIntent periodicIntent;
    // Params of the current #startWatchPosition
    private JSONObject watchExtras;
    // Reference to the watch-position LocationRequest.
    private LocationRequest periodicRequest;

    // Location-updates
    private PendingIntent updatesIntent;
    /**
     * Non-null from requestLocationUpdates until removeLocationUpdates. isTracking reads it.
     * onConfigChange and the elastic distance filter change it in place and then re-register it
     * through restartLocationUpdates.
     */
    private LocationRequest locationRequest;
    /**
     * Receives every location that passes the filters in onLocationResult. It is only replaced
     * when no update registration exists, because startMotionTracking returns early otherwise.
     */
    private TSLocationCallback motionCallback;

    // Total collected odometer distance.  Resettable via #resetOdometer.
    private float odometer;
    // Current reference location being used by #updateOdometer to calculate odometer meters.
    private Location referenceLocation;
    // Most recent location
    private Location lastLocation;
    // Most recent watchPosition location
    private Location lastWatchLocation;
    // Accuracies of recent locations, for calculating the median accuracy.
    private ArrayList recentAccuracies = new ArrayList();
    /**
     * Median of up to the 11 most recent accuracies. updateMedianAccuracy recomputes it for every
     * recorded location.
     */
    private Float medianAccuracy;
    // Most recent provider-change event
    private LocationProviderChangeEvent providerEvent;
    /**
     * Null until the first isLocationEnabled call. It only marks that the first provider check was
     * done, and the answer itself is always read from providerEvent.
     */
    private Boolean providerAvailable;
    // Current detected activity, set by #onActivityRecognition
    private DetectedActivity detectedActivity;


    /** The instance for the application, with a Play services client of its own. */
    public static TSLocationManager getInstance(Context context) {
        // connect starts an asynchronous connection, so calls made right after the first
        // getInstance can find the client not yet connected. In that case they return null or do
        // nothing.
        if (instance == null) {
            GoogleApiClient apiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
            apiClient.connect();
            // The return value is ignored because the overload stores the new manager in the
            // static field, and that field is returned below.
            getInstance(context, apiClient);
        }
        return instance;
    }

    /**
     * The client is only used when no instance exists yet. Later calls return the existing manager
     * and ignore the client they pass.
     */
    public static TSLocationManager getInstance(Context context, GoogleApiClient apiClient) {
        if (instance == null) {
            instance = new TSLocationManager(context.getApplicationContext(), apiClient);
        }
        return instance;
    }

    /**
     * Constructor
     * @param context
     */
    public TSLocationManager(Context context, GoogleApiClient apiClient) {
        this.context = context;
        this.googleApiClient = apiClient;

        // Restores the running total that updateOdometer and resetOdometer save to TSConfig, so
        // distance carries over to a newly built manager.
        this.odometer = TSConfig.getInstance(this.context).getOdometer();

        EventBus eventBus = EventBus.getDefault();
        // The check avoids a second register call, which EventBus rejects for a subscriber that is
        // already registered.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * Both update registrations are removed first, while googleApiClient is still set, because the
     * remove methods return early once the client is null.
     */
    public void stop() {
        stopLocationUpdates();
        stopWatchPosition();

        // The ConcurrentHashMap iterator supports remove, so each pending request is finished and
        // dropped without copying the map.
        Iterator<Map.Entry<Integer, SingleLocationRequest>> iter = this.pendingRequests.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, SingleLocationRequest> entry = iter.next();
            SingleLocationRequest request = entry.getValue();
            request.finish();

            TSLog.logger.info(TSLog.info(SingleLocationRequest.finish(LocationEvent.decode("")) + request.id));
            iter.remove();
        }
        // After this, every request method sees a null client and returns null or does nothing.
        this.googleApiClient = null;
        this.instance = null;

        // Unregistering stops this stopped instance from receiving further location, timeout or
        // config events.
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    public SingleLocationRequest getCurrentPosition() {
        // Empty params and no callback, so every option comes from SingleLocationRequest's
        // defaults.
        return getCurrentPosition2(new LocationJsonObject(this), null);
    }

    public SingleLocationRequest getCurrentPosition(int desiredAccuracy) {
        return getCurrentPosition2(desiredAccuracy, null);
    }

    public SingleLocationRequest getCurrentPosition(int desiredAccuracy, @Nullable TSLocationCallback callback) {
        return getCurrentPosition2(desiredAccuracy, callback);
    }

    /**
     * If params has a maximum age and a last location exists that is young enough, and accurate
     * enough when a desired accuracy is given, the callback gets that cached fix and no new fix is
     * requested. Example: maximumAge 5000 and a fix 3000 ms old gives 2000, which is at least 0,
     * so the cache is used. At 6000 ms old the result is -1000 and a fresh request starts. With
     * accuracy 25, a desired accuracy of 50 passes and 10 falls through.
     */
    public SingleLocationRequest getCurrentPosition(JSONObject params, TSLocationCallback callback) {
        // This can query the fused API when nothing has been recorded yet.
        Location last_location = getLastLocation();

        try {
            if (params.has(SingleLocationRequest.finish(LocationEvent.decode(""))) && last_location != null) {
                long maximumAge = params.getLong(SingleLocationRequest.finish(LocationEvent.decode("")));
                long age = System.currentTimeMillis() - last_location.getTime();
                if ((maximumAge - age) >= 0) {
                    Integer desiredAccuracy = null;
                    if (params.has(SingleLocationRequest.finish(LocationEvent.decode("")))) {
                        desiredAccuracy = params.getInt(SingleLocationRequest.finish(LocationEvent.decode("")));
                    }
                    if ((desiredAccuracy == null) || (last_location.getAccuracy() <= desiredAccuracy)) {
                        List<Location> locs = new ArrayList<Location>();
                        locs.add(last_location);
                        LocationResult.create(locs);

                        // The cached-result request is neither started nor added to
                        // pendingRequests, so onSingleLocationResult never sees it.
                        SingleLocationRequest request = new SingleLocationRequest(last_location);
                        // callback is called without a null check, so this cached path needs a
                        // non-null callback.
                        callback.onLocation(new TSLocation(last_location));
                        return request;
                    }
                }
            }
        } catch (JSONException e) {
            // A key of the wrong type ends the shortcut here, and a fresh request is made below.
            e.printStackTrace();
        }

        // Returns null when location is disabled or the client is missing or not connected.
        return getCurrentPosition2(params, callback);
    }

    /**
     * Request a highly-accurate location for current motion-state transition
     */
    public SingleLocationRequest getMotionChangePosition(TSLocationCallback callback) {
        return getMotionChangePosition2(callback);
    }
    public SingleLocationRequest getMotionChangePosition() {
        return getMotionChangePosition2((TSLocationCallback) null);
    }
    public void startWatchPosition(JSONObject params) {
        requestWatchUpdates(params);
    }
    public void stopWatchPosition() {
        removeWatchUpdates();
    }
    public void startMotionTracking(TSLocationCallback callback) {
        // One motion-tracking registration at a time. A second call keeps the first callback.
        if (this.updatesIntent != null) { return; }
        this.motionCallback = callback;
        requestLocationUpdates();
    }
    public void stopLocationUpdates() {
        removeLocationUpdates();
    }
    public void stopUpdatingLocation() {
        stopLocationUpdates();
    }
    public Location getReferenceLocation() { return this.referenceLocation; }
    /**
     * A recorded lastLocation always wins. Only before the first recorded fix does this ask the
     * fused API.
     */
    public Location getLastLocation() {
        if (this.lastLocation == null) {
            try {
                this.lastLocation = LocationServices.FusedLocationApi.getLastLocation(this.googleApiClient);
                if (this.lastLocation != null) {
                    // The fused API's fix gets an empty Bundle because processLocation,
                    // recordLocation and onSingleLocationResult read and write extras without
                    // checking for null.
                    this.lastLocation.setExtras(new Bundle());
                }
            } catch (SecurityException e) {
                // Without location permission the fused API throws SecurityException. It is logged
                // here and null is returned.
                TSLog.logger.error(TSLog.error(SingleLocationRequest.finish(LocationEvent.decode("")) + e.getMessage()));
            }
        }
        return this.lastLocation;
    }

    /**
     * Returns the same fix as getLastLocation, with no accuracy or age filtering.
     */
    public Location getLastGoodLocation() {
        return getLastLocation();
    }

    /**
     * Starts a request built with a Builder (TSMotionChangeRequest, TSProviderChangeRequest); its callback is
     * given the location.
     */
    public SingleLocationRequest getCurrentPosition(SingleLocationRequest request) {
        // The same availability check as the other request starters. The caller gets null and the
        // request is never started.
        if (!this.isLocationEnabled() || ( this.googleApiClient == null) || !this.googleApiClient.isConnected()) {
            return null;
        }
        request.start();
        // The request's id is the key that onSingleLocationResult and removeRequest use to find it
        // again.
        this.pendingRequests.put(request.id, request);
        return request;
    }

    public void cancelRequest(SingleLocationRequest request) {
        removeRequest(request);
    }

    public void removeRequest(SingleLocationRequest request) {
        // Only a request that is still pending is finished, so cancelling twice or after
        // completion does nothing.
        if (this.pendingRequests.containsKey(request.id)) {
            request.finish();
            this.pendingRequests.remove(request.id);
        }
    }

    /**
     * EventBus handler
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityRecognition(ActivityRecognitionResult result) {
        // Runs on an EventBus background thread. buildLocationJson reads the stored activity for
        // the activity section of each location.
        this.detectedActivity = result.getMostProbableActivity();
    }

    /**
     * Provider change-event handler
     * @param event
     */
    @Subscribe
    public void onProviderChange(LocationProviderChangeEvent event) {
        // Kept so that isLocationEnabled and buildLocationJson report the latest provider state.
        this.providerEvent = event;

        // When no provider is enabled no new fix can arrive, so a request is completed at once
        // from the last known location. With no known location nothing happens.
        if (!event.isAnyProviderEnabled()) {
            Location lastLocation = getLastLocation();
            if (lastLocation == null) {
                return;
            }
            SingleLocationRequest request = new SingleLocationRequest(lastLocation);
            request.action = 3;
            request.maxAttempts = 0;      // <-- Don't make location attempts.  Just return last location.
            // Registered under its id so the onSingleLocationResult call below can find and finish
            // it.
            this.pendingRequests.put(request.id, request);

            // Called directly on this thread rather than posted. this.lastLocation was just filled
            // by getLastLocation.
            onSingleLocationResult(new SingleLocationResult(request.id, this.lastLocation));
        }
    }

    /**
     * React to PlayServices onLocation event
     * @param result
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLocationResult(LocationResult result) {
        // Each location in the batch is dropped when it has exactly the same latitude and
        // longitude as the last recorded one, or when it comes less than 1000 ms after it.
        // Example: last fix at t=10000 and new fix at t=10800 gives a delta of 800, so it is
        // dropped. recordLocation updates lastLocation inside the loop, so later fixes in the same
        // batch are compared with the previous accepted one.
        List<Location> locations    = result.getLocations();
        List<LocationJsonObject> jsonLocations = new ArrayList<LocationJsonObject>();

        for (Location location : locations) {
            if (this.lastLocation != null) {
                long timeDelta = location.getTime() - this.lastLocation.getTime();
                if ((location.getLatitude() == this.lastLocation.getLatitude()) && (location.getLongitude() == this.lastLocation.getLongitude())) {
                    TSLog.logger.warn(TSLog.warn(SingleLocationRequest.finish(LocationEvent.decode(""))));
                    continue;
                }
                if (timeDelta < 1000) {
                    TSLog.logger.warn(TSLog.warn(SingleLocationRequest.finish(LocationEvent.decode(""))));
                    continue;
                }
            }

            ErrorReporter.playToneIf(ErrorReporter.TONE_A, TSConfig.getInstance(this.context).getDebug());

            // Elastic Distance Filter
            if (this.locationRequest != null && location.getAccuracy() <= TSConfig.MAXIMUM_LOCATION_ACCURACY) {
                if (!TSConfig.getInstance(this.context).getDisableElasticity() && (TSConfig.getInstance(this.context).getDistanceFilter() > 0)) {
                    float calculatedDistanceFilter = TSConfig.getInstance(this.context).calculateDistanceFilter(location.getSpeed());
                    float distanceFilter = this.locationRequest.getSmallestDisplacement();
                    if (calculatedDistanceFilter != distanceFilter) {
                        TSLog.logger.debug(SingleLocationRequest.finish(LocationEvent.decode("")) + this.locationRequest.getSmallestDisplacement() + SingleLocationRequest.finish(LocationEvent.decode("")) + calculatedDistanceFilter + SingleLocationRequest.finish(LocationEvent.decode("")));
                        this.locationRequest.setSmallestDisplacement(calculatedDistanceFilter);
                        restartLocationUpdates();
                    }
                }
            }

            // recordLocation must run before the callback so that odometer, lastLocation and the
            // posted JSON already include this fix.
            jsonLocations.add(recordLocation(location));
            if (this.motionCallback != null) {
                this.motionCallback.onLocation(new TSLocation(location));
            }
        }

        // One PersistTask receives every accepted location of the batch. The list is empty when
        // the filters dropped them all.
        BackgroundGeolocation.getThreadPool().execute(new PersistTask(this, jsonLocations));
    }

    /**
     * PlayServices watch-position event
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onWatchPositionResult(LocationEvent event) {
        // Drops watch fixes that arrive sooner than 90% of the watch interval after the previous
        // accepted one. Example: interval 10000 gives a threshold of 10000 - 1000 = 9000, so a
        // delta of 8500 is dropped and 9500 is kept. periodicRequest is read here, so a watch must
        // have been started.
        Location location = event.getLocation();

        TSLog.logger.info(TSLog.notice(SingleLocationRequest.finish(LocationEvent.decode(""))));

        if (this.lastWatchLocation != null) {
            long timeDelta = location.getTime() - this.lastWatchLocation.getTime();

            long interval = this.periodicRequest.getInterval();
            if (timeDelta < (interval - (long) (interval * 0.1))) {
                TSLog.logger.warn(TSLog.warn(SingleLocationRequest.finish(LocationEvent.decode("")) + timeDelta));
                return;
            }
        }

        ErrorReporter.playToneIf(ErrorReporter.TONE_A, TSConfig.getInstance(this.context).getDebug());

        // The persist decision is made in three steps. The config's persist flag comes first, a
        // maximum record count of 0 turns it off, and a boolean in the watch params, when present,
        // overrides both.
        boolean forcePersist = false;
        if (TSConfig.getInstance(this.context).getPersist()) {
            forcePersist = true;
        }
        if (TSConfig.getInstance(this.context).getMaxRecordsToPersist() == 0) {
            forcePersist = false;
        }
        try {
            // watchExtras is read without a null check, so this handler depends on
            // requestWatchUpdates having stored the params and removeWatchUpdates not having
            // cleared them.
            if (this.watchExtras.has(SingleLocationRequest.finish(LocationEvent.decode("")))) {
                forcePersist = this.watchExtras.getBoolean(SingleLocationRequest.finish(LocationEvent.decode("")));
            }
            // The watch params go into the location's extras as a JSON string, which needs a
            // non-null extras bundle on the delivered location.
            location.getExtras().putString(SingleLocationRequest.finish(LocationEvent.decode("")), this.watchExtras.toString());
        } catch (JSONException e) {
            TSLog.logger.warn(TSLog.warn(SingleLocationRequest.finish(LocationEvent.decode("")) + e.getMessage()));
            e.printStackTrace();
        }

        // Every accepted watch fix is recorded and posted, and only the save step depends on
        // forcePersist.
        LocationJsonObject data = recordLocation(location);
        if (forcePersist) {
            BackgroundGeolocation.getThreadPool().execute(new PersistTask(this, data));
        }
        // Updated only for accepted fixes, so the interval check always measures from the last
        // kept one.
        this.lastWatchLocation = location;
    }
    /**
     * Subscribe to #getCurrentPosition
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSingleLocationResult(SingleLocationResult event) {
        // Resolve SingleLocationRequest
        SingleLocationRequest request   = (SingleLocationRequest) this.pendingRequests.get(event.requestId);
        // An id with no pending request, for example one already finished, cancelled or never
        // registered, is logged and ignored.
        if (request != null) {
            request.addLocation(event.location);
        } else {
            TSLog.logger.error(TSLog.error(SingleLocationRequest.finish(LocationEvent.decode(""))));
            return;
        }
        // SingleLocationRequest decides completion. An incomplete request has its interim fix
        // recorded and keeps waiting, and the steps below run once per request.
        if (request.isComplete()) {
            request.finish();
            this.pendingRequests.remove(event.requestId);
        } else {
            ErrorReporter.playToneIf(ErrorReporter.TONE_B, TSConfig.getInstance(this.context).getDebug());
            recordLocation(event.location);
            return;
        }

        // The result is the best fix the request collected over all its attempts, which can differ
        // from the event's own location.
        Location location   = request.getBestLocation();
        Bundle extras = location.getExtras();

        // Tag the location according to the request's action.
        if (request.action == SingleLocationRequest.ACTION_MOTION_CHANGE) {
            // Extras are tagged before recordLocation so buildLocationJson and processLocation see
            // the tag.
            extras.putString(SingleLocationRequest.finish(LocationEvent.decode("")), SingleLocationRequest.finish(LocationEvent.decode("")));
        } else if (request.action == SingleLocationRequest.ACTION_GET_CURRENT_POSITION) {
            ErrorReporter.playToneIf(ErrorReporter.TONE_A, TSConfig.getInstance(this.context).getDebug());
            TSLog.logger.info(TSLog.notice(SingleLocationRequest.finish(LocationEvent.decode(""))));
        } else if (request.action == SingleLocationRequest.ACTION_PROVIDER_CHANGE) {
            ErrorReporter.playToneIf(ErrorReporter.TONE_A, TSConfig.getInstance(this.context).getDebug());
            extras.putString(SingleLocationRequest.finish(LocationEvent.decode("")), SingleLocationRequest.finish(LocationEvent.decode("")));
        }

        LocationJsonObject jsonLocation = recordLocation(location);
        Boolean motionChanged = false;

        // SingleLocationRequest was challenging current motion-state.
        if (request.action == SingleLocationRequest.ACTION_MOTION_CHANGE) {
            // The event carries the moving state read from TSConfig. This method does not decide
            // the state, it only reports and acts on it.
            EventBus.getDefault().post(new MotionChangeEvent(TSConfig.getInstance(this.context).getIsMoving(), location, jsonLocation));
            motionChanged = true;
        }

        // Process motion-state result.
        if (motionChanged) {
            // Moving starts continuous updates, and requestLocationUpdates replaces any existing
            // registration. Stationary removes them.
            if (TSConfig.getInstance(this.context).getIsMoving()) {
                ErrorReporter.playToneIf(ErrorReporter.TONE_F, TSConfig.getInstance(this.context).getDebug());
                requestLocationUpdates();
            } else {
                ErrorReporter.playToneIf(ErrorReporter.TONE_E, TSConfig.getInstance(this.context).getDebug());
                removeLocationUpdates();
            }
        }

        // The callback runs after the motion state has been acted on.
        if (request.callback != null) {
            request.callback.onLocation(new TSLocation(location));
        }

        // Persist the location?
        boolean persistThis = TSConfig.getInstance(this.context).getPersist();

        // The same rule as the watch path: a maximum of 0 records disables saving, and a boolean
        // in the location's extras overrides the config either way.
        if (TSConfig.getInstance(this.context).getMaxRecordsToPersist() == 0) {
            persistThis = false;
        }
        if (extras.containsKey(SingleLocationRequest.finish(LocationEvent.decode("")))) {
            persistThis = extras.getBoolean(SingleLocationRequest.finish(LocationEvent.decode("")));
        }
        if (persistThis) {
            BackgroundGeolocation.getThreadPool().execute(new PersistTask(this, jsonLocation));
        }
    }

    /**
     * SingleLocationRequest timeout listener
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLocationTimeout(SingleLocationRequest request) {
        // A motion-change request that times out while stationary is completed with the last known
        // fix instead of failing. Any other timeout, or one with no known fix, is reported as an
        // error.
        TSLog.logger.debug(SingleLocationRequest.finish(LocationEvent.decode("")));

        // If the request has action 1 and we're stopped, try recalling last-known location
        if ((request.action == SingleLocationRequest.ACTION_MOTION_CHANGE) && !TSConfig.getInstance(this.context).getIsMoving()) {
            Location lastLocation = getStaleLocation();
            if (lastLocation != null) {
                request.addLocation(lastLocation);   // <-- Add the stale location to SingleLocationRequest so that #onSingleLocationResult will see a "current best location".
                request.maxAttempts = 0;      // <-- Don't request any more locations
                onSingleLocationResult(new SingleLocationResult(request.id, lastLocation));
                return;
            }
        }

        // Removed before the error is reported, so a fix that arrives late for this id is ignored
        // in onSingleLocationResult.
        removeRequest(request);

        if (request.callback != null) {
            // The callback gets the 408 timeout code, and EventBus subscribers get the same code
            // through LocationErrorEvent.
            request.callback.onError(LOCATION_ERROR_TIMEOUT);
        }
        LocationErrorEvent errorEvent = new LocationErrorEvent(LOCATION_ERROR_TIMEOUT);
        EventBus.getDefault().post(errorEvent);
    }

    /**
     * Listen to Settings config changes.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent ev) {
        // Only acts while motion-tracking updates are registered.
        if (this.locationRequest == null) { return; }

        // Each setting that TSConfig reports as dirty is copied into the live LocationRequest, and
        // the restart below applies them.
        if (TSConfig.getInstance(this.context).isDirty(SingleLocationRequest.finish(LocationEvent.decode("")))) {
            this.locationRequest.setPriority(TSConfig.getInstance(this.context).getDesiredAccuracy());
        }
        if (TSConfig.getInstance(this.context).isDirty(SingleLocationRequest.finish(LocationEvent.decode("")))) {
            this.locationRequest.setSmallestDisplacement(TSConfig.getInstance(this.context).getDistanceFilter());
        }
        if (TSConfig.getInstance(this.context).isDirty(SingleLocationRequest.finish(LocationEvent.decode("")))) {
            this.locationRequest.setInterval(TSConfig.getInstance(this.context).getLocationUpdateInterval());
        }
        if (TSConfig.getInstance(this.context).isDirty(SingleLocationRequest.finish(LocationEvent.decode("")))) {
            this.locationRequest.setFastestInterval(TSConfig.getInstance(this.context).getFastestLocationUpdateInterval());
        }
        if (TSConfig.getInstance(this.context).isDirty(SingleLocationRequest.finish(LocationEvent.decode("")))) {
            this.locationRequest.setMaxWaitTime(TSConfig.getInstance(this.context).getDeferTime());
        }
        // Updates are re-registered after every config change, even when no setting was dirty.
        restartLocationUpdates();
    }


    /**
     * Returns the last known fix, tagged with a trigger in its extras, or null when no fix is
     * known at all.
     */
    private Location getStaleLocation() {
        Location lastLocation = getLastLocation();
        if (lastLocation != null) {
            TSLog.logger.info(TSLog.info(SingleLocationRequest.finish(LocationEvent.decode(""))));
            Bundle extras = lastLocation.getExtras();
            if (extras == null) {
                extras = new Bundle();
            }
            // Record the trigger for this location.
            extras.putString(SingleLocationRequest.finish(LocationEvent.decode("")), SingleLocationRequest.finish(LocationEvent.decode("")));
            return lastLocation;
        }
        TSLog.logger.warn(TSLog.warn(SingleLocationRequest.finish(LocationEvent.decode(""))));
        return null;
    }

    /**
     * Processes a location, builds its JSON and posts it on the EventBus
     * @param location
     * @return
     */
    private LocationJsonObject recordLocation(Location location) {
        // extras is used without a null check, so callers must pass a location that has a bundle.
        Bundle extras = location.getExtras();

        // Updates odometer and reference locations
        this.processLocation(location);

        extras.putBoolean(SingleLocationRequest.finish(LocationEvent.decode("")), TSConfig.getInstance(this.context).getIsMoving());
        extras.putFloat(SingleLocationRequest.finish(LocationEvent.decode("")), this.odometer);

        // The JSON is built after extras are filled, so it carries the moving flag and odometer
        // just set.
        LocationJsonObject json = buildLocationJson(location);
        EventBus.getDefault().post(json);

        return json;
    }

    /**
     * The reset is saved to TSConfig so a new manager does not restore the old total.
     * referenceLocation is kept, so the next distance is still measured from it.
     */
    public void resetOdometer() {
        this.odometer = 0;
        TSConfig.getInstance(this.context).setOdometer(this.odometer);
    }

    /**
     * Maintains a running total of distance travelled in #odometer property
     * @param location
     */
    private void updateOdometer(Location location) {
        // The first fix has no reference, and fixes less accurate than the maximum add nothing.
        if (
             (this.referenceLocation == null) ||
             (location.getAccuracy() > TSConfig.MAXIMUM_LOCATION_ACCURACY)
            )
        {
            return;
        }

        // distanceTo returns meters. Example: a reference and a new fix 120 m apart add 120 to the
        // odometer.
        float distanceMeters    = location.distanceTo(this.referenceLocation);
        this.odometer += distanceMeters;

        // Saved on every increase so the total survives a new manager.
        TSConfig.getInstance(this.context).setOdometer(this.odometer);
        TSLog.logger.info(TSLog.info(SingleLocationRequest.finish(LocationEvent.decode("")) + this.odometer));
    }

    /**
     * Updates median accuracy, odometer, reference location and last location.
     * @param location
     */
    private void processLocation(Location location) {
        // Every location counts toward the median accuracy, including ones that do not move the
        // odometer.
        Float accuracy = location.getAccuracy();

        this.updateMedianAccuracy(accuracy);

        Bundle extras = location.getExtras();
        // forceUpdate is true when the trigger string in extras matches a fixed value, ignoring
        // case. It lets the odometer grow even while stationary.
        boolean forceUpdate = false;
        if (extras.containsKey(SingleLocationRequest.finish(LocationEvent.decode("")))) {
            String trigger = extras.getString(SingleLocationRequest.finish(LocationEvent.decode("")));
            if (trigger != null) {
                forceUpdate = trigger.equalsIgnoreCase(SingleLocationRequest.finish(LocationEvent.decode("")));
            }
        }

        // If we're moving, update odometer.  Otherwise ignore.
        if (!extras.containsKey(SingleLocationRequest.finish(LocationEvent.decode(""))) && (TSConfig.getInstance(this.context).getIsMoving() || forceUpdate)) {
            this.updateOdometer(location);
        }

        // The first fix always becomes the reference, even when it is inaccurate. After that only
        // fixes within the maximum accuracy replace it, so a poor fix never becomes the base for
        // later distances.
        if ((this.referenceLocation == null) || (accuracy <= TSConfig.MAXIMUM_LOCATION_ACCURACY)) {
            this.referenceLocation  = location;
        }

        // Always updated, whatever the accuracy. onLocationResult's duplicate and time filters
        // compare against this value.
        this.lastLocation           = location;
    }

    /**
     * Calculates the median accuracy of recently-collected locations.
     * @param accuracy
     */
    private void updateMedianAccuracy(float accuracy) {
        // Keep the 11 most recent accuracies
        this.recentAccuracies.add(accuracy);

        // Keeps a sliding window of 11 values by dropping the oldest first.
        if (this.recentAccuracies.size() > 11) {
            this.recentAccuracies.remove(0);
        }

        // Calculate median accuracy from recents
        ArrayList sorted = new ArrayList(this.recentAccuracies);
        // A sorted copy is used so the window keeps arrival order for dropping the oldest value.
        Collections.sort(sorted, new FloatComparator(this));

        // The median is the middle element for an odd size and the mean of the two middle elements
        // for an even size. Example: [5, 8, 12] gives index 1, which is 8. [5, 8, 12, 20] gives
        // middle 2, so (12 + 8) / 2 = 10.
        int middle = sorted.size() / 2;
        if (sorted.size() == 1) {
            this.medianAccuracy = (Float) sorted.get(0);
        } else if (sorted.size() % 2 > 0) {
            this.medianAccuracy = (Float) sorted.get(middle);
        } else {
            this.medianAccuracy = ((Float) sorted.get(middle) + (Float) sorted.get(middle - 1)) / 2;
        }
        TSLog.logger.info(TSLog.info(SingleLocationRequest.finish(LocationEvent.decode("")) + this.medianAccuracy));
    }

    /**
     * Returns null when location is unavailable. Otherwise it starts a get-current-position
     * request at the given accuracy and registers it for onSingleLocationResult.
     */
    private SingleLocationRequest getCurrentPosition2(int desiredAccuracy, @Nullable TSLocationCallback callback) {
        SingleLocationRequest request;
        if (!this.isLocationEnabled() || ( this.googleApiClient == null) || !this.googleApiClient.isConnected()) {
            return null;
        }
        request = new SingleLocationRequest(this.context, this.googleApiClient, callback);
        request.desiredAccuracy = desiredAccuracy;
        request.start(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, null);
        this.pendingRequests.put(request.id, request);

        return request;
    }

    private SingleLocationRequest getCurrentPosition2(JSONObject params, @Nullable TSLocationCallback callback) {
        SingleLocationRequest request;
        if (!this.isLocationEnabled() || ( this.googleApiClient == null) || !this.googleApiClient.isConnected()) {
            return null;
        }
        // SingleLocationRequest builds and starts the request from params. This method only adds
        // it to pendingRequests.
        request = SingleLocationRequest.getCurrentPosition(this.context, this.googleApiClient, params, callback);
        this.pendingRequests.put(request.id, request);

        return request;
    }

    /**
     * Starts location *updates*.
     */
    private void requestLocationUpdates() {
        // Does nothing while tracking is disabled in config, the settings are invalid, or the
        // client is not connected.
        if (!TSConfig.getInstance(this.context).getEnabled() || !Settings.isValid(this.context)) {
            return;
        }

        if (isLocationEnabled() && this.googleApiClient == null) {
            return;
        }

        if (!this.googleApiClient.isConnected()) {
            return;
        }
        TSLog.logger.info(TSLog.notice(SingleLocationRequest.finish(LocationEvent.decode(""))));

        // An existing registration is removed first, so only one update stream feeds
        // LocationService.
        if (this.updatesIntent != null) {
            removeLocationUpdates();
        }

        Intent intent = new Intent(this.context, LocationService.class);
        intent.setAction(SingleLocationRequest.finish(LocationEvent.decode("")));
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with the same request code before
        // creating this one.
        this.updatesIntent = PendingIntent.getService(this.context, LocationService.LOCATION_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Every parameter comes from TSConfig. onConfigChange and the elastic filter later change
        // this same object.
        this.locationRequest = LocationRequest.create();
        this.locationRequest.setPriority(TSConfig.getInstance(this.context).getDesiredAccuracy());
        this.locationRequest.setInterval(TSConfig.getInstance(this.context).getLocationUpdateInterval());
        this.locationRequest.setFastestInterval(TSConfig.getInstance(this.context).getFastestLocationUpdateInterval());
        this.locationRequest.setSmallestDisplacement(TSConfig.getInstance(this.context).getDistanceFilter());
        this.locationRequest.setMaxWaitTime(TSConfig.getInstance(this.context).getDeferTime());

        // Without permission the SecurityException is logged. updatesIntent and locationRequest
        // stay set, so isTracking still returns true.
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    this.googleApiClient,
                    this.locationRequest,
                    this.updatesIntent
            );
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error(SingleLocationRequest.finish(LocationEvent.decode("")) + e.getMessage()));
        }

    }
    private void restartLocationUpdates() {
        // Requires an existing registration. Removing and then requesting again with the same
        // PendingIntent makes changed parameters take effect.
        if ((this.locationRequest == null) || (this.updatesIntent == null)) {
            TSLog.logger.warn(TSLog.warn(SingleLocationRequest.finish(LocationEvent.decode(""))));
            return;
        }

        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(this.googleApiClient, this.updatesIntent);
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    this.googleApiClient,
                    this.locationRequest,
                    this.updatesIntent
            );
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error(SingleLocationRequest.finish(LocationEvent.decode("")) + e.getMessage()));
        }
    }

    /**
     * Much like #getCurrentPosition except we use a LocationRequest w/ periodic interval
     * @param params
     */
    private void requestWatchUpdates(JSONObject params) {
        // Needs valid settings and a connected client. Any running watch is replaced.
        if (!Settings.isValid(this.context)) { return; }
        if ((this.googleApiClient == null) || !this.googleApiClient.isConnected()) {
            return;
        }

        if (this.periodicIntent != null) {
            this.removeWatchUpdates();
        }

        TSLog.logger.info(TSLog.notice(SingleLocationRequest.finish(LocationEvent.decode(""))));

        if (this.periodicIntent != null) {
            this.removeWatchUpdates();
        }

        // Kept for onWatchPositionResult, which reads its persist override and copies it into each
        // fix's extras.
        this.watchExtras = params;

        Intent intent = new Intent(context, LocationService.class);
        intent.setAction(SingleLocationRequest.finish(LocationEvent.decode("")));

        this.periodicIntent = PendingIntent.getService(this.context, LocationService.WATCH_POSITION_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Start from the configured defaults, then override with passed-in params
        Integer desiredAccuracy = TSConfig.getInstance(this.context).getDesiredAccuracy();
        long interval = TSConfig.getInstance(this.context).getLocationUpdateInterval();

        try {
            if (params.has(SingleLocationRequest.finish(LocationEvent.decode("")))) {
                interval = params.getLong(SingleLocationRequest.finish(LocationEvent.decode("")));
            }
            if (params.has(SingleLocationRequest.finish(LocationEvent.decode("")))) {
                desiredAccuracy = TSConfig.getInstance(this.context).translateDesiredAccuracy(params.getInt(SingleLocationRequest.finish(LocationEvent.decode(""))));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(SingleLocationRequest.finish(LocationEvent.decode(""))));
            e.printStackTrace();
        }

        this.periodicRequest = LocationRequest.create();
        this.periodicRequest.setPriority(desiredAccuracy);
        this.periodicRequest.setInterval(interval);
        this.periodicRequest.setFastestInterval(TSConfig.getInstance(this.context).getFastestLocationUpdateInterval());
        // A smallest displacement of 0 and a maximum wait of 0 deliver each fix separately at the
        // interval, whether or not the device moved.
        this.periodicRequest.setSmallestDisplacement(0);
        this.periodicRequest.setMaxWaitTime(0);

        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    this.googleApiClient,
                    this.periodicRequest,
                    this.periodicIntent
            );
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error(SingleLocationRequest.finish(LocationEvent.decode("")) + e.getMessage()));
        }
    }

    private void removeWatchUpdates() {
        // Without a connected client nothing is removed and periodicIntent stays set.
        if ((this.googleApiClient == null) || !this.googleApiClient.isConnected()) {
            TSLog.logger.error(TSLog.error(SingleLocationRequest.finish(LocationEvent.decode(""))));
            return;
        }
        if (this.periodicIntent == null) {
            return;
        }
        // Cleared before removal, so later watch events find no params.
        this.watchExtras = null;

        LocationServices.FusedLocationApi.removeLocationUpdates(this.googleApiClient, this.periodicIntent);
        this.periodicIntent = null;
    }

    private void removeLocationUpdates() {
        // Without a client or connection the registration and fields stay as they are.
        if (this.googleApiClient == null) {
            TSLog.logger.warn(TSLog.warn(SingleLocationRequest.finish(LocationEvent.decode(""))));
            return;
        }
        if (!this.googleApiClient.isConnected()) {
            TSLog.logger.warn(TSLog.warn(SingleLocationRequest.finish(LocationEvent.decode(""))));
            return;
        }
        if (this.updatesIntent == null) {
            return;
        }
        TSLog.logger.info(TSLog.notice(SingleLocationRequest.finish(LocationEvent.decode(""))));
        LocationServices.FusedLocationApi.removeLocationUpdates(this.googleApiClient, this.updatesIntent);
        // Clearing both makes isTracking false and makes onConfigChange and the elastic filter
        // ignore changes until updates are requested again.
        this.updatesIntent = null;
        this.locationRequest = null;
    }

    /**
     * Starts a SingleLocationRequest for the current motion-state transition.
     * @param callback Optional callback is given the location JSON
     */
    private SingleLocationRequest getMotionChangePosition2(@Nullable TSLocationCallback callback)
    {
        SingleLocationRequest request;
        // Returns null when location is unavailable. Otherwise it registers the motion-change
        // request built by SingleLocationRequest.
        if (!this.isLocationEnabled() || ( this.googleApiClient == null) || !this.googleApiClient.isConnected()) {
            return null;
        }
        request = SingleLocationRequest.getMotionChangePosition(this.context, this.googleApiClient, callback);
        this.pendingRequests.put(request.id, request);
        return request;
    }

    // isTracking indicates active location-updates.
    public Boolean isTracking() { return this.locationRequest != null; }

    public boolean isLocationServicesEnabled() {
        return isLocationEnabled();
    }

    // Checks location availability.
    public Boolean isLocationEnabled() {
        // Only the first call checks the providers itself. It posts the event, and
        // onProviderChange, a default-thread subscriber, handles it before post returns. Later
        // calls return the state held in providerEvent, which onProviderChange keeps current.
        if (this.providerAvailable == null) {
            this.providerEvent = new LocationProviderChangeEvent(this.context);
            this.providerAvailable = this.providerEvent.isAnyProviderEnabled();

            EventBus eventBus = EventBus.getDefault();
            eventBus.post(this.providerEvent);
        }
        return this.providerEvent.isAnyProviderEnabled();
    }


    public LocationJsonObject buildLocationJson(Location location)
    {
        // Unlike recordLocation, this tolerates a location with no extras.
        Bundle extras   = location.getExtras();
        if (extras == null) { extras = new Bundle(); }

        LocationJsonObject json = new LocationJsonObject(this);
        LocationJsonObject coords = new LocationJsonObject(this);
        LocationJsonObject activityJson  = new LocationJsonObject(this);

        try {
            // The result has nested sections for coordinates and activity, plus optional provider,
            // geofence, motion-change and extras sections, each chosen by keys present in the
            // location's extras.
            if (extras.containsKey(SingleLocationRequest.finish(LocationEvent.decode("")))) {
                json.put(SingleLocationRequest.finish(LocationEvent.decode("")), true);
            }

            coords.put(SingleLocationRequest.finish(LocationEvent.decode("")), location.getLatitude());
            coords.put(SingleLocationRequest.finish(LocationEvent.decode("")), location.getLongitude());

            coords.put(SingleLocationRequest.finish(LocationEvent.decode("")), location.getAccuracy());
            // Speed, bearing and altitude are -1.0 when the Location does not carry the value.
            coords.put(SingleLocationRequest.finish(LocationEvent.decode("")), (location.hasSpeed()) ? location.getSpeed() : -1.0);
            coords.put(SingleLocationRequest.finish(LocationEvent.decode("")), (location.hasBearing()) ? location.getBearing() : -1.0);
            coords.put(SingleLocationRequest.finish(LocationEvent.decode("")), (location.hasAltitude()) ? location.getAltitude() : -1.0);

            // Before any activity recognition result arrives, the section gets a fixed type with
            // confidence 100.
            if (this.detectedActivity != null) {
                activityJson.put(SingleLocationRequest.finish(LocationEvent.decode("")), this.translateActivityType(this.detectedActivity.getType()));
                activityJson.put(SingleLocationRequest.finish(LocationEvent.decode("")), this.detectedActivity.getConfidence());
            } else {
                activityJson.put(SingleLocationRequest.finish(LocationEvent.decode("")), SingleLocationRequest.finish(LocationEvent.decode("")));
                activityJson.put(SingleLocationRequest.finish(LocationEvent.decode("")), 100);
            }
            json.put(SingleLocationRequest.finish(LocationEvent.decode("")), activityJson);

            // Several sections below can set event, and the last one written wins. A null value
            // passed to JSONObject.put removes the key, so the key is left out when no event
            // applies.
            String event = null;

            if (extras.containsKey(SingleLocationRequest.finish(LocationEvent.decode("")))) {
                event = extras.getString(SingleLocationRequest.finish(LocationEvent.decode("")));
                if (event.equalsIgnoreCase(SingleLocationRequest.finish(LocationEvent.decode(""))) && (this.providerEvent != null)) {
                    json.put(SingleLocationRequest.finish(LocationEvent.decode("")), this.providerEvent.d());
                }
            }
            if (extras.containsKey(SingleLocationRequest.finish(LocationEvent.decode("")))) {
                json.put(SingleLocationRequest.finish(LocationEvent.decode("")), extras.getFloat(SingleLocationRequest.finish(LocationEvent.decode(""))));
            }
            if (extras.containsKey(SingleLocationRequest.finish(LocationEvent.decode("")))) {
                LocationJsonObject geofenceJson  = new LocationJsonObject(this);
                geofenceJson.put(SingleLocationRequest.finish(LocationEvent.decode("")), extras.getBoolean(SingleLocationRequest.finish(LocationEvent.decode(""))));
                geofenceJson.put(SingleLocationRequest.finish(LocationEvent.decode("")), extras.getFloat(SingleLocationRequest.finish(LocationEvent.decode(""))));
                json.put(SingleLocationRequest.finish(LocationEvent.decode("")), geofenceJson);
            }
            if (extras.containsKey(SingleLocationRequest.finish(LocationEvent.decode("")))) {
                LocationJsonObject motionChangeJson  = new LocationJsonObject(this);
                motionChangeJson.put(SingleLocationRequest.finish(LocationEvent.decode("")), extras.getString(SingleLocationRequest.finish(LocationEvent.decode(""))));
                motionChangeJson.put(SingleLocationRequest.finish(LocationEvent.decode("")), extras.getString(SingleLocationRequest.finish(LocationEvent.decode(""))));
                json.put(SingleLocationRequest.finish(LocationEvent.decode("")), motionChangeJson);
                event = SingleLocationRequest.finish(LocationEvent.decode(""));
            }

            JSONObject jsonForJSON = null;

            if (extras.containsKey(SingleLocationRequest.finish(LocationEvent.decode("")))) {
                // A malformed stored string throws JSONException, which is caught below.
                JSONObject extrasJson = new JSONObject(extras.getString(SingleLocationRequest.finish(LocationEvent.decode(""))));
                if (extrasJson.has(SingleLocationRequest.finish(LocationEvent.decode("")))) {
                    jsonForJSON = extrasJson.getJSONObject(SingleLocationRequest.finish(LocationEvent.decode("")));
                }
            }

            // Config extras are merged first and per-location extras second, so a repeated key
            // takes the location's value. Example: config {a:1, b:2} and location {b:3} give {a:1,
            // b:3}. The section is only added when a source exists.
            LocationJsonObject compositeExtrasJson = new LocationJsonObject(this);

            List<JSONObject> sources = new ArrayList<JSONObject>();
            if (TSConfig.getInstance(this.context).toJson().has(SingleLocationRequest.finish(LocationEvent.decode("")))) {
                sources.add(TSConfig.getInstance(this.context).getExtras());
            }
            if (jsonForJSON != null) {
                sources.add(jsonForJSON);
            }
            if (!sources.isEmpty()) {
                for (JSONObject myJSON : sources) {
                    Iterator iterator = myJSON.keys();
                    while (iterator.hasNext()){
                        String key = (String) iterator.next();
                        compositeExtrasJson.put(key, myJSON.get(key));
                    }
                }
                json.put(SingleLocationRequest.finish(LocationEvent.decode("")), compositeExtrasJson);
            }

            if (extras.containsKey(SingleLocationRequest.finish(LocationEvent.decode("")))) {
                json.put(SingleLocationRequest.finish(LocationEvent.decode("")), true);
                event = SingleLocationRequest.finish(LocationEvent.decode(""));
            }

            json.put(SingleLocationRequest.finish(LocationEvent.decode("")), event);

            json.put(SingleLocationRequest.finish(LocationEvent.decode("")), extras.getBoolean(SingleLocationRequest.finish(LocationEvent.decode(""))));
            // Reuses an id string already in extras. Otherwise a random UUID is made on each call,
            // so building the JSON twice for such a location gives two different ids.
            json.put(SingleLocationRequest.finish(LocationEvent.decode("")), extras.getString(SingleLocationRequest.finish(LocationEvent.decode("")), String.valueOf(UUID.randomUUID())));

            json.put(SingleLocationRequest.finish(LocationEvent.decode("")), coords);
            // The timestamp comes from the Location's time, formatted by TSLocation.formatDate.
            json.put(SingleLocationRequest.finish(LocationEvent.decode("")), TSLocation.formatDate(location.getTime()));

        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(SingleLocationRequest.finish(LocationEvent.decode(""))));
            e.printStackTrace();
            // On a JSON error the partly built object is returned, so callers never see the
            // exception.
            return json;
        }
        return json;
    }

    /**
     * Maps DetectedActivity type constants to names. Any type not listed uses the default branch.
     */
    public String translateActivityType(int type) {
        String typeName;

        switch (type) {
            case DetectedActivity.STILL:
                typeName = SingleLocationRequest.finish(LocationEvent.decode(""));
                break;
            case DetectedActivity.WALKING:
                typeName = SingleLocationRequest.finish(LocationEvent.decode(""));
                break;
            case DetectedActivity.ON_FOOT:
                typeName = SingleLocationRequest.finish(LocationEvent.decode(""));
                break;
            case DetectedActivity.RUNNING:
                typeName = SingleLocationRequest.finish(LocationEvent.decode(""));
                break;
            case DetectedActivity.IN_VEHICLE:
                typeName = SingleLocationRequest.finish(LocationEvent.decode(""));
                break;
            case DetectedActivity.ON_BICYCLE:
                typeName = SingleLocationRequest.finish(LocationEvent.decode(""));
                break;
            case DetectedActivity.TILTING:
                typeName = SingleLocationRequest.finish(LocationEvent.decode(""));
                break;
            case DetectedActivity.UNKNOWN:
                typeName = SingleLocationRequest.finish(LocationEvent.decode(""));
                break;
            default:
                typeName = SingleLocationRequest.finish(LocationEvent.decode(""));
        }
        return typeName;
    }

    /**
     * Posts a LocationErrorEvent.
     * @param error
     */
    private void reportError(Integer error) {
        // Logs the code and posts a LocationErrorEvent so subscribers receive the same error codes
        // as request callbacks.
        TSLog.logger.info(TSLog.header(SingleLocationRequest.finish(LocationEvent.decode("")) + error));
        LocationErrorEvent errorEvent = new LocationErrorEvent(error);
        EventBus.getDefault().post(errorEvent);
    }
}
