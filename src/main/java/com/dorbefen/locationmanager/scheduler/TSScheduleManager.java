/*
 * Keeps a list of schedule windows loaded from configuration and turns a point in time into one
 * pending wake-up that either starts or stops tracking. start() loads and sorts the schedules,
 * marks the scheduler enabled in config, and calls scheduleFrom with the current time.
 * scheduleFrom picks the first schedule that matches that time and sets one alarm, or moves
 * forward a day at a time and tries again. On API 22 and above the wake-up is a JobScheduler job
 * under one fixed id; below that it is an AlarmManager broadcast. A config-change event clears the
 * list and restarts the cycle when the scheduler is enabled, while stop() and destroy() cancel the
 * pending wake-up.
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
     * Shared instance handed out by getInstance; the constructor is public, so callers can still
     * build other instances.
     */
    private static TSScheduleManager instance                   = null;

    /**
     * Fixed job id, so each setAlarm replaces the previous job and cancelAlarm can cancel it by
     * the same id.
     */
    private static int jobId = 666;

    private Context context;

    /**
     * Sorted by start time after loadSchedules; an empty list is how start() and scheduleFrom tell
     * that schedules still need loading.
     */
    private List<Schedule> schedules                            = new ArrayList<>();
    private SimpleDateFormat dateFormat;

    /**
     * Set only while loadSchedules fills the list; start() returns at once while it is true.
     */
    private boolean loading                                     = false;

    /**
     * The first null check is unlocked, and only a missing instance leads into the synchronized
     * createInstance; TSConfig is initialised with the application context before the manager is
     * built.
     */
    public static TSScheduleManager getInstance(Context context) {
        if (instance == null) {
            TSConfig.getInstance(context.getApplicationContext());
            instance = createInstance(context);
        }
        return instance;
    }
    /**
     * Repeats the null check under the class lock, so two threads that both pass the unlocked
     * check still create only one manager.
     */
    private static synchronized TSScheduleManager createInstance(Context context) {
        if (instance == null) {
            instance = new TSScheduleManager(context);
        }
        return instance;
    }

    /**
     * Registers with the default EventBus so that onConfigChange receives events; the isRegistered
     * check prevents registering twice.
     */
    public TSScheduleManager(Context ctx) {
        dateFormat              = new SimpleDateFormat(StringDecoder.decode(StringCipher.decrypt("")), Locale.US);
        context = ctx;
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
    }

    /**
     * Runs on an EventBus background thread and reschedules only when config reports the checked
     * key as changed.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        TSConfig config = TSConfig.getInstance(context);
        if (config.isDirty(StringDecoder.decode(StringCipher.decrypt("")))) {
            reschedule(event.getContext());
        }
    }

    /**
     * Start any schedule event.
     */
    public void start() {
        if (loading) { return; }

        TSConfig config = TSConfig.getInstance(context);

        // An empty list is loaded first, and if nothing can be loaded the scheduler is switched
        // off. A list that is already loaded while the scheduler is enabled only logs a warning,
        // so a repeated start() sets no second alarm.
        if (schedules.isEmpty()) {
            // Lazy load schedules.
            boolean loaded = loadSchedules();
            if (!loaded) { stop(); return; }
        } else {
            if (config.getSchedulerEnabled()) {
                TSLog.logger.warn(StringDecoder.decode(StringCipher.decrypt("")));
                return;
            }
        }
        config.setSchedulerEnabled(true);

        // Log the scheduler lines.
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(StringDecoder.decode(StringCipher.decrypt(""))));
        for (Schedule event : schedules) {
            sb.append(TSLog.boxRow(event.toString()));
        }
        sb.append(StringDecoder.decode(StringCipher.decrypt("")));
        TSLog.logger.info(sb.toString());

        // Start the scheduling calendar with current time.
        Calendar calendar = Calendar.getInstance(Locale.US);
        // config.getEnabled() reports whether tracking is on now, and scheduleFrom uses it to
        // choose between start and stop alarms.
        scheduleFrom(calendar, config.getEnabled());
    }

    public void stop() {
        TSConfig config = TSConfig.getInstance(context);
        TSLog.logger.info(TSLog.off(StringDecoder.decode(StringCipher.decrypt(""))));
        config.setSchedulerEnabled(false);

        cancelAlarm();
    }

    public void reschedule(Context context) {
        TSConfig config = TSConfig.getInstance(this.context);
        // Clearing the list makes the next start() reload from config. Only an enabled scheduler
        // cancels its pending wake-up and restarts at once; otherwise the list just stays empty
        // until start() is called.
        schedules.clear();
        if (config.getSchedulerEnabled()) {
            TSLog.logger.debug(TSLog.calendar(StringDecoder.decode(StringCipher.decrypt(""))));
            cancelAlarm();
            config.setSchedulerEnabled(false);
            start();
        }
    }

    /**
     * The core scheduling algorithm.  Very intense.
     */
    public void scheduleFrom(Calendar calendar, Boolean enabled) {
        if (schedules.isEmpty()) {
            boolean loaded = loadSchedules();
            if (!loaded) { stop(); return; }
        }

        // Each recursive step moves the calendar a day ahead, and this check ends the search once
        // the calendar is at least 7 whole days past now. With no schedule matching any day, the
        // search keeps going until the calendar reaches midnight of the eighth day, where toDays
        // first returns 7.
        long millis = calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
        if (TimeUnit.MILLISECONDS.toDays(millis) >= 7) {
            TSLog.logger.warn(TSLog.warn(StringDecoder.decode(StringCipher.decrypt(""))));
            // Don't schedule events > 7 days from now.
            return;
        }
        // Get the current day of week in integer form [1-7] where Sunday = 1
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        TSLog.logger.debug(TSLog.calendar(StringDecoder.decode(StringCipher.decrypt("")) + dayOfWeek + StringDecoder.decode(StringCipher.decrypt(""))));

        // First match the current day of week, then match the current time.
        Schedule scheduleEvent = null;
        // Takes the first schedule whose matches() accepts the calendar; since the list is sorted,
        // this is the earliest-starting match.
        for (Schedule event : schedules) {
            if (!event.matches(calendar)) continue;
            scheduleEvent = event;
            break;
        }

        // Worked example for a 09:00–17:00 window. At 12:00 with tracking off, a start alarm is
        // set for 12:00; with tracking on, a stop alarm is set for 17:00. At 08:00 with tracking
        // off, a start alarm is set for 09:00. At 18:00 with tracking off, the search moves on to
        // the next day. before and after are strict, so a time exactly equal to startTime or
        // endTime falls through to the warning branch and no alarm is set.
        if (scheduleEvent != null) {
            // Day-of-week matches.
            // We're immediately in the middle of a scheduled event.
            if (calendar.after(scheduleEvent.startTime) && calendar.before(scheduleEvent.endTime)) {
                if (!enabled) {
                    TSLog.logger.debug(TSLog.calendar(StringDecoder.decode(StringCipher.decrypt(""))));
                    // Starting from inside an event:  start immediately.
                    setAlarm(true, calendar, scheduleEvent.mode);
                } else {
                    // We started from middle of a scheduled event.  Schedule the end of the event.
                    setAlarm(false, scheduleEvent.endTime, scheduleEvent.mode);
                }
            } else if (calendar.before(scheduleEvent.startTime)){
                if (enabled) {
                    TSLog.logger.debug(TSLog.calendar(StringDecoder.decode(StringCipher.decrypt(""))));
                    // Enabled before the event starts, schedule immediate stop.
                    setAlarm(false, calendar, scheduleEvent.mode);
                } else {
                    // Not in the middle of a scheduled event.  Schedule the next event.
                    setAlarm(true, scheduleEvent.startTime, scheduleEvent.mode);
                }
            } else if (calendar.after(scheduleEvent.endTime)) {
                if (enabled) {
                    TSLog.logger.debug(TSLog.calendar(StringDecoder.decode(StringCipher.decrypt(""))));
                    // Stopping > endTime, schedule immediate stop.
                    setAlarm(false, calendar, scheduleEvent.mode);
                } else {
                    TSLog.logger.debug(TSLog.calendar(StringDecoder.decode(StringCipher.decrypt(""))));
                    // We're past the current event.  Re-calculate starting with tomorrow.
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    // Only hour and minute are reset, so the next day's check begins at midnight
                    // with the original seconds and milliseconds kept.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    scheduleFrom(calendar, enabled);
                }
            } else {
                TSLog.logger.warn(TSLog.warn(StringDecoder.decode(StringCipher.decrypt(""))));
            }
            return;
        }

        // The current day-of-week doesn't match any events at all.
        if (enabled) {
            TSLog.logger.debug(TSLog.calendar(StringDecoder.decode(StringCipher.decrypt(""))));
            // With no match for this day while tracking is on, an immediate stop is set with mode
            // 1.
            setAlarm(false, calendar, 1);
        } else {
            TSLog.logger.debug(TSLog.calendar(StringDecoder.decode(StringCipher.decrypt("")) + dayOfWeek + StringDecoder.decode(StringCipher.decrypt(""))));
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            scheduleFrom(calendar, enabled);
        }
    }

    public void cancelAlarm() {
        // This has to take the same branch as setAlarm. The older path rebuilds a PendingIntent
        // for the same receiver with request code 0, which AlarmManager treats as the alarm set
        // earlier, because intent extras do not count toward that match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(StringDecoder.decode(StringCipher.decrypt("")));
            scheduler.cancel(jobId);

        } else {
            Intent intent = new Intent(context, ScheduleAlarmReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(StringDecoder.decode(StringCipher.decrypt("")));
            alarmManager.cancel(pi);
        }
    }

    /**
     * The start flag and mode travel as job extras or intent extras, so the service or receiver
     * knows what to do when it fires.
     */
    private void setAlarm(Boolean start, Calendar calendar, int mode) {
        Locale locale = Locale.getDefault();
        TSLog.logger.info(TSLog.calendar(StringDecoder.decode(StringCipher.decrypt("")) + (start ? StringDecoder.decode(StringCipher.decrypt("")) : StringDecoder.decode(StringCipher.decrypt(""))) + StringDecoder.decode(StringCipher.decrypt("")) + dateFormat.format(calendar.getTime()) + StringDecoder.decode(StringCipher.decrypt("")) + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            PersistableBundle bundle = new PersistableBundle();
            bundle.putBoolean(StringDecoder.decode(StringCipher.decrypt("")), start);
            bundle.putInt(StringDecoder.decode(StringCipher.decrypt("")), mode);
            Calendar nowCal = Calendar.getInstance(Locale.US);

            // delay stays 0 when the target is now or already past, so the job can run at once.
            // Example: a 17:00 target at 12:00 gives 5 h = 18,000,000 ms.
            long delay = 0;
            if (calendar.after(nowCal)) {
                delay = calendar.getTimeInMillis() - nowCal.getTimeInMillis();
            }

            TSLog.logger.debug(TSLog.info(StringDecoder.decode(StringCipher.decrypt("")) + delay));

            // The deadline equals the minimum latency, so the job is due exactly at the delay
            // whatever the device state. Because the job is not persisted, it does not survive a
            // reboot.
            JobInfo jobInfo = new JobInfo.Builder(jobId, new ComponentName(context, ScheduleJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setOverrideDeadline(delay)
                    .setMinimumLatency(delay)
                    .setRequiresDeviceIdle(false)
                    .setRequiresCharging(false)
                    .setExtras(bundle)
                    .setPersisted(false)
                    .build();

            JobScheduler scheduler = (JobScheduler) context.getSystemService(StringDecoder.decode(StringCipher.decrypt("")));
            scheduler.schedule(jobInfo);

        } else {
            Intent intent       = new Intent(context, ScheduleAlarmReceiver.class);
            intent.putExtra(StringDecoder.decode(StringCipher.decrypt("")), start);
            intent.putExtra(StringDecoder.decode(StringCipher.decrypt("")), mode);


            // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the new extras are the
            // ones delivered.
            PendingIntent pi    = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarm  = (AlarmManager) context.getSystemService(StringDecoder.decode(StringCipher.decrypt("")));
            // Uses an exact alarm that may also fire in Doze on API 23+, an exact alarm on API
            // 19+, and the plain set() call on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarm.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            } else {
                alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            }
        }
    }

    /**
     * Loads schedules from config via string type.
     */
    private boolean loadSchedules() {
        TSConfig config = TSConfig.getInstance(context);
        ArrayList<String> scheduleRaw = config.getSchedule();
        // Returns false and leaves the list untouched when config has no schedule.
        if (!config.hasSchedule()) {
            TSLog.logger.warn(TSLog.warn(StringDecoder.decode(StringCipher.decrypt(""))));
            return false;
        }
        // Flag loading so start() ignores calls meanwhile.
        loading = true;
        for (String sch : scheduleRaw) {
            Schedule schedule = new Schedule(sch);
            // A schedule is dropped only when it is both dated and already expired.
            if (schedule.isDated() && schedule.isExpired()) {
                continue;
            }
            schedules.add(schedule);
        }
        // Orders schedules by ascending start time; Collections.sort is stable, so schedules with
        // equal start times keep their config order.
        Collections.sort(schedules, new Comparator<Schedule>() {
            public int compare(Schedule s1, Schedule s2) {
                if (s1.startTime.before(s2.startTime))  return -1;
                if (s1.startTime.after(s2.startTime)) return 1;
                return 0;
            }
        });
        loading = false;
        // True only if at least one schedule survived the expiry filter.
        return !schedules.isEmpty();
    }

    public void destroy() {
        TSConfig config = TSConfig.getInstance(context);
        // Any pending wake-up is cancelled only when config asks to stop on terminate. The manager
        // always unregisters from the bus, so it receives no further config events.
        if (config.getStopOnTerminate()) {
            stop();
        }

        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
    }
}
