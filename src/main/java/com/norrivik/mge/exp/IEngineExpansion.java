/*
 * Callbacks an expansion gets from ExpansionsManager: on being added or removed, and for each
 * activity result and state event.
 */
package com.norrivik.mge.exp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public interface IEngineExpansion {
    void onAddExpansion();

    void onRemoveExpansion();

    void onActivityResult(Context activity, int requestCode, int resultCode, Intent data);

    void onActivitySateChange(ActivityState state, Context activity, Handler handler);
}
