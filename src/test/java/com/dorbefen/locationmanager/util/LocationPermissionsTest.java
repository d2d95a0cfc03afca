/*
 * Checks LocationPermissions against Robolectric's permission shadow. hasLocationPermission
 * follows the grant, and requestLocationPermission answers each listener once: by the
 * PermissionManager's result, or at once when the permission is already granted. When a request
 * actually goes through, a LocationProviderChangeEvent carrying the grant state is posted on
 * EventBus, and the test collects it.
 */
package com.dorbefen.locationmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.intentfilter.androidpermissions.PermissionManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationPermissionsTest {
    // the permission names are hidden strings: they decode to "", and that is the name the code checks
    private static final String HIDDEN_PERMISSION = "";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Listener answers, as "<name> granted" or "<name> denied", in arrival order.
     */
    private final List<String> answers = new ArrayList<>();
    private final List<LocationProviderChangeEvent> events = new ArrayList<>();

    @Subscribe
    public void onProviderChange(LocationProviderChangeEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Tags each answer with its request's name so the order of answers across requests can be
     * checked.
     */
    private PermissionManager.PermissionRequestListener listener(final String name) {
        return new PermissionManager.PermissionRequestListener() {
            @Override public void onPermissionGranted() { answers.add(name + " granted"); }
            @Override public void onPermissionDenied() { answers.add(name + " denied"); }
        };
    }

    @Test
    public void hasLocationPermissionFollowsTheHostsGrant() {
        // Robolectric starts each test with a fresh application and no granted permissions.
        assertFalse(LocationPermissions.hasLocationPermission(context));
        shadowOf(context).grantPermissions(HIDDEN_PERMISSION);
        assertTrue(LocationPermissions.hasLocationPermission(context));
    }

    @Test
    public void requestLocationPermissionAnswersItsListenersThroughThePermissionManager() {
        LocationPermissions.requestLocationPermission(context, listener("first"));
        // Idling the main looper lets the permission manager finish the request; with nothing
        // granted, it is denied.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("first denied"), answers);
        // The request also posted one provider change event, carrying the denied state.
        assertEquals(1, events.size());
        assertFalse(events.get(0).isPermissionGranted());

        // granted while the request waits on the main thread, as a user would in the dialog
        LocationPermissions.requestLocationPermission(context, listener("second"));
        shadowOf(context).grantPermissions(HIDDEN_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
        // The second request sees the grant made before the looper ran, so it answers granted.
        assertEquals(List.of("first denied", "second granted"), answers);
        assertTrue(events.get(1).isPermissionGranted());

        // already granted: answered at once, without a request
        LocationPermissions.requestLocationPermission(context, listener("third"));
        // Answered at once, before any idling.
        assertEquals("third granted", answers.get(2));
        // No event is posted for a request that was already granted.
        assertEquals(2, events.size());
    }
}
