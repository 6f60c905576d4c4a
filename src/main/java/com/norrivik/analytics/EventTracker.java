/*
 * A process-wide singleton that fans analytics events out to every registered IEventTracker.
 * initInstance must be called before getInstance; it builds a fresh instance, which resets the
 * static tracker list and registers the Facebook tracker and then the AppsFlyer one. postEvent
 * sends only to trackers whose id bit is set in the caller's mask, while postEcommerceEvent sends
 * to all of them. Each tracker call has its own try block, so one backend that throws does not
 * stop the rest.
 */
package com.norrivik.analytics;

import android.content.Context;

import com.norrivik.analytics.impl.AppsFlyerEventTracker;
import com.norrivik.analytics.impl.FacebookEventTracker;
import com.norrivik.thirdpartylibs.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventTracker {

    static EventTracker INSTANCE;
    Context context;

    /**
     * Static and replaced in every constructor, so calling initInstance again drops any tracker
     * added earlier through registerTracker.
     */
    private static List<IEventTracker> trackers;

    private EventTracker(Context ctx) {
        context = ctx;
        trackers = new ArrayList<IEventTracker>();
        registerTrackers();
    }


    public static void initInstance(Context ctx) {
        INSTANCE = new EventTracker(ctx);
    }

    public static EventTracker getInstance() {
        if(INSTANCE == null) {
            throw new IllegalStateException("EventTracker not instanciated. Call initInstance from your main activity.");
        }
        return INSTANCE;
    }

    /**
     * Both registrations share one try block, so if the Facebook tracker's constructor throws, the
     * AppsFlyer tracker is never added.
     */
    private void registerTrackers() {

        try {
            Log.d("EventTracker", "Register Facebook");
            registerTracker(new FacebookEventTracker(context));
            Log.d("EventTracker", "Register AppsFlyer");
            registerTracker(new AppsFlyerEventTracker(context));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The list allows duplicates, so registering one tracker twice makes it receive each event
     * twice; removeTracker drops only the first equal entry.
     */
    public void registerTracker(IEventTracker tracker) {
        trackers.add(tracker);
    }

    public void removeTracker(IEventTracker tracker) {
        trackers.remove(tracker);
    }

    public synchronized void postEvent(String name, Map<String, String> params, int serviceMask) {
        synchronized (trackers) {
            for(IEventTracker tracker: trackers) {
                try {

                    // Example: AppsFlyer reports 0x04 and Facebook 0x08, so mask 0x0C reaches
                    // both, 0x04 only AppsFlyer, and 0 reaches none.
                    if((tracker.getTrackerId() & serviceMask) != 0)
                        tracker.trackEvent(name, params);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public synchronized void postEcommerceEvent(String orderID, String categoryName, Double price, String itemSKU, String itemName, String androidPurchaseData, String androidDataSignature, Double price_convert, String convert_currency) {
        synchronized (trackers) {
            for(IEventTracker tracker: trackers) {
                try {
                    // Purchases skip the mask check and go to every tracker.
                    tracker.trackEcommerceEvent(orderID,categoryName,price, itemSKU, itemName, androidPurchaseData, androidDataSignature, price_convert, convert_currency);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
