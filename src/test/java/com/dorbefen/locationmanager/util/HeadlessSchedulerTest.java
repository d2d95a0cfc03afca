/*
 * Checks HeadlessScheduler's two paths to the host app's headless code. dispatchEvent creates the
 * configured headless class by name, once, and delivers each event to it through EventBus.
 * notifyHeadless instead schedules a JobScheduler job for the configured service, with the event's
 * data in the job's extras. Configuration goes through TSConfig with verbose logging and a freshly
 * cleared log, so failures can be checked in the stored log lines.
 */
package com.dorbefen.locationmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.dorbefen.locationmanager.Singletons;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.event.HeadlessEvent;
import com.dorbefen.locationmanager.logger.LogDatabaseReader;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeadlessSchedulerTest {
    /** The host app's headless class: the library creates it by name. */
    public static class HostHeadlessTask {
        /**
         * Every instance the library creates, in order; it is static because the library creates
         * the class by name and the test holds no reference to the instances.
         */
        static final List<HostHeadlessTask> created = new ArrayList<>();
        /**
         * The events this instance received through its EventBus subscription.
         */
        final List<HeadlessEvent> received = new ArrayList<>();

        public HostHeadlessTask() {
            created.add(this);
        }

        @Subscribe
        public void onHeadlessEvent(HeadlessEvent event) {
            received.add(event);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Singletons.reset();
        // created is static, so it is emptied before each test to count only this test's
        // instances.
        HostHeadlessTask.created.clear();
    }

    @After
    public void tearDown() {
        // Unregisters every created instance, each of which took events from EventBus during the
        // test, so none survives into the next test.
        for (HostHeadlessTask task : HostHeadlessTask.created) {
            EventBus.getDefault().unregister(task);
        }
    }

    /**
     * Sets whether headless mode is on and the class or service name it uses, with verbose logging
     * so errors and warnings are stored, then clears the log so only this test's lines remain.
     */
    private void configure(boolean enabled, String className) {
        TSConfig.getInstance(context).updateWithBuilder()
                .setEnableHeadless(enabled).setHeadlessJobService(className)
                .setLogLevel(TSLog.LOG_LEVEL_VERBOSE).commit();
        LogDatabaseReader.clear();
    }

    @Test
    public void dispatchEventCreatesTheConfiguredClassOnceAndDeliversEachEvent() {
        configure(true, HostHeadlessTask.class.getName());
        HeadlessEvent first = new HeadlessEvent(context, "heartbeat");
        HeadlessEvent second = new HeadlessEvent(context, "location");

        HeadlessScheduler.dispatchEvent(first);
        HeadlessScheduler.dispatchEvent(second);

        // Two dispatches, one instance: the class is created on the first event and reused for the
        // second.
        assertEquals(1, HostHeadlessTask.created.size());
        // Both events arrive, in dispatch order.
        assertEquals(List.of(first, second), HostHeadlessTask.created.get(0).received);
    }

    @Test
    public void withHeadlessOffNothingIsCreated() {
        configure(false, HostHeadlessTask.class.getName());
        HeadlessScheduler.dispatchEvent(new HeadlessEvent(context, "heartbeat"));
        assertTrue(HostHeadlessTask.created.isEmpty());
        // With headless mode off, the class is never created and nothing subscribes to
        // HeadlessEvent.
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(HeadlessEvent.class));
    }

    @Test
    public void aMissingClassIsLoggedAndTheEventDropped() {
        configure(true, "com.example.NoSuchHeadlessTask");
        HeadlessScheduler.dispatchEvent(new HeadlessEvent(context, "heartbeat"));

        // The unknown class name leaves no subscriber for HeadlessEvent.
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(HeadlessEvent.class));
        String log = LogDatabaseReader.getLog();
        // An ERROR line names the class that could not be loaded, and a WARN line names the
        // dropped event.
        assertTrue(log, log.contains("ERROR") && log.contains("com.example.NoSuchHeadlessTask"));
        assertTrue(log, log.contains("WARN") && log.contains("heartbeat"));
    }

    @Test
    public void notifyHeadlessSchedulesTheEventAsAJobForTheHostService() throws Exception {
        configure(true, "com.example.HostJobService");
        // the JobScheduler's service name is a hidden string: it decodes to ""
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ((ShadowContextImpl) Shadow.extract(((Application) context).getBaseContext())).setSystemService("", jobScheduler);

        HeadlessScheduler.notifyHeadless(context, "heartbeat", new JSONObject().put("odometer", 12));

        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        // Exactly one job is pending, aimed at the configured service.
        assertEquals(1, jobs.size());
        assertEquals("com.example.HostJobService", jobs.get(0).getService().getClassName());
        // The event data is kept in the job's extras as its JSON text.
        assertEquals("{\"odometer\":12}", jobs.get(0).getExtras().getString(""));
    }
}
