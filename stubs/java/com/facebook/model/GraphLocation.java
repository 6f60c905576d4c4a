// Stand-in for the old Facebook SDK's GraphLocation: the address part of a place.
package com.facebook.model;

import org.json.JSONObject;

public class GraphLocation extends GraphObject {
    public GraphLocation(JSONObject json) {
        super(json);
    }

    public String getCountry() {
        return getString("country");
    }
}
