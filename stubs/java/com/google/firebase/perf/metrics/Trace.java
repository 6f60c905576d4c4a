// Stand-in for Firebase Performance's Trace: a named timing with counters. Start/stop times and metrics are
// kept so they read back; start and stop are logged.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    private static final String TAG = "FirebasePerf(stand-in)";

    private final String name;
    private final Map<String, Long> metrics = new HashMap<>();
    private long startMs = -1;
    private long stopMs = -1;

    public Trace(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized void start() {
        if (startMs >= 0) {
            Log.w(TAG, "trace " + name + " already started");
            return;
        }
        startMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start " + name);
    }

    public synchronized void stop() {
        if (startMs < 0 || stopMs >= 0) {
            Log.w(TAG, "trace " + name + " not running");
            return;
        }
        stopMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "stop " + name + " after " + (stopMs - startMs) + " ms, metrics " + metrics);
    }

    public synchronized void putMetric(String metricName, long value) {
        metrics.put(metricName, value);
    }

    public synchronized void incrementMetric(String metricName, long by) {
        metrics.put(metricName, getLongMetric(metricName) + by);
    }

    /** 0 for a metric never set. */
    public synchronized long getLongMetric(String metricName) {
        Long v = metrics.get(metricName);
        return v == null ? 0 : v;
    }

    /** Milliseconds between start and stop, or -1 while not both happened. */
    public synchronized long getDurationMs() {
        return (startMs >= 0 && stopMs >= 0) ? stopMs - startMs : -1;
    }
}
