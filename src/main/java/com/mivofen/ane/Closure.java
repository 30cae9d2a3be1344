package com.mivofen.ane;

import com.adobe.fre.FREContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An ActionScript callback, known by the id that the ActionScript side gave it.
 */
public class Closure {
    private final FREContext context;
    private final String id;

    public Closure(FREContext context, String id) {
        this.context = context;
        this.id = id;
    }

    /**
     * Calls the callback: a status event whose code is the callback id and whose level is the
     * arguments as a JSON array. A single null argument can arrive as a null array.
     */
    public void asyncInvoke(Object... args) {
        JSONArray json = new JSONArray();
        for (Object arg : args != null ? args : new Object[]{null}) {
            json.put(JSONObject.wrap(arg));
        }
        context.dispatchStatusEventAsync(id, json.toString());
    }
}
