/*
 * Runs the location-tracking Android service. Each start first passes a gate: either an
 * application flag is set or the manifest key matches a digest of the package name. The service
 * then registers on the EventBus, optionally goes foreground, restarts geofences and activity
 * recognition, and requests an initial motion change. After that, activity-recognition results,
 * location results and the alarm-driven stop-timeout event move it between moving and stationary.
 * A non-trigger activity while moving starts a stop-detection alarm, leaving the stationary radius
 * cancels it, and the alarm or the elapsed-time check switches to stationary. Each motion change
 * stops location updates, cancels the heartbeat when moving or schedules it when stationary, and
 * asks TSLocationManager for one position whose callback ends the change.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.ConnectivityChangeEvent;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.PowerSaveModeChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.event.StopDetectionEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.location.TSMotionChangeRequest;
import com.dorbefen.locationmanager.location.TSProviderChangeRequest;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.LogHelper;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.Sensors;
import com.dorbefen.locationmanager.util.LocationPermissionHelper;
import com.dorbefen.locationmanager.util.ActivityTypes;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds the moving/stationary state machine for one running service; instance is set in
 * onStartCommand and cleared in releaseResources, so isRunning is true from the first start
 * command until onDestroy.
 */
public class BackgroundGeolocationService extends Service {

