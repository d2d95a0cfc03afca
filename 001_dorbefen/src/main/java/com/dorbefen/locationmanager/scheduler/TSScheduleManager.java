/*
 * Runs a weekly on/off timetable for the location manager. A lazily created single instance loads
 * schedule strings from TSConfig into Schedule objects sorted by start time. scheduleNext then
 * weighs a given moment and the current enabled flag to decide whether to switch on or off, and
 * when. setAlarm books that decision as one job with a fixed id through JobScheduler on API 22 and
 * above, or as a broadcast to ScheduleAlarmReceiver below it; cancelAlarm removes it by the same
 * id or intent. The instance listens for ConfigChangeEvent on the default EventBus, and start and
 * stop flip TSConfig's scheduler-enabled flag.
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
     * Shared instance, written only inside createInstance under the class lock.
     */
    private static TSScheduleManager instance;
    private Context context;
    /**
     * Loaded schedules in start-time order; an empty list makes start and scheduleNext load again
     * from TSConfig before doing anything else.
     */
    private List<Schedule> schedules = new ArrayList<>();
    /**
     * True only while loadSchedules is filling the list, so a start arriving in that window
     * returns without acting.
     */
    private boolean loadingSchedules = false;
    /**
     * One id is used both to book and to cancel the job, so each new booking replaces the pending
     * one rather than adding a second.
     */
    private static int jobId = 666;
    /**
     * Used only to print the target time in setAlarm's log line.
     */
    private SimpleDateFormat dateFormat;

    /**
     * The unlocked null check is backed by a second check in createInstance, so concurrent first
     * calls still build a single instance. TSConfig.getInstance is called with the application
     * context before the manager exists, and later calls in this class pass the manager's own
     * context to it.
     */
    public static TSScheduleManager getInstance(Context context) {
        if (instance == null) {
            TSConfig.getInstance(context.getApplicationContext());
            instance = createInstance(context);
        }
        return instance;
    }

    private static synchronized TSScheduleManager createInstance(Context context) {
        if (instance == null) {
            instance = new TSScheduleManager(context);
        }
        return instance;
    }

    /**
     * Keeps the context exactly as given. The isRegistered check stops a second construction from
     * subscribing the same object twice.
     */
    public TSScheduleManager(Context context) {
        dateFormat = new SimpleDateFormat(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob("")), Locale.US);
        this.context = context;
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * Runs on an EventBus background thread and reloads only when TSConfig reports the checked
     * setting as dirty. reloadSchedules reads config through the manager's own context, not the
     * event's.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        TSConfig config = TSConfig.getInstance(context);
        if (config.isDirty(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob("")))) {
            reloadSchedules(event.getContext());
        }
    }

    /**
     * Start the scheduler.
     */
    public void start() {
        // Don't start while the schedules are being loaded.
        if (loadingSchedules) {
            return;
        }
        TSConfig config = TSConfig.getInstance(context);

        // An empty list is loaded now, and a failed load stops the scheduler and cancels any
        // pending alarm. A non-empty list combined with the enabled flag means start already ran,
        // so nothing is booked again.
        if (schedules.isEmpty()) {
            if (!loadSchedules()) {
                // No schedules!  Stop here.
                stop();
                return;
            }
        } else if (config.getSchedulerEnabled()) {
            // Prevent running twice!
            TSLog.logger.warn(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob("")));
            return;
        }

        // We have some schedules!  Ensure #schedulerEnabled is true.
        config.setSchedulerEnabled(true);

        // Boxed output of each schedule.
        StringBuffer sb = new StringBuffer();
        // Builds one boxed log block, with a header, one row per loaded schedule and a closing
        // line.
        sb.append(TSLog.header(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob(""))));

        for (Schedule schedule : schedules) {
            sb.append(TSLog.boxRow(schedule.toString()));
        }
        sb.append(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob("")));

        TSLog.logger.info(sb.toString());

        // Starts from the current moment and the tracking flag; scheduleNext books the first ON or
        // OFF alarm.
        scheduleNext(Calendar.getInstance(Locale.US), config.getEnabled());
    }
    /**
     * Stop the Scheduler.
     */
    public void stop() {
        TSConfig config = TSConfig.getInstance(context);
        TSLog.logger.info(TSLog.off(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob(""))));
        // The flag is cleared before the alarm is cancelled, so a later start treats the scheduler
        // as not running.
        config.setSchedulerEnabled(false);
        cancelAlarm();
    }

    /**
     * The cached list is always cleared. A running scheduler cancels its alarm and restarts, which
     * loads fresh schedules; a stopped one only loses its cache, so its next start or scheduleNext
     * reads the config again.
     */
    public void reloadSchedules(Context context) {
        TSConfig config = TSConfig.getInstance(this.context);
        schedules.clear();

        if (config.getSchedulerEnabled()) {
            TSLog.logger.debug(TSLog.calendar(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob(""))));
            cancelAlarm();
            config.setSchedulerEnabled(false);
            start();
        }
    }

    /**
     * Finds the schedule for the given time and sets the next ON/OFF alarm.
     */
    public void scheduleNext(Calendar c, Boolean enabled) {
        // A failed reload stops everything, because no alarm can be chosen without schedules.
        if (schedules.isEmpty()) {
            if (!loadSchedules()) {
                // Big problem can't read schedule, STOP EVERYTHING.
                stop();
                return;
            }
        }

        Calendar now = Calendar.getInstance();

        // Should already be the case, but check just in case.
        long days = TimeUnit.MILLISECONDS.toDays(c.getTimeInMillis() - now.getTimeInMillis());
        // Guards the day-by-day recursion below. Example: it is Monday 20:00, nothing matches and
        // tracking is off. The search moves to Tuesday 00:00, then Wednesday 00:00, and so on.
        // Once c is seven or more whole days ahead of now, it logs a warning and returns without
        // booking any alarm.
        if (days >= 7) {
            TSLog.logger.warn(TSLog.warn(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob(""))));
            return;
        }
        // Find the DAY_OF_WEEK for now.
        int weekday = c.get(Calendar.DAY_OF_WEEK);
        TSLog.logger.debug(TSLog.calendar(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob("")) + weekday + ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob(""))));

        // Search for an active schedule for the supplied calendar now.
        Schedule scheduleMatched = null;
        // The list is sorted, so the active schedule with the earliest start wins.
        for (Schedule schedule : schedules) {
            if (schedule.isActiveAt(c)) {
                scheduleMatched = schedule;
                break;
            }
        }

        if (scheduleMatched != null) {
            // The comparisons are strict. A c exactly equal to start or end fails all three tests,
            // so only the warning at the bottom runs and no alarm is set.
            if (c.after(scheduleMatched.start) && c.before(scheduleMatched.end)) {
                // Tracking is off inside a window, so it is switched on at c itself. Example: a
                // 09:00–17:00 window checked at 10:00 with tracking off books ON for 10:00; with
                // tracking on it books OFF for 17:00.
                if (!enabled) {
                    TSLog.logger.debug(TSLog.calendar(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob(""))));
                    setAlarm(true, c);
                } else {
                    // Enabled and we're inside a scheduled window.  Set alarm to schedule end
                    setAlarm(false, scheduleMatched.end);
                }
            } else if (c.before(scheduleMatched.start)) {
                // Example: at 08:00, before a 09:00 window, tracking on books OFF now and tracking
                // off books ON for 09:00.
                if (enabled) {
                    // Enabled before the window starts.  Turn off now.
                    TSLog.logger.debug(TSLog.calendar(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob(""))));
                    setAlarm(false, c);
                } else {
                    // Not enabled and waiting for a window to start.  Set alarm to window start time.
                    setAlarm(true, scheduleMatched.start);
                }
            } else if (c.after(scheduleMatched.end)) {
                if (enabled) {
                    // Enabled after the window has ended.  Turn off now.
                    TSLog.logger.debug(TSLog.calendar(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob(""))));
                    setAlarm(false, c);
                } else {
                    // Not enabled and the window has ended.  Look again from midnight tomorrow.
                    TSLog.logger.debug(TSLog.calendar(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob(""))));
                    // Mutates the caller's Calendar in place and keeps its seconds, then searches
                    // again from 00:00 of the next day.
                    c.add(Calendar.DAY_OF_YEAR, 1);
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    scheduleNext(c, enabled);
                }
            } else {
                // Neither inside, before nor after the window.
                TSLog.logger.warn(TSLog.warn(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob(""))));
            }
        } else {
            // No active schedule at c. Tracking on is switched off at c; tracking off leads to a
            // search of the next day.
            if (enabled) {
                // Enabled but no schedules matched.  Turn off now.
                TSLog.logger.debug(TSLog.calendar(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob(""))));
                setAlarm(false, c);
            } else {
                // Not enabled and no schedules matched!  Look again from midnight tomorrow.
                TSLog.logger.debug(TSLog.calendar(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob("")) + weekday + ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob(""))));
                c.add(Calendar.DAY_OF_YEAR, 1);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                scheduleNext(c, enabled);
            }
        }
    }

    public void cancelAlarm() {
        // Must take the same API branch that setAlarm took, so the cancel reaches what was booked:
        // the job with jobId, or the broadcast PendingIntent.
        if (Build.VERSION.SDK_INT >= 22) {
            JobScheduler jobScheduler = (JobScheduler)context.getSystemService(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob("")));
            jobScheduler.cancel(jobId);
        } else {
            Intent intent = new Intent(context, ScheduleAlarmReceiver.class);
            // Same target class and request code 0 as setAlarm. PendingIntent matching ignores
            // extras, so this finds the booked alarm whatever ON/OFF value it carries.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarm = (AlarmManager) context.getSystemService(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob("")));
            alarm.cancel(pending);
        }
    }

    /**
     * Set the alarm to turn ON or OFF based upon this event.
     */
    private void setAlarm(Boolean enabled, Calendar c) {
        // The weekday name in the log uses the device locale, while the time comes from the
        // US-locale dateFormat.
        Locale locale = Locale.getDefault();
        TSLog.logger.info(TSLog.calendar(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob("")) + (enabled ? ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob("")) : ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob(""))) + ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob("")) + dateFormat.format(c.getTime()) + ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob("")) + c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale)));
        if (Build.VERSION.SDK_INT >= 22) {
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob("")), enabled);

            Calendar now = Calendar.getInstance(Locale.US);
            // Delay from now to c. A target at or before now leaves 0, so the job may run at once.
            // Example: c 17:00 and now 16:30 give 1,800,000 ms.
            long targetMillis = 0;
            if (c.after(now)) {
                targetMillis = c.getTimeInMillis() - now.getTimeInMillis();
            }
            TSLog.logger.debug(TSLog.info(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob("")) + targetMillis));

            JobScheduler jobScheduler = (JobScheduler)context.getSystemService(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob("")));
            // Minimum latency and override deadline are both the same delay, which pins the run to
            // the target time as closely as JobScheduler allows. Any network state is allowed,
            // idle and charging are not required, and the job is not persisted across reboot. The
            // extras carry the ON/OFF flag to ScheduleJobService.
            JobInfo jobInfo = new JobInfo.Builder(jobId, new ComponentName(context, ScheduleJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setOverrideDeadline(targetMillis)
                    .setMinimumLatency(targetMillis)
                    .setRequiresDeviceIdle(false)
                    .setRequiresCharging(false)
                    .setExtras(extras)
                    .setPersisted(false)
                    .build();
            // Scheduling with an id that is already pending replaces the earlier job.
            jobScheduler.schedule(jobInfo);
        } else {
            Intent alarmIntent = new Intent(context, ScheduleAlarmReceiver.class);
            alarmIntent.putExtra(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob("")), enabled);
            // FLAG_CANCEL_CURRENT drops the previous PendingIntent, so the new ON/OFF extra is
            // what the receiver sees.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarm = (AlarmManager)context.getSystemService(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob("")));

            // API 23 has setExactAndAllowWhileIdle.
            if (Build.VERSION.SDK_INT >= 23) {
                // API 23+ fires exactly at the target wall-clock time, even in Doze idle.
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pending);
            } else if (Build.VERSION.SDK_INT >= 19) {
                alarm.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pending);
            } else {
                // Below API 19, a plain set is already delivered at the exact time.
                alarm.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pending);
            }
        }
    }

    /**
     * Appends to the list, so callers invoke it only when the list is empty. Returns false without
     * setting loadingSchedules when the config has no schedule.
     */
    private boolean loadSchedules() {
        TSConfig config = TSConfig.getInstance(context);
        ArrayList<String> scheduleStrings = config.getSchedule();
        if (!config.hasSchedule()) {
            TSLog.logger.warn(TSLog.warn(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob(""))));
            return false;
        }
        loadingSchedules = true;

        for (String scheduleString : scheduleStrings) {
            Schedule schedule = new Schedule(scheduleString);
            // Skip date-bounded schedules that have already ended.
            if (schedule.isDateBounded() && schedule.isPastEnd()) {
                // Date-bounded schedules past their end are left out. If every schedule is dropped
                // this way, the method returns false just like having no schedules.
                continue;
            }
            schedules.add(schedule);
        }

        // Orders by start Calendar. Equal starts return 0, and Collections.sort is stable, so they
        // keep their config order.
        Collections.sort(schedules, new Comparator<Schedule>() {
            public int compare(Schedule ev1, Schedule ev2) {
                if (ev1.start.before(ev2.start)) {
                    return -1;
                } else if (ev1.start.after(ev2.start)) {
                    return 1;
                }
                return 0;
            }
        });

        loadingSchedules = false;
        // False when no valid schedules were found.
        return !schedules.isEmpty();
    }

    /**
     * Stops the scheduler only when TSConfig asks for it, but always leaves the EventBus so no
     * further config events reach this instance.
     */
    public void onTerminate() {
        TSConfig config = TSConfig.getInstance(context);
        if (config.getStopOnTerminate()) {
            stop();
        }
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }
}
