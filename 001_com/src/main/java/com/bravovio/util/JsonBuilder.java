/*
 * Collects key/value pairs into one JSONObject through a chain of put calls and returns its text.
 */
package com.bravovio.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chained building of one flat JSON object.
 */
public class JsonBuilder {

    private final JSONObject json = new JSONObject();

    public static JsonBuilder create() {
        return new JsonBuilder();
    }

    public JsonBuilder put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public String build() {
        return json.toString();
    }
}
