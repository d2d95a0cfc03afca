/*
 * Reposts activity recognition results from the intents this IntentService handles on the default
 * EventBus, but only when the most probable activity is one of six movement or rest types. The
 * posted object is the whole ActivityRecognitionResult, not just the winning type. When EventBus
 * delivers a NoSubscriberEvent to this service, the handler logs a warning and stops the service.
 * A separate lookup maps detected type codes to label strings, with a default label for any other
 * code.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

/**
 * Posts activity recognition results to the EventBus for IN_VEHICLE, ON_BICYCLE, ON_FOOT, STILL,
 * WALKING and RUNNING.
 */
public class ActivityRecognitionService extends IntentService {
    private static final String logTag = TSLog.notice_2(Constants.decryptString(""));

    public ActivityRecognitionService() {
        super(TSLog.notice_2(Constants.decryptString("")));
    }
    /**
     * EventBus, NoSubscriberEvent: a posted event found no subscriber, so the service stops.
     */
    @Subscribe
    public void onEventMainThread (NoSubscriberEvent event) {
        TSLog.w(TSLog.notice_2(Constants.decryptString("")));
        stopSelf();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a recognition result are ignored.
        if(ActivityRecognitionResult.hasResult(intent)){
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            // Only the top activity decides: a result whose most probable type is TILTING, UNKNOWN
            // or any other code falls through and is not posted, even if a listed type follows
            // close behind. Subscribers still receive every detected activity in the posted
            // result.
            switch(result.getMostProbableActivity().getType()) {
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.WALKING:
                case DetectedActivity.RUNNING:
                case DetectedActivity.STILL:
                    EventBus.getDefault().post(result);
                    break;
            }
        }
    }

    /**
     * Each known DetectedActivity code returns its own label, and any unlisted code takes the
     * default branch.
     */
    private String getActivityName(int detectedActivityType) {
        switch(detectedActivityType) {
            case DetectedActivity.IN_VEHICLE:
                return TSLog.notice_2(Constants.decryptString(""));
            case DetectedActivity.ON_BICYCLE:
                return TSLog.notice_2(Constants.decryptString(""));
            case DetectedActivity.ON_FOOT:
                return TSLog.notice_2(Constants.decryptString(""));
            case DetectedActivity.RUNNING:
                return TSLog.notice_2(Constants.decryptString(""));
            case DetectedActivity.STILL:
                return TSLog.notice_2(Constants.decryptString(""));
            case DetectedActivity.TILTING:
                return TSLog.notice_2(Constants.decryptString(""));
            case DetectedActivity.WALKING:
                return TSLog.notice_2(Constants.decryptString(""));
            case DetectedActivity.UNKNOWN:
                return TSLog.notice_2(Constants.decryptString(""));
            default:
                return TSLog.notice_2(Constants.decryptString(""));
        }
    }
}
