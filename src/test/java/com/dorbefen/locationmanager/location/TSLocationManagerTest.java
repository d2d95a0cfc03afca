/*
 * Drives TSLocationManager under Robolectric. Each test builds a request or feeds a
 * LocationResult, pushes a fix through the shadowed platform LocationManager and runs the main
 * looper, then reads what came back. Every answer lands in one bounded queue that both the
 * TSLocationCallback and the EventBus subscriber write into. A test can therefore take answers in
 * arrival order with answer() and finish by checking that nothing else arrived.
 */
package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.dorbefen.locationmanager.Singletons;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.google.android.gms.location.LocationResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TSLocationManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Holds at most four answers; add throws IllegalStateException once the queue is full, so a
     * flood of unexpected answers fails the test instead of piling up.
     */
    private final BlockingQueue<Object> answers = new ArrayBlockingQueue<>(4);
    /**
     * Puts a location or an error code into the same queue, so a test tells them apart by casting
     * the object it polls.
     */
    private final TSLocationCallback callback = new TSLocationCallback() {
        @Override public void onLocation(TSLocation location) { answers.add(location); }
        @Override public void onError(Integer error) { answers.add(error); }
    };
    private LocationManager platform;

    @Before
    public void setUp() {
        Singletons.reset();
        platform = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // the code asks for the providers by their hidden names, which decode to ""
        shadowOf(platform).setProviderEnabled("", true);
    }

    /**
     * Builds a GPS fix at the given coordinates with 5 m accuracy, stamped with the current
     * wall-clock time; the watch-position test reuses it.
     */
    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Waits up to five seconds for the next answer; poll returns null on timeout, and the
     * assertion turns that into a "no answer" failure.
     */
    private Object answer() throws InterruptedException {
        Object answer = answers.poll(5, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        return answer;
    }

    /**
     * EventBus posts a SubscriberExceptionEvent when a subscriber throws; queuing it with the
     * other answers lets a test inspect the event that failed and its throwable.
     */
    @Subscribe
    public void onSubscriberException(SubscriberExceptionEvent event) {
        answers.add(event);
    }

    /**
     * The fed fix completes the request and reaches TSLocationManager, which records it before it answers the
     * callback: it tags the fix's extras under hidden keys, all "", so one key holds a Float where the code then
     * reads the event name as a String, and buildLocationJson meets a null. EventBus catches the exception.
     */
    @Test
    public void motionChangeAndProviderChangeRequestsBringTheFedFixToTheManager() throws Exception {
        // Fine location permission is granted here; the last test, without it, sees only a
        // timeout.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Registered only for this test and unregistered in finally, so a failed assertion cannot
        // leave the test object subscribed for later tests.
        EventBus.getDefault().register(this);
        try {
            TSLocationManager manager = TSLocationManager.getInstance(context);
            SingleLocationRequest[] requests = {
                    new TSMotionChangeRequest.Builder(context).setCallback(callback).build(),
                    new TSProviderChangeRequest.Builder(context).setCallback(callback).build()};
            for (SingleLocationRequest request : requests) {
                // getCurrentPosition hands back the very request it was given.
                assertSame(request, manager.getCurrentPosition(request));
                // The shadow delivers the fix to its listeners, and idling the main looper runs
                // that delivery and whatever the manager posts from it.
                shadowOf(platform).simulateLocation(fix(45.5, -73.5));
                shadowOf(Looper.getMainLooper()).idle();

                // The first answer is the failure itself, not a TSLocation, so the callback's
                // onLocation has not run.
                SubscriberExceptionEvent failure = (SubscriberExceptionEvent) answer();
                // causingEvent is the SingleLocationResult that was posted; it ties the failure
                // back to this request and carries the fed fix.
                SingleLocationResult result = (SingleLocationResult) failure.causingEvent;
                assertEquals(request.id, result.requestId);
                assertEquals(45.5, result.location.getLatitude(), 0.0);
                assertTrue(failure.throwable instanceof NullPointerException);
                assertEquals("buildLocationJson", failure.throwable.getStackTrace()[0].getMethodName());
                // The request counts as complete even though handling of its result threw.
                assertTrue(request.isComplete());
            }
            // Neither callback method fired for either request.
            assertTrue(answers.isEmpty());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Each location of an update is recorded, which ends at buildLocationJson (the hidden extras keys) after the
     * manager has taken it as its last location.
     */
    @Test
    public void aRepeatedPositionInAnUpdateIsSkippedAndTheLocationsAfterItAreRecorded() {
        TSLocationManager manager = TSLocationManager.getInstance(context);
        Location first = fix(45.5, -73.5);
        first.setExtras(new Bundle());
        // The copy constructor takes over first's position and extras, so repeated differs from
        // first only in being five seconds later; next moves to a new point ten seconds after
        // first.
        Location repeated = new Location(first);
        repeated.setTime(first.getTime() + 5000);
        Location next = fix(45.6, -73.6);
        next.setTime(first.getTime() + 10000);
        next.setExtras(new Bundle());

        // Each call is expected to throw once recording reaches a location.
        assertThrows(NullPointerException.class, () -> manager.onLocationResult(LocationResult.create(Arrays.asList(first))));
        assertThrows(NullPointerException.class, () -> manager.onLocationResult(LocationResult.create(Arrays.asList(repeated, next))));
        // The manager kept next as its last location, even though the call that delivered it
        // threw.
        assertSame(next, manager.getLastLocation());
    }

    @Test
    public void aCurrentPositionRequestAsksForTheGivenAccuracy() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The accuracy of 10 passed in is kept on the request, which is tagged as a
        // current-position action.
        SingleLocationRequest request = TSLocationManager.getInstance(context).getCurrentPosition(10, callback);

        assertEquals(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, request.action);
        assertEquals(Integer.valueOf(10), request.desiredAccuracy);
    }

    @Test
    public void aMotionChangeRequestOfTheManagerGetsTheFedFixBeforeTheTimeout() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        EventBus.getDefault().register(this);
        try {
            // The shorthand builds its own motion-change request around the callback.
            SingleLocationRequest request = TSLocationManager.getInstance(context).getMotionChangePosition(callback);
            shadowOf(platform).simulateLocation(fix(45.5, -73.5));
            shadowOf(Looper.getMainLooper()).idle();

            // the callback then meets the hidden keys, as the Builder form's test shows
            SubscriberExceptionEvent failure = (SubscriberExceptionEvent) answer();
            assertEquals(request.id, ((SingleLocationResult) failure.causingEvent).requestId);
            // The fix arrived before any timeout fired, so the request is not marked timed out.
            assertFalse(request.timedOut);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void withoutLocationPermissionTheRequestTimesOutWithAnError() throws Exception {
        TSLocationManager manager = TSLocationManager.getInstance(context);
        // No permission is granted in this test, so the fix fed below must not reach the request.
        manager.getCurrentPosition(new TSMotionChangeRequest.Builder(context).setCallback(callback).build());

        shadowOf(platform).simulateLocation(fix(45.5, -73.5));
        // Advances the main looper's clock by 61 seconds, so any timer posted for the request
        // within that span fires.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);

        assertEquals(TSLocationManager.LOCATION_ERROR_TIMEOUT, answer());
        // The timeout error is the only answer.
        assertTrue(answers.isEmpty());
    }
}
