/*
 * Holds the location tracker's configuration as one process-wide instance, persisted in a single
 * SharedPreferences file. The persisted options live in the nested Builder, which is read and
 * written by reflection over its declared fields, so each field name is also its JSON key and its
 * setter suffix. The whole Builder is saved as one JSON string, while runtime state such as
 * enabled, trackingMode and odometer is saved under separate preference keys. An edit runs
 * updateWithBuilder, then setters that record changed names as dirty, then commit, which saves the
 * Builder, posts a ConfigChangeEvent on the EventBus and calls the OnChangeCallback subscribers
 * for each dirty name. On load, the stored options are replaced by defaults unless an
 * ApplicationInfo flag is set or a digest of the package name matches a manifest meta-data value.
 */
package com.dorbefen.locationmanager.adapter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TSConfig {
    private static final String TAG = PropertyNameDecoder.decode(StringDecoder.toJson(""));

    /**
     * Tracking mode values kept in trackingMode; a new instance starts in TRACKING_MODE_LOCATION,
     * and isLocationTrackingMode compares against it.
     */
    public static final int TRACKING_MODE_GEOFENCE = 0;
    public static final int TRACKING_MODE_LOCATION = 1;

    /**
     * Starting values that setDefaults copies into every new Builder; some String options take
     * their starting value from PropertyNameDecoder directly in setDefaults instead of from these
     * constants.
     */
    public static final float DEFAULT_DISTANCE_FILTER                   = 10f;
    public static final int DEFAULT_DESIRED_ACCURACY                   = 100;
    public static final long DEFAULT_LOCATION_UPDATE_INTERVAL           = 1000L;
    public static final long DEFAULT_FASTEST_LOCATION_UPDATE_INTERVAL  = 10000L;
    public static final long DEFAULT_GEOFENCE_PROXIMITY_RADIUS          = 1000L;
    public static final boolean DEFAULT_GEOFENCE_INITIAL_TRIGGER_ENTRY = true;
    public static final int DEFAULT_LOCATION_TIMEOUT                   = 60;
    public static final boolean DEFAULT_DISABLE_ELASTICITY             = false;
    public static final float DEFAULT_ELASTICITY_MULTIPLIER           = 1.0f;
    public static final long DEFAULT_DEFER_TIME                         = 0;
    public static final int DEFAULT_STATIONARY_RADIUS                  = 25;
    public static final int MINIMUM_STATIONARY_RADIUS                  = 25;
    public static final long DEFAULT_STOP_TIMEOUT                       = 5L;
    public static final float DEFAULT_DESIRED_ODOMETER_ACCURACY       = 100f;
    public static final boolean DEFAULT_ALLOW_IDENTICAL_LOCATIONS       = false;
    public static final long DEFAULT_ACTIVITY_RECOGNITION_INTERVAL      = 10 * 1000L;
    public static final int DEFAULT_MINIMUM_ACTIVITY_RECOGNITION_CONFIDENCE = 75;
    public static final String DEFAULT_TRIGGER_ACTIVITIES               = PropertyNameDecoder.decode(StringDecoder.toJson(""));
    public static final boolean DEFAULT_DISABLE_STOP_DETECTION          = false;
    public static final int DEFAULT_STOP_AFTER_ELAPSED_MINUTES         = 0;
    public static final boolean DEFAULT_STOP_ON_STATIONARY              = false;
    public static final int DEFAULT_MAX_DAYS_TO_PERSIST                = 1;
    public static final int DEFAULT_MAX_RECORDS_TO_PERSIST             = -1;
    public static final String DEFAULT_URL                              = "";
    public static final String DEFAULT_HTTP_METHOD                      = PropertyNameDecoder.decode(StringDecoder.toJson(""));
    public static final boolean DEFAULT_AUTO_SYNC                       = true;
    public static final Integer DEFAULT_AUTO_SYNC_THRESHOLD            = 0;
    public static final boolean DEFAULT_BATCH_SYNC                      = false;
    public static final int DEFAULT_MAX_BATCH_SIZE                     = -1;
    public static final String DEFAULT_HTTP_ROOT_PROPERTY               = PropertyNameDecoder.decode(StringDecoder.toJson(""));
    public static final String DEFAULT_LOCATION_TEMPLATE                = "";
    public static final String DEFAULT_GEOFENCE_TEMPLATE                = "";
    public static final String DEFAULT_LOCATIONS_ORDER_DIRECTION        = PropertyNameDecoder.decode(StringDecoder.toJson(""));
    public static final int DEFAULT_HTTP_TIMEOUT                       = 60000;
    public static final boolean DEFAULT_DEBUG                           = false;
    public static final boolean DEFAULT_STOP_ON_TERMINATE               = true;
    public static final boolean DEFAULT_START_ON_BOOT                   = false;
    public static final boolean DEFAULT_FORCE_RELOAD                    = false;
    public static final int DEFAULT_HEARTBEAT_INTERVAL                 = -1;
    public static final boolean DEFAULT_FOREGROUND_SERVICE              = false;
    public static final int DEFAULT_NOTIFICATION_PRIORITY               = 0;
    public static final String DEFAULT_NOTIFICATION_TITLE               = "";
    public static final String DEFAULT_NOTIFICATION_TEXT                = PropertyNameDecoder.decode(StringDecoder.toJson(""));
    public static final String DEFAULT_NOTIFICATION_COLOR               = "";
    public static final String DEFAULT_NOTIFICATION_ICON                = "";
    /**
     * The empty list itself, not a copy, becomes the initial schedule of every Builder, so
     * hasSchedule is false until a schedule is set.
     */
    public static final ArrayList<String> DEFAULT_SCHEDULE              = new ArrayList<>();
    public static final int DEFAULT_LOG_LEVEL                          = 0;
    public static final int DEFAULT_LOG_MAX_DAYS                       = 3;

    public static final Float MAXIMUM_LOCATION_ACCURACY = 100.0f;

    /**
     * Lazily created singleton; Builder.setDefaults reads it for useCLLocationAccuracy, and
     * Builder.commit applies changes through it.
     */
    private static TSConfig instance = null;
    /**
     * Preference file name shared by load, saveConfig and persistValue, so the Builder JSON and
     * the runtime keys sit side by side in one file.
     */
    private static String prefsName = PropertyNameDecoder.decode(StringDecoder.toJson(""));

    /**
     * Set to the application context when getInstance can get one, so the singleton does not keep
     * a shorter-lived context.
     */
    private Context context;
    /**
     * Holds every persisted option; all option getters read straight from it, and load and
     * resetIfInvalid replace it with a whole new Builder.
     */
    private Builder builder;

    /**
     * Runtime state that is stored key by key through persistValue and added to toJson output, not
     * part of the Builder JSON.
     */
    private Boolean enabled;
    private Integer trackingMode;
    private Boolean schedulerEnabled;
    private Boolean stationaryState;
    private Float odometer;
    private Boolean firstBoot;
    /**
     * When true, translateDesiredAccuracy remaps accuracy values and new Builders start with
     * desiredAccuracy 0 instead of 100.
     */
    private Boolean useCLLocationAccuracy;
    /**
     * Codes derived from builder.triggerActivities by parseTriggerActivities; recomputed in the
     * constructor and whenever that option is committed as dirty.
     */
    private ArrayList<Integer> triggerActivityCodes;
    /**
     * Event name to plugin id; written by setPluginForEvent, read by getPluginForEvent, and stored
     * as a JSON string.
     */
    private JSONObject pluginEventMap;

    /**
     * The null test here is unsynchronized; initInstance repeats it under the class lock so two
     * racing callers still end up with one instance.
     */
    public static TSConfig getInstance(Context context) {
        if (instance == null) {
            if (context.getApplicationContext() != null) {
                context = context.getApplicationContext();
            }
            instance = initInstance(context);
        }
        return instance;
    }

    /**
     * Assigns instance only after the constructor returns, so while load runs inside the
     * constructor TSConfig.instance is still null.
     */
    private synchronized static TSConfig initInstance(Context context) {
        if (instance == null) {
            instance = new TSConfig(context);
        }
        return instance;
    }

    /**
     * Map of callback subscribers keyed by field-name
     */
    private Map<String, ArrayList<OnChangeCallback>> changeListeners = new HashMap<>();

    /**
     * POJO class for organizing config properties.
     */
    public static class Builder {
        // Names of the fields whose value was changed through a setter.
        // The list is cleared whenever a new edit begins.
        private ArrayList<String> dirtyFields = new ArrayList<String>();
        /**
         * Field names that isPersistedField excludes from JSON load, save and reset, in addition
         * to all static fields.
         */
        private static final Set<String> IGNORED_FIELDS = new HashSet<String>(Arrays.asList(PropertyNameDecoder.decode(StringDecoder.toJson(""))));

        /**
         * Every non-static field not listed in IGNORED_FIELDS is persisted under its own Java name
         * and reached through a public setter named after it, so renaming a field changes its
         * stored key and needs the setter renamed too.
         */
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
        private Boolean enableTimestampMeta;
        private Long activityRecognitionInterval;
        private Integer minimumActivityRecognitionConfidence;
        private String triggerActivities;
        private Boolean disableStopDetection;
        private Integer stationaryRadius;
        private Long stopTimeout;
        private Boolean stopOnStationary;
        private Boolean persist;
        private Integer maxDaysToPersist;
        private Integer maxRecordsToPersist;
        private String url;
        private String method;
        private Boolean autoSync;
        private Integer autoSyncThreshold;
        private Boolean batchSync;
        private Integer maxBatchSize;
        private JSONObject params;
        private JSONObject headers;
        private JSONObject extras;
        private String httpRootProperty;
        private String locationTemplate;
        private String geofenceTemplate;
        private String locationsOrderDirection;
        private Integer httpTimeout;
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
        private String notificationChannelName;
        /**
         * The only ArrayList option that the JSON conversions copy; other ArrayList fields are
         * skipped by the constructor and by toJsonObject.
         */
        private ArrayList<String> schedule;
        private String headlessJobService;
        private Boolean enableHeadless;
        private Boolean debug;
        private Integer logLevel;
        private Integer logMaxDays;

        /**
         * Plain defaults with no dirty fields; used for first boot, for failed parses and as the
         * value source of replayFieldSetters.
         */
        public Builder() {
            // Defaults
            setDefaults();
        }
        /**
         * Fills fields directly with Field.set instead of through setters, so nothing is marked
         * dirty and setter rules such as the 1000 minimum for geofenceProximityRadius are not
         * applied; a stored 500 stays 500.
         */
        public Builder(JSONObject json) {
            setDefaults();

            // Get declared fields.  This includes public, protected, private, package.  NOT inherited (super-class).
            Field[] fields = this.getClass().getDeclaredFields();

            // getDeclaredFields includes private fields but not inherited ones, and Builder has no
            // superclass fields to miss.
            for (Field field: fields) {
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();

                // Keys absent from the JSON keep the value from setDefaults, so an older stored
                // config gains newly added options at their defaults.
                if (json.has(fieldName) && isPersistedField(field)) {
                    try {
                        if (fieldType == Boolean.class) {
                            field.set(this, json.getBoolean(fieldName));
                        } else if (fieldType == Long.class) {
                            field.set(this, json.getLong(fieldName));
                        } else if (fieldType == Integer.class) {
                            field.set(this, json.getInt(fieldName));
                        } else if (fieldType == Float.class) {
                            // JSON numbers are read as double and narrowed, so a stored 10.0
                            // becomes 10.0f.
                            field.set(this, (float) json.getDouble(fieldName));
                        } else if (fieldType == Double.class) {
                            field.set(this, json.getDouble(fieldName));
                        } else if (fieldType == JSONObject.class) {
                            field.set(this, json.getJSONObject(fieldName));
                        } else if (fieldType == JSONArray.class) {
                            field.set(this, json.getJSONArray(fieldName));
                        } else if (fieldType == ArrayList.class) {
                            // Populate the schedule list from its JSONArray.
                            if (fieldName.equalsIgnoreCase(PropertyNameDecoder.decode(StringDecoder.toJson("")))) {
                                // Builds a new list element by element from the JSONArray,
                                // replacing the shared default list rather than adding to it.
                                JSONArray _jsonArray = json.getJSONArray(fieldName);

                                schedule = new ArrayList<String>();
                                for (int i=0,len=_jsonArray.length();i<len;i++) {
                                    String entry = _jsonArray.getString(i);
                                    schedule.add(entry);
                                }
                            }
                        } else {
                            // Default fallback for String, etc.
                            field.set(this, json.get(fieldName));
                        }
                    } catch (JSONException e) {
                        // A bad value is logged and the loop goes on, so only that field keeps its
                        // default while the others still load.
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                    } catch (IllegalAccessException e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                    }
                }
            }
        }

        /**
         * Gives every field a non-null value except notificationChannelName, which stays null
         * until set; toJsonObject skips it while null.
         */
        private void setDefaults() {
            this.distanceFilter = DEFAULT_DISTANCE_FILTER;
            this.desiredAccuracy = DEFAULT_DESIRED_ACCURACY;
            // While the singleton is still being constructed, instance is null here and the 100
            // default applies even if the stored flag is true.
            if (TSConfig.instance != null && TSConfig.instance.useCLLocationAccuracy) {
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
            // enableTimestampMeta starts at the same value as allowIdenticalLocations, which is
            // false.
            this.enableTimestampMeta = DEFAULT_ALLOW_IDENTICAL_LOCATIONS;

            this.isMoving = false;

            this.activityRecognitionInterval = DEFAULT_ACTIVITY_RECOGNITION_INTERVAL;
            this.minimumActivityRecognitionConfidence = DEFAULT_MINIMUM_ACTIVITY_RECOGNITION_CONFIDENCE;
            this.triggerActivities = PropertyNameDecoder.decode(StringDecoder.toJson(""));
            this.disableStopDetection = DEFAULT_DISABLE_STOP_DETECTION;

            this.stationaryRadius = DEFAULT_STATIONARY_RADIUS;
            this.stopTimeout = DEFAULT_STOP_TIMEOUT;
            this.stopOnStationary = DEFAULT_STOP_ON_STATIONARY;

            this.persist = true;
            this.maxDaysToPersist = DEFAULT_MAX_DAYS_TO_PERSIST;
            this.maxRecordsToPersist = DEFAULT_MAX_RECORDS_TO_PERSIST;

            this.url = DEFAULT_URL;
            this.method = PropertyNameDecoder.decode(StringDecoder.toJson(""));
            this.autoSync = DEFAULT_AUTO_SYNC;
            this.autoSyncThreshold = DEFAULT_AUTO_SYNC_THRESHOLD;
            this.batchSync = DEFAULT_BATCH_SYNC;
            this.maxBatchSize = DEFAULT_MAX_BATCH_SIZE;
            // Each Builder gets its own empty JSONObjects, so setHeader on one Builder does not
            // reach another Builder's headers.
            this.params = new JSONObject();
            this.headers = new JSONObject();
            this.extras = new JSONObject();
            this.httpRootProperty = PropertyNameDecoder.decode(StringDecoder.toJson(""));
            this.locationTemplate = DEFAULT_LOCATION_TEMPLATE;
            this.geofenceTemplate = DEFAULT_GEOFENCE_TEMPLATE;
            this.locationsOrderDirection = PropertyNameDecoder.decode(StringDecoder.toJson(""));
            this.httpTimeout = DEFAULT_HTTP_TIMEOUT;

            this.geofenceProximityRadius = DEFAULT_GEOFENCE_PROXIMITY_RADIUS;
            this.geofenceInitialTriggerEntry = DEFAULT_GEOFENCE_INITIAL_TRIGGER_ENTRY;

            this.stopOnTerminate = DEFAULT_STOP_ON_TERMINATE;
            this.startOnBoot = DEFAULT_START_ON_BOOT;
            this.stopAfterElapsedMinutes = DEFAULT_STOP_AFTER_ELAPSED_MINUTES;
            this.forceReloadOnLocationChange    = DEFAULT_FORCE_RELOAD;
            this.forceReloadOnMotionChange      = DEFAULT_FORCE_RELOAD;
            this.forceReloadOnGeofence          = DEFAULT_FORCE_RELOAD;
            this.forceReloadOnBoot              = DEFAULT_FORCE_RELOAD;
            this.forceReloadOnHeartbeat         = DEFAULT_FORCE_RELOAD;
            this.forceReloadOnSchedule          = DEFAULT_FORCE_RELOAD;
            this.heartbeatInterval              = DEFAULT_HEARTBEAT_INTERVAL;

            this.foregroundService          = DEFAULT_FOREGROUND_SERVICE;
            this.notificationPriority       = DEFAULT_NOTIFICATION_PRIORITY;
            this.notificationTitle          = DEFAULT_NOTIFICATION_TITLE;
            this.notificationText           = PropertyNameDecoder.decode(StringDecoder.toJson(""));
            this.notificationColor          = DEFAULT_NOTIFICATION_COLOR;
            this.notificationSmallIcon      = DEFAULT_NOTIFICATION_ICON;
            this.notificationLargeIcon      = DEFAULT_NOTIFICATION_ICON;

            this.schedule = DEFAULT_SCHEDULE;

            this.headlessJobService = "";
            this.enableHeadless = false;

            this.debug = DEFAULT_DEBUG;
            this.logLevel = DEFAULT_LOG_LEVEL;
            this.logMaxDays = DEFAULT_LOG_MAX_DAYS;
        }
        /**
         * clear dirtyFields
         * @return this
         */
        private Builder clearDirtyFields() {
            // Starts a new edit: after this only names changed by later setter calls count as
            // dirty.
            dirtyFields.clear();
            return this;
        }

        /**
         * Apply this Builder's dirty fields on the TSConfig instance.
         */
        public void commit() {
            // applyDirtyChanges works on the singleton's own builder and its dirtyFields, so edits
            // made on a separately constructed Builder are not saved by this call.
            if (TSConfig.instance != null) {
                TSConfig.instance.applyDirtyChanges();
            }
        }

        /**
         * Reset each field to its default by invoking its setter with the value of a fresh Builder,
         * so that changed fields are marked dirty, then commit.  Null defaults are skipped.
         */
        private void replayFieldSetters() {
            // The fresh Builder supplies default values; because its setDefaults reads the
            // singleton, desiredAccuracy resets to 0 while useCLLocationAccuracy is true.
            Builder nullBuilder = new Builder();
            Field[] fields = this.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (isPersistedField(field)) {
                    String fieldName = field.getName();
                    try {
                        // Setter name is the prefix from PropertyNameDecoder plus the field name
                        // with its first letter upper-cased, the same rule loadFromJson uses.
                        String setterMethodName = PropertyNameDecoder.decode(StringDecoder.toJson("")) + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                        // getMethod finds only public methods whose parameter type matches the
                        // field type exactly, so each persisted field needs such a setter; a
                        // missing one is logged and that field keeps its current value.
                        Method setter = this.getClass().getMethod(setterMethodName, field.getType());
                        Object value = field.get(nullBuilder);
                        // Only notificationChannelName is null after setDefaults, so it keeps
                        // whatever value it had.
                        if (value != null) {
                            setter.invoke(this, value);
                        }
                    } catch (NoSuchMethodException e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                    } catch (IllegalAccessException e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                    } catch (InvocationTargetException e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                    }
                }
            }
            // dirtyFields is not cleared before the replay, so names already dirty from an earlier
            // edit are saved and notified again along with the reset fields.
            this.commit();
        }
        /**
         * Clear dirtyFields, then apply each matching key of the JSONObject through its field-setter,
         * marking changed fields dirty.
         * @param json
         */
        private void loadFromJson(JSONObject json) {
            // Clearing first limits notifications to the keys of this JSON whose values differ
            // from the current ones.
            dirtyFields.clear();
            // Get declared fields.  This includes public, protected, private, package.  NOT inherited (super-class).
            Field[] fields = this.getClass().getDeclaredFields();

            for (Field field: fields) {
                String fieldName = field.getName();

                if (json.has(fieldName) && isPersistedField(field)) {
                    try {
                        String setterMethodName = PropertyNameDecoder.decode(StringDecoder.toJson("")) + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                        // Looked up with the field type even for ArrayList fields, so an ArrayList
                        // field also needs an ArrayList setter or it fails with
                        // NoSuchMethodException before reaching its branch.
                        Method setter = this.getClass().getMethod(setterMethodName, field.getType());

                        if (field.getType() == Boolean.class) {
                            setter.invoke(this, json.getBoolean(fieldName));
                        } else if (field.getType() == Long.class) {
                            setter.invoke(this, json.getLong(fieldName));
                        } else if (field.getType() == Integer.class) {
                            setter.invoke(this, json.getInt(fieldName));
                        } else if (field.getType() == Float.class) {
                            setter.invoke(this, (float) json.getDouble(fieldName));
                        } else if (field.getType() == Double.class) {
                            setter.invoke(this, json.getDouble(fieldName));
                        } else if (field.getType() == String.class) {
                            setter.invoke(this, json.getString(fieldName));
                        } else if (field.getType() == JSONObject.class) {
                            setter.invoke(this, json.getJSONObject(fieldName));
                        } else if (field.getType() == JSONArray.class) {
                            setter.invoke(this, json.getJSONArray(fieldName));
                        } else if (field.getType() == ArrayList.class) {
                            // List fields are set through their JSONArray setter.
                            Method _setter = this.getClass().getMethod(setterMethodName, JSONArray.class);
                            // The JSONArray overload of the setter converts the array to a list of
                            // strings and then goes through the ArrayList setter for dirty
                            // tracking.
                            _setter.invoke(this, json.getJSONArray(fieldName));
                        } else {
                            // Default fallback for String, etc.
                            setter.invoke(this, json.get(fieldName));
                        }
                    } catch (JSONException e) {
                        // Failures are logged per key and the loop continues, so one bad key does
                        // not stop the remaining keys from applying.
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
        }

        /**
         * Keeps each name once, in the order first changed; applyDirtyChanges notifies listeners
         * in that order.
         */
        private void markDirty(String fieldName) {
            if (dirtyFields.contains(fieldName)) {
                return;
            }
            dirtyFields.add(fieldName);
        }

         /* Field setters */

        public Builder setIsMoving(Boolean value) {
            // Every setter follows this pattern: assignTracked compares the new value with the
            // current one, marks the given name dirty when they differ and returns the new value;
            // that marked name is what isDirty, applyDirtyChanges and onChange subscribers are
            // matched against. Setters return this so calls can be chained before commit.
            isMoving = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, isMoving);
            return this;
        }
        public Builder setDistanceFilter(Float value) {
            distanceFilter = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, distanceFilter);
            return this;
        }
        public Builder setDesiredAccuracy(Integer value) {
            desiredAccuracy = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, desiredAccuracy);
            return this;
        }
        public Builder setDesiredOdometerAccuracy(Float value) {
            desiredOdometerAccuracy = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, desiredOdometerAccuracy);
            return this;
        }
        public Builder setLocationUpdateInterval(Long value) {
            locationUpdateInterval = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, locationUpdateInterval);
            return this;
        }
        public Builder setFastestLocationUpdateInterval(Long value) {
            fastestLocationUpdateInterval = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, fastestLocationUpdateInterval);
            return this;
        }
        public Builder setLocationTimeout(Integer value) {
            locationTimeout = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, locationTimeout);
            return this;
        }
        public Builder setDeferTime(Long value) {
            deferTime = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, deferTime);
            return this;
        }
        public Builder setDisableElasticity(Boolean value) {
            disableElasticity = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, disableElasticity);
            return this;
        }
        public Builder setElasticityMultiplier(Float value) {
            elasticityMultiplier = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, elasticityMultiplier);
            return this;
        }
        public Builder setAllowIdenticalLocations(Boolean value) {
            allowIdenticalLocations = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, allowIdenticalLocations);
            return this;
        }
        public Builder setActivityRecognitionInterval(Long value) {
            activityRecognitionInterval = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, activityRecognitionInterval);
            return this;
        }
        public Builder setMinimumActivityRecognitionConfidence(Integer confidence) {
            minimumActivityRecognitionConfidence = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), confidence, minimumActivityRecognitionConfidence);
            return this;
        }
        public Builder setTriggerActivities(String value) {
            triggerActivities = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, triggerActivities);
            return this;
        }
        public Builder setDisableStopDetection(Boolean value) {
            disableStopDetection = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, disableStopDetection);
            return this;
        }
        public Builder setStationaryRadius(Integer radius) {
            stationaryRadius = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), radius, stationaryRadius);
            return this;
        }
        public Builder setStopTimeout(Long timeout) {
            stopTimeout = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), timeout, stopTimeout);
            return this;
        }
        public Builder setStopOnStationary(Boolean value) {
            stopOnStationary = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, stopOnStationary);
            return this;
        }
        public Builder setEnableTimestampMeta(Boolean value) {
            enableTimestampMeta = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, enableTimestampMeta);
            return this;
        }
        public Builder setPersist(Boolean value) {
            persist = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, persist);
            return this;
        }
        public Builder setMaxDaysToPersist(Integer value) {
            maxDaysToPersist = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, maxDaysToPersist);
            return this;
        }

        public Builder setMaxRecordsToPersist(Integer value) {
            maxRecordsToPersist = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, maxRecordsToPersist);
            return this;
        }
        public Builder setUrl(String value) {
            url = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, url);
            return this;
        }
        public Builder setMethod(String method) {
            this.method = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), method, this.method);
            return this;
        }
        public Builder setAutoSync(Boolean value) {
            this.autoSync = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.autoSync);
            return this;
        }
        public Builder setAutoSyncThreshold(Integer value) {
            this.autoSyncThreshold = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.autoSyncThreshold);
            return this;
        }
        public Builder setBatchSync(Boolean value) {
            this.batchSync = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.batchSync);
            return this;
        }
        public Builder setMaxBatchSize(Integer value) {
            this.maxBatchSize = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.maxBatchSize);
            return this;
        }

        public Builder setParams(JSONObject params) {
            // Null becomes an empty object, which JSONObject's identity-based equals treats as a
            // change, so the field is marked dirty.
            if (params == null) { params = new JSONObject(); }
            this.params = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), params, this.params);
            return this;
        }

        /**
         * Adds or replaces one header in the live headers object in place, then marks the field
         * dirty without comparing, so repeating the same header still counts as a change.
         */
        public Builder setHeader(String name, String value) {
            if (this.headers == null) { this.headers = new JSONObject(); }

            try {
                this.headers.put(name, value);
                markDirty(PropertyNameDecoder.decode(StringDecoder.toJson("")));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
            return this;
        }

        public Builder setHeaders(JSONObject value) {
            if (value == null) { value = new JSONObject(); }
            headers = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, headers);
            return this;
        }

        public Builder setExtras(JSONObject value) {
            if (value == null) { value = new JSONObject(); }
            this.extras = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.extras);
            return this;
        }

        public Builder setHttpRootProperty(String value) {
            this.httpRootProperty = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.httpRootProperty);
            return this;
        }

        public Builder setLocationTemplate(String value) {
            // Null becomes an empty string so hasLocationTemplate and hasGeofenceTemplate can call
            // isEmpty without a null check.
            if (value == null) { value = ""; }
            this.locationTemplate = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.locationTemplate);
            return this;
        }

        public Builder setGeofenceTemplate(String value) {
            if (value == null) { value = ""; }
            this.geofenceTemplate = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.geofenceTemplate);
            return this;
        }

        public Builder setLocationsOrderDirection(String value) {
            this.locationsOrderDirection = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.locationsOrderDirection);
            return this;
        }
        public Builder setHttpTimeout(Integer value) {
            this.httpTimeout = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.httpTimeout);
            return this;
        }
        public Builder setGeofenceProximityRadius(Long value) {
            // Raises values below 1000 to 1000: 500 is stored as 1000 and 2000 stays 2000. A null
            // argument throws NullPointerException.
            Long radius = (value.longValue() < 1000L) ? 1000L : value.longValue();
            this.geofenceProximityRadius = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), radius, this.geofenceProximityRadius);
            return this;
        }
        public Builder setGeofenceInitialTriggerEntry(Boolean value) {
            this.geofenceInitialTriggerEntry = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.geofenceInitialTriggerEntry);
            return this;
        }
        public Builder setStopOnTerminate(Boolean value) {
            this.stopOnTerminate = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.stopOnTerminate);
            return this;
        }
        public Builder setStartOnBoot(Boolean value) {
            this.startOnBoot = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.startOnBoot);
            return this;
        }
        public Builder setStopAfterElapsedMinutes(Integer value) {
            this.stopAfterElapsedMinutes = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.stopAfterElapsedMinutes);
            return this;
        }
        public Builder setForceReloadOnLocationChange(Boolean value) {
            this.forceReloadOnLocationChange = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.forceReloadOnLocationChange);
            return this;
        }
        public Builder setForceReloadOnMotionChange(Boolean value) {
            this.forceReloadOnMotionChange = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.forceReloadOnMotionChange);
            return this;
        }
        public Builder setForceReloadOnGeofence(Boolean value) {
            this.forceReloadOnGeofence = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.forceReloadOnGeofence);
            return this;
        }
        public Builder setForceReloadOnBoot(Boolean value) {
            this.forceReloadOnBoot = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.forceReloadOnBoot);
            return this;
        }
        public Builder setForceReloadOnHeartbeat(Boolean value) {
            this.forceReloadOnHeartbeat = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.forceReloadOnHeartbeat);
            return this;
        }
        public Builder setForceReloadOnSchedule(Boolean value) {
            this.forceReloadOnSchedule = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.forceReloadOnSchedule);
            return this;
        }
        public Builder setHeartbeatInterval(Integer value) {
            this.heartbeatInterval = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.heartbeatInterval);
            return this;
        }
        public Builder setForegroundService(Boolean value) {
            this.foregroundService = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.foregroundService);
            return this;
        }
        public Builder setNotificationPriority(Integer value) {
            this.notificationPriority = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.notificationPriority);
            return this;
        }
        public Builder setNotificationTitle(String value) {
            this.notificationTitle = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.notificationTitle);
            return this;
        }
        public Builder setNotificationText(String value) {
            this.notificationText = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.notificationText);
            return this;
        }
        public Builder setNotificationColor(String value) {
            this.notificationColor = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.notificationColor);
            return this;
        }
        public Builder setNotificationSmallIcon(String value) {
            this.notificationSmallIcon = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.notificationSmallIcon);
            return this;
        }
        public Builder setNotificationLargeIcon(String value) {
            this.notificationLargeIcon = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.notificationLargeIcon);
            return this;
        }
        public Builder setNotificationChannelName(String value) {
            this.notificationChannelName = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.notificationChannelName);
            return this;
        }
        public Builder setSchedule(ArrayList<String> schedule) {
            this.schedule = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), schedule, this.schedule);
            return this;
        }
        /**
         * Copies each element with getString and hands the list to the ArrayList overload; a bad
         * element throws JSONException to the caller and leaves the schedule unchanged.
         */
        public Builder setSchedule(JSONArray value) throws JSONException {
            ArrayList<String> schedule = new ArrayList<>();
            for (int i=0,len=value.length();i<len;i++) {
                schedule.add(value.getString(i));
            }
            return setSchedule(schedule);
        }
        public Builder setEnableHeadless(Boolean value) {
            this.enableHeadless = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.enableHeadless);
            return this;
        }
        public Builder setHeadlessJobService(String value) {
            this.headlessJobService = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.headlessJobService);
            return this;
        }

        public Builder setDebug(Boolean value) {
            this.debug = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.debug);
            return this;
        }
        public Builder setLogLevel(Integer value) {
            this.logLevel = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.logLevel);
            return this;
        }
        public Builder setLogMaxDays(Integer value) {
            this.logMaxDays = assignTracked(PropertyNameDecoder.decode(StringDecoder.toJson("")), value, this.logMaxDays);
            return this;
        }

        // assign methods track-dirty fields.
        private Boolean assignTracked(String fieldName, Boolean newValue, Boolean oldValue) {
            // Compares references; autoboxed booleans are the shared Boolean.TRUE and
            // Boolean.FALSE instances, so equal autoboxed values are seen as unchanged. This
            // overload accepts null, whereas the others below call equals on the new value and
            // throw NullPointerException for null.
            if (newValue != oldValue) {
                markDirty(fieldName);
            }
            return newValue;
        }
        private String assignTracked(String fieldName, String newValue, String oldValue) {
            // Content comparison, so setting the same text again does not mark the field dirty.
            if (!newValue.equals(oldValue)) {
                markDirty(fieldName);
            }
            return newValue;
        }
        private Integer assignTracked(String fieldName, Integer newValue, Integer oldValue) {
            if (!newValue.equals(oldValue)) {
                markDirty(fieldName);
            }
            return newValue;
        }
        private Long assignTracked(String fieldName, Long newValue, Long oldValue) {
            if (!newValue.equals(oldValue)) {
                markDirty(fieldName);
            }
            return newValue;
        }

        private Double assignTracked(String fieldName, Double newValue, Double oldValue) {
            if (!newValue.equals(oldValue)) {
                markDirty(fieldName);
            }
            return newValue;
        }

        private Float assignTracked(String fieldName, Float newValue, Float oldValue) {
            if (!newValue.equals(oldValue)) {
                markDirty(fieldName);
            }
            return newValue;
        }

        private JSONObject assignTracked(String fieldName, JSONObject newValue, JSONObject oldValue) {
            // JSONObject and JSONArray do not override equals, so this compares identity and any
            // new object marks the field dirty even when its contents match.
            if (!newValue.equals(oldValue)) {
                markDirty(fieldName);
            }
            return newValue;
        }

        private JSONArray assignTracked(String fieldName, JSONArray newValue, JSONArray oldValue) {
            if (!newValue.equals(oldValue)) {
                markDirty(fieldName);
            }
            return newValue;
        }

        private ArrayList<String> assignTracked(String fieldName, ArrayList<String> newValue, ArrayList<String> oldValue) {
            // A null list keeps the previous list but still marks the name dirty, so subscribers
            // are told of a change that did not happen.
            if (newValue == null || !newValue.equals(oldValue)) {
                if (newValue == null) {
                    newValue = oldValue;
                }
                markDirty(fieldName);
            }
            return newValue;
        }

        /**
         * Reads every persisted field by reflection, skipping nulls; this is the form saveConfig
         * stores and toJson extends.
         */
        private JSONObject toJsonObject() {
            JSONObject json = new JSONObject();
            // The try block encloses the whole loop, so one failing field ends serialization and
            // the fields not yet reached are missing from the result.
            try {
                Field[] fields = this.getClass().getDeclaredFields();
                for (Field field: fields) {
                    if (!isPersistedField(field)) { continue; }
                    String fieldName = field.getName();
                    Object value = field.get(this);

                    // Null fields are left out, which is why notificationChannelName is absent
                    // until it is set.
                    if (value == null) { continue; }
                    // The named schedule field is written as a JSONArray of its strings; any other
                    // ArrayList field produces no key.
                    if (field.getType() == ArrayList.class) {
                        if (fieldName.equalsIgnoreCase(PropertyNameDecoder.decode(StringDecoder.toJson("")))) {
                            JSONArray jsonArray = new JSONArray();
                            for (String scheduleEntry : schedule) {
                                jsonArray.put(scheduleEntry);
                            }
                            json.put(fieldName, jsonArray);
                        }
                    } else if (field.getType() == Integer.class) {
                        json.put(fieldName, ((Integer)value).intValue());
                    } else if (field.getType() == Long.class) {
                        json.put(fieldName, ((Long)value).longValue());
                    } else if (field.getType() == Double.class) {
                        json.put(fieldName, ((Double)value).doubleValue());
                    } else if (field.getType() == Float.class) {
                        // Floats are widened to double for JSON, and the constructor narrows them
                        // back with a float cast.
                        json.put(fieldName, ((Float)value).doubleValue());
                    } else {
                        json.put(fieldName, value);
                    }
                }
            } catch (JSONException e) {
                TSLog.logger.error(e.getMessage());
            } catch (IllegalAccessException e) {
                TSLog.logger.error(e.getMessage());
            }
            return json;
        }

        // Is the Field persistible?  Certain fields are ignored for JSON serialization / deserialization
        private boolean isPersistedField(Field field) {
            // Static fields such as IGNORED_FIELDS are never persisted.
            return !IGNORED_FIELDS.contains(field.getName()) && !Modifier.isStatic(field.getModifiers());
        }
    }
    /**
     * Interface Class OnChangeCallback is used for all callbacks to notify subscribers of a change
     * to a config property they are subscribed to.
     */
    public interface OnChangeCallback {
        /**
         * Takes no arguments; a subscriber reads the new value through the TSConfig getters, which
         * already hold it when the call arrives.
         */
        void onConfigChanged();
    }

    /**
     * Retrieve the current Builder which is used for an "edit".
     */
    public Builder updateWithBuilder() {
        // Returns the live Builder, not a copy: getters see each setter's value immediately, and
        // commit only saves it and notifies subscribers.
        return builder.clearDirtyFields();
    }
    /**
     * Same path as a Builder edit, but only keys present in the JSON are touched.
     */
    public void updateWithJSONObject(JSONObject config) {
        builder.loadFromJson(config);
        applyDirtyChanges();
    }

    /**
     * Builder options plus the runtime state under names from PropertyNameDecoder; the unboxing
     * calls throw NullPointerException if any of those fields is null.
     */
    public JSONObject toJson() {
        JSONObject json = builder.toJsonObject();
        try {
            json.put(PropertyNameDecoder.decode(StringDecoder.toJson("")), getEnabled().booleanValue());
            json.put(PropertyNameDecoder.decode(StringDecoder.toJson("")), getSchedulerEnabled().booleanValue());
            json.put(PropertyNameDecoder.decode(StringDecoder.toJson("")), this.stationaryState);
            json.put(PropertyNameDecoder.decode(StringDecoder.toJson("")), getTrackingMode());
            json.put(PropertyNameDecoder.decode(StringDecoder.toJson("")), getOdometer().doubleValue());
            json.put(PropertyNameDecoder.decode(StringDecoder.toJson("")), this.firstBoot);
        } catch (JSONException e) {
            TSLog.logger.error(e.getMessage());
            e.printStackTrace();
        }
        return json;
    }
    /* Constructors */

    public TSConfig(Context context) {
        // Runtime fields get starting values first because load keeps them on first boot and only
        // overwrites them from preferences on later runs.
        this.context         = context;
        this.firstBoot       = true;
        this.enabled         = false;
        this.schedulerEnabled = false;
        this.trackingMode    = TSConfig.TRACKING_MODE_LOCATION;
        this.odometer        = 0f;
        this.useCLLocationAccuracy          = false;
        this.pluginEventMap = new JSONObject();

        // Settings.load runs before this.load, which logs Sensors output and may reset the
        // Builder.
        Settings.load(context);
        this.load();

        // load assigns builder on every path, so trigger activity codes are available as soon as
        // the constructor ends.
        if (builder != null) {
            triggerActivityCodes = parseTriggerActivities(builder.triggerActivities);
        }
    }

    /**
     * Subscribe to a change on a specific config property.
     * onChange accepts a String indicating the name of the config field to subscribe to and
     * the callback is invoked whenever the property changes
     * @param property The name of the config-property to subscribe to
     * @param callback OnChangeCallback instance
     */
    public void onChange(String property, OnChangeCallback callback) {
        // Several callbacks may share one property and are called in registration order; the same
        // callback added twice is called twice.
        if (!changeListeners.containsKey(property)) {
            changeListeners.put(property, new ArrayList<OnChangeCallback>());
        }
        changeListeners.get(property).add(callback);
    }
    /**
     * Removes all listeners
     */
    public void removeListeners() {
        // Drops every subscription for all properties; callbacks must register again to be
        // notified.
        this.changeListeners.clear();
    }

    /**
     * Reflects the latest edit: the list survives commit and is cleared only by updateWithBuilder
     * or loadFromJson.
     */
    public boolean isDirty(String fieldName) {
        return builder.dirtyFields.contains(fieldName);
    }

    /**
     * Resets every persisted option that has a non-null default, marking changed ones dirty, then
     * commits so subscribers hear of each change.
     */
    public void reset() {
        builder.replayFieldSetters();
    }

    public Boolean isFirstBoot() { return firstBoot; }
    public Boolean getEnabled() {
        return this.enabled;
    }
    public void setEnabled(Boolean enabled) {
        // Reference comparison of boxed Booleans; a change is persisted under its own key and then
        // notified to subscribers of that name.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            persistValue(PropertyNameDecoder.decode(StringDecoder.toJson("")), enabled);
            notifyListeners(PropertyNameDecoder.decode(StringDecoder.toJson("")));
        }
    }

    public Integer getTrackingMode() {
        return this.trackingMode;
    }

    public void setTrackingMode(Integer trackingMode) {
        // Persists the new mode but notifies no subscribers; a null argument is stored and then
        // fails on the next comparison with NullPointerException.
        if (this.trackingMode.equals(trackingMode)) { return; }

        this.trackingMode = trackingMode;
        persistValue(PropertyNameDecoder.decode(StringDecoder.toJson("")), trackingMode);
    }

    public boolean isLocationTrackingMode() {
        return this.trackingMode == TSConfig.TRACKING_MODE_LOCATION;
    }

    public Boolean getSchedulerEnabled() {
        return this.schedulerEnabled;
    }

    public void setSchedulerEnabled(Boolean enabled) {
        // Persists only on change and, like setTrackingMode, notifies no subscribers.
        if (this.schedulerEnabled == enabled) { return; }

        this.schedulerEnabled = enabled;
        this.persistValue(PropertyNameDecoder.decode(StringDecoder.toJson("")), enabled);
    }

    public Float getOdometer() {
        return this.odometer;
    }
    public void setOdometer(Float odometer) {
        // Equal values skip the write; unlike incrementOdometer this replaces the total outright.
        if (this.odometer.equals(odometer)) { return; }

        this.odometer = odometer;
        this.persistValue(PropertyNameDecoder.decode(StringDecoder.toJson("")), odometer);
    }

    /**
     * Adds the distance and persists on every call: an odometer of 100.0 with distance 25.5 stores
     * and returns 125.5. A null distance throws NullPointerException.
     */
    public Float incrementOdometer(Float distance) {
        odometer = odometer + distance;
        this.persistValue(PropertyNameDecoder.decode(StringDecoder.toJson("")), this.odometer);

        return this.odometer;
    }
    public void useCLLocationAccuracy(Boolean value) {
        // Writes desiredAccuracy straight into the Builder, bypassing dirty tracking, so no
        // subscriber fires and the Builder JSON is rewritten only at the next saveConfig; true
        // gives 0 and false gives 100.
        if (this.useCLLocationAccuracy == value) { return; }
        this.persistValue(PropertyNameDecoder.decode(StringDecoder.toJson("")), value);
        builder.desiredAccuracy = (value) ? 0 : 100;
        this.useCLLocationAccuracy = value;
    }

    public Boolean getIsMoving()                                    { return builder.isMoving; }
    /**
     * Written straight into the Builder and saved at once, without dirty marking, so isMoving
     * changes never reach onChange subscribers.
     */
    public void setIsMoving(Boolean value) {
        builder.isMoving = value;
        saveConfig();
    }
    public Float getDistanceFilter()                                { return builder.distanceFilter; }
    /**
     * Widens the distance filter with speed unless speed is zero or below or elasticity is
     * disabled, in which case the base filter is returned.
     */
    public float calculateDistanceFilter(float speed) {
        if (speed <=0 || getDisableElasticity()) {
            return getDistanceFilter();
        }
        // Speed rounded to the nearest multiple of 5, counted in steps of 5.
        float speedKph = (float) (5.0 * Math.floor(speed / 5.0 + 0.5) / 5.0);

        if (speedKph < 0) { speedKph = 0; }

        return builder.distanceFilter +  (builder.distanceFilter * builder.elasticityMultiplier * speedKph);
    }
    /**
     * Passes the stored value through translateDesiredAccuracy, so with useCLLocationAccuracy true
     * a stored 100 is returned as 104.
     */
    public Integer getDesiredAccuracy()                             { return translateDesiredAccuracy(builder.desiredAccuracy);  }
    public Float getDesiredOdometerAccuracy()                       { return builder.desiredOdometerAccuracy; }
    public Long getLocationUpdateInterval()                         { return builder.locationUpdateInterval; }
    public Long getFastestLocationUpdateInterval()                  { return builder.fastestLocationUpdateInterval; }
    public Integer getLocationTimeout()                             { return builder.locationTimeout; }
    public Long getDeferTime()                                      { return builder.deferTime; }
    public Boolean getDisableElasticity()                           { return builder.disableElasticity; }
    public Float getElasticityMultiplier()                          { return builder.elasticityMultiplier; }
    public Boolean getAllowIdenticalLocations()                     { return builder.allowIdenticalLocations; }
    public Boolean getEnableTimestampMeta()                         { return builder.enableTimestampMeta; }
    public Long getActivityRecognitionInterval()                    { return builder.activityRecognitionInterval; }
    public Integer getMinimumActivityRecognitionConfidence()        { return builder.minimumActivityRecognitionConfidence; }
    public String getTriggerActivities()                            { return builder.triggerActivities; }
    /**
     * Membership test on the codes produced by parseTriggerActivities, so callers pass those same
     * integer codes, not names.
     */
    public boolean hasTriggerActivity(int activity) {
        return triggerActivityCodes.contains(activity);
    }

    public Boolean getDisableStopDetection()                        { return builder.disableStopDetection; }
    public Integer getStationaryRadius()                            { return builder.stationaryRadius; }
    public Long getStopTimeout()                                    { return builder.stopTimeout; }
    public Boolean getStopOnStationary()                            { return builder.stopOnStationary; }
    public Boolean getPersist()                                     { return builder.persist; }
    public Integer getMaxDaysToPersist()                            { return builder.maxDaysToPersist; }
    public Integer getMaxRecordsToPersist()                         { return builder.maxRecordsToPersist; }
    public String getUrl()                                          { return builder.url; }
    /**
     * Null or empty URL both count as no URL.
     */
    public boolean hasUrl() {
        return (builder.url != null) && !builder.url.isEmpty();
    }
    public String getMethod()                                       { return builder.method; }
    public Boolean getAutoSync()                                    { return builder.autoSync; }
    public Integer getAutoSyncThreshold()                           { return builder.autoSyncThreshold; }
    public Boolean getBatchSync()                                   { return builder.batchSync; }
    public Integer getMaxBatchSize()                                { return builder.maxBatchSize; }
    public JSONObject getParams()                                   { return builder.params; }
    public JSONObject getHeaders()                                  { return builder.headers; }
    public JSONObject getExtras()                                   { return builder.extras; }

    public String getHttpRootProperty()                             { return builder.httpRootProperty; }
    /**
     * Templates are never null because their setters turn null into an empty string.
     */
    public boolean hasLocationTemplate() { return !builder.locationTemplate.isEmpty(); }
    public String getLocationTemplate()                             { return builder.locationTemplate; }
    public boolean hasGeofenceTemplate() { return !builder.geofenceTemplate.isEmpty(); }
    public String getGeofenceTemplate()                             { return builder.geofenceTemplate; }
    public String getLocationsOrderDirection()                      { return builder.locationsOrderDirection; }
    public Integer getHttpTimeout()                                 { return builder.httpTimeout; }
    public Long getGeofenceProximityRadius()                        { return builder.geofenceProximityRadius; }
    public Boolean getGeofenceInitialTriggerEntry()                 { return builder.geofenceInitialTriggerEntry; }
    public Boolean getStopOnTerminate()                             { return builder.stopOnTerminate; }
    public Boolean getStartOnBoot()                                 { return builder.startOnBoot; }
    public Integer getStopAfterElapsedMinutes()                     { return builder.stopAfterElapsedMinutes; }

    public Boolean getForceReloadOnLocationChange()                 { return builder.forceReloadOnLocationChange; }
    public Boolean getForceReloadOnMotionChange()                   { return builder.forceReloadOnMotionChange; }
    public Boolean getForceReloadOnGeofence()                       { return builder.forceReloadOnGeofence; }
    public Boolean getForceReloadOnBoot()                           { return builder.forceReloadOnBoot; }
    public Boolean getForceReloadOnHeartbeat()                      { return builder.forceReloadOnHeartbeat; }
    public Boolean getForceReloadOnSchedule()                       { return builder.forceReloadOnSchedule; }

    public Integer getHeartbeatInterval()                           { return builder.heartbeatInterval; }
    /**
     * On API 26 and above this forces the stored value to true each call without dirty marking, so
     * any configured false is overridden there.
     */
    public Boolean getForegroundService()                           {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.foregroundService = true;
        }
        return builder.foregroundService;
    }
    public Integer getNotificationPriority()                        { return builder.notificationPriority; }
    public String getNotificationTitle()                            { return builder.notificationTitle; }
    public String getNotificationText()                             { return builder.notificationText; }
    public String getNotificationColor()                            { return builder.notificationColor; }
    public String getNotificationSmallIcon()                        { return builder.notificationSmallIcon; }
    public String getNotificationLargeIcon()                        { return builder.notificationLargeIcon; }
    public String getNotificationChannelName()                      { return builder.notificationChannelName; }

    public ArrayList<String> getSchedule()                          { return builder.schedule; }
    /**
     * The ArrayList setter keeps the old list when given null, so schedule stays non-null and size
     * is safe to call.
     */
    public boolean hasSchedule()                                    { return builder.schedule.size() > 0; }

    public String getHeadlessJobService()                           { return builder.headlessJobService; }
    public boolean hasHeadlessJobService() {
        return !builder.headlessJobService.isEmpty();
    }
    public Boolean getEnableHeadless() { return builder.enableHeadless; }

    public Boolean getDebug()                                       { return builder.debug; }
    public Integer getLogLevel()                                    { return builder.logLevel; }
    public Integer getLogMaxDays()                                  { return builder.logMaxDays; }

    /**
     * Reads everything from the shared preference file; the Builder JSON is stored under the fully
     * qualified class name of Builder.
     */
    public void load() {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
        // No saved Builder means a first run: defaults are saved and the method returns before
        // reading runtime keys, printing or running resetIfInvalid.
        if (!prefs.contains(Builder.class.getName())) {
            firstBoot = true;
            builder = new Builder();
            TSLog.setLogLevel(getLogLevel());
            TSLog.setMaxHistory(getLogMaxDays());
            saveConfig();
            return;
        }
        // Each runtime value falls back to the same starting value the constructor gave it when
        // its key is missing.
        useCLLocationAccuracy   = prefs.getBoolean(PropertyNameDecoder.decode(StringDecoder.toJson("")), false);
        enabled                 = prefs.getBoolean(PropertyNameDecoder.decode(StringDecoder.toJson("")), false);
        schedulerEnabled        = prefs.getBoolean(PropertyNameDecoder.decode(StringDecoder.toJson("")), false);
        trackingMode            = prefs.getInt(PropertyNameDecoder.decode(StringDecoder.toJson("")), TSConfig.TRACKING_MODE_LOCATION);
        odometer                = prefs.getFloat(PropertyNameDecoder.decode(StringDecoder.toJson("")), 0f);

        // An unreadable stored map falls back to an empty one instead of failing the load.
        String pluginEventMapJSON = prefs.getString(PropertyNameDecoder.decode(StringDecoder.toJson("")), PropertyNameDecoder.decode(StringDecoder.toJson("")));
        try {
            pluginEventMap = new JSONObject(pluginEventMapJSON);
        } catch (JSONException e) {
            pluginEventMap = new JSONObject();
        }

        // Reached only after contains succeeded, so the string is normally present.
        String configString = prefs.getString(Builder.class.getName(), null);
        if (configString != null) {
            // firstBoot becomes false only when the stored JSON parses; on a parse failure
            // defaults are saved and firstBoot stays true.
            firstBoot = true;
            try {
                JSONObject json = new JSONObject(configString);
                builder = new Builder(json);
                firstBoot = false;
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                builder = new Builder();
                saveConfig();
            }
        } else {
            builder = new Builder();
            saveConfig();
        }

        // Configure TSLog
        TSLog.setLogLevel(getLogLevel());
        // Logging is set from the loaded options before print so the printout follows the
        // configured level.
        TSLog.setMaxHistory(getLogMaxDays());

        // print already appends sensor output to its log message; the next line prints the sensors
        // again on their own.
        print();
        Sensors.getInstance(context).print();

        // Runs last so a reset replaces the Builder that was just loaded and saves defaults over
        // it.
        resetIfInvalid();
    }

    /**
     * No dirty names means no save, no event and no callbacks; the list is not cleared afterwards,
     * so a second commit without a new edit repeats the same work.
     */
    private void applyDirtyChanges() {
        if (builder.dirtyFields.isEmpty()) { return; }

        // Logging and notification channel changes are applied before saving and notifying, so
        // subscribers already run under the new settings.
        if (isDirty(PropertyNameDecoder.decode(StringDecoder.toJson("")))) {
            TSLog.setLogLevel(builder.logLevel);
        }
        if (isDirty(PropertyNameDecoder.decode(StringDecoder.toJson("")))) {
            TSLog.setMaxHistory(builder.logMaxDays);
        }
        // Re-creating the channel with the same id lets Android update the name of the existing
        // channel.
        if (isDirty(PropertyNameDecoder.decode(StringDecoder.toJson("")))) {
            createNotificationChannel();
        }

        // Saving first means the stored JSON already holds the new values when the
        // ConfigChangeEvent is posted and when the per-field callbacks below run.
        saveConfig();

        // Fire event.
        EventBus.getDefault().post(new ConfigChangeEvent(context));

        // Iterate over each modified field, notifying subscribers.
        for (String field : builder.dirtyFields) {
            // Trigger activity codes are refreshed before that field's subscribers are notified,
            // so hasTriggerActivity gives the new answer inside their callback.
            if (field.equalsIgnoreCase(PropertyNameDecoder.decode(StringDecoder.toJson("")))) {
                triggerActivityCodes = parseTriggerActivities(builder.triggerActivities);
            }
            notifyListeners(field);
        }
    }

    /**
     * One info-level message holding a header, the full configuration JSON indented by 2, and the
     * sensor description.
     */
    public void print() {
        StringBuilder msg = new StringBuilder();
        msg.append(TSLog.header(PropertyNameDecoder.decode(StringDecoder.toJson(""))));
        try {
            msg.append(toJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg.append(Sensors.getInstance(context).print());
        TSLog.logger.info(msg.toString());
    }

    /**
     * Rewrites the whole Builder as one JSON string; apply updates the in-memory preferences at
     * once and writes to disk in the background.
     */
    private void saveConfig() {
        TSLog.logger.debug(PropertyNameDecoder.decode(StringDecoder.toJson("")));
        SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);

        SharedPreferences.Editor editor = prefs.edit();
        // The class name of Builder is the key that load checks with contains to detect a first
        // run.
        editor.putString(Builder.class.getName(), builder.toJsonObject().toString());
        editor.apply();
    }

    /**
     * Picks the preference type from the value's runtime class; a null value throws
     * NullPointerException at getClass.
     */
    private void persistValue(String fieldName, Object value) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);

        SharedPreferences.Editor editor = prefs.edit();
        Class<?> type = value.getClass();
        if (type == Boolean.class) {
            editor.putBoolean(fieldName, (Boolean) value);
        } else if (type == String.class) {
            editor.putString(fieldName, (String) value);
        } else if (type == Double.class) {
            // Doubles are kept as their raw bit pattern in a long, so a reader must use getLong
            // and Double.longBitsToDouble.
            editor.putLong(fieldName, Double.doubleToRawLongBits((Double) value));
        } else if (type == Integer.class) {
            editor.putInt(fieldName, (Integer) value);
        } else if (type == Float.class) {
            editor.putFloat(fieldName, (Float) value);
        } else if (type == JSONObject.class) {
            editor.putString(fieldName, value.toString());
        } else {
            // Types without a branch, Long among them, are only logged, and the following apply
            // commits an empty edit.
            TSLog.logger.error(TSLog.error(PropertyNameDecoder.decode(StringDecoder.toJson("")) + type.getName()));
        }
        editor.apply();
    }

    /**
     * Strips the pattern, splits on the separator, and maps each known name to a fixed code; an
     * empty or unrecognized piece adds no code.
     */
    private ArrayList<Integer> parseTriggerActivities(String triggerActivitiesString) {
        ArrayList<Integer> codes = new ArrayList<Integer>();
        List<String> activities = Arrays.asList(triggerActivitiesString.replaceAll(PropertyNameDecoder.decode(StringDecoder.toJson("")), "").split(PropertyNameDecoder.decode(StringDecoder.toJson(""))));
        for (String activity : activities) {
            if (activity.equalsIgnoreCase(PropertyNameDecoder.decode(StringDecoder.toJson("")))) {
                codes.add(0);
            } else if (activity.equalsIgnoreCase(PropertyNameDecoder.decode(StringDecoder.toJson("")))) {
                codes.add(1);
            } else if (activity.equalsIgnoreCase(PropertyNameDecoder.decode(StringDecoder.toJson("")))) {
                codes.add(2);
            } else if (activity.equalsIgnoreCase(PropertyNameDecoder.decode(StringDecoder.toJson("")))) {
                codes.add(8);
            } else if (activity.equalsIgnoreCase(PropertyNameDecoder.decode(StringDecoder.toJson("")))) {
                codes.add(7);
            } else {
                // An unknown name only produces a warning, so a typo silently drops that activity
                // from hasTriggerActivity.
                TSLog.logger.warn(TSLog.error(PropertyNameDecoder.decode(StringDecoder.toJson("")) + activity));
            }
        }
        return codes;
    }
    /**
     * Unsubscribed names are ignored; callbacks run synchronously on the calling thread.
     */
    private void notifyListeners(String key) {
        if (changeListeners.containsKey(key)) {
            for (OnChangeCallback callback: changeListeners.get(key)) {
                callback.onConfigChanged();
            }
        }
    }
    /**
     * Translate a desired accuracy into a location-request priority when configured to use CLLocation accuracy.
     * @param accuracy A desired accuracy value
     */
    public Integer translateDesiredAccuracy(Integer accuracy) {
        // With useCLLocationAccuracy false the value is returned unchanged, so the mapping below
        // applies only in that mode.
        TSLog.logger.debug(PropertyNameDecoder.decode(StringDecoder.toJson("")) + useCLLocationAccuracy + PropertyNameDecoder.decode(StringDecoder.toJson("")) + accuracy);
        if (!useCLLocationAccuracy) {
            return accuracy;
        }
        // -2, -1 and 0 map to 100, 10 to 102, 100 to 104, 1000 and 3000 to 105, and any other
        // value such as 50 to 102.
        switch (accuracy) {
            case -2:
            case -1:
            case 0:
                return 100;
            case 10:
                return 102;
            case 100:
                return 104;
            case 1000:
            case 3000:
                return 105;
            default:
                return 102;
        }
    }

    /**
     * Associate an Event-name with a plugin-id
     * @param pluginId
     * @param event
     */
    public void setPluginForEvent(int pluginId, String event) {
        // A later call for the same event replaces its id; the whole map is stored again as a JSON
        // string each time.
        try {
            pluginEventMap.put(event, pluginId);
            persistValue(PropertyNameDecoder.decode(StringDecoder.toJson("")), pluginEventMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lookup the plugin-id associated with an Event-name, or -1 when there is none.
     * @param event
     */
    public int getPluginForEvent(String event) {
        // -1 stands for no mapping, both when the event is absent and when its value is not an
        // int.
        try {
            if (!pluginEventMap.has(event)) { return -1; }
            return pluginEventMap.getInt(event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Resets the config to a new default Builder unless the ApplicationInfo flag is set
     * or the signature is valid.
     */
    private void resetIfInvalid() {
        // Replaces the Builder with defaults and saves it when both checks fail; runtime state
        // such as enabled and odometer is kept, and no dirty names or callbacks are produced.
        if (!hasApplicationInfoFlag() && !isSignatureValid()) {
            builder = new Builder();
            saveConfig();
        }
    }

    /**
     * Create an Android 26 Notification Channel
     */
    public void createNotificationChannel() {
        // Channels exist only from API 26, so earlier versions return without doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { return; }

        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(PropertyNameDecoder.decode(StringDecoder.toJson("")));
        if (notifyMgr == null) { return; }

        // Channel id is the package name plus a fixed suffix, so each app gets one stable channel
        // that later calls update.
        String channelId = context.getPackageName() + PropertyNameDecoder.decode(StringDecoder.toJson(""));
        String channelName = PropertyNameDecoder.decode(StringDecoder.toJson(""));
        // A configured channel name wins, then the app's label resource, then a fixed default
        // name.
        if (builder.notificationChannelName != null) {
            channelName= builder.notificationChannelName;
        } else if (context.getApplicationInfo().labelRes != 0) {
            channelName = context.getString(context.getApplicationInfo().labelRes);
        }

        // Low importance with badge, lights, vibration and sound all turned off.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);

        notifyMgr.createNotificationChannel(channel);
    }

    // Compares a hash of the package name with the value stored in the app's meta-data.
    private boolean isSignatureValid() {
        // Returns false when the meta-data value is missing, when the digest differs from it, or
        // when any step throws.
        String packageName = context.getPackageName();
        String metaValue = readMetaDataValue();

        if (metaValue == null) {
            return false;
        }

        boolean result = false;
        try
        {
            // The digest input is the package name followed by two fixed parts, so only the
            // package name varies between apps.
            String signature = packageName + PropertyNameDecoder.decode(StringDecoder.toJson("")) + PropertyNameDecoder.decode(StringDecoder.toJson(""));

            MessageDigest md = MessageDigest.getInstance(PropertyNameDecoder.decode(StringDecoder.toJson("")));
            byte[] digest = md.digest(signature.getBytes(PropertyNameDecoder.decode(StringDecoder.toJson(""))));
            // Signum 1 makes the digest a non-negative number, so formatting never produces a
            // leading minus sign.
            BigInteger bigInt = new BigInteger(1, digest);

            // The width in the format string is twice the digest byte count, 32 for a 16-byte
            // digest, so leading zero bytes keep their place and the text length stays fixed.
            String hashtext = String.format(PropertyNameDecoder.decode(StringDecoder.toJson("")) + digest.length*2 + PropertyNameDecoder.decode(StringDecoder.toJson("")), bigInt);
            if (!hashtext.equalsIgnoreCase(metaValue)) {
                return false;
            }
            // Reached only after a case-insensitive match, so differing letter case in the
            // meta-data value still passes.
            result = true;
        } catch (Exception e) {
            // Any failure counts as an invalid signature.
        }

        return result;
    }
    /**
     * Returns null when the package cannot be found, when there is no meta-data, or when the key
     * is absent; Bundle.getString also gives null if the value is not a String.
     */
    private String readMetaDataValue() {
        String metaDataKey = PropertyNameDecoder.decode(StringDecoder.toJson(""));
        ApplicationInfo ai = null;

        String metaValue = null;

        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) {
                return null;
            }
            // Read from the application element's meta-data of this app's own manifest.
            metaValue = ai.metaData.getString(metaDataKey);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        return metaValue;
    }

    /**
     * Using Java reflection, read a static flag constant of ApplicationInfo and test it against this app's flags.
     */
    private boolean hasApplicationInfoFlag()
    {
        // Looks up a static int flag of ApplicationInfo by name and tests it against this app's
        // flags; any lookup failure counts as not set.
        String packageName = context.getPackageName();
        try {
            Field flagField = ApplicationInfo.class.getDeclaredField(PropertyNameDecoder.decode(StringDecoder.toJson("")));

            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);

            // The field is static, so the object passed to getInt is ignored and the constant's
            // value is read.
            int flag = flagField.getInt(flagField);
            Boolean flagSet = (ai.flags & flag) != 0;

            return (flagSet);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        }
    }
}
