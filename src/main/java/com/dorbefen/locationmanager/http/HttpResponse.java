/*
 * Holds an HTTP status code and response body. It treats 200, 201 and 204 as success and can
 * render status, body and success flag as one JSON object.
 */
package com.dorbefen.locationmanager.http;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {
    public int status;
    /**
     * Defaults to empty, so a null body passed to the constructor never leaves this field null.
     */
    public String responseText = "";

    public HttpResponse(int status, String responseText) {
        this.status = status;
        if (responseText != null) {
            this.responseText = responseText;
        }
    }

    public int getStatus() { return this.status; }
    public String getResponseText() { return this.responseText; }

    public Boolean isSuccess() {
        // Only these three codes count as success; other 2xx codes such as 202, and every
        // redirect, report false.
        return (this.status == 200 || this.status == 201 || this.status == 204);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(HttpStringCipher.decrypt(HttpServiceStrings.decode("")), this.status);
            json.put(HttpStringCipher.decrypt(HttpServiceStrings.decode("")), this.responseText);
            json.put(HttpStringCipher.decrypt(HttpServiceStrings.decode("")), this.isSuccess());
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        return json;
    }
}
