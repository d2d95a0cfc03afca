/*
 * Holds the geolocation service's configuration as a process-wide singleton backed by one private
 * SharedPreferences file. A few runtime values (enabled, scheduler flag, tracking mode, odometer,
 * accuracy style) are stored as separate preference entries, while every other option lives in the
 * nested Builder and is saved as one JSON string. Changes go through Builder setters, which record
 * in a dirty list the name of each field whose value differs. notifyDirtyChanges then saves the
 * builder, posts a ConfigChangeEvent on the default EventBus and runs the callbacks registered for
 * each dirty name. On construction, load() restores both stores and falls back to defaults when
 * nothing is saved or the saved JSON can't be parsed.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.Sensors;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Readers get the singleton and use its getters. Writers have two routes: fetch the live builder
 * with updateWithBuilder, chain setters and call commit(), or pass a JSON map to
 * updateWithJSONObject, which does both steps itself.
 */
public class TSConfig {

    public static final Float MAXIMUM_LOCATION_ACCURACY = 100f;

    /**
     * Values stored in trackingMode; isLocationTrackingMode tests for 1, and load() and the
     * constructor fall back to 1.
     */
    public static final int TRACKING_MODE_GEOFENCE = 0;
    public static final int TRACKING_MODE_LOCATION = 1;

    public static final float DEFAULT_DISTANCE_FILTER = 10;
    public static final int DEFAULT_DESIRED_ACCURACY = 100;
    public static final long DEFAULT_LOCATION_UPDATE_INTERVAL = 1000;
    public static final long DEFAULT_FASTEST_LOCATION_UPDATE_INTERVAL = 10000;
    public static final long DEFAULT_GEOFENCE_PROXIMITY_RADIUS = 1000;
    public static final boolean DEFAULT_GEOFENCE_INITIAL_TRIGGER_ENTRY = true;
    public static final int DEFAULT_LOCATION_TIMEOUT = 60;

