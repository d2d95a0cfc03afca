/*
 * Runs when a scheduled job fires. It reads from the job extras whether tracking should turn on or
 * off, stores that in the shared config and starts or stops the geolocation instance. It then
 * posts a ScheduleEvent on the default EventBus and asks the schedule manager to plan the next run
 * from the current time. If the scheduler is disabled in config, it finishes the job, stops the
 * service and schedules nothing.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
public class ScheduleJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        // getBoolean returns false when the key is absent, so a missing extra is taken as a stop
        // request.
        Boolean enable = extras.getBoolean(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob("")));

        TSLog.logger.debug("");

        TSConfig config = TSConfig.getInstance(getApplicationContext());
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getApplicationContext(), new Intent());

        if (!config.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob(""))));
            // Passing false means this run is not retried.
            jobFinished(params, false);
            this.stopSelf();
            return true;
        }

        TSLog.logger.info(TSLog.header(ScheduleJobService$ScheduleEvent.decrypt(TSScheduleManager$ScheduleJobService.onStartJob("")) + enable));

        config.setEnabled(enable);

        if (enable) {
            bgGeo.startOnSchedule();
        } else {
            bgGeo.stopOnSchedule();
        }

        // Post a ScheduleEvent to any registered listeners.
        EventBus.getDefault().post(new ScheduleEvent(enable, config.toJson()));

        TSScheduleManager scheduler = TSScheduleManager.getInstance(this);
        // Planning starts from the current time and uses the enabled state just stored.
        scheduler.scheduleFrom(Calendar.getInstance(Locale.US), config.getEnabled());

        jobFinished(params, false);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        TSLog.logger.debug("");
        // Returning true asks the system to reschedule the job if it is stopped before finishing.
        return true;
    }
}
