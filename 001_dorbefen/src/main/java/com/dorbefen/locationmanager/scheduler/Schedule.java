/*
 * Turns one schedule string into a time window held in the start and end Calendars. The string is
 * either a week-day list or range, or a start date with an optional end date, and it always ends
 * with start and end times. parse runs once, from the constructor, and fills these fields. For
 * week-day entries, isActiveAt and updateDates then move the window onto the day being checked.
 * Date-bounded entries keep the fixed dates that parse gave them.
 */
package com.dorbefen.locationmanager.scheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A schedule entry: either a set or range of week-days, or a start/end date,
 * followed by a start/end time of day.
 */
public class Schedule {
    /**
     * Shared by all instances and used only by toString to format start and end.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(ScheduleJobService$ScheduleEvent.a(TSScheduleManager$ScheduleJobService.onStartJob("")));
    /**
     * Matched against the first segment to tell a date-bounded entry from a week-day range. It is
     * then matched against the second segment to see whether that segment carries an end date too.
     */
    private static Pattern pattern = Pattern.compile(ScheduleJobService$ScheduleEvent.a(TSScheduleManager$ScheduleJobService.onStartJob("")));

    /**
     * Only the time of day from parse is fixed for week-day entries, because updateDates
     * overwrites their day and year on each check.
     */
    public Calendar start;
    public Calendar end;

    /**
     * Holds Calendar.DAY_OF_WEEK numbers and stays empty for date-bounded entries.
     */
    private List<Integer> weekDays = new ArrayList<Integer>();
    private boolean dateBounded = false;

    public Schedule(String schedule) {
        parse(schedule);
    }

    /**
     * For a week-day entry, this first moves the window onto the day of datetime and rejects any
     * day not in the list. Both kinds then return whether datetime is before end. Example: with
     * 22:00–06:00 and days [2], a Monday 23:00 check moves end to Tuesday 06:00, so it returns
     * true.
     */
    public boolean isActiveAt(Calendar datetime) {
        if (!dateBounded) {
            updateDates(datetime);
            if (!containsWeekDay(datetime.get(Calendar.DAY_OF_WEEK))) {
                return false;
            }
        }
        return datetime.before(this.end);
    }

    public boolean isDateBounded() {
        return dateBounded;
    }

    public boolean isPastEnd() {
        Calendar now = Calendar.getInstance(Locale.US);
        return now.after(this.end);
    }

