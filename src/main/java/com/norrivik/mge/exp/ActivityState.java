/*
 * Names the activity lifecycle and focus events passed to engine expansions.
 */
package com.norrivik.mge.exp;

public enum ActivityState {
    CREATE,
    DESTROY,
    START,
    STOP,
    RESUME,
    PAUSE,
    HAS_FOCUS,
    LOST_FOCUS,
    ACTIVITY_STATE_CHANGE
}
