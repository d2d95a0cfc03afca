/*
 * Stand-in for Google Play services' ActivityRecognition (a device service that can't run here): the entry
 * point of the activity-recognition client. Only the members this project uses.
 */
package com.google.android.gms.location;

import android.content.Context;

public class ActivityRecognition {
    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient();
    }
}
