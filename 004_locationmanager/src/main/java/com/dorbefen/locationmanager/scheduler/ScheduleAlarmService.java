package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles schedule on/off intents: ensures a {@link BackgroundGeolocation} instance exists,
 * sets the tracking state and schedules the next event.
 */
public class ScheduleAlarmService extends IntentService {

    public static String logTag = Schedule.decryptString(ScheduleEvent.decryptString(""));

    public ScheduleAlarmService() {
        super(Schedule.decryptString(ScheduleEvent.decryptString("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Boolean enable = intent.getBooleanExtra(Schedule.decryptString(ScheduleEvent.decryptString("")), false);
        // Ensure the BackgroundGeolocation instance exists.
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getApplicationContext(), intent);
        // Load Settings ASAP.
        Settings.load(getApplicationContext());
        if (!Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(Schedule.decryptString(ScheduleEvent.decryptString(""))));
            stopSelf();
            return;
        }
        TSLog.logger.info(TSLog.header(Schedule.decryptString(ScheduleEvent.decryptString("")) + enable));

        Settings.setEnabled(enable);

        // Set the next schedule event ASAP.
        TSScheduleManager scheduler = TSScheduleManager.getInstance();
        scheduler.scheduleAt(getApplicationContext(), Calendar.getInstance(Locale.US), Boolean.valueOf(Settings.getEnabled()));
        // Fire onSchedule event.
        if (enable) {
            bgGeo.startOnSchedule();
        } else {
            bgGeo.stopOnSchedule();
        }
        // Notify listeners of the schedule change.
        EventBus.getDefault().post(new ScheduleEvent(enable, Settings.getState()));
    }
}
