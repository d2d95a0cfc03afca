/*
 * Robolectric tests that results sent to the intent registered by startActivityUpdates are posted
 * on the default EventBus as ActivityRecognitionResult events and kept as the last result. They
 * also check that stopActivityUpdates stops delivery and that TILTING and UNKNOWN results are
 * never posted. The test instance subscribes itself and gathers every post in posted.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by onActivity in the order posts arrive. JUnit makes a new test instance for each
     * test, so the list starts empty.
     */
    private final List<ActivityRecognitionResult> posted = new ArrayList<>();

    @Subscribe
    public void onActivity(ActivityRecognitionResult result) {
        posted.add(result);
    }

    @Before
    public void setUp() {
        Singletons.reset();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default bus is shared by all tests, so a finished test instance must stop getting
        // events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The given type has confidence 70, against 20 and 10 for the other two, so
     * getMostProbableActivity should return it.
     */
    private static ActivityRecognitionResult result(int mostProbable) {
        List<DetectedActivity> activities = new ArrayList<>();
        activities.add(new DetectedActivity(DetectedActivity.STILL, 20));
        activities.add(new DetectedActivity(mostProbable, 70));
        activities.add(new DetectedActivity(DetectedActivity.ON_FOOT, 10));
        return new ActivityRecognitionResult(activities, 0L);
    }

    /**
     * Runs the service's handling of this one intent on the test thread. Robolectric does not run
     * started services itself, so each test calls this by hand.
     */
    private void handle(Intent intent) {
        Robolectric.buildIntentService(ActivityRecognitionService.class, intent).create().handleIntent();
    }

    @Test
    public void resultsSentToTheRegisteredIntentArePosted() {
        ActivityRecognitionService.startActivityUpdates(context);
        ActivityRecognitionClient.sendResult(context, result(DetectedActivity.IN_VEHICLE));
        // Delivery shows up as a started service intent, which is taken from the application
        // shadow and handled directly.
        Intent intent = shadowOf(context).getNextStartedService();
        handle(intent);

        assertEquals(1, posted.size());
        assertEquals(DetectedActivity.IN_VEHICLE, posted.get(0).getMostProbableActivity().getType());
        assertEquals(70, posted.get(0).getMostProbableActivity().getConfidence());
        // assertSame checks that getLastResult keeps the very object that was posted.
        assertSame(posted.get(0), ActivityRecognitionService.getLastResult());

        ActivityRecognitionService.stopActivityUpdates(context);
        ActivityRecognitionClient.sendResult(context, result(DetectedActivity.WALKING));
        // After stopping, sending a result starts no service, so there is nothing left to handle.
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void tiltingAndUnknownActivitiesAreNotPosted() {
        for (int type : new int[] {DetectedActivity.TILTING, DetectedActivity.UNKNOWN}) {
            Intent intent = new Intent();
            // The result is written straight into a bare intent, skipping registration, so only
            // the service's filtering decides what gets posted.
            result(type).putInto(intent);
            handle(intent);
        }
        assertTrue(posted.isEmpty());
    }
}
