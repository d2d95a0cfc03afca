/*
 * Stores the settings of a location-tracking service as one process-wide instance backed by a
 * single SharedPreferences file. Most options live in the nested Builder, whose fields are read,
 * compared, reset and serialized to JSON by reflection and stored under the Builder's class name.
 * A few runtime values (enabled, scheduler, tracking mode, odometer, accuracy style) are stored as
 * separate preference keys instead. Changes go through Builder setters that record dirty field
 * names; commit or updateWithJSONObject then persists the Builder, posts a ConfigChangeEvent and
 * runs the onChange listeners registered for each dirty name. On load, the stored options are
 * replaced with defaults unless the app is debuggable or its manifest meta-data holds a digest
 * that matches one computed from the package name.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.location.DetectedActivity;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TSConfig {
    /**
     * Holds every Builder-managed option and is null until load() assigns it, so the constructor
     * must finish load() before any getter that reads through it is called.
     */
    private Builder builder;

    /**
     * When the instance is created through getInstance this is the application context, used for
     * preference access, package lookups and the sensor report.
     */
    private Context context;

    /**
     * Kept as its own preference key outside the Builder JSON; load() reads it back with false as
     * the fallback.
     */
    private Boolean enabled;

    private Boolean headlessEnabled;

    private Boolean schedulerEnabled;

    /**
     * Accumulated distance, stored as a separate Float preference and changed only by setOdometer
     * and incrementOdometer.
     */
    private Float odometer;

    /**
     * Meant to hold TRACKING_MODE_GEOFENCE or TRACKING_MODE_LOCATION; load() falls back to
     * TRACKING_MODE_LOCATION when the key is absent.
     */
    private Integer trackingMode;

    /**
     * Stays true until load() builds a Builder from stored JSON; a first run or a parse failure
     * leaves it true.
     */
    private Boolean firstBoot;

    /**
     * When true, desiredAccuracy holds values on an alternate scale that translateDesiredAccuracy
     * converts on read; resetToDefaults also reads this flag through the singleton to pick its
     * accuracy default.
     */
    private Boolean useCLLocationAccuracy;

    /**
     * DetectedActivity codes parsed from builder.triggerActivities; they are rebuilt by the
     * constructor and by applyDirtyChanges, not by the setter, so they lag the string until a
     * commit.
     */
    private ArrayList<Integer> triggerActivityCodes;

    /**
     * Maps a field name to its listeners in registration order; notifyCallbacks matches names
     * exactly, so the name given to onChange must equal the name the setter marks dirty.
     */
    private Map<String, ArrayList<OnChangeCallback>> callbacks = new HashMap<>();

    private static final String configKey = StringDecrypter.decrypt(AesStringDecryptor.decrypt(""));

    /**
     * Values stored in trackingMode; setTrackingMode stores any Integer it is given without
     * checking it against these two.
     */
    public static final int TRACKING_MODE_GEOFENCE = 0;
    public static final int TRACKING_MODE_LOCATION = 1;

    /**
     * Defaults copied into every new Builder by resetToDefaults; the two intervals are written as
     * multiples of 1000, giving 1000 and 10000.
     */
    public static final float DEFAULT_DISTANCE_FILTER = 10f;
    public static final int DEFAULT_DESIRED_ACCURACY = 100;
    public static final long DEFAULT_LOCATION_UPDATE_INTERVAL = 1 * 1000;
    public static final long DEFAULT_FASTEST_LOCATION_UPDATE_INTERVAL = 10 * 1000;
    public static final long DEFAULT_GEOFENCE_PROXIMITY_RADIUS = 1000;
    public static final boolean DEFAULT_GEOFENCE_INITIAL_TRIGGER_ENTRY = true;
    public static final int DEFAULT_LOCATION_TIMEOUT = 60;
    public static final boolean DEFAULT_DISABLE_ELASTICITY = false;
    public static final float DEFAULT_ELASTICITY_MULTIPLIER = 1f;
    public static final long DEFAULT_DEFER_TIME = 0L;

    /**
     * Stop-detection defaults; the default stationary radius equals the minimum of 25.
     */
    public static final int DEFAULT_STATIONARY_RADIUS           = 25;
    public final static int MINIMUM_STATIONARY_RADIUS            = 25;
    public final static long DEFAULT_STOP_TIMEOUT                = 5;
    public final static float DEFAULT_DESIRED_ODOMETER_ACCURACY = 100f;

    public static final boolean DEFAULT_ALLOW_IDENTICAL_LOCATIONS       = false;

    public static final long DEFAULT_ACTIVITY_RECOGNITION_INTERVAL          = 10000;
    public static final int DEFAULT_MINIMUM_ACTIVITY_RECOGNITION_CONFIDENCE = 75;
    public static final String DEFAULT_TRIGGER_ACTIVITIES                   = StringDecrypter.decrypt(AesStringDecryptor.decrypt(""));
    public static final boolean DEFAULT_DISABLE_STOP_DETECTION              = false;
    public static final int DEFAULT_STOP_AFTER_ELAPSED_MINUTES              = 0;
    public static final boolean DEFAULT_STOP_ON_STATIONARY                  = false;

    /**
     * Zero and negative defaults here and below are copied into the Builder unchanged; this class
     * does not interpret them, it only returns them through the getters.
     */
    public static final int DEFAULT_MAX_DAYS_TO_PERSIST                 = 1;
    public static final int DEFAULT_MAX_RECORDS_TO_PERSIST              = -1;

    public static final String DEFAULT_URL                              = "";
    public static final String DEFAULT_HTTP_METHOD                      = StringDecrypter.decrypt(AesStringDecryptor.decrypt(""));
    public static final boolean DEFAULT_AUTO_SYNC                       = true;

    public static final Integer DEFAULT_AUTO_SYNC_THRESHOLD             = 0;

    public static final boolean DEFAULT_BATCH_SYNC                      = false;
    public static final int DEFAULT_MAX_BATCH_SIZE                      = -1;
    public static final String DEFAULT_HTTP_ROOT_PROPERTY               = StringDecrypter.decrypt(AesStringDecryptor.decrypt(""));
    public static final String DEFAULT_LOCATIONS_ORDER_DIRECTION        = StringDecrypter.decrypt(AesStringDecryptor.decrypt(""));
    public static final int DEFAULT_HTTP_TIMEOUT                        = 60000;


    public static final boolean DEFAULT_DEBUG                           = false;
    public static final boolean DEFAULT_STOP_ON_TERMINATE               = true;
    public static final boolean DEFAULT_START_ON_BOOT                   = false;
    public static final boolean DEFAULT_FORCE_RELOAD                    = false;

    public static final int DEFAULT_HEARTBEAT_INTERVAL                  = -1;

    public static final boolean DEFAULT_FOREGROUND_SERVICE              = false;
    public static final int DEFAULT_NOTIFICATION_PRIORITY               = 0;
    public static final String DEFAULT_NOTIFICATION_TITLE               = "";
    public static final String DEFAULT_NOTIFICATION_TEXT                = StringDecrypter.decrypt(AesStringDecryptor.decrypt(""));
    public static final String DEFAULT_NOTIFICATION_COLOR               = "";

    public static final String DEFAULT_NOTIFICATION_ICON                = "";

    /**
     * One shared list object: resetToDefaults assigns this same instance to the schedule of each
     * Builder it initializes, until setSchedule or a stored JSON array replaces it.
     */
    public static final ArrayList<String> DEFAULT_SCHEDULE              = new ArrayList<String>();

    public static final int DEFAULT_LOG_LEVEL                           = 0;
    public static final int DEFAULT_LOG_MAX_DAYS                        = 3;

    public static final String DEFAULT_LOCATION_TEMPLATE                = "";
    public static final String DEFAULT_GEOFENCE_TEMPLATE                = "";

    public static final Float MAXIMUM_LOCATION_ACCURACY                 = 100f;

    /**
     * The singleton, also read by Builder.resetToDefaults and Builder.commit; it stays null while
     * the constructor runs, because the assignment happens only after new TSConfig returns.
     */
    private static TSConfig instance                        = null;
    /**
     * Name of the preferences file opened by load, persistBuilder and saveValue, always in mode 0,
     * which is private to the app.
     */
    private static String preferencesName                   = StringDecrypter.decrypt(AesStringDecryptor.decrypt(""));

    /**
     * The unsynchronized null check lets callers skip the lock once the instance exists, and
     * ensureInstance repeats the check under the class lock so that two first callers still build
     * only one instance.
     */
    public static TSConfig getInstance(Context context) {
        if (instance == null) {
            // The application context is kept when available, so the long-lived singleton is tied
            // to the application and not to the component that first asked for it.
            if (context.getApplicationContext() != null) {
                context = context.getApplicationContext();
            }
            instance = ensureInstance(context);
        }
        return instance;
    }

    /**
     * Synchronized on the TSConfig class; a caller that waited on the lock finds instance already
     * set and returns the one built by the first caller.
     */
    private static synchronized TSConfig ensureInstance(Context context) {
        if (instance == null) {
            instance = new TSConfig(context);
        }
        return instance;
    }

    /**
     * Presets the values kept outside the Builder, then load() overwrites them from preferences;
     * on a first run load() returns before reading those keys, so these presets are what remain.
     */
    public TSConfig(Context context) {
        this.context = context;
        this.firstBoot = true;

        // These fields are special.  We don't use the Builder pattern for them.
        this.enabled = false;
        this.schedulerEnabled = false;
        this.trackingMode = TRACKING_MODE_LOCATION;
        this.odometer = 0f;
        this.useCLLocationAccuracy = false;

        // Settings.load runs before this.load, so it runs before any logging, persisting or
        // verification that load performs.
        Settings.load(context);
        this.load();

        // load() assigns builder on every path that returns normally, so the codes are parsed from
        // the final builder, including one that resetIfUnverified replaced with defaults.
        if (builder != null) {
            this.triggerActivityCodes = parseTriggerActivities(builder.triggerActivities);
        }
    }

    /**
     * Returns the current builder with its dirty-field list cleared.
     * Apply the changes made on it with {@link Builder#commit()}, which notifies the bound onChange handlers.
     */
    public Builder updateWithBuilder() {
        // The live builder is returned, not a copy, so setters change what the getters return
        // right away, before commit persists the values or notifies anyone.
        return builder.clearDirtyFields();
    }

    /**
     * The dirty list is cleared and then only keys that name a persistable Builder field are
     * applied, each through its setter so that only real changes are marked; a key of the wrong
     * JSON type is logged and skipped while the other keys still apply.
     */
    public void updateWithJSONObject(JSONObject json) {
        builder.applyJsonValues(json);
        applyDirtyChanges();
    }

    public JSONObject toJson() {
        // Starts from the reflective Builder JSON and then adds the six values that live outside
        // the Builder, so both kinds appear in one object for print().
        JSONObject json = builder.toJson2();
        try {
            // These fields are special not part of the "builder":
            json.put(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), getEnabled().booleanValue());
            json.put(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), getSchedulerEnabled().booleanValue());
            json.put(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), headlessEnabled);
            json.put(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), getTrackingMode());
            json.put(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), getOdometer().doubleValue());
            json.put(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), firstBoot);
        } catch (JSONException e) {
            // A JSONException is logged and the object built so far is still returned, possibly
            // missing some of the extra keys.
            TSLog.logger.error(e.getMessage());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Listeners accumulate without a duplicate check, so registering the same callback twice for
     * one field makes it run twice per change.
     */
    public void onChange(String fieldName, OnChangeCallback callback) {
        if (!callbacks.containsKey(fieldName)) {
            callbacks.put(fieldName, new ArrayList<OnChangeCallback>());
        }
        callbacks.get(fieldName).add(callback);
    }

    /**
     * Removes the listeners of every field at once; no per-field removal exists.
     */
    public void removeListeners() {
        this.callbacks.clear();
    }

    /**
     * Reflects only the current batch: updateWithBuilder and applyJsonValues clear the list, while
     * commit and applyDirtyChanges leave it in place until the next clear.
     */
    public boolean isDirty(String fieldName) {
        return builder.dirtyFields.contains(fieldName);
    }

    /**
     * Pushes each default back through the setters, so only options that differ from the defaults
     * are marked dirty, and then commits; names still in the dirty list from an earlier batch are
     * notified again as well.
     */
    public void reset() {
        builder.applyAllFields();
    }

    public Boolean isFirstBoot() {
        return firstBoot;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean value)
    {
        // Only a change writes the preference and runs the listeners registered under this key;
        // unlike Builder options, no ConfigChangeEvent is posted and the Builder JSON is not
        // touched.
        if (enabled != value) {
            enabled = value;
            this.saveValue(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value);
            notifyCallbacks(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")));
        }
    }

    public Integer getTrackingMode() {
        return trackingMode;
    }

    public void setTrackingMode(Integer value)
    {
        // Persists only on change, as an int preference, and unlike setEnabled runs no listeners.
        if (!trackingMode.equals(value)) {
            trackingMode = value;
            this.saveValue(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value);
        }
    }

    public boolean isLocationTrackingMode() {
        // trackingMode is unboxed here, so the comparison is on int values.
        return (trackingMode == TRACKING_MODE_LOCATION);
    }

    public Boolean getSchedulerEnabled() {
        return schedulerEnabled;
    }

    public void setSchedulerEnabled(Boolean value)
    {
        // Saved on change without running any listeners.
        if (schedulerEnabled != value) {
            schedulerEnabled = value;
            this.saveValue(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value);
        }
    }

    public Float getOdometer() {
        return odometer;
    }

    public void setOdometer(Float value)
    {
        // Float.equals compares the values, so storing the same reading again writes nothing.
        if (!odometer.equals(value)) {
            odometer = value;
            saveValue(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value);
        }
    }

    public Float incrementOdometer(Float delta)
    {
        // Always writes, even for a zero delta; for example, an odometer of 120.5 plus a delta of
        // 30 stores and returns 150.5.
        odometer += delta;
        saveValue(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), odometer);
        return odometer;
    }

    public void useCLLocationAccuracy(Boolean value)
    {
        // On a change the flag is saved and builder.desiredAccuracy is set directly to 0 or
        // DEFAULT_DESIRED_ACCURACY, bypassing the setter, so this accuracy change is not marked
        // dirty and reaches the Builder JSON only at the next persistBuilder.
        if (useCLLocationAccuracy != value) {
            this.saveValue(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value);
            builder.desiredAccuracy = (value ? 0 : DEFAULT_DESIRED_ACCURACY);
        }
        // Assigned after the block, so the field matches the argument whether or not it changed.
        useCLLocationAccuracy = value;
    }

    // Config getters
    public Boolean getIsMoving()                                { return builder.isMoving; }
    /**
     * Writes the field directly, skipping the dirty list and listeners, and persists the whole
     * Builder JSON immediately.
     */
    public void setIsMoving(Boolean value)                      { builder.isMoving = value; persistBuilder(); }

    public Float getDistanceFilter()                            { return builder.distanceFilter; }

    // Scales the distance filter by the elasticity multiplier, using the value rounded to steps of 5.
    public float calculateDistanceFilter(float speed) {
        // A zero or negative speed, or elasticity turned off, returns the configured filter
        // unchanged.
        if (!(speed <= 0f) && !getDisableElasticity()) {
            // For a speed of 12: floor(12/5 + 0.5) = floor(2.9) = 2, times 5 gives 10, and divided
            // by 5 gives a multiplier of 2.0. With a filter of 10 and an elasticity multiplier of
            // 1 the result is 10 + 10*1*2 = 30. Speeds below 2.5 round to a multiplier of 0 and
            // also return the plain filter.
            float multiplier = (float) (5.0 * Math.floor(speed / 5.0 + 0.5) / 5.0);
            if (multiplier < 0f) {
                multiplier = 0f;
            }
            return builder.distanceFilter + builder.distanceFilter * builder.elasticityMultiplier * multiplier;
        }
        return builder.distanceFilter;
    }

    /**
     * The stored value is translated on every read, so when useCLLocationAccuracy is on the value
     * returned can differ from the value that was set.
     */
    public Integer getDesiredAccuracy()                         { return translateDesiredAccuracy(builder.desiredAccuracy); }
    public Float getDesiredOdometerAccuracy()                   { return builder.desiredOdometerAccuracy; }
    public Long getLocationUpdateInterval()                     { return builder.locationUpdateInterval; }
    public Long getFastestLocationUpdateInterval()              { return builder.fastestLocationUpdateInterval; }
    public Integer getLocationTimeout()                         { return builder.locationTimeout; }
    public Long getDeferTime()                                  { return builder.deferTime; }
    public Boolean getDisableElasticity()                       { return builder.disableElasticity; }
    public Float getElasticityMultiplier()                      { return builder.elasticityMultiplier; }
    public Boolean getAllowIdenticalLocations()                 { return builder.allowIdenticalLocations; }
    public Long getActivityRecognitionInterval()                { return builder.activityRecognitionInterval; }
    public Integer getMinimumActivityRecognitionConfidence()    { return builder.minimumActivityRecognitionConfidence; }
    public String getTriggerActivities()                        { return builder.triggerActivities; }
    /**
     * Queries the parsed codes, not the raw string, so it reflects a new triggerActivities value
     * only after applyDirtyChanges has reparsed it.
     */
    public boolean hasTriggerActivity(int code)                 { return triggerActivityCodes.contains(code); }

    public Boolean getDisableStopDetection()                    { return builder.disableStopDetection; }
    public Integer getStationaryRadius()                        { return builder.stationaryRadius; }
    public Long getStopTimeout()                                { return builder.stopTimeout; }
    public Boolean getStopOnStationary()                        { return builder.stopOnStationary; }
    public Boolean getPersist()                                 { return builder.persist; }
    public Integer getMaxDaysToPersist()                        { return builder.maxDaysToPersist; }
    public Integer getMaxRecordsToPersist()                     { return builder.maxRecordsToPersist; }

    public String getUrl()                                      { return builder.url; }
    /**
     * A null URL and an empty URL both count as no URL.
     */
    public boolean hasUrl()                                     { return (builder.url != null && !builder.url.isEmpty()); }

    public String getMethod()                                   { return builder.method; }
    public Boolean getAutoSync()                                { return builder.autoSync; }
    public Integer getAutoSyncThreshold()                       { return builder.autoSyncThreshold; }

    public Boolean getBatchSync()                               { return builder.batchSync; }
    public Integer getMaxBatchSize()                            { return builder.maxBatchSize; }


    public JSONObject getParams()                               { return builder.params; }
    public JSONObject getHeaders()                              { return builder.headers; }
    public JSONObject getExtras()                               { return builder.extras; }
    public String getHttpRootProperty()                         { return builder.httpRootProperty; }
    /**
     * setLocationTemplate and setGeofenceTemplate turn null into an empty string, so false here
     * means the template is empty.
     */
    public boolean hasLocationTemplate()                        { return !builder.locationTemplate.isEmpty(); }
    public String getLocationTemplate()                         { return builder.locationTemplate; }
    public boolean hasGeofenceTemplate()                        { return !builder.geofenceTemplate.isEmpty(); }
    public String getGeofenceTemplate()                         { return builder.geofenceTemplate; }
    public String getLocationsOrderDirection()                  { return builder.locationsOrderDirection; }
    public Integer getHttpTimeout()                             { return builder.httpTimeout; }
    public Long getGeofenceProximityRadius()                    { return builder.geofenceProximityRadius; }
    public Boolean getGeofenceInitialTriggerEntry()             { return builder.geofenceInitialTriggerEntry; }
    public Boolean getStopOnTerminate()                         { return builder.stopOnTerminate; }
    public Boolean getStartOnBoot()                             { return builder.startOnBoot; }
    public Integer getStopAfterElapsedMinutes()                 { return builder.stopAfterElapsedMinutes; }
    public Boolean getForceReloadOnLocationChange()             { return builder.forceReloadOnLocationChange; }
    public Boolean getForceReloadOnMotionChange()               { return builder.forceReloadOnMotionChange; }
    public Boolean getForceReloadOnGeofence()                   { return builder.forceReloadOnGeofence; }
    public Boolean getForceReloadOnBoot()                       { return builder.forceReloadOnBoot; }
    public Boolean getForceReloadOnHeartbeat()                  { return builder.forceReloadOnHeartbeat; }
    public Boolean getForceReloadOnSchedule()                   { return builder.forceReloadOnSchedule; }
    public Integer getHeartbeatInterval()                       { return builder.heartbeatInterval; }

    public Boolean getForegroundService() {
        // On API 26 and higher the getter overwrites the Builder field with true, so the next
        // persistBuilder stores true even if false was set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8+ is always a foreground service.
            builder.foregroundService = true;
        }
        return builder.foregroundService;
    }

    public Integer getNotificationPriority()                    { return builder.notificationPriority; }
    public String getNotificationTitle()                        { return builder.notificationTitle; }
    public String getNotificationText()                         { return builder.notificationText; }
    public String getNotificationColor()                        { return builder.notificationColor; }
    public String getNotificationSmallIcon()                    { return builder.notificationSmallIcon; }
    public String getNotificationLargeIcon()                    { return builder.notificationLargeIcon; }
    public ArrayList<String> getSchedule()                      { return builder.schedule; }

    /**
     * Counts entries only; their format is not checked here.
     */
    public boolean hasSchedule()                                { return (builder.schedule.size() > 0); }

    public String getHeadlessJobService()                       { return builder.headlessJobService; }

    /**
     * setHeadlessJobService does no null replacement, unlike the template setters, so this check
     * relies on the value set.
     */
    public boolean hasHeadlessJobService()                      { return !builder.headlessJobService.isEmpty(); }

    public Boolean getEnableHeadless()                          { return builder.enableHeadless; }
    public Boolean getDebug()                                   { return builder.debug; }
    public Integer getLogLevel()                                { return builder.logLevel; }
    public Integer getLogMaxDays()                              { return builder.logMaxDays; }

    /**
     * Follows one of three paths. With no stored Builder key (a first run), it builds defaults,
     * saves them and returns before reading the separate keys, logging the config or running
     * verification. With stored JSON, it rebuilds the Builder from it. With JSON that fails to
     * parse, it falls back to defaults and overwrites the stored copy. Only the last two paths
     * reach resetIfUnverified.
     */
    public void load() {
        SharedPreferences settings = context.getSharedPreferences(TSConfig.preferencesName, 0);

        String builderClassName = Builder.class.getName();
        String JSONString = null;

        if (!settings.contains(builderClassName)) {
            this.firstBoot = true;

            this.builder = new Builder();

            // TSLog takes its level and history from the default Builder before persistBuilder
            // writes its debug line.
            TSLog.setLogLevel(getLogLevel());
            TSLog.setMaxHistory(getLogMaxDays());

            // Persist defaults.
            persistBuilder();
            return;
        }

        // Read before the Builder is rebuilt: when load() runs again on the live singleton,
        // resetToDefaults reads useCLLocationAccuracy through it to choose the default
        // desiredAccuracy.
        this.useCLLocationAccuracy  = settings.getBoolean(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")),    false);
        this.enabled                = settings.getBoolean(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")),    false);
        this.schedulerEnabled       = settings.getBoolean(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")),    false);
        this.trackingMode           = settings.getInt(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")),        TRACKING_MODE_LOCATION);
        this.odometer               = settings.getFloat(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")),      0f);

        // Retrieve Builder instance from JSON
        JSONString = settings.getString(builderClassName, null);
        if (JSONString != null) {
            // Set to true first so that a parse failure leaves firstBoot true; it turns false only
            // after a Builder has been built from the stored JSON.
            this.firstBoot = true;

            try {
                JSONObject json = new JSONObject(JSONString);
                this.builder = new Builder(json);

                this.firstBoot = false;
            } catch (JSONException e) {
                // Corrupt stored JSON is replaced with defaults right away, so the next load finds
                // parseable JSON.
                TSLog.logger.error(TSLog.error(e.getMessage()));
                this.builder = new Builder();
                persistBuilder();
            }
        } else {
            this.builder = new Builder();
            // Persist defaults.
            persistBuilder();
        }

        // Log settings from the loaded Builder take effect before print() logs the configuration.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getLogMaxDays());

        this.print();

        Sensors.getInstance(this.context).print();

        // Runs last, after the loaded configuration has been logged, and may replace that Builder
        // with defaults.
        resetIfUnverified();
    }

    private void applyDirtyChanges() {
        // An empty dirty list returns before anything is persisted, posted or notified.
        if (this.builder.dirtyFields.isEmpty()) { return; }

        // Apply new log params immediately
        if (this.isDirty(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")))) {
            // Log level and history are applied to TSLog before persisting, so the rest of this
            // commit already logs with the new settings.
            TSLog.setLogLevel(this.builder.logLevel);
        }
        if (this.isDirty(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")))) {
            TSLog.setMaxHistory(this.builder.logMaxDays);
        }

        // Persisted before the event and the listeners run, so code reacting to either sees the
        // new values in preferences.
        persistBuilder();

        // Posted once per commit on the default EventBus, whatever the number of dirty fields.
        EventBus.getDefault().post(new ConfigChangeEvent(context));

        Iterator<String> iterator = builder.dirtyFields.iterator();
        String fieldName;

        // Listeners run field by field in the order the fields were marked dirty.
        while (iterator.hasNext()) {
            fieldName = iterator.next();
            // Matched here without regard to case, while notifyCallbacks matches names exactly;
            // the codes are reparsed before that field's listeners run, so they see the new codes.
            if (fieldName.equalsIgnoreCase(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")))) {
                triggerActivityCodes = parseTriggerActivities(builder.triggerActivities);
            }
            notifyCallbacks(fieldName);
        }
    }

    /*
     * Logs the current configuration followed by the sensor report.
     */
    public void print() {
        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(StringDecrypter.decrypt(AesStringDecryptor.decrypt(""))));
        try {
            // Pretty-printed with an indent of 2; a JSONException drops only the config body, and
            // the header and sensor report are still logged.
            sb.append(toJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Sensors.getInstance(context).print());

        TSLog.logger.info(sb.toString());
    }

    /**
     * Persists the state of #builder to SharedPreferences
     */
    private void persistBuilder() {
        TSLog.logger.debug(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")));
        SharedPreferences prefs = this.context.getSharedPreferences(TSConfig.preferencesName, 0);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored under the Builder's fully qualified class name, the key load() checks with
        // contains; apply() updates the in-memory preferences at once and writes to disk in the
        // background.
        editor.putString(Builder.class.getName(), builder.toJson2().toString());
        editor.apply();
    }

    private void saveValue(String key, Object value) {
        SharedPreferences settings = context.getSharedPreferences(TSConfig.preferencesName, 0);
        SharedPreferences.Editor editor = settings.edit();

        // The editor call is chosen from the runtime class of value, so callers must pass a boxed
        // Boolean, String, Double, Integer or Float.
        Class klass = value.getClass();

        if (klass == Boolean.class) {
            editor.putBoolean(key, (Boolean)value);
        } else if (klass == String.class) {
            editor.putString(key, (String)value);
        } else if (klass == Double.class) {
            // A Double is stored as its raw long bits, so it has to be read back with getLong and
            // Double.longBitsToDouble, not with getFloat.
            editor.putLong(key,  Double.doubleToRawLongBits((Double)value));
        } else if (klass == Integer.class) {
            editor.putInt(key, (Integer)value);
        } else if (klass == Float.class) {
            editor.putFloat(key, (Float)value);
        } else {
            // Any other type is logged and nothing is stored for that key, although apply() below
            // still runs.
            TSLog.logger.error(TSLog.error(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")) + klass.getName()));
        }
        editor.apply();
    }

    private ArrayList<Integer> parseTriggerActivities(String triggerActivities){
        ArrayList<Integer> types = new ArrayList<>();

        // replaceAll and split both take regular expressions, so the strip pattern and the
        // separator are read as regex syntax, and each remaining token is matched against the
        // known activity names without regard to case.
        String[] rawActivities = triggerActivities.replaceAll(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")),"").split(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")));
        List<String> activities = Arrays.asList(rawActivities);
        for (String activity : activities) {
            if      (activity.equalsIgnoreCase(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")))) { types.add(DetectedActivity.IN_VEHICLE); }
            else if (activity.equalsIgnoreCase(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")))) { types.add(DetectedActivity.ON_BICYCLE); }
            else if (activity.equalsIgnoreCase(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")))) { types.add(DetectedActivity.ON_FOOT); }
            else if (activity.equalsIgnoreCase(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")))) { types.add(DetectedActivity.RUNNING); }
            else if (activity.equalsIgnoreCase(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")))) { types.add(DetectedActivity.WALKING); }
            else {
                // Unknown tokens are logged and skipped, so a string with no known names yields an
                // empty list; a name that repeats adds its code again.
                TSLog.logger.warn(TSLog.error(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")) + activity));
            }
        }
        return types;
    }

    private void notifyCallbacks(String fieldName) {
        // Listeners run synchronously on the calling thread, in registration order; a field with
        // no registrations is ignored.
        if (callbacks.containsKey(fieldName)) {
            Iterator<OnChangeCallback> iterator = callbacks.get(fieldName).iterator();
            while(iterator.hasNext()) {
                iterator.next().onChanged();
            }
        }
    }

    public Integer translateDesiredAccuracy(Integer accuracy) {
        TSLog.logger.debug(StringDecrypter.decrypt(AesStringDecryptor.decrypt(""))+useCLLocationAccuracy+StringDecrypter.decrypt(AesStringDecryptor.decrypt(""))+accuracy);
        // With the flag off the stored value passes through unchanged, whatever its range.
        if (!useCLLocationAccuracy) { return accuracy; }
        // Maps CLLocationAccuracy-style values onto Android location request priorities.
        switch(accuracy) {
            case -2:
            case -1:
            case 0:
                accuracy = 100;
                break;
            case 10:
                accuracy = 102;
                break;
            case 100:
                accuracy = 104;
                break;
            case 1000:
            case 3000:
                accuracy = 105;
                break;
            default:
                accuracy = 102;
        }
        return accuracy;
    }

    /**
     * Takes no arguments, so a listener reads the new value back through the TSConfig getters; it
     * runs after the Builder JSON is persisted.
     */
    public interface OnChangeCallback {
        void onChanged();
    }

    /**
     * Holds the configurable options of TSConfig.
     * When a setter changes a value, the field name is added to [[dirtyFields]].
     */
    public static class Builder {
        /**
         * Kept free of duplicates by markDirty; its insertion order is the order in which
         * applyDirtyChanges runs listeners.
         */
        private ArrayList<String> dirtyFields = new ArrayList<>();

        /**
         * Names excluded from reflective load, save and reset, in addition to every static field,
         * which isPersistableField skips regardless.
         */
        private static final Set<String> IGNORED_FIELDS = new HashSet<>(Arrays.asList(
                StringDecrypter.decrypt(AesStringDecryptor.decrypt(""))
        ));

        // Location & Geolocation
        private Boolean isMoving;
        private Float distanceFilter;
        private Integer desiredAccuracy;
        private Float desiredOdometerAccuracy;
        private Long locationUpdateInterval;
        private Long fastestLocationUpdateInterval;
        private Integer locationTimeout;
        private Long deferTime;
        private Boolean disableElasticity;
        private Float elasticityMultiplier;
        private Boolean allowIdenticalLocations;
        // Activity Recognition
        private Long activityRecognitionInterval;
        private Integer minimumActivityRecognitionConfidence;
        private String triggerActivities;
        // Application
        private Boolean disableStopDetection;
        private Integer stationaryRadius;
        private Long stopTimeout;
        private Boolean stopOnStationary;
        private Boolean persist;
        private Integer maxDaysToPersist;
        private Integer maxRecordsToPersist;
        // HTTP
        private String url;
        private String method;
        private Boolean autoSync;
        private Integer autoSyncThreshold;
        private Boolean batchSync;
        private Integer maxBatchSize;
        /**
         * Kept as mutable JSONObjects; getParams, getHeaders and getExtras return these same
         * objects, so edits made through them bypass the dirty list until the next persist.
         */
        private JSONObject params;
        private JSONObject headers;
        private JSONObject extras;
        private String httpRootProperty;
        private String locationTemplate;
        private String geofenceTemplate;
        private String locationsOrderDirection;
        private Integer httpTimeout;
        // Geofencing
        private Long geofenceProximityRadius;
        private Boolean geofenceInitialTriggerEntry;
        // Lifecycle
        private Boolean stopOnTerminate;
        private Boolean startOnBoot;
        private Integer stopAfterElapsedMinutes;
        // Force reload
        private Boolean forceReloadOnLocationChange;
        private Boolean forceReloadOnMotionChange;
        private Boolean forceReloadOnGeofence;
        private Boolean forceReloadOnBoot;
        private Boolean forceReloadOnHeartbeat;
        private Boolean forceReloadOnSchedule;
        // Heartbeat & Periodic
        private Integer heartbeatInterval;
        // Android specials
        private Boolean foregroundService;
        private Integer notificationPriority;
        private String notificationTitle;
        private String notificationText;
        private String notificationColor;
        private String notificationSmallIcon;
        private String notificationLargeIcon;
        // Scheduler
        private ArrayList<String> schedule;
        // Headless
        private String headlessJobService;
        // Miscellaneous
        private Boolean enableHeadless;
        private Boolean debug;
        private Integer logLevel;
        private Integer logMaxDays;

        /**
         * Starts every option from the defaults; instances built while the singleton is still null
         * take DEFAULT_DESIRED_ACCURACY.
         */
        public Builder() {
            this.resetToDefaults();
        }
        /**
         * Starts from defaults and overwrites only fields whose names appear in the JSON, choosing
         * the JSON getter by the field's declared type. Values are assigned directly, not through
         * setters, so nothing is marked dirty. A value of the wrong type is logged and that field
         * keeps its default.
         */
        public Builder(JSONObject config) {
            this.resetToDefaults();

            Class klass = getClass();
            Field fields[] = klass.getDeclaredFields();
            for(Field field : fields) {
                String fieldName = field.getName();
                Class fieldKlass = field.getType();

                if (!config.has(fieldName) || !isPersistableField(field)) {
                    continue;
                }

                try {
                    if (fieldKlass == Boolean.class) {
                        field.set(this, config.getBoolean(fieldName));
                    } else if (fieldKlass == Long.class) {
                        field.set(this, config.getLong(fieldName));
                    } else if (fieldKlass == Integer.class) {
                        field.set(this, config.getInt(fieldName));
                    } else if (fieldKlass == Float.class) {
                        // JSON numbers come back as double and are narrowed to float, so any
                        // precision beyond float is lost.
                        field.set(this, (float)(config.getDouble(fieldName)));
                    } else if (fieldKlass == Double.class) {
                        field.set(this, config.getDouble(fieldName));
                    } else if (fieldKlass == JSONObject.class) {
                        field.set(this, config.getJSONObject(fieldName));
                    } else if (fieldKlass == JSONArray.class) {
                        field.set(this, config.getJSONArray(fieldName));
                    } else if (fieldKlass == ArrayList.class) {
                        // An ArrayList is filled from a JSON array only for the one name checked
                        // here, and the result always goes into schedule; any other ArrayList
                        // field keeps its default.
                        if (fieldName.equalsIgnoreCase(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")))) {
                            JSONArray values = config.getJSONArray(fieldName);
                            schedule = new ArrayList<>();
                            for (int i = 0; i < values.length(); i++) {
                                String sch = values.getString(i);
                                schedule.add(sch);
                            }
                        }
                    } else {
                        // Remaining types, including String, take whatever object the JSON holds
                        // for that key.
                        field.set(this, config.get(fieldName));
                    }
                } catch(JSONException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                } catch (IllegalAccessException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                }
            }
        }

        private void resetToDefaults() {
            // Location & Geolocation
            this.distanceFilter = DEFAULT_DISTANCE_FILTER;
            this.desiredAccuracy = DEFAULT_DESIRED_ACCURACY;
            // Reads the singleton's flag, so the default is 0 on the alternate scale when the flag
            // is on; while no singleton exists the default is always DEFAULT_DESIRED_ACCURACY.
            if ((TSConfig.instance != null) && TSConfig.instance.useCLLocationAccuracy) {
                this.desiredAccuracy = 0;
            }
            this.desiredOdometerAccuracy = DEFAULT_DESIRED_ODOMETER_ACCURACY;
            this.locationUpdateInterval = DEFAULT_LOCATION_UPDATE_INTERVAL;
            this.fastestLocationUpdateInterval = DEFAULT_FASTEST_LOCATION_UPDATE_INTERVAL;
            this.locationTimeout = DEFAULT_LOCATION_TIMEOUT;
            this.deferTime = DEFAULT_DEFER_TIME;
            this.disableElasticity = DEFAULT_DISABLE_ELASTICITY;
            this.elasticityMultiplier = DEFAULT_ELASTICITY_MULTIPLIER;
            this.allowIdenticalLocations = DEFAULT_ALLOW_IDENTICAL_LOCATIONS;
            this.isMoving = false;
            // Activity Recognition
            this.activityRecognitionInterval = DEFAULT_ACTIVITY_RECOGNITION_INTERVAL;
            this.minimumActivityRecognitionConfidence = DEFAULT_MINIMUM_ACTIVITY_RECOGNITION_CONFIDENCE;
            this.triggerActivities = DEFAULT_TRIGGER_ACTIVITIES;
            // Application
            this.disableStopDetection = DEFAULT_DISABLE_STOP_DETECTION;
            this.stationaryRadius = DEFAULT_STATIONARY_RADIUS;
            this.stopTimeout = DEFAULT_STOP_TIMEOUT;
            this.stopOnStationary = DEFAULT_STOP_ON_STATIONARY;
            this.persist = true;
            this.maxDaysToPersist = DEFAULT_MAX_DAYS_TO_PERSIST;
            this.maxRecordsToPersist = DEFAULT_MAX_RECORDS_TO_PERSIST;
            // HTTP
            this.url = DEFAULT_URL;
            this.method = DEFAULT_HTTP_METHOD;
            this.autoSync = DEFAULT_AUTO_SYNC;
            this.autoSyncThreshold = DEFAULT_AUTO_SYNC_THRESHOLD;
            this.batchSync = DEFAULT_BATCH_SYNC;
            this.maxBatchSize = DEFAULT_MAX_BATCH_SIZE;
            // A new JSONObject for each Builder, unlike schedule, which shares DEFAULT_SCHEDULE.
            this.params = new JSONObject();
            this.headers = new JSONObject();
            this.extras = new JSONObject();
            this.httpRootProperty = DEFAULT_HTTP_ROOT_PROPERTY;
            this.locationTemplate = DEFAULT_LOCATION_TEMPLATE;
            this.geofenceTemplate = DEFAULT_GEOFENCE_TEMPLATE;
            this.locationsOrderDirection = DEFAULT_LOCATIONS_ORDER_DIRECTION;
            this.httpTimeout = DEFAULT_HTTP_TIMEOUT;
            // Geofencing
            this.geofenceProximityRadius = DEFAULT_GEOFENCE_PROXIMITY_RADIUS;
            this.geofenceInitialTriggerEntry = DEFAULT_GEOFENCE_INITIAL_TRIGGER_ENTRY;
            // Lifecycle
            this.stopOnTerminate = DEFAULT_STOP_ON_TERMINATE;
            this.startOnBoot = DEFAULT_START_ON_BOOT;
            this.stopAfterElapsedMinutes = DEFAULT_STOP_AFTER_ELAPSED_MINUTES;
            // Force reload
            this.forceReloadOnLocationChange = DEFAULT_FORCE_RELOAD;
            this.forceReloadOnMotionChange = DEFAULT_FORCE_RELOAD;
            this.forceReloadOnGeofence = DEFAULT_FORCE_RELOAD;
            this.forceReloadOnBoot = DEFAULT_FORCE_RELOAD;
            this.forceReloadOnHeartbeat = DEFAULT_FORCE_RELOAD;
            this.forceReloadOnSchedule = DEFAULT_FORCE_RELOAD;
            // Heartbeat & Periodic
            this.heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;
            // Android specials
            this.foregroundService = DEFAULT_FOREGROUND_SERVICE;
            this.notificationPriority = DEFAULT_NOTIFICATION_PRIORITY;
            this.notificationTitle = DEFAULT_NOTIFICATION_TITLE;
            this.notificationText = DEFAULT_NOTIFICATION_TEXT;
            this.notificationColor = DEFAULT_NOTIFICATION_COLOR;
            this.notificationSmallIcon = DEFAULT_NOTIFICATION_ICON;
            this.notificationLargeIcon = DEFAULT_NOTIFICATION_ICON;
            // Scheduler
            this.schedule = DEFAULT_SCHEDULE;
            // Headless Jobs
            this.headlessJobService = "";
            // Miscellaneous
            this.enableHeadless = false;
            this.debug = DEFAULT_DEBUG;
            this.logLevel = DEFAULT_LOG_LEVEL;
            this.logMaxDays = DEFAULT_LOG_MAX_DAYS;
        }

        private Builder clearDirtyFields() {
            // Returns this so updateWithBuilder can hand the caller a cleared builder in one
            // expression.
            this.dirtyFields.clear();
            return this;
        }

        public void commit() {
            // Applies changes through the singleton, not through any particular owner of this
            // Builder; before the singleton exists the call does nothing and the dirty list stays
            // as it is.
            if (TSConfig.instance != null) {
                TSConfig.instance.applyDirtyChanges();
            }
        }

        private void applyAllFields() {
            // A fresh Builder supplies the defaults; when the singleton's useCLLocationAccuracy is
            // on, its desiredAccuracy default is 0.
            Builder reset = new Builder();
            Class klass = getClass();
            Field fields[] = klass.getDeclaredFields();
            for(Field field : fields) {
                if (!isPersistableField(field)) { continue; }

                String fieldName = field.getName();
                try {
                    // The setter name is a fixed prefix plus the field name with its first letter
                    // upper-cased; for example, distanceFilter becomes DistanceFilter after the
                    // prefix. It is looked up with the field's exact type as the parameter.
                    String setterName = StringDecrypter.decrypt(AesStringDecryptor.decrypt("")) + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                    Method m = getClass().getMethod(setterName, field.getType());

                    Object fieldValue = field.get(reset);
                    // Null defaults are skipped, so such a field keeps its current value.
                    if (fieldValue != null) {
                        m.invoke(this, fieldValue);
                    }
                } catch (NoSuchMethodException e) {
                    // A field without a matching public setter is logged and left unchanged; the
                    // loop continues with the next field.
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                } catch (IllegalAccessException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                } catch (InvocationTargetException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                }
            }
            // The commit runs after every field has been tried, so listeners fire once per changed
            // field and not once per setter call.
            this.commit();
        }

        private void applyJsonValues(JSONObject json) {
            // Cleared first, so the following commit reports only what this JSON changed.
            dirtyFields.clear();

            Class klass = getClass();
            Field fields[] = klass.getDeclaredFields();
            for(Field field : fields) {
                String fieldName = field.getName();
                if (!json.has(fieldName) || !isPersistableField(field)) { continue; }
                try {
                    String setterName = StringDecrypter.decrypt(AesStringDecryptor.decrypt("")) + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                    // Both this lookup and the call below depend on the field's declared type; a
                    // missing setter throws NoSuchMethodException, which is caught and logged.
                    Method m = getClass().getMethod(setterName, field.getType());

                    if (field.getType() == Boolean.class) {
                        m.invoke(this, json.getBoolean(fieldName));
                    } else if (field.getType() == Long.class) {
                        m.invoke(this, json.getLong(fieldName));
                    } else if (field.getType() == Integer.class) {
                        m.invoke(this, json.getInt(fieldName));
                    } else if (field.getType() == Float.class) {
                        // The double from JSON is narrowed to float before the Float setter is
                        // called.
                        m.invoke(this, (float)(json.getDouble(fieldName)));
                    } else if (field.getType() == Double.class) {
                        m.invoke(this, json.getDouble(fieldName));
                    } else if (field.getType() == String.class) {
                        m.invoke(this, json.getString(fieldName));
                    } else if (field.getType() == JSONObject.class) {
                        m.invoke(this, json.getJSONObject(fieldName));
                    } else if (field.getType() == JSONArray.class) {
                        m.invoke(this, json.getJSONArray(fieldName));
                    } else if (field.getType() == ArrayList.class) {
                        // For ArrayList fields, the JSONArray overload is called instead, which
                        // turns the array into strings before the list setter runs.
                        Method arrayListSetter = this.getClass().getMethod(setterName, JSONArray.class);
                        arrayListSetter.invoke(this, json.getJSONArray(fieldName));
                    } else {
                        m.invoke(this, json.get(fieldName));
                    }
                } catch(JSONException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                }
            }
        }

        private void markDirty(String fieldName) {
            // Each name is kept once, so a field changed several times in one batch is notified
            // only once.
            if (dirtyFields.contains(fieldName)) { return; }
            dirtyFields.add(fieldName);
        }

        public Builder setIsMoving(Boolean value) {
            isMoving = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, isMoving);
            return this;
        }

        // Location & Geolocation
        public Builder setDistanceFilter(Float value) {
            distanceFilter = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, distanceFilter);
            return this;
        }
        public Builder setDesiredAccuracy(Integer value) {
            // The raw value is stored; translation happens only when getDesiredAccuracy reads it.
            desiredAccuracy = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, desiredAccuracy);
            return this;
        }
        public Builder setDesiredOdometerAccuracy(Float value) {
            desiredOdometerAccuracy = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, desiredOdometerAccuracy);
            return this;
        }
        public Builder setLocationUpdateInterval(Long value) {
            locationUpdateInterval = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, locationUpdateInterval);
            return this;
        }
        public Builder setFastestLocationUpdateInterval(Long value) {
            fastestLocationUpdateInterval = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, fastestLocationUpdateInterval);
            return this;
        }
        public Builder setLocationTimeout(Integer value) {
            locationTimeout = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, locationTimeout);
            return this;
        }
        public Builder setDeferTime(Long value) {
            deferTime = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, deferTime);
            return this;
        }
        public Builder setDisableElasticity(Boolean value) {
            disableElasticity = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, disableElasticity);
            return this;
        }
        public Builder setElasticityMultiplier(Float value) {
            elasticityMultiplier = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, elasticityMultiplier);
            return this;
        }
        public Builder setAllowIdenticalLocations(Boolean value) {
            allowIdenticalLocations = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, allowIdenticalLocations);
            return this;
        }
        // Activity Recognition
        public Builder setActivityRecognitionInterval(Long value) {
            activityRecognitionInterval = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, activityRecognitionInterval);
            return this;
        }
        public Builder setMinimumActivityRecognitionConfidence(Integer value) {
            minimumActivityRecognitionConfidence = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, minimumActivityRecognitionConfidence);
            return this;
        }
        public Builder setTriggerActivities(String value) {
            // Only the string is stored; the activity codes are reparsed by applyDirtyChanges
            // after a commit.
            triggerActivities = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, triggerActivities);
            return this;
        }
        // Application
        public Builder setDisableStopDetection(Boolean value) {
            disableStopDetection = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, disableStopDetection);
            return this;
        }
        public Builder setStationaryRadius(Integer value) {
            // Any Integer is accepted; no lower bound is applied here.
            stationaryRadius = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, stationaryRadius);
            return this;
        }
        public Builder setStopTimeout(Long value) {
            stopTimeout = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, stopTimeout);
            return this;
        }
        public Builder setStopOnStationary(Boolean value) {
            stopOnStationary = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, stopOnStationary);
            return this;
        }
        public Builder setPersist(Boolean value) {
            persist = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, persist);
            return this;
        }
        public Builder setMaxDaysToPersist(Integer value) {
            maxDaysToPersist = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, maxDaysToPersist);
            return this;
        }
        public Builder setMaxRecordsToPersist(Integer value) {
            maxRecordsToPersist = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, maxRecordsToPersist);
            return this;
        }
        // HTTP & Persistence
        public Builder setUrl(String value) {
            url = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, url);
            return this;
        }
        public Builder setMethod(String value) {
            method = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, method);
            return this;
        }
        public Builder setAutoSync(Boolean value) {
            autoSync = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, autoSync);
            return this;
        }
        public Builder setAutoSyncThreshold(Integer value) {
            autoSyncThreshold = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, autoSyncThreshold);
            return this;
        }
        public Builder setBatchSync(Boolean value) {
            batchSync = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, batchSync);
            return this;
        }
        public Builder setMaxBatchSize(Integer value) {
            maxBatchSize = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, maxBatchSize);
            return this;
        }
        public Builder setParams(JSONObject value) {
            // Null becomes an empty object, so params stays non-null after this setter.
            if (value == null) {
                value = new JSONObject();
            }
            params = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, params);
            return this;
        }
        public Builder setHeader(String key, String value) {
            // Creates headers on demand so the put cannot hit a null object.
            if (headers == null) {
                headers = new JSONObject();
            }
            try {
                headers.put(key, value);
                // Marked dirty without comparing, so putting a key with the value it already has
                // still counts as a change.
                markDirty(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
            return this;
        }

        public Builder setHeaders(JSONObject value) {
            if (value == null) {
                value = new JSONObject();
            }
            headers = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, headers);
            return this;
        }
        public Builder setExtras(JSONObject value) {
            if (value == null) {
                value = new JSONObject();
            }
            extras = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, extras);
            return this;
        }
        public Builder setHttpRootProperty(String value) {
            httpRootProperty = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, httpRootProperty);
            return this;
        }
        public Builder setLocationTemplate(String value) {
            // Null becomes an empty string, which keeps hasLocationTemplate from dereferencing
            // null.
            if (value == null) {
                value = "";
            }
            locationTemplate = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, locationTemplate);
            return this;
        }
        public Builder setGeofenceTemplate(String value) {
            // Null becomes an empty string, for the same reason as in setLocationTemplate.
            if (value == null) {
                value = "";
            }
            geofenceTemplate = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, geofenceTemplate);
            return this;
        }
        public Builder setLocationsOrderDirection(String value) {
            locationsOrderDirection = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, locationsOrderDirection);
            return this;
        }
        public Builder setHttpTimeout(Integer value) {
            httpTimeout = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, httpTimeout);
            return this;
        }
        // Geofencing
        public Builder setGeofenceProximityRadius(Long value) {
            geofenceProximityRadius = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, geofenceProximityRadius);
            return this;
        }
        public Builder setGeofenceInitialTriggerEntry(Boolean value) {
            geofenceInitialTriggerEntry = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, geofenceInitialTriggerEntry);
            return this;
        }
        // Lifecycle
        public Builder setStopOnTerminate(Boolean value) {
            stopOnTerminate = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, stopOnTerminate);
            return this;
        }
        public Builder setStartOnBoot(Boolean value) {
            startOnBoot = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, startOnBoot);
            return this;
        }
        public Builder setStopAfterElapsedMinutes(Integer value) {
            stopAfterElapsedMinutes = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, stopAfterElapsedMinutes);
            return this;
        }
        // Force reload
        public Builder setForceReloadOnLocationChange(Boolean value) {
            forceReloadOnLocationChange = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, forceReloadOnLocationChange);
            return this;
        }
        public Builder setForceReloadOnMotionChange(Boolean value) {
            forceReloadOnMotionChange = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, forceReloadOnMotionChange);
            return this;
        }
        public Builder setForceReloadOnGeofence(Boolean value) {
            forceReloadOnGeofence = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, forceReloadOnGeofence);
            return this;
        }
        public Builder setForceReloadOnBoot(Boolean value) {
            forceReloadOnBoot = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, forceReloadOnBoot);
            return this;
        }
        public Builder setForceReloadOnHeartbeat(Boolean value) {
            forceReloadOnHeartbeat = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, forceReloadOnHeartbeat);
            return this;
        }
        public Builder setForceReloadOnSchedule(Boolean value) {
            forceReloadOnSchedule = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, forceReloadOnSchedule);
            return this;
        }
        // Heartbeat & Periodic
        public Builder setHeartbeatInterval(Integer value) {
            heartbeatInterval = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, heartbeatInterval);
            return this;
        }
        // Android specials
        public Builder setForegroundService(Boolean value) {
            // On API 26 and higher getForegroundService overwrites whatever is set here with true.
            foregroundService = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, foregroundService);
            return this;
        }
        public Builder setNotificationPriority(Integer value) {
            notificationPriority = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, notificationPriority);
            return this;
        }
        public Builder setNotificationTitle(String value) {
            notificationTitle = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, notificationTitle);
            return this;
        }
        public Builder setNotificationText(String value) {
            notificationText = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, notificationText);
            return this;
        }
        public Builder setNotificationColor(String value) {
            notificationColor = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, notificationColor);
            return this;
        }
        public Builder setNotificationSmallIcon(String value) {
            notificationSmallIcon = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, notificationSmallIcon);
            return this;
        }
        public Builder setNotificationLargeIcon(String value) {
            notificationLargeIcon = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, notificationLargeIcon);
            return this;
        }
        // Scheduler
        public Builder setSchedule(ArrayList<String> value) {
            schedule = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, schedule);
            return this;
        }
        public Builder setSchedule(JSONArray value) throws JSONException {
            // Each element is converted with getString and the list is passed to the list
            // overload, so the dirty check compares whole lists element by element.
            ArrayList<String> tmp = new ArrayList<>();
            for (int i = 0; i < value.length(); i++) {
                tmp.add(value.getString(i));
            }
            return this.setSchedule(tmp);
        }
        // Headless Config
        public Builder setEnableHeadless(Boolean value) {
            enableHeadless = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, enableHeadless);
            return this;
        }
        public Builder setHeadlessJobService(String className) {
            // No null replacement is done here, and the String comparison in setIfChanged calls
            // equals on the new value.
            headlessJobService = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), className, headlessJobService);
            return this;
        }
        // Miscellaneous
        public Builder setDebug(Boolean value) {
            debug = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, debug);
            return this;
        }
        public Builder setLogLevel(Integer value) {
            // Reaches TSLog only when committed, through applyDirtyChanges.
            logLevel = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, logLevel);
            return this;
        }
        public Builder setLogMaxDays(Integer value) {
            logMaxDays = setIfChanged(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), value, logMaxDays);
            return this;
        }

        private Boolean setIfChanged(String fieldName, Boolean value, Boolean oldValue) {
            // Compares references; autoboxed values are the shared Boolean.TRUE and Boolean.FALSE
            // objects, so for them this matches a value comparison.
            if (value != oldValue) {
                markDirty(fieldName);
            }
            return value;
        }

        private String setIfChanged(String fieldName, String value, String oldValue) {
            // equals is called on the new value, so it must not be null; the template setters
            // replace null before they get here.
            if (!value.equals(oldValue)) {
                markDirty(fieldName);
            }
            return value;
        }

        private Integer setIfChanged(String fieldName, Integer value, Integer oldValue) {
            // Integer.equals compares the values, so setting the same number again marks nothing.
            if (!value.equals(oldValue)) {
                markDirty(fieldName);
            }
            return value;
        }

        private Long setIfChanged(String fieldName, Long value, Long oldValue) {
            if (!value.equals(oldValue)) {
                markDirty(fieldName);
            }
            return value;
        }

        private Double setIfChanged(String fieldName, Double value, Double oldValue) {
            if (!value.equals(oldValue)) {
                markDirty(fieldName);
            }
            return value;
        }

        private Float setIfChanged(String fieldName, Float value, Float oldValue) {
            // Float.equals compares bit patterns, so 0.0f and -0.0f count as different while two
            // NaN values count as equal.
            if (!value.equals(oldValue)) {
                markDirty(fieldName);
            }
            return value;
        }

        private JSONObject setIfChanged(String fieldName, JSONObject value, JSONObject oldValue) {
            // JSONObject does not override equals, so any object other than the current one counts
            // as a change; for example, passing a new empty object marks params dirty even when
            // params is already empty.
            if (!value.equals(oldValue)) {
                markDirty(fieldName);
            }
            return value;
        }

        private JSONArray setIfChanged(String fieldName, JSONArray value, JSONArray oldValue) {
            if (!value.equals(oldValue)) {
                markDirty(fieldName);
            }
            return value;
        }

        private ArrayList<String> setIfChanged(String fieldName, ArrayList<String> value, ArrayList<String> oldValue) {
            // A null list keeps the old one but is still marked dirty; otherwise the two lists are
            // compared element by element with ArrayList.equals.
            if (value == null || !value.equals(oldValue)) {
                if (value == null) {
                    value = oldValue;
                }
                markDirty(fieldName);
            }
            return value;
        }

        private JSONObject toJson2() {
            // Every persistable, non-null field is written under its own name; Float values are
            // widened to double, and JSONObject and String values are put as they are. An
            // exception ends the loop and returns the fields written so far.
            JSONObject json = new JSONObject();
            try {
                Class klass = this.getClass();
                Field fields[] = klass.getDeclaredFields();
                for(Field field : fields) {
                    if (!isPersistableField(field)) { continue; }

                    String fieldName = field.getName();
                    Object value = field.get(this);
                    if (value != null) {

                        if (field.getType() == ArrayList.class) {
                            // Only the ArrayList with this name is written, and it is always taken
                            // from schedule; any other ArrayList field is left out of the JSON.
                            if (fieldName.equalsIgnoreCase(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")))) {
                                JSONArray values = new JSONArray();
                                Iterator<String> iterator = schedule.iterator();
                                while (iterator.hasNext()) {
                                    values.put(iterator.next());
                                }
                                json.put(fieldName, values);
                            }
                        } else if (field.getType() == Integer.class) {
                            json.put(fieldName, ((Integer) value).intValue());
                        } else if (field.getType() == Long.class) {
                            json.put(fieldName, ((Long) value).longValue());
                        } else if (field.getType() == Double.class) {
                            json.put(fieldName, ((Double) value).doubleValue());
                        } else if (field.getType() == Float.class) {
                            json.put(fieldName, ((Float) value).doubleValue());
                        } else {
                            json.put(fieldName, value);
                        }
                    }
                }

            } catch (JSONException e) {
                TSLog.logger.error(e.getMessage());
            } catch (IllegalAccessException e) {
                TSLog.logger.error(e.getMessage());
            }
            return json;
        }

        private boolean isPersistableField(Field field) {
            String fieldName = field.getName();
            // Every reflective pass (load from JSON, apply JSON, reset, serialize) filters fields
            // through this single check.
            if (IGNORED_FIELDS.contains(fieldName) || Modifier.isStatic(field.getModifiers())) {
                return false;
            }
            return true;
        }
    }

    // Restores the default configuration unless the app is debuggable or carries a matching key in its manifest meta-data.
    private void resetIfUnverified() {
        // Verification is skipped when the app is debuggable, so debuggable builds keep their
        // stored configuration whatever their meta-data holds.
        if (!isDebuggableFlagSet() && !verifySignature()) {
            // The defaults are saved at once, so the next load reads defaults as well unless
            // verification then passes.
            this.builder = new Builder();
            persistBuilder();
        }
    }

    private boolean verifySignature() {
        String packageName = context.getPackageName();
        String signature = readSignatureMetadata();

        // No meta-data value means verification fails and the configuration is reset.
        if (signature == null) {
            return false;
        }

        try {
            // The input to the digest is the package name followed by two fixed strings, so the
            // expected value differs for each package.
            String prefix = packageName + StringDecrypter.decrypt(AesStringDecryptor.decrypt("")) + StringDecrypter.decrypt(AesStringDecryptor.decrypt(""));
            MessageDigest messageDigest = MessageDigest.getInstance(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")));
            byte[] bytes = messageDigest.digest(prefix.getBytes(StringDecrypter.decrypt(AesStringDecryptor.decrypt(""))));
            // The digest is formatted as a positive BigInteger, with twice the digest's byte count
            // placed into the format pattern; a 32-byte digest gives 64.
            String hashed = String.format(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")) + bytes.length * 2 + StringDecrypter.decrypt(AesStringDecryptor.decrypt("")), new BigInteger(1, bytes));

            // The comparison ignores case, so the meta-data value may be written in either case.
            return hashed.equalsIgnoreCase(signature);
        } catch (Exception e) {
            return false;
        }

    }

    private String readSignatureMetadata() {
        try {
            // GET_META_DATA is needed for app.metaData to be filled; without it the bundle is
            // null.
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (app.metaData == null) {
                return null;
            }
            // Returns null when the bundle lacks the key, and verifySignature treats that as a
            // failure.
            return app.metaData.getString(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private boolean isDebuggableFlagSet() {
        String packageName = context.getPackageName();

        try {
            try {
                // The flag mask is read by name from a field of ApplicationInfo, and getInt below
                // reads its value.
                Field flagsField = ApplicationInfo.class.getDeclaredField(StringDecrypter.decrypt(AesStringDecryptor.decrypt("")));
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, 0);
                int flagsBitmask = flagsField.getInt(flagsField);

                // True when any bit of the mask is also set in the app's flags.
                return (app.flags & flagsBitmask) != 0;

            } catch (NoSuchFieldException e) {
                // A missing field or a failed read counts as not debuggable, so verification runs.
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;

            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }

        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup also counts as not debuggable.
            return false;
        }
    }
}