    /**
     * Copies the day and year of datetime into both bounds and keeps their times of day.
     */
    public void updateDates(Calendar datetime) {
        if (dateBounded) {
            return;
        }
        start.set(Calendar.DAY_OF_YEAR, datetime.get(Calendar.DAY_OF_YEAR));
        start.set(Calendar.YEAR, datetime.get(Calendar.YEAR));
        end.set(Calendar.DAY_OF_YEAR, datetime.get(Calendar.DAY_OF_YEAR));
        end.set(Calendar.YEAR, datetime.get(Calendar.YEAR));

        // This handles a window that crosses midnight. For example, start 22:00 and end 06:00 on
        // the same day puts end before start, so end moves to 06:00 on the next day.
        if (end.before(start)) {
            end.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * The split must give at least two segments: parts[0] selects the kind of entry and parts[1]
     * holds the times. A missing segment or field throws ArrayIndexOutOfBoundsException, and a
     * non-numeric field throws NumberFormatException.
     */
    private void parse(String schedule) {
        String[] parts = schedule.split(ScheduleJobService$ScheduleEvent.a(TSScheduleManager$ScheduleJobService.onStartJob("")));

        // Both Calendars start at the current instant, so any field that parse does not set keeps
        // today's value.
        start = Calendar.getInstance(Locale.US);
        end = Calendar.getInstance(Locale.US);

        if (parts[0].contains(ScheduleJobService$ScheduleEvent.a(TSScheduleManager$ScheduleJobService.onStartJob("")))) {
            if (pattern.matcher(parts[0]).matches()) {
                dateBounded = true;

                // Parse start date.
                String[] startDateParts = parts[0].split(ScheduleJobService$ScheduleEvent.a(TSScheduleManager$ScheduleJobService.onStartJob("")));
                start.set(Calendar.YEAR, Integer.parseInt(startDateParts[0]));
                // Calendar months count from zero, so an input month of 3 is stored as 2.
                start.set(Calendar.MONTH, Integer.parseInt(startDateParts[1])-1);
                start.set(Calendar.DAY_OF_MONTH, Integer.parseInt(startDateParts[2]));

                // When the second segment is also a full date, each date carries its time in its
                // fourth field. The two times are joined into parts[1] so the time parsing below
                // can read them.
                if (pattern.matcher(parts[1]).matches()) {
                    // Parse end date.
                    String[] endDateParts = parts[1].split(ScheduleJobService$ScheduleEvent.a(TSScheduleManager$ScheduleJobService.onStartJob("")));
                    end.set(Calendar.YEAR, Integer.parseInt(endDateParts[0]));
                    end.set(Calendar.MONTH, Integer.parseInt(endDateParts[1])-1);
                    end.set(Calendar.DAY_OF_MONTH, Integer.parseInt(endDateParts[2]));
                    // Cat time parts together.
                    parts[1] = startDateParts[3] + ScheduleJobService$ScheduleEvent.a(TSScheduleManager$ScheduleJobService.onStartJob("")) + endDateParts[3];
                } else {
                    // Without an end date, end takes the start's date, and parts[1] keeps its own
                    // time text.
                    end.set(Calendar.YEAR, start.get(Calendar.YEAR));
                    end.set(Calendar.MONTH, start.get(Calendar.MONTH));
                    end.set(Calendar.DAY_OF_MONTH, start.get(Calendar.DAY_OF_MONTH));
                }
            } else {
                // The range is inclusive: 2 to 6 adds 2, 3, 4, 5 and 6. A start day above the end
                // day adds nothing.
                String[] days = parts[0].split(ScheduleJobService$ScheduleEvent.a(TSScheduleManager$ScheduleJobService.onStartJob("")));
                Integer startDay = Integer.parseInt(days[0]);
                Integer endDay   = Integer.parseInt(days[1]);
                for (int i = startDay; i <= endDay; i++) {
                    weekDays.add(i);
                }
            }
        } else {
            // The day numbers are kept in the order given, and duplicates stay.
            String[] days = parts[0].split(ScheduleJobService$ScheduleEvent.a(TSScheduleManager$ScheduleJobService.onStartJob("")));
            for (int i = 0; i < days.length; i++) {
                weekDays.add(Integer.parseInt(days[i]));
            }
        }

        // The first piece is the start time and the second the end time, each an hour
        // (HOUR_OF_DAY, 0–23) and a minute.
        String[] time = parts[1].split(ScheduleJobService$ScheduleEvent.a(TSScheduleManager$ScheduleJobService.onStartJob("")));

        String[] start_time = time[0].split(ScheduleJobService$ScheduleEvent.a(TSScheduleManager$ScheduleJobService.onStartJob("")));
        this.start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start_time[0]));
        this.start.set(Calendar.MINUTE, Integer.parseInt(start_time[1]));
        // Zeroing these fields drops what is left of the current instant, so comparisons fall on
        // whole minutes.
        this.start.set(Calendar.SECOND, 0);
        this.start.set(Calendar.MILLISECOND, 0);

        String[] end_time = time[1].split(ScheduleJobService$ScheduleEvent.a(TSScheduleManager$ScheduleJobService.onStartJob("")));
        this.end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end_time[0]));
        this.end.set(Calendar.MINUTE, Integer.parseInt(end_time[1]));
        this.end.set(Calendar.SECOND, 0);
        this.end.set(Calendar.MILLISECOND, 0);

        // Week-day entries leave this step to updateDates. For a dated entry, an end time earlier
        // than the start time moves end to the next day.
        if (dateBounded && end.before(start)) {
            end.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * Expects Calendar.DAY_OF_WEEK numbering, which is what isActiveAt passes in.
     */
    public Boolean containsWeekDay(int day) {
        return weekDays.contains(day);
    }

    @Override
    public String toString() {
        return ScheduleJobService$ScheduleEvent.a(TSScheduleManager$ScheduleJobService.onStartJob("")) + dateFormat.format(start.getTime()) + ScheduleJobService$ScheduleEvent.a(TSScheduleManager$ScheduleJobService.onStartJob("")) + dateFormat.format(end.getTime()) + ScheduleJobService$ScheduleEvent.a(TSScheduleManager$ScheduleJobService.onStartJob("")) +
                weekDays + ScheduleJobService$ScheduleEvent.a(TSScheduleManager$ScheduleJobService.onStartJob(""));
    }
}
