/*
 * Runs an Android Service that switches a location tracker between moving and stationary states.
 * On start it checks location permission and, on non-debuggable builds, a manifest meta-data key
 * compared against a digest of the package name. If those pass, it registers on the EventBus,
 * starts geofencing and activity recognition, and requests a first motion-change location.
 * Activity results, location results, stop-timeout alarms, heartbeats and pace tasks then arrive
 * as bus posts and funnel into applyMotionChange. The handlers share state such as isMoving,
 * motionChangePending, stopTimeoutStart and stationaryLocation, and teardown in onDestroy releases
 * everything.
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
import com.dorbefen.locationmanager.logger.ErrorReporter;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.Sensors;
import com.dorbefen.locationmanager.util.ActivityUtils;
import com.dorbefen.locationmanager.util.LocationPermissions;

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
 * Only one live service is tracked, through the static instance field. All state below is
 * per-instance and is mutated from ASYNC and POSTING bus threads as well as the main thread.
 */
public class BackgroundGeolocationService extends Service {
    /**
     * buildNotification output is posted under this id by both startForeground and the notify
     * refresh in onConfigChange. Because the id is shared, a refresh replaces the foreground
     * notification in place rather than adding a second one.
     */
    public static final int NOTIFICATION_ID = 9942585;
    /**
     * Public string constants are resolved once, when the class is loaded, through decryptString
     * on a looked-up entry.
     */
    public static final String relayKey = ActivityRecognitionService$Constants.decryptString(
        BootReceiver$BackgroundGeolocationService.lookupString(""));
    public static final String exposedKey = ActivityRecognitionService$Constants.decryptString(
        BootReceiver$BackgroundGeolocationService.lookupString(""));

    private static final String foregroundKey = ActivityRecognitionService$Constants.decryptString(
        BootReceiver$BackgroundGeolocationService.lookupString(""));
    private static final String startupKey = ActivityRecognitionService$Constants.decryptString(
        BootReceiver$BackgroundGeolocationService.lookupString(""));
    private static final String stopKey = ActivityRecognitionService$Constants.decryptString(
        BootReceiver$BackgroundGeolocationService.lookupString(""));
    private static final String receiverKey = ActivityRecognitionService$Constants.decryptString(
        BootReceiver$BackgroundGeolocationService.lookupString(""));

    /**
     * Set by settingsValidated as soon as verifyPackageSignature obtains a MessageDigest. That
     * happens before the digest is compared, so true does not mean the key matched.
     */
    private boolean settingsValidated = false;

    // Heartbeat.
    private Integer heartbeatInterval = null;

    /**
     * Set in onStartCommand after the permission check. It is cleared on the permission failure
     * path and in teardown, so isRunning reports true only between those points.
     */
    private static BackgroundGeolocationService instance = null;

    // Activity Recognition
    private ActivityRecognitionResult lastActivityResult;

    /**
     * Three states: null means undecided, which is the case after each onStartCommand and after a
     * motion-change error. onActivityRecognitionResult and onLocationProviderChange treat null as
     * a cue to re-run changeMotionState from the persisted config value.
     */
    private Boolean isMoving = null;

    private Boolean isForeground = false;
    /**
     * Set by onStopTimeout when stopOnStationary is configured. MotionChangeCallback.onLocation
     * then disables tracking and stops the service once the stationary location arrives.
     */
    private Boolean stopAfterStationary = false;
    // Set while a motion-change location request is in flight.
    private Boolean motionChangePending = false;
    // The one-shot stop-timeout timer PendingIntent
    private PendingIntent stopTimeoutIntent = null;
    // Milliseconds timestamp when the stop-timeout began
    private long stopTimeoutStart = 0;
    // Location before stop-timeout
    private Location stationaryLocation = null;
    /**
     * Deadline for stopAfterElapsedMinutes, or null for none. It is not enforced by a timer;
     * isStopTimeExpired checks it only when heartbeats, location results or activity results
     * arrive.
     */
    private Date stopAfterDate;

    /**
     * At most one provider-change request and one motion-change request are kept. Each new request
     * cancels the previous one through TSLocationManager.cancelRequest before replacing it.
     */
    private TSProviderChangeRequest providerChangeRequest;
    private TSMotionChangeRequest motionChangeRequest;
    // Location acquired by the last motion-change into the stationary state
    private Location lastMotionLocation = null;

    // Passed-in plugin Intent
    private Intent startIntent;

    private Handler handler = null;

    /**
     * The receivers are kept so a repeated onStartCommand can unregister the old instance before
     * registering a new one, and so teardown can unregister and null them.
     */
    private BroadcastReceiver powerSaveReceiver;
    private BroadcastReceiver connectivityReceiver;


    /**
     *
     * LifeCycle events
     *
     * ~~~~~~~~~~~~~~~~
     *
     */

