/*
 * Starts a TSWatchPositionRequest under three setups and records what comes back: no permission,
 * permission with no enabled provider, and both granted. One list collects both the callback's
 * answers and the WatchPositionResult events posted on EventBus, so each test checks the whole
 * sequence in a single assertion. The subscriber is registered in setUp and removed in tearDown.
 */
package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.Singletons;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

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
public class TSWatchPositionRequestTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Callback locations, error codes and posted WatchPositionResult events, in arrival order.
     */
    private final List<Object> answers = new ArrayList<>();
    private LocationManager platform;

    @Subscribe
    public void onWatchPosition(WatchPositionResult result) {
        answers.add(result);
    }

    @Before
    public void setUp() {
        Singletons.reset();
        EventBus.getDefault().register(this);
        platform = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds a watch with a one-second interval whose callback writes into answers, starts it, and
     * idles the main looper so anything the start posted has run before the test looks.
     */
    private TSWatchPositionRequest start() {
        TSWatchPositionRequest request = new TSWatchPositionRequest.Builder(context).setInterval(1000L)
                .setCallback(new TSLocationCallback() {
                    @Override public void onLocation(TSLocation location) { answers.add(location); }
                    @Override public void onError(Integer error) { answers.add(error); }
                }).build();
        request.start();
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    @Test
    public void withoutLocationPermissionTheCallbackIsDenied() {
        start();
        // Without permission the start yields exactly one DENIED error and nothing else.
        assertEquals(List.of(TSLocationManager.LOCATION_ERROR_DENIED), answers);
    }

    @Test
    public void withLocationServicesOffTheCallbackIsDenied() {
        // the permission the code checks is named by a hidden string, which decodes to ""
        shadowOf(context).grantPermissions("", Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        // Permission is granted here, yet no provider is enabled, so the answer is again a single
        // DENIED error.
        assertEquals(List.of(TSLocationManager.LOCATION_ERROR_DENIED), answers);
    }

    @Test
    public void theLicenceCheckKeepsTheWatchFromStarting() {
        shadowOf(context).grantPermissions("", Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(platform).setProviderEnabled("", true);
        // With permission and an enabled provider both in place, the start answers nothing.
        TSWatchPositionRequest request = start();

        shadowOf(platform).simulateLocation(TSLocationManagerTest.fix(45.5, -73.5));
        shadowOf(Looper.getMainLooper()).idle();

        // Even a fed fix brings neither a callback answer nor a WatchPositionResult event.
        assertTrue(answers.isEmpty());
        // Stops updates so the request does not outlive the test.
        request.stopLocationUpdates();
    }
}
