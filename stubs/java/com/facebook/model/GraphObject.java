// Stand-in for the old Facebook SDK's GraphObject: a Graph API object over a JSONObject.
package com.facebook.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphObject {
    private final JSONObject json;

    public GraphObject() {
        this(new JSONObject());
    }

    public GraphObject(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    /** JSON values come back as they are (JSONArray, JSONObject, String, Integer...), null when absent. */
    public Object getProperty(String name) {
        Object value = json.opt(name);
        return value == JSONObject.NULL ? null : value;
    }

    /** A property as text (numbers too), or null when absent. */
    protected String getString(String name) {
        Object value = getProperty(name);
        return value == null ? null : value.toString();
    }

    public void setProperty(String name, Object value) {
        try {
            json.put(name, value instanceof GraphObject ? ((GraphObject) value).getInnerJSONObject() : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
