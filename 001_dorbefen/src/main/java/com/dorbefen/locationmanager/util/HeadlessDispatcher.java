/*
 * Hands an event name and its JSON payload to a host-configured headless handler, but only when
 * TSConfig has a headless job service and headless mode is enabled. On API 22 and up it schedules
 * an immediate, unconstrained one-shot job carrying both values as string extras. On older devices
 * it sends a broadcast whose action joins the package name and the upper-cased event. Job ids come
 * from jobIdFor, which decides whether a new job replaces a pending one for the same event.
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

/**
 * This class dispatches headless events to a JobService or a BroadcastReceiver, depending on Android API.
 */
public class HeadlessDispatcher {

    public static void dispatch(Context context, String event, JSONObject eventData) {
        TSConfig config = TSConfig.getInstance(context.getApplicationContext());
        // If either check fails, the call ends silently and nothing is scheduled, broadcast or
        // logged.
        if (!config.hasHeadlessJobService() || !config.getEnableHeadless()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            scheduleJob(context, event, eventData);
        } else {
            broadcastEvent(context, event, eventData);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void scheduleJob(Context context, String event, JSONObject eventData) {

        // A null service is tolerated: the builder is still prepared, but the schedule call is
        // skipped further down.
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Sensors$Sensors.print(Sensors$StringCipher.decrypt("")));

        TSConfig config = TSConfig.getInstance(context.getApplicationContext());
        try {
            // PersistableBundle holds only simple values, so the JSON payload travels as its
            // string form and the receiving job must parse it again.
            PersistableBundle headlessExtras = new PersistableBundle();
            headlessExtras.putString(Sensors$Sensors.print(Sensors$StringCipher.decrypt("")), event);
            headlessExtras.putString(Sensors$Sensors.print(Sensors$StringCipher.decrypt("")), eventData.toString());

            int jobId = jobIdFor(context.getPackageName(), event);

            // Zero latency and a zero override deadline, with no network, idle or charging
            // requirement, let the job run as soon as the scheduler allows. It is not persisted,
            // so a pending job does not survive a reboot.
            JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, config.getHeadlessJobService()))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setRequiresDeviceIdle(false)
                    .setRequiresCharging(false)
                    .setOverrideDeadline(0)
                    .setExtras(headlessExtras)
                    .setMinimumLatency(0)
                    .setPersisted(false);

            if (jobScheduler != null) {
                jobScheduler.schedule(builder.build());
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised while building or scheduling the job is logged
            // with the configured class name and message instead of reaching the caller.
            TSLog.logger.error(TSLog.error(Sensors$Sensors.print(Sensors$StringCipher.decrypt("")) + config.getHeadlessJobService() + Sensors$Sensors.print(Sensors$StringCipher.decrypt("")) + e.getMessage()));
        }
    }

    private static void broadcastEvent(Context context, String event, JSONObject eventData) {
        // Device API < 22: broadcast the event instead of scheduling a job.
        Intent headlessIntent = new Intent();
        headlessIntent.setAction(context.getPackageName() + Sensors$Sensors.print(Sensors$StringCipher.decrypt("")) + event.toUpperCase());
        Bundle data = new Bundle();
        data.putString(Sensors$Sensors.print(Sensors$StringCipher.decrypt("")), event);
        data.putString(Sensors$Sensors.print(Sensors$StringCipher.decrypt("")), eventData.toString());
        headlessIntent.putExtras(data);
        context.sendBroadcast(headlessIntent);
    }

    /**
     * JobScheduler replaces a pending job that has the same id. Three event names get a time-based
     * id, so each call gets its own job unless two calls land in the same millisecond. Every other
     * event hashes package plus event, so the same pair always yields the same id and a second
     * dispatch replaces the first if it has not run yet.
     */
    private static int jobIdFor(String packageName, String event) {
        if (
            event.equalsIgnoreCase(Sensors$Sensors.print(Sensors$StringCipher.decrypt(""))) ||
            event.equalsIgnoreCase(Sensors$Sensors.print(Sensors$StringCipher.decrypt("")))||
            event.equalsIgnoreCase(Sensors$Sensors.print(Sensors$StringCipher.decrypt("")))) {
            return (new Date().hashCode());
        }
        return (packageName + Sensors$Sensors.print(Sensors$StringCipher.decrypt("")) + event).hashCode();
    }
}
