/*
 * Keeps one process-wide registry of engine expansions, built from class names listed in an app
 * string-array resource, and forwards activity results and lifecycle changes to each one.
 * getInstance creates the instance lazily, and free drops it so the next getInstance rebuilds the
 * list from resources. Adding and removing lock the list and fire each expansion's add or remove
 * callback. Dispatch and lookup walk a locked snapshot in registration order.
 */
package com.norrivik.expansions;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;

import com.norrivik.thirdpartylibs.Log;
import com.norrivik.mge.exp.ActivityState;
import com.norrivik.mge.exp.IEngineExpansion;
import com.norrivik.thirdpartylibs.R;

import java.util.LinkedList;
import java.util.List;

public class ExpansionsManager {
    private List<IEngineExpansion> expansions = new LinkedList<>();


    static ExpansionsManager instance;

    /**
     * Each name is instantiated by reflection through its no-argument constructor. A name that
     * fails with one of the three caught exceptions is logged and skipped, and an object that is
     * not an IEngineExpansion is dropped without a log.
     */
    protected ExpansionsManager(Context context) {
        Resources res = context.getResources();
        String[] expansions = res.getStringArray(R.array.expansions);
        for (String expansionName : expansions) {
            Log.d("java", "load expansion " + expansionName);
            Object expansion = null;
            try {
                expansion = Class.forName(expansionName).newInstance();
            } catch (IllegalAccessException ex) {
                Log.e("java", "IllegalAccessException: " + ex.getMessage());
            } catch (InstantiationException ex) {
                Log.e("java", "InstantiationException: " + ex.getMessage());
            } catch (ClassNotFoundException ex) {
                Log.e("java", "ClassNotFoundException: " + ex.getMessage());
            }
            if (expansion instanceof IEngineExpansion) {
                this.addExpansion((IEngineExpansion) expansion);
            }
        }
    }

    public static ExpansionsManager getInstance(Context context) {
        // The context is used only on the first call; later calls return the existing instance
        // whatever context they pass.
        if (instance == null) {
            instance = new ExpansionsManager(context);
        }
        return instance;
    }

    public boolean addExpansion(IEngineExpansion expansion) {
        boolean result = false;
        synchronized(expansions) {
            // LinkedList.add always returns true, so duplicates are kept and onAddExpansion runs
            // on every call, inside the lock.
            if (expansions.add(expansion)) {
                expansion.onAddExpansion();
                result = true;
            }
        }
        return result;
    }

    public void clear() {
        synchronized(expansions) {
            // Unlike removeExpansion, this drops entries without calling their onRemoveExpansion.
            expansions.clear();
        }
    }

    /**
     * A copy taken under the list lock, so an expansion may be added or removed, even from its own
     * callback, while events are dispatched.
     */
    private IEngineExpansion[] copy() {
        synchronized(expansions) {
            return expansions.toArray(new IEngineExpansion[0]);
        }
    }

    public void fireActivityResult(Context context, int requestCode, int result, Intent data) {
        for (IEngineExpansion expansion : copy()) {
            expansion.onActivityResult(context, requestCode, result, data);
        }
    }

    public void fireActivityStateChange(ActivityState state, Context context, Handler handler) {
        for(IEngineExpansion expansion: copy()) {
            expansion.onActivitySateChange(state, context, handler);
        }
    }

    public void free() {
        clear();
        instance = null;
    }

    public IEngineExpansion getExpansion(Class classToFind) {
        IEngineExpansion retValue = null;
        for(IEngineExpansion exp: copy()) {
            // Matches by isInstance, so a subclass or implementing class counts; the first match
            // in registration order wins, and null means none matched.
            if (classToFind.isInstance(exp)) {
                retValue = exp;
                break;
            }
        }
        return retValue;
    }

    public boolean removeExpansion(IEngineExpansion expansion) {
        boolean result = false;
        synchronized(expansions) {
            if (expansions.remove(expansion)) {
                expansion.onRemoveExpansion();
                result = true;
            }
        }

        return result;
    }

}
