package com.dorbefen.locationmanager.scheduler;

/**
 * A name TSScheduleManager calls its strings through; it hands on to the scheduler package's decoder.
 */
public class StringDecoder {
    static final String decode(String s) {
        return ScheduleEvent.decryptString(s);
    }
}
