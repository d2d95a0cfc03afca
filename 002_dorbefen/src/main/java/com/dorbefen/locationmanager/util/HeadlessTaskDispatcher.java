/*
 * Delivers a headless task event (a task id plus a JSON payload) to the app, but only when a
 * headless job service is configured and headless mode is enabled. On API 22 and higher it
 * schedules a one-shot JobScheduler job that targets the configured service and carries the task
 * id and serialized event in its extras. On older versions it sends a broadcast whose action joins
 * the package name and the upper-cased task id. jobId chooses the job id, which decides whether a
 * new event replaces one that is still pending.
 */
package com.dorbefen.locationmanager.util;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Date;

import org.json.JSONObject;

public class HeadlessTaskDispatcher {
    public static void dispatch(Context context, String taskId, JSONObject taskEvent) {
        TSConfig config   = TSConfig.getInstance(context.getApplicationContext());
        // If either condition fails, the event is dropped without logging.
        if (config.hasHeadlessJobService() && config.getEnableHeadless()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                scheduleJob(context, taskId, taskEvent);
            } else {
                broadcast(context, taskId, taskEvent);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void scheduleJob(Context context, String taskId, JSONObject taskEvent) {
        // getSystemService can return null here; the scheduling call at 57 checks for that.
        JobScheduler scheduler = (JobScheduler) context.getSystemService(c$e.b(Sensors$b$2.a("")));
        TSConfig config   = TSConfig.getInstance(context.getApplicationContext());

        try {
            PersistableBundle extras = new PersistableBundle();
            extras.putString(c$e.b(Sensors$b$2.a("")), taskId);
            extras.putString(c$e.b(Sensors$b$2.a("")), taskEvent.toString());

            // JobScheduler replaces any pending job that has the same id, so the choice of id
            // controls whether events for a task can pile up.
            int jobId = jobId(context.getPackageName(), taskId);

            // With no constraints and zero latency and deadline, the job runs as soon as the
            // system allows; it is not persisted across reboots.
            JobInfo.Builder builder = new JobInfo.Builder(
                    jobId,
                    new ComponentName(context, config.getHeadlessJobService())
            )
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setRequiresDeviceIdle(false)
                    .setRequiresCharging(false)
                    .setOverrideDeadline(0)
                    .setExtras(extras)
                    .setMinimumLatency(0)
                    .setPersisted(false);

            if (scheduler != null) {
                scheduler.schedule(builder.build());
            }

        } catch (IllegalArgumentException e) {
            // The event is lost here; only the service name and exception message are logged.
            TSLog.logger.error(TSLog.error(c$e.b(Sensors$b$2.a("")) + config.getHeadlessJobService() + c$e.b(Sensors$b$2.a("")) + e.getMessage()));
        }
    }

    /**
     * Build + broadcast an Intent.
     */
    private static void broadcast(Context context, String taskId, JSONObject taskEvent) {
        Intent event = new Intent();
        // The receiver must match this exact action: package name, a constant separator, then the
        // task id upper-cased in the default locale.
        String action = context.getPackageName() + c$e.b(Sensors$b$2.a("")) + taskId.toUpperCase();
        event.setAction(action);
        Bundle extras = new Bundle();
        extras.putString(c$e.b(Sensors$b$2.a("")), taskId);
        extras.putString(c$e.b(Sensors$b$2.a("")), taskEvent.toString());
        event.putExtras(extras);
        context.sendBroadcast(event);
    }

    // Some tasks get a fresh id on every dispatch; all others reuse one id per package and task.
    private static int jobId(String packageName, String taskId) {
        if (taskId.equalsIgnoreCase(c$e.b(Sensors$b$2.a(""))) || taskId.equalsIgnoreCase(c$e.b(Sensors$b$2.a(""))) || taskId.equalsIgnoreCase(c$e.b(Sensors$b$2.a("")))) {
            // The id comes from the current time in milliseconds, so each dispatch of these tasks
            // gets its own job unless two fall in the same millisecond.
            return new Date().hashCode();
        }
        // String.hashCode is deterministic, so repeated dispatches of the same task share one id
        // and a newer event replaces one still pending.
        return (packageName + c$e.b(Sensors$b$2.a("")) + taskId).hashCode();
    }
}
