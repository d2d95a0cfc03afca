/*
 * Uploads stored locations to the configured URL. flush sets the busy flag and then, on the shared
 * thread pool, posts locations either one at a time (syncNextLocation, then postLocation) or in
 * batches (syncBatch, then postBatch). Each response handler either deletes the sent records and
 * fetches the next ones until the store is empty, or unlocks them and ends the cycle. A config
 * change or regained connectivity triggers flush through EventBus when auto-sync is on and a URL
 * is set. Records sent in a cycle collect in pendingLocations and are delivered to the optional
 * TSSyncCallback on the UI handler when the cycle ends. Redirects are handled by hand: 307 and 308
 * are re-posted to the URL taken from a response header, while 301 and 302 count as failures.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.database.SqliteLocationDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.ConnectivityChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ActivityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP Service.  Receives events from other components and syncs locations to the server according to configured autoSync and batchSync settings.
 */
public class HttpService {

    private static final String TAG = StringDecoder.decode(StringDecryptor.decrypt(""));

    /**
     * Default body media type; a matching entry in the configured headers can replace it in
     * buildRequest.
     */
    public static final MediaType JSON = MediaType.parse(StringDecoder.decode(StringDecryptor.decrypt("")));

    private static HttpService instance = null;

    /**
     * Redirect codes therefore reach ResponseCallback, which decides whether to follow them.
     */
    private final OkHttpClient httpClient;

    private Context context;

    /**
     * Records sent successfully in the current cycle; cleared in onSyncComplete.
     */
    private List<LocationModel> pendingLocations = new ArrayList<>();
    /**
     * True from flush until the cycle ends in success or failure; while it is true, further flush
     * calls return at once.
     */
    private Boolean busy = false;

    private TSSyncCallback syncCallback;

