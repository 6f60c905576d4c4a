// Stand-in for Parse's ParseObject. Values are kept in memory; a save keeps the object in a local
// in-memory store (giving it an object id) and then runs the callback with no error on the main
// looper. ParseQuery searches that store. There is no Parse server.
package com.parse;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ParseObject {
    private static final List<ParseObject> savedObjects = new ArrayList<>();

    private final String className;
    private final Map<String, Object> values = new HashMap<>();
    private String objectId;

    public ParseObject(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    public synchronized String getObjectId() {
        return objectId;
    }

    public synchronized void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        synchronized (this) {
            if (objectId == null) {
                objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
            }
        }
        synchronized (savedObjects) {
            ParseObject stored = find(className, objectId);
            if (stored == null) {
                savedObjects.add(this);
            } else if (stored != this) {
                // Another instance with the same id: its fields are updated, as on a server.
                synchronized (stored) {
                    stored.values.putAll(snapshot());
                }
            }
        }
        Log.d("ParseObject", "saved " + className + " " + objectId + " " + snapshot());
        runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.done(null);
                }
            }
        });
    }

    public void deleteInBackground() {
        synchronized (savedObjects) {
            savedObjects.remove(this);
        }
        Log.d("ParseObject", "deleted " + className + " " + getObjectId());
    }

    synchronized Map<String, Object> snapshot() {
        return new HashMap<>(values);
    }

    /** Saved objects of a class whose key has the given value. */
    static List<ParseObject> findSaved(String className, String key, Object value) {
        List<ParseObject> found = new ArrayList<>();
        synchronized (savedObjects) {
            for (ParseObject object : savedObjects) {
                Object stored = object.get(key);
                if (object.className.equals(className) && (stored == null ? value == null : stored.equals(value))) {
                    found.add(object);
                }
            }
        }
        return found;
    }

    private static ParseObject find(String className, String objectId) {
        for (ParseObject object : savedObjects) {
            if (object.className.equals(className) && objectId.equals(object.getObjectId())) {
                return object;
            }
        }
        return null;
    }

    static void runOnMainLooper(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Override
    public String toString() {
        return className + " " + objectId + " " + snapshot();
    }
}
