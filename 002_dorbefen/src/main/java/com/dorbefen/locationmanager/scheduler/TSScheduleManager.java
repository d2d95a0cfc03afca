/*
 * Drives a weekly on/off timer for tracking, based on the schedule entries held in TSConfig.
 * getInstance builds one shared manager, which registers on the default EventBus so that a config
 * change flagged dirty triggers reschedule. start loads and sorts the entries, marks the scheduler
 * enabled in config and calls scheduleNext. scheduleNext finds the entry matching a given day and
 * time and arms one wake-up, either a JobScheduler job or an AlarmManager broadcast, carrying
 * whether tracking should be turned on or off. stop and cancelAlarm undo that, and destroy
 * unregisters from the bus; the cached schedules list is cleared only by reschedule.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TSScheduleManager {

    /**
     * Shared manager, set by createInstance and returned by every later getInstance call.
     */
    private static TSScheduleManager instance;

    public static TSScheduleManager getInstance(Context context) {
        // Unlocked fast check; createInstance repeats the null test while holding the class lock,
        // so two racing first callers still build only one manager.
        if (instance == null) {
            TSConfig.getInstance(context.getApplicationContext());
            instance = createInstance(context);
        }
        return instance;
    }


    private static synchronized TSScheduleManager createInstance(Context ctx) {
        if(instance == null) {
            instance = new TSScheduleManager(ctx);
        }
        return instance;
    }

    /**
     * Fixed id shared by scheduleAlarm and cancelAlarm, so a newly scheduled job replaces the
     * pending one and cancel can find it.
     */
    private static int JOB_ID = 666;

    private Context context;
    /**
     * Parsed entries sorted by start time; an empty list means not loaded yet, so start and
     * scheduleNext reload it from config.
     */
    private List<Schedule> schedules = new ArrayList<>();

    /**
     * True only while loadSchedules fills and sorts the list; start returns at once if it sees it
     * set.
     */
    private boolean updating = false;

    /**
     * Used only to format alarm times for the log in scheduleAlarm; its pattern comes from the
     * nested decrypt calls in the constructor.
     */
    private SimpleDateFormat dateFormat;
    public TSScheduleManager(Context ctx) {
        String format = ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt(""));
        dateFormat = new SimpleDateFormat(format, Locale.US);
        context = ctx;

        // Registration is guarded because EventBus throws when the same subscriber is registered
        // twice.
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
    }

    /**
     * Runs on an EventBus background thread and reschedules only when TSConfig reports the key
     * given by the decrypt calls as dirty, so other config changes leave the timer alone.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        TSConfig config = TSConfig.getInstance(context);
        if (config.isDirty(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt("")))) {
            reschedule(event.getContext());
        }
    }

    public void start() {
        // Returns while loadSchedules is filling the list, so a half-built list is never read.
        if (updating) return;
        TSConfig config = TSConfig.getInstance(context);

        // First start: a failed load (no schedule in config, or every date-based entry expired)
        // turns the scheduler off instead of arming anything.
        if (schedules.isEmpty()) {
            if (!loadSchedules()) {
                stop();
                return;
            }
        } else {
            // A loaded list with the flag already set means start has run before, so it warns and
            // returns without arming again.
            if (config.getSchedulerEnabled()) {
                TSLog.logger.warn(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt("")));
                return;
            }
        }
        config.setSchedulerEnabled(true);

        // Builds one boxed log block listing every loaded schedule.
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt(""))));
        for (Schedule schedule : schedules) {
            sb.append(TSLog.boxRow(schedule.toString()));
        }
        sb.append(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt("")));
        TSLog.logger.info(sb.toString());

        // Evaluates from the current moment; config.getEnabled() tells scheduleNext whether
        // tracking is on right now.
        Calendar cal = Calendar.getInstance(Locale.US);
        scheduleNext(cal, config.getEnabled());
    }

    /**
     * Stop the schedule timer
     */
    public void stop() {
        // Clears the enabled flag so a later start proceeds again, then cancels the pending job or
        // alarm; the loaded list is kept.
        TSConfig config = TSConfig.getInstance(context);

        TSLog.logger.info(TSLog.off(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt(""))));
        config.setSchedulerEnabled(false);
        cancelAlarm();
    }

    public void reschedule(Context context) {
        // Drops the cached list so the next start reads entries afresh from config. Only a running
        // scheduler is cancelled and restarted; start then reloads and sets the flag again.
        TSConfig config = TSConfig.getInstance(this.context);
        schedules.clear();

        if (config.getSchedulerEnabled()) {
            TSLog.logger.debug(TSLog.calendar(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt(""))));
            cancelAlarm();
            config.setSchedulerEnabled(false);
            start();
        }
    }
    /**
     * Decides for the moment in cal whether tracking should be on, and arms a single wake-up
     * carrying that value. When nothing applies that day, it moves cal to 00:00 of the next day
     * and recurses. Example: with entries only on Monday, starting Wednesday 10:00 with tracking
     * off, Wednesday through Sunday find no entry, and the Monday 00:00 call matches and arms the
     * start.
     */
    public void scheduleNext(Calendar cal, Boolean enabled) {
        if (schedules.isEmpty()) {
            if (!loadSchedules()) {
                stop();
                return;
            }
        }

        // Recursion guard: toDays truncates, so the search stops once cal is seven whole days past
        // now, as after a full week with no matching entry. It then logs a warning and arms
        // nothing.
        long deltaDays = TimeUnit.MILLISECONDS.toDays(cal.getTimeInMillis() - Calendar.getInstance().getTimeInMillis());
        if (deltaDays >= 7) {
            TSLog.logger.warn(TSLog.warn(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt(""))));
            return;
        }

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        TSLog.logger.debug(TSLog.calendar(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt("")) + dayOfWeek + ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt(""))));

        Schedule schedule = null;

        // The list is sorted by start time, so the earliest-starting entry that covers cal wins.
        for (Schedule s: schedules) {
            if (s.isScheduledAt(cal)) {
                schedule = s;
                break;
            }
        }
        if (schedule != null) {
            // All comparisons are strict, so a cal exactly equal to startTime or endTime matches
            // none of the branches and falls to the final warning.
            if (cal.after(schedule.startTime) && cal.before(schedule.endTime)) {
                if (!enabled) {
                    // Position is between schedule start/stop -> start tracking
                    TSLog.logger.debug(TSLog.calendar(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt(""))));
                    scheduleAlarm(true, cal);
                } else {
                    // Already enabled, schedule stop for same day
                    scheduleAlarm(false, schedule.endTime);
                }
            } else if (cal.before(schedule.startTime)) {
                if (enabled) {
                    // Stop tracking now.  Schedule starts later today.
                    TSLog.logger.debug(TSLog.calendar(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt(""))));
                    scheduleAlarm(false, cal);
                } else {
                    // Disabled and schedule start is later today
                    scheduleAlarm(true, schedule.startTime);
                }
            } else if (cal.after(schedule.endTime)) {
                if (enabled) {
                    // Stop tracking.  Schedule has ended.
                    TSLog.logger.debug(TSLog.calendar(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt(""))));
                    scheduleAlarm(false, cal);
                } else {
                    // Schedule has completed today.  Try the next day from 00:00.
                    TSLog.logger.debug(TSLog.calendar(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt(""))));
                    // Moves to 00:00 of the next day, leaving seconds and milliseconds as they
                    // were; DAY_OF_YEAR rolls into the next year at year end.
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    scheduleNext(cal, enabled);
                }
            } else {
                TSLog.logger.warn(TSLog.warn(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt(""))));
            }
        } else {
            if (enabled) {
                // No schedule for this day.  Stop tracking.
                TSLog.logger.debug(TSLog.calendar(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt(""))));
                scheduleAlarm(false, cal);
            } else {
                TSLog.logger.debug(TSLog.calendar(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt("")) + dayOfWeek + ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt(""))));
                // The same next-day step as above; the recursion ends on a matching day or at the
                // seven-day guard.
                cal.add(Calendar.DAY_OF_YEAR, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                scheduleNext(cal, enabled);
            }
        }
    }

    /**
     * Cancels whichever mechanism scheduleAlarm uses on this API level. The broadcast branch
     * rebuilds a PendingIntent with request code 0 and the same target, which AlarmManager matches
     * regardless of extras.
     */
    public void cancelAlarm() {
        // JobScheduler is used from API 22 up; older devices fall back to AlarmManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            JobScheduler scheduler = (JobScheduler)context.getSystemService(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt("")));
            scheduler.cancel(JOB_ID);
        } else {
            Intent intent = new Intent(context, ScheduleAlarmReceiver.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager manager = (AlarmManager)context.getSystemService(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt("")));
            manager.cancel(alarmIntent);
        }
    }

    /**
     * Arms the single wake-up; the on/off value travels as an extra in the job bundle or in the
     * broadcast intent, so the receiver gets it.
     */
    private void scheduleAlarm(Boolean enabled, Calendar calendar) {
        Locale locale = Locale.getDefault();
        TSLog.logger.info(TSLog.calendar(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt("")) + (enabled ? ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt("")) : ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt(""))) + ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt("")) + dateFormat.format(calendar.getTime()) + ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt("")) + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt("")), enabled);

            Calendar now = Calendar.getInstance(Locale.US);
            // A target already in the past gives delay 0, so the job may run at once. Example: now
            // 09:00:00 and target 09:30:00 gives a delay of 1,800,000 ms.
            long delay = 0;
            if (calendar.after(now)) {
                delay = calendar.getTimeInMillis() - now.getTimeInMillis();
            }
            TSLog.logger.debug(TSLog.info(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt("")) + delay));

            JobScheduler scheduler = (JobScheduler)context.getSystemService(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt("")));
            // Minimum latency and override deadline are both the delay, pinning the run to that
            // moment; the job needs no network, idle or charging, and is not persisted across
            // reboot.
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, ScheduleJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setOverrideDeadline(delay)
                    .setMinimumLatency(delay)
                    .setRequiresDeviceIdle(false)
                    .setRequiresCharging(false)
                    .setExtras(extras)
                    .setPersisted(false);


            scheduler.schedule(builder.build());
        } else {
            Intent intent = new Intent(context, ScheduleAlarmReceiver.class);
            intent.putExtra(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt("")), enabled);
            // FLAG_CANCEL_CURRENT replaces any pending broadcast, so the new on/off extra is the
            // one delivered.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager manager = (AlarmManager)context.getSystemService(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt("")));

            // Picks the most exact alarm the API level offers; from M the alarm also fires while
            // the device is idle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                manager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
            } else {
                manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
            }
        }
    }

    /**
     * Parses each config entry into a Schedule, drops date-based ones that have expired, sorts by
     * start time and reports whether any remain. updating is held true during the fill so that
     * start ignores calls meanwhile.
     */
    private boolean loadSchedules() {
        TSConfig config = TSConfig.getInstance(context);
        ArrayList<String> results = config.getSchedule();

        if (!config.hasSchedule()) {
            TSLog.logger.warn(TSLog.warn(ScheduleAlarmReceiver$ScheduleJobService.decrypt(TSScheduleManager$ScheduleAlarmReceiver.decrypt(""))));
            return false;
        }

        updating = true;
        for (String scheduleEntry: results) {
            Schedule schedule = new Schedule(scheduleEntry);
            if (schedule.isDateBased() && schedule.isExpired()) {
                continue;
            }
            schedules.add(schedule);
        }
        // Ascending start time; entries with equal starts keep their config order, since
        // Collections.sort is stable.
        Collections.sort(schedules, new Comparator<Schedule>() {
            private int compareStartTimes(Schedule lhs, Schedule rhs) {
                if (lhs.startTime.before(rhs.startTime)) {
                    return -1;
                } else if (lhs.startTime.after(rhs.startTime)) {
                    return 1;
                }
                return 0;
            }

            public int compare(Schedule lhs, Schedule rhs) {
                return compareStartTimes(lhs, rhs);
            }
        });
        updating = false;
        return !schedules.isEmpty();
    }

    /**
     * Stops the timer only when config asks to stop on terminate, otherwise leaving the pending
     * job or alarm armed; it unregisters from EventBus in either case.
     */
    public void destroy() {
        TSConfig config = TSConfig.getInstance(context);

        if (config.getStopOnTerminate()) {
            stop();
        }
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
    }
}
