// Stand-in for IronSource's AdInfo: which ad unit a listener call is about.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
    private final String adUnit;

    public AdInfo(String adUnit) {
        this.adUnit = adUnit;
    }

    public String getAdUnit() {
        return adUnit;
    }

    @Override
    public String toString() {
        return "{AdInfo " + adUnit + "}";
    }
}
