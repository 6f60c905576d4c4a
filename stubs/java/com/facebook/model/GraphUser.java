// Stand-in for the old Facebook SDK's GraphUser: a user object of the Graph API.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {
    public GraphUser(JSONObject json) {
        super(json);
    }

    public String getId() {
        return getString("id");
    }

    public String getBirthday() {
        return getString("birthday");
    }

    public GraphPlace getLocation() {
        Object location = getProperty("location");
        return location instanceof JSONObject ? new GraphPlace((JSONObject) location) : null;
    }
}
