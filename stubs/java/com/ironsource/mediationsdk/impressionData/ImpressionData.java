// Stand-in for IronSource's ImpressionData: facts about a shown ad, read from its JSON.
package com.ironsource.mediationsdk.impressionData;

import org.json.JSONObject;

public class ImpressionData {
    private final JSONObject json;

    public ImpressionData(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public Double getRevenue() {
        return json.has("revenue") ? json.optDouble("revenue") : null;
    }

    public String getInstanceName() {
        return json.optString("instanceName", null);
    }

    public String getAdNetwork() {
        return json.optString("adNetwork", null);
    }

    public String getAdUnit() {
        return json.optString("adUnit", null);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
