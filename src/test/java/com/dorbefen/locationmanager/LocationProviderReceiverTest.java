/*
 * Checks that a providers-changed broadcast reaching the receiver becomes one
 * LocationProviderChangeEvent on the default EventBus, and that the event reports the location
 * permission as granted. The test subscribes itself to the bus for the duration of the send only.
 * Unregistering in finally keeps this instance off the process-wide bus for later tests even if
 * the send throws.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationProviderReceiverTest {
    /**
     * Filled by onProviderChange as the bus delivers events, then read by the assertions once the
     * looper has run.
     */
    private final List<LocationProviderChangeEvent> posted = new ArrayList<>();

    @Subscribe
    public void onProviderChange(LocationProviderChangeEvent event) {
        posted.add(event);
    }

    @Test
    public void aProvidersChangedBroadcastIsPostedAsALocationProviderChangeEvent() {
        Application context = RuntimeEnvironment.getApplication();
        // the permission the event checks is named by a hidden string, which decodes to ""
        shadowOf(context).grantPermissions("");
        EventBus.getDefault().register(this);
        try {
            context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
            // Running the main looper lets the receiver handle the broadcast and post while this
            // instance is still registered.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // Exactly one event: the broadcast was handled once and produced a single post.
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).isPermissionGranted());
    }
}
