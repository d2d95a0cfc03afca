/*
 * Checks and requests location permission and merges overlapping requests into one. A caller's
 * listener is queued in a shared static list on the UI handler, and only the call that adds the
 * first queued listener starts a PermissionManager request. That request's callback passes the
 * result to every queued listener, clears the list and posts a LocationProviderChangeEvent on the
 * default EventBus. When permission is already held, the listener is called at once on the
 * caller's thread, and nothing is queued or posted.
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

public class LocationPermissionHelper {
    public static final String locationPermission = c$e.b(Sensors$b$2.a(""));
    public static final String coarseLocationPermission = c$e.b(Sensors$b$2.a(""));
    public static final String fineLocationPermission = c$e.b(Sensors$b$2.a(""));
    public static final String providerChangeAction = c$e.b(Sensors$b$2.a(""));

    /**
     * Listeners are added only inside the runnable posted to the UI handler. The list is emptied
     * after each result so that a later call can prompt again.
     */
    private static List<PermissionManager.PermissionRequestListener> pendingListeners = new ArrayList<>();

    public static boolean hasLocationPermission(Context context) {
        // Only this one permission string is checked, and any status other than PERMISSION_GRANTED
        // counts as not held.
        int permissionStatus = ContextCompat.checkSelfPermission(context, c$e.b(Sensors$b$2.a("")));

        return (permissionStatus == PackageManager.PERMISSION_GRANTED);
    }
    public static void requestLocationPermission(final Context context, final PermissionManager.PermissionRequestListener listener) {
        if (hasLocationPermission(context)) {
            TSLog.logger.debug(TSLog.info(c$e.b(Sensors$b$2.a(""))));
            // This runs on the caller's thread and returns before anything is queued.
            listener.onPermissionGranted();
            return;
        }
        TSLog.logger.info(TSLog.notice(c$e.b(Sensors$b$2.a(""))));
        // Both permission strings are requested together in one prompt.
        final List<String> permissions = new ArrayList<>();
        permissions.add(c$e.b(Sensors$b$2.a("")));
        permissions.add(c$e.b(Sensors$b$2.a("")));

        final PermissionManager permissionManager = PermissionManager.getInstance(context);
        // Every call builds a callback, but only the one from the call that queued the first
        // listener is ever handed to PermissionManager.
        final PermissionManager.PermissionRequestListener callback = new PermissionManager.PermissionRequestListener() {
            @Override
            public void onPermissionGranted() {
                TSLog.logger.info(TSLog.ok(c$e.b(Sensors$b$2.a(""))));
                for (PermissionManager.PermissionRequestListener pending : pendingListeners) {
                    pending.onPermissionGranted();
                }
                // Clear pending.
                pendingListeners.clear();
                // Notify subscribers that the location provider state may have changed.
                LocationProviderChangeEvent event = new LocationProviderChangeEvent(context);
                // This is posted after granting and after denial alike, so subscribers re-read
                // provider state either way.
                EventBus.getDefault().post(event);
            }

            @Override
            public void onPermissionDenied() {
                TSLog.logger.warn(TSLog.warn(c$e.b(Sensors$b$2.a(""))));
                for (PermissionManager.PermissionRequestListener pending : pendingListeners) {
                    pending.onPermissionDenied();
                }
                // Clear pending.
                pendingListeners.clear();
                // Notify subscribers that the location provider state may have changed.
                LocationProviderChangeEvent event = new LocationProviderChangeEvent(context);
                EventBus.getDefault().post(event);
            }
        };

        // Posting to the UI handler runs additions and the size check one at a time on that
        // handler.
        BackgroundGeolocation.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                pendingListeners.add(listener);
                // Only the first pending listener triggers the actual request.
                if (pendingListeners.size() == 1) {
                    permissionManager.checkPermissions(permissions, callback);
                }
            }
        });
    }
}