    public static HttpService getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }

    private static synchronized HttpService createInstance(Context context) {
        if (instance == null) {
            instance = new HttpService(context.getApplicationContext());
        }
        return instance;
    }

    private HttpService(Context context) {
        this.context = context.getApplicationContext();
        // OkHttp Client
        httpClient = new OkHttpClient.Builder()
                .followRedirects(false)
                .build();

        EventBus eventBus = EventBus.getDefault();

        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        TSConfig config = TSConfig.getInstance(context);
        // Flushes only if the one config key named here is dirty, a URL is set, auto-sync is on
        // and a network is connected.
        if (config.isDirty(StringDecoder.decode(StringDecryptor.decrypt(""))) && config.hasUrl() && config.getAutoSync() && isNetworkAvailable()) {
            flush();
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConnectivityChange(ConnectivityChangeEvent event) {
        // hasConnection is true when the broadcast had no extras or its no-connectivity flag is
        // false.
        if (event.hasConnection()) {
            TSConfig config = TSConfig.getInstance(context);
            if (config.getAutoSync() && config.hasUrl()) {
                flush();
            }
        }
    }

    /**
     * Replaces any earlier callback. If a cycle is already running, this flush returns at once,
     * but the running cycle reports its result to the new callback when it ends.
     */
    public void flush(TSSyncCallback callback) {
        syncCallback = callback;
        flush();
    }

    public void flush() {
        if (busy) {
            TSLog.logger.info(TSLog.info(StringDecoder.decode(StringDecryptor.decrypt(""))));
            return;
        }
        // Set before the work is queued, so flush calls made while the task waits in the pool are
        // turned away.
        busy = true;
        TSLog.logger.debug(TSLog.header(StringDecoder.decode(StringDecryptor.decrypt(""))));
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                TSConfig config = TSConfig.getInstance(context);
                // Batch or single mode is read from config on each run.
                if (config.getBatchSync()) {
                    syncBatch();
                } else {
                    syncNextLocation();
                }
            }
        });
    }

    private void syncNextLocation() {
        SqliteLocationDAO dao = BackgroundGeolocation.getLocationDAO(context);
        // A null record means nothing is left, which ends the cycle. On success the response
        // handler calls this method again, so at most one request is in flight.
        LocationModel locationModel = dao.first();
        if (locationModel != null) {
            TSConfig config = TSConfig.getInstance(context);
            postLocation(config.getUrl(), locationModel);
        } else {
            onSyncComplete();
        }
    }

    private void syncBatch() {
        TSConfig config = TSConfig.getInstance(context);
        SqliteLocationDAO dao = BackgroundGeolocation.getLocationDAO(context);
        // Fetches at most the max batch size, with the rows locked; a failed request unlocks them.
        // Example: 250 stored and a max of 100 give requests of 100, 100 and 50, then an empty
        // fetch ends the cycle.
        List<LocationModel> locations = dao.allWithLocking(config.getMaxBatchSize());
        if (locations.size() > 0) {
            postBatch(config.getUrl(), locations);
        } else {
            onSyncComplete();
        }
    }

    private void postLocation(String url, LocationModel locationModel) {
        TSConfig config = TSConfig.getInstance(context);

        TSLog.logger.info(TSLog.notice(StringDecoder.decode(StringDecryptor.decrypt("")) + config.getMethod().toUpperCase() + StringDecoder.decode(StringDecryptor.decrypt("")) + locationModel.getUUID()));

        try {
            Object jsonObject = locationModel.getJson();

            String rootProperty = config.getHttpRootProperty();
            JSONObject params = config.getParams();

            // When the root property equals this name, the location JSON itself is the body and
            // params are merged in only when it is a JSON object. Otherwise the location is
            // wrapped under rootProperty and params are merged into the wrapper.
            if (rootProperty.equalsIgnoreCase(StringDecoder.decode(StringDecryptor.decrypt("")))) {
                if (jsonObject instanceof JSONObject) {
                    if (params != null) {
                        jsonObject = ActivityUtils.mergeJson((JSONObject) jsonObject, params);
                    }
                } else {
                    if (params != null) {
                        TSLog.logger.warn(StringDecoder.decode(StringDecryptor.decrypt("")));
                    }
                }
            } else {
                JSONObject root = new JSONObject();
                root.put(rootProperty, jsonObject);

                if (params != null) {
                    root = ActivityUtils.mergeJson(root, params);
                }
                jsonObject = root;
            }

            // enqueue returns at once; ResponseCallback runs later on an OkHttp thread.
            httpClient.newCall(buildRequest(url, jsonObject.toString()))
                      .enqueue(new ResponseCallback(locationModel));

        } catch (JSONException | IllegalArgumentException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            handleLocationResponse(new HttpResponse(0, e.getMessage()), locationModel);
            e.printStackTrace();
        }
    }

    private void postBatch(String url, List<LocationModel> locations) {
        TSConfig config = TSConfig.getInstance(context);

        TSLog.logger.info(TSLog.notice(StringDecoder.decode(StringDecryptor.decrypt("")) + config.getMethod().toUpperCase() + StringDecoder.decode(StringDecryptor.decrypt("")) + locations.size() + StringDecoder.decode(StringDecryptor.decrypt(""))));

        JSONArray jsonArray = new JSONArray();
        for (LocationModel locationModel : locations) {
            jsonArray.put(locationModel.getJson());
        }
        try {
            Object jsonObject = null;
            JSONObject params = config.getParams();
            String rootProperty = config.getHttpRootProperty();
            // Here the body is the bare array, so params cannot be merged and are dropped with a
            // warning.
            if (rootProperty.equalsIgnoreCase(StringDecoder.decode(StringDecryptor.decrypt("")))) {
                jsonObject = jsonArray;
                if (params != null) {
                    TSLog.logger.warn(StringDecoder.decode(StringDecryptor.decrypt("")));
                }
            } else {
                JSONObject root = new JSONObject();
                root.put(rootProperty, jsonArray);
                if (params != null) {
                    root = ActivityUtils.mergeJson(root, params);
                }
                jsonObject = root;
            }

            httpClient.newCall(buildRequest(url, jsonObject.toString()))
                      .enqueue(new ResponseCallback(locations));
        } catch (JSONException | IllegalArgumentException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            handleBatchResponse(new HttpResponse(0, e.getMessage()), locations);
            e.printStackTrace();
        }
    }

    private Request buildRequest(String url, String jsonStr) throws JSONException {
        TSConfig config = TSConfig.getInstance(context);
        Request.Builder builder = new Request.Builder().url(url);

        RequestBody body;
        MediaType type = JSON;

        JSONObject headers = config.getHeaders();
        if (headers != null) {
            Iterator iterator = headers.keys();
            while(iterator.hasNext()){
                String key = (String)iterator.next();
                // A header whose key matches this name also sets the body's media type. header()
                // replaces any earlier value with the same name.
                if (key.equalsIgnoreCase(StringDecoder.decode(StringDecryptor.decrypt("")))) {
                    type = MediaType.parse(headers.getString(key));
                }
                if (key != null) {
                    builder.header(key, headers.getString(key));
                }
            }
        }
        body = RequestBody.create(type, jsonStr);

        // OkHttp rejects a body on methods such as GET by throwing IllegalArgumentException, which
        // the post methods catch.
        builder.method(config.getMethod(), body);

        return builder.build();
    }

    public boolean isBusy() { return busy; }

    public boolean isNetworkAvailable() {
        // Looks up the system service by a name from the decoder and treats the device as online
        // only if the active network is connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(StringDecoder.decode(StringDecryptor.decrypt("")));
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Handle batch response from server
     */
    private void handleBatchResponse(final HttpResponse response, List<LocationModel> locations) {
        // Every outcome is posted to EventBus, including status-0 errors.
        EventBus.getDefault().post(response);

        final SqliteLocationDAO dao = BackgroundGeolocation.getLocationDAO(context);

        // On success the records are deleted and the next batch is fetched at once. On failure
        // they are unlocked, busy is cleared, and the callback fires once on the UI thread and is
        // then cleared.
        if (response.isSuccess()) {
            for (LocationModel l : locations) {
                pendingLocations.add(l);
            }
            dao.destroyAll(locations);
            syncBatch();
        } else {
            dao.unlock(locations);
            busy = false;
            if (syncCallback != null) {
                BackgroundGeolocation.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        syncCallback.onFailure(response.responseText);
                        syncCallback = null;
                    }
                });
            }
        }
    }

    /**
     * Handle single-locations response from server.
     */
    private void handleLocationResponse(final HttpResponse response, LocationModel locationModel) {
        EventBus.getDefault().post(response);

        final SqliteLocationDAO dao = BackgroundGeolocation.getLocationDAO(context);

        // Same flow as the batch handler, for a single record.
        if (response.isSuccess()) {
            pendingLocations.add(locationModel);
            dao.destroy(locationModel);
            syncNextLocation();
        } else {
            dao.unlock(locationModel);
            busy = false;
            if (syncCallback != null) {
                BackgroundGeolocation.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        syncCallback.onFailure(response.responseText);
                        syncCallback = null;
                    }
                });
            }
        }
    }

    /**
     * HTTP cycle completed all requests.  Clean up and report the synced locations.
     */
    private void onSyncComplete() {
        // The list is copied before it is cleared, so the callback keeps this cycle's records.
        // busy is cleared before the callback is posted, so a new cycle can start meanwhile.
        final ArrayList<LocationModel> locations = new ArrayList<LocationModel>(pendingLocations);
        pendingLocations.clear();
        busy = false;
        if (syncCallback != null) {
            BackgroundGeolocation.getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    syncCallback.onSuccess(locations);
                    syncCallback = null;
                }
            });
        }
    }

    /**
     * 303 is not listed, so it is handled as an ordinary non-success response.
     */
    private boolean isRedirect(Response response) {
        switch (response.code()) {
            case 302:
            case 301:
            case 307:
            case 308:
                return true;
            default:
                return false;
        }
    }

    private boolean isTemporaryRedirect(Response response) {
        switch (response.code()) {
            case 307:
            case 308:
                return true;
            default:
                return false;
        }
    }

    private String redirectUrl(Response response) {
        HttpUrl httpUrl = response.request().url();
        String args = response.header(StringDecoder.decode(StringDecryptor.decrypt("")));
        // A null header, or one that parses as an absolute URL, is returned as it is; a null here
        // ends in a failure. A relative path gets the original scheme and host, plus the port
        // unless it is 80. Example: a request to port 443 gets ":443"-style port text appended.
        if (args == null || HttpUrl.parse(args) != null) {
            return args;
        }
        String url = httpUrl.scheme() + StringDecoder.decode(StringDecryptor.decrypt("")) + httpUrl.host();
        if (httpUrl.port() != 80) {
            url += StringDecoder.decode(StringDecryptor.decrypt("")) + httpUrl.port();
        }
        return url + args;
    }

    /**
     * Carries either one location or a batch; the batch flag chooses which response handler runs.
     */
    private class ResponseCallback implements Callback {

        private boolean batch = false;
        private List<LocationModel> locations;
        private LocationModel location;

        public ResponseCallback(LocationModel location) {
            this.location = location;
        }

        public ResponseCallback(List<LocationModel> locations) {
            this.locations = locations;
            this.batch = true;
        }

        @Override
        public void onResponse(Call call, Response response) {
            HttpResponse httpResponse;
            if (!isRedirect(response)) {
                int statusCode = response.code();
                String responseBody = null;
                try {
                    responseBody = response.body().string();
                } catch (IOException e) {
                    // If the body cannot be read, the status message stands in as the response
                    // text.
                    responseBody = response.message();
                }

                if (response.isSuccessful()) {
                    TSLog.logger.info(TSLog.notice(StringDecoder.decode(StringDecryptor.decrypt("")) + statusCode));
                } else {
                    TSLog.logger.warn(TSLog.warn(StringDecoder.decode(StringDecryptor.decrypt("")) + statusCode + StringDecoder.decode(StringDecryptor.decrypt("")) + response.message()));
                }
                httpResponse = new HttpResponse(statusCode, responseBody);

            } else {
                // Only 307 and 308 are followed. The body is rebuilt from the records and the
                // current config and posted to the new URL, and this callback ends without calling
                // a handler.
                String url = isTemporaryRedirect(response) ? redirectUrl(response) : null;
                if (url != null) {
                    TSLog.logger.info(TSLog.info(StringDecoder.decode(StringDecryptor.decrypt("")) + response.code() + StringDecoder.decode(StringDecryptor.decrypt("")) + url));


                    if (batch) {
                        postBatch(url, locations);
                    } else {
                        postLocation(url, location);
                    }
                    return;
                } else {
                    TSLog.logger.error(TSLog.warn(StringDecoder.decode(StringDecryptor.decrypt("")) + response.code() + StringDecoder.decode(StringDecryptor.decrypt(""))));
                    // A permanent redirect, or a temporary one with no header, fails with the code
                    // followed by a decoded suffix as its text.
                    httpResponse = new HttpResponse(response.code(), response.code() + StringDecoder.decode(StringDecryptor.decrypt("")));
                }
            }

            if (batch) {
                handleBatchResponse(httpResponse, locations);
            } else {
                handleLocationResponse(httpResponse, location);
            }
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Network errors are reported as status 0 with the exception message.
            TSLog.logger.warn(TSLog.warn(StringDecoder.decode(StringDecryptor.decrypt("")) + 0 + StringDecoder.decode(StringDecryptor.decrypt("")) + e.getMessage()));
            HttpResponse response = new HttpResponse(0, e.getMessage());
            if (batch) {
                handleBatchResponse(response, locations);
            } else {
                handleLocationResponse(response, location);
            }
        }
    }

    /**
     * Only unregisters from EventBus; the static instance stays in place.
     */
    public void destroy() {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }
}
