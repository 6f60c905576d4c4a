// Stand-in for the old Facebook SDK's GraphPlace: a place object of the Graph API.
package com.facebook.model;

import org.json.JSONObject;

public class GraphPlace extends GraphObject {
    public GraphPlace(JSONObject json) {
        super(json);
    }

    public GraphLocation getLocation() {
        Object location = getProperty("location");
        return location instanceof JSONObject ? new GraphLocation((JSONObject) location) : null;
    }
}
