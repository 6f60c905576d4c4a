// Stand-in for the Helpshift SDK's Helpshift. It keeps the install settings, language and logged-in
// user, and answers an unread-count request with the event "receivedUnreadMessageCount" and count
// 0 (no support conversation exists here). The FAQ screen cannot open without the Helpshift
// server; showFAQs only logs.
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Helpshift {
    private static final String TAG = "Helpshift";
    private static final int MIN_SDK = 21;
    private static HelpshiftEventsListener listener;
    private static String platformId;
    private static String language;
    private static Map<String, String> user;

    private Helpshift() {
    }

    public static synchronized void install(Application application, String platformId, String domain,
                                            Map<String, Object> config) throws UnsupportedOSVersionException {
        if (Build.VERSION.SDK_INT < MIN_SDK) {
            throw new UnsupportedOSVersionException("Helpshift needs Android API " + MIN_SDK);
        }
        Helpshift.platformId = platformId;
        Log.d(TAG, "installed " + platformId + " on " + domain + " with " + config);
    }

    public static synchronized void setHelpshiftEventsListener(HelpshiftEventsListener eventsListener) {
        listener = eventsListener;
    }

    public static void requestUnreadMessageCount(boolean shouldFetchFromServer) {
        HelpshiftEventsListener current;
        synchronized (Helpshift.class) {
            current = listener;
        }
        if (current == null) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("count", 0);
        data.put("fromCache", !shouldFetchFromServer);
        current.onEventOccurred("receivedUnreadMessageCount", data);
    }

    public static synchronized void setLanguage(String languageCode) {
        language = languageCode;
    }

    public static synchronized void login(Map<String, String> userData) {
        user = new HashMap<>(userData);
        Log.d(TAG, "login " + user.get("userId"));
    }

    /**
     * Only logs here, and the activity is unused; Helpshift opens its FAQ screen from the given
     * activity.
     */
    public static synchronized void showFAQs(Activity activity, Map<String, Object> config) {
        Log.d(TAG, "FAQs for " + (user == null ? "anonymous user" : user.get("userId")) + " in " + language
                + " with " + config + ": no Helpshift server for " + platformId);
    }
}
