/*
 * Checks a location permission and requests it when missing, merging overlapping requests into
 * one. requestLocationPermission answers at once through the caller's listener if the permission
 * is already held. Otherwise it queues that listener in a shared static list via the UI handler,
 * and only the first queued listener starts PermissionManager.checkPermissions. The single result
 * callback notifies every queued listener, empties the list and posts a
 * LocationProviderChangeEvent on the default EventBus.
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
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LocationPermissions {

    /**
     * Public constants resolved once, when the class is first initialized.
     */
    final public static String locationPermission = StringDecryptor.decryptString(Util.decrypt(""));
    final public static String secondaryLocationPermission = StringDecryptor.decryptString(Util.decrypt(""));
    final public static String tertiaryLocationPermission = StringDecryptor.decryptString(Util.decrypt(""));
    final public static String quaternaryLocationPermission = StringDecryptor.decryptString(Util.decrypt(""));

    // Listeners waiting for the outcome of the permission request currently in progress
    private static List<PermissionManager.PermissionRequestListener> pendingPermissionListeners = new ArrayList<>();

    /**
     * Check whether we have Location permission
     */
    public static boolean hasLocationPermission(Context context) {
        // Any grant status other than PERMISSION_GRANTED gives false.
        return (ContextCompat.checkSelfPermission(context,
                StringDecryptor.decryptString(Util.decrypt("")))
                == PackageManager.PERMISSION_GRANTED);
    }

    public static void requestLocationPermission(final Context context, final PermissionManager.PermissionRequestListener listener) {
        // When the permission is already held, the caller's listener runs synchronously on the
        // calling thread, and no request or bus event follows.
        if (hasLocationPermission(context)) {
            TSLog.logger.debug(TSLog.info(StringDecryptor.decryptString(Util.decrypt(""))));
            listener.onPermissionGranted();
            return;
        }
        TSLog.logger.info(TSLog.notice(StringDecryptor.decryptString(Util.decrypt(""))));

        final List<String> permissions = new ArrayList<>();
        // Both permission strings go into one checkPermissions call, so a single grant or denial
        // covers the pair.
        permissions.add(StringDecryptor.decryptString(Util.decrypt("")));
        permissions.add(StringDecryptor.decryptString(Util.decrypt("")));

        final PermissionManager permissionManager = PermissionManager.getInstance(context);
        // This one listener is handed to PermissionManager and relays its result to every listener
        // queued while the request was outstanding.
        final PermissionManager.PermissionRequestListener permissionListener = new PermissionManager.PermissionRequestListener() {
            @Override
            public void onPermissionGranted() {
                TSLog.logger.info(TSLog.ok(StringDecryptor.decryptString(Util.decrypt(""))));
                for (Iterator<PermissionManager.PermissionRequestListener> iterator = pendingPermissionListeners.iterator(); iterator.hasNext();) {
                    PermissionManager.PermissionRequestListener listener2 = iterator.next();
                    listener2.onPermissionGranted();
                }
                // Emptying the list lets the next call see size 1 again and start a fresh request;
                // without it, later calls would queue forever.
                pendingPermissionListeners.clear();
                // Posted after either outcome, so subscribers can re-read provider state whatever
                // the user chose.
                LocationProviderChangeEvent event = new LocationProviderChangeEvent(context);
                EventBus.getDefault().post(event);
            }
            @Override
            public void onPermissionDenied() {
                TSLog.logger.warn(TSLog.warn(StringDecryptor.decryptString(Util.decrypt(""))));
                for (Iterator<PermissionManager.PermissionRequestListener> iterator = pendingPermissionListeners.iterator(); iterator.hasNext();) {
                    PermissionManager.PermissionRequestListener listener2 = iterator.next();
                    listener2.onPermissionDenied();
                }
                pendingPermissionListeners.clear();
                LocationProviderChangeEvent event = new LocationProviderChangeEvent(context);
                EventBus.getDefault().post(event);
            }
        };
        BackgroundGeolocation.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                // Example: two calls arrive before a result. The first makes the size 1 and starts
                // the request; the second makes it 2 and only waits. Both are notified when the
                // result arrives.
                pendingPermissionListeners.add(listener);
                // Only the first pending listener starts a request; later ones wait for its result
                if (pendingPermissionListeners.size() == 1) {
                    permissionManager.checkPermissions(permissions, permissionListener);
                }
            }
        });
    }
}
