/*
 * Sends a Volley JSON request with a 60-second timeout and no retries, then hands every raw
 * response to the default EventBus as an HttpResponse. Responses that are successful, or that have
 * status 401, are parsed into a JSONObject. Any other status becomes a VolleyError. Headers come
 * from HttpService.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends JsonRequest {
    private static final String TAG = HttpResponse._access$000(HttpResponse._access$200(""));

    public HttpRequest(int method, String url, String requestBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        // Tagging by URL lets a RequestQueue cancel this request with cancelAll(url).
        setTag(url);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        TSLog.logger.info(TSLog.notice(HttpResponse._access$000(HttpResponse._access$200("")) + response.statusCode));
        // Missing data becomes an empty body, and the bytes are decoded with the platform default
        // charset.
        String jsonString = (response.data != null) ? new String(response.data) : "";
        HttpResponse httpResponse = new HttpResponse(response.statusCode, jsonString);
        // Posting comes before the status check, so subscribers also see failed and 401 responses.
        EventBus.getDefault().post(httpResponse);

        // A 401 is not turned into an error here; it falls through and reaches the success
        // listener.
        if (!httpResponse.isSuccess() && (response.statusCode != 401)) {
            if (httpResponse.responseText != null) {
                TSLog.logger.warn(TSLog.warn(HttpResponse._access$000(HttpResponse._access$200("")) + httpResponse.responseText));
                return Response.error(new VolleyError(HttpResponse._access$000(HttpResponse._access$200("")) + response.statusCode));
            }
            return Response.error(new VolleyError(HttpResponse._access$000(HttpResponse._access$200(""))));
        }
        // An empty body or one that fails to parse yields an empty JSONObject rather than an
        // error.
        JSONObject result = new JSONObject();
        if ((httpResponse.responseText != null) && (httpResponse.responseText.length() > 0)) {
            try {
                result = new JSONObject(httpResponse.responseText);
            } catch (JSONException e) {
                TSLog.logger.debug(TSLog.info(HttpResponse._access$000(HttpResponse._access$200(""))));
            }
        }
        return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public Map<String, String> getHeaders() {
        return HttpService.getHeaders();
    }
}
