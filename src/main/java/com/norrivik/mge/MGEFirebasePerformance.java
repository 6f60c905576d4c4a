/*
 * Keeps a static registry of named Firebase Performance traces, so callers work with a trace by
 * name alone. startTraceWithName creates, starts and stores a trace. The metric methods act only
 * on names still in the map. stopTraceWithName stops the trace and drops it. Empty names are
 * ignored throughout.
 */
package com.norrivik.mge;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashMap;

public class MGEFirebasePerformance {

    private static final String TAG = "MGEFirebasePerformance";

    /**
     * Shared by every method; a name stays here from its start until its stop.
     */
    private static HashMap<String, Trace> m_named_traces = new HashMap<String, Trace>();

    public static void startTraceWithName(String _name) {
        if (_name.isEmpty()) {
            return;
        }

        // already exists
        if (m_named_traces.containsKey(_name)) {
            // A repeated start is ignored, so the running trace keeps its metrics rather than
            // being replaced.
            return;
        }

        //create trace
        Trace trace = FirebasePerformance.getInstance().newTrace(_name);

        trace.start();
        m_named_traces.put(_name, trace);
    }

    public static void stopTraceWithName(String _name) {
        if (_name.isEmpty()) {
            return;
        }

        if (m_named_traces.containsKey(_name)) {
            m_named_traces.get(_name).stop();
            // Removing the entry after stopping lets the same name later start a fresh trace.
            m_named_traces.remove(_name);
        }
    }

    public static void setTraceMetricInt(String _trace_name, String _metric_name, long _value) {
        if (_trace_name.isEmpty()) {
            return;
        }

        if(_metric_name.isEmpty()) {
            return;
        }

        if (m_named_traces.containsKey(_trace_name)) {
            m_named_traces.get(_trace_name).putMetric(_metric_name, _value);
        }
    }

    public static void incrementTraceMetricInt(String _trace_name, String _metric_name, int _value) {
        if (_trace_name.isEmpty()) {
            return;
        }

        if(_metric_name.isEmpty()) {
            return;
        }

        if (m_named_traces.containsKey(_trace_name)) {
            m_named_traces.get(_trace_name).incrementMetric(_metric_name, _value);
        }
    }

    public static long getTraceMetricInt(String _trace_name, String _metric_name) {
        if (_trace_name.isEmpty()) {
            return 0;
        }

        if(_metric_name.isEmpty()) {
            return 0;
        }

        if (m_named_traces.containsKey(_trace_name)) {
            return m_named_traces.get(_trace_name).getLongMetric(_metric_name);
        }

        // Unknown or stopped traces give 0, the same as a metric whose value is zero.
        return 0;
    }

}
