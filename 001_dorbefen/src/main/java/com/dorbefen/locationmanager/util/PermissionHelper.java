/*
 * Checks location permission and, when it is missing, requests two permissions through
 * PermissionManager while coalescing overlapping requests. Each caller's listener is queued on the
 * UI handler, and only the first queued listener starts a real request. The shared callback then
 * notifies every queued listener in arrival order, empties the queue and posts a
 * LocationProviderChangeEvent on the default EventBus for either outcome. A caller that already
 * holds the permission is answered at once on its own thread.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.intentfilter.androidpermissions.PermissionManager;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Helps to acquire Location permission using PermissionManager.
 */
public class PermissionHelper {

    final static public String permissionFine              = Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
    final static public String permissionCoarse            = Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
    final static public String permissionBackground        = Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));
    final static public String permissionRationale         = Sensors$Sensors.print(Sensors$StringCipher.decrypt(""));

    /**
     * Holds the listeners waiting on the request in flight; a non-empty list means a request is
     * outstanding. Entries are added only in the runnable posted to the UI handler and removed
     * only by the shared callback.
     */
    private static List<PermissionManager.PermissionRequestListener> pendingListeners = new ArrayList<>();

    /**
     * @param context
     * @return   Whether the app currently has location permission
     */
    public static boolean hasLocationPermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, Sensors$Sensors.print(Sensors$StringCipher.decrypt(""))) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Request Location Permission, check if permission is granted or denied
     *
     * @param context
     * @param listener
     */
    public static void requestLocationPermission(final Context context, final PermissionManager.PermissionRequestListener listener) {
        // On this fast path the listener is called synchronously, and nothing is queued, posted or
        // requested.
        if (hasLocationPermission(context)) {
            TSLog.logger.debug(TSLog.info(Sensors$Sensors.print(Sensors$StringCipher.decrypt(""))));
            listener.onPermissionGranted();
            return;
        }
        TSLog.logger.info(TSLog.notice(Sensors$Sensors.print(Sensors$StringCipher.decrypt(""))));

        final List<String> permissions = new ArrayList<>();
        permissions.add(Sensors$Sensors.print(Sensors$StringCipher.decrypt("")));
        permissions.add(Sensors$Sensors.print(Sensors$StringCipher.decrypt("")));
        final PermissionManager permissionManager = PermissionManager.getInstance(context);
        final PermissionManager.PermissionRequestListener callback = new PermissionManager.PermissionRequestListener() {
            @Override
            public void onPermissionGranted() {
                TSLog.logger.info(TSLog.ok(Sensors$Sensors.print(Sensors$StringCipher.decrypt(""))));
                for (PermissionManager.PermissionRequestListener pendingListener : pendingListeners) {
                    pendingListener.onPermissionGranted();
                }
                // Clearing ends the round, so the next request queues its listener at size 1 and
                // triggers a fresh permission check.
                pendingListeners.clear();

                // Broadcast location-providerchange event.
                LocationProviderChangeEvent event = new LocationProviderChangeEvent(context);
                // The event is posted after the listeners have run, on grant and on denial alike,
                // so subscribers hear of the outcome either way.
                EventBus.getDefault().post(event);
            }

            @Override
            public void onPermissionDenied() {
                TSLog.logger.warn(TSLog.warn(Sensors$Sensors.print(Sensors$StringCipher.decrypt(""))));
                for (PermissionManager.PermissionRequestListener pendingListener : pendingListeners) {
                    pendingListener.onPermissionDenied();
                }
                pendingListeners.clear();

                // Broadcast location-providerchange event.
                LocationProviderChangeEvent event = new LocationProviderChangeEvent(context);
                EventBus.getDefault().post(event);
            }
        };
        // Queuing and the size check run together on the UI handler's thread, so the listener is
        // added later rather than before this method returns.
        BackgroundGeolocation.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                // Push our listener onto the List.
                pendingListeners.add(listener);
                // For example, A and B call before any answer arrives. A makes the size 1 and
                // starts checkPermissions, while B makes it 2 and only waits. A single grant then
                // calls A and then B.
                if (pendingListeners.size() == 1) {
                    // Only fire (only once) if this is the first pending listener.
                    permissionManager.checkPermissions(permissions, callback);
                }
            }
        });
    }
}
