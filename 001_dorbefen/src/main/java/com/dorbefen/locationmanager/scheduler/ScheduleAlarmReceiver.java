/*
 * Handles a scheduler alarm. It reads an on/off flag from the intent, stores it in the shared
 * config, and books the next alarm. It then starts or stops tracking and posts a ScheduleEvent
 * that carries the config as JSON. If the scheduler is off in config, it only cancels the pending
 * alarm and returns.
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
    public static String EXTRA_ENABLED = ScheduleJobService$ScheduleEvent.a(TSScheduleManager$ScheduleJobService.onStartJob(""));

    public void onReceive(Context context, Intent intent) {

        // A missing extra counts as false, which leads to a stop.
        Boolean enabled = intent.getBooleanExtra(ScheduleJobService$ScheduleEvent.a(TSScheduleManager$ScheduleJobService.onStartJob("")), false);
        TSConfig config = TSConfig.getInstance(context.getApplicationContext());
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context.getApplicationContext(), intent);
        // This check runs before anything changes. An alarm that arrives after the scheduler is
        // switched off therefore neither changes enabled nor books another alarm.
        if (!config.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(ScheduleJobService$ScheduleEvent.a(TSScheduleManager$ScheduleJobService.onStartJob(""))));
            TSScheduleManager.getInstance(context).cancelAlarm();
            return;
        }

        TSLog.logger.info(TSLog.header(ScheduleJobService$ScheduleEvent.a(TSScheduleManager$ScheduleJobService.onStartJob("")) + enabled));

        config.setEnabled(enabled);

        TSScheduleManager scheduleManager = TSScheduleManager.getInstance(context);
        // Books the next alarm from the current time, passing the enabled state read back from
        // config after setEnabled.
        scheduleManager.scheduleNext(Calendar.getInstance(Locale.US), config.getEnabled());

        // With the next alarm scheduled, start or stop tracking.
        if (enabled) {
            bgGeo.startOnSchedule();
        } else {
            bgGeo.stopOnSchedule();
        }

        // Posted last, so subscribers receive the config as it stands after this change.
        EventBus.getDefault().post(new ScheduleEvent(enabled, config.toJson()));
    }
}
