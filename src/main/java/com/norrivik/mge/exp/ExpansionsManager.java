/*
 * Keeps one shared registry of engine expansions and passes activity events out to them.
 * getInstance builds the instance on its first call and free drops it, so the next getInstance
 * builds a new one. Adding or removing calls the expansion's own hook while the list lock is held.
 * The fire methods and getExpansion walk a snapshot of the list in insertion order.
 */
package com.norrivik.mge.exp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.LinkedList;
import java.util.List;

public class ExpansionsManager {
    private List<IEngineExpansion> expansions = new LinkedList<IEngineExpansion>();
    static ExpansionsManager _instance;

    protected ExpansionsManager(Context context) {
    }

    public static ExpansionsManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new ExpansionsManager(context);
        }
        return _instance;
    }

    /**
     * Returns true once the expansion is in the list; LinkedList.add accepts duplicates, so adding
     * the same object twice registers it twice and it then gets each event twice.
     */
    public boolean addExpansion(IEngineExpansion expasion) {
        boolean res = false;
        synchronized (expansions) {
            if (expansions.add(expasion)) {
                expasion.onAddExpansion();
                res = true;
            }
        }

        return res;
    }

    /**
     * Removes only the first matching entry, so an expansion added twice stays registered once.
     */
    public boolean removeExpansion(IEngineExpansion expasion) {
        boolean res = false;
        synchronized (expansions) {
            if (expansions.remove(expasion)) {
                expasion.onRemoveExpansion();
                res = true;
            }
        }

        return res;
    }

    /**
     * A copy taken under the list lock, so an expansion may be added or removed, even from its own
     * callback, while events are dispatched.
     */
    private IEngineExpansion[] copy() {
        synchronized (expansions) {
            return expansions.toArray(new IEngineExpansion[0]);
        }
    }

    public void fireActivityStateChange(ActivityState state, Context activity, Handler handler) {
        for (IEngineExpansion expansion : copy()) {
            expansion.onActivitySateChange(state, activity, handler);
        }
    }

    /**
     * Empties the list without calling onRemoveExpansion on any expansion.
     */
    public void clear() {
        synchronized (expansions) {
            expansions.clear();
        }
    }

    public void free() {
        clear();
        _instance = null;
    }

    /**
     * Returns the first registered expansion that is an instance of classType, subclasses
     * included, or null when none matches.
     */
    public IEngineExpansion getExpansion(@SuppressWarnings("rawtypes") Class classType) {
        for (IEngineExpansion expansion : copy()) {
            if (classType.isInstance(expansion))
                return expansion;
        }

        return null;
    }

    public void fireActivityResult(Context activity, int requestCode, int resultCode, Intent data) {
        for (IEngineExpansion expansion : copy()) {
            expansion.onActivityResult(activity, requestCode, resultCode, data);
        }
    }


}
