package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorbefen.locationmanager.Singletons;
import com.dorbefen.locationmanager.adapter.TSConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TSScheduleManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Singletons.reset();
    }

    private static ArrayList<String> schedule(String... entries) {
        return new ArrayList<>(List.of(entries));
    }

    /**
     * Schedule splits an entry by hidden separators (""): "1-7 09:00-17:00" falls into single characters and
     * the day range "1" has no end. The exception leaves the manager loading, so a second start is ignored.
     */
    @Test
    public void aScheduleEntryFailsToParseAndTheManagerStaysLoading() {
        TSConfig.getInstance(context).updateWithBuilder().setSchedule(schedule("1-7 09:00-17:00")).commit();
        TSScheduleManager manager = TSScheduleManager.getInstance(context);

        assertThrows(ArrayIndexOutOfBoundsException.class, manager::start);
        manager.start();
        assertEquals(false, TSConfig.getInstance(context).getSchedulerEnabled());
    }

    /** Without a schedule, start() stops; stop() cancels the job through JobScheduler, looked up by a hidden name. */
    @Test
    public void stopMeetsTheHiddenJobSchedulerName() {
        TSScheduleManager manager = TSScheduleManager.getInstance(context);
        NullPointerException e = assertThrows(NullPointerException.class, manager::start);
        assertEquals("cancelAlarm", e.getStackTrace()[0].getMethodName());
        assertTrue(manager == TSScheduleManager.getInstance(context));
    }
}
