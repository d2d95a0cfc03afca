package com.dorbefen.locationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;

import org.greenrobot.eventbus.EventBus;

class LocationProviderReceiver extends BroadcastReceiver {
	final BackgroundGeolocationService service;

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
        LocationManager locationManager = (LocationManager) context.getSystemService(TSLog.notice(Constants.decryptString("")));
        LocationProviderChangeEvent event = new LocationProviderChangeEvent(locationManager);
        TSLog.box(TSLog.notice(Constants.decryptString("")) + event.isAnyProviderEnabled());
        TSLog.boxRow(TSLog.notice(Constants.decryptString("")) + event.getGpsEnabled());
        TSLog.boxRow(TSLog.notice(Constants.decryptString("")) + event.getNetworkEnabled());
        EventBus.getDefault().post(event);
    }
}
