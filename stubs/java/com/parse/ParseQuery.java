// Stand-in for Parse's ParseQuery. There is no Parse server; a query searches the objects saved
// through the ParseObject stand-in in this process, and getFirst with no match fails with
// ParseException.OBJECT_NOT_FOUND. Callbacks run on the main looper.
package com.parse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParseQuery<T extends ParseObject> {
    private final String className;
    private final Map<String, Object> equalTo = new LinkedHashMap<>();

    private ParseQuery(String className) {
        this.className = className;
    }

    public static ParseQuery<ParseObject> getQuery(String className) {
        return new ParseQuery<>(className);
    }

    public ParseQuery<T> whereEqualTo(String key, Object value) {
        equalTo.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public void getFirstInBackground(final GetCallback<T> callback) {
        T first = null;
        // With no whereEqualTo condition nothing is searched and the callback gets
        // OBJECT_NOT_FOUND, unlike Parse, where a query with no constraints returns an object of
        // the class if one exists.
        if (!equalTo.isEmpty()) {
            Map.Entry<String, Object> firstCondition = equalTo.entrySet().iterator().next();
            List<ParseObject> candidates = ParseObject.findSaved(className, firstCondition.getKey(), firstCondition.getValue());
            for (ParseObject candidate : candidates) {
                if (matches(candidate)) {
                    first = (T) candidate;
                    break;
                }
            }
        }
        final T result = first;
        ParseObject.runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    callback.done(result, null);
                } else {
                    callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND, "no results found for query"));
                }
            }
        });
    }

    private boolean matches(ParseObject object) {
        for (Map.Entry<String, Object> condition : equalTo.entrySet()) {
            Object value = object.get(condition.getKey());
            if (value == null ? condition.getValue() != null : !value.equals(condition.getValue())) {
                return false;
            }
        }
        return true;
    }
}
