package com.dorbefen.locationmanager.scheduler;

/**
 * A name the scheduler classes call their strings through; it hands on to the scheduler package's decoder.
 */
public class ScheduleJobService$ScheduleJobService {
    static final String e(String s) {
        return ScheduleJobService$ScheduleEvent.decrypt(s);
    }
}
