/*
 * Runs a scheduled job that switches location tracking on or off. It reads an on/off flag from the
 * job extras and reloads the stored settings. If the scheduler is enabled, it saves the flag,
 * starts or stops tracking, and posts a ScheduleEvent on the default EventBus. It then asks
 * TSScheduleManager to plan the next run before finishing.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.support.annotation.RequiresApi;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

@RequiresApi(api = 21)
public class ScheduleJobService extends JobService {
    @Override
    @RequiresApi(22)
    public boolean onStartJob(JobParameters params) {
        // Bundle.getBoolean yields false when the extra is absent, so a job built without this key
        // acts as a stop request.
        Boolean enabled = params.getExtras().getBoolean(Schedule.decryptString(ScheduleEvent.decryptString("")));
        TSLog.logger.debug("");

        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getApplicationContext(), new Intent());
        Settings.load(getApplicationContext());

        // When scheduling has been turned off, the job ends without touching tracking state,
        // posting an event or scheduling another run.
        if (!Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(Schedule.decryptString(ScheduleEvent.decryptString(""))));
            jobFinished(params, false);
            this.stopSelf();
            return true;
        }

        TSLog.logger.info(TSLog.header(Schedule.decryptString(ScheduleEvent.decryptString("")) + enabled));
        Settings.setEnabled(enabled);
        if (enabled) {
            bgGeo.startOnSchedule();
        } else {
            bgGeo.stopOnSchedule();
        }

        EventBus.getDefault().post(new ScheduleEvent(enabled, Settings.getState()));

        // The next run is planned from the current time and the flag just saved, so each job run
        // leads to the next one.
        TSScheduleManager.getInstance().scheduleAt(getApplicationContext(), Calendar.getInstance(Locale.US), Boolean.valueOf(Settings.getEnabled()));

        jobFinished(params, false);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        TSLog.logger.debug("");
        return true;
    }
}
