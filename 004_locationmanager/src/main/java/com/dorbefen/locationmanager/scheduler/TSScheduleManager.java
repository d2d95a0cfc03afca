/*
 * Turns the stored list of time windows into one pending wakeup that carries an on or off flag for
 * the next boundary. loadSchedules parses the entries from Settings into a list ordered by start
 * time; start marks the scheduler enabled and calls scheduleAt for the current moment. scheduleAt
 * finds the first matching schedule and passes one target time and desired state to
 * scheduleWakeup. scheduleWakeup registers that time as a JobScheduler job on API 22 and later, or
 * as an AlarmManager service alarm below that, always under the same job id or request code, so
 * each new wakeup replaces the previous one. The cached list is shared state: reschedule clears
 * it, and the next start reloads it.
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

import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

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
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Process-wide scheduler reached through getInstance; the constructor subscribes it to the default
 * EventBus, and onTerminate unsubscribes it.
 */
public class TSScheduleManager {

    /**
     * JobScheduler job id
     */
    private static int jobId = 666;
    /**
     * Schedules, ordered by start time
     */
    private List<Schedule> schedules = new ArrayList<>();
    /**
     * SimpleDateFormat for wakeup times written to the log
     */
    private SimpleDateFormat dateFormat;

    /**
     * True only while loadSchedules is filling the list, so a start call arriving from another
     * thread during that time returns without doing anything.
     */
    private boolean loadingSchedules = false;
    /**
     * Lazily created singleton; getInstance checks it without locking, and the synchronized
     * createInstance checks it again before constructing.
     */
    private static TSScheduleManager instance;

