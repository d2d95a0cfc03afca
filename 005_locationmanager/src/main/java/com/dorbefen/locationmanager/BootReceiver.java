/*
 * Handles a received broadcast by getting the shared BackgroundGeolocation instance for the
 * intent. It starts the schedule when one is configured, and it resumes tracking when
 * start-on-boot and enabled are both set. The two checks are independent, so both can run.
 */
package com.dorbefen.locationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.settings.Settings;

/**
 * Receiver that starts the schedule and, when enabled, tracking on boot.
 *
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TSLog.box(TSLog.notice_2(Constants.decryptString("")) + context.getPackageName());
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context, intent);

        // An empty schedule string means no schedule is configured, so scheduling is skipped.
        if (Settings.getSchedule().length() > 0) {
            // Startup schedule
            bgGeo.startSchedule();
        }

        if (Settings.getStartOnBoot() && Settings.getEnabled()) {
            // Start tracking
            bgGeo.startOnBoot();
        }
    }
}
