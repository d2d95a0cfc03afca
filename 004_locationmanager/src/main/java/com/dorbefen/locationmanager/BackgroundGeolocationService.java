/*
 * Runs as an Android service that decides whether the device is moving or stationary, and drives
 * location requests, geofencing, a heartbeat alarm and a stop timer from that state.
 * onStartCommand registers the instance on the default EventBus and may enter foreground mode. It
 * then starts geofencing and activity-recognition updates and applies the persisted moving flag.
 * Activity results, location results, stop-timeout alarms, config changes and pace-change tasks
 * arrive as EventBus events and share the fields moving, stationarySince, stationaryLocation,
 * stopTimeoutIntent and motionChangePending. Every true or false moving state is assigned in
 * setMovingWithTask, and its PaceChangeCallback finishes the transition once a motion-change
 * location arrives. onDestroy undoes what the start path set up.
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
import android.content.res.Resources;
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
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.PowerSaveModeChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.event.StopDetectionEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.Sensors;
import com.dorbefen.locationmanager.util.Strings;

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

public class BackgroundGeolocationService extends Service {

    /**
     * Resolved once, when the class is initialized, through the two Constants calls, so every use
     * in this class shares the same String.
     */
    public static final String actionKey = Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));
    public static final String extraKey = Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));

    private static final String serviceKey       = Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));
    private static final String prefsKey         = Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));
    private static final String channelKey       = Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));
    private static final String lookupKey        = Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));

    /**
     * The same id is used by startForeground and by the notify call in onConfigChange, so a
     * refreshed notification replaces the foreground one instead of adding a second.
     */
    private static final int NOTIFICATION_ID = 9942585;
    /**
     * Static, so isRunning reports on the live service to any caller. It is set in onStartCommand
     * and cleared in releaseResources.
     */
    private static BackgroundGeolocationService instance      = null;

    private boolean verified;
    /**
     * After onStartCommand this is never null, because a null start intent is replaced.
     * getBackgroundGeolocation hands it to BackgroundGeolocation.getInstance.
     */
    private Intent startIntent;

    /**
     * Heartbeat
     */
    private Integer heartbeatInterval = null;

    /** stuff for ActivityRecognitionService */
    private ActivityRecognitionResult lastActivityResult;
    /**
     * Non-null exactly while activity updates are requested. startActivityUpdates and
     * stopActivityUpdates keep that pairing.
     */
    private PendingIntent activityRecognitionIntent;

    /** current moving state; null until a motion-change has been applied */
    private Boolean moving = null;

    /**
     * Lets onConfigChange tell whether startForegroundMode already ran, so foreground mode is not
     * started or stopped twice.
     */
    private Boolean foreground = false;
    /**
     * Set by onStopTimeout when the setting asks for it. PaceChangeCallback then stops the service
     * once the stationary motion-change location has arrived.
     */
    private Boolean stopOnStationary = false;

    /** true while a motion-change location request is pending */
    private Boolean motionChangePending = false;

    /** stationary/stop timers */
    private PendingIntent stopTimeoutIntent = null;
    /**
     * Wall-clock milliseconds at which the stationary timer started. A value of 0 means no timer
     * is running, and both onActivityRecognitionResult and cancelStationaryTimer branch on it.
     */
    private long stationarySince    = 0;
    /**
     * Centre for the radius check in onLocationResult. While it is null, location results never
     * cancel the stop timer.
     */
    private Location stationaryLocation     = null;

    /**
     * Deadline for tracking. A null value means no deadline, so isExpired stays false.
     */
    private Date stopAt;

    /**
     * Kept so that a newer request can cancel the earlier one before replacing it.
     */
    private SingleLocationRequest currentPositionRequest;
    private SingleLocationRequest motionChangeRequest;

    /** Location recorded by the last motion-change while stationary. */
    private Location lastMotionLocation = null;

    /**
     * True only when a deadline is set and has passed. For example, with 30 minutes set at start
     * time t, this turns true after t plus 1,800,000 ms.
     */
    private boolean isExpired() {
        if (stopAt != null) {
            return (new Date(System.currentTimeMillis())).after(stopAt);
        }
        return false;
    }

    public static boolean isRunning() {
        return (instance != null);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Ensure singleton instance of BackgroundGeolocation API exists
        BackgroundGeolocation.getInstance(getApplicationContext(), intent);
        // Assigned before the signature check below, so isRunning is true from here until
        // releaseResources clears it.
        instance = this;

        // The system passes a null intent when it recreates a START_STICKY service. An empty
        // Intent carrying one boolean extra is used instead, so startIntent is never null.
        if (intent == null) {
            intent = new Intent();
            intent.putExtra(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")), true);
        }
        this.startIntent = intent;

        Context context = getApplicationContext();
        // Debuggable builds skip the check. Otherwise a failed check lowers the log level, posts
        // StartedEvent(false) and stops without a restart, before any EventBus registration or
        // tracking begins.
        if (!isApplicationDebuggable(context) && !verifySignature(context)) {
            // Application has failed signature check.
            TSLog.setLogLevel(0);
            EventBus.getDefault().post(new StartedEvent(false));
            stopSelf();
            return START_NOT_STICKY;
        }

        TSLog.logger.info(TSLog.header(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));

        // Synchronizing on the shared bus makes the check-then-register pair atomic with
        // releaseResources, which takes the same lock. This keeps the service from being
        // registered twice.
        EventBus eventBus = EventBus.getDefault();
        synchronized (eventBus) {
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        }
        if (Settings.getForegroundService()) {
            startForegroundMode();
        }

        // Must come before setMoving, because setMovingWithTask returns early while the enabled
        // setting is false.
        Settings.setEnabled(true);

        // Reset moving state on start.
        this.moving = null;
        // Clearing moving just before this makes the setMoving call below a fresh transition from
        // null, which cancels stale timers, sets the heartbeat and requests a motion-change
        // location.
        GeofenceManager.getInstance(this).start();
        this.startActivityUpdates();
        this.setMoving(Settings.getIsMoving());

        // Stop update after N minutes
        int stopAfterElapsedMinutes = Settings.getStopAfterElapsedMinutes();
        // A value of 0 or less leaves any earlier stopAt untouched. For example, 30 gives a
        // deadline 30 * 60 * 1000 = 1,800,000 ms from now.
        if (stopAfterElapsedMinutes > 0) {
            this.stopAt = new Date(System.currentTimeMillis() + (stopAfterElapsedMinutes * 60 * 1000));
        }
        EventBus.getDefault().post(new StartedEvent(true));

        // A receiver left from an earlier start is unregistered before the new one is created, so
        // repeated start commands keep a single registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (powerSaveReceiver != null) {
                unregisterReceiver(powerSaveReceiver);
            }
            powerSaveReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onPowerSaveModeChanged(intent);
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
            registerReceiver(powerSaveReceiver, intentFilter);
        }
        // Re-start after goes into background on android.
        return (Settings.getStopOnTerminate()) ? START_NOT_STICKY : START_STICKY;
    }

    /**
     * Requests activity-recognition updates delivered to ActivityRecognitionService.
     */
    private void startActivityUpdates() {
        // Removes the earlier subscription first, so a second call does not leave two
        // PendingIntents requesting updates.
        if (this.activityRecognitionIntent != null) {
            this.stopActivityUpdates();
        }
        // FLAG_CANCEL_CURRENT replaces any PendingIntent with request code 0 for this service.
        // FLAG_MUTABLE lets Play services add the recognition result to the intent it delivers.
        activityRecognitionIntent = PendingIntent.getService(this, 0, new Intent(this, ActivityRecognitionService.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        long interval = Settings.getActivityRecognitionInterval();
        TSLog.logger.info(TSLog.on(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")) + interval));
        ActivityRecognition
                .getClient(this)
                .requestActivityUpdates(interval, activityRecognitionIntent);
    }
    /**
     * Does nothing when no updates were requested, so releaseResources can call it whether or not
     * startActivityUpdates ran.
     */
    private void stopActivityUpdates() {
        if (activityRecognitionIntent == null) { return; }
        TSLog.logger.info(TSLog.off(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));
        ActivityRecognition
            .getClient(this)
            .removeActivityUpdates(activityRecognitionIntent);
        activityRecognitionIntent = null;
    }

    @TargetApi(21)
    private void startForegroundMode() {
        TSLog.logger.info(TSLog.ok(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));
        foreground = true;
        // The foreground flag is set first, so onConfigChange sees the new mode even while
        // startForeground is still running.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void stopForegroundMode() {
        TSLog.logger.info(TSLog.off(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));
        foreground = false;
        stopForeground(true);
    }

    @TargetApi(15)
    private Notification buildNotification() {
        Context context           = getApplicationContext();
        PackageManager pm         = getPackageManager();
        ApplicationInfo appInfo   = context.getApplicationInfo();

        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // On Android O and later the builder gets a channel id made from the package name
                // plus a constant suffix. A support library without that constructor throws
                // NoSuchMethodError, which falls back to the constructor without a channel.
                builder = new NotificationCompat.Builder(getApplicationContext(), getApplicationContext().getPackageName() + Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
            } catch (NoSuchMethodError e) {
                builder = new NotificationCompat.Builder(this);
            }
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        builder.setPriority(Settings.getNotificationPriority());
        builder.setOnlyAlertOnce(true);
        builder.setSound(null);

        String title = Settings.getNotificationTitle();
        // An empty configured title falls back to the application label.
        if (title.isEmpty()) {
            title = appInfo.loadLabel(pm).toString();
        }
        String color = Settings.getNotificationColor();

        builder.setContentTitle(title);
        builder.setContentText(Settings.getNotificationText());
        builder.setSmallIcon(getSmallIconId());

        String largeIconName = Settings.getNotificationLargeIcon();
        if (!largeIconName.isEmpty()) {
            Resources res = context.getResources();
            // With a null type argument, the name must carry its resource type, such as
            // drawable/name. If nothing decodes, largeIcon is null and only a warning is logged.
            int largeIconId = res.getIdentifier(largeIconName, null, context.getPackageName());
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId);
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            } else {
                TSLog.logger.warn(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")) + largeIconName);
            }
        }

        // The colour must be a form Color.parseColor accepts, such as #RRGGBB, or parseColor
        // throws IllegalArgumentException. An empty string skips the colour.
        if (!color.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(Color.parseColor(color));
        }
        builder.setContentIntent(contentIntent);

        Notification notification;

        // build() exists from Jelly Bean on. Older versions use the older getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        // Notification must not be cancellable.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    /**
     * Get the smallicon resource id
     * @return int
     */
    private int getSmallIconId() {
        // A notification needs a valid small icon, so a missing name or an unknown resource, both
        // giving id 0, falls back to the application icon.
        Context context = getApplicationContext();
        int smallIconId = 0;
        String smallIconName = Settings.getNotificationSmallIcon();
        if (!smallIconName.isEmpty()) {
            Resources res = context.getResources();
            smallIconId = res.getIdentifier(smallIconName, null, context.getPackageName());
        }
        if (smallIconId <= 0) {
            ApplicationInfo appInfo = context.getApplicationInfo();
            smallIconId = appInfo.icon;
        }
        return smallIconId;
    }

    /**
     * Enters the waiting phase between a first stationary activity and the actual switch to
     * stationary. It schedules an alarm that reaches LocationService after stopTimeout minutes.
     */
    private void startStationaryTimer() {
        TSLog.logger.info(TSLog.notice(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));

        // Clears any earlier alarm and the previous centre first. With no last good location,
        // stationaryLocation therefore stays null and no radius check happens.
        cancelStationaryTimer();
        EventBus.getDefault().post(new StopDetectionEvent());

        Location lastLocation = TSLocationManager.getInstance(this).getLastGoodLocation();
        if (lastLocation != null) {
            // Save current location as the stationary center
            this.stationaryLocation = lastLocation;
        }
        BackgroundGeolocation.debugTone(34);

        // Schedule an alarm to LocationService after stopTimeout minutes.
        stationarySince = System.currentTimeMillis();
        Calendar stopCal = Calendar.getInstance();
        stopCal.setTimeInMillis(stationarySince);
        // For example, a stop timeout of 5 puts the alarm at stationarySince plus 5 minutes.
        stopCal.add(Calendar.MINUTE, (int) Settings.getStopTimeout());

        Intent intent = new Intent(this, LocationService.class);
        intent.setAction(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
        // Request code 3 keeps this PendingIntent apart from the heartbeat's code 2, so the two
        // LocationService alarms do not replace each other.
        stopTimeoutIntent = PendingIntent.getService(this, 3, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
        // setExactAndAllowWhileIdle fires even in Doze on Android M and later. KitKat and later
        // need setExact because plain set may be batched and delayed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, stopCal.getTimeInMillis(), stopTimeoutIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, stopCal.getTimeInMillis(), stopTimeoutIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, stopCal.getTimeInMillis(), stopTimeoutIntent);
        }
    }

    /**
     * Cancel the stationary alarm and clear the stationary location.
     */
    private void cancelStationaryTimer() {
        // The alarm is cancelled only when a timer is actually running. The centre and start time
        // are cleared in every case.
        if ((this.stationarySince > 0) && (this.stopTimeoutIntent != null)) {
            AlarmManager am = (AlarmManager) getSystemService(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
            am.cancel(this.stopTimeoutIntent);
            this.stopTimeoutIntent = null;
            TSLog.logger.debug("");
            // The tone sounds only when a running timer is cancelled while still moving, which is
            // the case when motion resumes.
            if (isMoving()) {
                // Moving again.
                BackgroundGeolocation.debugTone(33);
            }
        }
        this.stationaryLocation = null;
        this.stationarySince = 0;
    }

    /**
     * The same action, request code 2 and FLAG_UPDATE_CURRENT yield a PendingIntent equal to the
     * scheduled one. This is what lets cancelHeartbeat match the alarm set by startHeartbeat.
     */
    private PendingIntent getHeartbeatIntent() {
        Intent intent = new Intent(getApplicationContext(), LocationService.class);
        intent.setAction(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
        return PendingIntent.getService(getApplicationContext(), 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void cancelHeartbeat() {
        TSLog.logger.info(TSLog.off(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));
        AlarmManager am = (AlarmManager) getSystemService(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
        am.cancel(getHeartbeatIntent());
    }

    /**
     * The gate reads the stored interval, but the timing uses the argument. A stored interval of 0
     * or less therefore schedules nothing even if the argument is positive.
     */
    private void startHeartbeat(Integer interval) {
        if (Settings.getHeartbeatInterval() <= 0) { return; }
        // Cancelling first means repeated calls leave one repeating alarm.
        cancelHeartbeat();

        TSLog.logger.info(TSLog.on(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")) + interval + Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));

        Calendar heartbeatCal = Calendar.getInstance();
        heartbeatCal.setTimeInMillis(System.currentTimeMillis());
        // For example, an interval of 60 fires first 60 s from now and then every 60,000 ms.
        heartbeatCal.add(Calendar.SECOND, interval);

        AlarmManager am = (AlarmManager) getSystemService(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
        am.setRepeating(AlarmManager.RTC_WAKEUP, heartbeatCal.getTimeInMillis(), interval * 1000, getHeartbeatIntent());
    }
    /**
     * Handle changes to config.
     * 
     * @event ConfigChangeEvent
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    @TargetApi(26)
    public void onConfigChange(ConfigChangeEvent event) {
        // forceful micro-management of service when user toggles foregroundService
        if (Settings.changed(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Only below Android O does foreground mode follow the setting immediately. The
            // foreground field stops a start or stop from repeating.
            boolean serviceShouldRun = Settings.getForegroundService();
            if (serviceShouldRun && !foreground) {
                startForegroundMode();
            } else if (!serviceShouldRun && foreground) {
                stopForegroundMode();
            }
        }

        // When foreground mode is on and any of the six watched settings changed, a new
        // notification is posted under the same id, replacing the shown one.
        if (Settings.getForegroundService() && (
                Settings.changed(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))) ||
                        Settings.changed(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))) ||
                        Settings.changed(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))) ||
                        Settings.changed(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))) ||
                        Settings.changed(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))) ||
                        Settings.changed(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")))
                )) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
            mNotificationManager.notify(NOTIFICATION_ID, buildNotification());
        }

        // The heartbeat is rescheduled only while stationary, because setMovingWithTask cancels it
        // while moving.
        if (Settings.changed(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))) && !Settings.getIsMoving()) {
            int heartbeatInterval = Settings.getHeartbeatInterval();
            if (heartbeatInterval > 0) {
                startHeartbeat(heartbeatInterval);
            } else {
                cancelHeartbeat();
            }
        }

        // Stop update after N minutes
        if (Settings.changed(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")))) {
            // The deadline is measured from the moment of the change, not from the original start.
            // A value of 0 or less clears it.
            int stopAfterElapsedMinutes = Settings.getStopAfterElapsedMinutes();
            if (stopAfterElapsedMinutes > 0) {
                this.stopAt = new Date(System.currentTimeMillis() + (stopAfterElapsedMinutes * 60 * 1000));
            } else {
                this.stopAt = null;
            }
        }
    }

    private void reset() {
    }

    /**
     * A null state, meaning no motion change applied yet, counts as not moving.
     */
    private boolean isMoving() {
        return (this.moving != null) ? this.moving : false;
    }

    /**
     * Restart activity-recognition updates.
     * @param extras
     */
    private void handleRestart(Bundle extras) {
        TSLog.logger.info(TSLog.header(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));
        this.reset();
        this.startActivityUpdates();

        if (Settings.getIsMoving()) {
        }
    }

    /**
     * Persists not moving before stopping, so the next start begins stationary.
     */
    private void handleStop(Bundle extras) {
        TSLog.logger.info(TSLog.off(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));
        Settings.setIsMoving(false);
        this.stopSelf();
    }

    /**
     * Posts the running-state found in the bundle and stops when not running.
     * @param extras
     */
    private void postBundleStatus(Bundle extras) {
        // Bundle.getBoolean returns false for a missing key, so a bundle without this entry leads
        // to handleStop.
        Boolean isRunning = extras.getBoolean(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
        Bundle event = new Bundle();

        event.putString(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")), Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
        event.putBoolean(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")), isRunning);
        event.putBoolean(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")), true);
        EventBus.getDefault().post(event);

        if (!isRunning) {
            TSLog.logger.info(TSLog.off(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")) + extras));
            this.handleStop(extras);
        } else {
            TSLog.logger.info(TSLog.on(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))+extras));
        }
    }

    /**
     * Location-provider enabled handling.
     * 
     * @event LocationProviderChangeEvent
     */
    @Subscribe
    public void onLocationProviderChange(LocationProviderChangeEvent event) {
        // Only the provider being switched on matters. Disabling it is ignored.
        if (!event.isEnabled()) {
            return;
        }
        TSLocationManager locationManager = TSLocationManager.getInstance(this);

        // Guard against spamming location-providers.
        if (currentPositionRequest != null) {
            locationManager.cancelRequest(this.currentPositionRequest);
        }
        currentPositionRequest = locationManager.getCurrentPosition(3);

        // Retries the motion change when no state was applied, no motion-change location was
        // recorded, or the last motion-change request never finished.
        if ((this.moving == null) || (this.lastMotionLocation == null) || this.motionChangePending) {
            this.setMoving(Settings.getIsMoving());
        }
    }

    /**
     * Handle GMS Location update
     * @event LocationResult
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLocationResult(LocationResult locationResult) {
        // Each location result also enforces the stop deadline.
        if (isExpired()) {
            this.stopTracking();
            return;
        }
        // A centre exists only while the stop timer runs with a known last good location.
        // Otherwise there is nothing to compare.
        if (this.stationaryLocation == null) { return; }

        Location location        = locationResult.getLastLocation();

        // Both accuracies are subtracted, so only movement certain beyond the error margins
        // counts. For example, 120 m with accuracies of 20 and 15 gives 85, which cancels the
        // timer when the radius is 25.
        float distanceFromStationary = location.distanceTo(this.stationaryLocation) - this.stationaryLocation.getAccuracy() - location.getAccuracy();
        TSLog.logger.info(TSLog.info(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")) + distanceFromStationary));

        if (distanceFromStationary > Settings.getStationaryRadius()) {
            // Moved beyond the stationary radius.
            this.cancelStationaryTimer();
        }
    }

    /**
     * Handle ActivityRecognition event.
     * @onEvent ActivityRecognitionResult activityResult
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityRecognitionResult(ActivityRecognitionResult activityResult) {
        if (!Settings.isValid(getApplicationContext())) { return; }

        DetectedActivity activity   = activityResult.getMostProbableActivity();
        // Stored so that PaceChangeCallback can replay it once a transition to moving completes.
        this.lastActivityResult     = activityResult;

        // The first result after a reset only applies the persisted moving flag. The detected
        // activity is not evaluated.
        if (this.moving == null) {
            this.setMoving(Settings.getIsMoving());
            return;
        }

        String activityName = Strings.codeName(activity.getType());
        int confidence = activity.getConfidence();
        TSLog.logger.debug(activityName + Constants.decryptStringPrimary(Constants.decryptStringSecondary("")) + confidence + Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));

        if (isExpired()) {
            this.stopTracking();
            return;
        }

        // With stop-on-terminate set, activity results arriving after the main activity has gone
        // stop the service.
        if (!getBackgroundGeolocation().isMainActivityActive() && Settings.getStopOnTerminate()) {
            this.stopSelf();
            return;
        }

        // track current moving state
        boolean isCurrentlyMoving = isMoving();
        Integer activityType = activity.getType();
        // A trigger activity means moving. Any other type, such as STILL when it is not listed,
        // counts as stationary.
        boolean isTriggerActivity = Settings.getTriggerActivities().contains(activityType);

        // For example, currently moving with a non-trigger activity sets movingToStationary and
        // leaves stationaryToMoving false.
        boolean stationaryToMoving  = (!isCurrentlyMoving && isTriggerActivity);
        boolean movingToStationary  = (isCurrentlyMoving && !isTriggerActivity);

        boolean forceoff = false;
        // With stop detection disabled, non-trigger results while moving are dropped, so only
        // other paths, such as a pace-change task, can end the moving state.
        if (Settings.getDisableStopDetection() && isCurrentlyMoving && !isTriggerActivity) {
            return;
        }

        // Moving to stationary with a stop-timeout: start the stationary timer instead of stopping now.
        long stopTimeout = Settings.getStopTimeout();
        // The first non-trigger result while moving starts the timer and returns. The check on
        // stationarySince keeps later results from restarting it.
        if (movingToStationary && (stopTimeout > 0) && (this.stationarySince == 0)) {
            TSLog.logger.info(TSLog.notice(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))+stopTimeout+Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));
            this.startStationaryTimer();
            return;
        }

        // Within the stop-timeout: stop moving once it has elapsed.
        if (!isTriggerActivity && this.stationarySince > 0) {
            long now = System.currentTimeMillis();
            long since = now - this.stationarySince;
            long minutes = TimeUnit.MILLISECONDS.toMinutes(since);
            TSLog.logger.debug(TSLog.info(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))+stopTimeout+Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))+minutes));
            if (minutes >= stopTimeout) {
                this.cancelStationaryTimer();
                this.setMoving(false);
            }
            return;
        }
        // Otherwise cancel any stationary timer.
        this.cancelStationaryTimer();

        // If current motion state has changed, then apply the change.
        if (!(movingToStationary || stationaryToMoving || forceoff)) {
            return;
        }

        boolean hasAll = Sensors.getInstance(this).hasAllActivityRecognitionSensors();

        // Without all activity-recognition sensors, trust trigger activities other than ON_FOOT at full confidence.
        if (!hasAll && isTriggerActivity && (activity.getType() != DetectedActivity.ON_FOOT)) {
            TSLog.logger.info(TSLog.warn(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));
            if (Settings.getDebug()) {
                BackgroundGeolocation.debugTone(25);
            }
            confidence = 100;
        }

        // Below the threshold the state is left as it is, and a later result can try again.
        if (confidence >= Settings.getMinimumActivityRecognitionConfidence()) {
            this.setMoving(isTriggerActivity);
        }
    }

    private void setMoving(Boolean value) {
        setMovingWithTask(value, null);
    }

    private void setMovingWithTask(Boolean value, @Nullable BackgroundGeolocation.ChangePaceTask task) {
        // While disabled or invalid, nothing changes and a task's callback is never called.
        if (!Settings.getEnabled() || !Settings.isValid(getApplicationContext())) {
            return;
        }

        // When this event fires, we know that we're in the desired moving-state but still might not have obtained
        // a motion-change location
        this.motionChangePending = true;
        TSLog.logger.info(TSLog.notice(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")) + this.moving + Constants.decryptStringPrimary(Constants.decryptStringSecondary("")) + value));

        TSLocationManager locationManager = TSLocationManager.getInstance(this);

        // Prevent concurrent fetches on single location updates.
        if (this.motionChangeRequest != null) {
            locationManager.cancelRequest(this.motionChangeRequest);
        }

        // Stop location updates before fetching the motion-change location.
        locationManager.stopUpdatingLocation();

        // Cancel any pending stationary alarm.
        this.cancelStationaryTimer();

        // The heartbeat runs only while stationary. startHeartbeat itself returns when the stored
        // interval is 0 or less.
        if (value) {
            cancelHeartbeat();
        } else {
            startHeartbeat(Settings.getHeartbeatInterval());
        }

        // The new state is stored before the location arrives, and the callback reads
        // Settings.getIsMoving to learn which transition it is finishing.
        this.moving = value;
        Settings.setIsMoving(value);

        // Fetch the motion-change location.
        this.motionChangeRequest = locationManager.getMotionChangePosition(new PaceChangeCallback(task));
    }


    /**
     * Stop tracking and stop the service.
     */
    private void stopTracking() {
        TSLog.logger.debug(TSLog.notice(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));
        // Clearing the deadline keeps isExpired from firing again during shutdown.
        this.stopAt = null;

        Settings.setEnabled(false);
        Settings.setIsMoving(false);

        stopForeground(true);
        this.stopSelf();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onChangePaceTask (BackgroundGeolocation.ChangePaceTask task) {
        this.setMovingWithTask(task.isMoving(), task);
    }

    /**
     * Completes one transition started by setMovingWithTask. It reaches the outer fields directly
     * because it is an inner class.
     */
    private class PaceChangeCallback implements TSLocationCallback {
        private BackgroundGeolocation.ChangePaceTask task;

        public PaceChangeCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            this.task = task;
        }

        @Override
        public void onLocation(TSLocation location) {
            motionChangePending = false;
            if (task != null) {
                task.getCallback().onSuccess();
            }
            // Stationary keeps this location as the recorded motion location. Moving clears it and
            // replays a stored non-trigger activity, so a stop reported during the transition
            // starts the stop flow at once.
            if (!Settings.getIsMoving()) {
                lastMotionLocation = location.getLocation();
            } else {
                lastMotionLocation = null;
                if (lastActivityResult != null) {
                    DetectedActivity dA = lastActivityResult.getMostProbableActivity();
                    if (!Settings.getTriggerActivities().contains(dA.getType())) {
                        onActivityRecognitionResult(lastActivityResult);
                    }
                }
            }
            // Set only by onStopTimeout, so the service stops right after a timeout-driven switch
            // to stationary has its location.
            if (stopOnStationary && !Settings.getIsMoving()) {
                TSLog.logger.info(TSLog.off(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));
                Settings.setEnabled(false);
                Settings.setIsMoving(false);
                stopSelf();
            }
        }

        @Override
        public void onError(Integer error) {
            // Resetting moving to null makes the next activity result or provider change reapply
            // the persisted state.
            moving = null;
            motionChangePending = false;
            if (task != null) {
                task.getCallback().onFailure(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
            }
        }
    }

    /**
     * Catches EventBus event when stop-timeout fires.
     *  @event StopTimeoutEvent
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onStopTimeout(StopTimeoutEvent event) {
        // The alarm is cancelled and the timer fields are cleared before setMoving(false), which
        // then finds no timer to cancel.
        TSLog.logger.debug(TSLog.notice(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));

        if (stopTimeoutIntent != null) {
            ((AlarmManager) getSystemService(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")))).cancel(stopTimeoutIntent);
        }
        stopTimeoutIntent = null;
        this.stationarySince = 0;
        this.stationaryLocation = null;

        // A one-way latch for the current service run. It is never set back to false in this
        // class.
        if (Settings.getStopOnStationary() == true) {
            this.stopOnStationary = true;
        }
        this.setMoving(false);
    }

    @Subscribe
    public void onHeartbeat(HeartbeatEvent event) {
        // Each heartbeat also enforces the stop deadline.
        if (isExpired()) {
            this.stopTracking();
        }
    }

    private void stopSelfService() {
        this.stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound. A null binder refuses binding.
        return null;
    }

    @Subscribe
    public void onActivityDestroyed(BackgroundGeolocation.ActivityDestroyed event) {
        TSLog.logger.debug(TSLog.header(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));
        // Only the timers are cleared. The service keeps running and keeps its moving state.
        this.cancelStationaryTimer();
        this.cancelHeartbeat();
    }

    private BackgroundGeolocation getBackgroundGeolocation() {
        return BackgroundGeolocation.getInstance(this, startIntent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);

        if (Settings.isValid(getApplicationContext())) {
            TSLog.logger.debug(TSLog.header(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // The EventBus unregistration inside keeps events from reaching this destroyed instance.
        this.releaseResources();

        super.onDestroy();
    }

    private void releaseResources() {
        // Cleared first, so isRunning turns false before the teardown below finishes.
        instance = null;
        EventBus eventBus = EventBus.getDefault();
        synchronized (eventBus) {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        }

        if (powerSaveReceiver != null) {
            unregisterReceiver(powerSaveReceiver);
        }

        // Location updates and geofencing stop together with activity updates, so nothing keeps
        // delivering events to the destroyed service.
        stopActivityUpdates();

        TSLocationManager.getInstance(this).stop();
        GeofenceManager.getInstance(this).stop();

        cancelStationaryTimer();
        cancelHeartbeat();
    }

    /**
     * Hashes the package name joined with two constant strings and compares the formatted digest
     * with the key in the application's meta-data. Each failure path posts a SettingsFailureEvent.
     */
    private boolean verifySignature(Context context) {
        String packageName      = context.getPackageName();
        String licenseKeyGiv    = readMetaDataKey(context);
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
        } catch (NoSuchAlgorithmException e) {
            postSettingsFailure(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")), packageName);
            return false;
        }
        markVerified();
        byte[] digests = null;

        try {
            digests = md.digest((packageName + Constants.decryptStringPrimary(Constants.decryptStringSecondary("")) + Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))).getBytes(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));
            // The width in the format is two characters per digest byte, for example 64 for a
            // 32-byte digest. BigInteger(1, digests) reads the bytes as a non-negative number.
            String licenseKey = String.format(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")) + digests.length*2 + Constants.decryptStringPrimary(Constants.decryptStringSecondary("")), new BigInteger(1, digests));
            // Case is ignored. A null key from readMetaDataKey never matches, so the check fails.
            if (licenseKey.equalsIgnoreCase(licenseKeyGiv)) {
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            TSLog.logger.error(TSLog.error(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));
        }

        postSettingsFailure(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")), packageName);
        return false;
    }

    private void markVerified() {
        this.verified = true;
    }

    /**
     * Returns the key from the application's meta-data, or null after posting a
     * SettingsFailureEvent when it is absent or the package cannot be found.
     */
    private String readMetaDataKey(Context context) {
        try {
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // An application without any meta-data has no bundle.
            String key = (bundle != null) ? bundle.getString(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))) : null;
            if (key == null) {
                postSettingsFailure(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")), Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
                return null;
            }
            return key;
        } catch (PackageManager.NameNotFoundException e) {
            postSettingsFailure(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")), Constants.decryptStringPrimary(Constants.decryptStringSecondary("")) + context.getPackageName());
            return null;
        }
    }

    private static void postSettingsFailure(String type, String data) {
        EventBus.getDefault().post(new SettingsFailureEvent(type, data));
    }

    /**
     * Reads the flag value from a static ApplicationInfo field by reflection and tests it against
     * the package's flags. Reflection errors are logged and count as not debuggable.
     */
    private boolean isApplicationDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo setMovingAppInfo = pm.getApplicationInfo(packageName, 0);
            Field FLAG_DEBUGGABLE;
            try {
                FLAG_DEBUGGABLE = ApplicationInfo.class.getDeclaredField(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
                // The field is static, so the object argument to getInt is ignored.
                int debuggableFlag = FLAG_DEBUGGABLE.getInt(FLAG_DEBUGGABLE);
                if ((setMovingAppInfo.flags & debuggableFlag) != 0) {
                    return true;
                }
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Unknown package: treated as not debuggable.
        }
        return false;
    }

    /**
     * Created in onStartCommand and unregistered in releaseResources.
     */
    private BroadcastReceiver powerSaveReceiver;
    private Handler handler = null;
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void onPowerSaveModeChanged(Intent intent) {
        // Queries the current mode from PowerManager rather than reading the intent, so the posted
        // event holds the state at delivery time.
        PowerManager pm = (PowerManager) getSystemService(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
        Boolean isPowerSaving = pm.isPowerSaveMode();
        String msg = (isPowerSaving) ? TSLog.on(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))) : TSLog.off(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
        TSLog.logger.info(msg);
        EventBus.getDefault().post(new PowerSaveModeChangeEvent(isPowerSaving));
    }

}
