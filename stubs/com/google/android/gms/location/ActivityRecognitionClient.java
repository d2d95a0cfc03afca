/*
 * Stand-in for Google Play services' ActivityRecognitionClient (a device service that can't run here): it
 * keeps the PendingIntents that asked for activity updates. No sensor fusion runs here, so no activity is
 * detected by itself: sendResult() is the device's side, and sends a result to every PendingIntent registered.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionClient {
    private static final List<PendingIntent> requests = new ArrayList<>();

    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        synchronized (requests) {
            requests.remove(callbackIntent);
            requests.add(callbackIntent);
        }
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
        synchronized (requests) {
            requests.remove(callbackIntent);
        }
    }

    /**
     * What the device service does when it detects activities: the result goes to each registered PendingIntent;
     * one that was cancelled is dropped.
     */
    public static void sendResult(Context context, ActivityRecognitionResult result) {
        List<PendingIntent> targets;
        synchronized (requests) {
            targets = new ArrayList<>(requests);
        }
        for (PendingIntent target : targets) {
            Intent intent = new Intent();
            result.putInto(intent);
            try {
                target.send(context, 0, intent);
            } catch (PendingIntent.CanceledException e) {
                synchronized (requests) {
                    requests.remove(target);
                }
            }
        }
    }
}