    public static TSScheduleManager getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }
    private synchronized static TSScheduleManager createInstance() {
        if (instance == null) {
            instance = new TSScheduleManager();
        }
        return instance;
    }

    public TSScheduleManager() {
        dateFormat = new SimpleDateFormat(Schedule.c(ScheduleEvent.c("")), Locale.US);
        EventBus eventBus = EventBus.getDefault();
        // EventBus rejects a second registration of the same subscriber, so the isRegistered check
        // lets the public constructor run more than once.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * Runs on an EventBus background thread, so reschedule and the alarm calls it triggers never
     * block the thread that posted the change.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        if (Settings.changed(Schedule.c(ScheduleEvent.c("")))) {
            reschedule(event.getContext());
        }
    }

    public void start(Context context) {
        // If the list is empty, schedules are loaded from Settings. If it is already filled and
        // the scheduler is enabled, start only logs a warning, so repeated start calls do not
        // queue a second wakeup.
        if (loadingSchedules) { return; }

        if (schedules.isEmpty()) {
            if (!loadSchedules()) {
                stop(context);
                return;
            }
        } else if (Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(Schedule.c(ScheduleEvent.c("")));
            return;
        }

        Settings.setSchedulerEnabled(true);

        // Dump the schedule to TSLog
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(Schedule.c(ScheduleEvent.c(""))));
        for (Schedule schedule : schedules) {
            sb.append(TSLog.boxRow(schedule.toString()));
        }
        sb.append(Schedule.c(ScheduleEvent.c("")));
        TSLog.logger.info(sb.toString());

        // Now begin scheduling at "now"
        scheduleAt(context, Calendar.getInstance(Locale.US), Settings.getEnabled());
    }

    public void stop(Context context) {
        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.info(TSLog.off(Schedule.c(ScheduleEvent.c(""))));
        }
        Settings.setSchedulerEnabled(false);
        cancelAlarm(context);
    }

    public void reschedule(Context context) {
        // Dropping the cache forces the start call below to reload from Settings. When the
        // scheduler is disabled, nothing reloads until the next start or scheduleAt.
        schedules.clear();
        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.debug(TSLog.calendar(Schedule.c(ScheduleEvent.c(""))));
            cancelAlarm(context);
            Settings.setSchedulerEnabled(false);
            start(context);
        }
    }

    /**
     * Mutates the passed Calendar when it rolls forward a day. newState is the current enabled
     * state, and the branches choose whichever wakeup would change it.
     */
    public void scheduleAt(Context context, Calendar calendar, Boolean newState) {
        if (schedules.isEmpty()) {
            if (!loadSchedules()) {
                stop(context);
                return;
            }
        }

        int MAX_DAYS_FORWARD = 7;
        // toDays truncates, so a target 6 days 23 hours ahead counts as 6 and is still accepted.
        // This cap also ends the day-by-day recursion below.
        long daysFromNow = TimeUnit.MILLISECONDS.toDays(calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis());
        if (daysFromNow >= MAX_DAYS_FORWARD) {
            TSLog.logger.warn(TSLog.warn(Schedule.c(ScheduleEvent.c(""))));
            return;
        }
        int dow = calendar.get(Calendar.DAY_OF_WEEK);

        TSLog.logger.debug(TSLog.calendar(Schedule.c(ScheduleEvent.c("")) + dow + Schedule.c(ScheduleEvent.c(""))));

        Schedule nextSchedule = null;
        // The list is sorted by start time, so the earliest schedule whose isActiveAt accepts the
        // calendar is chosen.
        for (Schedule schedule : schedules) {
            if (schedule.isActiveAt(calendar)) {
                nextSchedule = schedule;
                break;
            }
        }

        if (nextSchedule != null) {
            // Both comparisons are strict, so a calendar exactly equal to startTime or endTime
            // matches no branch and reaches the final warning.
            if ((calendar.after(nextSchedule.startTime)) && (calendar.before(nextSchedule.endTime))) {
                if (!newState) {
                    // Inside the schedule window but not enabled: power ON now.
                    TSLog.logger.debug(TSLog.calendar(Schedule.c(ScheduleEvent.c(""))));
                    scheduleWakeup(context, true, calendar);
                } else {
                    scheduleWakeup(context, false, nextSchedule.endTime);
                }
            } else if (calendar.before(nextSchedule.startTime)) {
                // Before the schedule window but enabled: power OFF now.
                if (newState) {
                    TSLog.logger.debug(TSLog.calendar(Schedule.c(ScheduleEvent.c(""))));
                    scheduleWakeup(context, false, calendar);
                } else {
                    scheduleWakeup(context, true, nextSchedule.startTime);
                }
            } else if (calendar.after(nextSchedule.endTime)) {
                if (newState) {
                    TSLog.logger.debug(TSLog.calendar(Schedule.c(ScheduleEvent.c(""))));
                    // After the schedule window but still enabled: power OFF now.
                    scheduleWakeup(context, false, calendar);
                } else {
                    TSLog.logger.debug(TSLog.calendar(Schedule.c(ScheduleEvent.c(""))));
                    // For example, disabled at Tue 21:00 after the window has ended rolls the same
                    // Calendar to Wed 00:00, keeping its seconds, and searches again from there.
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    scheduleAt(context, calendar, newState);
                }
            } else {
                TSLog.logger.warn(TSLog.warn(Schedule.c(ScheduleEvent.c(""))));
            }
        } else {
            // With no matching schedule, an enabled state is switched off immediately, and a
            // disabled one is searched for on following days.
            if (newState) {
                TSLog.logger.debug(TSLog.calendar(Schedule.c(ScheduleEvent.c(""))));
                scheduleWakeup(context, false, calendar);
            } else {
                TSLog.logger.debug(TSLog.calendar(Schedule.c(ScheduleEvent.c("")) + dow + Schedule.c(ScheduleEvent.c(""))));
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                scheduleAt(context, calendar, newState);
            }
        }
    }

    private void cancelAlarm(Context context) {
        if (Build.VERSION.SDK_INT >= 22) {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Schedule.c(ScheduleEvent.c("")));
            // Uses the same jobId as scheduleWakeup, so this removes the one pending job, if any.
            scheduler.cancel(jobId);
        } else {
            Intent intent = new Intent(context, ScheduleAlarmService.class);
            // Must match the service PendingIntent used when setting the alarm
            PendingIntent alarmIntent = PendingIntent.getService(context, 0, intent, 0);
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Schedule.c(ScheduleEvent.c("")));
            alarmMgr.cancel(alarmIntent);
        }
    }

    private void scheduleWakeup(Context context, Boolean newState, Calendar calendar) {
        // Uses the application context so the job component and PendingIntent are not tied to a
        // short-lived caller context.
        Context ctx = context.getApplicationContext();
        Locale locale = Locale.getDefault();
        TSLog.logger.info(
                TSLog.calendar(
                        Schedule.c(ScheduleEvent.c("")) + (newState ? Schedule.c(ScheduleEvent.c("")) : Schedule.c(ScheduleEvent.c(""))) +
                        Schedule.c(ScheduleEvent.c("")) + dateFormat.format(calendar.getTime()) + Schedule.c(ScheduleEvent.c("")) +
                        calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale)
                )
        );
        if (Build.VERSION.SDK_INT >= 22) {
            JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Schedule.c(ScheduleEvent.c("")));

            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(Schedule.c(ScheduleEvent.c("")), newState);
            Calendar now = Calendar.getInstance(Locale.US);
            // Targets in the past give a wait of 0, so the job may run at once. For example, a
            // target of 18:00 at 17:45 gives 900000 ms.
            long wait = 0L;
            if (calendar.after(now)) {
                wait = calendar.getTimeInMillis() - now.getTimeInMillis();
            }
            TSLog.logger.debug(TSLog.info(Schedule.c(ScheduleEvent.c("")) + wait));

            // Minimum latency and override deadline are both set to wait, so the job becomes due
            // exactly at the target. Because jobId is reused, scheduling replaces any pending job,
            // and setPersisted(false) means the job is dropped on reboot.
            JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(ctx, ScheduleJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setOverrideDeadline(wait)
                    .setMinimumLatency(wait)
                    .setRequiresDeviceIdle(false)
                    .setRequiresCharging(false)
                    .setExtras(extras)
                    .setPersisted(false);

            JobInfo job = builder.build();
            scheduler.schedule(job);
        } else {
            Intent intent = new Intent(ctx, ScheduleAlarmService.class);
            intent.putExtra(Schedule.c(ScheduleEvent.c("")), newState);
            // FLAG_CANCEL_CURRENT discards any earlier PendingIntent, so the new newState extra is
            // the one delivered.
            PendingIntent alarmIntent = PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Schedule.c(ScheduleEvent.c("")));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KitKat on, plain set may be delivered late, so setExact keeps the boundary
                // exact. RTC_WAKEUP uses wall-clock time and wakes the device.
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
            } else {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
            }
        }
    }

    /**
     * Appends to the existing list without clearing it; both callers invoke it only when the list
     * is empty. Returns true only if at least one entry was kept.
     */
    private boolean loadSchedules() {
        JSONArray scheduleArray = Settings.getSchedule();

        if ((scheduleArray == null) || (scheduleArray.length() == 0)) {
            TSLog.logger.warn(TSLog.warn(Schedule.c(ScheduleEvent.c(""))));
            return false;
        }
        loadingSchedules = true;
        for (int i = 0; i < scheduleArray.length(); i++) {
            try {
                Schedule schedule = new Schedule(scheduleArray.getString(i));
                // Keeps entries that have no date range, or whose range has not expired.
                if ((!schedule.hasDateRange()) || (!schedule.isExpired())) {
                    schedules.add(schedule);
                }
            } catch (JSONException e) {
                // A malformed entry is logged and skipped, so the remaining entries still load.
                TSLog.logger.error(TSLog.error(Schedule.c(ScheduleEvent.c(""))), e);
            }
        }

        // Orders ascending by startTime. Equal starts compare as 0, and because Collections.sort
        // is stable, such entries keep their order from Settings.
        Collections.sort(schedules, new Comparator() {
            public int compareStart(Schedule s1, Schedule s2) {
                if (s1.startTime.before(s2.startTime)) {
                    return -1;
                } else if (s1.startTime.after(s2.startTime)) {
                    return 1;
                } else {
                    return 0;
                }
            }
            @Override
            public int compare(Object o1, Object o2) {
                return compareStart((Schedule) o1, (Schedule) o2);
            }
        });
        loadingSchedules = false;
        return !schedules.isEmpty();
    }

    public void onTerminate(Context context) {
        // Stops the scheduler only when Settings asks for that, but always unsubscribes from
        // EventBus, so configuration changes are ignored afterwards either way.
        if (Settings.getStopOnTerminate()) {
            stop(context);
        }
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }
}
