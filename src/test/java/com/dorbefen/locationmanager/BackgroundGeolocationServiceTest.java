/*
 * Robolectric tests of how BackgroundGeolocationService starts, is destroyed and answers pace
 * changes, seen through the StartedEvent and SettingsFailureEvent posts it makes on the default
 * EventBus. Without the permission, the service stops itself and posts nothing. With the
 * permission granted, it posts two settings failures and then a not-started event, then stops and
 * unregisters, so a pace change posted on the bus goes unanswered. A pace change handed directly
 * to a service that was only created is answered with a failure.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Both event types go into one list, so tests can check the order in which they were posted.
     */
    private final List<Object> posted = new ArrayList<>();

    @Subscribe public void onStarted(StartedEvent event) { posted.add(event); }
    @Subscribe public void onSettingsFailure(SettingsFailureEvent event) { posted.add(event); }

    @Before
    public void setUp() {
        Singletons.reset();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private ServiceController<BackgroundGeolocationService> start() {
        // Create is followed by onStartCommand with flags 0 and start id 1. The controller is
        // returned so tests can get the instance or destroy it.
        return Robolectric.buildService(BackgroundGeolocationService.class, new Intent()).create().startCommand(0, 1);
    }

    @Test
    public void withoutLocationPermissionTheServiceStopsItself() {
        // No permission is granted in this test.
        BackgroundGeolocationService service = start().get();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(BackgroundGeolocationService.isRunning());
        // Nothing at all is posted, so the service stops before it sends any start or failure
        // event.
        assertTrue(posted.isEmpty());
    }

    @Test
    public void theLicenceCheckRefusesTheStartAndAPaceChangeFindsNoService() {
        // the permission the code checks is named by a hidden string, which decodes to ""
        shadowOf(context).grantPermissions("");
        BackgroundGeolocationService service = start().get();

        assertTrue(shadowOf(service).isStoppedBySelf());
        // The order is part of the check: two SettingsFailureEvents come first, then a
        // StartedEvent whose isStarted is false.
        assertEquals(3, posted.size());
        assertTrue(posted.get(0) instanceof SettingsFailureEvent);
        assertTrue(posted.get(1) instanceof SettingsFailureEvent);
        assertFalse(((StartedEvent) posted.get(2)).isStarted());
        // The service has left the bus, so nothing handles the ChangePaceTask posted below.
        assertFalse(EventBus.getDefault().isRegistered(service));

        List<String> answers = new ArrayList<>();
        EventBus.getDefault().post(new BackgroundGeolocation.ChangePaceTask(true, new TSCallback() {
            @Override public void onSuccess() { answers.add("success"); }
            @Override public void onFailure(String error) { answers.add("failure"); }
        }));
        // Neither callback runs: the task gets no answer at all, not even a failure.
        assertTrue(answers.isEmpty());
    }

    /** onDestroy tears down, then cancels the heartbeat alarm through a service looked up by a hidden name (""). */
    @Test
    public void destroyTearsDownAndMeetsTheHiddenAlarmServiceName() {
        shadowOf(context).grantPermissions("");
        ServiceController<BackgroundGeolocationService> controller = start();

        // Destroying throws, and the exception's top frame is cancelHeartbeat, which shows that
        // teardown reached the heartbeat step.
        NullPointerException e = assertThrows(NullPointerException.class, controller::destroy);

        assertEquals("cancelHeartbeat", e.getStackTrace()[0].getMethodName());
        // Unregistering from the bus happens before the step that throws.
        assertFalse(EventBus.getDefault().isRegistered(controller.get()));
    }

    @Test
    public void aPaceChangeWhileTrackingIsOffIsAnsweredWithAFailure() {
        // The service is only created, with no start command, so tracking is off when the task
        // arrives.
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).create().get();
        List<String> answers = new ArrayList<>();
        service.onChangePaceTask(new BackgroundGeolocation.ChangePaceTask(true, new TSCallback() {
            @Override public void onSuccess() { answers.add("success"); }
            @Override public void onFailure(String error) { answers.add("failure"); }
        }));
        // Exactly one answer arrives: the failure callback, called once.
        assertEquals(1, answers.size());
        assertEquals("failure", answers.get(0));
    }
}
