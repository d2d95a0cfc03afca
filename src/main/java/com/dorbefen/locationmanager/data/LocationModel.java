/*
 * Wraps one stored location row: it keeps the row id, uuid and timestamp, parses the raw text into
 * a JSONObject or JSONArray, and passes itself to the LocationDAO it was built with for unlock and
 * destroy.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationModel {

    /**
     * The row's id from database.
     */
    public Integer id = null;
    /**
     * The json location data.
     */
    public Object json = null;
    /**
     * Record to be destroyed.
     */
    public boolean destroyed = false;

    private String uuid;
    private String timestamp;

    private LocationDAO dao = null;

    /**
     * Instanciate a new LocationModel
     * @param dao LocationDAO
     * @param id row id from database
     * @param raw JSON string from database.
     */
    public LocationModel(LocationDAO dao, Integer id, String uuid, String timestamp, String raw) {
        this.dao  = dao;
        this.id   = id;
        this.uuid = uuid;
        this.timestamp = timestamp;
        // The first character picks the parser. Any other start throws a JSONException whose
        // message comes from both decrypt routines in turn; it is caught below and logged, and
        // json stays null. An empty raw makes charAt throw StringIndexOutOfBoundsException, which
        // this catch does not handle.
        try {
            char firstChar = raw.charAt(0);
            if (firstChar == '{') {
                json = new JSONObject(raw);
            } else if (firstChar == '[') {
                json = new JSONArray(raw);
            } else {
                throw new JSONException(LocationStringCipher.decrypt(LocationModelDAO.decrypt("")));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(LocationStringCipher.decrypt(LocationModelDAO.decrypt(""))  + e.getMessage()));
            e.printStackTrace();
        }
    }

    public Boolean unlock() {
        return dao.unlock(this);
    }

    public Boolean destroy() {
        // The flag is set before the DAO call, so it stays true even if destroy returns false.
        destroyed = true;
        return dao.destroy(this);
    }

    public Integer getId() {
        return id;
    }
    public Object getJson() {
        return json;
    }
    public String getUUID() { return uuid; }
    public String getTimestamp() {
        return timestamp;
    }
}
