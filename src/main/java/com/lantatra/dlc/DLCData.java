/*
 * Holds one DLC entry's id, config string, priority and force-update flag inside a single
 * JSONObject, so the getters read from the same object that toString() and getData() expose. The
 * constructor stores the values, deserialize() rebuilds an entry from JSON text, and each getter
 * returns a default when its key is absent.
 */
package com.lantatra.dlc;

import com.mivofen.ane.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class DLCData {
    
    
    /**
     * Used by getId() when no id was stored and by generateId() for a null input; these fields are
     * public and not final, so reassigning one changes that fallback for every instance.
     */
    public static String DEFAULT_ID = "default";
    public static String DEFAULT_CONFIG = "{}";
    public static int DEFAULT_PRIORITY = 0;
    
    private JSONObject data = new JSONObject();
    
    public DLCData(String id, String config, int priority, boolean forceUpdate) {
        try {
            if(id == null) {
                // A missing id is left out of the data; getId() falls back to DEFAULT_ID
                Extension.debug("id is null, %s will be used instead", DEFAULT_ID);
            }
            if(config == null) {
                config = DEFAULT_CONFIG;
            }
            data.put("id", id);
            data.put("config", config);
            data.put("priority", priority);
            data.put("forceUpdate", forceUpdate);
        } catch (JSONException e) {
            Extension.warn(e.getMessage());
            e.printStackTrace();
        }
    }
    
    public static String generateId(String dlcId) {
        if(dlcId == null) {
            return DEFAULT_ID;
        }
        return dlcId;
    }
    
    public String getId() {
        return data.optString("id", DEFAULT_ID);
    }
    
    public String getConfig() {
        return data.optString("config", DEFAULT_CONFIG);
    }
    
    public int getPriority() {
        return data.optInt("priority", DEFAULT_PRIORITY);
    }
    
    public boolean forceUpdate() {
        return data.optBoolean("forceUpdate", false);
    }
    
    public JSONObject getData() {
        return data;
    }
    
    @Override
    public String toString() {
        return data.toString();
    }

    /**
     * Returns null instead of throwing when the text is not valid JSON or when any of id, config,
     * priority or forceUpdate is missing or cannot be read as its expected type, so callers must
     * check the result before use.
     */
    public static DLCData deserialize(String inputData) {
        DLCData dlcData = null;
        try {
            JSONObject json = new JSONObject(inputData);
            String id = json.getString("id");
            String config = json.getString("config");
            int priority = json.getInt("priority");
            boolean forceUpdate = json.getBoolean("forceUpdate");
            dlcData = new DLCData(id, config, priority, forceUpdate);
        } catch (JSONException e) {
            Extension.warn(e.getMessage());
            e.printStackTrace();
        }
        return dlcData;
    }
    
}
