/*
 * Receives activity-recognition intents from Google Play services and forwards the whole
 * ActivityRecognitionResult on the default EventBus, but only when its most probable activity is
 * one of six movement types. As an IntentService, it handles each intent on a worker thread and
 * stops itself once its queue is empty. When registered on a bus, it also handles EventBus's
 * NoSubscriberEvent by logging a warning and stopping.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class ActivityRecognitionService extends IntentService {
    private static final String TAG = Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));

    public ActivityRecognitionService() {
        super(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
    }

    @Subscribe
   public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))));
        stopSelf();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result are ignored without logging.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity activity = result.getMostProbableActivity();

            // UNKNOWN and TILTING, and any other type not listed, fall through and post nothing.
            // The full result is posted, not just the top activity, so subscribers can read every
            // detected activity and its confidence.
            switch(activity.getType()) {
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.STILL:
                case DetectedActivity.WALKING:
                case DetectedActivity.RUNNING:
                    EventBus.getDefault().post(result);
                    break;
            }
        }
    }

    /**
     * Maps a numeric activity type to a display string, with a separate string for each of 0–5, 7
     * and 8. The code 6 and any other value get the fallback string.
     */
    private String activityName(int activityType) {
        switch(activityType) {
            case 0: return Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));
            case 1: return Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));
            case 2: return Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));
            case 3: return Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));
            case 4: return Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));
            case 5: return Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));
            case 7: return Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));
            case 8: return Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));
        }
        return Constants.decryptStringPrimary(Constants.decryptStringSecondary(""));
    }
}
