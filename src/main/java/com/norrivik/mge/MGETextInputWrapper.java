/*
 * Listens to the surface view's edit box: each text change copies the whole current text into
 * MGEInput's cache, and the Done action closes the keyboard and hands focus back to the surface
 * view. The other watcher callbacks do nothing.
 */
package com.norrivik.mge;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class MGETextInputWrapper implements TextWatcher, TextView.OnEditorActionListener {
    // ===========================================================
    // Constants
    // ===========================================================

    private final static String TAG = MGETextInputWrapper.class.getSimpleName();

    // ===========================================================
    // Fields
    // ===========================================================

    private final MGESurfaceView mSurfaceView;

    // ===========================================================
    // Constructors
    // ===========================================================

    public MGETextInputWrapper(final MGESurfaceView pSurfaceView) {
        this.mSurfaceView = pSurfaceView;
    }

    @Override
    public void beforeTextChanged(final CharSequence pCharSequence, final int start, final int count, final int after) {
        /* Do nothing. */
    }

    @Override
    public void afterTextChanged(final Editable pEditable) {
        /* Do nothing. */
    }

    @Override
    public void onTextChanged(final CharSequence pCharSequence, final int start, final int before, final int count) {
        // Copies the full text rather than the changed range, so the cache matches the box after
        // each edit.
        MGEInput.setKeyboardValueInternal(pCharSequence.toString());
    }

    @Override
    public boolean onEditorAction(final TextView pTextView, final int pIMEAction, final KeyEvent pKeyEvent) {
        if(pIMEAction == EditorInfo.IME_ACTION_DONE) {
            // Passes true here, unlike the false used by MGEInput.hideKeyboard.
            this.mSurfaceView.closeKeyboard(true);
            this.mSurfaceView.requestFocus();
        }
        // Returning false, even after Done, leaves the action unconsumed, so the editor's default
        // handling still runs.
        return false;
    }

}
