/*
 * Tracks whether one chosen activity is in the foreground, using app-wide lifecycle callbacks.
 * init creates and registers one shared instance on its first call, and on every call points it at
 * the given activity. Each callback checks whether the reporting activity is that weakly held one:
 * started and resumed set the shared flag, while paused, stopped and destroyed clear it.
 * inForeground reads the flag and answers false before init has run.
 */
package com.norrivik.thirdpartylibs;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {
    private static ActivityLifecycle instance;

    private boolean foreground = false;

    /**
     * Held weakly so the tracker does not keep the activity alive. Once the activity is collected,
     * get returns null, no callback activity matches, and the flag keeps its last value.
     */
    private WeakReference<Activity> activityWeak;

    public static void init(Application app, Activity passedActivity) {
        if (instance == null) {
            app.registerActivityLifecycleCallbacks(instance = new ActivityLifecycle());
        }
        // Runs on every call, so a later init with a new activity retargets tracking without
        // registering a second listener.
        instance.activityWeak = new WeakReference<Activity>(passedActivity);
    }

    /**
     * @return true if in foreground false otherwise
     */
    public static boolean inForeground() {
        return null != instance && instance.foreground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if(activity == activityWeak.get()) {
            foreground = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if(activity == activityWeak.get()) {
            foreground = false;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(activity == activityWeak.get()) {
            foreground = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if(activity == activityWeak.get()) {
            foreground = true;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if(activity == activityWeak.get()) {
            foreground = false;
        }
    }
}
