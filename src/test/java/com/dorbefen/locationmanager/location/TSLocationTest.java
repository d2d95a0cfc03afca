/*
 * Checks how TSLocation renders a platform Location as JSON under TSConfig. It covers three cases:
 * with configured extras merged in, with a location template whose placeholders are filled from
 * the fix, and with a template naming a value the fix lacks. setUp builds one fix with fixed
 * coordinates, speed, accuracy and a zero time. Each test commits its own config change before
 * rendering.
 */
package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.location.Location;

import com.dorbefen.locationmanager.Singletons;
import com.dorbefen.locationmanager.adapter.TSConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSLocationTest {
    private TSConfig config;
    private TSLocation location;

    @Before
    public void setUp() {
        Singletons.reset();
        config = TSConfig.getInstance(RuntimeEnvironment.getApplication());
        Location fix = new Location("gps");
        fix.setLatitude(45.5);
        fix.setLongitude(-73.25);
        fix.setSpeed(12.5f);
        fix.setAccuracy(8f);
        // Time zero is the epoch, so the expected timestamp is 1970-01-01T00:00:00.000Z.
        fix.setTime(0L);
        location = new TSLocation(fix);
    }

    @Test
    public void rendersTheFixWithTheConfiguredExtras() throws Exception {
        // The keys of the extras object appear at the top level of the rendered JSON, beside
        // coords, uuid and timestamp.
        config.updateWithBuilder().setExtras(new JSONObject().put("route", 7)).commit();

        JSONObject json = location.renderJson(config);

        JSONObject coords = json.getJSONObject("coords");
        assertEquals(45.5, coords.getDouble("latitude"), 0.0);
        assertEquals(-73.25, coords.getDouble("longitude"), 0.0);
        assertEquals(12.5, coords.getDouble("speed"), 0.0);
        assertEquals(8.0, coords.getDouble("accuracy"), 0.0);
        assertEquals(location.getUUID(), json.getString("uuid"));
        assertEquals("1970-01-01T00:00:00.000Z", json.getString("timestamp"));
        assertEquals(7, json.getInt("route"));
    }

    @Test
    public void aLocationTemplateIsFilledWithTheFixesValues() throws Exception {
        // Each <%=name%> placeholder is replaced by the fix's value, so lat renders as 45.5 and
        // speed as 12.5.
        config.updateWithBuilder().setLocationTemplate("{\"lat\":<%=latitude%>,\"speed\":<%=speed%>}").commit();

        JSONObject json = location.renderJson(config);

        assertEquals(45.5, json.getDouble("lat"), 0.0);
        assertEquals(12.5, json.getDouble("speed"), 0.0);
    }

    @Test
    public void aTemplateKeyWithoutAValueIsRefused() {
        // setUp never sets a vertical accuracy, so altitudeAccuracy has no value and rendering
        // throws IllegalArgumentException.
        config.updateWithBuilder().setLocationTemplate("{\"lat\":<%=altitudeAccuracy%>}").commit();

        assertThrows(IllegalArgumentException.class, () -> location.renderJson(config));
    }
}
