/*
 * Runs the tracking schedule as an Android service: it loads the configured schedules into a
 * shared list, decides for a given time whether tracking should be on, and then either posts a
 * ScheduleEvent on the default EventBus or sets a wake-up alarm for ScheduleAlarmService at the
 * next start or end. onStartCommand loads the schedules and runs the first check. onScheduleEvent
 * receives the events this service posts, checks again with the new state, and starts or stops
 * BackgroundGeolocationService. onDestroy cancels the alarm and unregisters from the bus.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class ScheduleService extends Service {
    private static String TAG = ScheduleEvent.decodeString(Schedule.decryptString(""));
    /**
     * Set in onStartCommand and cleared in onDestroy, so isRunning reports whether a live instance
     * has started.
     */
    private static ScheduleService INSTANCE = null;

    private BackgroundGeolocation geolocation;
    /**
     * Kept in configured order, since checkSchedule takes the first schedule that matches.
     */
    private List schedules = new ArrayList();

    public static boolean isRunning() {
        return (INSTANCE != null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TSLog.box(ScheduleEvent.decodeString(Schedule.decryptString("")));
        INSTANCE = this;
        geolocation = BackgroundGeolocation.getInstance(getApplicationContext(), intent);

        EventBus eventBus = EventBus.getDefault();
        // onStartCommand can run more than once on the same instance, and EventBus throws if an
        // already registered subscriber registers again.
        if (!eventBus.isRegistered(this)) {
            synchronized (eventBus) {
                eventBus.register(this);
            }
        }

        // Validate configuration.
        JSONArray scheduleConfig = Settings.getSchedule();
        // With no schedule there is nothing to wait for, and START_NOT_STICKY keeps the system
        // from recreating the stopped service.
        if (scheduleConfig.length() == 0) {
            TSLog.w(ScheduleEvent.decodeString(Schedule.decryptString("")));
            this.stopSelf();
            return Service.START_NOT_STICKY;
        }

        for (int i = 0; i < scheduleConfig.length(); i++) {
            try {
                // Each entry is parsed from its string form; an entry that fails to parse is
                // logged and skipped so the others still load.
                Schedule schedule = new Schedule(scheduleConfig.getString(i));
                schedules.add(schedule);
                TSLog.boxRow(schedule.toString());
            } catch (JSONException | IllegalArgumentException e) {
                Log.e(TAG, ScheduleEvent.decodeString(Schedule.decryptString("")));
                e.printStackTrace();
            }
        }

        Calendar now = Calendar.getInstance(Locale.US);
        this.checkSchedule(now, Settings.getEnabled());

        // START_STICKY lets the system recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Checks the given time against the schedule and either posts a ScheduleEvent
     * or sets an alarm for the next start or end of a schedule.
     * @param calendar the time to check
     * @param enabled whether tracking is currently enabled
     */
    private void checkSchedule(Calendar calendar, Boolean enabled) {
        int dow = calendar.get(Calendar.DAY_OF_WEEK);
        TSLog.box(ScheduleEvent.decodeString(Schedule.decryptString("")) + dow);

        Schedule result = null;
        for (Schedule s : (List<Schedule>) schedules) {
            // setDate receives the time being checked before that schedule's startCalendar and
            // endCalendar are compared with it.
            s.setDate(calendar);

            // A schedule is chosen only if it covers this weekday and its end is still ahead;
            // schedules already over today fall through to the next one.
            if (s.containsDay(dow) && calendar.before(s.endCalendar)) {
                result = s;
                break;
            }
        }

        if (result != null) {
            TSLog.boxRow(ScheduleEvent.decodeString(Schedule.decryptString("")) + result.toString());

            boolean isWithinSchedule =
                (calendar.after(result.startCalendar)) &&
                (calendar.before(result.endCalendar));

            if (isWithinSchedule) {
                if (!enabled) {
                    // ENABLE
                    ScheduleEvent event = new ScheduleEvent(true);
                    // Enabling happens in two passes: onScheduleEvent receives this event and
                    // checks again with enabled true, and that pass sets the stop alarm at
                    // endCalendar.
                    EventBus.getDefault().post(event);
                } else {
                    // Already enabled.  Set event to stop within endCalendar
                    setAlarm(false, result.endCalendar);
                }
            } else if (calendar.before(result.startCalendar)) {
                // BEFORE SCHEDULE: DISABLE and announce schedule
                if (enabled) {
                    // DISABLE
                    ScheduleEvent event = new ScheduleEvent(false);
                    EventBus.getDefault().post(event);
                } else {
                    // Already disabled before the window opens, so only an alarm that turns
                    // tracking on at startCalendar is needed.
                    setAlarm(true, result.startCalendar);
                }

            } else if (calendar.after(result.endCalendar)) {
                // After schedule
                if (enabled) {
                    // Already enabled.
                    // DISABLE
                    ScheduleEvent event = new ScheduleEvent(false);
                    EventBus.getDefault().post(event);
                } else {
                    // Check schedule next day.
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    // The next day is checked from midnight. Only the hour and minute are reset,
                    // so a check at Tue 22:15:30 continues from Wed 00:00:30.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    checkSchedule(calendar, enabled);
                }
            } else {
                // Reached when the checked time equals startCalendar to the millisecond, because
                // both comparisons above are strict.
                TSLog.e(ScheduleEvent.decodeString(Schedule.decryptString("")));
            }
        } else {
            TSLog.boxRow(ScheduleEvent.decodeString(Schedule.decryptString("")));
            // Check schedule next day.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            // The search goes forward one day per call until some day has a schedule whose end is
            // still ahead.
            checkSchedule(calendar, enabled);
        }
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onScheduleEvent(ScheduleEvent event) {
        TSLog.box(ScheduleEvent.decodeString(Schedule.decryptString("")) + event.isEnabled());

        // The check uses the time the event is handled, not the time it was posted.
        Calendar calendar = Calendar.getInstance(Locale.US);
        this.checkSchedule(calendar, event.isEnabled());

        Intent intent = new Intent(this, BackgroundGeolocationService.class);

        if (event.isEnabled()) {
            // A service that is already running is not started again.
            if (!BackgroundGeolocationService.isRunning()) {
                startService(intent);
            }
        } else {
            Settings.setIsMoving(false);
            stopService(intent);
        }
    }

    private void setAlarm(Boolean enabled, Calendar calendar) {
        Locale locale = Locale.getDefault();
        SimpleDateFormat df = new SimpleDateFormat(ScheduleEvent.decodeString(Schedule.decryptString("")));

        TSLog.notice(ScheduleEvent.decodeString(Schedule.decryptString("")) + enabled + ScheduleEvent.decodeString(Schedule.decryptString("")) + df.format(calendar.getTime()) + ScheduleEvent.decodeString(Schedule.decryptString("")) + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale));

        Intent intent = new Intent(this, ScheduleAlarmService.class);
        intent.putExtra(ScheduleEvent.decodeString(Schedule.decryptString("")), enabled);
        // The boolean extra tells ScheduleAlarmService whether to turn tracking on or off. With
        // request code 0 and FLAG_CANCEL_CURRENT, each new alarm replaces the previous pending
        // intent, so only one start or stop alarm waits at a time.
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ScheduleEvent.decodeString(Schedule.decryptString("")));
        // RTC_WAKEUP reads the time as wall-clock milliseconds and wakes the device when the alarm
        // fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
    }

    @Override
    public void onDestroy() {
        TSLog.box(ScheduleEvent.decodeString(Schedule.decryptString("")));
        INSTANCE = null;
        // Intent matching ignores extras, so this pending intent, with the same component and
        // request code 0, matches the one setAlarm registered and lets cancel remove the alarm.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(this, ScheduleAlarmService.class), 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ScheduleEvent.decodeString(Schedule.decryptString("")));
        alarmManager.cancel(pendingIntent);

        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            synchronized (eventBus) {
                eventBus.unregister(this);
            }
        }
    }
}
