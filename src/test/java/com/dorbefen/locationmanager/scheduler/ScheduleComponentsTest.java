/*
 * Runs the scheduler's Android entry points, ScheduleJobService and ScheduleAlarmReceiver,
 * directly under Robolectric and watches what they start, stop and post. A job's extras carry an
 * enabled flag that decides whether tracking starts or stops. Each acting run posts a
 * ScheduleEvent, which the test collects through EventBus. The scheduler flag in TSConfig decides
 * whether the job acts at all; with it off, the job finishes itself without starting the service
 * or posting.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.Intent;
import android.os.PersistableBundle;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.Singletons;
import com.dorbefen.locationmanager.adapter.TSConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleComponentsTest {
    // the extras' keys are hidden strings, which decode to ""
    private static final String HIDDEN_KEY = "";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * ScheduleEvents posted during a test, in order.
     */
    private final List<ScheduleEvent> posted = new ArrayList<>();

    @Subscribe
    public void onSchedule(ScheduleEvent event) {
        posted.add(event);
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

    /** The host's JobScheduler hands the job's extras over in JobParameters, whose constructor is not public. */
    private static JobParameters jobParameters(boolean enabled) throws Exception {
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean(HIDDEN_KEY, enabled);
        // Takes the declared constructor with the most parameters; on a tie, the first one found
        // is kept.
        Constructor<?> constructor = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (constructor == null || c.getParameterCount() > constructor.getParameterCount()) {
                constructor = c;
            }
        }
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        // Fills every int parameter with 666, every boolean with false and the PersistableBundle
        // slot with the extras; any other type stays null.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) args[i] = 666;
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == PersistableBundle.class) args[i] = extras;
        }
        // The constructor is not public, so it must be made accessible before newInstance.
        constructor.setAccessible(true);
        return (JobParameters) constructor.newInstance(args);
    }

    private void runJob(boolean enabled) throws Exception {
        // A fresh service for each run, built through its lifecycle so onCreate has run.
        ScheduleJobService service = Robolectric.buildService(ScheduleJobService.class).create().get();
        JobParameters params = jobParameters(enabled);
        // the job then schedules the next event; without a schedule the manager stops, which turns the scheduler
        // off and cancels the job through a JobScheduler looked up by a hidden name
        assertThrows(NullPointerException.class, () -> service.onStartJob(params));
    }

    @Test
    public void theJobStartsAndStopsTrackingAndPostsTheScheduleEvent() throws Exception {
        // The scheduler flag must be on, or the job finishes itself without acting, as the second
        // test shows.
        TSConfig.getInstance(context).setSchedulerEnabled(true);

        runJob(true);
        // An enabled job starts BackgroundGeolocationService.
        assertEquals(BackgroundGeolocationService.class.getName(),
                shadowOf(context).getNextStartedService().getComponent().getClassName());
        // After the run, the scheduler flag reads false.
        assertEquals(false, TSConfig.getInstance(context).getSchedulerEnabled());
        // Turned back on so the second run acts instead of finishing itself.
        TSConfig.getInstance(context).setSchedulerEnabled(true);
        runJob(false);
        // A disabled job stops the same service.
        assertEquals(BackgroundGeolocationService.class.getName(),
                shadowOf(context).getNextStoppedService().getComponent().getClassName());

        // One ScheduleEvent per run, each carrying the job's enabled flag: true, then false.
        assertEquals(2, posted.size());
        assertTrue(posted.get(0).getEnabled());
        assertEquals(false, posted.get(1).getEnabled());
    }

    @Test
    public void withTheSchedulerOffTheJobStopsItselfAndTheAlarmMeetsTheHiddenJobSchedulerName() throws Exception {
        ScheduleJobService service = Robolectric.buildService(ScheduleJobService.class).create().get();
        // The scheduler flag is never set in this test; onStartJob still returns true, but the
        // service stops itself and the job is reported finished.
        assertTrue(service.onStartJob(jobParameters(true)));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).getIsJobFinished());
        // Nothing was started.
        assertNull(shadowOf(context).getNextStartedService());

        Intent alarm = new Intent(context, ScheduleAlarmReceiver.class).putExtra(HIDDEN_KEY, true);
        // The alarm receiver gets the same enabled extra and is expected to throw.
        assertThrows(NullPointerException.class, () -> new ScheduleAlarmReceiver().onReceive(context, alarm));
        // Neither the job nor the alarm posted a ScheduleEvent.
        assertTrue(posted.isEmpty());
    }
}
