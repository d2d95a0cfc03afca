/*
 * Runs LocationService's intent handling directly under Robolectric and watches the default
 * EventBus for what it posts: a LocationResult, a HeartbeatEvent or a StopTimeoutEvent. setUp
 * clears the singletons and registers this instance for those three types, and tearDown
 * unregisters it. As a result, posted only ever holds posts made during the current test.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.google.android.gms.location.LocationResult;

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
public class LocationServiceTest {
    /**
     * One list for all three types keeps the order in which mixed events arrived.
     */
    private final List<Object> posted = new ArrayList<>();

    @Subscribe public void onLocations(LocationResult result) { posted.add(result); }
    @Subscribe public void onHeartbeat(HeartbeatEvent event) { posted.add(event); }
    @Subscribe public void onStopTimeout(StopTimeoutEvent event) { posted.add(event); }

    @Before
    public void setUp() {
        Singletons.reset();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private void handle(Intent intent) {
        // handleIntent calls onHandleIntent on the test thread, so everything the service posts is
        // in posted when handle returns.
        Robolectric.buildIntentService(LocationService.class, intent).create().handleIntent();
    }

    @Test
    public void anIntentCarryingALocationResultIsPostedOnEventBus() {
        Location first = new Location("gps");
        first.setLatitude(45.5);
        Location second = new Location("gps");
        second.setLatitude(46.5);
        Intent intent = new Intent("locationUpdate");
        // putInto stores the result in the intent as an extra. Two fixes with latitudes 45.5 and
        // 46.5 let the assertions check that their order survives.
        LocationResult.create(List.of(first, second)).putInto(intent);

        handle(intent);

        // The whole result arrives as a single post, not one post per location.
        assertEquals(1, posted.size());
        List<Location> locations = ((LocationResult) posted.get(0)).getLocations();
        assertEquals(45.5, locations.get(0).getLatitude(), 0.0);
        assertEquals(46.5, locations.get(1).getLatitude(), 0.0);
    }

    /** The event names are hidden strings ("" each): every action "contains" the location event's name. */
    @Test
    public void heartbeatAndStopTimeoutActionsAreTakenForLocationUpdates() {
        // None of these intents carries a LocationResult extra. Whatever branch handles them, they
        // produce no post of any of the three watched types.
        handle(new Intent(LocationService.EVENT_HEARTBEAT));
        handle(new Intent(LocationService.EVENT_STOP_TIMEOUT));
        handle(new Intent("heartbeat"));
        assertTrue(posted.isEmpty());
    }
}
