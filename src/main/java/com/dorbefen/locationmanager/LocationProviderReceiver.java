/*
 * Handles a system broadcast by building a LocationProviderChangeEvent from the context. It logs
 * whether any provider, GPS and network are enabled, then posts that event on the default EventBus
 * for subscribers.
 */
package com.dorbefen.locationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

public class LocationProviderReceiver extends BroadcastReceiver {
	final BackgroundGeolocationService service;

	/**
	 * The public no-argument form lets the platform create the receiver by reflection. The service
	 * is then null, which onReceive tolerates because it never reads it.
	 */
	public LocationProviderReceiver() {
		this(null);
	}

	LocationProviderReceiver(BackgroundGeolocationService service) {
		super();
		this.service = service;
	}

	/**
     * Logs the provider state and posts a LocationProviderChangeEvent.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        LocationProviderChangeEvent event = new LocationProviderChangeEvent(context);
        TSLog.logger.info(TSLog.header(TSLog.notice(Constants.decryptString("")) + event.isAnyProviderEnabled()));
        TSLog.logger.info(TSLog.boxRow(TSLog.notice(Constants.decryptString("")) + event.getGpsEnabled()));
        TSLog.logger.info(TSLog.boxRow(TSLog.notice(Constants.decryptString("")) + event.getNetworkEnabled()));
        // Posting comes after the log lines, so the logged provider state precedes any
        // subscriber's reaction.
        EventBus.getDefault().post(event);
    }
}
