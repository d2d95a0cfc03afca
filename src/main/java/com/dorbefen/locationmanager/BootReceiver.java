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

        // Ensure config is intialized.
        TSConfig config = TSConfig.getInstance(context.getApplicationContext());
        String action = intent.getAction();

        StringBuffer msg = new StringBuffer();
        msg.append(TSLog.header(Constants$Constants.p(ActivityRecognitionService$Constants.onReceive(""))
                + context.getPackageName()));
        msg.append(TSLog.boxRow(action));
        TSLog.logger.info(msg.toString());

        if (action.equalsIgnoreCase(Constants$Constants.p(ActivityRecognitionService$Constants.onReceive("")))) {
            a(context, intent);
        } else if (action.equalsIgnoreCase(Constants$Constants.p(ActivityRecognitionService$Constants.onReceive("")))) {
            a(context, intent);
        }
	}

	// Constants$Constants.p keys its strings on the calling frame's class and method name,
	// so this method's name is part of the key for the string decoded below.
	private void a(Context context, Intent intent) {

        TSConfig config = TSConfig.getInstance(context.getApplicationContext());
        BackgroundGeolocation plugin = BackgroundGeolocation.getInstance(context, intent);

        if (config.getStopOnTerminate()) {
            TSLog.logger.warn(Constants$Constants.p(ActivityRecognitionService$Constants.onReceive("")));
            return;
        }
    	if (config.getStartOnBoot()) {
            // If schedule enabled, start schedule
            if (config.getSchedulerEnabled()) {
                plugin.startSchedule();
            }
            // If plugin was last set to enabled, re-start plugin.
            if (config.getEnabled()) {
                plugin.startOnBoot();
            }
    	}
	}
}
