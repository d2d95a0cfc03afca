/*
 * Handles a broadcast by loading the shared configuration, logging a boxed header made of a
 * decrypted label, the package name and the received action, and calling handleBoot when the
 * action case-insensitively matches either of two decrypted action strings. handleBoot reads flags
 * from the same configuration singleton and decides whether the scheduler and the boot start of
 * the geolocation instance are run.
 */
package com.dorbefen.locationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The configuration singleton is created with the application context before anything is
        // logged, so handleBoot and the logger find it already loaded.
        TSConfig.getInstance(context.getApplicationContext());
        String action = intent.getAction();
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.decode(""))
                + context.getPackageName()));
        sb.append(TSLog.boxRow(action));
        TSLog.logger.info(sb.toString());

        // Both recognised actions lead to the same handling; any other action is only logged.
        if (action.equalsIgnoreCase(BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.decode("")))) {
            handleBoot(context, intent);
        } else if (action.equalsIgnoreCase(BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.decode("")))) {
            handleBoot(context, intent);
        }
    }

    private void handleBoot(Context context, Intent intent) {
        TSConfig config = TSConfig.getInstance(context.getApplicationContext());
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context, intent);

        // This check runs first, so when stop-on-terminate is set no other flag is read and
        // nothing is started.
        if (config.getStopOnTerminate()) {
            TSLog.logger.warn(BackgroundGeolocationService$LocationService.decrypt(BackgroundGeolocationService$BootReceiver.decode("")));
            return;
        }

        if (config.getStartOnBoot()) {
            // The scheduler and the enabled flag are tested independently, so a boot may start the
            // schedule, tracking, both or neither, but only if start-on-boot is set.
            if (config.getSchedulerEnabled()) {
                bgGeo.startSchedule();
            }
            if (config.getEnabled()) {
                bgGeo.startOnBoot();
            }
        }
    }
}
