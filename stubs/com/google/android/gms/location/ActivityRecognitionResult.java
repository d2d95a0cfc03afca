/*
 * Stand-in for Google Play services' ActivityRecognitionResult (a device service that can't run here): the
 * activities detected at a time, carried in an intent's extras. Only the members this project uses.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult {
    private static final String EXTRA_TYPES = ActivityRecognitionResult.class.getName() + ".types";
    private static final String EXTRA_CONFIDENCES = ActivityRecognitionResult.class.getName() + ".confidences";
    private static final String EXTRA_TIME = ActivityRecognitionResult.class.getName() + ".time";

    private final List<DetectedActivity> activities;
    private final long time;

    /**
     * An empty list is accepted here, so getMostProbableActivity then returns null; the Play
     * services constructor rejects a result that has no detected activity.
     */
    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time) {
        this.activities = new ArrayList<>(probableActivities);
        this.time = time;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPES);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
        int[] confidences = intent.getIntArrayExtra(EXTRA_CONFIDENCES);
        List<DetectedActivity> activities = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            activities.add(new DetectedActivity(types[i], confidences[i]));
        }
        return new ActivityRecognitionResult(activities, intent.getLongExtra(EXTRA_TIME, 0L));
    }

    /** What the device service does: put the result in the intent it sends. */
    public void putInto(Intent intent) {
        int[] types = new int[activities.size()];
        int[] confidences = new int[activities.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = activities.get(i).getType();
            confidences[i] = activities.get(i).getConfidence();
        }
        intent.putExtra(EXTRA_TYPES, types).putExtra(EXTRA_CONFIDENCES, confidences).putExtra(EXTRA_TIME, time);
    }

    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = null;
        for (DetectedActivity activity : activities) {
            if (best == null || activity.getConfidence() > best.getConfidence()) {
                best = activity;
            }
        }
        return best;
    }
}
