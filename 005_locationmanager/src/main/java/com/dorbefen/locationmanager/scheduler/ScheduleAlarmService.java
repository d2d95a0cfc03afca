package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;

public class ScheduleAlarmService extends IntentService {
    static public String scheduleAction = ScheduleEvent.decode(Schedule.decryptString(""));

    public ScheduleAlarmService() {
        super(ScheduleEvent.decode(Schedule.decryptString("")));
    }

    @Override
    protected void onHandleIntent(Intent scheduleIntent) {
        // Extract enabled status from our Alarm message.
        Boolean enabled = scheduleIntent.getBooleanExtra(ScheduleEvent.decode(Schedule.decryptString("")), false);
        // Persist enabled/disabled status to Settings
        Settings.setEnabled(enabled);
        // Post a ScheduleEvent on the EventBus.
        EventBus.getDefault().post(new ScheduleEvent(enabled));
    }
}