    public static boolean isRunning() {
        // Reads the static instance field, which is non-null only while a started service has not
        // yet run teardown.
        return (instance != null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only used in started mode.
        return null;
    }

    /**
     * Each call re-runs the full start sequence, and the system can call it many times on one
     * instance. The order matters: the adapter and config come first, then the permission and key
     * checks, then bus registration, foreground, geofences, activity recognition, the motion
     * state, the deadline and the receivers.
     */
    @TargetApi(26)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();

        // Initialize the BackgroundGeolocation adapter with the launching Intent.
        BackgroundGeolocation.getInstance(context, intent);
        // Ensure we have latest Config instance.
        TSConfig config  = TSConfig.getInstance(context);

        // Guard against missing location-permission.
        if (!LocationPermissions.hasLocationPermission(context)) {
            // Clearing instance makes isRunning false. START_NOT_STICKY keeps the system from
            // restarting the service without permission.
            instance = null;
            stopSelf();
            return START_NOT_STICKY;
        }

        // From here isRunning is true. A later stopSelf reaches onDestroy, where teardown clears
        // it again.
        instance = this;

        // If we were *not* provided with any intent, this is a restart.  We need to just fake one up.
        if (intent == null) {
            // The system passes a null intent when it restarts a START_STICKY service. The adapter
            // was already initialised above with that null intent, but the synthetic intent with
            // its one true boolean extra is what startIntent holds for getBackgroundGeolocation.
            intent = new Intent();
            intent.putExtra(ActivityRecognitionService$Constants.decryptString(
                BootReceiver$BackgroundGeolocationService.lookupString("")), true);
        }

        // Kept so getBackgroundGeolocation can hand the same launch intent to the adapter on later
        // calls.
        startIntent = intent;

        // If we're not on a debuggable build, validate application signature.
        if (!isAppDebuggable(context) && !verifyPackageSignature(context)) {
            // On key failure, logging is turned down, listeners get StartedEvent(false), and the
            // service stops before registering on the bus. On a first start, teardown therefore
            // finds nothing registered.
            TSLog.setLogLevel(0);
            EventBus.getDefault().post(new StartedEvent(false));
            stopSelf();
            return START_NOT_STICKY;
        }

        TSLog.logger.info(TSLog.header(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))));

        EventBus bus = EventBus.getDefault();
        // The check and the register are done under the bus lock, matching the same pattern in
        // teardown. EventBus rejects registering a subscriber twice, so a repeated onStartCommand
        // must not register again.
        synchronized (bus) {
            if (!bus.isRegistered(this)) {
                bus.register(this);
            }
        }

        // Foreground is entered before any motion or location work, so the notification is up
        // before updates start.
        if (config.getForegroundService()) {
            enableForeground();
        }

        // enabled must be true before changeMotionState, because applyMotionChange returns early
        // on a disabled config. isMoving is reset to null so the first change starts from an
        // undecided state.
        config.setEnabled(true);
        isMoving = null;

        // Geofence monitoring starts with the service. onLocationResult later feeds it every
        // location together with the current moving flag.
        TSGeofenceManager.getInstance(this).start();

        startActivityRecognition();

        // The persisted isMoving value decides the initial mode. After handleStop or stopTracking
        // it is false, so a later start begins stationary.
        changeMotionState(config.getIsMoving());

        int stopAfterElapsedMinutes = config.getStopAfterElapsedMinutes();
        // Example: 30 minutes gives now + 30·60·1000 = 1,800,000 ms. A value of 0 or less leaves
        // any existing deadline untouched here.
        if (stopAfterElapsedMinutes > 0) {
            stopAfterDate = new Date(System.currentTimeMillis() + (stopAfterElapsedMinutes * 60 * 1000));
        }

        EventBus.getDefault().post(new StartedEvent(true));

        // Power-save broadcasts are only watched on API 21 and later. onPowerSaveModeChanged reads
        // PowerManager.isPowerSaveMode, which exists from that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A receiver from an earlier onStartCommand on this instance is unregistered first.
            // Otherwise both would deliver every broadcast.
            if (powerSaveReceiver != null) {
                unregisterReceiver(powerSaveReceiver);
            }
            powerSaveReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onPowerSaveModeChanged(intent);
                }
            };
            // The filter carries two actions resolved at runtime, and either one triggers
            // onPowerSaveModeChanged.
            IntentFilter filter = new IntentFilter();
            filter.addAction(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
            filter.addAction(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
            registerReceiver(powerSaveReceiver, filter);
        }

        // Same replacement rule as the power-save receiver. The connectivity receiver is
        // registered on every API level.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onConnectivityChanged(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
        registerReceiver(connectivityReceiver, filter);

        // With stopOnTerminate the service is not restarted after the process is killed. Otherwise
        // START_STICKY lets the system restart it with a null intent, handled by the block above.
        return (config.getStopOnTerminate()) ? START_NOT_STICKY : START_STICKY;
    }

    private void startActivityRecognition() {
        // Activity updates are delegated to ActivityRecognitionService. Its results come back to
        // onActivityRecognitionResult as ActivityRecognitionResult posts on the bus.
        ActivityRecognitionService.startActivityUpdates(getApplicationContext());
    }

    private void stopActivityRecognition() {
        ActivityRecognitionService.stopActivityUpdates(getApplicationContext());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void enableForeground() {
        TSLog.logger.info(TSLog.ok(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))));
        // onConfigChange reads isForeground to decide whether to toggle, so it must mirror the
        // startForeground call.
        isForeground = true;

        // Promote this Service to "foreground".
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void disableForeground() {
        TSLog.logger.info(TSLog.off(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))));
        // stopForeground(true) also removes the notification.
        isForeground = false;
        stopForeground(true);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildNotification() {
        // Builds the ongoing notification from config fields. enableForeground and the refresh in
        // onConfigChange both call it, so any field change shows up on the next build.
        Context context          = getApplicationContext();
        TSConfig config          = TSConfig.getInstance(context);
        PackageManager pkgManager  = getPackageManager();
        ApplicationInfo appInfo  = context.getApplicationInfo();

        // Tapping the notification relaunches the app's launch activity and brings an existing
        // task to the front rather than starting a new one.
        Intent notificationIntent = pkgManager.getLaunchIntentForPackage(context.getPackageName());
        notificationIntent.setAction(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
        notificationIntent.addCategory(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // FLAG_UPDATE_CURRENT lets each rebuild reuse the same PendingIntent with the latest
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        // On API 26 and later the builder is tied to a channel id made of the package name plus a
        // fixed suffix. If the bundled support library lacks that constructor, NoSuchMethodError
        // is caught and the channel-less builder is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try {
                //noinspection WrongConstant
                builder = new NotificationCompat.Builder(getApplicationContext(),getApplicationContext().getPackageName() + ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
            } catch (NoSuchMethodError e) {
                builder = new NotificationCompat.Builder(this);
            }
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        builder.setPriority(config.getNotificationPriority());
        // With onlyAlertOnce and a null sound, re-notifying with the same id on a config change
        // updates the notification silently.
        builder.setOnlyAlertOnce(true);
        builder.setSound(null);

        String title = config.getNotificationTitle();
        // An empty configured title falls back to the app label. If labelRes is 0, meaning no
        // label resource, the package name is used instead.
        if (title.isEmpty()) {
            if (appInfo.labelRes != 0) {
                title = context.getString(appInfo.labelRes);
            } else {
                title = context.getPackageName();
            }
        }

        String color = config.getNotificationColor();
        builder.setContentTitle(title);
        builder.setContentText(config.getNotificationText());
        builder.setSmallIcon(getSmallIconResId());
        String largeIcon = config.getNotificationLargeIcon();
        if (!largeIcon.isEmpty()) {
            // getIdentifier is given a null type, so the configured name must carry its own
            // resource type. An unknown name yields 0, decodeResource then returns null, and only
            // a warning is logged.
            int largeIconResource = context.getResources().getIdentifier(largeIcon, null, context.getPackageName());
            Bitmap b = BitmapFactory.decodeResource(context.getResources(), largeIconResource);
            if (b != null) {
                builder.setLargeIcon(b);
            } else {
                TSLog.logger.warn(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")) + largeIcon);
            }
        }
        // The accent colour is applied only when configured and on API 21 or later, and is parsed
        // with Color.parseColor.
        if (!color.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            builder.setColor(Color.parseColor(color));
        }

        builder.setContentIntent(contentIntent);

        Notification notification;
        // Before API 16 only the deprecated getNotification exists on the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.getNotification();
        } else {
            notification = builder.build();
        }
        // These flags mark the notification as ongoing, belonging to a foreground service and not
        // clearable by the user.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR;
        return notification;
    }

    // Drop-down notification icon.
    private int getSmallIconResId() {
        // The configured small-icon name is resolved the same way as the large icon. Example: an
        // empty name, or one that resolves to 0, falls back to the application icon.
        Context context = getApplicationContext();
        TSConfig config  = TSConfig.getInstance(context);

        String name = config.getNotificationSmallIcon();

        int drawableId = 0;
        if (!name.isEmpty()) {
            drawableId = context.getResources().getIdentifier(name, null, context.getPackageName());
        }
        return (drawableId > 0) ? drawableId : context.getApplicationInfo().icon;
    }

    private void scheduleStopTimeout() {
        // The stop timeout is restarted from scratch. cancelStopTimeout must run first because it
        // nulls stationaryLocation, which is then reassigned from the last good location.
        TSLog.logger.info(TSLog.notice(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))));
        // cancel previous stop timeout
        cancelStopTimeout();

        // Signal to the app that we're going to enter "stationary" state.
        EventBus.getDefault().post(new StopDetectionEvent());

        // Use the last good location as the stationary location.
        Location lastLocation = TSLocationManager.getInstance(this).getLastGoodLocation();
        // With no last good location, stationaryLocation stays null. onLocationResult then skips
        // the radius test, and only activity results can cancel the timer.
        if (lastLocation != null) {
            stationaryLocation = lastLocation;
        }
        ErrorReporter.playToneIf(ErrorReporter.TONE_L, TSConfig.getInstance(this).getDebug());

        // Schedule an alarm to fire when stopTimeout occurs
        stopTimeoutStart = System.currentTimeMillis();
        // The alarm time is stopTimeoutStart plus stopTimeout minutes. Example: with stopTimeout 5
        // and a start at t ms, the alarm is at t + 300,000 ms.
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTimeInMillis(stopTimeoutStart);
        alarmTime.add(Calendar.MINUTE, TSConfig.getInstance(this).getStopTimeout().intValue());

        Intent intent = new Intent(this, LocationService.class);
        intent.setAction(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code. The
        // stored stopTimeoutIntent is therefore the one cancel must match.
        stopTimeoutIntent = PendingIntent.getService(this, LocationService.STOP_TIMEOUT_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
        // API 23 and later gets an exact alarm that also fires during Doze. API 19–22 gets
        // setExact, and older levels use set, which was exact on those releases.
        if (Build.VERSION.SDK_INT >= 23) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), stopTimeoutIntent);
        } else if (Build.VERSION.SDK_INT >= 19) {
            am.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), stopTimeoutIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), stopTimeoutIntent);
        }
    }

    private void cancelStopTimeout() {
        // The alarm is cancelled only when a timer is running, which requires both a start time
        // and an intent. The tone plays only when already moving, as an audible debug cue that the
        // pending stop was abandoned.
        if (stopTimeoutStart > 0 && stopTimeoutIntent != null) {
            AlarmManager am = (AlarmManager) getSystemService(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
            am.cancel(stopTimeoutIntent);
            stopTimeoutIntent = null;
            TSLog.logger.debug("");
            if (isMovingState()) {
                ErrorReporter.playToneIf(ErrorReporter.TONE_K, TSConfig.getInstance(this).getDebug());
            }
        }
        // These resets happen unconditionally, so the method can be called when no timer exists
        // and still leaves the timer state cleared.
        stationaryLocation = null;
        stopTimeoutStart = 0;
    }

    private PendingIntent getHeartbeatIntent() {
        // The component, action and request code are the same on every call, so the returned
        // PendingIntent matches the one passed to setRepeating. That match is what lets
        // cancelHeartbeat remove the alarm.
        Intent intent = new Intent(getApplicationContext(), LocationService.class);
        intent.setAction(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
        return PendingIntent.getService(getApplicationContext(), LocationService.HEARTBEAT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void cancelHeartbeat() {
        // AlarmManager.cancel does nothing when no matching alarm is set, so this may be called
        // freely, for example whenever the state switches to moving.
        TSLog.logger.info(TSLog.off(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))));
        AlarmManager am = (AlarmManager) getSystemService(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
        am.cancel(getHeartbeatIntent());
    }

    private void startHeartbeat(Integer seconds) {
        // The guard reads the configured interval, while the alarm below uses the seconds
        // argument. Callers in this class pass config.getHeartbeatInterval(), so the two agree.
        int interval = TSConfig.getInstance(this).getHeartbeatInterval();
        // Guard against zero heartbeat.
        if (interval <= 0) { return; }
        // Cancelling first replaces any running heartbeat instead of stacking a second repeating
        // alarm.
        cancelHeartbeat();
        TSLog.logger.info(TSLog.on(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")) + seconds + ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))));
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTimeInMillis(System.currentTimeMillis());
        // Example: seconds = 60 puts the first alarm at now + 60 s, and it repeats every 60 × 1000
        // = 60,000 ms.
        alarmTime.add(Calendar.SECOND, seconds);

        AlarmManager am = (AlarmManager) getSystemService(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
        am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), seconds * 1000, getHeartbeatIntent());
    }

    /**
    * @subscribe ConfigChangeEvent
    */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Runs on an EventBus background thread. Each block reacts only to the config keys that
        // isDirty reports as changed.
        TSConfig config = TSConfig.getInstance(this);

        if (config.isDirty(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")))) {
            // Foreground is toggled at runtime only below API 26. On newer levels this block
            // leaves the foreground state as it was set at start.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                boolean foreground = config.getForegroundService();
                if (foreground && !isForeground) {
                    enableForeground();
                } else if (!foreground && isForeground) {
                    disableForeground();
                }
            }
        }

        // While in foreground mode, a change to any of six notification-related keys rebuilds the
        // notification and re-posts it under NOTIFICATION_ID.
        if (config.getForegroundService() && (
            config.isDirty(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")))              ||
            config.isDirty(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")))        ||
            config.isDirty(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")))          ||
            config.isDirty(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")))            ||
            config.isDirty(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")))       ||
            config.isDirty(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))))
            )
        {
            NotificationManager manager = (NotificationManager) getSystemService(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
            manager.notify(NOTIFICATION_ID, buildNotification());
        }

        // If we're stationary and heartbeatInterval is configured, restart the alarm.
        if (config.isDirty(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))) && !config.getIsMoving()) {
            // The heartbeat only runs while stationary. A changed interval restarts the alarm, and
            // a value of 0 or less cancels it.
            int heartbeatInterval = config.getHeartbeatInterval();
            if (heartbeatInterval > 0) {
                startHeartbeat(heartbeatInterval);
            } else {
                cancelHeartbeat();
            }
        }
        // The deadline is recomputed from now, not from the original start. Example: changing it
        // to 10 minutes sets now + 600,000 ms, and 0 clears it.
        if (config.isDirty(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")))) {
            int minutes = config.getStopAfterElapsedMinutes();
            if (minutes > 0) {
                stopAfterDate = new Date(System.currentTimeMillis() + (minutes * 60 * 1000));
            } else {
                stopAfterDate = null;
            }
        }
    }

    /**
     * @event StopTimeoutEvent
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onStopTimeout(StopTimeoutEvent event) {
        // POSTING mode runs this on the poster's thread. The timer fields are cleared directly
        // rather than through cancelStopTimeout, so no debug tone plays.
        TSLog.logger.debug(TSLog.notice(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))));

        // Destroy the StopTimeout alarm.
        AlarmManager am = (AlarmManager) getSystemService(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
        // stopTimeoutIntent can already be null if the timer was cancelled before the alarm fired.
        if (stopTimeoutIntent != null) {
            am.cancel(stopTimeoutIntent);
        }
        stopTimeoutIntent = null;
        stopTimeoutStart = 0;
        stationaryLocation = null;

        // When stopOnStationary is set, the flag makes the coming stationary motion-change stop
        // the service as well.
        if (TSConfig.getInstance(this).getStopOnStationary()) {
            stopAfterStationary = true;
        }
        // Forces stationary regardless of the latest activity, because the timeout has fully
        // elapsed.
        changeMotionState(false);
    }

    /**
     * Handle heartbeat event
     */
    @Subscribe
    public void onHeartbeat(HeartbeatEvent event) {
        // Heartbeats only enforce the stopAfterElapsedMinutes deadline here.
        if (isStopTimeExpired()) {
            stopTracking();
        }
    }

    private void stopSelfSafely() {
        stopSelf();
    }

    private void prepareStart() {}

    /**
     * An undecided (null) state counts as not moving for every caller.
     */
    private boolean isMovingState() {
        return (isMoving != null) ? isMoving : false;
    }

    private void handleStart(Bundle extras) {
        TSLog.logger.info(TSLog.header(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))));

        // This sequence logs, calls prepareStart, and starts activity recognition.
        prepareStart();
        startActivityRecognition();

        if (TSConfig.getInstance(this).getIsMoving()) {
        }
    }

    private void handleStop(Bundle extras) {
        TSLog.logger.info(TSLog.off(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))));
        // isMoving is persisted as false before stopping, so the next onStartCommand starts
        // stationary.
        TSConfig.getInstance(this).setIsMoving(false);
        stopSelf();
    }

    private void handleRequest(Bundle extras) {
        // Bundle.getBoolean yields false for a missing key, so a request without the flag takes
        // the stop path below.
        Boolean value = extras.getBoolean(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
        Bundle data = new Bundle();
        data.putString(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")), ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
        data.putBoolean(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")), value);
        data.putBoolean(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")), true);

        // A Bundle carrying the flag and fixed entries is posted on the bus before the stop or
        // start branch runs.
        EventBus.getDefault().post(data);

        if (!value) {
            TSLog.logger.info(TSLog.off(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")) + extras));
            handleStop(extras);
        } else {
            TSLog.logger.info(TSLog.on(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")) + extras));
        }
    }

    @Subscribe
    public void onLocationProviderChange(LocationProviderChangeEvent event) {
        // This acts only when the provider is enabled and permission is granted. Disabling a
        // provider changes nothing here.
        if (event.isEnabled() && event.isPermissionGranted()) {
            TSLocationManager locationManager = TSLocationManager.getInstance(this);
            // A previous provider-change fetch still in flight is cancelled so only the newest one
            // reports.
            if (providerChangeRequest != null) {
                locationManager.cancelRequest(providerChangeRequest);
            }

            TSConfig.getInstance(getApplicationContext());
            providerChangeRequest = new TSProviderChangeRequest.Builder(getApplicationContext()).build();

            locationManager.getCurrentPosition(providerChangeRequest);

            // Re-evaluate the motion state when it is unknown, no motion location is held or a motion-change is pending.
            if ((isMoving == null) || (lastMotionLocation == null) || motionChangePending) {
                // The motion state is re-run from the persisted config when it is undecided, when
                // no stationary fix is held, or when an earlier motion-change never completed.
                changeMotionState(TSConfig.getInstance(this).getIsMoving());
            }
        }
    }

    /**
     * @event #LocationResult
     * While the stop-timeout clock is ticking, cancel it once the device has moved beyond the stationary radius.
     *
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLocationResult(LocationResult event) {
        // The deadline is checked before any processing, so an expired deadline stops tracking on
        // the next location.
        if (isStopTimeExpired()) {
            stopTracking();
            return;
        }
        // Geofencing gets every location, whether or not a stop timeout is running.
        TSGeofenceManager.getInstance(this).onLocationChanged(event.getLastLocation(), isMovingState());
        // Without a stop timeout in progress, stationaryLocation is null and nothing more is
        // needed.
        if ((stationaryLocation == null)) { return; }
        Location current = event.getLastLocation();
        // Both accuracy radii are subtracted, so only movement beyond the combined uncertainty
        // counts. Example: 250 m apart with accuracies of 20 and 30 gives 200. Against a
        // stationary radius of 150 the timer is cancelled, but against 250 it is not.
        float distance = current.distanceTo(stationaryLocation) - stationaryLocation.getAccuracy() - current.getAccuracy();

        TSLog.logger.info(TSLog.info(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")) + distance));

        int stationaryRadius = TSConfig.getInstance(this).getStationaryRadius();
        if (distance > stationaryRadius) {
            cancelStopTimeout();
        }
    }

    /**
     * @event #ActivityRecognitionResult
     *
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityRecognitionResult(ActivityRecognitionResult result) {
        TSConfig config = TSConfig.getInstance(this);
        // Results are ignored until Settings reports a valid state.
        if(!Settings.isValid(getApplicationContext())) { return; }

        DetectedActivity activity = result.getMostProbableActivity();
        // The result is stored even when it is not acted on, so MotionChangeCallback can replay it
        // after a switch to moving.
        lastActivityResult = result;

        // The first result after start or after an error only settles the undecided state from
        // config. Its activity type is not evaluated.
        if (isMoving == null) {
            changeMotionState(config.getIsMoving());
            return;
        }

        String activityName = ActivityUtils.activityName(activity.getType());

        int confidence = activity.getConfidence();

        TSLog.logger.debug(activityName + ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")) + confidence + ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));

        if (isStopTimeExpired()) {
            stopTracking();
            return;
        }

        // Immediately stop when app is terminated if stopOnTerminate is true.
        if (!getBackgroundGeolocation().isMainActivityActive() && config.getStopOnTerminate()) {
            stopSelf();
            return;
        }

        // A local copy in plain boolean form; null was already handled above.
        boolean isMoving = isMovingState();

        boolean isTriggerActivity = config.hasTriggerActivity(activity.getType());
        // Stationary and a trigger activity arrived: start moving.
        boolean shouldStartMoving = !isMoving && isTriggerActivity;
        // Moving without a trigger activity: begin stopping.
        boolean shouldStop = isMoving && !isTriggerActivity;
        boolean trackOnly = false;

        // Exit early when stop-detection disabled and we're moving.
        if (config.getDisableStopDetection() && isMoving && !isTriggerActivity) {
            // With stop detection disabled, a moving device never starts a stop timeout and never
            // turns stationary from activity data.
            return;
        }

        // Minutes; 0 or less means no timer, and the stop is applied directly below.
        long stopTimeout = config.getStopTimeout();

        // The first non-trigger activity while moving only starts the timer. Later non-trigger
        // results take the branch below.
        if (shouldStop && stopTimeout > 0 && stopTimeoutStart == 0) {
            TSLog.logger.info(TSLog.notice(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")) + stopTimeout + ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))));

            // Start the stop-timeout timer.
            scheduleStopTimeout();
            return;
        }

        // A non-trigger activity while the timer runs only re-checks elapsed time. The alarm, or
        // this check, ends it.
        if (!isTriggerActivity && stopTimeoutStart > 0) {
            // Did not enter a stop-triggering activity while a stop-timeout is running:  check the timer.
            long now = System.currentTimeMillis();
            long elapsedMillis = (now - stopTimeoutStart);
            // toMinutes truncates. Example: 4 min 59 s counts as 4, which is below a stopTimeout
            // of 5, so the state stays moving.
            long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);

            TSLog.logger.debug(TSLog.info(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")) + stopTimeout + ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")) + minutes));

            // Stop-timeout elapsed:  switch to stationary.
            if (minutes >= stopTimeout) {
                // The state turns stationary here without waiting for the alarm, and
                // cancelStopTimeout removes that alarm.
                cancelStopTimeout();
                changeMotionState(false);
            }
            return;
        }

        // Cancel any running stop-timeout.
        cancelStopTimeout();

        // From here on a trigger activity while moving has cancelled any timer, and the only cases
        // left are stationary-to-moving and, when stopTimeout is 0 or less, an immediate stop.
        // Moving-with-trigger and stationary-with-non-trigger end here.
        if (!(shouldStartMoving || shouldStop || trackOnly)) {
            return;
        }

        // Without all activity-recognition sensors, trust a trigger activity other than on-foot fully.
        if (!Sensors.getInstance(this).hasAllActivityRecognitionSensors() && isTriggerActivity && (activity.getType() != DetectedActivity.ON_FOOT)) {
            TSLog.logger.info(TSLog.warn(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))));
            if (config.getDebug()) {
                ErrorReporter.playToneIf(ErrorReporter.TONE_J, config.getDebug());
            }
            confidence = 100; // <-- raise the confidence so we actually process the motion-change.
        }

        // Example: with a minimum of 75, a confidence of 60 is ignored. When the sensor override
        // above applies, 100 always passes.
        if (confidence < config.getMinimumActivityRecognitionConfidence()) {
            return;
        }

        // Passes true for a trigger activity, meaning start moving, and false for a stop.
        changeMotionState(isTriggerActivity);
    }

    /**
    * Changes tracking-mode between "moving" and "stationary"
    */
    private void changeMotionState(Boolean moving) {
        // No ChangePaceTask is attached, so the failure paths below report to nobody for automatic
        // changes.
        applyMotionChange(moving, null);
    }

    private void applyMotionChange(Boolean moving, @Nullable BackgroundGeolocation.ChangePaceTask task) {
        // Guard order matters. The disabled and same-state checks return before any tracking state
        // is touched, but the permission check comes after location updates are stopped and timers
        // switched, so a missing permission leaves tracking halted.
        TSConfig config          = TSConfig.getInstance(this);
        // After stopTracking or handleStop the config is disabled, so every later motion change is
        // refused.
        if (!config.getEnabled()) {
            if (task != null) { task.getCallback().onFailure(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))); }
            return;
        }
        // An invalid settings state returns without calling the task callback.
        if(!Settings.isValid(getApplicationContext())) { return; }

        // Ignore a request for the same state while a motion-change is pending.
        if ((isMoving == moving) && motionChangePending) {
            if (task != null) { task.getCallback().onFailure(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))); }
            return;
        }

        // The current location stream is always stopped before the new mode's position request.
        TSLocationManager locationManager = TSLocationManager.getInstance(this);

        locationManager.stopUpdatingLocation();

        // Cancel any stop timer
        cancelStopTimeout();

        // Moving drops the heartbeat. Stationary starts it, and startHeartbeat does nothing if the
        // interval is 0 or less.
        if (moving) {
            cancelHeartbeat();
        } else {
            // Stationary:  (re)start the heartbeat.
            startHeartbeat(config.getHeartbeatInterval());
        }

        if (!LocationPermissions.hasLocationPermission(this)) {
            if (task != null) { task.getCallback().onFailure(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))); }
            return;
        }

        // Stays true until MotionChangeCallback reports a location or an error. While true, a
        // repeat request for the same state is refused above.
        motionChangePending = true;

        TSLog.logger.info(TSLog.notice(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")) + isMoving + ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")) + moving));

        // An older motion-change fetch is cancelled so its callback cannot overwrite the new
        // state.
        if (motionChangeRequest != null) {
            locationManager.cancelRequest(motionChangeRequest);
        }
        // Set the new state before requesting the position.
        isMoving = moving;
        // State is set in memory and persisted before the fetch, because MotionChangeCallback
        // decides its branch from config.getIsMoving().
        config.setIsMoving(moving);

        // Each request gets its own callback bound to the task, if any, so success or failure
        // reaches the right caller.
        motionChangeRequest = new TSMotionChangeRequest.Builder(getApplicationContext())
                .setCallback(new MotionChangeCallback(task))
                .build();


        // Fetch the motion-change location.
        locationManager.getCurrentPosition(motionChangeRequest);
    }

    private boolean isStopTimeExpired() {
        // Without a deadline this is always false. With one, the deadline must be strictly in the
        // past.
        if (stopAfterDate != null) {
            Date now = new Date(System.currentTimeMillis());
            return now.after(stopAfterDate);
        }
        return false;
    }

    private void stopTracking() {
        // Disabling the config blocks further motion changes. The service then stops, and
        // onDestroy runs teardown.
        TSLog.logger.debug(TSLog.notice(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))));
        TSConfig config = TSConfig.getInstance(this);
        stopAfterDate = null;
        config.setEnabled(false);
        config.setIsMoving(false);
        stopForeground(true);
        stopSelf();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onChangePaceTask(BackgroundGeolocation.ChangePaceTask task) {
        // Pace changes requested by the app enter the same path as automatic ones, but carry a
        // task whose callback receives the outcome.
        applyMotionChange(task.getIsMoving(), task);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onPowerSaveModeChanged(Intent intent) {
        // The intent's content is not read; the current mode comes from PowerManager and is posted
        // as an event.
        PowerManager manager = (PowerManager) getSystemService(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
        Boolean isPowerSaveMode = manager.isPowerSaveMode();
        String message = (isPowerSaveMode) ? TSLog.on(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))) :
                TSLog.off(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
        TSLog.logger.info(message);
        EventBus.getDefault().post(new PowerSaveModeChangeEvent(isPowerSaveMode));
    }

    private void onConnectivityChanged(Intent intent) {
        // The broadcast extras, possibly null, are forwarded unchanged inside a
        // ConnectivityChangeEvent.
        Bundle responseBundle = intent.getExtras();
        EventBus.getDefault().post(new ConnectivityChangeEvent(responseBundle));
    }

    /**
     * Subscribe to ActivityDestroyed event, cancelling the stop-timeout and heartbeat.
     */
    @Subscribe
    public void onActivityDestroyed(BackgroundGeolocation.ActivityDestroyed event) {
        // Only the stop timer and the heartbeat are cancelled here. The service itself is not
        // stopped by this handler.
        TSLog.logger.debug(TSLog.header(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))));
        cancelStopTimeout();
        cancelHeartbeat();
    }

    private BackgroundGeolocation getBackgroundGeolocation() {
        // The adapter is fetched with the intent stored by onStartCommand.
        return BackgroundGeolocation.getInstance(this, startIntent);
    }

    @Override
    public void onDestroy() {
        // The notification is dropped first, then pending handler work is cleared, then teardown
        // runs before the framework's own onDestroy.
        stopForeground(true);

        if (Settings.isValid(getApplicationContext())) {
            TSLog.logger.debug(TSLog.header(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))));
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        teardown();
        super.onDestroy();
    }

    private void teardown() {
        // Clearing instance first makes isRunning false for the rest of teardown.
        instance = null;
        EventBus bus = EventBus.getDefault();
        // The bus is unregistered before the receivers and managers are stopped, so no new event
        // reaches a service that is shutting down.
        synchronized (bus) {
            if (bus.isRegistered(this)) {
                bus.unregister(this);
            }
        }
        // Each receiver is nulled after unregistering. unregisterReceiver throws for a receiver
        // that is not registered, so a second teardown must not repeat it.
        if (powerSaveReceiver != null) {
            TSLog.logger.debug(TSLog.off(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")) + powerSaveReceiver));
            unregisterReceiver(powerSaveReceiver);
            powerSaveReceiver = null;
        }
        if (connectivityReceiver != null) {
            TSLog.logger.debug(TSLog.off(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")) + connectivityReceiver));
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        // The recognition, location and geofence managers are stopped, then both alarms are
        // cancelled, leaving no scheduled work behind.
        stopActivityRecognition();
        TSLocationManager.getInstance(this).stop();
        TSGeofenceManager.getInstance(this).stop();
        cancelStopTimeout();
        cancelHeartbeat();
    }

    /**
     *
     * Validate the key stored in the AndroidManifest meta-data.
     *
     *
     */

    private boolean verifyPackageSignature(Context context) {
        // A null expected value, from a missing key or package, never matches, because
        // equalsIgnoreCase(null) is false.
        String packageName = context.getPackageName();
        String expected = readLicenseMetadata(context);

        // Hash the package name with two fixed suffixes and compare with the meta-data value.
        MessageDigest md;
        try {
            // If the digest algorithm is unavailable, a failure event is posted and verification
            // fails.
            md = MessageDigest.getInstance(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
        } catch(NoSuchAlgorithmException e) {
            postSettingsFailure(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")), packageName);
            return false;
        }
        // Called once a digest instance exists, before any comparison.
        settingsValidated();

        byte[] digest;
        try {
            // The input is the package name followed by two fixed strings, encoded with a named
            // charset. An unknown charset name throws UnsupportedEncodingException, which is
            // caught below.
            String str = packageName + ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")) + ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""));
            digest = md.digest(str.getBytes(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))));
            // BigInteger(1, digest) reads the bytes as a positive number. The digest length times
            // two, for example 32 for a 16-byte digest, is placed inside the format pattern.
            String instanceDigest = String.format(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")) + digest.length * 2 + ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")), new BigInteger(1, digest));

            // The comparison ignores case, so upper- and lower-case forms of the same value both
            // match.
            if(instanceDigest.equalsIgnoreCase(expected)) { return true; }
        } catch (UnsupportedEncodingException e) {
            TSLog.logger.error(TSLog.error(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))));
        }

        // Reached on a mismatch or an encoding error. Listeners receive a SettingsFailureEvent
        // with the package name.
        postSettingsFailure(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")), packageName);
        return false;
    }

    private void settingsValidated() {
        settingsValidated = true;
    }

    private String readLicenseMetadata(Context context) {
        try {
            // GET_META_DATA is required, because without it ApplicationInfo.metaData is not filled
            // in.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            String value = (aBundle != null) ? aBundle.getString(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))) : null;
            // A null metaData bundle and a missing key both post a failure and return null.
            if (value != null) { return value; }

            postSettingsFailure(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")), ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package posts a failure naming the package and returns null.
            postSettingsFailure(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")), ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")) + context.getPackageName());
            return null;
        }
    }

    private static void postSettingsFailure(String code, String message) {
        EventBus.getDefault().post(new SettingsFailureEvent(code, message));
    }

    private boolean isAppDebuggable(Context context) {
        // A static int field of ApplicationInfo is read by reflection and masked against the app's
        // flags. Any lookup failure returns false, which means the key check in onStartCommand
        // runs.
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        int flags = 0;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            Field f = ApplicationInfo.class.getDeclaredField(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
            f.getInt(f);
            flags = ai.flags;
            // For a static field, Field.getInt ignores its object argument.
            int staticValue = f.getInt(f);
            boolean isDebuggable = ((flags & staticValue) != 0);
            return isDebuggable;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

    }

    /**
     * Bound to a single motion-change request. It closes the pending window and reports to the
     * optional pace task.
     */
    private class MotionChangeCallback implements TSLocationCallback {
        /**
         * Null for automatic changes, so only app-requested changes get a success or failure
         * callback.
         */
        private BackgroundGeolocation.ChangePaceTask changePaceTask;

        public MotionChangeCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            changePaceTask = task;
        }

        /**
         * When motion-change occurs, we'll fetch a location and initialise the isMoving state.
         */
        @Override
        public void onLocation(TSLocation tsLocation) {
            TSConfig config = TSConfig.getInstance(getApplicationContext());
            // Cleared first, so any replay or stop below sees no pending change.
            motionChangePending = false;

            // Success is reported as soon as a location arrives, before the state-specific
            // handling.
            if (changePaceTask != null) {
                changePaceTask.getCallback().onSuccess();
            }

            // This callback is used both by changePace AND auto-stationary detection.
            if (!config.getIsMoving()) {
                // We switched to stationary state.
                Location loc = tsLocation.getLocation();
                // The stationary fix is kept. onLocationProviderChange treats a null value as a
                // reason to re-run the motion state.
                lastMotionLocation = loc;
            } else {
                // Moving:  re-evaluate the last activity if it was not a trigger activity.
                lastMotionLocation = null;

                // If the device turned moving but the latest activity is not a trigger, that
                // result is replayed. This lets the stop-timeout logic start without waiting for
                // the next recognition update.
                if ((lastActivityResult != null) && !config.hasTriggerActivity(lastActivityResult.getMostProbableActivity().getType())) {
                    onActivityRecognitionResult(lastActivityResult);
                }
            }

            // This stop happens only after the stationary location has been delivered, so the
            // final stationary fix is still reported before the service stops.
            if (stopAfterStationary && !config.getIsMoving()) {
                TSLog.logger.info(TSLog.off(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString(""))));
                config.setEnabled(false);
                config.setIsMoving(false);
                stopSelf();
            }
        }

        @Override
        public void onError(Integer error) {
            // The state becomes undecided, so the next activity result or provider change re-runs
            // changeMotionState from config. Clearing the pending flag lets that retry through.
            isMoving = null;
            motionChangePending = false;
            if (changePaceTask != null) {
                changePaceTask.getCallback().onFailure(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.lookupString("")));
            }
        }
    }
}
