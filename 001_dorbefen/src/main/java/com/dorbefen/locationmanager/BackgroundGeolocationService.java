/*
 * Runs the location-tracking engine as an Android service that moves a device between moving and
 * stationary states. onStartCommand checks a license key from the manifest (skipped for debuggable
 * builds), registers with the EventBus, optionally goes foreground, starts geofencing and activity
 * recognition, and requests an initial motion state. Activity-recognition results drive the state
 * machine: a non-trigger activity while moving starts a stop-timeout alarm, and later samples or
 * that alarm switch to stationary, while a trigger activity switches back to moving. Each motion
 * change fetches one position through TSLocationManager and starts or cancels a heartbeat alarm.
 * Bus handlers on different threads share fields such as isMoving, motionChangePending,
 * stationaryStartTime and stopAfterDate, and onDestroy undoes the setup.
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
import com.dorbefen.locationmanager.logger.ErrorReporter;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.Sensors;
import com.dorbefen.locationmanager.util.PermissionHelper;
import com.dorbefen.locationmanager.util.ActivityUtils;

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
 * Started-only service whose work is driven by EventBus subscriptions and two broadcast receivers
 * rather than by commands in the start Intent.
 */
public class BackgroundGeolocationService extends Service {
    /**
     * Action names are resolved once, at class load, through Constants$Constants.decrypt, like
     * every other string literal in this class.
     */
    private static final String startActionName  = Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""));
    private static final String stopActionName   = Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""));
    private static final String heartbeatActionName = Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""));
    private static final String locationActionName = Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""));

    /**
     * The same id is passed to startForeground and to NotificationManager.notify in
     * onConfigChange, so a config update replaces the visible notification in place instead of
     * adding a second one.
     */
    public static final int notificationId = 9942585;

    public static final String tagPrefix = Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""));
    public static final String logPrefix = Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""));

    /**
     * Set to true by markVerified as soon as verifySignature obtains a MessageDigest, before the
     * computed hash is compared.
     */
    private boolean verified = false;

    private Integer heartbeatIntervalValue = null;

    // Track whether foreground-notification is active or not.
    private Boolean foregroundActive = false;

    /**
     * Static handle assigned in onStartCommand and cleared in releaseResources; isRunning reports
     * only whether it is non-null.
     */
    private static BackgroundGeolocationService instance = null;
    /**
     * @return whether the service is currently running
     */
    public static boolean isRunning() { return instance != null; }

    // Track motion state
    private Boolean isMoving = null;

    // Set while a motion-change location request is in flight.
    private Boolean motionChangePending = false;

    /**
     * Latest activity result, kept so MotionChangeCallback can replay it once a switch to moving
     * has produced a location.
     */
    private ActivityRecognitionResult lastActivityResult;

    // Track when stopAfterElapsedMinutes expires.
    private Date stopAfterDate;

    // Flag set when app heeds "stopOnStationary" feature.
    private Boolean stopOnStationary = false;
    /**
     * Outstanding one-shot position request for a motion change; applyMovingState cancels it
     * before issuing a new one, so only the newest callback updates state.
     */
    private TSMotionChangeRequest motionChangeRequest;

    // Stop-timeout state (stop-detection)
    private PendingIntent stopTimeoutIntent = null;
    /**
     * Zero means no stop-timeout is running; otherwise it holds the start time in milliseconds,
     * which onActivityRecognitionResult uses both as a flag and to measure elapsed minutes.
     */
    private long stationaryStartTime = 0;
    /**
     * Reference point for onLocationResult's radius test; while it is null, incoming locations are
     * not compared at all.
     */
    private Location stationaryLocation = null;

    // Lifecycle state
    private Intent startIntent;
    /**
     * Only read in onDestroy, where its pending callbacks and messages are removed when it is
     * non-null.
     */
    private Handler handler = null;

    // Location recorded when entering the stationary state
    private Location restingLocation = null;

    /**
     * Outstanding position request issued after a provider change; replaced, after cancelling, on
     * each qualifying change.
     */
    private TSProviderChangeRequest providerChangeRequest;

    // Receiver to listen for system Intents regarding POWER SAVE mode.
    private BroadcastReceiver powerSaveReceiver;
    // Receiver to listen for system Intents regarding Network Connectivity state.
    private BroadcastReceiver connectivityReceiver;

    /**
     * Runs on every startService call, so each registration below is guarded or preceded by an
     * unregister to keep repeated starts from stacking listeners.
     */
    @TargetApi(26)
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();
        // The adapter singleton is obtained with the incoming Intent before TSConfig, which reads
        // through the same application context.
        BackgroundGeolocation.getInstance(context, intent);
        TSConfig config = TSConfig.getInstance(context);

        // Assigned before the license check, so isRunning is already true during a start that then
        // fails and stops itself.
        instance = this;

        // A null Intent reaches a sticky service that the system restarts; a fresh Intent with one
        // boolean extra set to true is used instead, so startIntent is never null.
        if (intent == null) {
            intent = new Intent();
            intent.putExtra(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")), true);
        }

        // Kept so getGeolocationAdapter can hand the same Intent to BackgroundGeolocation later.
        startIntent = intent;

        // Debuggable builds bypass the license check. On failure logging is set to level 0,
        // listeners receive StartedEvent(false), and START_NOT_STICKY keeps the system from
        // restarting the service.
        if (!isDebuggable(context) && !verifySignature(context)) {
            TSLog.setLogLevel(0);
            EventBus.getDefault().post(new StartedEvent(false));
            stopSelf();
            return android.app.Service.START_NOT_STICKY;
        }
        TSLog.logger.info(TSLog.header(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))));

        // EventBus throws if the same subscriber is registered twice, and onStartCommand can run
        // again on a live instance, hence the isRegistered check under the bus lock.
        EventBus eventbus = EventBus.getDefault();
        synchronized (eventbus) {
            if (!eventbus.isRegistered(this)) { eventbus.register(this); }
        }

        // Init Foreground Notification if configured.
        if (config.getForegroundService()) {
            startForegroundNotification();
        }

        // The enabled flag must be set before requestMovingState, because applyMovingState returns
        // early while TSConfig reports the service disabled.
        config.setEnabled(true);
        // Resetting to null makes the following request behave as a first motion change rather
        // than a repeat of an earlier state.
        isMoving = null;

        TSGeofenceManager.getInstance(this).start();
        startActivityUpdates();
        // Restores the persisted state, so a restart after handleStop or shutdownService, which
        // both store false, begins stationary.
        requestMovingState(config.getIsMoving());

        int stopAfterMinutes = config.getStopAfterElapsedMinutes();

        // Zero or negative leaves stopAfterDate as it was. For 30 minutes the deadline is now plus
        // 30 * 60 * 1000 = 1,800,000 ms, checked by isStopTimeExpired on heartbeats, locations and
        // activity results.
        if (stopAfterMinutes > 0) {
            this.stopAfterDate = new Date(System.currentTimeMillis() + (stopAfterMinutes * 60 * 1000));
        }
        EventBus.getDefault().post(new StartedEvent(true));

        // PowerManager.isPowerSaveMode, used by handlePowerSaveChange, exists only from API 21, so
        // the receiver is registered only there. An existing receiver is removed first so that a
        // repeated start leaves one listener, not two.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (powerSaveReceiver != null) {
                unregisterReceiver(powerSaveReceiver);
            }
            powerSaveReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    handlePowerSaveChange(intent);
                }
            };
            IntentFilter powerSaveFilter = new IntentFilter();
            powerSaveFilter.addAction(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));
            registerReceiver(powerSaveReceiver, powerSaveFilter);
        }
        // Same replace-then-register pattern as the power-save receiver, without a version gate.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleConnectivityChange(intent);
            }
        };
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));
        registerReceiver(connectivityReceiver, connectivityFilter);
        // With stopOnTerminate the system will not recreate the service after killing it;
        // otherwise START_STICKY brings it back with a null Intent, handled above.
        return (config.getStopOnTerminate()) ? android.app.Service.START_NOT_STICKY : android.app.Service.START_STICKY;
    }

    private void startActivityUpdates() {
        ActivityRecognitionService.startActivityUpdates(getApplicationContext());
    }

    private void stopActivityUpdates() {
        ActivityRecognitionService.stopActivityUpdates(getApplicationContext());
    }

    /**
    * Create a persistent & visible notification and move the service to the foreground.
    */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startForegroundNotification() {
        // foregroundActive lets onConfigChange toggle the foreground state only when it actually
        // differs from the configuration.
        TSLog.logger.info(TSLog.ok(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))));
        foregroundActive = true;
        startForeground(notificationId, buildNotification());
    }

    private void stopForegroundNotification() {
        TSLog.logger.info(TSLog.off(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))));
        foregroundActive = false;
        // Passing true also removes the notification posted by startForeground.
        stopForeground(true);
    }

    @TargetApi(15)
    private Notification buildNotification() {
        Context context = getApplicationContext();
        TSConfig config = TSConfig.getInstance(context);

        PackageManager pm = getPackageManager();
        ApplicationInfo appInfo = context.getApplicationInfo();
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        launchIntent.setAction(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));
        launchIntent.addCategory(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code
        // 0 instead of creating another one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;

        // From Android O a notification needs a channel id, built here from the package name plus
        // a suffix. NoSuchMethodError covers a support library that lacks the two-argument Builder
        // constructor, falling back to the channel-less one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                builder = new NotificationCompat.Builder(getApplicationContext(), getApplicationContext().getPackageName() + Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));
            } catch (NoSuchMethodError e) {
                builder = new NotificationCompat.Builder(this);
            }
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        int priority = config.getNotificationPriority();
        builder.setPriority(priority);

        // Silent, alert-once settings keep the repeated notify calls from onConfigChange from
        // sounding or buzzing on each update.
        builder.setOnlyAlertOnce(true);
        builder.setSound(null);

        String title = config.getNotificationTitle();
        // An empty configured title falls back to the application label from the package manager.
        if (title.isEmpty()) {
            title = appInfo.loadLabel(pm).toString();
        }
        String color = config.getNotificationColor();

        builder.setContentTitle(title);
        builder.setContentText(config.getNotificationText());

        int smallIcon = resolveSmallIcon();
        builder.setSmallIcon(smallIcon);

        String imageName = config.getNotificationLargeIcon();
        if (!imageName.isEmpty()) {
            // getIdentifier is called with a null type, so imageName must carry its own type, for
            // example "drawable/name". An unknown name yields id 0, decoding then gives no bitmap,
            // and the warning branch runs.
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(imageName, null, context.getPackageName()));
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            } else {
                TSLog.logger.warn(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")) + imageName);
            }
        }

        // Color.parseColor throws IllegalArgumentException for strings it cannot parse, so the
        // configured colour must be in a form it accepts, such as "#RRGGBB". Colour is applied
        // only from API 21.
        if (!color.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(Color.parseColor(color));
        }

        builder.setContentIntent(contentIntent);

        // Builder.build exists from API 16; older releases use the deprecated getNotification.
        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? builder.build() : builder.getNotification();

        // These flags keep the notification ongoing and prevent the user from clearing it while
        // the service is in the foreground.
        notification.flags |= (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE);

        return notification;
    }

    /**
     * Returns the resource id for the configured small icon, or the app's own icon when the name
     * is empty or getIdentifier cannot resolve it and returns 0. The name needs its type prefix,
     * since the type argument is null.
     */
    private int resolveSmallIcon() {
        Context context = getApplicationContext();
        TSConfig config = TSConfig.getInstance(context);
        String icon = config.getNotificationSmallIcon();
        int iconId = 0;

        if (!icon.isEmpty()) {
            iconId = context.getResources().getIdentifier(icon, null, context.getPackageName());
        }
        if (iconId <= 0) {
            iconId = context.getApplicationInfo().icon;
        }
        return iconId;
    }

    /**
     * Begins stop detection: cancels any earlier timeout, notifies listeners, records where the
     * device stopped and when, and schedules an alarm for LocationService at start plus
     * stopTimeout minutes; for example, stopTimeout 5 makes it fire five minutes after
     * stationaryStartTime.
     */
    private void startStopTimeout() {
        TSLog.logger.info(TSLog.notice(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))));
        cancelStopTimeout();

        EventBus.getDefault().post(new StopDetectionEvent());

        // Remember where the device came to rest, if known
        Location lastLocation = TSLocationManager.getInstance(this).getLastGoodLocation();
        // cancelStopTimeout has just cleared stationaryLocation, so with no last good location it
        // stays null and onLocationResult skips its radius test for this timeout.
        if (lastLocation != null) {
            stationaryLocation = lastLocation;
        }
        ErrorReporter.report(34, TSConfig.getInstance(this).getDebug());
        // From here on a non-zero stationaryStartTime marks the timeout as running, turning later
        // non-trigger activity results into samples.
        stationaryStartTime = System.currentTimeMillis();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(stationaryStartTime);
        calendar.add(Calendar.MINUTE, TSConfig.getInstance(this).getStopTimeout());

        // Create the PendingIntent
        Intent intent = new Intent(this, LocationService.class);
        intent.setAction(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));
        // Request code 3 separates this PendingIntent from the heartbeat's code 2, and
        // FLAG_CANCEL_CURRENT discards any earlier one so only the new alarm target stays valid.
        stopTimeoutIntent = PendingIntent.getService(this, 3, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmMgr = (AlarmManager) this.getSystemService(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));
        // From API 23 the exact alarm is also allowed in Doze; from API 19 plain set became
        // inexact, so setExact is used; older releases are exact with set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
        }
    }

    /**
    * Clears stop-timeout timers and flags.
    */
    private void cancelStopTimeout() {
        // The alarm is cancelled only when a timeout is running and its PendingIntent is held, but
        // the location and start time are cleared on every call, so calling this with no timeout
        // running is harmless.
        if (this.stationaryStartTime > 0 && this.stopTimeoutIntent != null) {
            AlarmManager alarmMgr = (AlarmManager) this.getSystemService(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));
            alarmMgr.cancel(stopTimeoutIntent);
            this.stopTimeoutIntent = null;
            TSLog.logger.debug("");

            if (this.isMoving()) {
                ErrorReporter.report(33, TSConfig.getInstance(this).getDebug());
            }
        }
        stationaryLocation = null;
        stationaryStartTime = 0;
    }

    /**
     * Rebuilds the heartbeat PendingIntent with the same action, target and request code 2, so the
     * instance matches the scheduled alarm and AlarmManager.cancel in cancelHeartbeat finds it.
     */
    private PendingIntent createHeartbeatIntent() {
        // Create the PendingIntent
        Intent intent = new Intent(getApplicationContext(), LocationService.class);
        intent.setAction(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));
        return PendingIntent.getService(getApplicationContext(), 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void cancelHeartbeat() {
        TSLog.logger.info(TSLog.off(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))));
        AlarmManager alarmMgr = (AlarmManager) this.getSystemService(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));
        alarmMgr.cancel(createHeartbeatIntent());
    }

    /**
     * The guard reads the configured interval, not the argument. The alarm is first cancelled so
     * that only one repeating alarm exists; for interval 60 it first fires 60 s from now and then
     * every 60,000 ms, though from API 19 repeating alarms are inexact.
     */
    private void startHeartbeat(Integer interval) {
        TSConfig config = TSConfig.getInstance(this);
        if (config.getHeartbeatInterval() <= 0) { return; }

        cancelHeartbeat();
        TSLog.logger.info(TSLog.on(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")) + interval + Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))));

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, interval);

        AlarmManager alarmMgr = (AlarmManager) this.getSystemService(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval * 1000, createHeartbeatIntent() );
    }

    /**
    * Bus event listener for #ConfigChangeEvent.
    * This is mainly for updating notification when a config change occurs
    */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    @SuppressWarnings("unused")
    public void onConfigChange(ConfigChangeEvent event) {
        TSConfig config = TSConfig.getInstance(this);

        // Below API 26, start/stop the foreground-notification according to the foregroundService setting.
        if (config.isDirty(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")))) {
            // From Android O the foreground state is left alone here and follows only what
            // onStartCommand set.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                boolean foreground = config.getForegroundService();
                if (foreground && !foregroundActive) {
                    startForegroundNotification();
                } else if (!foreground && foregroundActive) {
                    stopForegroundNotification();
                }
            }
        }

        // Only bother updating notification if is in foreground, otherwise ignore.
        if (config.getForegroundService()) {
            // Rebuilding under notificationId swaps the content of the visible notification; this
            // is skipped when the service is configured as not foreground.
            if (
                config.isDirty(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))) ||
                config.isDirty(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))) ||
                config.isDirty(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))) ||
                config.isDirty(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))) ||
                config.isDirty(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))) ||
                config.isDirty(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")))
            ) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));
                notificationManager.notify(notificationId, buildNotification());
            }
        }

        // If heartbeatInterval has changed, and we're in stationary mode, re-start heartbeat with new config.
        if (config.isDirty(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")))) {
            // While moving, applyMovingState keeps the heartbeat cancelled, so a changed interval
            // is applied only to a stationary service; a non-positive interval cancels it.
            if (!config.getIsMoving()) {
                int heartbeatInterval = config.getHeartbeatInterval();
                if (heartbeatInterval > 0) {
                    startHeartbeat(heartbeatInterval);
                } else {
                    cancelHeartbeat();
                }
            }
        }
        if (config.isDirty(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")))) {
            // A new value sets a new stopAfterDate; zero clears the one that stands.
            int stopAfterElapsedMinutes = config.getStopAfterElapsedMinutes();
            // The deadline is measured from the time of the change, not from the original start:
            // 60 minutes gives now plus 3,600,000 ms.
            if (stopAfterElapsedMinutes > 0) {
                this.stopAfterDate = new Date(System.currentTimeMillis() + (stopAfterElapsedMinutes * 60 * 1000));
            } else {
                this.stopAfterDate = null;
            }
        }
    }
    /**
    * Fired when the stop-timeout has expired.
    */
    @Subscribe(threadMode = ThreadMode.POSTING)
    @SuppressWarnings("unused")
    public void onStopTimeout(StopTimeoutEvent event) {
        TSLog.logger.debug(TSLog.notice(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))));

        AlarmManager alarmMgr = (AlarmManager) this.getSystemService(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));
        if (stopTimeoutIntent != null) {
            alarmMgr.cancel(stopTimeoutIntent);
        }
        stopTimeoutIntent = null;
        stationaryStartTime = 0;
        stationaryLocation = null;

        if (TSConfig.getInstance(this).getStopOnStationary()) {
            stopOnStationary = true;
        }
        requestMovingState(false);
    }

    /**
    * Bus event listener for #HeartbeatEvent
    */
    @Subscribe
    public void onHeartbeat(HeartbeatEvent event) {
        if (isStopTimeExpired()) {
            shutdownService();
        }
    }

    private void finishService() {
        stopSelf();
    }

    /**
    * Intentionally empty.
    */
    private void doNothing() {}

    /**
    * @return whether the service believes the device is in motion.
    */
    private boolean isMoving() {
        // Treats the unknown (null) state as stationary for callers that need a plain boolean.
        return (isMoving != null) ? isMoving : false;
    }

    private void handleStart(Bundle event) {
        TSLog.logger.info(TSLog.header(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))));
        doNothing();
        startActivityUpdates();
        if (TSConfig.getInstance(this).getIsMoving()) {
        }
    }

    /**
     * Storing isMoving false before stopping makes the next onStartCommand request the stationary
     * state first.
     */
    private void handleStop(Bundle event) {
        TSLog.logger.info(TSLog.off(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))));
        TSConfig.getInstance(this).setIsMoving(false);
        this.stopSelf();
    }

    /**
     * A missing enabled key reads as false from Bundle.getBoolean and therefore stops the service.
     * The Bundle posted to the bus reaches every subscriber registered for Bundle events.
     */
    private void handleEnabledState(Bundle event) {
        Boolean enabled = event.getBoolean(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));

        Bundle eventData = new Bundle();
        eventData.putString(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")), Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));
        eventData.putBoolean(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")), enabled);
        eventData.putBoolean(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")), true);
        EventBus.getDefault().post(eventData);

        if (!enabled) {
            TSLog.logger.info(TSLog.off(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")) + event));
            handleStop(event);
        } else {
            TSLog.logger.info(TSLog.on(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")) + event));
        }
    }

    @Subscribe
    public void onLocationProviderChange(LocationProviderChangeEvent event) {
        if (event.isEnabled() && event.isPermissionGranted()) {
            TSLocationManager locationManager = TSLocationManager.getInstance(this);
            if (providerChangeRequest != null) {
                locationManager.cancelRequest(providerChangeRequest);
            }
            TSConfig.getInstance(getApplicationContext());
            this.providerChangeRequest = new TSProviderChangeRequest.Builder(getApplicationContext()).build();
            locationManager.getCurrentPosition(providerChangeRequest);

            if ((isMoving == null) || (restingLocation == null) || motionChangePending) {
                requestMovingState(TSConfig.getInstance(this).getIsMoving());
            }
        }
    }

    /**
    * While a stop-timeout is running, incoming locations are tested against the stationaryLocation.
    * If the device has moved beyond the stationary radius, the stop-timeout is cancelled.
    * @param {LocationResult} event containing locations
    */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLocationResult(LocationResult event) {
        if (isStopTimeExpired()) {
            shutdownService();
            return;
        }

        // Only relevant while a stop-timeout is running.
        if (stationaryLocation == null) { return; }

        Location location = event.getLastLocation();
        // Both accuracies are subtracted to ignore movement within the combined uncertainty:
        // points 120 m apart with accuracies 20 and 15 give 85, which exceeds a stationaryRadius
        // of 25 and cancels the timeout.
        float distance = (location.distanceTo(this.stationaryLocation) - this.stationaryLocation.getAccuracy() - location.getAccuracy());
        TSLog.logger.info(TSLog.info(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")) + distance));

        // Moved beyond the stationary radius: cancel the stop-timeout.
        if (distance > TSConfig.getInstance(this).getStationaryRadius()) {
            cancelStopTimeout();
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityRecognitionResult(ActivityRecognitionResult result) {
        TSConfig config = TSConfig.getInstance(this);

        if (!Settings.isValid(getApplicationContext())) { return; }

        DetectedActivity activity = result.getMostProbableActivity();
        // Saved before the null-state check, so MotionChangeCallback can replay this result after
        // the state has been established.
        lastActivityResult = result;

        // Until a first motion change has completed, results only trigger a request for the stored
        // state and are otherwise dropped.
        if (isMoving == null) {
            requestMovingState(config.getIsMoving());
            return;
        }

        String activityName = ActivityUtils.activityName(activity.getType());
        int confidence = activity.getConfidence();

        TSLog.logger.debug(activityName + Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")) + confidence + Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));

        if (isStopTimeExpired()) {
            shutdownService();
            return;
        }

        // With stopOnTerminate configured, the service stops on the first result received after
        // the adapter reports its main activity gone.
        if (!getGeolocationAdapter().isMainActivityActive() && config.getStopOnTerminate()) {
            stopSelf();
            return;
        }


        // This local shadows the field and maps its unknown state to false.
        boolean isMoving = isMoving();
        boolean validMotionActivity = config.hasTriggerActivity(activity.getType());
        boolean triggerStart  =  (!isMoving &&  validMotionActivity);
        boolean triggerStop   =   (isMoving && !validMotionActivity);
        // A sample is a non-trigger result while a stop-timeout is running.
        boolean triggerSample = ((stationaryStartTime > 0) && !validMotionActivity);

        // With stop detection disabled, non-trigger results while moving are dropped, so only an
        // explicit pace change or another path can make the service stationary.
        if (config.getDisableStopDetection()) {
            if (isMoving && !validMotionActivity) {
                return;
            }
        }

        long stopTimeout = config.getStopTimeout();

        // The timeout is started only once, since stationaryStartTime must be zero. With
        // stopTimeout 0 no timeout starts: a moving device seeing a non-trigger activity falls
        // through to the confidence check and may go stationary at once.
        if (triggerStop && (stopTimeout > 0) && (stationaryStartTime == 0)) {
            TSLog.logger.info(TSLog.notice(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")) + stopTimeout + Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))));
            startStopTimeout();
            return;
        }

        // For a timeout started 10 minutes ago with stopTimeout 5, 10 >= 5 switches to stationary;
        // otherwise the sample returns without action and the alarm from startStopTimeout remains
        // the other way out.
        if (triggerSample) {
            long elapsedMillis = System.currentTimeMillis() - stationaryStartTime;
            long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);

            TSLog.logger.debug(TSLog.info(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")) + stopTimeout + Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")) + elapsedMinutes));

            if (elapsedMinutes >= stopTimeout) {
                // We've reached our stop-timeout
                cancelStopTimeout();
                // Go stationary!
                requestMovingState(false);
            }
            return;
        } else {
            // Cancel everything, they've started moving
            cancelStopTimeout();
        }

        // For a trigger activity other than ON_FOOT on a device without the full sensor set,
        // confidence is raised to 100 so the threshold below cannot block the change.
        if (triggerStart || triggerStop || triggerSample) {
            Sensors sensors = Sensors.getInstance(this);
            // Check available sensors against ActivityRecognition.
            if (!sensors.hasAllActivityRecognitionSensors() && validMotionActivity) {
                if (activity.getType() != DetectedActivity.ON_FOOT) {
                    TSLog.logger.info(TSLog.warn(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))));
                    if (config.getDebug()) {
                        ErrorReporter.report(25, config.getDebug());
                    }
                    confidence = 100;
                }
            }
            // Confidence must reach the configured minimum before changing motion-state.
            if (confidence >= config.getMinimumActivityRecognitionConfidence()) {
                // Passes the new state as a Boolean; a start becomes moving and a stop without a
                // timeout becomes stationary.
                requestMovingState(validMotionActivity);
            }
        }
    }

    /**
    * Requests a change of motion-state.
    */
    private void requestMovingState(Boolean moving) {
        applyMovingState(moving, null);
    }

    /**
    * Changes motion-state and fetches a location for it, reporting to the optional ChangePaceTask.
    */
    private void applyMovingState(Boolean moving, @Nullable  BackgroundGeolocation.ChangePaceTask onChangePaceTask) {
        TSConfig config              = TSConfig.getInstance(this);

        if (!config.getEnabled() || !Settings.isValid(getApplicationContext())) {
            return;
        }

        // A request for the state already being fetched is rejected, so repeated results cannot
        // stack requests while one is in flight.
        if ((this.isMoving == moving) && this.motionChangePending) {
            if (onChangePaceTask != null) { onChangePaceTask.getCallback().onFailure(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))); }
            return;
        }

        TSLocationManager locationManager = TSLocationManager.getInstance(this);
        // Continuous updates stop before the one-shot position request for the new state.
        locationManager.stopUpdatingLocation();

        // Any running stop-timeout ends with every motion change. Moving cancels the heartbeat;
        // stationary starts it, which does nothing when the configured interval is not positive.
        cancelStopTimeout();
        if (moving) {
            cancelHeartbeat();
        } else {
            startHeartbeat(config.getHeartbeatInterval());
        }

        // Without permission the timers have already been changed, but isMoving and the stored
        // state keep their old values.
        if (!PermissionHelper.hasLocationPermission(this)) {
            if (onChangePaceTask != null) { onChangePaceTask.getCallback().onFailure(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))); }
            return;
        }

        // Stays true until MotionChangeCallback receives a location or an error.
        motionChangePending = true;

        TSLog.logger.info(TSLog.notice(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")) + this.isMoving + Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")) + moving ));

        if (motionChangeRequest != null) {
            locationManager.cancelRequest(motionChangeRequest);
        }

        // The new state is set in memory and in TSConfig before the fix arrives, so other handlers
        // already see it while motionChangePending is true.
        this.isMoving = moving;
        config.setIsMoving(moving);

        motionChangeRequest = new TSMotionChangeRequest.Builder(getApplicationContext())
                .setCallback(new MotionChangeCallback(onChangePaceTask))
                .build();
        locationManager.getCurrentPosition(motionChangeRequest);
    }
    /**
     * Completes a motion change: clears the pending flag, reports to the optional task, and
     * updates the resting location from the fix; it runs against the enclosing service's fields.
     */
    private class MotionChangeCallback implements TSLocationCallback {
        private BackgroundGeolocation.ChangePaceTask changePaceTask;

        public MotionChangeCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            changePaceTask = task;
        }

        @Override
        public void onLocation(TSLocation tsLocation) {
            TSConfig config = TSConfig.getInstance(getApplicationContext());
            // Cleared first so that a replayed activity result below can request a new motion
            // change.
            motionChangePending = false;

            if (changePaceTask != null) {
                changePaceTask.getCallback().onSuccess();
            }

            // A stationary fix becomes the resting location. After a switch to moving, a stored
            // non-trigger result is evaluated again so a stop seen while the request was pending
            // is acted on.
            if (!config.getIsMoving()) {
                restingLocation = tsLocation.getLocation();
            } else {
                restingLocation = null;
                if (lastActivityResult != null && !config.hasTriggerActivity(lastActivityResult.getMostProbableActivity().getType())) {
                    // The last detected activity is not a trigger activity: re-evaluate it now.
                    onActivityRecognitionResult(lastActivityResult);
                }
            }
            // Set only by onStopTimeout when stopOnStationary is configured; the service disables
            // itself and stops on the first stationary fix after that.
            if (stopOnStationary && !config.getIsMoving()) {
                TSLog.logger.info(TSLog.off(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))));
                config.setEnabled(false);
                config.setIsMoving(false);
                stopSelf();
            }
        }

        @Override
        public void onError(Integer errorCode) {
            // Resetting the state to unknown makes the next activity result or provider change
            // request the stored state again.
            isMoving = null;
            motionChangePending = false;
            if (changePaceTask != null) {
                changePaceTask.getCallback().onFailure(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));
            }
        }
    }

    /**
    * Test whether #stopAfterElapsedMinutes has been exceeded
    * @returns {Boolean} true when current time exceeds #stopAfterDate
    */
    private boolean isStopTimeExpired() {
        if (this.stopAfterDate != null) {
            Date now = new Date(System.currentTimeMillis());
            return now.after(this.stopAfterDate);
        }
        return false;
    }

    /**
     * Clearing the deadline first and disabling TSConfig keeps later handlers from repeating the
     * shutdown and makes applyMovingState return early while stopSelf takes effect.
     */
    private void shutdownService() {

        TSLog.logger.debug(TSLog.notice(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))));

        TSConfig config = TSConfig.getInstance(this);

        this.stopAfterDate = null;
        config.setEnabled(false);
        config.setIsMoving(false);
        stopForeground(true);
        stopSelf();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onChangePaceTask(BackgroundGeolocation.ChangePaceTask task) {
        applyMovingState(task.isMoving(), task);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handlePowerSaveChange(Intent intent) {
        PowerManager powerManager = (PowerManager) this.getSystemService(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));
        Boolean isPowerSave = powerManager.isPowerSaveMode();
        String state = (isPowerSave) ? TSLog.on(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))) : TSLog.off(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))) ;
        TSLog.logger.info(state);

        EventBus.getDefault().post(new PowerSaveModeChangeEvent(isPowerSave));
    }

    /**
     * Forwards the broadcast's extras, which Intent.getExtras returns as null when there are none.
     */
    private void handleConnectivityChange(Intent intent) {
        Bundle extras = intent.getExtras();
        EventBus.getDefault().post(new ConnectivityChangeEvent(extras));
    }

    /**
     * Returning null refuses binding; the service is used only through startService.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onActivityDestroyed(BackgroundGeolocation.ActivityDestroyed event) {
        TSLog.logger.debug(TSLog.header(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))));
        cancelStopTimeout();
        cancelHeartbeat();
    }

    /**
     * Reuses the Intent saved in onStartCommand so the adapter is looked up the same way each
     * time.
     */
    private BackgroundGeolocation getGeolocationAdapter() {
        return BackgroundGeolocation.getInstance(this, startIntent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        if (Settings.isValid(getApplicationContext())) {
            TSLog.logger.debug(TSLog.header(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))));
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        releaseResources();
        super.onDestroy();
    }

    /**
     * Clearing instance first makes isRunning false during teardown. Receivers are nulled after
     * unregistering because a second unregisterReceiver call throws IllegalArgumentException.
     */
    private void releaseResources() {
        instance = null;

        EventBus eventbus = EventBus.getDefault();
        synchronized (eventbus) {
            if (eventbus.isRegistered(this)) {
                eventbus.unregister(this);
            }
        }
        if (powerSaveReceiver != null) {
            TSLog.logger.debug(TSLog.off(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")) + powerSaveReceiver));
            unregisterReceiver(powerSaveReceiver);
            powerSaveReceiver = null;
        }
        if (connectivityReceiver != null) {
            TSLog.logger.debug(TSLog.off(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")) + connectivityReceiver));
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        // Activity updates, location and geofencing stop before the alarms are cancelled, so no
        // new alarm is scheduled by them afterwards.
        stopActivityUpdates();
        TSLocationManager.getInstance(this).stop();
        TSGeofenceManager.getInstance(this).stop();

        this.cancelStopTimeout();
        this.cancelHeartbeat();
    }

    // Signature verification tools
    private boolean verifySignature(Context context) {
        String packageName = context.getPackageName();
        String expectedSignature = readLicenseKey(context);
        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));
        } catch (NoSuchAlgorithmException e) {
            reportSettingsFailure(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")), packageName);
            return false;
        }
        markVerified();

        try {
            // The text is encoded with a named charset; an unsupported one raises
            // UnsupportedEncodingException, which is logged and ends in the failure path.
            String baseData = packageName + Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")) + Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""));
            byte[] digestValue = digest.digest(baseData.getBytes(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))));

            // The format width is digestValue.length * 2, for example 40 for a 20-byte digest, and
            // BigInteger(1, digest) reads the bytes as a non-negative number.
            String result = String.format(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")) + digestValue.length * 2 + Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")), new BigInteger(1, digestValue));
            if (result.equalsIgnoreCase(expectedSignature)) {
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            TSLog.logger.error(TSLog.error(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))));
        }
        // Every path that does not return true posts a SettingsFailureEvent with the package name
        // before returning false.
        reportSettingsFailure(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")), packageName);
        return false;
    }

    private void markVerified() {

        this.verified = true;
    }

    /**
     * Reads one string entry from the application's manifest meta-data; a missing entry or an
     * unknown package posts a SettingsFailureEvent and yields null.
     */
    private String readLicenseKey(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            // metaData is null when the app declares no meta-data at all
            String apiKey = (metaData != null) ? metaData.getString(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))) : null;
            if (apiKey == null) {
                reportSettingsFailure(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")), Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));
                return null;
            }
            return apiKey;
        } catch (PackageManager.NameNotFoundException e) {
            reportSettingsFailure(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")), Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive(""))
                    + context.getPackageName()
            );
        }
        return null;
    }

    /**
     * Failures are delivered only through the bus, to whichever subscribers handle
     * SettingsFailureEvent.
     */
    private static void reportSettingsFailure(String message, String details) {
        EventBus eventBus = EventBus.getDefault();
        SettingsFailureEvent event = new SettingsFailureEvent(message, details);
        eventBus.post(event);
    }

    /**
     * Reads a static int constant of ApplicationInfo by reflection, so the instance passed to
     * getInt is ignored, and tests it against the app's flags. Every failure returns false, which
     * leaves the license check in force.
     */
    private boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo;
        try {
            appInfo = pm.getApplicationInfo(packageName, 0);
            Field f;
            try {
                f = ApplicationInfo.class.getDeclaredField(Constants$Constants.decrypt(ActivityRecognitionService$Constants.onReceive("")));
                f.getInt(f);
                return (appInfo.flags & (f.getInt(f))) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
