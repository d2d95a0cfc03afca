/*
 * Gives each thread its own SimpleDateFormat, built on that thread's first get through
 * initialValue with an English locale and a fixed time zone, so threads never share a formatter.
 */
package com.dorbefen.locationmanager.settings;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

// One date format per thread, as SimpleDateFormat is not thread-safe.
final class ThreadDateFormat extends ThreadLocal {
    protected SimpleDateFormat createFormat() {
        SimpleDateFormat format = new SimpleDateFormat(StringDecoder.decodeString(StringDecoder.decryptString("")), Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone(StringDecoder.decodeString(StringDecoder.decryptString(""))));
        return format;
    }

    @Override
    protected Object initialValue() {
        return this.createFormat();
    }
}
