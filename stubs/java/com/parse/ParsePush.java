// Stand-in for Parse's ParsePush: subscribing adds the channel to the current installation's
// "channels" list and saves it (locally).
package com.parse;

import java.util.ArrayList;
import java.util.List;

public class ParsePush {
    public static void subscribeInBackground(String channel, SaveCallback callback) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        synchronized (installation) {
            Object stored = installation.get("channels");
            List<String> channels = new ArrayList<>();
            if (stored instanceof List) {
                for (Object c : (List<?>) stored) {
                    channels.add(String.valueOf(c));
                }
            }
            if (!channels.contains(channel)) {
                channels.add(channel);
            }
            installation.put("channels", channels);
        }
        installation.saveInBackground(callback);
    }
}
