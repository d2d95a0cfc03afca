/*
 * Feeds GeofenceService GeofencingEvents packed into an explicit intent, the way the platform
 * delivers them, and checks what it posts on the default EventBus. An error-free event is posted
 * with its transition, triggering location and geofences, in arrival order. An event carrying an
 * error code is dropped. Each send builds a new service and handles its intent on the test thread,
 * so posts are in place when send returns.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import com.dorbefen.locationmanager.Singletons;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceServiceTest {
    /**
     * Holds events in the order the service posted them, so index 0 is the first send.
     */
    private final List<GeofencingEvent> posted = new ArrayList<>();

    @Subscribe public void onGeofence(GeofencingEvent event) { posted.add(event); }

    @Before
    public void setUp() {
        Singletons.reset();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /** What the device sends through the geofencing PendingIntent (an explicit intent to the service). */
    private void send(int errorCode, int transition, double latitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        // The request id is the only geofence field set, and the only one the assertions read
        // back.
        Geofence home = new Geofence.Builder().setRequestId("home").build();
        Intent intent = new Intent();
        // putInto writes the event into the intent's extras, which is where the service reads it
        // from.
        new GeofencingEvent(errorCode, transition, List.of(home), location).putInto(intent);
        Robolectric.buildIntentService(GeofenceService.class, intent).create().handleIntent();
    }

    @Test
    public void enterAndExitArePostedWithTheTriggeringLocation() {
        // Error code -1 counts as no error here: both the enter and exit events are posted.
        send(-1, Geofence.GEOFENCE_TRANSITION_ENTER, 45.5);
        send(-1, Geofence.GEOFENCE_TRANSITION_EXIT, 46.5);

        assertEquals(2, posted.size());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, posted.get(0).getGeofenceTransition());
        assertEquals(45.5, posted.get(0).getTriggeringLocation().getLatitude(), 0.0);
        assertEquals("home", posted.get(0).getTriggeringGeofences().get(0).getRequestId());
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, posted.get(1).getGeofenceTransition());
        assertEquals(46.5, posted.get(1).getTriggeringLocation().getLatitude(), 0.0);
    }

    @Test
    public void anEventWithAnErrorIsNotPosted() {
        // With error code 1000 the same enter event is dropped and nothing reaches the bus.
        send(1000, Geofence.GEOFENCE_TRANSITION_ENTER, 45.5);
        assertTrue(posted.isEmpty());
    }
}
