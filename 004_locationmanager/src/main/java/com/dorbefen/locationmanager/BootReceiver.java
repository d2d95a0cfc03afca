/*
 * Handles two boot-related broadcast actions by reading the saved settings and deciding whether to
 * start the schedule, tracking, both or nothing. Every other action is only logged.
 */
package com.dorbefen.locationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The BackgroundGeolocation instance is obtained first, so it exists before the action is
        // logged and handled.
        BackgroundGeolocation.getInstance(context, intent);

        String action = intent.getAction();

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(Constants.decryptStringPrimary(Constants.decryptStringSecondary(""))+context.getPackageName()));
        sb.append(TSLog.boxRow(action));

        TSLog.logger.info(sb.toString());

        // The action is compared case-insensitively, and both matching actions run the same
        // handleBoot path.
        if (action.equalsIgnoreCase(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")))) {
            // Start the plugin!
            handleBoot(context, intent);

        } else if (action.equalsIgnoreCase(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")))) {
            handleBoot(context, intent);
        }
    }
    private void handleBoot(Context context, Intent intent) {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context, intent);

        // stopOnTerminate takes precedence: if it is set, nothing starts even when startOnBoot is
        // true.
        if (Settings.getStopOnTerminate()) {
            TSLog.logger.warn(Constants.decryptStringPrimary(Constants.decryptStringSecondary("")));
            return;
        } else if (!Settings.getStartOnBoot()) {
            return;
        }

        Settings.print();

        // Scheduler first.
        if (Settings.getSchedulerEnabled()) {
            bgGeo.startSchedule();
        }
        // This is checked separately from the scheduler flag, so with both flags set, both the
        // schedule and tracking are started.
        if (Settings.getEnabled()) {
            bgGeo.startOnBoot();
        }
    }
}