    public static final boolean DEFAULT_DISABLE_ELASTICITY = false;
    public static final float DEFAULT_ELASTICITY_MULTIPLIER = 1;
    public static final long DEFAULT_DEFER_TIME = 0;
    public static final int DEFAULT_STATIONARY_RADIUS = 25;
    public static final int MINIMUM_STATIONARY_RADIUS = 25;
    public static final long DEFAULT_STOP_TIMEOUT = 5;
    public static final float DEFAULT_DESIRED_ODOMETER_ACCURACY = 100;
    public static final boolean DEFAULT_ALLOW_IDENTICAL_LOCATIONS = false;
    public static final long DEFAULT_ACTIVITY_RECOGNITION_INTERVAL = 10000;
    public static final int DEFAULT_MINIMUM_ACTIVITY_RECOGNITION_CONFIDENCE = 75;
    /**
     * This text default, and the ones below that use the same helper call, is computed when the
     * class loads rather than written as a literal. Builder.setDefaults repeats the helper calls
     * for triggerActivities, method, httpRootProperty, locationsOrderDirection and
     * notificationText instead of reading these constants.
     */
    public static final String DEFAULT_TRIGGER_ACTIVITIES = TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog(""));

    public static final boolean DEFAULT_DISABLE_STOP_DETECTION = false;
    public static final int DEFAULT_STOP_AFTER_ELAPSED_MINUTES = 0;
    public static final boolean DEFAULT_STOP_ON_STATIONARY = false;

    public static final int DEFAULT_MAX_DAYS_TO_PERSIST = 1;
    public static final int DEFAULT_MAX_RECORDS_TO_PERSIST = -1;
    public static final String DEFAULT_URL = "";
    public static final String DEFAULT_HTTP_METHOD = TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog(""));
    public static final boolean DEFAULT_AUTO_SYNC = true;
    public static final Integer DEFAULT_AUTO_SYNC_THRESHOLD = 0;
    public static final boolean DEFAULT_BATCH_SYNC = false;
    public static final int DEFAULT_MAX_BATCH_SIZE = -1;
    public static final String DEFAULT_HTTP_ROOT_PROPERTY = TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog(""));
    public static final String DEFAULT_LOCATION_TEMPLATE = "";
    public static final String DEFAULT_GEOFENCE_TEMPLATE = "";
    public static final String DEFAULT_LOCATIONS_ORDER_DIRECTION = TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog(""));
    public static final int DEFAULT_HTTP_TIMEOUT = 60000; // 1 minute.

    public static final boolean DEFAULT_DEBUG = false;
    public static final boolean DEFAULT_STOP_ON_TERMINATE = true;
    public static final boolean DEFAULT_START_ON_BOOT = false;
    public static final boolean DEFAULT_FORCE_RELOAD = false;
    public static final int DEFAULT_HEARTBEAT_INTERVAL = -1;
    public static final boolean DEFAULT_FOREGROUND_SERVICE = false;
    public static final int DEFAULT_NOTIFICATION_PRIORITY = 0;
    public static final String DEFAULT_NOTIFICATION_TITLE = "";
    public static final String DEFAULT_NOTIFICATION_TEXT = TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog(""));
    public static final String DEFAULT_NOTIFICATION_COLOR = "";
    public static final String DEFAULT_NOTIFICATION_ICON = "";
    /**
     * setDefaults assigns this single list object to each new Builder's schedule, so every builder
     * left at its default refers to the same list until a setter replaces the reference.
     */
    public static final ArrayList<String> DEFAULT_SCHEDULE = new ArrayList<>();

    public static final int DEFAULT_LOG_LEVEL = 0;
    public static final int DEFAULT_LOG_MAX_DAYS = 3;

    // Singleton instance.
    private static TSConfig instance = null;

    // SharedPrefs namespace
    private static String prefsName = TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog(""));
    private static final String storageKey = TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog(""));

    /**
     * Lazily creates the singleton on the first call, and every later call ignores the context it
     * passes. The unsynchronized null check is only a fast path; createInstance repeats the check
     * under a lock.
     */
    public static TSConfig getInstance(Context context) {
        if (instance == null) {
            // Binds the singleton to the application context when there is one. The instance is
            // kept for the life of the process, and would otherwise keep whatever context the
            // first caller passed.
            if (context.getApplicationContext() != null) {
                context = context.getApplicationContext();
            }
            instance = createInstance(context);
        }
        return instance;
    }

    /**
     * Synchronized on the class. The second null check means that two threads which both passed
     * getInstance's check still build only one TSConfig. instance is assigned only after the
     * constructor returns, so TSConfig.instance is still null while the constructor and load()
     * run.
     */
    private static synchronized TSConfig createInstance(Context context) {
        if (instance == null) {
            instance = new TSConfig(context);
        }
        return instance;
    }

    private Context context;
    /**
     * The live option set. load() and ensureValidConfig() replace it with a new Builder, after
     * which a Builder reference obtained earlier is no longer the one the getters read.
     */
    private Builder config;
    /**
     * Callback lists keyed by field name. notifyListeners looks up the exact key, so a key
     * registered through onChange must match the name the setters record in the dirty list.
     */
    private Map<String, ArrayList<OnChangeCallback>> callbacks = new HashMap<>();

    // Fields not managed in builder
    private Boolean firstBoot;
    /**
     * These runtime values are saved one key each through saveValue and read back individually in
     * load(), separately from the builder JSON.
     */
    private Boolean enabled;
    private Boolean schedulerEnabled;
    private Boolean syncFlag;
    private Integer trackingMode;
    private Float odometer;
    private Boolean useCLLocationAccuracy;

    // Internal list of trigger activity codes parsed from the trigger-activities text
    private ArrayList<Integer> triggerActivityCodes;

    /**
     * Runtime defaults are set before load(), so any value missing from preferences keeps them.
     * Settings.load runs first. triggerActivityCodes is parsed last because it reads the builder
     * that load() creates.
     */
    public TSConfig(Context context) {
        this.context = context;
        firstBoot = true;
        enabled = false;
        schedulerEnabled = false;
        trackingMode = TRACKING_MODE_LOCATION;
        odometer = (float) 0;
        useCLLocationAccuracy = false;
        Settings.load(context);
        load();
        // load() assigns config on each of its paths, so after a normal load the codes are always
        // parsed here.
        if (config != null) {
            triggerActivityCodes = parseTriggerActivities(config.triggerActivities);
        }
    }

    /**
     * Clears the dirty list and returns the live builder itself, not a copy. Setters called on it
     * change the active configuration at once; only Builder.commit saves those changes and fires
     * notifications. Example: updateWithBuilder().setDistanceFilter(50f).commit() changes the
     * filter from the default 10 to 50, marks one field dirty, then saves and notifies that
     * field's listeners.
     */
    public Builder updateWithBuilder() {
        return config.clearDirtyFields();
    }

    /**
     * applyJson clears the dirty list itself and then calls the setter for each key that names a
     * persisted field. Only options whose values actually differ become dirty and are notified,
     * and keys that match no field are ignored.
     */
    public void updateWithJSONObject(JSONObject json) {
        config.applyJson(json);
        notifyDirtyChanges();
    }

    /**
     * Starts from the builder's persisted fields and adds the runtime values kept outside the
     * builder. A JSONException is logged, and the object is returned with whatever was added
     * before the failure.
     */
    public JSONObject toJson() {
        JSONObject json = config.toJson2();
        try {
            json.put(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), getEnabled().booleanValue());
            json.put(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), getSchedulerEnabled().booleanValue());
            json.put(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), syncFlag);
            json.put(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), getTrackingMode());
            json.put(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), getOdometer().doubleValue());
            json.put(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), this.firstBoot);
        } catch (JSONException e) {
            TSLog.logger.error(e.getMessage());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Registers a callback for one field name. Every registration is kept, including the same
     * callback added twice, and callbacks run in the order they were registered.
     */
    public void onChange(String key, OnChangeCallback callback) {
        if (!this.callbacks.containsKey(key)) {
            this.callbacks.put(key, new ArrayList<OnChangeCallback>());
        }
        this.callbacks.get(key).add(callback);
    }

    /**
     * Drops the callbacks for every field at once; no method removes a single callback.
     */
    public void removeListeners() {
        callbacks.clear();
    }

    /**
     * Reports whether the field changed in the latest update. notifyDirtyChanges doesn't clear the
     * list, so the answer still holds after notifications, until the next updateWithBuilder or
     * updateWithJSONObject clears it.
     */
    public boolean isDirty(String fieldName) {
        return config.dirtyFields.contains(fieldName);
    }

    /**
     * Pushes each persisted option back to its default through the setters, which add to the dirty
     * list any option that differed, and then commits. Runtime values such as the odometer,
     * enabled and tracking mode are left alone.
     */
    public void reset() {
        config.applyChanges();
    }

    /**
     * True until load() parses a saved builder JSON successfully. A fresh install, or a saved
     * builder that can't be parsed, leaves it true.
     */
    public Boolean isFirstBoot() {
        return this.firstBoot;
    }

    public Boolean getEnabled() { return this.enabled; }
    /**
     * When the value differs from the current one, it is saved and the listeners under the same
     * key are run. Those are the callbacks registered through onChange for that name.
     */
    public void setEnabled(Boolean value) {
        if (enabled != value) {
            enabled = value;
            saveValue(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value);
            notifyListeners(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")));
        }
    }

    public Integer getTrackingMode() { return trackingMode; }
    /**
     * Saves a new mode but, unlike setEnabled, runs no listeners. The values expected are
     * TRACKING_MODE_GEOFENCE (0) and TRACKING_MODE_LOCATION (1).
     */
    public void setTrackingMode(Integer value) {
        if (!this.trackingMode.equals(value)) {
            this.trackingMode = value;
            saveValue(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value);
        }
    }
    /**
     * trackingMode is unboxed and compared with 1.
     */
    public boolean isLocationTrackingMode() {
        return trackingMode == TRACKING_MODE_LOCATION;
    }

    public Boolean getSchedulerEnabled() {
        return schedulerEnabled;
    }

    /**
     * Saved on change, with no listener notification.
     */
    public void setSchedulerEnabled(Boolean value) {
        if (schedulerEnabled != value) {
            schedulerEnabled = value;
            saveValue(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value);
        }
    }

    public Float getOdometer() { return odometer; }
    /**
     * Saves only a changed value. Float.equals compares bit patterns, so 0.0f and -0.0f count as
     * different values here.
     */
    public void setOdometer(Float value) {
        if (!odometer.equals(value)) {
            odometer = value;
            saveValue(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value);
        }
    }
    /**
     * Adds value to the running total and saves the result on every call, then returns it.
     * Example: a total of 12.5 plus 3.0 stores and returns 15.5. A negative value lowers the
     * total.
     */
    public Float incrementOdometer(Float value) {
        odometer += value;
        saveValue(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), odometer);
        return odometer;
    }

    /**
     * Switches getDesiredAccuracy between returning values unchanged and mapping them in
     * translateDesiredAccuracy. On a change it saves the flag and resets desiredAccuracy to 0 or
     * DEFAULT_DESIRED_ACCURACY by writing the builder field directly. That reset is therefore
     * neither marked dirty nor saved in the builder JSON by this call.
     */
    public void useCLLocationAccuracy(Boolean value) {
        if (useCLLocationAccuracy != value) {
            saveValue(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value);
            config.desiredAccuracy = (value) ? 0 : DEFAULT_DESIRED_ACCURACY;
        }
        // The flag is assigned even when it is unchanged; saving happens only in the branch above.
        useCLLocationAccuracy = value;
    }

    public Boolean getIsMoving() { return config.isMoving; }
    /**
     * Writes the builder field directly and saves the whole builder at once, bypassing dirty
     * tracking, so no ConfigChangeEvent or onChange callback follows.
     */
    public void setIsMoving(Boolean value) {
        config.isMoving = value;
        saveBuilder();
    }

    public Float getDistanceFilter() { return config.distanceFilter; }
    /**
     * Widens the distance filter with speed, unless elasticity is disabled or the speed isn't
     * positive. The factor is speed / 5 rounded to the nearest integer, since the 5 * ... / 5
     * cancels out. With the defaults (filter 10, multiplier 1), a speed of 12 gives floor(2.4 +
     * 0.5) = 2, so 10 + 10 * 1 * 2 = 30. A speed of 2 gives floor(0.9) = 0, so the filter stays
     * 10.
     */
    public float calculateDistanceFilter(float speed) {
        if ((speed <= 0) || getDisableElasticity()) {
            return config.distanceFilter;
        }
        float floorSpeed = (float) (5.0 * Math.floor((speed / 5.0) + 0.5) / 5.0);
        if (floorSpeed < 0) {
            floorSpeed = 0;
        }
        return config.distanceFilter + (config.distanceFilter * config.elasticityMultiplier * floorSpeed);
    }
    /**
     * The stored value is returned through translateDesiredAccuracy, so callers get the mapped
     * value whenever useCLLocationAccuracy is on.
     */
    public Integer getDesiredAccuracy() {
        return translateDesiredAccuracy(config.desiredAccuracy);
    }
    public Float getDesiredOdometerAccuracy() { return config.desiredOdometerAccuracy; }
    public Long getLocationUpdateInterval() { return config.locationUpdateInterval; }
    public Long getFastestLocationUpdateInterval() { return config.fastestLocationUpdateInterval; }
    public Integer getLocationTimeout() { return config.locationTimeout; }
    public Long getDeferTime() { return config.deferTime; }
    public Boolean getDisableElasticity() { return config.disableElasticity; }
    public Float getElasticityMultiplier() { return config.elasticityMultiplier; }

    public Boolean getAllowIdenticalLocations() { return config.allowIdenticalLocations; }
    public Boolean getEnableTimestampMeta() { return config.enableTimestampMeta; }
    public Long getActivityRecognitionInterval() { return config.activityRecognitionInterval; }
    public Integer getMinimumActivityRecognitionConfidence() { return config.minimumActivityRecognitionConfidence; }
    public String getTriggerActivities() { return config.triggerActivities; }

    /**
     * Checks against the integer codes parsed from triggerActivities, not against the text. The
     * constructor builds that list, and notifyDirtyChanges rebuilds it when the field is dirty.
     * activityType is boxed, so contains compares by value.
     */
    public boolean hasTriggerActivity(int activityType) {
        return triggerActivityCodes.contains(activityType);
    }

    public Boolean getDisableStopDetection() { return config.disableStopDetection; }
    public Integer getStationaryRadius() { return config.stationaryRadius; }
    public Long getStopTimeout() { return config.stopTimeout; }
    public Boolean getStopOnStationary() { return config.stopOnStationary; }

    public Boolean getPersist() { return config.persist; }
    public Integer getMaxDaysToPersist() { return config.maxDaysToPersist; }
    public Integer getMaxRecordsToPersist() { return config.maxRecordsToPersist; }
    public String getUrl() { return config.url; }
    /**
     * Treats both null and the empty string as having no URL.
     */
    public boolean hasUrl() {
        return ((config.url != null) && !config.url.isEmpty());
    }

    public String getMethod() { return config.method; }
    public Boolean getAutoSync() { return config.autoSync; }
    public Integer getAutoSyncThreshold() { return config.autoSyncThreshold; }
    public Boolean getBatchSync() { return config.batchSync; }
    public Integer getMaxBatchSize() { return config.maxBatchSize; }

    public JSONObject getParams() { return config.params; }
    public JSONObject getHeaders() { return config.headers; }
    public JSONObject getExtras() { return config.extras; }
    public String getHttpRootProperty() { return config.httpRootProperty; }
    /**
     * A non-empty template means one is configured. setLocationTemplate and setGeofenceTemplate
     * store null as an empty string, so isEmpty can be called on values set through them.
     */
    public boolean hasLocationTemplate() { return !config.locationTemplate.isEmpty(); }
    public String getLocationTemplate() { return config.locationTemplate; }
    public boolean hasGeofenceTemplate() { return !config.geofenceTemplate.isEmpty(); }
    public String getGeofenceTemplate() { return config.geofenceTemplate; }
    public String getLocationsOrderDirection() { return config.locationsOrderDirection; }
    public Integer getHttpTimeout() { return config.httpTimeout; }
    public Long getGeofenceProximityRadius() { return config.geofenceProximityRadius; }
    public Boolean getGeofenceInitialTriggerEntry() { return config.geofenceInitialTriggerEntry; }

    public Boolean getStopOnTerminate() { return config.stopOnTerminate; }
    public Boolean getStartOnBoot() { return config.startOnBoot; }
    public Integer getStopAfterElapsedMinutes() { return config.stopAfterElapsedMinutes; }
    public Boolean getForceReloadOnLocationChange() { return config.forceReloadOnLocationChange; }
    public Boolean getForceReloadOnMotionChange() { return config.forceReloadOnMotionChange; }
    public Boolean getForceReloadOnGeofence() { return config.forceReloadOnGeofence; }
    public Boolean getForceReloadOnBoot() { return config.forceReloadOnBoot; }
    public Boolean getForceReloadOnHeartbeat() { return config.forceReloadOnHeartbeat; }
    public Boolean getForceReloadOnSchedule() { return config.forceReloadOnSchedule; }
    public Integer getHeartbeatInterval() { return config.heartbeatInterval; }

    public Boolean getForegroundService() {
        // Always run as foreground-service on Android O+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The override is written into the builder field instead of only being returned, and
            // it isn't marked dirty. The saved JSON carries true only after the next saveBuilder.
            config.foregroundService = true;
        }
        return config.foregroundService;
    }

    public Integer getNotificationPriority() { return config.notificationPriority; }
    public String getNotificationTitle() { return config.notificationTitle; }
    public String getNotificationText() { return config.notificationText; }
    public String getNotificationColor() { return config.notificationColor; }
    public String getNotificationSmallIcon() { return config.notificationSmallIcon; }
    public String getNotificationLargeIcon() { return config.notificationLargeIcon; }

    public ArrayList<String> getSchedule() { return config.schedule; }
    /**
     * An empty list means no schedule. setDefaults and the ArrayList setters keep the field
     * non-null, because a null argument leaves the old list in place.
     */
    public boolean hasSchedule() { return config.schedule.size() > 0; }

    public String getHeadlessJobService() { return config.headlessJobService; }
    /**
     * setDefaults seeds headlessJobService with DEFAULT_LOCATION_TEMPLATE, the empty string, so
     * this returns false until a service name is set.
     */
    public boolean hasHeadlessJobService() { return !config.headlessJobService.isEmpty(); }

    public Boolean getEnableHeadless() { return config.enableHeadless; }

    public Boolean getDebug() { return config.debug; }
    public Integer getLogLevel() { return config.logLevel; }
    public Integer getLogMaxDays() { return config.logMaxDays; }

    /**
     * Called synchronously, on the thread that commits or calls setEnabled, once for each matching
     * dirty field name.
     */
    public interface OnChangeCallback {
        void onChanged();
    }

    /**
     * Restores state from the private preferences file. Whether the Builder class-name key is
     * present decides between first-run defaults and restoring. The first-run branch returns
     * early, so it skips the runtime values, the log print and ensureValidConfig.
     */
    public void load() {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The key is Builder's fully qualified class name, the same key saveBuilder writes. Moving
        // or renaming Builder would therefore leave the saved settings unread here.
        boolean hasSettings = preferences.contains(Builder.class.getName());

        if (!hasSettings) {
            // No settings: set to default values.
            firstBoot = true;
            // During construction TSConfig.instance is still null, so setDefaults doesn't apply
            // the useCLLocationAccuracy override to desiredAccuracy here.
            config = new Builder();
            TSLog.setLogLevel(getLogLevel());
            TSLog.setMaxHistory(getLogMaxDays());
            saveBuilder();
            return;
        }

        // Each runtime value falls back to its constructor default when its key is missing.
        useCLLocationAccuracy = preferences.getBoolean(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), false);
        enabled = preferences.getBoolean(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), false);
        schedulerEnabled = preferences.getBoolean(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), false);
        trackingMode = preferences.getInt(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), TRACKING_MODE_LOCATION);
        odometer = preferences.getFloat(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), 0);

        String toJson = preferences.getString(Builder.class.getName(), null);
        if (toJson != null) {
            // firstBoot becomes false only after the JSON parses and the Builder is built. A parse
            // failure keeps it true and overwrites the stored JSON with defaults.
            firstBoot = true;
            try {
                JSONObject json = new JSONObject(toJson);
                // Builder(JSONObject) copies keys straight into the fields, so restoring marks
                // nothing dirty and fires no listeners.
                config = new Builder(json);
                firstBoot = false;
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                config = new Builder();
                saveBuilder();
            }
        } else {
            config = new Builder();
            saveBuilder();
        }

        // Configure our static TSLog instance.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getLogMaxDays());
        // Logs the restored configuration before ensureValidConfig runs, so the log shows the
        // values as loaded even if they are replaced next.
        print();
        Sensors.getInstance(context).print();
        // Runs last and may replace the restored builder with defaults.
        ensureValidConfig();
    }

    /**
     * Consumes the dirty list built by the setters and does nothing when it is empty. Otherwise it
     * applies log settings first, writes the builder once, posts one ConfigChangeEvent for the
     * whole batch, then handles each dirty field in the order it was first marked. The list isn't
     * cleared here.
     */
    private void notifyDirtyChanges() {
        if (config.dirtyFields.isEmpty()) {
            return;
        }
        // Apply changed log settings right away.
        if (isDirty(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")))) {
            TSLog.setLogLevel(config.logLevel);
        }
        if (isDirty(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")))) {
            TSLog.setMaxHistory(config.logMaxDays);
        }

        // Saving comes before the event and the callbacks, so the stored JSON already holds the
        // new values when they run.
        saveBuilder();

        EventBus.getDefault().post(new ConfigChangeEvent(context));

        for(String field : config.dirtyFields) {
            // The trigger-activity codes are rebuilt before that field's callbacks run, so
            // hasTriggerActivity already reflects the new text inside them.
            if (field.equalsIgnoreCase(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")))) {
                triggerActivityCodes = parseTriggerActivities(config.triggerActivities);
            }
            notifyListeners(field);
        }
    }

    /**
     * Builds one log entry from a header line, the toJson output indented by two spaces, and the
     * sensor summary from Sensors. A JSONException while formatting drops only the JSON part.
     */
    public void print() {
        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog(""))));
        try {
            sb.append(this.toJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Sensors.getInstance(context).print());

        TSLog.logger.info(sb.toString());
    }

    /**
     * Serialises only the builder's persisted fields; saveValue saves the runtime values
     * separately. apply() writes asynchronously, so the in-memory builder is current when this
     * returns while the file may still be catching up.
     */
    private void saveBuilder() {
        TSLog.logger.debug(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")));
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putString(Builder.class.getName(), config.toJson2().toString());
        editor.apply();
    }
    /**
     * Picks the SharedPreferences put method from the value's runtime class, so value must not be
     * null. A Double is stored as its raw long bits, and reading it back needs getLong followed by
     * Double.longBitsToDouble. Any other class, Long included, is only logged, and apply() then
     * commits an empty edit.
     */
    private void saveValue(String key,Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        Class klass = value.getClass();

        if(klass == Boolean.class) {
            editor.putBoolean(key, (Boolean) value);
        } else if(klass == String.class) {
            editor.putString(key, (String) value);
        } else if(klass == Double.class) {
            editor.putLong(key, Double.doubleToRawLongBits((Double) value));
        } else if(klass == Integer.class) {
            editor.putInt(key, (Integer) value);
        } else if(klass == Float.class) {
            editor.putFloat(key, (Float) value);
        } else {
            TSLog.logger.error(TSLog.error(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog(""))
                    + klass.getName())
            );
        }
        editor.apply();
    }

    /**
     * Removes the characters matched by the first helper pattern, splits on the second, and maps
     * each name, ignoring case, to a fixed code: the five branches add 0, 1, 2, 8 and 7. Names not
     * recognised are logged and skipped. A name that appears twice adds its code twice, and the
     * output keeps the input order. value must not be null.
     */
    private ArrayList<Integer> parseTriggerActivities(String value) {
        ArrayList<Integer> codes = new ArrayList<>();
        String[] split = value.replaceAll(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), "").split(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")));
        for (String activity : Arrays.asList(split)) {
            if (activity.equalsIgnoreCase(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")))) {
                codes.add(0);
            } else if (activity.equalsIgnoreCase(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")))) {
                codes.add(1);
            } else if (activity.equalsIgnoreCase(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")))) {
                codes.add(2);
            } else if (activity.equalsIgnoreCase(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")))) {
                codes.add(8);
            } else if (activity.equalsIgnoreCase(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")))) {
                codes.add(7);
            } else {
                TSLog.logger.warn(TSLog.error(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog(""))
                        + activity)
                );
            }
        }
        return codes;
    }

    /**
     * Runs each callback registered for the exact field key, synchronously and in order. A
     * callback that throws stops the remaining ones for that field, and the exception reaches the
     * caller.
     */
    private void notifyListeners(String field) {
        if (callbacks.containsKey(field)) {
            ArrayList<OnChangeCallback> listeners = callbacks.get(field);
            for (OnChangeCallback callback : listeners) {
                callback.onChanged();
            }
        }
    }

    // Maps CLLocationAccuracy-style values onto Android location request priorities.
    public Integer translateDesiredAccuracy(Integer value) {
        // With the flag off the value is returned unchanged. With it on, -2, -1 and 0 map to 100,
        // 10 to 102, 100 to 104, and 1000 and 3000 to 105. Any other value maps to 102, so for
        // example 25 becomes 102.
        TSLog.logger.debug(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")) + useCLLocationAccuracy + TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")) + value);
        if (!useCLLocationAccuracy) {
            return value;
        }
        Integer result;
        switch(value) {
            case -2:
            case -1:
            case 0:
                result = 100;
                break;
            case 10:
                result = 102;
                break;
            case 100:
                result = 104;
                break;
            case 1000:
            case 3000:
                result = 105;
                break;
            default:
                result = 102;
                break;
        }
        return result;
    }

    /**
     * Skipped for debuggable builds. Otherwise a failed package check discards the loaded builder
     * and stores defaults in its place. The replacement is assigned directly, so it produces no
     * dirty fields, no event and no callbacks.
     */
    private void ensureValidConfig() {
        if (!isDebuggable() && !verifyPackageSignature()) {
            config = new Builder();
            saveBuilder();
        }
    }

    // Compares the manifest meta-data value against a digest derived from the package name.
    private boolean verifyPackageSignature() {
        // Returns false when the meta-data entry is missing, when any step throws, or when the
        // formatted digest differs from that entry, ignoring case.
        String packageName = context.getPackageName();
        String licenseKey = readMetaDataKey();
        if (licenseKey == null) {
            return false;
        }
        try {
            // The text hashed is the package name followed by two helper strings. The algorithm
            // name and the charset also come from helper calls; if either is unknown, the
            // exception lands in the catch below and the check fails.
            String text = packageName + TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")) + TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog(""));
            MessageDigest md = MessageDigest.getInstance(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")));
            byte[] textBytes = text.getBytes(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")));
            md.update(textBytes, 0, textBytes.length);
            byte[] sign = md.digest();
            // BigInteger(1, sign) reads the digest bytes as a positive magnitude. The format
            // string embeds sign.length * 2, which is 64 for a 32-byte digest.
            String digest = String.format(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")) + (sign.length * 2) + TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), new BigInteger(1, sign));
            if (!digest.equalsIgnoreCase(licenseKey)) {
                return false;
            }
        } catch (Exception exception) {
            return false;
        }
        return true;
    }

    /**
     * Reads one string from the application's manifest meta-data under a key produced by the
     * helper call. Returns null when the key is absent or the package lookup fails.
     */
    private String readMetaDataKey() {
        String TS_MD_KEY = TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog(""));
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData.getString(TS_MD_KEY);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    /**
     * Looks up an int field of ApplicationInfo by name, reads its static value, and tests whether
     * any of those bits are set in this app's flags. Any lookup failure returns false, which makes
     * ensureValidConfig go on to the package check.
     */
    private boolean isDebuggable() {
        String packageName = context.getPackageName();
        int flags = 0;

        try {
            Field debugField = ApplicationInfo.class.getDeclaredField(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")));
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            flags = debugField.getInt(debugField);
            return ((applicationInfo.flags & flags) != 0);
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }

        return false;
    }


    /**
     *
     * Config Builder
     */
    public static class Builder {

        /**
         * Names of the options changed since the last clear, kept unique by markDirty and in
         * first-change order. TSConfig reads it through isDirty and notifyDirtyChanges.
         */
        private ArrayList<String> dirtyFields = new ArrayList<>();
        /**
         * Field names that the reflection-based restore, save, apply and reset all skip. Together
         * with the static check in isPersistedField, this set decides which fields count as
         * options.
         */
        private static final Set<String> IGNORED_FIELDS = new HashSet<String>(
                Arrays.asList(
                        TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog(""))
                ));

        /**
         * Unlike the other options, this one is written directly by TSConfig.setIsMoving and saved
         * at once.
         */
        private Boolean isMoving;
        // Geolocation
        private Float distanceFilter;
        /**
         * Holds the raw value; getDesiredAccuracy translates it when read.
         */
        private Integer desiredAccuracy;
        private Float desiredOdometerAccuracy;
        private Long locationUpdateInterval;
        private Long fastestLocationUpdateInterval;
        private Integer locationTimeout;
        private Long deferTime;
        private Boolean disableElasticity;
        private Float elasticityMultiplier;
        private Boolean allowIdenticalLocations;
        private Boolean enableTimestampMeta;
        // Activity Recognition
        private Long activityRecognitionInterval;
        private Integer minimumActivityRecognitionConfidence;
        /**
         * The text form. TSConfig keeps the parsed integer codes separately, in
         * triggerActivityCodes.
         */
        private String triggerActivities;
        // Stop
        private Boolean disableStopDetection;
        private Integer stationaryRadius;
        private Long stopTimeout;
        private Boolean stopOnStationary;
        // Persisted & sync
        private Boolean persist;
        private Integer maxDaysToPersist;
        private Integer maxRecordsToPersist;
        private String url;
        private String method;
        private Boolean autoSync;
        private Integer autoSyncThreshold;
        private Boolean batchSync;
        private Integer maxBatchSize;

        // HTTP
        private JSONObject params;
        /**
         * setHeader edits this object in place, while setHeaders replaces it.
         */
        private JSONObject headers;
        private JSONObject extras;

        private String httpRootProperty;
        private String locationTemplate;
        private String geofenceTemplate;
        private String locationsOrderDirection;
        private Integer httpTimeout;
        // Application
        private Long geofenceProximityRadius;
        private Boolean geofenceInitialTriggerEntry;
        private Boolean stopOnTerminate;
        private Boolean startOnBoot;
        private Integer stopAfterElapsedMinutes;
        private Boolean forceReloadOnLocationChange;
        private Boolean forceReloadOnMotionChange;
        private Boolean forceReloadOnGeofence;
        private Boolean forceReloadOnBoot;
        private Boolean forceReloadOnHeartbeat;
        private Boolean forceReloadOnSchedule;
        private Integer heartbeatInterval;
        private Boolean foregroundService;

        private Integer notificationPriority;
        private String notificationTitle;
        private String notificationText;
        private String notificationColor;
        private String notificationSmallIcon;
        private String notificationLargeIcon;

        /**
         * toJson2 and Builder(JSONObject) handle an ArrayList field only when its name matches the
         * helper string, and they convert this list to and from a JSONArray of strings.
         */
        private ArrayList<String> schedule;

        private String headlessJobService;
        private Boolean enableHeadless;

        private Boolean debug;
        private Integer logLevel;
        private Integer logMaxDays;

        /**
         * Every option starts at its default, so a Builder is complete before any JSON is applied
         * to it.
         */
        public Builder() {
            setDefaults();
        }
        /**
         * Copies each key that names a persisted field straight into that field by reflection,
         * bypassing the setters. Nothing is marked dirty, and the setters' null handling doesn't
         * run. Options absent from json keep their defaults. A key whose value has the wrong type
         * logs an error and leaves the default.
         */
        public Builder(JSONObject json) {
            setDefaults();

            Class cls = this.getClass();
            for (Field field : cls.getDeclaredFields()) {
                String name = field.getName();
                Class klass = field.getType();
                // The loop runs over the declared fields rather than the JSON keys, so a key with
                // no matching field is never read.
                if (!json.has(name) || !isPersistedField(field)) continue;

                try {
                    if (klass == Boolean.class) {
                        field.set(this, json.getBoolean(name));
                    } else if (klass == Long.class) {
                        field.set(this, json.getLong(name));
                    } else if (klass == Integer.class) {
                        field.set(this, json.getInt(name));
                    } else if (klass == Float.class) {
                        // JSON numbers are read as double and narrowed, so 10.5 becomes 10.5f. A
                        // value that isn't a number makes getDouble throw, and the default stays.
                        field.set(this, (Float) ((float) json.getDouble(name)));
                    } else if (klass == Double.class) {
                        field.set(this, (Double) json.getDouble(name));
                    } else if (klass == JSONObject.class) {
                        field.set(this, json.getJSONObject(name));
                    } else if (klass == JSONArray.class) {
                        field.set(this, json.getJSONArray(name));
                    } else if (klass == ArrayList.class) {
                        // Only the field whose name matches the helper string is filled, with a
                        // new list of its elements as strings. Any other ArrayList field keeps its
                        // default.
                        if (name.equalsIgnoreCase(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")))) {
                            JSONArray value = json.getJSONArray(name);
                            this.schedule = new ArrayList<>();
                            for (int i = 0; i < value.length(); ++i) {
                                String scheduleElement = value.getString(i);
                                this.schedule.add(scheduleElement);
                            }
                        }
                    } else {
                        // String fields, and any other type not listed above, take the raw JSON
                        // value.
                        field.set(this, json.get(name));
                    }
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                } catch (IllegalAccessException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                }
            }
        }

        /**
         * Load defaults.
         */
        private void setDefaults() {
            distanceFilter = DEFAULT_DISTANCE_FILTER;
            desiredAccuracy = DEFAULT_DESIRED_ACCURACY;
            // Reads the live singleton. While the first TSConfig is still being constructed,
            // instance is null, so this override applies only to Builders created afterwards, such
            // as those made by reset or by a later load().
            if ((TSConfig.instance != null) && TSConfig.instance.useCLLocationAccuracy) {
                desiredAccuracy = 0;
            }
            desiredOdometerAccuracy = DEFAULT_DESIRED_ODOMETER_ACCURACY;
            locationUpdateInterval = DEFAULT_LOCATION_UPDATE_INTERVAL;
            fastestLocationUpdateInterval = DEFAULT_FASTEST_LOCATION_UPDATE_INTERVAL;
            locationTimeout = DEFAULT_LOCATION_TIMEOUT;
            deferTime = DEFAULT_DEFER_TIME;
            disableElasticity = DEFAULT_DISABLE_ELASTICITY;
            elasticityMultiplier = DEFAULT_ELASTICITY_MULTIPLIER;
            allowIdenticalLocations = DEFAULT_ALLOW_IDENTICAL_LOCATIONS;

            enableTimestampMeta = false;
            isMoving = false;
            activityRecognitionInterval = DEFAULT_ACTIVITY_RECOGNITION_INTERVAL;
            minimumActivityRecognitionConfidence = TSConfig.DEFAULT_MINIMUM_ACTIVITY_RECOGNITION_CONFIDENCE;
            // These text defaults come from the same helper calls as the matching DEFAULT_
            // constants, not from the constants themselves.
            triggerActivities = TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog(""));

            disableStopDetection = DEFAULT_DISABLE_STOP_DETECTION;
            stationaryRadius = DEFAULT_STATIONARY_RADIUS;
            stopTimeout = DEFAULT_STOP_TIMEOUT;
            stopOnStationary = DEFAULT_STOP_ON_STATIONARY;

            persist = true;
            maxDaysToPersist = DEFAULT_MAX_DAYS_TO_PERSIST;
            maxRecordsToPersist = DEFAULT_MAX_RECORDS_TO_PERSIST;
            url = DEFAULT_URL;
            method = TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog(""));
            autoSync = DEFAULT_AUTO_SYNC;
            autoSyncThreshold = DEFAULT_AUTO_SYNC_THRESHOLD;
            batchSync = DEFAULT_BATCH_SYNC;
            maxBatchSize = DEFAULT_MAX_BATCH_SIZE;

            // Each Builder gets fresh JSONObjects, so setHeader on one builder never changes
            // another builder's headers.
            params = new JSONObject();
            headers = new JSONObject();
            extras = new JSONObject();

            httpRootProperty = TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog(""));
            locationTemplate = DEFAULT_LOCATION_TEMPLATE;
            geofenceTemplate = DEFAULT_GEOFENCE_TEMPLATE;
            locationsOrderDirection = TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog(""));
            httpTimeout = DEFAULT_HTTP_TIMEOUT;

            geofenceProximityRadius = DEFAULT_GEOFENCE_PROXIMITY_RADIUS;
            geofenceInitialTriggerEntry = DEFAULT_GEOFENCE_INITIAL_TRIGGER_ENTRY;
            stopOnTerminate = DEFAULT_STOP_ON_TERMINATE;
            startOnBoot = DEFAULT_START_ON_BOOT;
            stopAfterElapsedMinutes = DEFAULT_STOP_AFTER_ELAPSED_MINUTES;

            forceReloadOnLocationChange = DEFAULT_FORCE_RELOAD;
            forceReloadOnMotionChange = DEFAULT_FORCE_RELOAD;
            forceReloadOnGeofence = DEFAULT_FORCE_RELOAD;
            forceReloadOnBoot = DEFAULT_FORCE_RELOAD;
            forceReloadOnHeartbeat = DEFAULT_FORCE_RELOAD;
            forceReloadOnSchedule = DEFAULT_FORCE_RELOAD;
            heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;
            foregroundService = DEFAULT_FOREGROUND_SERVICE;
            notificationPriority = DEFAULT_NOTIFICATION_PRIORITY;
            notificationTitle = DEFAULT_NOTIFICATION_TITLE;
            notificationText = TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog(""));
            notificationColor = DEFAULT_NOTIFICATION_COLOR;
            notificationSmallIcon = DEFAULT_NOTIFICATION_ICON;
            notificationLargeIcon = DEFAULT_NOTIFICATION_ICON;

            // Refers to the shared DEFAULT_SCHEDULE list object rather than a copy of it.
            schedule = DEFAULT_SCHEDULE;

            // Reuses the empty DEFAULT_LOCATION_TEMPLATE, so hasHeadlessJobService starts out
            // false.
            headlessJobService = DEFAULT_LOCATION_TEMPLATE;
            enableHeadless = false;

            debug = DEFAULT_DEBUG;
            logLevel = DEFAULT_LOG_LEVEL;
            logMaxDays = DEFAULT_LOG_MAX_DAYS;
        }

        /**
         * Returns this so that updateWithBuilder can hand out the builder in one expression.
         */
        private Builder clearDirtyFields() {
            dirtyFields.clear();
            return this;
        }

        /**
         * Saves and notifies, through the singleton, whatever the dirty list currently holds. When
         * no singleton exists yet, the changes stay in memory only.
         */
        public void commit() {
            if (TSConfig.instance != null) {
                TSConfig.instance.notifyDirtyChanges();
            }

        }

        // Resets every persisted field to its default through its setter, then commits.
        private void applyChanges() {
            // A fresh Builder supplies the defaults, including the useCLLocationAccuracy override
            // once the singleton exists.
            Builder defaultConfig = new Builder();
            Class cls = getClass();

            for (Field field : cls.getDeclaredFields()) {
                if (!isPersistedField(field)) {
                    continue;
                }
                String name = field.getName();
                try {
                    // The setter name is a helper prefix plus the field name with its first letter
                    // upper-cased, so distanceFilter gives DistanceFilter after the prefix. The
                    // lookup uses the field's exact type, so for schedule it finds the ArrayList
                    // overload.
                    String setterName = TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")) + name.substring(0, 1).toUpperCase() + name.substring(1);
                    Method method = cls.getMethod(setterName, field.getType());
                    Object defaultValue = field.get(defaultConfig);
                    // A null default is skipped, leaving the current value in place.
                    if (defaultValue != null) {
                        method.invoke(this, defaultValue);
                    }
                } catch (NoSuchMethodException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                } catch (IllegalAccessException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                } catch (InvocationTargetException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                }
            }
            // The setters have marked only the options that moved back to a different value;
            // commit saves them and runs their callbacks.
            commit();
        }

        /**
         * Starts a new change set, then routes each key that names a persisted field through its
         * public setter, so comparison and dirty marking match direct setter calls. The caller
         * commits afterwards. A key that fails is logged, and the loop goes on to the next field.
         */
        private void applyJson(JSONObject json) {
            dirtyFields.clear();
            Class cls = getClass();
            for (Field field : cls.getDeclaredFields()) {
                String name = field.getName();

                if (!json.has(name) || !isPersistedField(field)) continue;
                try {
                    String setterName = TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")) + name.substring(0, 1).toUpperCase() + name.substring(1);
                    Method method = cls.getMethod(setterName, field.getType());
                    if (field.getType() == Boolean.class) {
                        method.invoke(this, json.getBoolean(name));
                    } else if (field.getType() == Long.class) {
                        method.invoke(this, json.getLong(name));
                    } else if (field.getType() == Integer.class) {
                        method.invoke(this, json.getInt(name));
                    } else if (field.getType() == Float.class) {
                        // JSON numbers are narrowed before the setter's Float comparison. A
                        // distanceFilter of 10 in the JSON becomes 10.0f, which equals the
                        // default, so that field isn't marked dirty.
                        method.invoke(this, (Float) ((float) json.getDouble(name)));
                    } else if (field.getType() == Double.class) {
                        method.invoke(this, (Double) json.getDouble(name));
                    } else if (field.getType() == String.class) {
                        method.invoke(this, json.getString(name));
                    } else if (field.getType() == JSONObject.class) {
                        method.invoke(this, json.getJSONObject(name));
                    } else if (field.getType() == JSONArray.class) {
                        method.invoke(this, json.getJSONArray(name));
                    } else if (field.getType() == ArrayList.class) {
                        // ArrayList fields use the JSONArray overload of the setter, which
                        // converts the elements to strings itself.
                        Method setter = cls.getMethod(setterName, JSONArray.class);
                        setter.invoke(this, json.getJSONArray(name));
                    } else {
                        method.invoke(this, json.get(name));
                    }
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                } catch (NoSuchMethodException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                } catch (IllegalAccessException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                } catch (InvocationTargetException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                }
            }
        }

        /**
         * Each name is kept once, so setting a field twice in one batch still gives one round of
         * callbacks.
         */
        private void markDirty(String field) {
            if (dirtyFields.contains(field)) return;
            dirtyFields.add(field);
        }

        /**
         * Each setter stores the value returned by trackChange, which marks the field dirty when
         * the value differs from the current one. The key passed is the name that listeners and
         * isDirty use. Setters return this so calls can be chained.
         */
        public Builder setIsMoving(Boolean value) {
            isMoving = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.isMoving);
            return this;
        }
        public Builder setDistanceFilter(Float value) {
            distanceFilter = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.distanceFilter);
            return this;
        }
        public Builder setDesiredAccuracy(Integer value) {
            desiredAccuracy = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.desiredAccuracy);
            return this;
        }
        public Builder setDesiredOdometerAccuracy(Float value) {
            desiredOdometerAccuracy = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.desiredOdometerAccuracy);
            return this;
        }
        public Builder setLocationUpdateInterval(Long value) {
            locationUpdateInterval = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.locationUpdateInterval);
            return this;
        }
        public Builder setFastestLocationUpdateInterval(Long value) {
            fastestLocationUpdateInterval = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.fastestLocationUpdateInterval);
            return this;
        }
        public Builder setLocationTimeout(Integer value) {
            locationTimeout = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.locationTimeout);
            return this;
        }
        public Builder setDeferTime(Long value) {
            deferTime = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.deferTime);
            return this;
        }
        public Builder setDisableElasticity(Boolean value) {
            disableElasticity = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.disableElasticity);
            return this;
        }
        public Builder setElasticityMultiplier(Float value) {
            elasticityMultiplier = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.elasticityMultiplier);
            return this;
        }
        public Builder setAllowIdenticalLocations(Boolean value) {
            allowIdenticalLocations = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.allowIdenticalLocations);
            return this;
        }
        public Builder setActivityRecognitionInterval(Long value) {
            activityRecognitionInterval = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.activityRecognitionInterval);
            return this;
        }
        public Builder setMinimumActivityRecognitionConfidence(Integer value) {
            minimumActivityRecognitionConfidence = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.minimumActivityRecognitionConfidence);
            return this;
        }
        public Builder setTriggerActivities(String value) {
            triggerActivities = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.triggerActivities);
            return this;
        }
        public Builder setDisableStopDetection(Boolean value) {
            disableStopDetection = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.disableStopDetection);
            return this;
        }
        public Builder setStationaryRadius(Integer value) {
            stationaryRadius = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.stationaryRadius);
            return this;
        }
        public Builder setStopTimeout(Long value) {
            stopTimeout =  trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.stopTimeout);
            return this;
        }
        public Builder setStopOnStationary(Boolean value) {
            stopOnStationary = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.stopOnStationary);
            return this;
        }

        public Builder setEnableTimestampMeta(Boolean value) {
            enableTimestampMeta = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.enableTimestampMeta);
            return this;
        }
        public Builder setPersist(Boolean value) {
            persist = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.persist);
            return this;
        }
        public Builder setMaxDaysToPersist(Integer value) {
            maxDaysToPersist = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.maxDaysToPersist);
            return this;
        }
        public Builder setMaxRecordsToPersist(Integer value) {
            maxRecordsToPersist = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.maxRecordsToPersist);
            return this;
        }
        public Builder setUrl(String value) {
            url = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.url);
            return this;
        }
        public Builder setMethod(String value) {
            method = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.method);
            return this;
        }
        public Builder setAutoSync(Boolean value) {
            autoSync = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.autoSync);
            return this;
        }
        public Builder setAutoSyncThreshold(Integer value) {
            autoSyncThreshold = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.autoSyncThreshold);
            return this;
        }
        public Builder setBatchSync(Boolean value) {
            batchSync = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.batchSync);
            return this;
        }
        public Builder setMaxBatchSize(Integer value) {
            maxBatchSize = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.maxBatchSize);
            return this;
        }

        /**
         * Null becomes an empty JSONObject, so getParams, getHeaders and getExtras return an
         * object even after a null was passed.
         */
        public Builder setParams(JSONObject value) {
            if (value == null) value = new JSONObject();
            params = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.params);
            return this;
        }
        /**
         * Adds or overwrites one header inside the current headers object. headers is marked dirty
         * even when the value is unchanged, because no comparison is made here.
         */
        public Builder setHeader(String name, String value) {
            if (headers == null) {
                headers = new JSONObject();
            }
            try {
                headers.put(name, value);
                markDirty(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
            return this;
        }
        public Builder setHeaders(JSONObject value) {
            if (value == null) value = new JSONObject();
            headers = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.headers);
            return this;
        }
        public Builder setExtras(JSONObject value) {
            if (value == null) value = new JSONObject();
            extras = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.extras);
            return this;
        }
        public Builder setHttpRootProperty(String value) {
            httpRootProperty = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.httpRootProperty);
            return this;
        }
        /**
         * Null becomes the empty string, so hasLocationTemplate can call isEmpty on the field.
         */
        public Builder setLocationTemplate(String value) {
            if (value == null) value = "";
            locationTemplate = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.locationTemplate);
            return this;
        }
        /**
         * Null becomes the empty string, so hasGeofenceTemplate can call isEmpty on the field.
         */
        public Builder setGeofenceTemplate(String value) {
            if (value == null) value = "";
            geofenceTemplate = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.geofenceTemplate);
            return this;
        }
        public Builder setLocationsOrderDirection(String value) {
            locationsOrderDirection = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.locationsOrderDirection);
            return this;
        }
        public Builder setHttpTimeout(Integer value) {
            httpTimeout = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.httpTimeout);
            return this;
        }

        public Builder setGeofenceProximityRadius(Long value) {
            geofenceProximityRadius = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.geofenceProximityRadius);
            return this;
        }
        public Builder setGeofenceInitialTriggerEntry(Boolean value) {
            geofenceInitialTriggerEntry = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.geofenceInitialTriggerEntry);
            return this;
        }
        public Builder setStopOnTerminate(Boolean value) {
            stopOnTerminate = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.stopOnTerminate);
            return this;
        }
        public Builder setStartOnBoot(Boolean value) {
            startOnBoot = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.startOnBoot);
            return this;
        }
        public Builder setStopAfterElapsedMinutes(Integer value) {
            stopAfterElapsedMinutes = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.stopAfterElapsedMinutes);
            return this;
        }
        public Builder setForceReloadOnLocationChange(Boolean value) {
            forceReloadOnLocationChange = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.forceReloadOnLocationChange);
            return this;
        }
        public Builder setForceReloadOnMotionChange(Boolean value) {
            forceReloadOnMotionChange = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.forceReloadOnMotionChange);
            return this;
        }
        public Builder setForceReloadOnGeofence(Boolean value) {
            forceReloadOnGeofence = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.forceReloadOnGeofence);
            return this;
        }
        public Builder setForceReloadOnBoot(Boolean value) {
            forceReloadOnBoot = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.forceReloadOnBoot);
            return this;
        }
        public Builder setForceReloadOnHeartbeat(Boolean value) {
            forceReloadOnHeartbeat = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.forceReloadOnHeartbeat);
            return this;
        }
        public Builder setForceReloadOnSchedule(Boolean value) {
            forceReloadOnSchedule = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.forceReloadOnSchedule);
            return this;
        }
        public Builder setHeartbeatInterval(Integer value) {
            heartbeatInterval = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.heartbeatInterval);
            return this;
        }
        public Builder setForegroundService(Boolean value) {
            foregroundService = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.foregroundService);
            return this;
        }
        public Builder setNotificationPriority(Integer value) {
            notificationPriority = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.notificationPriority);
            return this;
        }
        public Builder setNotificationTitle(String value) {
            notificationTitle = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.notificationTitle);
            return this;
        }
        public Builder setNotificationText(String value) {
            notificationText = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.notificationText);
            return this;
        }
        public Builder setNotificationColor(String value) {
            notificationColor = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.notificationColor);
            return this;
        }
        public Builder setNotificationSmallIcon(String value) {
            notificationSmallIcon = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.notificationSmallIcon);
            return this;
        }
        public Builder setNotificationLargeIcon(String value) {
            notificationLargeIcon = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.notificationLargeIcon);
            return this;
        }

        /**
         * A null argument keeps the current list but still marks schedule dirty; see the ArrayList
         * trackChange below.
         */
        public Builder setSchedule(ArrayList<String> value) {
            schedule = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.schedule);
            return this;
        }
        /**
         * Builds a new list of the elements as strings and delegates to the ArrayList setter. A
         * schedule is then compared with ArrayList.equals, element by element and in order.
         */
        public Builder setSchedule(JSONArray value) throws JSONException {
            ArrayList<String> schedule = new ArrayList<>();
            for (int i = 0; i < value.length(); ++i) {
                schedule.add(value.getString(i));
            }
            setSchedule(schedule);
            return this;
        }
        public Builder setEnableHeadless(Boolean value) {
            enableHeadless = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.enableHeadless);
            return this;
        }
        public Builder setHeadlessJobService(String value) {
            headlessJobService = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.headlessJobService);
            return this;
        }
        public Builder setDebug(Boolean value) {
            debug = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.debug);
            return this;
        }
        public Builder setLogLevel(Integer value) {
            logLevel = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.logLevel);
            return this;
        }
        public Builder setLogMaxDays(Integer value) {
            logMaxDays = trackChange(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")), value, this.logMaxDays);
            return this;
        }

        private Boolean trackChange(String field, Boolean newValue, Boolean oldValue) {
            if (newValue != oldValue) {
                markDirty(field);
            }
            return newValue;
        }
        /**
         * A null newValue would make equals throw, so this overload and the numeric and JSON ones
         * below need a non-null value. A null old value simply counts as a change.
         */
        private String trackChange(String field, String newValue, String oldValue) {
            if (!newValue.equals(oldValue)) {
                markDirty(field);
            }
            return newValue;
        }
        private Integer trackChange(String field, Integer newValue, Integer oldValue) {
            if (!newValue.equals(oldValue)) {
                markDirty(field);
            }
            return newValue;
        }
        private Long trackChange(String field, Long newValue, Long oldValue) {
            if (!newValue.equals(oldValue)) {
                markDirty(field);
            }
            return newValue;
        }
        private Double trackChange(String field, Double newValue, Double oldValue) {
            if (!newValue.equals(oldValue)) {
                markDirty(field);
            }
            return newValue;
        }
        /**
         * Float.equals compares bit patterns, so NaN equals NaN while 0.0f and -0.0f differ.
         */
        private Float trackChange(String field, Float newValue, Float oldValue) {
            if (!newValue.equals(oldValue)) {
                markDirty(field);
            }
            return newValue;
        }
        private JSONObject trackChange(String field, JSONObject newValue, JSONObject oldValue) {
            if (!newValue.equals(oldValue)) {
                markDirty(field);
            }
            return newValue;
        }
        private JSONArray trackChange(String field, JSONArray newValue, JSONArray oldValue) {
            if (!newValue.equals(oldValue)) {
                markDirty(field);
            }
            return newValue;
        }
        /**
         * Null never replaces the stored list: the old list is kept, yet the field is still marked
         * dirty, so a commit saves and notifies it. Example: setSchedule((ArrayList<String>) null)
         * leaves the schedule unchanged and adds its key to the dirty list.
         */
        private ArrayList<String> trackChange(String field, ArrayList<String> newValue, ArrayList<String> oldValue) {
            if (newValue == null || !newValue.equals(oldValue)) {
                if (newValue == null) {
                    newValue = oldValue;
                }
                markDirty(field);
            }
            return newValue;
        }

        /**
         * Writes each persisted, non-null field by reflection. Numbers are unboxed, and Float is
         * widened to double, so 10.0f is written as 10.0. The try wraps the whole loop, so one
         * failure stops it and returns the fields written so far.
         */
        private JSONObject toJson2() {
            JSONObject json = new JSONObject();
            Class cls = getClass();
            try {
                for (Field field:cls.getDeclaredFields()) {
                    if (!isPersistedField(field)) continue;
                    String name = field.getName();
                    Object value = field.get(this);
                    if (value == null) continue;

                    // Only the ArrayList field whose name matches the helper string is written, as
                    // a JSONArray built from schedule. Any other ArrayList field is left out.
                    if (field.getType() == ArrayList.class) {
                        if (name.equalsIgnoreCase(TSConfig$BackgroundGeolocation$26.getCount(TSConfig$BackgroundGeolocation$3.destroyLog("")))) {
                            JSONArray result = new JSONArray();
                            for (String item: schedule) {
                                result.put(item);
                            }
                            json.put(name, result);
                        }
                    } else if (field.getType() == Integer.class) {
                        json.put(name, ((Integer) value).intValue());
                    } else if (field.getType() == Long.class) {
                        json.put(name, ((Long) value).longValue());
                    } else if (field.getType() == Double.class) {
                        json.put(name, ((Double) value).doubleValue());
                    } else if (field.getType() == Float.class) {
                        json.put(name, ((Float)value).doubleValue());
                    } else {
                        // Booleans, Strings, JSONObjects and any other types are put in as they
                        // are.
                        json.put(name, value);
                    }
                }
            } catch (JSONException e) {
                TSLog.logger.error(e.getMessage());
            } catch (IllegalAccessException e) {
                TSLog.logger.error(e.getMessage());
            }
            return json;
        }
        /**
         * The modifier check excludes static fields such as IGNORED_FIELDS, and the set excludes
         * the names it lists. Every other field declared on Builder counts as an option, so a
         * field added here is saved, restored, applied and reset without further code.
         */
        private boolean isPersistedField(Field field) {
            return !(IGNORED_FIELDS.contains(field.getName())) && (!Modifier.isStatic(field.getModifiers()));
        }
    }
}
