/*
 * Maps raw event-name strings to enum constants and returns null when nothing matches.
 */
package com.norrivik.analytics.impl;

import android.util.Log;

public class EventHelper {

	public static GameEvent getSimpleEvent(String eventName) {
		try {
			// An exact, case-sensitive match on the constant name; an unknown name throws
			// IllegalArgumentException and falls through to null.
			return GameEvent.valueOf(eventName);
		} catch(IllegalArgumentException err) {}
		return null;
	}

	public static ComplexGameEvent getComplexEvent(String eventName) {
        try {
            for (ComplexGameEvent event : ComplexGameEvent.values()) {
                // Compares against the text before XX, so "xp_level_12" matches xp_level_XX
                // through its prefix "xp_level_".
                if (eventName.startsWith(event.name().substring(0,event.name().indexOf("XX")))) {
                    return event;
                }
            }
        } catch(IllegalArgumentException err) {
			Log.d("EventHelper", "Issue with parsing eventID:"+eventName);
		}
		return null;
	}
}
