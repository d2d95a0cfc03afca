/*
 * Handles a schedule alarm by writing the intent's enabled flag and tracking mode into the shared
 * config. It then books the next alarm from the current time, starts or stops tracking to match,
 * and posts a ScheduleEvent. When scheduling is off in config, it cancels the alarm and returns
 * before changing anything.
 */
package com.dorbefen.locationmanager.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ScheduleAlarmReceiver extends BroadcastReceiver {
    public static String extraKey = ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c(""));

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives enabled false and tracking mode 1.
        Boolean enabled = intent.getBooleanExtra(ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c("")), false);
        int trackingMode = intent.getIntExtra(ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c("")), 1);

        TSConfig config = TSConfig.getInstance(context.getApplicationContext());
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context.getApplicationContext(), intent);

        // When scheduling is disabled, cancel the scheduled alarms.
        if (!config.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c(""))));
            TSScheduleManager.getInstance(context).cancelAlarm();

            return;
        }

        TSLog.logger.info(TSLog.header(ScheduleJobService$ScheduleJobService.e(TSScheduleManager$ScheduleAlarmReceiver.c("")) + enabled));

        // These are written before scheduleFrom reads config.getEnabled(), so the next alarm is
        // based on the state this alarm just applied.
        config.setEnabled(enabled);
        config.setTrackingMode(trackingMode);

        // Let schedule manager schedule the next event from now.
        TSScheduleManager.getInstance(context).scheduleFrom(Calendar.getInstance(Locale.US), config.getEnabled());

        if (enabled) {
            bgGeo.startOnSchedule();
        } else {
            bgGeo.stopOnSchedule();
        }

        // Post the schedule event.
        EventBus.getDefault().post(new ScheduleEvent(enabled, config.toJson()));
    }
}
