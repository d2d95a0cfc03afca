/*
 * Runs location tracking as an Android service, driven by start commands, EventBus events and
 * AlarmManager alarms. onStartCommand gets the shared BackgroundGeolocation, checks the app's
 * settings, registers this service on the default EventBus and may show a foreground notification.
 * Tracking begins in startTracking, either at once or when the Google API client reports its
 * connection. Activity-recognition results switch between moving and stationary, and a
 * stop-timeout alarm delays the switch to stationary. Fields such as isMoving, started,
 * stopTimerStartMillis and the pending location requests hold state shared by these handlers, and
 * onDestroy undoes all registrations and alarms through teardown.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.settings.Settings;

import java.sql.Date;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackgroundGeolocationService extends Service {
    /**
     * Set in onStartCommand and cleared first thing in teardown, so isRunning reports a live
     * service even before tracking has started.
     */
    private static BackgroundGeolocationService instance;

    public static final String logTag = TSLog.resolve(Constants.decryptString(""));
    public static final String broadcastAction = TSLog.resolve(Constants.decryptString(""));
    private static final String serviceAction  = TSLog.resolve(Constants.decryptString(""));
    private static final String alarmAction    = TSLog.resolve(Constants.decryptString(""));
    private static final String notificationAction = TSLog.resolve(Constants.decryptString(""));

    private BackgroundGeolocation backgroundGeolocation;

    private Integer heartbeatIntervalSeconds = null;

    /**
     * running and started become true only in startTracking; started gates every moving-state
     * change in changeMovingState.
     */
    private Boolean running = false;
    private Boolean started = false;
    /**
     * Holds three states: null until changeMovingState applies a first value, then true or false;
     * startTracking resets it to null.
     */
    Boolean isMoving = null;
    /**
     * Tracks whether startForeground is in effect, so onConfigChange starts or stops the
     * notification only when the setting really differs.
     */
    private Boolean foregroundActive = false;

    /**
     * The latest start id from the system, reused as the foreground notification id.
     */
    private int startId;

    /**
     * Kept so the one-shot stop-timeout alarm can be cancelled; null when no alarm was scheduled
     * or after onStopTimeout.
     */
    private PendingIntent stopTimeoutIntent = null;

    // Stop-detection
    private long stopTimerStartMillis = 0;
    /**
     * Paired with stopTimerStartMillis, where 0 means no stop timer is armed; both are reset
     * together whenever the timer is cancelled or fires.
     */
    private Location stopLocation = null;

    // stopAfterElapsedMinutes
    private Date stopAfterDate;

    // Change-pace
    private SingleLocationRequest providerChangeRequest;
    /**
     * paceRequest fetches the position after a real state change and paceCheckRequest handles a
     * request for the current state; both are removed before any new one is made, so at most one
     * of each is outstanding.
     */
    private SingleLocationRequest paceRequest;
    private SingleLocationRequest paceCheckRequest;

    private Intent startIntent;

    /**
     * Stays null in this class; onDestroy clears its queued messages only when it was set.
     */
    private Handler handler = null;
    private Boolean destroyed = false;

    /**
     * @return Returns whether the service is running
     */
    public static boolean isRunning() {
        // True from the first onStartCommand until teardown, whether or not tracking ever started.
        return instance != null;
    }

    private BroadcastReceiver receiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system redelivers a null intent when it restarts a sticky service, so a marked
        // substitute is built before BackgroundGeolocation sees it.
        if (intent == null) {
            // Without an intent, construct an "empty" one.
            intent = new Intent();
            intent.putExtra(TSLog.resolve(Constants.decryptString("")), true);
        }
        backgroundGeolocation = BackgroundGeolocation.getInstance(getApplicationContext(), intent);
        instance = this;

        // Check for app config warnings.
        if (!Settings.activityIsLoaded(this.getPackageName())) {
            // Without the app's activity loaded, the service reports the failure, stops itself and
            // asks the system not to restart it.
            reportSettingsFailure();
            return Service.START_NOT_STICKY;
        }

        startIntent = intent;
        this.startId = startId;
        TSLog.d(TSLog.resolve(Constants.decryptString("")) + intent + TSLog.resolve(Constants.decryptString("")) + getApplicationContext());

        // Register for Settings events.
        EventBus bus = EventBus.getDefault();
        // Start commands can arrive many times for one instance, and EventBus raises an error on a
        // second registration, so the check and the register happen under the same lock that
        // teardown uses.
        synchronized (bus) {
            if (!bus.isRegistered(this)) {
                bus.register(this);
            }
        }

        // Create the foreground-service notification
        if (Settings.getForegroundService()) {
            startForegroundNotification();
        }

        // The warning toast appears only when the settings carry a warning and debug mode is on.
        if (Settings.hasWarning() && Settings.getDebug()) {
            CharSequence warning = TSLog.resolve(Constants.decryptString(""));
            Toast.makeText(getApplicationContext(), warning, Toast.LENGTH_LONG).show();
            TSLog.w(warning.toString());
        }

        GoogleApiClient googleApiClient = backgroundGeolocation.getGoogleApiClient();
        // If the client is neither connected nor connecting, nothing starts here; tracking then
        // waits for a later connected event.
        if (googleApiClient.isConnected()) {
            startTracking();
        } else if (googleApiClient.isConnecting()) {
            TSLog.notice(TSLog.resolve(Constants.decryptString("")));
            // Nothing to do, onGooglePlayServicesConnected will fire.
        }

        // With stopOnTerminate the system will not recreate the service after killing it;
        // otherwise it restarts it with a null intent.
        return Settings.getStopOnTerminate() ? Service.START_NOT_STICKY : Service.START_STICKY;
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onGooglePlayServicesConnected(GooglePlayServicesConnectedEvent event) {
        TSLog.i(TSLog.resolve(Constants.decryptString("")));
        // The deferred start path used when the client was still connecting during onStartCommand.
        startTracking();
    }

    /**
     * Performs initial plugin start.
     */
    private void startTracking() {
        // Persists the enabled flag before anything else starts.
        Settings.setEnabled(true);

        TSLog.box(TSLog.resolve(Constants.decryptString("")));
        Settings.print();
        TSLog.unbox();

        EventBus.getDefault().post(new StartedEvent());

        IntentFilter locationIntentFilter = new IntentFilter(TSLog.resolve(Constants.decryptString("")));
        receiver = new LocationProviderReceiver(this);

        // The provider receiver feeds onLocationProviderChange; teardown unregisters it only when
        // this field is set, which happens only here.
        registerReceiver(receiver, locationIntentFilter);

        running = true;
        started = true;
        // With isMoving null, the setMoving call below never matches the current value, so it
        // always stops updates and requests a motion-change position.
        isMoving = null;

        // Start activity recognition.
        backgroundGeolocation.requestActivityUpdates();

        // Start geofences.
        backgroundGeolocation.getGeofenceService().start();

        // Apply the stored moving state.
        setMoving(Settings.getIsMoving());

        int stopAfterElapsedMinutes = Settings.getStopAfterElapsedMinutes();
        // Schedule the configured stopAfterElapsedMinutes.
        if (stopAfterElapsedMinutes > 0) {
            // The deadline is absolute wall-clock time; for example 30 minutes gives now +
            // 1,800,000 ms, and onActivityRecognitionResult compares each result's time against
            // it.
            stopAfterDate = new Date(System.currentTimeMillis() + (stopAfterElapsedMinutes * 60 * 1000));
        }

        // Configure heartbeat.
        cancelHeartbeat();
        // Needed here because the startup setMoving(false) skips the heartbeat while isMoving is
        // still null; a heartbeat runs only when stationary, in location tracking mode, with a
        // positive interval.
        if (!Settings.getIsMoving() && Settings.isLocationTrackingMode() && (Settings.getHeartbeatInterval() > 0)) {
            startHeartbeat(Settings.getHeartbeatInterval());
        }
    }

    /**
     * Builds an ongoing notification that opens the app's launch activity, with the title falling
     * back to the app label and the colour applied only on Lollipop and later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startForegroundNotification() {
        TSLog.i(TSLog.resolve(Constants.decryptString("")));
        foregroundActive = true;
        Context context = getApplicationContext();
        PackageManager pm = getPackageManager();
        ApplicationInfo ai = context.getApplicationInfo();

        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT reuses the pending intent with request code 0 and replaces its
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        String title = Settings.getNotificationTitle();
        if (title == null) {
            title = ai.loadLabel(pm).toString();
        }
        String color = Settings.getNotificationColor();
        builder.setContentTitle(title);
        builder.setContentText(Settings.getNotificationText());
        builder.setSmallIcon(getNotificationIconId());
        if ((color != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            builder.setColor(Color.parseColor(color));
        }
        builder.setContentIntent(contentIntent);
        Notification notification = buildNotification(builder);
        // These flags keep the notification pinned and undismissable while the service is in the
        // foreground.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR;
        // startForeground needs a non-zero id, and the start ids the system hands out are
        // positive.
        startForeground(startId, notification);
    }

    private void stopForegroundNotification() {
        TSLog.i(TSLog.resolve(Constants.decryptString("")));
        foregroundActive = false;
        // Passing true also removes the notification.
        stopForeground(true);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildNotification(NotificationCompat.Builder builder) {
        // build() exists from Jelly Bean on; older platforms use getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        } else {
            return builder.getNotification();
        }
    }

    /**
     * Resolves the configured icon as a resource name in the app's package; getIdentifier returns
     * 0 when nothing matches, so the app's own icon is used instead.
     */
    private int getNotificationIconId() {
        Context context = this.getApplicationContext();

        String name = Settings.getNotificationIcon();
        int resourceId = 0;
        if (name != null) {
            resourceId = context.getResources().getIdentifier(name, null, context.getPackageName());
        }
        if (resourceId <= 0) {
            resourceId = context.getApplicationInfo().icon;
        }
        return resourceId;
    }

    /**
     * Engage stop-detection system: schedules the stop-timeout alarm.
     */
    private void startStopTimeout() {
        // Any earlier timer is cancelled first, so restarting moves the deadline forward rather
        // than stacking alarms.
        cancelStopTimeout(); // <-- cancel previous timer (if any)

        // cancelStopTimeout has just nulled stopLocation, so it stays null when the location
        // manager has no reference location.
        Location location = backgroundGeolocation.getLocationManager().getReferenceLocation();
        if (location != null) {
            stopLocation = location;
            TSLog.d(TSLog.resolve(Constants.decryptString("")) + stopLocation);
        }
        BackgroundGeolocation.debugTone(34);

        // A non-zero start time marks the timer as armed; onActivityRecognitionResult reads it to
        // decide between arming and waiting.
        stopTimerStartMillis = System.currentTimeMillis();

        // Calculate the future timestamp at which stop-timeout will fire
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(stopTimerStartMillis);
        // For example, with stopTimeout 5 and a start at T, the alarm is set for T + 300,000 ms.
        calendar.add(Calendar.MINUTE, (int) Settings.getStopTimeout());

        Intent timeoutService = new Intent(this, LocationService.class);
        timeoutService.setAction(TSLog.resolve(Constants.decryptString("")));

        // FLAG_CANCEL_CURRENT replaces any matching pending intent; request code 3 keeps it apart
        // from the heartbeat's code 2.
        stopTimeoutIntent = PendingIntent.getService(this, 3, timeoutService, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmMgr = (AlarmManager) this.getSystemService(TSLog.resolve(Constants.decryptString("")));
        // A single wake-up alarm that sends the intent to LocationService; on API 19 and later
        // set() may be delivered inexactly.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
    }

    private void cancelStopTimeout() {
        // The alarm is cancelled only when a timer was armed, but the timer fields are reset in
        // every case.
        if ((stopTimerStartMillis > 0) && (stopTimeoutIntent != null)) {
            AlarmManager alarmMgr = (AlarmManager) this.getSystemService(TSLog.resolve(Constants.decryptString("")));
            alarmMgr.cancel(stopTimeoutIntent);

            TSLog.notice(TSLog.resolve(Constants.decryptString("")));
            if (isMoving()) {
                BackgroundGeolocation.debugTone(33);
            }
        }
        stopLocation = null;
        stopTimerStartMillis = 0;
    }

    /**
     * AlarmManager matches pending intents by equality, so a freshly built one with the same
     * intent and request code cancels the alarm set earlier.
     */
    private PendingIntent getHeartbeatIntent() {
        Intent intent = new Intent(this.getApplicationContext(), LocationService.class);
        intent.setAction(TSLog.resolve(Constants.decryptString("")));

        return PendingIntent.getService(this.getApplicationContext(), 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void cancelHeartbeat() {
        TSLog.notice(TSLog.resolve(Constants.decryptString("")));
        AlarmManager alarmMgr = (AlarmManager) getSystemService(TSLog.resolve(Constants.decryptString("")));
        alarmMgr.cancel(getHeartbeatIntent());
    }

    /**
     * For example, an interval of 60 fires first at now + 60 s and then every 60,000 ms until
     * cancelHeartbeat.
     */
    private void startHeartbeat(Integer interval) {
        cancelHeartbeat();

        TSLog.notice(TSLog.resolve(Constants.decryptString("")) + interval + TSLog.resolve(Constants.decryptString("")));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, interval);

        AlarmManager alarmMgr = (AlarmManager) getSystemService(TSLog.resolve(Constants.decryptString("")));
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), (interval * 1000), getHeartbeatIntent());
    }

    /**
     * Runs on a background thread, and each of the three settings is checked for change on its
     * own.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Start / Stop foreground service notification
        if (Settings.changed(TSLog.resolve(Constants.decryptString("")))) {
            boolean hasForegroundService = Settings.getForegroundService();
            if (hasForegroundService && !foregroundActive) {
                startForegroundNotification();
            } else if (!hasForegroundService && foregroundActive) {
                stopForegroundNotification();
            }
        }

        // Heartbeat configure.
        if (Settings.changed(TSLog.resolve(Constants.decryptString("")))) {
            // Restart the heartbeat while in the stationary state.
            if (!Settings.getIsMoving()) {
                // While moving, the heartbeat is left as it is, because changeMovingState cancels
                // it when motion starts.
                int heartbeatInterval = Settings.getHeartbeatInterval();
                if (heartbeatInterval > 0) {
                    startHeartbeat(heartbeatInterval);
                } else {
                    cancelHeartbeat();
                }
            }
        }

        // Configure stopAfterElapsedMinutes
        if (Settings.changed(TSLog.resolve(Constants.decryptString("")))) {
            // The deadline is counted again from this moment, not from the original start; a value
            // of 0 or less removes it.
            int stopAfterElapsedMinutes = Settings.getStopAfterElapsedMinutes();
            // Schedule the configured stopAfterElapsedMinutes.
            if (stopAfterElapsedMinutes > 0) {
                stopAfterDate = new Date(System.currentTimeMillis() + (stopAfterElapsedMinutes * 60 * 1000));
            } else {
                stopAfterDate = null;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onStopTimeout(StopTimeoutEvent event) {
        // Handles the elapsed stop timer by clearing the timer state directly, without the cancel
        // tone in cancelStopTimeout, and then switching to stationary.
        TSLog.notice(TSLog.resolve(Constants.decryptString("")));
        AlarmManager alarmMgr = (AlarmManager) getSystemService(TSLog.resolve(Constants.decryptString("")));
        if (stopTimeoutIntent != null) {
            alarmMgr.cancel(stopTimeoutIntent);
        }
        stopTimeoutIntent = null;
        stopTimerStartMillis = 0;
        stopLocation = null;
        setMoving(false);
    }

    /**
     * Logs the package name, tells subscribers through a SettingsFailureEvent, and stops the
     * service; onDestroy then runs teardown.
     */
    private void reportSettingsFailure() {
        String packageName = this.getPackageName();
        TSLog.box(TSLog.resolve(Constants.decryptString("")));
        TSLog.boxRow(packageName);
        TSLog.boxRow(TSLog.resolve(Constants.decryptString("")));
        SettingsFailureEvent event = new SettingsFailureEvent(packageName);
        EventBus.getDefault().post(event);
        stopSelf();
    }

    private void doNothing() {}

    /**
     * @return {Boolean} true if device is moving
     */
    private boolean isMoving() {
        // Treats the unset state as not moving.
        return (isMoving != null) ? isMoving.booleanValue() : false;
    }

    /**
     * Restarts activity recognition.
     */
    private void handleActivityUpdatesStart(Bundle bundle) {
        // Logs a box and requests activity updates again.
        TSLog.box(TSLog.resolve(Constants.decryptString("")));

        doNothing();
        TSLog.unbox();

        backgroundGeolocation.requestActivityUpdates();

        if (Settings.getIsMoving()) {
        }
    }

    /**
     * @event stop
     */
    private void handleStopRequest(Bundle bundle) {
        // The persisted flag is cleared before stopSelf so that a later start does not restore the
        // moving state.
        TSLog.i(TSLog.resolve(Constants.decryptString("")));
        Settings.setIsMoving(false);
        stopSelf();
    }

    private void handleMotionStateBundle(Bundle bundle) {
        // getBoolean returns false for a missing key, so a bundle without the flag counts as
        // stationary and stops the service.
        Boolean isMoving = bundle.getBoolean(TSLog.resolve(Constants.decryptString("")));

        Bundle event = new Bundle();
        event.putString(TSLog.resolve(Constants.decryptString("")), TSLog.resolve(Constants.decryptString("")));
        event.putBoolean(TSLog.resolve(Constants.decryptString("")), isMoving);
        event.putBoolean(TSLog.resolve(Constants.decryptString("")), true);
        // Posted as a plain Bundle, so only subscribers that take a Bundle receive it.
        EventBus.getDefault().post(event);

        // A stationary state stops the service.
        if (!isMoving) {
            TSLog.i(TSLog.resolve(Constants.decryptString("")) + bundle);

            handleStopRequest(bundle);
        } else {
            TSLog.i(TSLog.resolve(Constants.decryptString("")) + bundle);
        }
    }

    @Subscribe
    public void onLocationProviderChange(LocationProviderChangeEvent event) {
        // Reacts only when some provider is enabled, and removes the previous one-shot request so
        // that only one stays outstanding.
        if (event.isAnyProviderEnabled()) {
            TSLocationManager locationManager = backgroundGeolocation.getLocationManager();
            if (providerChangeRequest != null) {
                locationManager.removeRequest(providerChangeRequest);
            }
            // Request an immediate location to kick-start recording.
            providerChangeRequest = locationManager.getCurrentPosition(3);
            // Sync our "isMoving" state with hardware state now.
            if (isMoving == null) {
                // A null isMoving means no state has been applied yet, for example when
                // changeMovingState returned early, so the stored state is applied now.
                setMoving(Settings.getIsMoving());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityRecognitionResult(ActivityRecognitionResult result) {
        // Results are ignored while the settings are invalid.
        if (!Settings.isValid()) {
            return;
        }
        DetectedActivity activity = result.getMostProbableActivity();
        String name = backgroundGeolocation.getLocationManager().translateActivityType(activity.getType());
        int confidence = activity.getConfidence();
        TSLog.notice(TSLog.resolve(Constants.decryptString("")) + name + TSLog.resolve(Constants.decryptString("")) + confidence + TSLog.resolve(Constants.decryptString("")));

        // The check uses the result's own timestamp; after the deadline passes it is cleared and
        // the service stops.
        if ((stopAfterDate != null) && (new Date(result.getTime()).after(stopAfterDate))) {
            TSLog.i(TSLog.resolve(Constants.decryptString("")));

            stopAfterDate = null;
            stopSelf();
            return;
        }
        // If main activity is not active and stopOnTerminate is set, stop the service.
        if (!backgroundGeolocation.isMainActivityActive() && Settings.getStopOnTerminate()) {
            // With stopOnTerminate set and the main activity gone, recognition results end the
            // service.
            stopSelf();
            return;
        }

        // movingEvent means stationary and a trigger activity was seen; stationaryEvent means
        // moving and a non-trigger activity was seen, for example a moving device reporting a
        // still activity.
        boolean isCurrentlyMoving = isMoving();
        boolean wasStationaryActivity = !isCurrentlyMoving;
        boolean isMovingActivity = Settings.getTriggerActivities().contains(activity.getType());
        boolean movingEvent = wasStationaryActivity && isMovingActivity;
        boolean stationaryEvent = isCurrentlyMoving && !isMovingActivity;
        boolean wasPowerSave = false;

        // If we only care about moving state, then disregard irrelevant activity-transition events.
        if (Settings.getDisableStopDetection() && isCurrentlyMoving && !isMovingActivity) {
            // With stop detection disabled, a moving device never returns to stationary through
            // recognition.
            return;
        }

        long stopTimeout = Settings.getStopTimeout();

        // The first stationary result with a positive timeout only arms the timer, and the state
        // stays moving until the alarm leads to onStopTimeout.
        if (stationaryEvent && (stopTimeout > 0) && (stopTimerStartMillis == 0)) {
            TSLog.notice(TSLog.resolve(Constants.decryptString("")) + stopTimeout + TSLog.resolve(Constants.decryptString("")));
            startStopTimeout(); // <-- starts the stop-timer
            return;

        } else if (!isMovingActivity && (stopTimerStartMillis > 0)) {
            // Later non-moving results while the timer is armed only log the elapsed minutes, for
            // example 150,000 ms gives 2, and then return.
            long now = System.currentTimeMillis();
            long elapsedMillis = (now - stopTimerStartMillis);
            long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);
            TSLog.d(TSLog.resolve(Constants.decryptString("")) + stopTimeout + TSLog.resolve(Constants.decryptString("")) + elapsedMinutes);
            return;
        }

        // Whatever just happened, disengage the stop timer.
        cancelStopTimeout();

        // If we changed moving state from whatever we were doing before, change the pace.
        if (movingEvent || stationaryEvent || wasPowerSave) {
            // For example, with a minimum of 75, a result of confidence 60 changes nothing,
            // although the stop timer above has already been cancelled.
            if (confidence >= Settings.getMinimumActivityRecognitionConfidence()) {
                setMoving(isMovingActivity);
            }
        }
    }

    /**
     * Direct state change with no ChangePaceTask to report back to.
     */
    private void setMoving(Boolean value) {
        changeMovingState(value, null);
    }

    private void changeMovingState(Boolean value, @Nullable BackgroundGeolocation.ChangePaceTask task) {
        // Before startTracking, or while settings are invalid, nothing changes, which leaves
        // isMoving null.
        if (!started || !Settings.isValid()) {
            return;
        }
        TSLog.i(TSLog.resolve(Constants.decryptString("")) + value + TSLog.resolve(Constants.decryptString("")) + this.isMoving);

        TSLocationManager locationManager = backgroundGeolocation.getLocationManager();

        // Remove any currently-running request.
        if (paceRequest != null) {
            // Pending position requests are dropped first so that the callbacks of an old request
            // cannot overlap with the new one.
            locationManager.removeRequest(paceRequest);
        }
        if (paceCheckRequest != null) {
            locationManager.removeRequest(paceCheckRequest);
        }

        // Short-circuit if changing to same state.
        if (value == this.isMoving) {
            // The same state only triggers a one-shot position whose ChangePaceCallback completes
            // the task, which may be null; updates and timers are left untouched.
            paceCheckRequest = locationManager.getCurrentPosition(2, new ChangePaceCallback(this, task));
            return;
        }
        // Clear any running stop-timer.
        locationManager.stopLocationUpdates();
        cancelStopTimeout();

        if (value) {
            // Motion ends the heartbeat; it is restarted only on a later switch to stationary.
            cancelHeartbeat();
        } else if ((this.isMoving != null) && (Settings.getHeartbeatInterval() > 0) && Settings.isLocationTrackingMode()) {
            // But ignore if this is called immediately after start-up with !isMoving
            startHeartbeat(Settings.getHeartbeatInterval());
        }
        // Persist the new state.
        this.isMoving = value;
        // Persisted so startTracking reapplies it after a restart; a motion-change position is
        // then requested, and MotionChangeCallback receives the task.
        Settings.setIsMoving(value);
        // Fetch new current-position.
        paceRequest = locationManager.getMotionChangePosition(new MotionChangeCallback(this, task));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onChangePaceTask(BackgroundGeolocation.ChangePaceTask task) {
        // The event path for state changes, which passes the task on so that its callback can
        // complete it.
        changeMovingState(task.isMoving(), task);
    }


    @Subscribe
    public void onActivityDestroyed(BackgroundGeolocation.ActivityDestroyed ev) {
        // Only the alarms are cancelled; the service, its receiver and its location requests keep
        // running.
        TSLog.box(TSLog.resolve(Constants.decryptString("")));
        // Cancel the stop-timer and heartbeat when the Activity is destroyed.
        cancelStopTimeout();
        cancelHeartbeat();
    }

    @Override
    public void onDestroy() {
        TSLog.box(TSLog.resolve(Constants.decryptString("")));
        if (handler != null) {
            // A null token removes every pending callback and message.
            handler.removeCallbacksAndMessages(null);
        }
        teardown();

        super.onDestroy();
    }

    /**
     * Clean up all resources.
     */
    private void teardown() {
        // instance is cleared first, so isRunning turns false before the rest of teardown runs.
        instance = null;
        destroyed = true;

        // Don't listen to anything.
        EventBus bus = EventBus.getDefault();
        // Unregistering comes before releasing resources, so no event handler runs against a
        // half-torn-down service.
        synchronized (bus) {
            if (bus.isRegistered(this)) {
                bus.unregister(this);
            }
        }
        backgroundGeolocation.removeActivityUpdates();
        backgroundGeolocation.onDestroyService();

        // Both alarms are cancelled so neither one sends LocationService a message after the
        // service is gone.
        cancelStopTimeout();
        cancelHeartbeat();

        if (receiver != null) {
            // The receiver exists only if startTracking ran; unregisterReceiver raises an error
            // for a receiver that was never registered.
            unregisterReceiver(receiver);
        }

        backgroundGeolocation = null;
    }
}
