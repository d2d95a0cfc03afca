/*
 * Runs as an Android background service that tracks the device with Google Play Services. It
 * switches between a moving mode, with periodic fused location updates, and a stationary mode,
 * driven by activity-recognition results. Commands arrive as Bundles on the default EventBus, and
 * replies go back on the same bus as Bundles carrying a "response" key; locations, activity
 * results and geofencing events also arrive on the bus as their own event types. Configuration and
 * persisted state (isMoving, geofences, activityIsActive) live in the SharedPreferences file named
 * by TAG. Locations are stored through a LocationDAO and can be POSTed to a configured url on
 * AsyncTask threads. onStartCommand must run before onConnected, where the PendingIntents are
 * built and tracking actually begins.
 */
package com.dorbefen.locationmanager;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.TSLocation;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;

import de.greenrobot.event.EventBus;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background location-tracking service.  Stops when the app is terminated if stopOnTerminate is true.
 */
public class BackgroundGeolocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * TAG also names the SharedPreferences file used everywhere here (getSharedPreferences(TAG,
     * 0)), so changing it loses every stored config value, the cached isMoving flag and the
     * persisted geofences.
     */
    private static final String TAG = "TSLocationManager";
    /**
     * locationToJson pairs this pattern with a UTC time zone; the trailing 'Z' is a quoted
     * literal, so the text is only correct because the formatter's zone is set to UTC there.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    
    /**
     * Assigned in onStartCommand and set back to null in cleanUp; isInstanceCreated reports
     * liveness from this field alone.
     */
    private static BackgroundGeolocationService instance = null;

    // Event codes passed to the main activity on a forced reload
    public static final int FORCE_RELOAD_LOCATION_CHANGE        = 1;
    public static final int FORCE_RELOAD_MOTION_CHANGE          = 2;
    public static final int FORCE_RELOAD_GEOLOCATION            = 3;
    
    // Commands recognized by this service
    public static final String ACTION_SET_CONFIG                = "setConfig";
    public static final String ACTION_GET_LOCATIONS             = "getLocations";
    public static final String ACTION_CHANGE_PACE               = "changePace";
    public static final String ACTION_ON_MOTION_CHANGE          = "onMotionChange";
    public static final String ACTION_ON_GEOFENCE               = "onGeofence";
    public static final String ACTION_SYNC                      = "sync";
    public static final String ACTION_GET_ODOMETER              = "getOdometer";
    public static final String ACTION_RESET_ODOMETER            = "resetOdometer";
    public static final String ACTION_ADD_GEOFENCE              = "addGeofence";
    public static final String ACTION_GET_GEOFENCES             = "getGeofences";
    public static final String ACTION_REMOVE_GEOFENCE           = "removeGeofence";
    public static final String ACTION_PLAY_SOUND                = "playSound";
    public static final String ACTION_GET_CURRENT_POSITION      = "getCurrentPosition";

    /**
     * Created again on every onStartCommand; every read, insert, prune and delete of stored
     * locations goes through it, including calls from PostLocationTask's background threads.
     */
    private LocationDAO locationDAO;

    /**
     * Rebuilt on every onStartCommand after the previous client is disconnected; the geofence,
     * activity and location calls in this class expect it to be connected.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Created lazily by onStartCommand (debug only), playSound or startTone, and released in
     * cleanUp.
     */
    private ToneGenerator toneGenerator;
    
    private PendingIntent activityRecognitionPI;            // <-- fired by ActivityRecognition API
    /**
     * The continuous and one-shot location PendingIntents wrap the same LocationService intent;
     * onConnected gives them request codes 0 and 1 so they stay distinct, and removing
     * singleLocationUpdatePI after a current-position fix leaves the continuous stream running.
     */
    private PendingIntent locationUpdatePI;        // <-- fired by FusedLocationProvider API
    private PendingIntent singleLocationUpdatePI;

    
    // Proximity Geofences
    private Map<String, TSGeofence> geofences = new HashMap<String, TSGeofence>();
    
    /**
     * Returns a static boolean indicating whether this service is active or not.
     */
    public static boolean isInstanceCreated() {
    	// True from the first onStartCommand until cleanUp runs in onDestroy; a service that was
    	// created but never started still reports false.
    	if (BackgroundGeolocationService.instance != null) {
    		return true;
    	}
    	return false;
    }

    /**
     * locationRequest is rebuilt from SharedPreferences each time requestLocationUpdates actually
     * issues a request; singleLocationRequest is rebuilt for every current-position request.
     */
    private LocationRequest locationRequest;
    private LocationRequest singleLocationRequest;

    // Config options with defaults
    private Integer desiredAccuracy                         = 10;
    /**
     * These defaults apply only while the matching SharedPreferences key is absent; applyConfig
     * overwrites each field whose key is present. desiredAccuracy 10 maps to balanced-power
     * priority, and distanceFilter becomes the request's smallest displacement in metres.
     */
    private Float distanceFilter                            = 50f;
    private Boolean isDebugging                             = false;
    private Boolean stopOnTerminate                         = false;
    /**
     * Millisecond intervals: updates are requested every 60000 ms (one minute), but the fused
     * provider may deliver as often as every 30000 ms; activity results are requested every 60000
     * ms.
     */
    private Integer locationUpdateInterval                  = 60000;
    private Integer fastestLocationUpdateInterval           = 30000;
    private long activityRecognitionInterval                = 60000;
    /**
     * Compared with >= against DetectedActivity confidence, so an activity reported at 79 never
     * toggles the pace while one at 80 can.
     */
    private Integer minimumActivityRecognitionConfidence    = 80;   // 80%
    /**
     * DetectedActivity type codes that count as moving; applyConfig always assigns this, so the
     * activity handler depends on applyConfig having run first.
     */
    private ArrayList<Integer> triggerActivities;
    private Boolean forceReloadOnLocationChange             = false;
    private Boolean forceReloadOnMotionChange               = false;
    private Boolean forceReloadOnGeofence                   = false;
    /**
     * stopAfterElapsedMinutes of 0 disables the service deadline; stopTimeout is in minutes, and 0
     * makes a non-moving activity switch to stationary at once; maxDaysToPersist is handed to
     * locationDAO.prune.
     */
    private Integer stopAfterElapsedMinutes                 = 0;
    private long stopTimeout                                = 0;
    private Integer maxDaysToPersist                        = 1;
    
    // HTTP Config options
    private String url      = null;
    /**
     * A JSON body template shared by every upload: each POST writes "location" and "device_id"
     * into this same object, so the body holds every configured key plus those two. Each key in
     * headers becomes an HTTP request header.
     */
    private JSONObject params = new JSONObject();
    private JSONObject headers = new JSONObject();
    /**
     * autoSync decides whether each new fix and each stop trigger an upload; batchSync picks one
     * POST carrying an array over one POST per record.
     */
    private Boolean autoSync = true;
    private Boolean batchSync = false;

    // State machine properties
    private float odometer                                  = 0f;
    /**
     * Set true in onStartCommand; until then setPace, requestLocationUpdates and
     * requestSingleLocationUpdate return without doing anything.
     */
    private Boolean isEnabled                               = false;
    /**
     * Stays null until the first setPace call, which onConnected always makes.
     */
    private Boolean isMoving                                = null;
    /**
     * Raised by setPace when the pace flips and cleared by fireMotionStateChanged; a change to
     * moving is reported with the next location fix.
     */
    private Boolean motionStateChanged                      = false;
    /**
     * Raised by forceMainActivityReload and cleared by isMainActivityActive once the UI reports
     * itself active; while it is raised, location fixes skip motion and reload handling, and
     * geofence reloads are suppressed.
     */
    private Boolean isLoadingActivity                       = false;
    /**
     * Guards requestLocationUpdates against issuing a second continuous request; both
     * removeLocationUpdates and removeActivityUpdates reset it.
     */
    private Boolean isUpdatingLocation                      = false;
    /**
     * Tells the location handler that the next fix answers a one-shot current-position request.
     */
    private Boolean isAcquiringCurrentPosition              = false;
    /**
     * Elapsed-realtime milliseconds, taken from the ActivityRecognitionResult when a stop was
     * first seen; 0 means no stopTimeout countdown is pending.
     */
    private long stoppedAt                                  = 0;
    
    /**
     * Start of the current 24-hour pruning window; set after the startup prune and moved forward
     * each time the location handler prunes again.
     */
    private Calendar lastPrunedAt;
    
    // Time-based tracking properties
    private Date stopUpdatingLocationAt;

    /**
     * The last known location captured on going stationary, cleared when moving starts; the
     * activity handler reads null here as "no stationary position yet".
     */
    private Location stationaryLocation;
    /**
     * The previous fix, kept only for odometer distance; it is not cleared on stop.
     */
    private Location lastLocation;
    
    /**
     * Most probable activity from the latest result; it is attached to every stored location, and
     * while it is null the location JSON has no "activity" key.
     */
    private DetectedActivity currentActivity;
    
    /**
     * The pending sync reply; non-null means a sync upload is in flight, and
     * PostLocationTask.onPostExecute fills in "success", posts it and clears it.
     */
    private Bundle syncResponse;
    
    /*
     * Returns START_NOT_STICKY when stopOnTerminate is set, otherwise START_STICKY.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assigned first so that isInstanceCreated reports true for the rest of startup.
        instance = this;

        // onStartCommand runs on every startService call, and the guard keeps repeated starts from
        // registering the same subscriber twice.
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
        
        // Enabled before any tracking call, since setPace and the request methods do nothing while
        // isEnabled is false.
        isEnabled = true;
        Log.i(TAG, "----------------------------------------");
        Log.i(TAG, "- Start BackgroundGeolocationService");
        // Config is applied before the client connects, so onConnected sees the stored
        // stopOnTerminate and intervals.
        applyConfig();
        Log.i(TAG, "----------------------------------------");
        
        // Tones are only pre-created in debug mode; startTone plays nothing unless isDebugging is
        // true.
        if (isDebugging && toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        }
        
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            Log.i(TAG, "- Connecting to GooglePlayServices...");

            // Each restart replaces the client, and the old one is disconnected first so only one
            // client is connected with this service as its callback.
            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
            // Init LocationService API, connect.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // connect() returns at once; the rest of the setup continues in onConnected when the
            // connection completes.
            googleApiClient.connect();
        } else {
            // Without Play Services no client is built, so onConnected never runs and tracking
            // never starts, although the DAO below is still created and pruned.
            Log.e(TAG, "- GooglePlayServices unavailable");
        }
        
        locationDAO = new SQLiteLocationDAO(getApplicationContext());
        // applyConfig never reads maxDaysToPersist from preferences, so this prune uses the
        // field's default of 1.
        locationDAO.prune(maxDaysToPersist);
        
        // Marks this prune as the start of the window that onEventMainThread(Location) checks.
        lastPrunedAt = Calendar.getInstance();

        // START_STICKY asks Android to recreate the service after its process is killed;
        // START_NOT_STICKY lets it stay stopped.
        return (stopOnTerminate) ? START_NOT_STICKY : START_STICKY;
    }
    
    /*
     * Read the config-options from SharedPreferences into a native config, used to manage LocationService
     */
    private void applyConfig() {
        // Each key is read only when present, so an absent key keeps the field's current value;
        // after a reconfiguration that is the previously applied value, not the default.
        SharedPreferences settings = getSharedPreferences(TAG, 0);
        if (settings.contains("debug")) {
            isDebugging                         = settings.getBoolean("debug", isDebugging);
        }
        if (settings.contains("distanceFilter")) {
            distanceFilter                      = settings.getFloat("distanceFilter", distanceFilter);
        }
        if (settings.contains("desiredAccuracy")) {
            desiredAccuracy                     = settings.getInt("desiredAccuracy", desiredAccuracy);
        }
        if (settings.contains("locationUpdateInterval")) {
            locationUpdateInterval              = settings.getInt("locationUpdateInterval", locationUpdateInterval);
        }
        if (settings.contains("minimumActivityRecognitionConfidence")) { 
            minimumActivityRecognitionConfidence  = settings.getInt("minimumActivityRecognitionConfidence", minimumActivityRecognitionConfidence);
        }
        if (settings.contains("triggerActivities")) {
            // triggerActivities is always reassigned: a stored list replaces it, and an absent key
            // restores the five default moving activities.
            triggerActivities                   = translateTriggerActivities(settings.getString("triggerActivities", ""));
        } else {
            triggerActivities                   = translateTriggerActivities("in_vehicle, on_bicycle, on_foot, running, walking");
        }
        if (settings.contains("fastestLocationUpdateInterval")) {
            fastestLocationUpdateInterval       = settings.getInt("fastestLocationUpdateInterval", fastestLocationUpdateInterval);
        }
        if (settings.contains("activityRecognitionInterval")) {
            activityRecognitionInterval         = settings.getLong("activityRecognitionInterval", activityRecognitionInterval);
        }
        if (settings.contains("stopAfterElapsedMinutes")) {
            stopAfterElapsedMinutes = settings.getInt("stopAfterElapsedMinutes", stopAfterElapsedMinutes);
            if (stopAfterElapsedMinutes > 0) {
                // The deadline is measured from the moment applyConfig runs, so every
                // reconfiguration restarts the countdown; for example, 30 minutes gives now plus
                // 1,800,000 ms. A value of 0 leaves any earlier deadline as it was.
                stopUpdatingLocationAt = new Date(System.currentTimeMillis() + (stopAfterElapsedMinutes * 60*1000));
            }
        }
        if (settings.contains("stopTimeout")) {
            stopTimeout                         = settings.getLong("stopTimeout", stopTimeout);
        }
        if (settings.contains("stopOnTerminate")) {
            stopOnTerminate                     = settings.getBoolean("stopOnTerminate", stopOnTerminate);
        }
        if (settings.contains("forceReloadOnLocationChange")) {
            forceReloadOnLocationChange         = settings.getBoolean("forceReloadOnLocationChange", forceReloadOnLocationChange);
        }
        if (settings.contains("forceReloadOnMotionChange")) {
            forceReloadOnMotionChange           = settings.getBoolean("forceReloadOnMotionChange", forceReloadOnMotionChange);
        }
        if (settings.contains("forceReloadOnGeofence")) {
            forceReloadOnGeofence               = settings.getBoolean("forceReloadOnGeofence", forceReloadOnGeofence);
        }
        if (settings.contains("distanceFilter")) {
            distanceFilter                      = settings.getFloat("distanceFilter", distanceFilter);
        }
        if (settings.contains("url")) {
            // While url stays null, onSync works in local mode and no automatic uploads are
            // scheduled.
            url                                 = settings.getString("url", null);
        }
        if (settings.contains("batchSync")) {
            batchSync                           = settings.getBoolean("batchSync", batchSync);
        }
        if (settings.contains("autoSync")) {
            autoSync                            = settings.getBoolean("autoSync", autoSync);
        }
        if (settings.contains("params")) {
            try {
                // A malformed stored string is logged and the previous params object is kept;
                // headers below behave the same way.
                params = new JSONObject(settings.getString("params", "{}"));
            } catch (JSONException e) {
                Log.w(TAG, "- Faile to parse #params to JSONObject");
            }
        }
        if (settings.contains("headers")) {
            try {
                headers = new JSONObject(settings.getString("headers", "{}"));
            } catch (JSONException e) {
                Log.w(TAG, "- Failed to parse #headers to JSONObject");
            }
        }
        Log.i(TAG, "  debug: " + isDebugging);
        Log.i(TAG, "  distanceFilter: " + distanceFilter);
        Log.i(TAG, "  desiredAccuracy: " + desiredAccuracy);
        Log.i(TAG, "  locationUpdateInterval: " + locationUpdateInterval);
        Log.i(TAG, "  fastestLocationUpdateInterval: " + fastestLocationUpdateInterval);
        Log.i(TAG, "  activityRecognitionInterval: " + activityRecognitionInterval);
        Log.i(TAG, "  triggerActivities: " + triggerActivities);
        Log.i(TAG, "  minimumActivityRecognitionConfidence: " + minimumActivityRecognitionConfidence);
        Log.i(TAG, "  stopTimeout: " + stopTimeout);
        Log.i(TAG, "  stopOnTerminate: " + stopOnTerminate);
        Log.i(TAG, "  forceReloadOnLocationChange: " + forceReloadOnLocationChange);
        Log.i(TAG, "  forceReloadOnMotionChange: " + forceReloadOnMotionChange);
        Log.i(TAG, "  forceReloadOnGeofence: " + forceReloadOnGeofence);
        Log.i(TAG, "  isMoving: " + isMoving);
        Log.i(TAG, "  url: " + url);
        Log.i(TAG, "  batchSync: " + batchSync);
        Log.i(TAG, "  autoSync: " + autoSync);
        // The deadline is only logged when one is configured.
        if (stopAfterElapsedMinutes > 0) {
            Log.i(TAG, "  stopAfterElapsedMinutes: " + stopAfterElapsedMinutes);
        }
    }
    
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }
    /**
     * A failed connection is ignored, so the service keeps running with no location or activity
     * tracking.
     */
    public void onConnectionFailed(ConnectionResult arg0) {
    }

    /**
     * Restores the motion-state, starts activity recognition and re-adds persisted geofences
     */
    @SuppressWarnings("deprecation")
    public void onConnected(Bundle arg0) {
        Log.i(TAG, "- GooglePlayServices connected");
        // Configure ActivityRecognition API
        Intent arsIntent = new Intent(this, ActivityRecognitionService.class);
        // FLAG_CANCEL_CURRENT replaces any PendingIntent left from an earlier connection, and
        // FLAG_MUTABLE lets the recognition result be added to the intent when it fires.
        activityRecognitionPI = PendingIntent.getService(this, 0, arsIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        // Configure FusedLocationProvider API
        Intent locIntent = new Intent(this, LocationService.class);
        locationUpdatePI = PendingIntent.getService(this, 0, locIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        singleLocationUpdatePI = PendingIntent.getService(this, 1, locIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Restore the cached motion-state unless stopOnTerminate is set or no state was cached.
        SharedPreferences settings = getSharedPreferences(TAG, 0);

        // With stopOnTerminate set, or before any pace was cached, tracking starts stationary,
        // which also captures a stationary location; otherwise the cached pace is restored, so a
        // restarted service resumes moving if it was moving.
        if (stopOnTerminate || !settings.contains("isMoving")) {
        	setPace(false);
        } else {
            isMoving = settings.getBoolean("isMoving", false);
            setPace(isMoving);
        }

        // Activity updates, geofence re-registration and the startup position request all need a
        // live connection, so they only run while it is still connected.
        if (googleApiClient.isConnected()) {
            // Start activity recognition
            requestActivityUpdates();

            // Re-popluate geofences from hard-drive
            hydrateGeofences();
            
            // A startup position is only requested when the activityIsActive preference says the
            // UI is running.
            if (isMainActivityActive()) {
                onGetCurrentPosition();
            }
        }
    }
    /**
     * Suspension is ignored; tracking resumes only through a new onStartCommand and connection.
     */
    public void onConnectionSuspended(int arg0) {}
    
    
    private void onSync() {
    	// Only one sync may be in flight: while syncResponse is set, a second request is answered
    	// at once with success false and no upload is started.
    	if (syncResponse != null) {
    		Bundle response = new Bundle();
    		response.putString("name", ACTION_SYNC);
    		response.putBoolean("response", true);
    		response.putBoolean("success", false);
    		response.putString("message", "A sync action is already pending");
    		EventBus.getDefault().post(response);
    		return;
    	}
    	
    	// The reply starts as a failure with an empty message, and each branch below changes only
    	// what it needs.
    	Bundle response = new Bundle();
    	response.putString("name", ACTION_SYNC);
    	response.putBoolean("response", true);
    	response.putBoolean("success", false);
    	response.putString("message", "");
    	
        if (url != null) {
            if (isNetworkAvailable()) {
                // These records go to the upload task, which deletes delivered ones and unlocks
                // failed ones in per-record mode.
                List<TSLocation> rs = locationDAO.allWithLocking();
                JSONArray data = new JSONArray();
                // The reply is stored in syncResponse and posted later by onPostExecute on this
                // same main thread, so the "data" written after scheduling still reaches the
                // caller; "[]" is only a placeholder until then.
                response.putString("data", data.toString());
                
                if (!rs.isEmpty()) {
                	syncResponse = response;
                	schedulePostLocations(rs);
                    
                    for (TSLocation location : rs) {
                        data.put(location.json);
                    }
                    response.putString("data", data.toString());
                } else {
                	// An empty store is answered at once as a success with "[]", without starting
                	// a task.
                	response.putBoolean("success", true);
                	EventBus.getDefault().post(response);
                }
            } else {
            	// With no network the reply goes out at once as a failure, and the stored
            	// locations stay in place.
            	response.putString("message", "No network connection");
                EventBus.getDefault().post(response);
            }
        } else {
            // With no url, sync acts as read-and-clear: every stored location is returned in the
            // reply and deleted from the store.
            List<TSLocation> rs = locationDAO.all();
            locationDAO.destroyAll(rs);
            JSONArray data = new JSONArray();
            if (!rs.isEmpty()) {
                for (TSLocation location : rs) {
                    data.put(location.json);
                }
            }
            response.putString("data", data.toString());
            response.putBoolean("success", true);
        	EventBus.getDefault().post(response);
        }
    }
 
    /**
     * Change plugin settings
     */
    private void onSetConfig(Bundle event) {
        // With the client connected, both update streams are removed first. removeLocationUpdates
        // clears isUpdatingLocation, so the request below is rebuilt with the new settings instead
        // of being skipped by its guard.
        boolean connected = googleApiClient != null && googleApiClient.isConnected();
        if (connected) {
            removeActivityUpdates();
            removeLocationUpdates();
        }
        Log.i(TAG, "----------------------------------------");
        Log.i(TAG, "- reconfigure BackgroundGeolocationService");
        applyConfig();
        Log.i(TAG, "----------------------------------------");
        if (connected) {
            requestActivityUpdates();
            // Location updates are only resumed when moving; Boolean.TRUE.equals also treats a
            // still-null isMoving as not moving.
            if (Boolean.TRUE.equals(isMoving)) {
                requestLocationUpdates();
            }
        }
    }

    /**
     * Create a geofencing region from the event provided to addGeofence
     */
    private void onAddGeofence(Bundle event) {
        Log.i(TAG, "- onAddGeofence: " + event);
        String identifier = event.getString("identifier");
        // Re-adding an existing identifier first removes the old platform registration and map
        // entry, so each identifier has only one geofence.
        if (geofences.containsKey(identifier)) {
            removeGeofence(identifier);
        }
        // Either notification flag defaults to false when the request omits it.
        boolean notifyOnEnter = false;
        boolean notifyOnExit = false;
        if (event.containsKey("notifyOnEnter")) {
            notifyOnEnter = event.getBoolean("notifyOnEnter");
        }
        if (event.containsKey("notifyOnExit")) {
            notifyOnExit = event.getBoolean("notifyOnExit");
        }
        TSGeofence geofence = new TSGeofence(identifier, event.getFloat("radius"), event.getDouble("latitude"), event.getDouble("longitude"), notifyOnEnter, notifyOnExit);
        // The geofence is stored in the map and persisted before registration, so a later
        // hydrateGeofences re-adds it even though the result of addGeofences is not checked here.
        geofences.put(geofence.identifier, geofence);
        persistGeofences();
        LocationServices.GeofencingApi.addGeofences(
                googleApiClient,
                geofence.getGeofencingRequest(),
                geofence.getGeofencePendingIntent(this)
        );
    }

    private void onGetGeofences(Bundle event) {
        Log.i(TAG, "- onGetGeofences: " + event);
        Bundle response = new Bundle();
        response.putBoolean("response", true);
        // The reply echoes the request's name and is built from the persisted JSON rather than the
        // in-memory map; a stored string that fails to parse yields "[]".
        response.putString("name", event.getString("name"));
        
        JSONArray json = new JSONArray();
        SharedPreferences settings = getSharedPreferences(TAG, 0);
        if (settings.contains("geofences")) {
            try {
                json = new JSONArray(settings.getString("geofences", "[]"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        response.putString("data", json.toString());
        EventBus.getDefault().post(response);
    }

    /**
     * Change pace to moving/not-moving
     */
    private void onSetPace(Bundle event) {
        // Bundle.getBoolean returns false when the key is missing, so a changePace request without
        // "isMoving" switches to stationary.
        Boolean moving = event.getBoolean("isMoving");
        setPace(moving);
        
        Bundle response = new Bundle();
        response.putString("name", ACTION_CHANGE_PACE);
        response.putBoolean("response", true);
        response.putBoolean("isMoving", moving);
        EventBus.getDefault().post(response);
    }

    /**
     * Get a list of the unposted locations
     */
    private void onGetLocations() {
        Bundle response = new Bundle();
        response.putString("name", ACTION_GET_LOCATIONS);
        response.putBoolean("response", true);
        
        // Read-only: unlike onSync, the locations stay queued for upload after being returned.
        List<TSLocation> rs = locationDAO.all();
        JSONArray data = new JSONArray();
        for (TSLocation location : rs) {
            data.put(location.json);
        }
        response.putString("data", data.toString());
        
        EventBus.getDefault().post(response);
    }
    
    private void onGetOdometer() {
        Bundle response = new Bundle();
        response.putString("name", ACTION_GET_ODOMETER);
        response.putBoolean("response", true);
        response.putBoolean("success", true);
        // The odometer holds metres since start or the last reset; it lives only in memory, so a
        // new service instance starts again at 0.
        response.putFloat("data", odometer);
        EventBus.getDefault().post(response);
    }
    
    private void onGetCurrentPosition() {
        // No reply is posted here; the fix arrives through the normal location handler, which
        // persists it like any other and then ends the one-shot request.
        isAcquiringCurrentPosition = true;
        requestSingleLocationUpdate();
    }
    
    private void onResetOdometer() {
        odometer = 0.0f;
        Bundle response = new Bundle();
        response.putString("name", ACTION_RESET_ODOMETER);
        response.putBoolean("response", true);
        response.putBoolean("success", true);
        EventBus.getDefault().post(response);
    }

    /**
     * Play a sound
     * @param soundId
     */
    private void playSound(int soundId) {
        // Unlike startTone, this plays whether or not debugging is on; soundId is passed straight
        // to ToneGenerator as a tone type.
        final int toneDuration = 1000;
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        }
        toneGenerator.startTone(soundId, toneDuration);
    }

    /**
     * Receives bundle-events 
     * @param event
     */
    public void onEventMainThread(Bundle event) {
    	// Ignore "response" events
    	if (event.containsKey("response")) {
    		// The service posts its own replies on this bus, so without this early return it would
    		// receive them as commands; any Bundle carrying a "response" key is skipped.
    		return;
    	}
        Log.i(TAG, "- command received: " + event);
        String name = event.getString("name");
        // A name that matches no branch is logged above and then ignored.
        if (ACTION_SET_CONFIG.equalsIgnoreCase(name)) {
            onSetConfig(event);
        } else if (ACTION_GET_LOCATIONS.equalsIgnoreCase(name)) {
            onGetLocations();
        } else if (ACTION_CHANGE_PACE.equalsIgnoreCase(name)) {
            onSetPace(event);
        } else if (ACTION_SYNC.equalsIgnoreCase(name)) {
            onSync();
        }  else if (ACTION_GET_ODOMETER.equalsIgnoreCase(name)) {
            onGetOdometer();
        } else if (ACTION_RESET_ODOMETER.equalsIgnoreCase(name)) {
            onResetOdometer();
        } else if (ACTION_ADD_GEOFENCE.equalsIgnoreCase(name)) {
            onAddGeofence(event);
        } else if (ACTION_REMOVE_GEOFENCE.equalsIgnoreCase(name)) {
            removeGeofence(event.getString("identifier"));
        } else if (ACTION_GET_GEOFENCES.equalsIgnoreCase(name)) {
            onGetGeofences(event);
        } else if (ACTION_PLAY_SOUND.equalsIgnoreCase(name)) {
            playSound(event.getInt("soundId"));
        } else if (ACTION_GET_CURRENT_POSITION.equalsIgnoreCase(name)) {
            onGetCurrentPosition();
        }
    }
    
    /**
     * Receives an activity-recognition result.
     * @param result
     */
    public void onEventMainThread(ActivityRecognitionResult result) {
        // currentActivity is updated before any early return, so even a result that causes no
        // toggle changes the activity stamped onto later locations.
        currentActivity         = result.getMostProbableActivity();
        String activityName     = getActivityName(currentActivity.getType());
        int confidence          = currentActivity.getConfidence();

        Log.i(TAG, "- Activity received: " + activityName + ", confidence: " + confidence);

        if (stopUpdatingLocationAt != null) {
            // The deadline is compared with the result's wall-clock time; once it has passed the
            // deadline is cleared and the service stops itself.
            Date now = new Date(result.getTime());
            if (now.after(stopUpdatingLocationAt)) {
            	Log.i(TAG, "- Elapsed minutes has expired.  Stopping service");
            	stopUpdatingLocationAt = null;
                stopSelf();
                return;
            }
        }

        // With stopOnTerminate set, the first activity result that arrives while the UI is not
        // active stops the service.
        if (!isMainActivityActive() && stopOnTerminate) {
            stopSelf();
            return;
        }
        
        boolean wasMoving = isMoving;
        // Moving is decided only by membership in triggerActivities; confidence is checked later,
        // just before a toggle.
        boolean nowMoving = triggerActivities.contains(currentActivity.getType());
        
        boolean startedMoving = (!wasMoving && nowMoving);
        boolean justStopped = (wasMoving && !nowMoving);
        // initialState lets a non-moving result re-run setPace(false) while no stationary location
        // is held, for example after getLastLocation returned null.
        boolean initialState = (!nowMoving && (stationaryLocation == null));
        
        // Example with stopTimeout 5: moving, then a still result at 1,000,000 ms sets stoppedAt
        // and returns. A result at 1,180,000 ms gives 3 minutes and returns. One at 1,300,000 ms
        // gives 5 minutes, sets justStopped and falls through. A moving result during the wait
        // skips both branches and the reset below cancels the countdown.
        if (justStopped && (stopTimeout > 0) && (stoppedAt == 0)) {
            // Stop condition just started:  remember when
            stoppedAt = result.getElapsedRealtimeMillis();
            return;
        } else if (!nowMoving && (stoppedAt > 0)) {
            // Wait for the configured number of minutes before stopping
            long elapsedMillis = result.getElapsedRealtimeMillis() - stoppedAt;
            // toMinutes truncates, so 4 minutes 59 seconds counts as 4 and still waits.
            long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);
            Log.i(TAG, "- Waiting for stopTimeout ("+stopTimeout+" min): elapsed min: " + elapsedMinutes);
            if (elapsedMinutes < stopTimeout) {
                return;
            }
            justStopped = true;
        }
        
        // Toggling decision-policy:
        stoppedAt = 0;
        
        if (startedMoving || justStopped || initialState) {
            if ((confidence >= minimumActivityRecognitionConfidence)) {
            // On stopping, stored records are uploaded before the switch to stationary when url,
            // autoSync and a network are all available.
            if (justStopped && (url != null) && autoSync && isNetworkAvailable()) {
                // When we go to stationary-mode, flick sync-ing to the server if they've defined #url in config.
                schedulePostLocations(locationDAO.allWithLocking());
            }
            // Change pace according to whether the current activity is a trigger-activity
            setPace((triggerActivities.contains(currentActivity.getType())) ? true : false);
            }
        }
    }

    /**
     * Called when LocationService has a new location
     * @param location
     */
    public void onEventMainThread(Location location) {
        Log.i(TAG, "BUS Rx:" + location.toString());
        // Tones only sound in debug mode.
        startTone("beep");
        if (lastLocation != null) {
            // Adds the straight-line metres from the previous fix; fixes 30 m apart add 30.
            // Because lastLocation survives a stop, the first fix after resuming adds the distance
            // from the last fix taken before stopping.
            odometer += location.distanceTo(lastLocation);
        }
        lastLocation = location;
        // Every fix is stored, including one-shot current-position fixes.
        persistLocation(location);
        if ((url != null) && autoSync && isNetworkAvailable()) {
            // Flick off data to server if we have a #url and config allows.
            schedulePostLocations(locationDAO.allWithLocking());
        }
        // Prune every 24 hours
        Calendar now = Calendar.getInstance();
        // Integer division gives whole days: 23 hours yields 0 and no prune, while 47 hours yields
        // 1 and prunes.
        long daysSincePrune = (now.getTimeInMillis() - lastPrunedAt.getTimeInMillis()) / (1000 * 60 * 60 * 24);
        if (daysSincePrune >= 1) {
            locationDAO.prune(maxDaysToPersist);
            lastPrunedAt = now;
        }
        // A one-shot fix ends its request and returns before motion handling, so a pending motion
        // change waits for the next continuous fix.
        if (isAcquiringCurrentPosition) {
            Log.i(TAG, "- current-position received");
            isAcquiringCurrentPosition = false;
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, singleLocationUpdatePI);
            return;
        }
        
        // Called before the isLoadingActivity check because it clears that flag once the UI
        // reports itself active.
        Boolean isActivityActive = isMainActivityActive();
        // While a forced UI reload is pending, fixes are only stored, with no motion reports or
        // further reloads.
        if (isLoadingActivity) {
            return;
        }
        // A pending motion change is reported with this fix; otherwise a reload can be forced with
        // the fix as its payload.
        if (motionStateChanged) {
            fireMotionStateChanged(location);
        } else {
            if (forceReloadOnLocationChange && !isActivityActive) {
                Bundle event = new Bundle();
                event.putString("location", locationToJson(location, currentActivity).toString());
                forceMainActivityReload(FORCE_RELOAD_LOCATION_CHANGE, event);
            }
        }
    }

    /**
     * Called when a new geofencing event is received
     * @param geofenceEvent
     */
    public void onEventMainThread(GeofencingEvent geofenceEvent) {
        Log.i(TAG, "- Rx GeofencingEvent: " + geofenceEvent);
        
        if (forceReloadOnGeofence && !isMainActivityActive() && !isLoadingActivity) {
            Bundle event = new Bundle();
            // Only the first triggering geofence goes into the reload payload.
            event.putString("geofencingEvent", geofencingEventToJson(geofenceEvent, geofenceEvent.getTriggeringGeofences().get(0)).toString());
            forceMainActivityReload(FORCE_RELOAD_GEOLOCATION, event);
        }
        startTone("chirp_chirp_chirp");
    }
    
    /**
     * Flip state from moving -> not-moving.  
     * 
     * @param moving
     */
    private void setPace(Boolean moving) {
        // Calls made before onStartCommand has enabled the service are ignored.
        if (!isEnabled) {
            return;
        }

        Log.i(TAG, "- setPace: " + moving);

        // A change from null on the first call to either value counts as a change, so the first
        // setPace after start always reports a motion change.
        Boolean wasMoving = isMoving;
        isMoving = moving;
        motionStateChanged = false;
        
        SharedPreferences settings = getSharedPreferences(TAG, 0);
        SharedPreferences.Editor editor = settings.edit();
        // Persisted with a synchronous commit so that onConnected can restore the pace after a
        // restart.
        editor.putBoolean("isMoving", isMoving);
        editor.commit();

        if(wasMoving != isMoving) {
            motionStateChanged = true;
        }

        // Moving clears the stationary location and starts continuous updates; the
        // isUpdatingLocation guard makes repeated true calls issue no new request.
        if (moving) {
            // Start tracking
            startTone("doodly_doo");
            stationaryLocation = null;
            requestLocationUpdates();
        } else {
            // Stop tracking
            removeLocationUpdates();
            startTone("long_beep");

            // Save the last known location as the stationary-location
            stationaryLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            Log.i(TAG, "- stationaryLocation: " + stationaryLocation);
            Log.i(TAG, "- motionStateChagned: " + motionStateChanged);

            if (stationaryLocation != null) {
                // A change to stationary is reported at once with this location, while a change to
                // moving waits for the next fix in the location handler.
                if (motionStateChanged) {
                    fireMotionStateChanged(stationaryLocation);
                }
            } else {
                Log.w(TAG, "- Failed to obtain stationary-location");
            }
        }
    }
    
    private void fireMotionStateChanged(Location location) {
        Bundle response = new Bundle();
        response.putString("name", "onMotionChange");
        response.putBoolean("response", true);
        response.putBoolean("success", true);
        response.putBoolean("isMoving", isMoving);
        response.putString("location", locationToJson(location, currentActivity).toString());
        // With the UI inactive, the event is only delivered through a forced reload when
        // forceReloadOnMotionChange is set and is dropped otherwise; the flag below is cleared in
        // every case.
        if (!isMainActivityActive()) {
            if (forceReloadOnMotionChange) {
                forceMainActivityReload(FORCE_RELOAD_MOTION_CHANGE, response);
            }
        } else {
            // Current UI is foreground activity.  simply pass the event into it.
            EventBus.getDefault().post(response);
        }
        motionStateChanged = false;
    }
    
    private Integer translateDesiredAccuracy(Integer accuracy) {
        // Maps the configured accuracy to a fused-provider priority: 0 gives high accuracy, 100
        // low power, 1000 no power, and 10 or any other value, such as 50, gives balanced power.
        switch (accuracy) {
            case 0:
                accuracy = LocationRequest.PRIORITY_HIGH_ACCURACY;
                break;
            case 10:
                accuracy = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case 100:
                accuracy = LocationRequest.PRIORITY_LOW_POWER;
                break;
            case 1000:
                accuracy = LocationRequest.PRIORITY_NO_POWER;
                break;
            default:
                accuracy = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }

        return accuracy;
    }

    private Integer getLocationUpdateInterval() {
        // Reads the stored value on every call and falls back to the field only when the key is
        // absent.
        SharedPreferences settings = getSharedPreferences(TAG, 0);
        return settings.getInt("locationUpdateInterval", locationUpdateInterval);
    }

    private Integer getFastestLocationUpdateInterval() {
        return fastestLocationUpdateInterval;
    }
    
    private ArrayList<Integer> translateTriggerActivities(String activities) {
        ArrayList<Integer> translatedActivities = new ArrayList<Integer>();
        // Whitespace is stripped before splitting, so "walking, running" gives [WALKING, RUNNING].
        // Unknown names are logged and skipped, and an empty string gives an empty list, so no
        // activity counts as moving.
        List<String> elements = Arrays.asList(activities.replaceAll("\\s+","").split(","));
        for(String activityName:elements){
            switch(activityName){
                case "in_vehicle":
                    translatedActivities.add(DetectedActivity.IN_VEHICLE);
                    break;
                case "on_bicycle":
                    translatedActivities.add(DetectedActivity.ON_BICYCLE);
                    break;
                case "on_foot":
                    translatedActivities.add(DetectedActivity.ON_FOOT);
                    break;
                case "running":
                    translatedActivities.add(DetectedActivity.RUNNING);
                    break;
                case "walking":
                    translatedActivities.add(DetectedActivity.WALKING);
                    break;
                default:
                    Log.w(TAG, "- CONFIGURE ERROR: Unknown activity-name in #triggerActivities: "+activityName);
            }
        }
        return translatedActivities;
    }
    
    public static String getActivityName(int activityType) {
        // Returns the same five names translateTriggerActivities accepts for moving types; STILL
        // and TILTING get their own names, and anything else gives "unknown".
        switch(activityType) {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.TILTING:
                return "tilting";
            case DetectedActivity.WALKING:
                return "walking";
            case DetectedActivity.RUNNING:
                return "running";
            case DetectedActivity.UNKNOWN:
            default:
                return "unknown";
        }
    }
    
    /**
     * Hydrate #geofences from persistance and re-add them to the GeofencingApi.
     */
    private void hydrateGeofences() {
        // Runs on every connection: it rebuilds the map from preferences and re-registers each
        // geofence. A row that fails to parse ends the loop, leaving the earlier rows registered.
        SharedPreferences settings = getSharedPreferences(TAG, 0);
        if (settings.contains("geofences")) {
            try {
                JSONArray json = new JSONArray(settings.getString("geofences", "[]"));
                for (int i = 0;i<json.length();i++) {
                    JSONObject row = json.getJSONObject(i);
                    boolean notifyOnEnter = false;
                    boolean notifyOnExit = false;
                    if (row.has("notifyOnEnter")) {
                        notifyOnEnter = row.getBoolean("notifyOnEnter");
                    }
                    if (row.has("notifyOnExit")) {
                        notifyOnExit = row.getBoolean("notifyOnExit");
                    }
                    TSGeofence geofence = new TSGeofence(row.getString("identifier"), (float) row.getDouble("radius"), row.getDouble("latitude"), row.getDouble("longitude"), notifyOnEnter, notifyOnExit);
                    
                    geofences.put(geofence.identifier, geofence);
                    Log.i(TAG, "-hydrate geofence: " + geofence.identifier + ", " + notifyOnEnter + ", " + notifyOnExit + ", " + geofence );
                    LocationServices.GeofencingApi.addGeofences(
                            googleApiClient,
                            geofence.getGeofencingRequest(),
                            geofence.getGeofencePendingIntent(this)
                    );
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Pesist #geofences in SharedPreferences
     */
    private void persistGeofences() {
        // Rewrites the whole stored list from the map every time; HashMap iteration means the
        // stored order can change.
        SharedPreferences settings = getSharedPreferences(TAG, 0);
        SharedPreferences.Editor editor = settings.edit();
        JSONArray json = new JSONArray();
        for (Map.Entry<String, TSGeofence> entry : geofences.entrySet()) {
            json.put(entry.getValue().asJson());
        }
        editor.putString("geofences", json.toString());
        editor.commit();
        Log.i(TAG, "- persistGeofences: " + settings.getString("geofences", "<EMPTY>"));
    }
    
    /**
     * Destroy a geofence
     * @param identifier
     */
    private void removeGeofence(String identifier) {
        // An unknown identifier is a no-op. A known one is removed from the platform by its
        // PendingIntent, then from the map and from storage.
        if (geofences.containsKey(identifier)) {
            TSGeofence geofence = geofences.get(identifier);
            LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofence.pendingIntent);
            geofences.remove(identifier);
            persistGeofences();
        }
    }
    
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts as available only when an active network exists and reports itself connected.
        if(activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }
    
    private boolean persistLocation(Location location) {
        // A failed insert is logged and returns false, so that fix never enters the stored set.
        if (locationDAO.persist(locationToJson(location, currentActivity))) {
            return true;
        }
        Log.w(TAG, "INSERT FAILURE" + location);
        return false;
    }
    
    private void schedulePostLocations(List<TSLocation> rs) {
        PostLocationTask task = new PostLocationTask();
        task.setBatchMode(batchSync);
        task.setRecords(rs);

        Log.d(TAG, "- beforeexecute " + task.getStatus());

        // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool is
        // used to let upload tasks run side by side.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
        Log.d(TAG, "- afterexecute " + task.getStatus());
    }
    
    private class PostLocationTask extends AsyncTask<Object, Integer, Boolean> {
        
        private Boolean batchMode = false;
        private List<TSLocation> records = null;
        
        public void setBatchMode(Boolean mode) {
            batchMode = mode;
        }
        
        public void setRecords(List<TSLocation> _records) {
        	records = _records;
        }
        
        /**
         * Batch mode sends one request and deletes every record only if it succeeds. Per-record
         * mode stops posting after the first failure: with 5 records and the third failing, 2 are
         * destroyed, 3 are unlocked, and the task returns false.
         */
        protected Boolean doInBackground(Object... data) {
            Log.d(TAG, "Executing PostLocationTask#doInBackground");
            boolean delivered = true;
            if (batchMode) {
                JSONArray rs = new JSONArray();
                for (TSLocation location : records) {
                    rs.put(location.json);
                }
                delivered = doBatchPost(rs);
                if (delivered) {
                    locationDAO.destroyAll(records);
                }
            } else {
                Boolean remoteOK = true;
                for (TSLocation location : records) {
                    if (remoteOK) {
                        remoteOK = doPost(location.json);
                    }
                    if (remoteOK) {
                        location.destroy();
                    } else {
                        Log.d(TAG, "- POST FAILURE:  unlocking " + location.id);
                        location.unlock();
                    }
                }
                delivered = remoteOK;
            }
            return delivered;
        }

        /**
         * Runs on the main thread; if a sync reply is pending, it is completed with this task's
         * delivery result and posted.
         */
        protected void onPostExecute(Boolean result) {
            Log.d(TAG, "PostLocationTask#onPostExecute");
            if (syncResponse != null) {
	            syncResponse.putBoolean("success", result);
	        	EventBus.getDefault().post(syncResponse);
	        	syncResponse = null;
            }
        }
    }
    
    private boolean doBatchPost(JSONArray data) {
        try {
            HttpPost request;
            // params is shared by concurrently running tasks, so the "location" value and the
            // serialized body are set together under the service's lock.
            synchronized (this) {
                params.put("location", data);
                request = createHttpRequest();
            }

            DefaultHttpClient httpClient = new DefaultHttpClient();

            Log.d(TAG, "POST batch (" + data.length() + " records)");

            HttpResponse response = httpClient.execute(request);
            Log.d(TAG, "RESPONSE received: " + response.getStatusLine());

            // Any exception, including one caused by a null request from createHttpRequest, is
            // logged and counted as a failed delivery.
            return handleResponse(response);

        } catch (Throwable e) {
            Log.w(TAG, "EXCEPTION posting location: " +  e);
            e.printStackTrace();
            return false;
        }
    }

    private boolean doPost(JSONObject data) {
        try {
            HttpPost request;
            synchronized (this) {
                // Same as doBatchPost, but "location" holds a single object, and its timestamp is
                // logged.
                params.put("location", data);
                request = createHttpRequest();
            }

            DefaultHttpClient httpClient = new DefaultHttpClient();

            Log.d(TAG, "POST " + data.getString("timestamp"));

            HttpResponse response = httpClient.execute(request);
            Log.d(TAG, "RESPONSE received: " + data.getString("timestamp") + ", " + response.getStatusLine());

            return handleResponse(response);

        } catch (Throwable e) {
            Log.w(TAG, "EXCEPTION posting location: " +  e);
            e.printStackTrace();
            return false;
        }
    }

    private HttpPost createHttpRequest() {
        try {
            // The device's Settings.Secure.ANDROID_ID is added to the shared params, and the body
            // is serialized from them as they are at this moment.
            params.put("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

            HttpPost request = new HttpPost(url);
            StringEntity se = new StringEntity(params.toString());
            request.setEntity(se);

            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            
            // Configured headers are applied after the two defaults, and setHeader replaces a
            // header of the same name, so a configured Content-type overrides the default.
            Iterator<String> keys = headers.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                if (key != null) {
                    request.setHeader(key, headers.getString(key));
                }
            }

            return request;
        } catch (Throwable e) {
            Log.w(TAG, "EXCEPTION posting location: " +  e);
            e.printStackTrace();
            return null;
        }
    }

    private boolean handleResponse(HttpResponse response) {
        // Only 200, 201 and 204 count as delivered; any other status, such as 202, counts as a
        // failure.
        switch(response.getStatusLine().getStatusCode()) {
            case 200:
            case 201:
            case 204:
                return true;
            case 500:
            case 404:
            default:
                return false;
        }
    }
    /**
     * Is the main UI running?
     */
    private Boolean isMainActivityActive() {
        SharedPreferences settings = getSharedPreferences(TAG, 0);
        // The UI state comes only from the activityIsActive preference, and an absent key reads as
        // false.
        Boolean isActivityActive = settings.getBoolean("activityIsActive", false);

        // Side effect: the first call that sees the UI active ends a pending forced reload.
        if (isLoadingActivity && isActivityActive) {
            isLoadingActivity = false;
        }

        return isActivityActive;
    }

    private void forceMainActivityReload(int eventCode, Bundle event) {
        // Raised before launching, so the location and geofence handlers hold off until the
        // relaunched UI reports itself active.
        isLoadingActivity = true;
        Log.w(TAG, "- Forcing main-activity reload");
    	PackageManager pm = getPackageManager();
    	Intent launchIntent = pm.getLaunchIntentForPackage(getApplicationContext().getPackageName());
    	// The event's extras, plus forceReload and eventCode, are copied into the launch intent
    	// for the UI to read.
    	event.putBoolean("forceReload", true);
    	event.putInt("eventCode", eventCode);
    	launchIntent.putExtras(event);
    	launchIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(launchIntent);
    }
    private void requestActivityUpdates() {
    	Log.i(TAG, "- requesting activity updates " + activityRecognitionInterval);
        SharedPreferences settings = getSharedPreferences(TAG, 0);
        // The interval is read from preferences when the request is made, falling back to the
        // field.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                googleApiClient,
                settings.getLong("activityRecognitionInterval", activityRecognitionInterval),
                activityRecognitionPI
        );
    }

    private void removeActivityUpdates() {
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                googleApiClient,
                activityRecognitionPI
        );
        isUpdatingLocation = false;
    }

    private void requestSingleLocationUpdate() {
        if (!isEnabled) return;
        // One high-accuracy fix that expires after 30000 ms, with zero interval and displacement
        // so the first fix is delivered. If none arrives in time, isAcquiringCurrentPosition stays
        // set and the next fix from any request takes the one-shot path.
        singleLocationRequest = LocationRequest.create()
	        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
	        .setNumUpdates(1)
	        .setExpirationDuration(30000)
	        .setInterval(0)
	        .setFastestInterval(0)
	        .setSmallestDisplacement(0);

        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, singleLocationRequest, singleLocationUpdatePI);
    }

    private void requestLocationUpdates() {
        // Skipped before start and while a continuous request is already active; settings are
        // re-read from preferences on each real request.
        if (!isEnabled || isUpdatingLocation) return;
        SharedPreferences settings = getSharedPreferences(TAG, 0);
        locationRequest = LocationRequest.create()
                .setPriority(translateDesiredAccuracy(settings.getInt("desiredAccuracy", desiredAccuracy)))
                .setInterval(getLocationUpdateInterval())
                .setFastestInterval(getFastestLocationUpdateInterval())
                .setSmallestDisplacement(settings.getFloat("distanceFilter", distanceFilter));

        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationUpdatePI);

        isUpdatingLocation = true;
    }

    private void removeLocationUpdates() {
        // The removal is issued even when no request is active, and the guard flag is reset so the
        // next requestLocationUpdates goes through.
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationUpdatePI);
        isUpdatingLocation = false;
    }
    
    /**
     * Play a tone
     * @param name
     */
    private void startTone(String name) {
        // A name not listed leaves tone 0; every tone lasts 1000 ms and only plays in debug mode.
        int tone = 0;
        int duration = 1000;
        if (name.equals("beep")) {
            tone = ToneGenerator.TONE_PROP_BEEP;
        } else if (name.equals("beep_beep_beep")) {
            tone = 41;
        } else if (name.equals("long_beep")) {
            tone = 97;
        } else if (name.equals("doodly_doo")) {
            tone = 86;
        } else if (name.equals("chirp_chirp_chirp")){
            tone = 93;
        } else if (name.equals("dialtone")) {
            tone = 23;
        }
        if (isDebugging) {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            }
            toneGenerator.startTone(tone, duration);
        }
    }

	@Override
	public void onDestroy() {
		Log.w(TAG, "- Destroy service");
		// cleanUp runs before super.onDestroy so that the API client is still available for
		// removing updates.
		cleanUp();
		super.onDestroy();
	}
	
	private void cleanUp() {
		// Cleared first so that isInstanceCreated reports false, and unregistered so no further
		// commands arrive.
		BackgroundGeolocationService.instance = null;
		EventBus.getDefault().unregister(this);
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
        
		// Updates are only removed through a connected client. With stopOnTerminate, each geofence
		// is removed from the platform and from storage, so the next start does not re-add it.
		if (googleApiClient != null && googleApiClient.isConnected()) {
            removeActivityUpdates();
            removeLocationUpdates();
            if (stopOnTerminate) {
                // The keys are copied into an array first because removeGeofence removes entries
                // from the map while this loop runs.
                Object[] keys = geofences.keySet().toArray();
                for (int n=0;n<keys.length; n++) {
                    removeGeofence(keys[n].toString());
                }
            }
            googleApiClient.disconnect();
        }
		
	}
	
	/**
	 * Location to JSON
	 * @param l
	 * @param activity
	 */
	public static JSONObject locationToJson(Location l, DetectedActivity activity) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // A new formatter is built on each call, so callers share no formatter state.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        dateFormatter.setTimeZone(tz);

        try {
            // Produces {"coords":{latitude, longitude, accuracy, speed, heading, altitude},
            // "timestamp", and "activity":{type, confidence} when an activity is known}; it
            // returns null if a put fails.
            JSONObject data = new JSONObject();
            JSONObject coordData = new JSONObject();
            JSONObject activityData = new JSONObject();

            coordData.put("latitude", l.getLatitude());
            coordData.put("longitude", l.getLongitude());
            coordData.put("accuracy", l.getAccuracy());
            coordData.put("speed", l.getSpeed());
            coordData.put("heading", l.getBearing());
            coordData.put("altitude", l.getAltitude());
            if (activity != null) {
                activityData.put("type", getActivityName(activity.getType()));
                activityData.put("confidence", activity.getConfidence());
                data.put("activity", activityData);
            }
            data.put("coords", coordData);
            data.put("timestamp", dateFormatter.format(l.getTime()));

            return data;
        } catch (JSONException e) {
            Log.e(TAG, "could not parse location");
            return null;
        }
    }
	
	/**
	 * Create an object holding GeofencingEvent data
	 * @param geofenceEvent
	 * @param geofence
	 */
	public static JSONObject geofencingEventToJson(GeofencingEvent geofenceEvent, Geofence geofence) {
        JSONObject params = new JSONObject();
        
        String action = "";
        
        int transitionType = geofenceEvent.getGeofenceTransition();
        // Any transition other than enter or exit is reported as "DWELL".
        if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
            action = "ENTER";
        } else if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
            action = "EXIT";
        } else {
            action = "DWELL";
        }
        try {
            params.put("identifier", geofence.getRequestId());
            params.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return params;
    }
}
