/*
 * Keeps Play services geofence registrations in step with the device's position. Locations arrive
 * through onLocationChanged. evaluateGeofences queries the geofence store for up to 100 geofences
 * near that position, registers the ones not yet registered under one shared PendingIntent, and
 * unregisters registered ones that are no longer near. registeredIds records what is registered
 * and is guarded by its own monitor. Each change reaches the listeners as a GeofencesChangeEvent
 * and also goes out as a package-only broadcast. The add and remove methods change the store and
 * then schedule a debounced re-evaluation that runs in an AsyncTask. Nothing is evaluated until
 * start is called; stop and destroy unregister everything.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGeofencesChangeCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TSGeofenceManager {
    private static String logTag = TSGeofence.g(TSGeofence.i(""));

    // Factory pattern.  Return instance of GeofenceManager.
    private static TSGeofenceManager instance = null;
    /**
     * Caps the nearby query. If more geofences than this lie within the proximity radius, the
     * extra ones are not registered.
     */
    private static int maxResults = 100;
    private static long minUpdateInterval = 1 * 1000;

    private Context context;
    private PendingIntent pendingIntent;
    /**
     * Identifiers currently handed to GeofencingClient. Every read and write synchronizes on this
     * list.
     */
    private List<String> registeredIds;
    private List<TSGeofencesChangeCallback> listeners = new ArrayList<>();

    private Handler handler;
    private Runnable refreshRunnable;
    /**
     * Time of the last evaluated location. It is set only in evaluateGeofences and is null before
     * the first evaluation and after stop.
     */
    private Long lastLocationTime;
    private String requestTag;
    private Location lastLocation;
    /**
     * Holds the isMoving flag of the previous onLocationChanged call, so that a change of motion
     * state forces an evaluation.
     */
    private boolean lastInside;

    /**
     * Debounce delay in ms for scheduleRefresh.
     */
    private long refreshDelay;
    /**
     * Minimum gap in ms between evaluations when the motion state has not changed.
     */
    private long minLocationInterval = 30 * 1000L;

    /// Flag when evaluateGeofences has completed at least once.
    private boolean evaluated = false;

    /**
     * Cached count of stored geofences. It is refreshed in the constructor and in each debounced
     * refresh; while it is 0, onLocationChanged only records the location.
     */
    private int geofenceCount;
    private boolean started;
    private ArrayList<String> pendingIds = new ArrayList<>();

    /**
     * The fast path reads instance without a lock; createInstance checks again under the class
     * lock before it constructs. Both paths use the application context.
     */
    public static TSGeofenceManager getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }
    private synchronized static TSGeofenceManager createInstance(Context context) {
        if (instance == null) {
            instance = new TSGeofenceManager(context.getApplicationContext());
        }
        return instance;
    }

    public TSGeofenceManager(Context context) {
        this.context = context;

        // new Handler() binds to the looper of the constructing thread, so debounced refreshes are
        // posted to that thread.
        handler = new Handler();

        refreshDelay = 250;
        lastInside = false;
        started = false;
        evaluated = false;

        geofenceCount = GeofenceDAO.getInstance(context).count();

        registeredIds = new ArrayList<>();

        // Subscribes to ConfigChangeEvent. ThreadMode.ASYNC delivers it on an EventBus background
        // thread.
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Re-evaluates only when the one config key named here is dirty.
        if (TSConfig.getInstance(context).isDirty(TSGeofence.g(TSGeofence.i("")))) {
            evaluateLastLocation();
        }
    }

    /**
     * Resetting evaluated makes the next evaluation report every nearby geofence as "on".
     * registeredIds is cleared without unregistering anything from Play services.
     */
    public void start() {
        started = true;
        evaluated = false;
        synchronized (registeredIds) {
            registeredIds.clear();
        }
    }

    /**
     * Clearing the stored location means nothing is evaluated until a new location arrives.
     * removeAllGeofences then dispatches an empty change.
     */
    public void stop() {
        started = false;
        lastLocation = null;
        lastLocationTime = null;
        removeAllGeofences();
    }

    /**
     * forceRefresh resets evaluated, so the new listener, and the existing ones, get the full
     * nearby list on the next evaluation.
     */
    public void addCallback(TSGeofencesChangeCallback callback) {
        synchronized (listeners) {
            listeners.add(callback);
        }
        // Immediately re-evaluate position.
        forceRefresh();
    }

    /**
     * Acts only when methodName matches, case-insensitively, the name the cipher supplies here.
     * The result is the boxed true from List.remove(Object), or null when nothing was removed.
     */
    public Object removeCallback(String methodName, Object callback) {
        List<TSGeofencesChangeCallback> list = null;
        if (TSGeofence.g(TSGeofence.i("")).equalsIgnoreCase(methodName)) {
            list = listeners;
        }
        if (list == null) {
            return null;
        }
        synchronized (list) {
            if (list.contains(callback)) {
                return list.remove(callback);
            }
            return null;
        }
    }

    public void clearCallbacks() {
        synchronized (listeners) {
            this.listeners.clear();
        }
    }

    /**
     * Each call cancels any pending refresh and posts a new one, so a burst of adds less than 250
     * ms apart leads to a single evaluation.
     */
    public void addGeofence(JSONObject geofenceData, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);

        // Debounce evaluation so multiple calls to addGeofence are evaluated once.
        scheduleRefresh();

        // Unregistering an already registered identifier lets the next evaluation treat it as new
        // and register its new definition. Example: "A" is registered and is re-added with a new
        // radius; it is removed here, then the refresh finds it nearby and unregistered and
        // registers it with the new radius.
        if (dao.create(geofenceData)) {
            // If a geofence with an identifier matching this geofence is currently active,
            // evict it so can be re-created now that it's config has changed.
            synchronized(registeredIds) {
                try {
                    String identifier = geofenceData.getString(TSGeofence.g(TSGeofence.i("")));
                    if (registeredIds.contains(identifier)) {
                        List<String> ids = new ArrayList<>();
                        ids.add(identifier);
                        unregisterIds(ids);
                    }
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                }
            }
            callback.onSuccess();
        } else {
            // The failure text is the DAO's error strings joined with no separator.
            StringBuffer sb = new StringBuffer();
            for (String errorString: dao.getErrors()) {
                sb.append(errorString);
            }
            callback.onFailure(sb.toString());
        }
    }

    public void addGeofences(JSONArray geofences, TSCallback callback) {
        // An empty array fails at once and schedules no refresh.
        if (geofences.length() == 0) {
            callback.onFailure(TSGeofence.g(TSGeofence.i("")));
            return;
        }
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        int inserted = dao.create(geofences);

        // Any inserted row counts as success, even if some entries of the array were rejected.
        if (inserted > 0) {
            // If a geofence with an identifier matching this geofence is currently active,
            // evict it so can be re-created now that it's config has changed.
            // Evict any existing active geofences otherwise they won't be created again.
            try {
                List<String> ids = new ArrayList<>();
                synchronized(registeredIds) {
                    for (int i = 0; i < geofences.length(); i++) {
                        JSONObject geofence = geofences.getJSONObject(i);
                        String identifier = geofence.getString(TSGeofence.g(TSGeofence.i("")));
                        if (registeredIds.contains(identifier)) {
                            ids.add(identifier);
                        }
                    }
                }
                unregisterIds(ids);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
            callback.onSuccess();
        } else {
            callback.onFailure(TSGeofence.g(TSGeofence.i("")));
        }
        // The refresh runs whether the insert succeeded or failed.
        scheduleRefresh();
    }

    /**
     * Nothing is unregistered here. The refresh no longer finds the identifier nearby and
     * unregisters it as unmatched.
     */
    public void removeGeofence(String identifier, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        boolean removed = dao.destroy(identifier);
        if (removed) {
            callback.onSuccess();
        } else {
            callback.onFailure(TSGeofence.g(TSGeofence.i("")) + identifier + TSGeofence.g(TSGeofence.i("")));
        }
        scheduleRefresh();
    }

    /**
     * An empty list means remove everything. The result of each single destroy is ignored; only an
     * exception reports failure.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        if (identifiers.size() == 0) {
            dao.destroyAll();
            callback.onSuccess();
        } else {
            try {
                for (String identifier : identifiers) {
                    dao.destroy(identifier);
                }
                callback.onSuccess();
            } catch (Exception e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
                callback.onFailure(e.getMessage());
            }
        }
        scheduleRefresh();
    }

    /**
     * Entry point for passing location to GeofenceManager.
     * Stores the location and evaluates geofences when enough time has passed or the motion state changed.
     * @param location Location
     * @param isMoving Boolean
     */
    public void onLocationChanged(Location location, boolean isMoving) {
        // The location is still stored, so that start followed by a refresh or forceRefresh has a
        // position to evaluate.
        if (!started || (geofenceCount == 0)) {
            lastLocation = location;
            return;
        }

        boolean transitioned = (isMoving != lastInside);
        boolean sufficientInterval = true;

        // Example: the last evaluation was at t = 100000 ms and this location is at t = 120000 ms.
        // The gap of 20000 ms is below 30000, so this location is evaluated only if the motion
        // state changed. The gap is measured from the last evaluation, not from the last location
        // received.
        if (lastLocationTime != null && ((location.getTime() - lastLocationTime) < minLocationInterval)) {
            sufficientInterval = false;
        }
        lastInside = isMoving;
        // Otherwise evaluate only the very first location.
        if (sufficientInterval || transitioned) {
            evaluateGeofences(location);
        } else if (lastLocation == null) {
            lastLocation = location;
            evaluateGeofences(location);
        }
        lastLocation = location;
    }


    /**
     * Resetting evaluated makes the next evaluation send every nearby geofence as "on" again.
     */
    public void forceRefresh() {
        evaluated = false;
        // Re-evaluate position.
        evaluateLastLocation();
    }

    /**
     * Does nothing until at least one location has been received.
     */
    public void evaluateLastLocation() {
        if (lastLocation != null) {
            evaluateGeofences(lastLocation);
        }
    }
    /**
     * Do the actual work of evaluating geofences.
     * @param location Location
     */
    private void evaluateGeofences(Location location) {
        if (!started) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.g(TSGeofence.i(""))));
            return;
        }
        if (location == null) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.g(TSGeofence.i(""))));
            return;
        }

        // Recorded before the query; onLocationChanged measures its interval from this time.
        lastLocationTime = location.getTime();

        List<TSGeofence> nearby = GeofenceDAO.getInstance(context)
                .allWithinRadius(TSConfig.getInstance(context).getGeofenceProximityRadius(), location.getLatitude(), location.getLongitude(), maxResults);

        // Identifiers currently monitored but no longer in the "nearby" list.
        List<String> unmatched = new ArrayList<>();

        HashMap<String, TSGeofence> map = new HashMap<>();
        // Collect nearby geofences into a HashMap for speedy comparison to registeredIds
        for (TSGeofence g : nearby) {
            map.put(g.identifier, g);
        }

        // Initial evaluation:  fire "change" event with all nearby geofences so that long-term monitored geofences
        // are immediately known to listeners.
        List<TSGeofence> added = new ArrayList<>();
        // The first evaluation after start or forceRefresh also reports geofences that are already
        // registered.
        if (!evaluated) {
            for(TSGeofence g : nearby) {
                added.add(g);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(TSGeofence.g(TSGeofence.i("")) + nearby.size() + TSGeofence.g(TSGeofence.i("")) + this.geofenceCount + TSGeofence.g(TSGeofence.i("")) + TSConfig.getInstance(context).getGeofenceProximityRadius() + TSGeofence.g(TSGeofence.i(""))));


        // Registered but no longer nearby goes to unmatched. Registered and still nearby is
        // removed from nearby, so what remains is only the geofences that need registering. The
        // removal works because map holds the same objects that nearby holds.
        synchronized (registeredIds) {
            for (String identifier : registeredIds) {
                if (!map.containsKey(identifier)) {
                    // Active geofence not in nearby results:  mark for removal
                    unmatched.add(identifier);
                } else {
                    // Registered Geofence is already nearby and monitored:  no need to register again
                    nearby.remove(map.get(identifier));
                    sb.append(TSLog.boxRow(TSGeofence.g(TSGeofence.i("")) + identifier));
                }
            }
        }

        if (unmatched.size() > 0) {
            unregisterIds(unmatched);
        }

        if (nearby.size() > 0) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // ENTER | DWELL fires at once for geofences the device is already inside; 0 turns off
            // any initial trigger.
            if (TSConfig.getInstance(context).getGeofenceInitialTriggerEntry()) {
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL);
            } else {
                builder.setInitialTrigger(0);
            }
            for (TSGeofence geofence : nearby) {
                // Fire an event for every newly-monitored geofence.
                if (!added.contains(geofence)) {
                    added.add(geofence);
                }
                synchronized (registeredIds) {
                    registeredIds.add(geofence.identifier);
                }
                sb.append(TSLog.boxRow(TSGeofence.g(TSGeofence.i("")) + geofence.identifier));
                builder.addGeofence(geofence.build());
            }
            GeofencingRequest request = builder.build();
            Intent intent = new Intent(context, GeofenceService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent to
            // GeofenceService on every evaluation, which lets removeAllGeofences remove everything
            // with one call. FLAG_MUTABLE lets Play services add the transition extras.
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            GeofencingClient client = LocationServices.getGeofencingClient(context);
            try {
                // Only a synchronous SecurityException is caught; the returned Task's result is
                // not observed.
                client.addGeofences(request, pendingIntent);
            } catch (SecurityException e) {
                TSLog.logger.error(TSLog.error(TSGeofence.g(TSGeofence.i("")) + e.getMessage()), e);
            }
        }

        sb.append(TSGeofence.g(TSGeofence.i("")));

        TSLog.logger.debug(sb.toString());
        evaluated = true;
        // Dispatches when anything changed, and also whenever the store is empty. Example: a first
        // evaluation with 3 geofences nearby and none registered gives added = 3 and unmatched =
        // 0, so an event is sent.
        if (((unmatched.size() + added.size()) > 0) || (geofenceCount <= 0)) {
            dispatchChange(new GeofencesChangeEvent(added, unmatched));
        }
    }

    private void release() {
    }

    public void destroy() {
        stop();
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    /**
     * Removes by PendingIntent only when one exists, and always dispatches an empty change.
     */
    private void removeAllGeofences() {
        synchronized (registeredIds) {
            registeredIds.clear();
        }
        if (pendingIntent != null) {
            TSLog.logger.debug(TSLog.off(TSGeofence.g(TSGeofence.i(""))));
            GeofencingClient client = LocationServices.getGeofencingClient(context);
            client.removeGeofences(pendingIntent);
            pendingIntent = null;
        }
        dispatchChange(new GeofencesChangeEvent());
    }

    private void unregisterIds(List<String> identifiers) {
        // An empty list is a no-op, which lets callers pass the list without checking it.
        if (identifiers.size() > 0) {
            synchronized (registeredIds) {
                registeredIds.removeAll(identifiers);
            }
            GeofencingClient client = LocationServices.getGeofencingClient(context);
            client.removeGeofences(identifiers);
        }
    }

    private void dispatchChange(GeofencesChangeEvent event) {
        List<TSGeofencesChangeCallback> snapshot;
        synchronized (listeners) {
            // The listeners are copied under the lock and called outside it, so a callback can add
            // or remove listeners without a ConcurrentModificationException.
            snapshot = new ArrayList<>(listeners);
        }
        for (TSGeofencesChangeCallback listener : snapshot) {
            listener.onGeofencesChange(event);
        }
        Intent intent = new Intent();
        intent.setAction(BackgroundGeolocation.getBroadcastAction(TSGeofence.g(TSGeofence.i(""))));
        // The broadcast is limited to this app's package and carries the event as a JSON string.
        intent.setPackage(context.getPackageName());
        intent.putExtra(TSGeofence.g(TSGeofence.i("")), event.toJson().toString());
        context.sendBroadcast(intent);
    }


    /**
     * The single runnable is reused: a pending post is cancelled and the runnable is reposted.
     * Example: calls at 0, 100 and 200 ms lead to one run at about 450 ms.
     */
    private void scheduleRefresh() {
        if (refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
        } else {
            refreshRunnable = new GeofenceRefreshRunnable();
        }
        handler.postDelayed(refreshRunnable, refreshDelay);
    }

    private class GeofenceRefreshRunnable implements Runnable {
        @Override
        public void run() {
            // Clearing refreshRunnable makes the next scheduleRefresh create a new runnable. The
            // store count and the evaluation then run on an AsyncTask background thread.
            if (refreshRunnable != null) {
                handler.removeCallbacks(refreshRunnable);
                refreshRunnable = null;
            }
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    geofenceCount = GeofenceDAO.getInstance(context).count();
                    if (started && lastLocation != null) {
                        evaluateGeofences(lastLocation);
                    }
                    return null;
                }
            }.execute();
        }
    }
}
