/*
 * Parses a schedule string into either a set of weekdays or a fixed date range, plus a start and
 * end time held in two Calendar fields, then answers whether a moment falls in that window. The
 * constructor runs parse, which fills days or sets dateBased and the dates, then applies the hour
 * and minute of each bound. For weekday schedules, isScheduledAt calls alignToDay, which rewrites
 * the shared startTime and endTime onto the given date before comparing. isExpired and toString
 * read those same fields as they stand after the latest alignment.
 */
package com.dorbefen.locationmanager.scheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Schedule {
    /**
     * Shared formatter used only by toString to render both bounds.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(ScheduleAlarmReceiver$ScheduleJobService.a(TSScheduleManager$ScheduleAlarmReceiver.a("")));
    /**
     * Checked with matches(), so a whole component must fit it for the schedule to count as
     * date-based.
     */
    private static Pattern dateRangePattern = Pattern.compile(ScheduleAlarmReceiver$ScheduleJobService.a(TSScheduleManager$ScheduleAlarmReceiver.a("")));

    /**
     * Weekday numbers compared against Calendar.DAY_OF_WEEK values; stays empty for date-based
     * schedules, and a repeated day in a list is stored twice.
     */
    private List<Integer> days = new ArrayList<>();
    /**
     * Set only in parse; it makes alignToDay leave the absolute dates untouched.
     */
    private boolean dateBased = false;

    /**
     * Public and mutable: alignToDay overwrites its date fields in place on every call for weekday
     * schedules.
     */
    public Calendar startTime;
    public Calendar endTime;

    /**
     * Malformed input fails here, as an ArrayIndexOutOfBoundsException from indexing the split
     * parts or a NumberFormatException from Integer.parseInt.
     */
    public Schedule(String schedule) {
        parse(schedule);
    }

    public boolean isScheduledAt(Calendar now) {
        if (!dateBased) {
            // Example: a 22:00 to 02:00 window aligned to a Monday ends at 02:00 on Tuesday, so
            // the check below uses that end.
            alignToDay(now);
            // Today's day of week is not among the scheduled days.
            if (!containsDay(now.get(Calendar.DAY_OF_WEEK))) { return false; }
        }
        // now -is- scheduled.  Make sure it hasn't expired.
        return now.before(endTime);
    }
    public boolean isDateBased() {
        return dateBased;
    }

    public boolean isExpired() {
        // For weekday schedules this compares against the most recently aligned endTime, or the
        // parse-day end if alignToDay never ran.
        return Calendar.getInstance(Locale.US).after(endTime);
    }
    /**
     * Adjusts the periods of work to fall on a specific day, retaining the times component
     *
     * @param today Calendar to which to align
     */
    public void alignToDay(Calendar today) {
        if (dateBased) {
            return;
        }

        startTime.set(Calendar.DAY_OF_YEAR, today.get(Calendar.DAY_OF_YEAR));
        startTime.set(Calendar.YEAR, today.get(Calendar.YEAR));
        endTime.set(Calendar.DAY_OF_YEAR, today.get(Calendar.DAY_OF_YEAR));
        endTime.set(Calendar.YEAR, today.get(Calendar.YEAR));
        // An overnight window such as 22:00 to 02:00 puts the end before the start on one date, so
        // the end moves to the next day.
        if (endTime.before(startTime)) {
            endTime.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * Parse a single schedule string
     *
     * @param schedule The schedule string
     */
    private void parse(String schedule) {
        // At least two components are needed, because components[1] is read below in every branch.
        String[] components = schedule.split(ScheduleAlarmReceiver$ScheduleJobService.a(TSScheduleManager$ScheduleAlarmReceiver.a("")));
        // Fields not set later keep the current moment's values, so weekday schedules start on the
        // parse date until aligned.
        startTime = Calendar.getInstance(Locale.US);
        endTime = Calendar.getInstance(Locale.US);

        if (components[0].contains(ScheduleAlarmReceiver$ScheduleJobService.a(TSScheduleManager$ScheduleAlarmReceiver.a("")))) {
            // If the first component matches the date pattern, process start as a date instead of a time of day.
            if (dateRangePattern.matcher(components[0]).matches()) {
                dateBased = true;
                // Index 3 is read only when the second component is also a date, where it supplies
                // the start time.
                String[] dateParts = components[0].split(ScheduleAlarmReceiver$ScheduleJobService.a(TSScheduleManager$ScheduleAlarmReceiver.a("")));
                startTime.set(Calendar.YEAR, Integer.parseInt(dateParts[0]));
                // Calendar months are zero-based, so a month of 1 becomes 0 (January).
                startTime.set(Calendar.MONTH, Integer.parseInt(dateParts[1]) - 1);
                startTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateParts[2]));
                // If the second component also matches the date pattern, take the end date from it.
                if (dateRangePattern.matcher(components[1]).matches()) {
                    String[] endDateParts = components[1].split(ScheduleAlarmReceiver$ScheduleJobService.a(TSScheduleManager$ScheduleAlarmReceiver.a("")));
                    endTime.set(Calendar.YEAR, Integer.parseInt(endDateParts[0]));
                    endTime.set(Calendar.MONTH, Integer.parseInt(endDateParts[1]) - 1);
                    endTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(endDateParts[2]));
                    // Rebuild the time range from the time parts of both dates for the logic below.
                    components[1] = dateParts[3]
                            + ScheduleAlarmReceiver$ScheduleJobService.a(TSScheduleManager$ScheduleAlarmReceiver.a(""))
                            + endDateParts[3];
                } else {
                    // Otherwise, simply set end-date to same date as start date.
                    endTime.set(Calendar.YEAR, startTime.get(Calendar.YEAR));
                    endTime.set(Calendar.MONTH, startTime.get(Calendar.MONTH));
                    endTime.set(Calendar.DAY_OF_MONTH, startTime.get(Calendar.DAY_OF_MONTH));
                }
            } else {
                // Day range.
                String[] sDays = components[0].split(ScheduleAlarmReceiver$ScheduleJobService.a(TSScheduleManager$ScheduleAlarmReceiver.a("")));
                // Inclusive range: a start of 2 and an end of 4 add 2, 3 and 4; a start above the
                // end adds nothing.
                Integer startDay = Integer.parseInt(sDays[0]);
                Integer endDay = Integer.parseInt(sDays[1]);
                for (int i = startDay; i <= endDay; i++) {
                    days.add(i);
                }
            }
        } else {
            // Individual days.
            String[] aDays = components[0].split(ScheduleAlarmReceiver$ScheduleJobService.a(TSScheduleManager$ScheduleAlarmReceiver.a("")));
            for (int i = 0; i < aDays.length; i++) {
                days.add(Integer.parseInt(aDays[i]));
            }
        }
        // times[0] is the start and times[1] the end, each split into hour and minute.
        String[] times = components[1].split(ScheduleAlarmReceiver$ScheduleJobService.a(TSScheduleManager$ScheduleAlarmReceiver.a("")));

        String[] startComponents = times[0].split(ScheduleAlarmReceiver$ScheduleJobService.a(TSScheduleManager$ScheduleAlarmReceiver.a("")));
        // HOUR_OF_DAY is the 24-hour field, so 13 means 1 pm.
        startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startComponents[0]));
        startTime.set(Calendar.MINUTE, Integer.parseInt(startComponents[1]));
        // Zeroing seconds and milliseconds makes the bounds fall exactly on the minute.
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        String[] endComponents = times[1].split(ScheduleAlarmReceiver$ScheduleJobService.a(TSScheduleManager$ScheduleAlarmReceiver.a("")));
        endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endComponents[0]));
        endTime.set(Calendar.MINUTE, Integer.parseInt(endComponents[1]));
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);
        // Same overnight rollover as alignToDay, done here because alignToDay returns early for
        // date-based schedules; a single date from 22:00 to 01:00 ends on the next day.
        if (dateBased) {
            if (endTime.before(startTime)) {
                endTime.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
    }

    public Boolean containsDay(int day) {
        // The int is autoboxed, so List.contains compares it by Integer equality.
        return this.days.contains(day);
    }

    @Override
    public String toString() {
        // Builds a readable line with both formatted bounds and the days list.
        return ScheduleAlarmReceiver$ScheduleJobService.a(TSScheduleManager$ScheduleAlarmReceiver.a(""))
                + dateFormat.format(startTime.getTime())
                + ScheduleAlarmReceiver$ScheduleJobService.a(TSScheduleManager$ScheduleAlarmReceiver.a(""))
                + dateFormat.format(endTime.getTime())
                + ScheduleAlarmReceiver$ScheduleJobService.a(TSScheduleManager$ScheduleAlarmReceiver.a(""))
                + this.days + ScheduleAlarmReceiver$ScheduleJobService.a(TSScheduleManager$ScheduleAlarmReceiver.a(""));
    }
}
