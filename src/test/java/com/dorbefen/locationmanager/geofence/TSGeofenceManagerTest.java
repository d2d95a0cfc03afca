/*
 * Tests TSGeofenceManager against geofences stored through GeofenceDAO. After start() and one
 * location update routed through the tracking service, the manager registers with GeofencingClient
 * only the stored geofences within the proximity radius. It removes them all on stop and adds more
 * when the radius is widened. It also notifies listeners of changes and refuses a geofence with no
 * latitude. Each test resets the singletons and grants fine location permission before any manager
 * is created.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.Singletons;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGeofencesChangeCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TSGeofenceManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Singletons.reset();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** "home" is 110 m from the location, "park" 330 m, "work" 11 km; "shop" (220 m) notifies of nothing: refused. */
    private TSGeofenceManager startAtTheLocation() throws Exception {
        // Each 0.001 degree of latitude is about 111 m, so home (45.001) is about 110 m away, park
        // (45.003) about 330 m and work (45.1) about 11 km. With a 1000 m radius only home and
        // park qualify. shop sets no notify flag and is not stored.
        GeofenceDAO.getInstance(context).create(new JSONArray(
                "[{identifier: 'home', latitude: 45.001, longitude: -73.0, radius: 100, notifyOnEntry: true},"
                + " {identifier: 'park', latitude: 45.003, longitude: -73.0, radius: 200, notifyOnExit: true},"
                + " {identifier: 'shop', latitude: 45.002, longitude: -73.0, radius: 50},"
                + " {identifier: 'work', latitude: 45.1, longitude: -73.0, radius: 100, notifyOnEntry: true}]"));
        TSGeofenceManager manager = TSGeofenceManager.getInstance(context);
        // start comes before the location update. The manager picks nearby geofences from the
        // location it is handed afterwards.
        manager.start();
        // the tracking service hands each location update on to the manager
        Robolectric.buildService(BackgroundGeolocationService.class).create().get()
                .onLocationResult(LocationResult.create(List.of(at(45.0, -73.0))));
        return manager;
    }

    /** The proximity radius is TSConfig's default, 1000 m. */
    @Test
    public void startMonitorsTheStoredGeofencesNearTheLocationAndStopRemovesThem() throws Exception {
        TSGeofenceManager manager = startAtTheLocation();
        // monitored is keyed by request id; shop is absent because it was refused, and work lies
        // beyond 1000 m.
        assertEquals(Set.of("home", "park"), GeofencingClient.monitored(context).keySet());

        manager.stop();
        assertTrue(GeofencingClient.monitored(context).isEmpty());
    }

    /** Listeners are kept under a hidden method name (""). */
    @Test
    public void aListenerThatRemovesItselfOnAChangeLeavesTheDispatchWhole() throws Exception {
        final TSGeofenceManager manager = startAtTheLocation();
        final List<GeofencesChangeEvent> heard = new ArrayList<>();
        // The listener removes itself from inside its own notification. One event is heard, and
        // the removal neither breaks the dispatch nor stops stop() from clearing monitoring.
        manager.addCallback(new TSGeofencesChangeCallback() {
            @Override
            public void onGeofencesChange(GeofencesChangeEvent event) {
                heard.add(event);
                manager.removeCallback("", this);
            }
        });
        manager.stop();
        assertEquals(1, heard.size());
        assertTrue(GeofencingClient.monitored(context).isEmpty());
    }

    /** The manager asks TSConfig whether a field of a hidden name ("") changed: after any change it has. */
    @Test
    public void aWiderProximityRadiusIsAppliedOnTheNextConfigChange() throws Exception {
        startAtTheLocation();
        // 20000 m reaches work at about 11 km, so all three stored geofences should become
        // monitored.
        TSConfig.getInstance(context).updateWithBuilder().setGeofenceProximityRadius(20000L).commit();

        // The loop polls every 20 ms and gives up after 5 s, so a missing update fails the
        // assertion instead of hanging.
        long end = System.currentTimeMillis() + 5000; // the manager hears of the change on an EventBus thread
        while (GeofencingClient.monitored(context).size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(Set.of("home", "park", "work"), GeofencingClient.monitored(context).keySet());
    }

    @Test
    public void aGeofenceWithoutLatitudeIsRefused() throws Exception {
        final List<String> failures = new ArrayList<>();
        // The JSON has no latitude, so addGeofence reports through onFailure.
        TSGeofenceManager.getInstance(context).addGeofence(
                new JSONObject("{identifier: 'home', longitude: -73.0, radius: 100, notifyOnEntry: true}"),
                new TSCallback() {
                    @Override public void onSuccess() { failures.add("success"); }
                    @Override public void onFailure(String error) { failures.add(error); }
                });
        // failures records both outcomes, so a single entry shows exactly one callback ran and it
        // was not onSuccess.
        assertEquals(1, failures.size());
        assertTrue(failures.get(0), failures.get(0).startsWith("Geofence without latitude"));
        // Nothing is written to the DAO for the refused geofence.
        assertEquals(0, GeofenceDAO.getInstance(context).count());
    }
}