    private static final String settingsKeyA = BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""));
    private static final String settingsKeyB = BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""));
    private static final String settingsKeyC = BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""));

    public static final String settingsKeyE = BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""));
    public static final String settingsKeyF = BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""));
    private static final String settingsKeyH = BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""));

    private static BackgroundGeolocationService instance = null;

    // Foreground Service notification id.
    public static final int NOTIFICATION_ID = 9942585;

    /**
     * Set by isLicenseValid as soon as the digest algorithm was obtained, before the key is
     * compared, so true here does not mean the key matched.
     */
    private boolean signatureVerified = false;

    private Integer cachedHeartbeatInterval = null;
    /**
     * Only read in onDestroy, where any pending callbacks are removed if a handler was assigned.
     */
    private Handler handler = null;

    // ActivityRecognition EVENT_ACTIVITY_CHANGE
    private ActivityRecognitionResult lastActivityResult;
    // Boolean moving/stationary state.
    private Boolean motionState = null;

    // Flag indicating we're in foreground service-mode.
    private Boolean isForeground = false;
    // When TRUE, initiate a stop once a motionChange: false was obtained.
    private Boolean stopOnStationaryPending = false;

    // Indicates a motion-change request (moving <-> stationary) is in progress.
    private Boolean isChangingPace = false;
    /**
     * Outstanding single-position request of the latest motion change; changeMotionState cancels
     * it before issuing the next one, so a superseded change is cancelled through the location
     * manager.
     */
    private TSMotionChangeRequest motionChangeRequest;

    // Stop timeout
    private PendingIntent stopTimeoutIntent = null;
    /**
     * Wall-clock millis when stop detection began; 0 means no stop timer is running, and
     * onActivityRecognitionResult uses this to choose between starting the timer and measuring
     * elapsed minutes.
     */
    private long stopTimeoutStart = 0;
    // Last good location, used as start location for stop-timeout detection.
    private Location stationaryLocation = null;
    // Location obtained by the last stationary motion-change.
    private Location currentLocation = null;



    // Stop on elapsed minutes expiration date.
    private Date expirationDate;

    /**
     * Both receivers are replaced on every start command, with the previous one unregistered
     * first, and unregistered again in releaseResources.
     */
    private BroadcastReceiver powerSaveReceiver;
    private BroadcastReceiver connectivityReceiver;

    /**
     * Last position request issued after a provider change; cancelled before a newer one is
     * issued.
     */
    private TSProviderChangeRequest providerChangeRequest;

    /**
     * Intent of the latest start command, or the synthesized one after an intent-less restart,
     * passed again by getBackgroundGeolocation.
     */
    private Intent startIntent;

    /**
     * Service lifecycle methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only driven through start commands and EventBus
        // events.
        return null;
    }

    public static boolean isRunning() {
        // Reflects the static instance, so it stays true even for a start that failed the license
        // gate until onDestroy clears it.
        return (instance != null);
    }

    @TargetApi(26)
    @Override
    public int onStartCommand(Intent event, int flags, int startId) {
        Context context = getApplicationContext();

        // The BackgroundGeolocation singleton is fetched or created with this start intent before
        // any config is read.
        BackgroundGeolocation.getInstance(context, event);

        TSConfig config = TSConfig.getInstance(context);

        // Assigned before the gate check, so a rejected start is still reported by isRunning until
        // the service is destroyed.
        instance = this;

        // A null intent arrives when the OS restarts a START_STICKY service; a fresh intent with a
        // boolean extra set to true stands in for it, so startIntent is never null afterwards.
        if (event == null) {
            // Service was restarted by the OS without an intent.
            event = new Intent();
            event.putExtra(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")), true);
        }
        startIntent = event;

        // Tracking proceeds only if the application flag is set or the manifest key validates;
        // otherwise logging is silenced, a StartedEvent(false) is posted and START_NOT_STICKY
        // keeps the OS from restarting the stopped service.
        if (!isApplicationFlagSet(context) && !isLicenseValid(context)) {
            TSLog.setLogLevel(0);
            EventBus.getDefault().post(new StartedEvent(false));
            stopSelf();
            return START_NOT_STICKY;
        }

        TSLog.logger.info(TSLog.header(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))));
        EventBus eventBus = EventBus.getDefault();
        // Register events
        synchronized (eventBus) {
            // Repeated start commands reach this with the same instance; the isRegistered check
            // prevents a second register call, which EventBus rejects with an exception.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        }

        // startForegroundMode sets isForeground, which onConfigChange later uses to detect
        // transitions in and out of foreground mode.
        if (config.getForegroundService()) {
            startForegroundMode();
        }

        // Ensure BackgroundGeoloacation is enabled.
        config.setEnabled(true);
        // Reset currentPace
        motionState = null;
        // Re-start geofences
        TSGeofenceManager.getInstance(this).start();

        // Start Google Activity Recognition
        startActivityRecognition();

        // motionState was just reset to null, so this request cannot hit the duplicate-state early
        // return in changeMotionState and always starts from the persisted isMoving flag.
        requestMotionChange(config.getIsMoving());

        int intValue = config.getStopAfterElapsedMinutes();
        // Example: 30 minutes gives now + 30 * 60 * 1000 = 1,800,000 ms; a value of 0 or less
        // leaves expirationDate as it was.
        if(intValue > 0) {
            expirationDate = new Date(System.currentTimeMillis() + (intValue * 60 * 1000));
        }

        EventBus.getDefault().post(new StartedEvent(true));

        // Register listener for power-save changes.
        if (Build.VERSION.SDK_INT >= 21) {
            // The previous receiver from an earlier start command is unregistered first so
            // repeated starts do not stack duplicate power-save listeners.
            if (powerSaveReceiver != null) {
                unregisterReceiver(powerSaveReceiver);
            }
            powerSaveReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onPowerSaveChanged(intent);
                }
            };
            IntentFilter powerSaveIntentFilter = new IntentFilter();
            powerSaveIntentFilter.addAction(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")));
            registerReceiver(powerSaveReceiver, powerSaveIntentFilter);
        }

        // Register connectivity listener.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        connectivityReceiver = new BroadcastReceiver () {
            @Override
            public void onReceive(Context context, Intent intent) {
                onConnectivityChanged(intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")));
        registerReceiver(connectivityReceiver, intentFilter);

        // With START_STICKY the OS may restart the service with a null intent, which the
        // synthesized intent above handles.
        return (config.getStopOnTerminate()) ? START_NOT_STICKY : START_STICKY;
    }

    /**
     * Thin wrappers so the start and release paths both go through ActivityRecognitionService with
     * the application context.
     */
    private void startActivityRecognition() {
        ActivityRecognitionService.startUpdates(getApplicationContext());
    }

    private void stopActivityRecognition() {
        ActivityRecognitionService.stopUpdates(getApplicationContext());
    }
    /**
     * Force startForeground service-mode
     */

    @TargetApi(21)
    private void startForegroundMode() {
        TSLog.logger.info(TSLog.ok(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))));

        // Flag is set before startForeground so onConfigChange sees the new mode even if
        // notification building fails.
        isForeground = true;

        startForeground(NOTIFICATION_ID, buildNotification());
    }
    /**
     * Pull service out of foreground-mode.
     */

    private void stopForegroundMode() {
        TSLog.logger.info(TSLog.off(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))));
        isForeground = false;
        // Passing true also removes the foreground notification, which onConfigChange relies on
        // when leaving foreground mode.
        stopForeground(true);
    }

    /**
     * Build a Notification for display when service is in foreground-mode.
     * @return {Notification}
     */
    @TargetApi(15)
    private Notification buildNotification() {
        Context context = getApplicationContext();

        TSConfig config             = TSConfig.getInstance(context);
        PackageManager pm           = getPackageManager();
        ApplicationInfo appInfo     = context.getApplicationInfo();

        // Build our notification content.
        Intent notificationIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        // Tapping the notification opens the app's launch activity; FLAG_UPDATE_CURRENT reuses any
        // existing PendingIntent and replaces its extras.
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;

        // Android O: builder with a notification channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                builder = new NotificationCompat.Builder(getApplicationContext(), getApplicationContext().getPackageName() + BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")));
            } catch (NoSuchMethodError e) {
                builder = new NotificationCompat.Builder(this);
            }
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        // On pre-O devices this priority controls prominence; from O the channel settings govern
        // it.
        builder.setPriority(config.getNotificationPriority());

        // Disable heads-up.
        builder.setOnlyAlertOnce(true);

        // Disable Notification sound / vibration.
        builder.setSound(null);

        String name = config.getNotificationTitle();
        // Allow user to configure custom notification-title, notification-text and notification-icon.
        if (name.isEmpty()) {
            name = appInfo.loadLabel(pm).toString();
        }
        String color = config.getNotificationColor();

        builder.setContentTitle(name);
        builder.setContentText(config.getNotificationText());
        builder.setSmallIcon(getNotificationSmallIconId());

        // Large-icon
        String largeIcon = config.getNotificationLargeIcon();
        if (!largeIcon.isEmpty()) {
            // The icon name is resolved as a resource identifier in this package; an unknown name
            // yields 0, decoding then returns null and only a warning is logged.
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(largeIcon, null, context.getPackageName()));
            if (bm != null) {
                builder.setLargeIcon(bm);
            } else {
                TSLog.logger.warn(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")) + largeIcon);
            }
        }

        // Color is applied only on Lollipop and newer; Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        if (!color.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(Color.parseColor(color));
        }

        builder.setContentIntent(intent);

        Notification notification;

        // Build different version dependant on Android Jellybean version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        // These flags make the notification ongoing and not removable by the user while the
        // service is in the foreground.
        notification.flags |= notification.FLAG_ONGOING_EVENT | notification.FLAG_NO_CLEAR | notification.FLAG_FOREGROUND_SERVICE;

        return notification;
    }

    /**
     * Resolves the configured small-icon name to a resource id; an empty name or an id of 0 falls
     * back to the application's own icon, so a usable id is returned whenever the app has an icon.
     */
    private int getNotificationSmallIconId() {
        Context context             = getApplicationContext();
        String smallIcon            = TSConfig.getInstance(context).getNotificationSmallIcon();

        int resourceId = 0;
        if (!smallIcon.isEmpty()) {
            resourceId = context.getResources().getIdentifier(smallIcon, null, context.getPackageName());
        }
        if (resourceId <= 0) {
            ApplicationInfo appInfo = context.getApplicationInfo();
            resourceId              = appInfo.icon;
        }

        return resourceId;
    }

    /**
     * Start stop-detection timer.
     * We set an alarm for #stopTimeout minutes.
     */
    private void startStopDetection() {
        // Arms stop detection: any earlier timer is cancelled first, which also clears
        // stationaryLocation, and then the current last good location becomes the anchor for
        // onLocationResult.
        TSLog.logger.info(TSLog.notice(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))));

        cancelStopDetection();

        EventBus.getDefault().post(new StopDetectionEvent());

        Location lastLocation = TSLocationManager.getInstance(this).getLastGoodLocation();
        // When no last good location exists, stationaryLocation stays null and onLocationResult
        // ignores results, so only the alarm or elapsed time can end this stop detection.
        if (lastLocation != null) {
            this.stationaryLocation = lastLocation;
        }

        // Debug sound
        LogHelper.playDebugSound(34, TSConfig.getInstance(this).getDebug());

        // Alarm time: stopTimeout minutes from now.
        stopTimeoutStart = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(stopTimeoutStart);
        // Example: a stopTimeout of 5 sets the alarm at stopTimeoutStart + 300,000 ms.
        calendar.add(Calendar.MINUTE, TSConfig.getInstance(this).getStopTimeout());

        // Start the timer to detect stop-detection once we go stationary.
        Intent intent = new Intent(this, LocationService.class);
        intent.setAction(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")));
        // Request code 3 with FLAG_CANCEL_CURRENT replaces any previous stop-timeout
        // PendingIntent, so only the latest alarm target stays valid.
        stopTimeoutIntent = PendingIntent.getService(this, 3, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")));
        // API 23+ uses setExactAndAllowWhileIdle so the alarm still fires in Doze, 19+ uses
        // setExact because plain set became inexact there, and older releases use set.
        if (Build.VERSION.SDK_INT >= 23) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
        } else if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
        }
    }

    /**
     * Cancel stop-detection timer
     */
    private void cancelStopDetection() {
        // The alarm is cancelled only when a timer was actually armed; the anchor location and
        // start time are reset in every case, so afterwards stopTimeoutStart is 0 and
        // stationaryLocation is null.
        if ((stopTimeoutStart > 0) && (stopTimeoutIntent != null)) {
            // Cancel alarm.
            AlarmManager alarmManager = (AlarmManager) getSystemService(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")));
            alarmManager.cancel(stopTimeoutIntent);
            stopTimeoutIntent = null;

            TSLog.logger.debug("");

            // If currently moving, turn off the sound.
            if (isMoving()) {
                // Debug sound 33 plays only when a running timer is cancelled while still moving.
                LogHelper.playDebugSound(33, TSConfig.getInstance(this).getDebug());
            }
        }
        stationaryLocation = null;
        stopTimeoutStart = 0;
    }

    /**
     * Rebuilding an equal intent with request code 2 matches the scheduled heartbeat
     * PendingIntent, so cancelHeartbeat can cancel it without keeping a reference.
     */
    private PendingIntent createHeartbeatIntent() {
        Context context     = getApplicationContext();
        Intent alarmIntent  = new Intent(context, LocationService.class);
        alarmIntent.setAction(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")));
        PendingIntent pendingIntent = PendingIntent.getService(context, 2, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }
    private void cancelHeartbeat() {
        TSLog.logger.info(TSLog.off(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))));

        // Create service alarmIntent
        PendingIntent pending = createHeartbeatIntent();
        AlarmManager alarmManager = (AlarmManager) getSystemService(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")));
        alarmManager.cancel(pending);
    }

    // Heartbeat stuff
    private void startHeartbeat(Integer seconds) {
        // The configured interval gates scheduling, regardless of the seconds argument, so a
        // heartbeat is never armed when the setting is 0 or less.
        if (TSConfig.getInstance(this).getHeartbeatInterval() <= 0) return;

        // Cancelling first means a changed interval replaces the old repeating alarm instead of
        // adding a second one.
        cancelHeartbeat();

        TSLog.logger.info(TSLog.on(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")) + seconds + BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Example: 60 seconds puts the first heartbeat 60 s from now and repeats it every 60,000
        // ms.
        calendar.add(Calendar.SECOND, seconds);

        AlarmManager alarmManager = (AlarmManager) getSystemService(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")));
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), (seconds * 1000), createHeartbeatIntent());
    }

    /**
     * Handle configuration changes
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Runs on a background EventBus thread and reacts only to keys the config marks dirty, so
        // unrelated changes leave notification, heartbeat and expiration alone.
        TSConfig config = TSConfig.getInstance(this);

        // Foreground mode is toggled live only below API 26.
        if (config.isDirty(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))) && (Build.VERSION.SDK_INT < 26)) {
            boolean foreground = config.getForegroundService();
            if (foreground && !isForeground) {              // <-- Transitioning into foreground service.
                startForegroundMode();
            } else if (!foreground && isForeground) {       // <-- Transitioning out of foreground service.
                stopForegroundMode();
            }
        }

        // Certain Notification config options will only visually take effect if we update the notification.
        if (config.getForegroundService() && (
            config.isDirty(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))) ||
            config.isDirty(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))) ||
            config.isDirty(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))) ||
            config.isDirty(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))) ||
            config.isDirty(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))) ||
            config.isDirty(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))))) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")));
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }

        // Changing heartbeat interval?
        if (config.isDirty(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))) && !config.getIsMoving()) {
            int heartbeatInterval = config.getHeartbeatInterval();
            if (heartbeatInterval > 0) {
                startHeartbeat(heartbeatInterval);
            } else {
                cancelHeartbeat();
            }
        }

        // Unlike onStartCommand, a value of 0 or less here clears expirationDate, disabling the
        // elapsed-time stop.
        if(config.isDirty(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")))) {
            int intValue = config.getStopAfterElapsedMinutes();
            if(intValue > 0) {
                expirationDate = new Date(System.currentTimeMillis() + (intValue * 60 * 1000));
            } else {
                expirationDate = null;
            }
        }
    }

    //
    // Event-listener for stop-timeout, fired by the stop-detection alarm.
    // Cancels the alarm and changes motion-state to stationary.
    //
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onStopTimeout(StopTimeoutEvent event) {
        // Runs on the posting thread when the stop-detection alarm fires; it clears the timer
        // fields like cancelStopDetection but plays no debug sound.
        TSLog.logger.debug(TSLog.notice(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))));

        AlarmManager alarmManager = (AlarmManager) getSystemService(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")));
        if (stopTimeoutIntent != null) {
            alarmManager.cancel(stopTimeoutIntent);
        }
        stopTimeoutIntent = null;
        stopTimeoutStart = 0;
        stationaryLocation = null;


        // The pending flag is read by MotionChangeCallback once the stationary position arrives,
        // which then disables tracking and stops the service.
        if (TSConfig.getInstance(this).getStopOnStationary()) {
            this.stopOnStationaryPending = true;
        }
        requestMotionChange(false);
    }

    /**
     * Heartbeat event.  Stops tracking once the stopAfterElapsedMinutes expiration has passed.
     * @param event
     */
    @Subscribe
    public void onHeartbeat(HeartbeatEvent event) {
        // Heartbeats arrive only while stationary, so this expiration check covers periods when no
        // location or activity results are flowing.
        if (isStopTimeoutExpired()) {
            stopTracking();
        }
    }

    private void stopService() {
        stopSelf();
    }

    private void onServiceStart() {

    }

    private boolean isMoving() {
        // An unknown state (null) is treated as stationary.
        return (motionState != null) ? motionState.booleanValue() : false;
    }

    private void handleStart(Bundle event) {
        // Logs, runs the onServiceStart hook and starts activity-recognition updates; the event
        // Bundle is not read.
        TSLog.logger.info(TSLog.header(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))));

        onServiceStart();

        // Start activity recognition.
        startActivityRecognition();

        TSConfig config = TSConfig.getInstance(this);
        if (config.getIsMoving()) {
        }
    }
    /**
     * Handler method for stopping the service.
     */
    private void handleStop(Bundle event) {
        // The persisted isMoving flag is cleared before stopping so the next onStartCommand
        // requests a stationary motion change.
        TSLog.logger.info(TSLog.off(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))));

        // Ensure isMoving is OFF.
        TSConfig.getInstance(this).setIsMoving(false);
        stopSelf();
    }

    /**
     * Event handler for service-enabled.  Posts a response Bundle and stops the service when disabled.
     */
    private void handleEnabledChange(Bundle event) {
        // Bundle.getBoolean returns false for an absent key, so a Bundle without the flag is
        // handled as a disable and stops the service.
        Boolean enabled = event.getBoolean(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")));

        // A response Bundle carrying the requested state and a true flag is posted before any
        // stop, so listeners receive it even when the service goes down.
        Bundle responseEvent = new Bundle();
        responseEvent.putString(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")), BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")));
        responseEvent.putBoolean(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")), enabled);
        responseEvent.putBoolean(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")), true);

        EventBus.getDefault().post(responseEvent);

        if (!enabled) {
            TSLog.logger.info(TSLog.off(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")) + event));
            handleStop(event);
        } else {
            TSLog.logger.info(TSLog.on(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")) + event));
        }
    }

    @Subscribe
    public void onLocationProviderChange(LocationProviderChangeEvent event) {
        // Acts only when the provider is enabled and permission is granted; any previous
        // provider-change request is cancelled so one fresh position is fetched.
        if (event.isEnabled() && event.isPermissionGranted()) {
            TSLocationManager locationManager = TSLocationManager.getInstance(this);

            if (providerChangeRequest != null) {
                locationManager.cancelRequest(providerChangeRequest);
            }

            providerChangeRequest = new TSProviderChangeRequest.Builder(getApplicationContext()).build();
            locationManager.getCurrentPosition(providerChangeRequest);

            // Determine if we're moving or stationary if we don't know yet.
            if (motionState == null || (currentLocation == null) || isChangingPace) {
                TSConfig config = TSConfig.getInstance(this);
                requestMotionChange(config.getIsMoving());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLocationResult(LocationResult result) {
        // Every location result first checks the elapsed-time expiration, so tracking can stop
        // here even outside stop detection.
        if (isStopTimeoutExpired()) {
            stopTracking();
            return;
        }

        // Only relevant while stop-detection is running.
        if (this.stationaryLocation == null) {
            return;
        }
        Location location = result.getLastLocation();

        // Both accuracy radii are subtracted so GPS error alone cannot cancel stop detection.
        // Example: 120 m apart with accuracies 20 m and 15 m gives 85 m, which cancels detection
        // when the stationary radius is 50 m.
        float distance = location.distanceTo(this.stationaryLocation) - this.stationaryLocation.getAccuracy() - location.getAccuracy();

        TSLog.logger.info(TSLog.info(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")) + distance));

        // Moved beyond the stationary radius: cancel stop-detection.
        if (distance > TSConfig.getInstance(this).getStationaryRadius()) {
            cancelStopDetection();
        }
    }

    /**
     * ActivityRecognition event handler.
     * @param result
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityRecognitionResult(ActivityRecognitionResult result) {
        // Drives motion changes from activity recognition, with moving meaning the activity type
        // is accepted by hasTriggerActivity.
        TSConfig config = TSConfig.getInstance(this);
        // Ignore ActivityRecognition events while settings are invalid.
        if (!Settings.isValid(getApplicationContext())) {
            return;
        }

        DetectedActivity activity   = result.getMostProbableActivity();
        // Stored before any early return so MotionChangeCallback can re-evaluate the latest
        // activity after a change to moving.
        this.lastActivityResult = result;
        // FIRST TIME After #boot, current-pace will be #null.  First ActivityChange event will arrive and establish current-pace.
        if (this.motionState == null) {
            requestMotionChange(config.getIsMoving());
            return;
        }

        String activityName = ActivityTypes.codeToActivityName(activity.getType());
        int confidence      = activity.getConfidence();
        TSLog.logger.debug(activityName + BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")) + confidence + BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")));

        if (isStopTimeoutExpired()) {
            stopTracking();
            return;
        }
        // With stopOnTerminate set and the main activity gone, the service stops instead of
        // tracking.
        if (!getBackgroundGeolocation().isMainActivityActive() && config.getStopOnTerminate()) {
            stopService();
            return;
        }

        boolean isMoving            = isMoving();
        boolean isActivityMoving    = config.hasTriggerActivity(activity.getType());
        // willStopDetect is a stationary device seeing a trigger activity; onStopTimeout is a
        // moving device seeing a non-trigger activity.
        boolean willStopDetect      = (!isMoving && isActivityMoving);
        boolean onStopTimeout       = (isMoving && !isActivityMoving);
        boolean motionChanged       = false;

        // With stop detection disabled, a moving device ignores non-trigger activities, so it
        // stays moving until another path changes the state.
        if (config.getDisableStopDetection() && isMoving && !isActivityMoving) {
            return;
        }

        long stopTimeout = config.getStopTimeout();

        // First non-trigger activity while moving with a positive stopTimeout arms the
        // stop-detection alarm.
        if (onStopTimeout && (stopTimeout > 0) && (stopTimeoutStart == 0)) {
            TSLog.logger.info(TSLog.notice(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")) + stopTimeout + BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))));
            startStopDetection();
        } else if (!isActivityMoving && (stopTimeoutStart > 0)) {
            long elapsedMs          = System.currentTimeMillis() - stopTimeoutStart;
            long elapsedMins        = TimeUnit.MILLISECONDS.toMinutes(elapsedMs);
            TSLog.logger.debug(TSLog.info(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")) + stopTimeout + BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")) + elapsedMins));

            if (elapsedMins >= stopTimeout) {
                cancelStopDetection();
                requestMotionChange(false);
            }
        } else {
            // Reached when a trigger activity arrives (clearing any timer), or for a non-trigger
            // activity with stopTimeout 0 while moving, which then requests stationary directly.
            cancelStopDetection();
            if (willStopDetect || onStopTimeout || motionChanged) {
                // Without all activity-recognition sensors, trust a moving trigger activity fully.
                boolean hasSensors = Sensors.getInstance(this).hasAllActivityRecognitionSensors();
                // Without the full sensor set, any trigger activity other than ON_FOOT is given
                // confidence 100. Example: IN_VEHICLE at 40 with a minimum of 75 becomes 100 and
                // passes.
                if (!hasSensors && isActivityMoving && (activity.getType() != DetectedActivity.ON_FOOT)) {
                    TSLog.logger.info(TSLog.warn(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))));
                    if (config.getDebug()) {
                        LogHelper.playDebugSound(25, config.getDebug());
                    }
                    confidence = 100;
                }
                // Require a certain confidence before triggering one of these events.
                if (confidence >= config.getMinimumActivityRecognitionConfidence()) {
                    requestMotionChange(isActivityMoving);
                }
            }
        }
    }

    /**
     * Internal motion requests carry no ChangePaceTask, so no callback is notified.
     */
    private void requestMotionChange(Boolean isMoving) {
        changeMotionState(isMoving, null);
    }

    private void changeMotionState(Boolean isMoving, @Nullable BackgroundGeolocation.ChangePaceTask task) {
        TSConfig config = TSConfig.getInstance(this);
        // Returns silently, without failing a supplied task, when tracking is disabled or settings
        // are invalid.
        if (!config.getEnabled() || !Settings.isValid(getApplicationContext())) return;

        // A request for the state already being fetched fails the task instead of issuing a second
        // position request.
        if ((this.motionState == isMoving) && this.isChangingPace) {
            if (task != null) { task.getCallback().onFailure(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))); }
            return;
        }

        TSLocationManager locationManager = TSLocationManager.getInstance(this);
        // Updates are stopped and any stop timer is cleared before switching.
        locationManager.stopUpdatingLocation();
        cancelStopDetection();

        // Heartbeat is toggled before the permission check, so it changes even when the position
        // request is refused below.
        if (isMoving) {
            cancelHeartbeat();
        } else {
            startHeartbeat(config.getHeartbeatInterval());
        }

        if (!LocationPermissionHelper.hasLocationPermission(this)) {
            if (task != null) { task.getCallback().onFailure(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))); }
            return;
        }

        // Set before the request is issued; MotionChangeCallback clears it on success or error,
        // and onLocationProviderChange retries while it is still set.
        this.isChangingPace = true;

        TSLog.logger.info(TSLog.notice(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")) + this.motionState + BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")) + isMoving));

        if (motionChangeRequest != null) {
            locationManager.cancelRequest(motionChangeRequest);
        }

        // In-memory and persisted state change before the position arrives, so
        // MotionChangeCallback reads config.getIsMoving as the new state.
        this.motionState = isMoving;
        config.setIsMoving(isMoving);
        motionChangeRequest = new TSMotionChangeRequest.Builder(getApplicationContext()).setCallback(new MotionChangeCallback(task)).build();

        locationManager.getCurrentPosition(motionChangeRequest);
    }

    private boolean isStopTimeoutExpired() {
        // Without an expiration date nothing expires; otherwise it is expired only strictly after
        // the stored time.
        if(expirationDate != null) {
            return (new Date(System.currentTimeMillis())).after(expirationDate);
        } else {
            return false;
        }
    }

    /**
     * Clears the expiration and the persisted enabled and moving flags so a restart does not
     * resume tracking, then stopSelf leads to onDestroy and releaseResources.
     */
    private void stopTracking() {
        TSLog.logger.debug(TSLog.notice(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))));
        TSConfig config = TSConfig.getInstance(this);
        expirationDate = null;
        config.setEnabled(false);
        config.setIsMoving(false);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Completes one motion change and forwards the outcome to the optional ChangePaceTask; it runs
     * on whichever thread TSLocationManager delivers on.
     */
    private class MotionChangeCallback implements TSLocationCallback {
        private BackgroundGeolocation.ChangePaceTask task;

        public MotionChangeCallback(@Nullable BackgroundGeolocation.ChangePaceTask _task) {
            this.task = _task;
        }

        @Override
        public void onLocation(TSLocation tsLocation) {
            TSConfig config = TSConfig.getInstance(getApplicationContext());

            isChangingPace = false;

            if (task != null) {
                task.getCallback().onSuccess();
            }
            if (!config.getIsMoving()) {
                // The stationary fix is kept in currentLocation; onLocationProviderChange treats a
                // missing one as a reason to request motion again.
                currentLocation = tsLocation.getLocation();
            } else {
                currentLocation = null;
                // Moving, but the last detected activity is not a trigger activity:  re-evaluate it.
                if ((lastActivityResult != null) && !config.hasTriggerActivity(lastActivityResult.getMostProbableActivity().getType())) {
                    onActivityRecognitionResult(lastActivityResult);
                }
            }

            // stopOnStationary was triggered and we're now stationary:  stop tracking.
            if (stopOnStationaryPending && !config.getIsMoving()) {
                TSLog.logger.info(TSLog.off(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))));

                config.setEnabled(false);
                config.setIsMoving(false);
                stopSelf();
            }
        }

        @Override
        public void onError(Integer error) {
            // Reset the state so a new request is allowed.
            motionState = null;
            isChangingPace = false;

            if (task != null) {
                task.getCallback().onFailure(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")));
            }
        }
    }

    /**
     * BackgroundGeolocation API event handler for "changePace"
     * @param task
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onChangePaceTask(BackgroundGeolocation.ChangePaceTask task) {
        // changePace from the API shares changeMotionState with internal requests, but carries the
        // task so its callback receives success or failure.
        changeMotionState(task.isMoving(), task);
    }

    /**
     * Fired when user toggles Power-Saving mode.
     * @param intent
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onPowerSaveChanged(Intent intent) {
        PowerManager powerManager = (PowerManager) getSystemService(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")));
        // The current mode is read from PowerManager rather than from the broadcast, and is logged
        // and reposted as an event.
        Boolean isPowerSaveMode = powerManager.isPowerSaveMode();

        String keyword = (isPowerSaveMode) ? TSLog.on(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))) : TSLog.off(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")));
        TSLog.logger.info(keyword);

        EventBus.getDefault().post(new PowerSaveModeChangeEvent(isPowerSaveMode));
    }

    /**
     * Fired when connectivity changes.
     * @param intent
     */
    private void onConnectivityChanged(Intent intent) {
        // Broadcast extras are forwarded unchanged, including a null Bundle when there are none.
        Bundle connectivityChangeEvent = intent.getExtras();
        EventBus.getDefault().post(new ConnectivityChangeEvent(connectivityChangeEvent));
    }

    /**
     * Android Activity being destroyed.
     * @param event
     */
    @Subscribe
    public void onActivityDestroyed(BackgroundGeolocation.ActivityDestroyed event) {
        // Cancels the stop-detection and heartbeat alarms when the activity is destroyed; the
        // service, receivers and EventBus registration stay in place.
        TSLog.logger.debug(TSLog.header(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))));
        cancelStopDetection();
        cancelHeartbeat();
    }

    private BackgroundGeolocation getBackgroundGeolocation() {
        // Passes the stored start intent so the singleton is fetched with the same intent used in
        // onStartCommand.
        return BackgroundGeolocation.getInstance(this, startIntent);
    }

    @Override
    public void onDestroy() {
        // The foreground notification is removed first, then pending handler callbacks, then every
        // registration and manager started in onStartCommand.
        stopForeground(true);

        if (Settings.isValid(getApplicationContext())) TSLog.logger.debug(TSLog.header(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))));

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        releaseResources();
        super.onDestroy();
    }

    private void releaseResources() {
        // Cleared first so isRunning reports false while teardown continues.
        instance = null;

        // Unregister events.
        EventBus eventBus = EventBus.getDefault();
        // Synchronized like the registration in onStartCommand, so the isRegistered check and
        // unregister are not interleaved with a concurrent register.
        synchronized (eventBus) {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        }

        if (powerSaveReceiver != null) {
            TSLog.logger.debug(TSLog.off(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")) + powerSaveReceiver));
            unregisterReceiver(powerSaveReceiver);
        }
        if (connectivityReceiver != null) {
            TSLog.logger.debug(TSLog.off(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")) + connectivityReceiver));
            unregisterReceiver(connectivityReceiver);
        }

        // Activity recognition, location updates and geofences are stopped before the remaining
        // alarms are cancelled.
        stopActivityRecognition();

        TSLocationManager.getInstance(this).stop();
        TSGeofenceManager.getInstance(this).stop();

        cancelStopDetection();
        cancelHeartbeat();
    }

    /**
     * @private
     * Checks the license key from the manifest against a digest of the package name.
     */
    private boolean isLicenseValid(Context context) {
        // Passes only when the manifest key matches, ignoring case, a string formatted from a
        // digest of the package name plus two fixed suffixes; every failure posts a
        // SettingsFailureEvent and returns false.
        String packageName = context.getPackageName();
        // A null key from readLicenseKey makes equalsIgnoreCase return false, so a missing key
        // fails the check.
        String licenseKey = readLicenseKey(context);

        MessageDigest digest;
        try {
            digest          = MessageDigest.getInstance(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")));
        } catch (NoSuchAlgorithmException e) {
            postSettingsFailure(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")), packageName);
            return false;
        }

        markSignatureVerified();

        try {
            // The message is the package name followed by two fixed suffixes, encoded with a named
            // charset; an unsupported charset is logged and treated as a failure.
            byte[] bytes = digest.digest((packageName + BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")) + BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))).getBytes(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))));

            // BigInteger(1, bytes) reads the digest as a positive number; the format pattern is
            // built around bytes.length * 2, so its size scales with the digest length.
            String strLicenseKey = String.format(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")) + bytes.length * 2 + BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")), new BigInteger(1, bytes));

            if (strLicenseKey.equalsIgnoreCase(licenseKey)) {
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            TSLog.logger.error(TSLog.error(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))));
        }
        postSettingsFailure(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")), packageName);
        return false;
    }

    private void markSignatureVerified() {
        this.signatureVerified = true;
    }

    /**
     * Reads the key from the application's manifest meta-data; missing meta-data or key, or an
     * unknown package, posts a SettingsFailureEvent and returns null.
     */
    private String readLicenseKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            String apiKey = (metaData != null) ? metaData.getString(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m(""))) : null;
            if (apiKey == null) {
                postSettingsFailure(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")), BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")));
                return null;
            }
            return apiKey;
        } catch (PackageManager.NameNotFoundException e) {
            postSettingsFailure(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")), BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")) + context.getPackageName());
            return null;
        }
    }

    /**
     * Static so it can report failures from the gate checks without relying on instance state.
     */
    private static void postSettingsFailure(String message, String type) {
        EventBus.getDefault().post(new SettingsFailureEvent(message, type));
    }

    /**
     * Reads a static int flag constant from ApplicationInfo by reflection and tests it against the
     * app's flags with a bitwise AND; an unknown package, missing field or access failure returns
     * false.
     */
    private boolean isApplicationFlagSet(Context ctx){
        String packageName = ctx.getPackageName();
        try {
            ApplicationInfo applicationInfo = ctx.getPackageManager().getApplicationInfo(packageName, 0);
            Field field;
            try {
                // Reads an ApplicationInfo flag constant by reflection and tests it against the app's flags.
                field = ApplicationInfo.class.getDeclaredField(BackgroundGeolocationService$LocationService.m(BackgroundGeolocationService$BootReceiver.m("")));
                // For a static field, Field.getInt ignores its object argument, so passing the
                // Field itself still reads the constant.
                int field_value = field.getInt(field);
                return ((applicationInfo.flags & field.getInt(field)) != 0);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch(PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }
}
