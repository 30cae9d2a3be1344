/*
 * Recursively converts org.json trees to plain Java. jsonToMap walks an object's keys and toJava
 * converts each value. Nested objects become HashMaps, arrays become ArrayLists, and
 * JSONObject.NULL becomes null. Strings, numbers and booleans pass through as org.json holds them.
 */
package com.lantatra.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JSONTools {

    /**
     * Nested objects become maps and arrays lists; JSON null becomes null.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(json.get(key)));
        }
        return map;
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL is a sentinel object, so it is compared by identity; e.g. {"a":null}
        // gives a map holding key a with value null.
        return value == JSONObject.NULL ? null : value;
    }
}
