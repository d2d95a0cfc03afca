/*
 * Sends locally stored location records to a configured HTTP endpoint and deletes each record once
 * the server accepts it. A sync begins with flush(), either called directly or triggered by a
 * config-change event. It loads one record or a batch of records from the DAO and builds a JSON
 * request for each. It then enqueues the request on OkHttp and handles the answer in
 * ResponseCallback. A success destroys the records and schedules the next send, so the loop
 * repeats until the DAO returns nothing. A failure unlocks the records and ends the sync. The
 * isBusy, syncedRecords and callback fields are shared across all these steps and are reset when a
 * sync ends.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.Strings;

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

public class HttpService {
    private static final String TAG = HttpResponse._access$200(HttpResponse._access$300(""));
    /**
     * Media type given to every request body built in buildRequest.
     */
    public static final MediaType JSON = MediaType.parse(HttpResponse._access$200(HttpResponse._access$300("")));

    /**
     * Lazily created singleton. Each later getInstance call returns this instance and ignores its
     * context argument.
     */
    private static HttpService mInstance = null;
    private final OkHttpClient httpClient;

    private Context context;
    /**
     * Records accepted by the server during the current sync. finish() hands them to the callback
     * and then clears this list.
     */
    private List<LocationModel> syncedRecords = new ArrayList<>();
    /**
     * Notified at most once per sync and set to null afterwards. A flush(callback) made during a
     * running sync replaces it, so the new callback hears the outcome of that sync.
     */
    private TSSyncCallback callback;
    /**
     * True from flush() until finish() or a failed completion. It stops a second sync from
     * overlapping one already in progress.
     */
    private Boolean isBusy = false;

    /**
     * Unsynchronized fast path; the synchronized helper checks again so only one instance is
     * built.
     */
    public static HttpService getInstance(Context context) {
        if (mInstance == null) {
            // The application context is kept rather than the caller's, so the singleton does not
            // hold on to a shorter-lived context.
            mInstance = getInstanceSynchronized(context.getApplicationContext());
        }
        return mInstance;
    }

    private static synchronized HttpService getInstanceSynchronized(Context context) {
        if (mInstance == null) {
            mInstance = new HttpService(context.getApplicationContext());
        }
        return mInstance;
    }

    private HttpService(Context context) {
        this.context = context.getApplicationContext();
        // Redirects are not followed automatically. ResponseCallback decides which ones to follow
        // so that it can resend the same records.
        httpClient = new OkHttpClient.Builder()
                .followRedirects(false)
                .build();

        // Registration is needed to receive ConfigChangeEvent. destroy() undoes it.
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * ASYNC mode delivers the event on a background thread, so flush() runs off the poster's
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Only acts when the setting named by the helper changed and a URL is configured.
        // Auto-sync must also be on and a network connected.
        if (Settings.changed(HttpResponse._access$200(HttpResponse._access$300(""))) && !Settings.getUrl().isEmpty()) {
            if (Settings.getAutoSync() && isNetworkAvailable()) {
                flush();
            }
        }
    }

    public void flush(TSSyncCallback callback) {
        // Stored even when flush() returns early because a sync is already running.
        this.callback = callback;
        flush();
    }
    public void flush() {
        // A sync is already in progress, so this call only logs.
        if (isBusy) {
            TSLog.logger.info(TSLog.info(HttpResponse._access$200(HttpResponse._access$300(""))));
            return;
        }
        isBusy = true;
        TSLog.logger.debug(TSLog.header(HttpResponse._access$200(HttpResponse._access$300(""))));
        // Chooses between sending many records per request and one record per request. The choice
        // stays fixed for the whole loop, because each completion reschedules the same mode.
        if (Settings.getBatchSync()) {
            scheduleBatchPost();
        } else {
            schedulePost();
        }
    }

    private void schedulePost() {
        // Takes the first stored record. If there is none, the sync ends through finish().
        LocationModel location = BackgroundGeolocation.getLocationDAO(context).first();
        if (location != null) {
            createRequest(Settings.getUrl(), location);
        } else {
            finish();
        }
    }

    private void scheduleBatchPost() {
        // Limit maximum records allowed.
        List<LocationModel> locations = BackgroundGeolocation.getLocationDAO(context).allWithLocking(Settings.getMaxBatchSize());
        if (locations.size() > 0) {
            createRequest(Settings.getUrl(), locations);
        } else {
            finish();
        }
    }

    private void createRequest(String url, LocationModel location) {
        TSLog.logger.info(TSLog.notice(HttpResponse._access$200(HttpResponse._access$300(""))
                + Settings.getHttpMethod().toUpperCase()
                + HttpResponse._access$200(HttpResponse._access$300("")) + location.getUUID()));
        try {
            Object json = location.getJson();
            String rootProperty = Settings.getHttpRootProperty();
            JSONObject params = Settings.getParams();
            // When the root property matches the helper's value, the record's own JSON is the
            // body. Params can only be merged into it when that JSON is an object.
            if (rootProperty.equalsIgnoreCase(HttpResponse._access$200(HttpResponse._access$300("")))) {
                if (json instanceof JSONObject) {
                    if (params != null) {
                        json = Strings.mergeJson((JSONObject) json, params);
                    }
                } else if (params != null) {
                    TSLog.logger.warn(HttpResponse._access$200(HttpResponse._access$300("")));
                }
            } else {
                // Any other root property wraps the record. With root "payload" the body becomes
                // {"payload": record} plus the param keys.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(rootProperty, json);
                if (params != null) {
                    jsonObject = Strings.mergeJson(jsonObject, params);
                }
                json = jsonObject;
            }
            Request request = buildRequest(url, json.toString());

            // Runs asynchronously. The sync continues in ResponseCallback, not here.
            httpClient.newCall(request).enqueue(new ResponseCallback(location));
        } catch (JSONException | IllegalArgumentException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            onRequestComplete(new HttpResponse(0, e.getMessage()), location);
            e.printStackTrace();
        }
    }
    private void createRequest(String url, List<LocationModel> locations) {
        TSLog.logger.info(TSLog.notice(
                HttpResponse._access$200(HttpResponse._access$300(""))
                        + Settings.getHttpMethod().toUpperCase()
                        + HttpResponse._access$200(HttpResponse._access$300(""))
                        + locations.size() + HttpResponse._access$200(HttpResponse._access$300(""))
        ));
        // Builds the batch body as an array of each record's JSON, in the order the DAO returned
        // them.
        JSONArray data = new JSONArray();
        for (LocationModel location : locations) {
            data.put(location.getJson());
        }
        try {
            Object json;
            JSONObject params = Settings.getParams();
            String rootProperty = Settings.getHttpRootProperty();
            // With the matching root property the body is the bare array, so params cannot be
            // attached and are only warned about.
            if (rootProperty.equalsIgnoreCase(HttpResponse._access$200(HttpResponse._access$300("")))) {
                json = data;
                if (params != null) {
                    TSLog.logger.warn(HttpResponse._access$200(HttpResponse._access$300("")));
                }
            } else {
                JSONObject jsonObject = new JSONObject();
                // Otherwise the array sits under the root property key, and params are merged
                // beside it.
                jsonObject.put(rootProperty, data);
                if (params != null) {
                    jsonObject = Strings.mergeJson(jsonObject, params);
                }
                json = jsonObject;
            }
            Request request = buildRequest(url, json.toString());
            httpClient.newCall(request).enqueue(new ResponseCallback(locations));
        } catch (JSONException | IllegalArgumentException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            onRequestComplete(new HttpResponse(0, e.getMessage()), locations);
            e.printStackTrace();
        }
    }

    private Request buildRequest(String url, String json) {
        try {
            Request.Builder request = new Request.Builder()
                    .url(url)
                    .method(Settings.getHttpMethod(), RequestBody.create(JSON, json));
            JSONObject headers = Settings.getHeaders();
            Iterator<String> iterator = headers.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                // Null keys are skipped, so a header is added only for keys that are present.
                if (key != null) {
                    request.header(key, headers.getString(key));
                }
            }
            return request.build();
        } catch (Throwable t) {
            // Rethrows the original throwable without wrapping it, so callers can catch it by its
            // own type even though this method declares nothing.
            throw sneakyThrow(t);
        }
    }

    public boolean isBusy() { return isBusy; }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(HttpResponse._access$200(HttpResponse._access$300("")));
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False when no active network exists or the active one is not connected.
        return (info != null && info.isConnected());
    }

    private void onRequestComplete(HttpResponse response, List<LocationModel> locations) {
        // Posted before the result is handled, so subscribers see every response, including
        // failures.
        EventBus.getDefault().post(response);
        SQLiteLocationDAO dao = BackgroundGeolocation.getLocationDAO(context);
        if (response.isSuccess()) {
            for (LocationModel location : locations) {
                syncedRecords.add(location);
            }
            // Accepted records are deleted and the next batch is loaded. The loop ends through
            // finish() once the DAO returns an empty list.
            dao.destroyAll(locations);
            scheduleBatchPost();
        } else {
            // Failed records are unlocked so a later sync can pick them up again.
            dao.unlock(locations);
            isBusy = false;
            if (callback != null) {
                callback.onFailure(response.responseText);
                callback = null;
            }
        }
    }
    private void onRequestComplete(HttpResponse response, LocationModel location) {
        EventBus.getDefault().post(response);
        SQLiteLocationDAO dao = BackgroundGeolocation.getLocationDAO(context);
        if (response.isSuccess()) {
            syncedRecords.add(location);
            // Same loop as the batch case, but one record per request.
            dao.destroy(location);
            schedulePost();
        } else {
            dao.unlock(location);
            isBusy = false;
            if (callback != null) {
                callback.onFailure(response.responseText);
                callback = null;
            }
        }
    }

    private void finish() {
        // Copied before clearing, so the callback receives a list that the clear does not empty.
        List<LocationModel> locations = new ArrayList<>(syncedRecords);
        syncedRecords.clear();
        isBusy = false;
        if (callback != null) {
            callback.onSuccess(locations);
            callback = null;
        }
    }

    /**
     * Status codes treated as redirects. The client itself follows none, because followRedirects
     * is off.
     */
    private boolean isRedirect(Response response) {
        switch (response.code()) {
            case 301:
            case 302:
            case 307:
            case 308:
                return true;
            default:
                return false;
        }
    }
    /**
     * 307 and 308 require the method and body to be kept, so resending the same request body to
     * the new location is valid. 301 and 302 are reported as failures instead.
     */
    private boolean isSafeRedirect(Response response) {
        switch (response.code()) {
            case 307:
            case 308:
                return true;
            default:
                return false;
        }
    }

    private String redirectUrlFor(Response response) {
        HttpUrl originalUrl = response.request().url();
        String scheme = originalUrl.scheme();
        String host = originalUrl.host();
        int port = originalUrl.port();
        // The header named by the helper supplies the target. A null value makes the caller treat
        // the redirect as one it cannot follow.
        String path = response.header(HttpResponse._access$200(HttpResponse._access$300("")));
        // A value that parses as a full URL is returned unchanged. Otherwise it is treated as a
        // path on the original scheme and host.
        if (path == null || HttpUrl.parse(path) != null) {
            return path;
        }
        String url = scheme + HttpResponse._access$200(HttpResponse._access$300("")) + host;
        // The port is left out only when it is 80. For example, port 8080 with path "/b" gives
        // scheme, host, 8080 and "/b" joined by the helper separators.
        if (port != 80) {
            url += HttpResponse._access$200(HttpResponse._access$300("")) + port;
        }
        url += path;
        return url;
    }

    /**
     * Stops further config-change events. The singleton instance itself is kept.
     */
    public void destroy() {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Carries either one record or a list of records back to the matching onRequestComplete
     * overload. The batch flag records which constructor was used.
     */
    private class ResponseCallback implements Callback {
        private LocationModel model;
        private List<LocationModel> models;
        private boolean batch = false;

        public ResponseCallback(LocationModel model) {
            super();
            this.model = model;
        }

        public ResponseCallback(List<LocationModel> models) {
            super();
            this.models = models;
            batch = true;
        }

        public void onResponse(Call call, Response response) {
            HttpResponse httpResponse;
            if (isRedirect(response)) {
                String redirectUrl = isSafeRedirect(response) ? redirectUrlFor(response) : null;
                if (redirectUrl != null) {
                    TSLog.logger.info(TSLog.info(HttpResponse._access$200(HttpResponse._access$300(""))
                            + response.code() + HttpResponse._access$200(HttpResponse._access$300("")) + redirectUrl));
                    if (batch) {
                        // A followed redirect resends the same records. Returning here leaves
                        // isBusy set and the records locked until the new request completes.
                        createRequest(redirectUrl, models);
                    } else {
                        createRequest(redirectUrl, model);
                    }
                    return;
                } else {
                    TSLog.logger.error(TSLog.warn(HttpResponse._access$200(HttpResponse._access$300(""))
                            + response.code() + HttpResponse._access$200(HttpResponse._access$300(""))));
                    // An unfollowable redirect becomes a response that carries its status code.
                    httpResponse = new HttpResponse(response.code(), "" + response.code()
                            + HttpResponse._access$200(HttpResponse._access$300("")));
                }
            } else {
                int statusCode = response.code();
                String responseText;
                try {
                    // When the body cannot be read, the status message is used instead.
                    responseText = response.body().string();
                } catch (IOException e) {
                    responseText = response.message();
                }
                if (response.isSuccessful()) {
                    TSLog.logger.info(TSLog.notice(HttpResponse._access$200(HttpResponse._access$300("")) + statusCode));
                } else {
                    TSLog.logger.warn(TSLog.warn(HttpResponse._access$200(HttpResponse._access$300(""))
                            + statusCode + HttpResponse._access$200(HttpResponse._access$300(""))
                            + response.message()));
                }
                httpResponse = new HttpResponse(statusCode, responseText);
            }

            if (batch) {
                onRequestComplete(httpResponse, models);
            } else {
                onRequestComplete(httpResponse, model);
            }
        }
        public void onFailure(Call call, IOException e) {
            // Zero marks a transport failure with no HTTP status. It is the same code used when a
            // request could not be built.
            int statusCode = 0;
            TSLog.logger.warn(TSLog.warn(HttpResponse._access$200(HttpResponse._access$300(""))
                    + statusCode + HttpResponse._access$200(HttpResponse._access$300("")) + e.getMessage()));
            String responseText = e.getMessage();
            HttpResponse httpResponse = new HttpResponse(statusCode, responseText);
            if (batch) {
                onRequestComplete(httpResponse, models);
            } else {
                onRequestComplete(httpResponse, model);
            }
        }
    }
}
