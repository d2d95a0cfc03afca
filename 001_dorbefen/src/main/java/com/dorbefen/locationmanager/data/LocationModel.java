/*
 * Holds one stored location record: its id, uuid, timestamp and a JSON payload parsed from text.
 * It forwards unlock and destroy requests for that record to the LocationDAO it was built with. If
 * the payload cannot be parsed, the constructor logs the error and leaves json null instead of
 * throwing.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationModel {
    public Integer id = null;
    public Object json = null;
    private String uuid;
    private String timestamp;
    public boolean destroyed = false;

    private LocationDAO dao = null;
    public LocationModel(LocationDAO dao, Integer id, String uuid, String timestamp, String json) {
        this.dao     = dao;
        this.id      = id;
        this.uuid = uuid;
        this.timestamp = timestamp;
        try {
            // The first character picks the type: '{' gives a JSONObject and '[' a JSONArray. Any
            // other character becomes a JSONException, so it is logged by the same path below.
            switch (json.charAt(0)) {
                case '{':
                    this.json = new JSONObject(json);
                    break;
                case '[':
                    this.json = new JSONArray(json);
                    break;

                default:
                    throw new JSONException(StringCipher.decrypt(StringCipherAlt.decrypt("")));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(StringCipher.decrypt(StringCipherAlt.decrypt("")) + e.getMessage()));
            e.printStackTrace();
        }
    }
    public Boolean unlock() {
        return dao.unlock(this);
    }
    public Boolean destroy() {
        // The flag is set before the DAO call, so it reads true even if dao.destroy reports
        // failure.
        this.destroyed = true;
        return dao.destroy(this);
    }

    public Integer getId() {
        return id;
    }
    public Object getJson() {return json;}
    public String getUUID() {return uuid;}
    public String getTimestamp() {return timestamp;}
}
