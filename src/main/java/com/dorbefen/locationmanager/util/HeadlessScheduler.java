/*
 * Delivers named headless events that carry JSON data, but only when headless mode is enabled in
 * TSConfig. notifyHeadless sends an event out of process. On API 22 and above it schedules an
 * immediate one-off JobScheduler job on the configured headless service, with the name and JSON as
 * extras. Below that it sends a broadcast whose action ends in the upper-cased name. dispatchEvent
 * posts an in-process HeadlessEvent on the default EventBus, first creating and registering the
 * configured class by reflection if nothing subscribes.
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
import com.dorbefen.locationmanager.event.HeadlessEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.json.JSONObject;

public class HeadlessScheduler {
    public static boolean registerHeadlessClass(String className) {
        EventBus eventBus = EventBus.getDefault();
        // A subscriber is already registered.
        if (eventBus.hasSubscriberForEvent(HeadlessEvent.class)) return true;
        try {
            Class clazz = Class.forName(className);
            Constructor<?> constructor = clazz.getConstructor();
            try {
                Object headlessClass = constructor.newInstance();
                if (!eventBus.isRegistered(headlessClass)) {
                    eventBus.register(headlessClass);
                }
            } catch (EventBusException e) {
                TSLog.logger.error(TSLog.error(StringDecryptor.decryptString(HeadlessScheduler$Util.decrypt(""))+className+StringDecryptor.decryptString(HeadlessScheduler$Util.decrypt(""))+e.getMessage()));
                return false;
            }
        } catch (ClassNotFoundException e) {
            TSLog.logger.error(StringDecryptor.decryptString(HeadlessScheduler$Util.decrypt(""))+className+StringDecryptor.decryptString(HeadlessScheduler$Util.decrypt("")));
            logException(e);
            return false;
        } catch (NoSuchMethodException e) {
            logException(e);
            return false;
        } catch (IllegalAccessException e) {
            logException(e);
            return false;
        } catch (InstantiationException e) {
            logException(e);
            return false;
        } catch (InvocationTargetException e) {
            logException(e);
            return false;
        }
        return true;
    }

    /**
     * Logs the message through TSLog and prints the stack trace. The exception is not rethrown.
     */
    private static void logException(Exception e) {
        TSLog.logger.error(TSLog.error(e.getMessage()));
        e.printStackTrace();
    }

    public static void dispatchEvent(HeadlessEvent headlessEvent) {
        // The config is read through the application context of the event's context.
        Context context = headlessEvent.getContext().getApplicationContext();

        TSConfig config = TSConfig.getInstance(context);
        if (!config.getEnableHeadless()) {
            return;
        }

        EventBus eventBus = EventBus.getDefault();

        // Registration is attempted lazily, only on a dispatch that finds no subscriber.
        if (!eventBus.hasSubscriberForEvent(HeadlessEvent.class)) {
            String className = config.getHeadlessJobService();
            registerHeadlessClass(className);
        }

        // Checked again because registration can fail. Without a subscriber the event is dropped
        // with a warning that names it.
        if (eventBus.hasSubscriberForEvent(HeadlessEvent.class)) {
            eventBus.post(headlessEvent);
        } else {
            TSLog.logger.warn(TSLog.warn(StringDecryptor.decryptString(HeadlessScheduler$Util.decrypt(""))+headlessEvent.getName()+StringDecryptor.decryptString(HeadlessScheduler$Util.decrypt(""))));
        }
    }

    public static void notifyHeadless(Context mContext, String name, JSONObject event) {
        TSConfig config = TSConfig.getInstance(mContext.getApplicationContext());
        // Unlike dispatchEvent, this also requires a headless job service to be configured.
        if (!config.hasHeadlessJobService() || !config.getEnableHeadless()) {
            return;
        }
        // LOLLIPOP_MR1 is API 22. Older devices use a broadcast instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            scheduleJob(mContext, name, event);
        } else {
            broadcastEvent(mContext, name, event);
        }
    }

    // Schedules the headless event as a JobScheduler job.
    @TargetApi(21)
    private static void scheduleJob(Context context, String name, JSONObject json) {
        // If getSystemService returns null, nothing is scheduled and nothing is logged.
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(StringDecryptor.decryptString(HeadlessScheduler$Util.decrypt("")));
        TSConfig config = TSConfig.getInstance(context.getApplicationContext());

        try {
            PersistableBundle bundle = new PersistableBundle();
            bundle.putString(StringDecryptor.decryptString(HeadlessScheduler$Util.decrypt("")), name);
            bundle.putString(StringDecryptor.decryptString(HeadlessScheduler$Util.decrypt("")), json.toString());

            int jobId = computeJobId(context.getPackageName(), name);

            // Zero latency and a zero override deadline, with no network, idle or charging
            // constraint, let the job run as soon as possible. setPersisted(false) means the job
            // does not survive a reboot.
            JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, config.getHeadlessJobService()))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setRequiresDeviceIdle(false)
                    .setRequiresCharging(false)
                    .setOverrideDeadline(0)
                    .setExtras(bundle)
                    .setMinimumLatency(0)
                    .setPersisted(false);
            if (jobScheduler != null) {
                jobScheduler.schedule(builder.build());
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from building or scheduling the job is logged with the
            // configured service name and not rethrown, so that event is not delivered.
            TSLog.logger.error(TSLog.error(StringDecryptor.decryptString(HeadlessScheduler$Util.decrypt(""))+config.getHeadlessJobService()+StringDecryptor.decryptString(HeadlessScheduler$Util.decrypt(""))+e.getMessage()));
        }
    }


    private static void broadcastEvent(Context context, String name, JSONObject json) {
        Intent intent = new Intent();
        // The action is the package name, a decoded constant and the event name upper-cased in the
        // default locale, so each event name has its own action.
        intent.setAction(context.getPackageName() + StringDecryptor.decryptString(HeadlessScheduler$Util.decrypt("")) + name.toUpperCase());

        Bundle bundle = new Bundle();
        bundle.putString(StringDecryptor.decryptString(HeadlessScheduler$Util.decrypt("")), name);
        bundle.putString(StringDecryptor.decryptString(HeadlessScheduler$Util.decrypt("")), json.toString());
        intent.putExtras(bundle);

        // The broadcast is sent whether or not any receiver exists, and no result is checked.
        context.sendBroadcast(intent);
    }

    /**
     * Three event names, compared case-insensitively with decoded constants, get an id from the
     * current time. Any other name hashes the package name, a decoded constant and the name.
     */
    private static int computeJobId(String packageName, String name) {
        int jobId = 0;
        if (name.equalsIgnoreCase(StringDecryptor.decryptString(HeadlessScheduler$Util.decrypt(""))) ||
                name.equalsIgnoreCase(StringDecryptor.decryptString(HeadlessScheduler$Util.decrypt(""))) ||
                name.equalsIgnoreCase(StringDecryptor.decryptString(HeadlessScheduler$Util.decrypt("")))) {
            // These events get a time-based id on every call.
            jobId = (new Date()).hashCode();
        } else {
            // Other events get one id per package and event name.
            jobId = (packageName + StringDecryptor.decryptString(HeadlessScheduler$Util.decrypt("")) + name).hashCode();
        }
        return jobId;
    }

}
