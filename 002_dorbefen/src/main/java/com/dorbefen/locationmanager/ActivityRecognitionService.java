/*
 * Receives activity-recognition results from Google Play services through a PendingIntent that
 * targets this IntentService, keeps the latest accepted result in a static field and posts it on
 * the default EventBus. startUpdates registers for updates at the interval read from TSConfig, and
 * stopUpdates unregisters. Both build their PendingIntent with getPendingIntent, so the one passed
 * at stop matches the one registered at start. Static getters expose the stored result to other
 * code, and the NoSubscriberEvent handler logs a warning and stops the service.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class ActivityRecognitionService extends IntentService {

    /**
     * Each message and name string is computed once, at class initialization, by passing a value
     * through the two BackgroundGeolocationService helpers. Some of them are joined with values in
     * the log lines below.
     */
    public static final String STOP_UPDATES_MESSAGE = BackgroundGeolocationService.LocationService.decrypt(BackgroundGeolocationService.BootReceiver.encode(""));
    public static final String START_UPDATES_MESSAGE = BackgroundGeolocationService.LocationService.decrypt(BackgroundGeolocationService.BootReceiver.encode(""));
    public static final String SERVICE_NAME = BackgroundGeolocationService.LocationService.decrypt(BackgroundGeolocationService.BootReceiver.encode(""));
    public static final String IGNORED_ACTIVITY_MESSAGE = BackgroundGeolocationService.LocationService.decrypt(BackgroundGeolocationService.BootReceiver.encode(""));
    public static final String UPDATE_MESSAGE = BackgroundGeolocationService.LocationService.decrypt(BackgroundGeolocationService.BootReceiver.encode(""));
    public static final String EVENT_MESSAGE = BackgroundGeolocationService.LocationService.decrypt(BackgroundGeolocationService.BootReceiver.encode(""));
    public static final String NO_SUBSCRIBERS_MESSAGE = BackgroundGeolocationService.LocationService.decrypt(BackgroundGeolocationService.BootReceiver.encode(""));
    public static final String ACTIVITY_RESULT_MESSAGE = BackgroundGeolocationService.LocationService.decrypt(BackgroundGeolocationService.BootReceiver.encode(""));
    private static final String SHORT_NAME = BackgroundGeolocationService.LocationService.decrypt(BackgroundGeolocationService.BootReceiver.encode(""));

    /**
     * Every call to getPendingIntent uses this fixed request code and an Intent for this class, so
     * Android treats the resulting PendingIntents as equal across calls.
     */
    private static final int requestCode       = 0;

    /**
     * Stays null until onHandleIntent accepts its first result. It is static, so it outlives each
     * short-lived IntentService instance.
     */
    private static ActivityRecognitionResult lastResult;

    public static ActivityRecognitionResult getLastResult() { return lastResult; }
    /**
     * Returns null before any result is accepted. Otherwise the returned activity is one of the
     * six types accepted in onHandleIntent, because only those results are stored.
     */
    public static DetectedActivity getLastActivity() { return (lastResult != null) ? lastResult.getMostProbableActivity() : null; }

    /**
     * Issue the command to start receiving updates from Activity Recognition
     *
     */
    public static void startUpdates(Context context) {
        PendingIntent pendingIntent = getPendingIntent(context);
        // requestActivityUpdates takes this value as milliseconds. The same value is appended to
        // the start message in the log.
        long detectionInterval = TSConfig.getInstance(context).getActivityRecognitionInterval();
        TSLog.logger.info(TSLog.on(START_UPDATES_MESSAGE + detectionInterval));
        ActivityRecognition.getClient(context).requestActivityUpdates(detectionInterval, pendingIntent);
    }
    /**
     * Issue the command to stop receiving updates from Activity Recognition
     *
     */
    public static void stopUpdates(Context context) {
        TSLog.logger.info(TSLog.off(STOP_UPDATES_MESSAGE));
        // A new PendingIntent is built here, but it equals the registered one because the request
        // code and Intent match, so Play services can find and remove the registration.
        ActivityRecognition.getClient(context).removeActivityUpdates(getPendingIntent(context));
    }

    private static PendingIntent getPendingIntent(Context context) {
        // FLAG_MUTABLE lets Play services add the result extras that onHandleIntent extracts.
        // FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent instead of creating a
        // second one.
        return PendingIntent.getService(context, requestCode, new Intent(context, ActivityRecognitionService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
    public ActivityRecognitionService() {
        // IntentService uses this name for its worker thread. onHandleIntent runs on that thread,
        // one intent at a time.
        super(SERVICE_NAME);
    }

    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(NO_SUBSCRIBERS_MESSAGE));
        stopSelf();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result are ignored and change nothing.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity activity = result.getMostProbableActivity();

            // Only these activity types are remembered and posted; others are ignored
            switch(activity.getType()) {
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.RUNNING:
                case DetectedActivity.WALKING:
                case DetectedActivity.STILL:
                    // The result is stored before it is posted, so a subscriber that calls
                    // getLastResult sees this same result. For TILTING or UNKNOWN, the earlier
                    // result stays and nothing is posted.
                    lastResult = result;
                    EventBus.getDefault().post(result);
                    break;
                default:
                    break;
            }
        }
    }

    private String getActivityName (int which) {
        // Each of the eight recognized type constants returns its own string. Any other value
        // reaches the final return.
        switch (which) {
            case DetectedActivity.ON_BICYCLE:return BackgroundGeolocationService.LocationService.decrypt(BackgroundGeolocationService.BootReceiver.encode(""));
            case DetectedActivity.ON_FOOT:   return BackgroundGeolocationService.LocationService.decrypt(BackgroundGeolocationService.BootReceiver.encode(""));
            case DetectedActivity.RUNNING:   return BackgroundGeolocationService.LocationService.decrypt(BackgroundGeolocationService.BootReceiver.encode(""));
            case DetectedActivity.IN_VEHICLE:return BackgroundGeolocationService.LocationService.decrypt(BackgroundGeolocationService.BootReceiver.encode(""));
            case DetectedActivity.STILL:     return BackgroundGeolocationService.LocationService.decrypt(BackgroundGeolocationService.BootReceiver.encode(""));
            case DetectedActivity.TILTING:   return BackgroundGeolocationService.LocationService.decrypt(BackgroundGeolocationService.BootReceiver.encode(""));
            case DetectedActivity.WALKING:   return BackgroundGeolocationService.LocationService.decrypt(BackgroundGeolocationService.BootReceiver.encode(""));
            case DetectedActivity.UNKNOWN:   return BackgroundGeolocationService.LocationService.decrypt(BackgroundGeolocationService.BootReceiver.encode(""));
        }
        return BackgroundGeolocationService.LocationService.decrypt(BackgroundGeolocationService.BootReceiver.encode(""));
    }
}
