package com.norrivik.analytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.norrivik.analytics.impl.GAEventTracker;
import com.norrivik.mge.MGEApplication;

import java.util.HashMap;

/**
 * The application that keeps one Google Analytics tracker for each GAEventTracker.TrackerName,
 * made on first use.
 */
public class AnalyticsSampleApp extends MGEApplication {
    private final HashMap<GAEventTracker.TrackerName, Tracker> mTrackers = new HashMap<>();

    /**
     * Analytics are collected while this application, which holds the trackers, is the running one.
     */
    public static boolean isCollectAnalyticsAvailable() {
        return MGEApplication.getInstance() instanceof AnalyticsSampleApp;
    }

    public synchronized Tracker getTracker(GAEventTracker.TrackerName trackerId) {
        Tracker tracker = mTrackers.get(trackerId);
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(GAEventTracker.getPropertyId(trackerId));
            mTrackers.put(trackerId, tracker);
        }
        return tracker;
    }
}
