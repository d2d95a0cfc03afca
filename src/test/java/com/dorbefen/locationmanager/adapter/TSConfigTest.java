/*
 * Tests TSConfig's two edit paths: Builder edits applied by one commit, and JSON updates. It also
 * covers onChange listeners keyed by field name, ConfigChangeEvent posts on the default EventBus,
 * toJson output, and what a newly built TSConfig does with settings already stored in
 * SharedPreferences. setUp clears the singletons, so getInstance returns a config for this test's
 * application. It then registers the instance to collect config events.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.dorbefen.locationmanager.Singletons;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TSConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One entry per ConfigChangeEvent posted, so its size counts commits that the config treated
     * as changes.
     */
    private final List<ConfigChangeEvent> events = new ArrayList<>();

    @Subscribe
    public void onConfigChange(ConfigChangeEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        Singletons.reset();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void builderEditsAreAppliedPostedAndSerialized() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        assertTrue(config.isFirstBoot());
        // A one-element array, because a lambda can only change captured state through a reference
        // that stays effectively final.
        int[] calls = {0};
        // the code keys each change by its field's hidden name, which decodes to ""
        config.onChange("", () -> calls[0]++);
        // Adding 100 makes the total tell the listeners apart: 1 means only the first ran, 100
        // only this one, 101 both. The expected 1 shows this listener, keyed by the plain name, is
        // not called.
        config.onChange("distanceFilter", () -> calls[0] += 100);

        // Four fields are set on one builder and applied by a single commit.
        config.updateWithBuilder()
                .setDistanceFilter(50f)
                .setStopTimeout(7L)
                .setUrl("http://127.0.0.1/locations")
                .setDebug(true)
                .commit();

        assertEquals(50f, config.getDistanceFilter(), 0f);
        assertEquals(Long.valueOf(7), config.getStopTimeout());
        assertTrue(config.hasUrl());
        assertTrue(config.getDebug());
        // One commit that changes four fields runs the matching listener once and posts one event,
        // not one per field.
        assertEquals(1, calls[0]);
        assertEquals(1, events.size());
        // The event hands back the very context that was passed to getInstance.
        assertSame(context, events.get(0).getContext());

        JSONObject json = config.toJson();
        // toJson keys fields by their plain names; 50f reads back as the double 50.0.
        assertEquals(50.0, json.getDouble("distanceFilter"), 0.0);
        assertEquals(7L, json.getLong("stopTimeout"));
        assertEquals("http://127.0.0.1/locations", json.getString("url"));

        // reset() looks each setter up by a hidden prefix, finds none, and only commits the edit again
        config.reset();
        assertEquals(50f, config.getDistanceFilter(), 0f);
        assertEquals(2, events.size());
    }

    @Test
    public void aScheduleCutToPartOfItselfIsAChangeAndANullScheduleKeepsTheOldOne() {
        TSConfig config = TSConfig.getInstance(context);
        // Copied into an ArrayList because setSchedule takes that type; the starting schedule has
        // two entries.
        config.updateWithBuilder().setSchedule(new ArrayList<>(Arrays.asList("1-7 09:00-17:00", "1 18:00-19:00"))).commit();
        int[] calls = {0};
        config.onChange("", () -> calls[0]++);

        // Dropping the second entry counts as a change: the listener runs once and the one-entry
        // list replaces the old one.
        config.updateWithBuilder().setSchedule(new ArrayList<>(Arrays.asList("1-7 09:00-17:00"))).commit();
        assertEquals(1, calls[0]);
        assertEquals(Arrays.asList("1-7 09:00-17:00"), config.getSchedule());

        // The cast selects the ArrayList overload for a null argument. The commit then leaves the
        // stored one-entry schedule as it was.
        config.updateWithBuilder().setSchedule((ArrayList<String>) null).commit();
        assertEquals(Arrays.asList("1-7 09:00-17:00"), config.getSchedule());
    }

    @Test
    public void jsonSettingsAreLookedUpThroughHiddenSetterNamesAndDropped() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        // Five keys of different JSON types (double, boolean, int and two strings) are all ignored
        // alike. Every getter below still returns its default, no url is set, and no event is
        // posted.
        config.updateWithJSONObject(new JSONObject()
                .put("distanceFilter", 75.5)
                .put("stopOnTerminate", false)
                .put("heartbeatInterval", 60)
                .put("url", "http://127.0.0.1/")
                .put("desiredAccuracy", "high"));

        assertEquals(TSConfig.DEFAULT_DISTANCE_FILTER, config.getDistanceFilter(), 0f);
        assertTrue(config.getStopOnTerminate());
        assertEquals(Integer.valueOf(TSConfig.DEFAULT_HEARTBEAT_INTERVAL), config.getHeartbeatInterval());
        assertFalse(config.hasUrl());
        assertEquals(Integer.valueOf(TSConfig.DEFAULT_DESIRED_ACCURACY), config.getDesiredAccuracy());
        assertTrue(events.isEmpty());
    }

    @Test
    public void aFreshInstanceResetsTheStoredConfigurationWhenTheLicenceCheckFails() {
        TSConfig.getInstance(context).updateWithBuilder().setDistanceFilter(50f).commit();
        // A commit stores the whole builder as JSON in SharedPreferences, under the Builder class
        // name as key.
        String stored = context.getSharedPreferences("", 0).getString(TSConfig.Builder.class.getName(), null);
        assertNotNull(stored);
        assertTrue(stored.contains("\"distanceFilter\":50"));

        // Built directly rather than through getInstance, so it reads the preferences written
        // above.
        TSConfig fresh = new TSConfig(context);

        // Not a first boot, because stored preferences already exist, unlike the config created on
        // empty preferences in the first test.
        assertFalse(fresh.isFirstBoot());
        assertEquals(TSConfig.DEFAULT_DISTANCE_FILTER, fresh.getDistanceFilter(), 0f);
        stored = context.getSharedPreferences("", 0).getString(TSConfig.Builder.class.getName(), null);
        // The stored JSON is rewritten as well, now holding distanceFilter 10 instead of 50.
        assertTrue(stored.contains("\"distanceFilter\":10"));
    }
}
