/*
 * Builds Volley JSON requests that send caller-supplied headers, use a 20-second timeout with no
 * retries, and are tagged with their URL. Every response is posted on the default EventBus, even a
 * failed one. A failing status other than 401 becomes a VolleyError. Any other response is
 * delivered as a JSONObject parsed from the body, or as an empty one.
 */
package com.dorbefen.locationmanager.http;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorbefen.locationmanager.TSLog;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHeaderRequest extends JsonObjectRequest {
    private static final String logTag = HttpResponse.decrypt(LookupStrings.lookup(""));
    private JSONObject headers;

    public JsonHeaderRequest(
            int method,
            String url,
            JSONObject params,
            JSONObject headers,
            Listener<JSONObject> onSuccess,
            ErrorListener onFailure
    ) {
        super(method, url, params, onSuccess, onFailure);
        // 20000 ms initial timeout, zero retries and a backoff multiplier of 1.0, so each request
        // gets exactly one attempt.
        setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0F));
        // Tagging with the URL lets a Volley RequestQueue cancel all pending requests for that URL
        // through cancelAll(url).
        setTag(url);
        this.headers = headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        TSLog.i(HttpResponse.decrypt(LookupStrings.lookup("")) + response.statusCode);
        HttpResponse httpResponse = new HttpResponse(response.statusCode, response.data);
        // Posted before the status check, so EventBus subscribers also receive failed and 401
        // responses.
        EventBus.getDefault().post(httpResponse);
        // A 401 is not turned into an error; it falls through and reaches onSuccess with whatever
        // body it carries.
        if (!httpResponse.isSuccess() && (response.statusCode != HttpURLConnection.HTTP_UNAUTHORIZED)) {
            if (httpResponse.responseText != null) {
                TSLog.e(HttpResponse.decrypt(LookupStrings.lookup("")));
                Log.i(HttpResponse.decrypt(LookupStrings.lookup("")), httpResponse.responseText);
                return Response.error(new VolleyError(HttpResponse.decrypt(LookupStrings.lookup("")) + response.statusCode));
            }
            return Response.error(new VolleyError(HttpResponse.decrypt(LookupStrings.lookup(""))));
        }

        JSONObject jsonObject = new JSONObject();
        // An empty body yields an empty JSONObject instead of a parse error.
        if (httpResponse.responseText != null && httpResponse.responseText.length() > 0) {
            try {
                jsonObject = new JSONObject(httpResponse.responseText);
            } catch (JSONException e) {
                // A body that is not valid JSON is only logged, and the request still succeeds
                // with an empty object.
                TSLog.w(HttpResponse.decrypt(LookupStrings.lookup("")));
            }
        }

        // The cache entry is derived from the response's HTTP cache headers.
        return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public Map getHeaders() {
        Map map = new HashMap();
        // The map follows the order of headers.keys(); if getString throws partway, the entries
        // copied so far are still returned.
        Iterator keys = headers.keys();
        try {
            while(keys.hasNext()) {
                String key = (String)keys.next();
                if (key != null) {
                    map.put(key, headers.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return map;
    }
}
