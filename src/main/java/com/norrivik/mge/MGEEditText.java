/*
 * A text field that, on the back key, hands input focus to a linked MGESurfaceView set through its
 * setter.
 */
package com.norrivik.mge;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class MGEEditText extends androidx.appcompat.widget.AppCompatEditText {

    /**
     * Focus target for the back key; must be set before a back press reaches onKeyDown.
     */
    private MGESurfaceView mMgeGLSurfaceView;

    // region Constructors
    public MGEEditText(final Context aContext) {
        super(aContext);
    }

    public MGEEditText(final Context aContext, final AttributeSet aAttrs) {
        super(aContext, aAttrs);
    }

    public MGEEditText(final Context aContext, final AttributeSet aAttrs, final int aDefStyleAttr) {
        super(aContext, aAttrs, aDefStyleAttr);
    }
    // endregion Constructors

    // region Overridden methods
    @Override
    public boolean onKeyDown(final int aKeyCode, final KeyEvent aEvent) {
        // The base handler runs for every key, but its return value is discarded.
        super.onKeyDown(aKeyCode, aEvent);

        if (aKeyCode == KeyEvent.KEYCODE_BACK) {
            mMgeGLSurfaceView.requestFocus();
        }
        // Reports every key-down as consumed, whatever the base class returned.
        return true;
    }
    // endregion Overridden methods

    // region Setters

    public void setMGEGLSurfaceView(final MGESurfaceView aView) {
        mMgeGLSurfaceView = aView;
    }

    // endregion Setters
}
