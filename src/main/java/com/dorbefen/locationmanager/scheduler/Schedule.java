/*
 * Parses a schedule text into start and end Calendars, an optional list of weekday numbers and a
 * mode, then tests moments against it. The text is split into fields: the first holds a date or
 * day numbers, the second the start and stop times, and an optional third sets the mode. A dated
 * schedule keeps fixed calendar dates. An undated one keeps only times, and alignTo moves them
 * onto the day under test. matches calls alignTo first, so every check rewrites startTime and
 * endTime in place.
 */
package com.dorbefen.locationmanager.scheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Schedule {
    /**
     * Used only by toString to render startTime and endTime.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c("")));
    /**
     * Matched against the first field and, for dated schedules, the second, to decide whether each
     * holds a full date.
     */
    private static Pattern datePattern = Pattern.compile(ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c("")));
    /**
     * When the optional third field contains this token, parse sets mode to 0.
     */
    private static String repeatToken = ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c(""));
    private static String separator = ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c(""));

    public Calendar startTime;
    public Calendar endTime;
    /**
     * Either 0 or 1, set only at the end of parse.
     */
    public int mode;
    /**
     * Weekday numbers compared with Calendar.DAY_OF_WEEK; stays empty for a dated schedule.
     */
    private List<Integer> days = new ArrayList<>();
    /**
     * True only when the first field matches datePattern; it then skips the weekday check in
     * matches and makes alignTo do nothing.
     */
    private boolean dated = false;

    public Schedule(String text) {
        parse(text);
    }
    /**
     * Does Schedule match a moment in time?
     * @param now Calendar current time
     * @return True when the given moment lies on a scheduled day and before the end time
     */
    public boolean matches(Calendar now) {
        // An undated schedule is first moved onto now's day, so endTime is compared on the same
        // date, and a weekday not in days rejects at once; only endTime is compared, not
        // startTime.
        if (!dated) {
            alignTo(now);
            if (!containsDay(now.get(Calendar.DAY_OF_WEEK))) {
                return false;
            }
        }
        return now.before(endTime);
    }

    public boolean isDated() {
        return this.dated;
    }

    public boolean isExpired() {
        // For an undated schedule, endTime holds whichever day alignTo last set, or the parse day
        // if it was never aligned.
        Calendar now = Calendar.getInstance(Locale.US);
        return (now.after(endTime));
    }

    /**
     * Moves the start and end times of an undated schedule onto the day of the given Calendar.
     * @param calendar Calendar
     */
    public void alignTo(Calendar calendar) {
        if (dated) { return; }
        // Copies only the day and year, so the hours and minutes set by parse are kept.
        startTime.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR));
        startTime.set(Calendar.YEAR, calendar.get(Calendar.YEAR));

        endTime.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR));
        endTime.set(Calendar.YEAR, calendar.get(Calendar.YEAR));

        // An overnight window such as 22:00 to 06:00 puts end before start on the same day, so end
        // moves to 06:00 of the next day.
        if (endTime.before(startTime)) {
            endTime.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    private void parse(String text) {
        String[] split = text.split(ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c("")));

        // Both start as the current instant; fields parse does not set keep today's values, so an
        // undated schedule holds today's date until alignTo runs.
        startTime  = Calendar.getInstance(Locale.US);
        endTime = Calendar.getInstance(Locale.US);
        Matcher matcher;
        if (split[0].contains(ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c("")))) {
            matcher = datePattern.matcher(split[0]);
            if (matcher.matches()) {
                dated = true;

                // The parts are year, 1-based month and day, plus a fourth part holding the time;
                // the month is lowered by one because Calendar.MONTH is zero-based, so 3 becomes
                // 2.
                String[] startDateSplit = split[0].split(ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c("")));
                startTime.set(Calendar.YEAR, Integer.parseInt(startDateSplit[0]));
                startTime.set(Calendar.MONTH, Integer.parseInt(startDateSplit[1])-1);
                startTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(startDateSplit[2]));

                matcher = datePattern.matcher(split[1]);
                if (matcher.matches()) {
                    String[] endDateSplit = split[1].split(ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c("")));

                    endTime.set(Calendar.YEAR, Integer.parseInt(endDateSplit[0]));
                    endTime.set(Calendar.MONTH, Integer.parseInt(endDateSplit[1])-1);
                    endTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(endDateSplit[2]));

                    // Rebuilds the second field as the two time parts joined together, so the
                    // shared time parsing below reads it like an ordinary time pair.
                    split[1] = startDateSplit[3] + ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c("")) + endDateSplit[3];

                } else {
                    // With no end date, the window ends on the start date; the second field is
                    // left as is and parsed as times below.
                    endTime.set(Calendar.YEAR, startTime.get(Calendar.YEAR));
                    endTime.set(Calendar.MONTH, startTime.get(Calendar.MONTH));
                    endTime.set(Calendar.DAY_OF_MONTH, startTime.get(Calendar.DAY_OF_MONTH));
                }
            } else {
                // The range is inclusive: bounds 2 and 6 add 2, 3, 4, 5 and 6.
                String[] daysStr = split[0].split(ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c("")));
                Integer start = Integer.parseInt(daysStr[0]);
                Integer stop = Integer.parseInt(daysStr[1]);
                for (int i = start; i <= stop; i++) {
                    days.add(i);
                }
            }
        } else {
            // Each part is a single day number, added in the order given.
            String[] daysStr = split[0].split(ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c("")));
            for (int i = 0; i < daysStr.length; i++) {
                days.add(Integer.parseInt(daysStr[i]));
            }
        }

        // The first part is the start time and the second the stop time, each split into hour and
        // minute.
        String[] timesStr = split[1].split(ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c("")));

        String[] startTimeString = timesStr[0].split(ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c("")));
        startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTimeString[0]));
        startTime.set(Calendar.MINUTE, Integer.parseInt(startTimeString[1]));
        // Clearing seconds and milliseconds makes the before and after checks work at minute
        // precision.
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        String[] stopTimeString = timesStr[1].split(ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c("")));
        endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(stopTimeString[0]));
        endTime.set(Calendar.MINUTE, Integer.parseInt(stopTimeString[1]));
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);

        // Only dated schedules roll over here; undated ones do it in alignTo. For example, a dated
        // 22:00 to 06:00 window on one date ends at 06:00 the next day.
        if (this.dated && endTime.before(startTime)) {
            endTime.add(Calendar.DAY_OF_YEAR, 1);
        }

        // mode is 0 only when a third field exists and contains repeatToken; a missing third field
        // also gives 1.
        if (split.length > 2) {
            if (split[2].contains(repeatToken)) {
                mode = 0;
            } else {
                mode = 1;
            }
        } else {
            mode = 1;
        }
    }
    public Boolean containsDay(int day) {
        return days.contains(day);
    }
    @Override
    public String toString() {
        return ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c(""))
                + dateFormat.format(startTime.getTime())
                + ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c(""))
                + dateFormat.format(endTime.getTime())
                + ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c(""))
                + days
                + ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c(""))
                + mode + ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c(""));
    }
}
