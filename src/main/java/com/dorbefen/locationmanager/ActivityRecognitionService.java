/*
 * Receives Google Play services activity-recognition results through a PendingIntent aimed at this
 * IntentService. It keeps the latest result of six accepted activity types in a static field and
 * posts that result on the default EventBus. startActivityUpdates registers with the interval from
 * TSConfig, and stopActivityUpdates unregisters; both build the PendingIntent the same way so the
 * removal matches the registration. Strings for logging and the worker name come from
 * ActivityRecognitionService$Constants.decryptString at run time.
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

/**
 * Background Activity Recognition Service which subscribes to detected-activity service and sends
 * EventBus messages with current activity.
 */
public class ActivityRecognitionService extends IntentService {

    /**
     * Evaluated during class initialization, so the first of these calls builds the shared tables
     * in ActivityRecognitionService$Constants.
     */
    public static final String firstConstant = ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode(""));
    public static final String secondConstant = ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode(""));
    public static final String thirdConstant = ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode(""));
    public static final String fourthConstant = ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode(""));
    public static final String fifthConstant = ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode(""));
    public static final String sixthConstant = ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode(""));
    public static final String seventhConstant = ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode(""));
    public static final String eighthConstant = ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode(""));

    private static final String serviceName                    = ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode(""));

    private static final int requestCode = 0;

    /**
     * Null until an accepted activity arrives, then replaced by each later accepted result; the
     * other types leave it unchanged.
     */
    private static ActivityRecognitionResult lastResult;

    public static ActivityRecognitionResult getLastResult() {
        return lastResult;
    }

    public static DetectedActivity getLastActivity() {
        // Returns null before the first accepted result.
        return (lastResult != null) ? lastResult.getMostProbableActivity() : null;
    }

    public static void startActivityUpdates(Context context) {
        PendingIntent pendingIntent = createPendingIntent(context);
        long interval = TSConfig.getInstance(context).getActivityRecognitionInterval();
        TSLog.logger.info(TSLog.on(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode("")) + interval));
        // The configured interval goes to Play services unchanged, as the detection interval in
        // milliseconds.
        ActivityRecognition.getClient(context).requestActivityUpdates(interval, pendingIntent);
    }

    public static void stopActivityUpdates(Context context) {
        TSLog.logger.info(TSLog.off(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode(""))));
        PendingIntent pendingIntent = createPendingIntent(context);
        // Works only because createPendingIntent yields a PendingIntent equal to the one passed at
        // registration.
        ActivityRecognition.getClient(context).removeActivityUpdates(pendingIntent);
    }

    private static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, ActivityRecognitionService.class);
        // The fixed request code and identical intent make repeated calls match one PendingIntent.
        // FLAG_MUTABLE lets Play services attach the result extras that onHandleIntent reads.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    public ActivityRecognitionService() {
        // IntentService uses this name for its worker thread.
        super(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode("")));
    }

    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        // Runs if this instance is registered with EventBus and a posted event finds no
        // subscriber; the service then stops itself.
        TSLog.logger.warn(TSLog.warn(ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode(""))));
        this.stopSelf();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result are ignored.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult recognitionResult = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = recognitionResult.getMostProbableActivity();
            switch (mostProbableActivity.getType()) {
                // Only these six types are stored and posted; UNKNOWN, TILTING and any other type
                // are dropped.
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.STILL:
                case DetectedActivity.WALKING:
                case DetectedActivity.RUNNING:
                    lastResult = recognitionResult;
                    EventBus.getDefault().post(recognitionResult);
                    break;
                default:
                    break;
            }
        }
    }

    private String getActivityName(int activityType) {
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                return ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode(""));
            case DetectedActivity.ON_BICYCLE:
                return ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode(""));
            case DetectedActivity.ON_FOOT:
                return ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode(""));
            case DetectedActivity.STILL:
                return ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode(""));
            case DetectedActivity.UNKNOWN:
                return ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode(""));
            case DetectedActivity.TILTING:
                return ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode(""));
            case DetectedActivity.WALKING:
                return ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode(""));
            case DetectedActivity.RUNNING:
                return ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode(""));
            default:
                return ActivityRecognitionService$Constants.decryptString(BootReceiver$BackgroundGeolocationService.decode(""));
        }
    }

}
