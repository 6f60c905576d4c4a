/*
 * Declares the single call that reports an app view by name.
 */
package com.norrivik.analytics;

public interface IViewTracker {
    void trackAppView(String name);
}
