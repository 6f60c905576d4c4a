/*
 * Bridges the game's native text entry and orientation code with the Android soft keyboard shown
 * by the activity's MGESurfaceView. keyboardValue is a shared cache of the edited text:
 * showKeyboard seeds it, the per-key setKeyboardValue, insertText and deleteBackward edit it, and
 * setKeyboardValueInternal overwrites it from the edit box's text watcher. Calls needing the view
 * go through MGEGameActivity.getInstance() and return quietly, or give 0 or "error", when the
 * activity or its surface view is missing.
 */
package com.norrivik.mge;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.text.InputType;
import android.view.KeyEvent;

import com.norrivik.mge.log.Log;

public class MGEInput {
    /**
     * Set by init; getScreenWidth and getScreenHeigth cast it to Activity, so init needs an
     * Activity context before they are called.
     */
    private static Context mContext;

    public static void init(Context context) {
        mContext = context;
    }

    public static String keyboardValue ="";

    /**
     * Length cap for the per-key and insertText paths; showKeyboard replaces it with the caller's
     * limit.
     */
    public static int symbolsLimit = 30;

  static public IBinder token;

  static public float orientation;
  public static float orientationCurr = 1;

    public native static void changeOrientation(float aOrientation);
    private native static void EditBoxEditingDidEnd();

    private native static void KeyboardHidden(Boolean canceled);
    private native static void KeyboardOpen();

    public static float getKeyboardHeight() {
        float ret = 0;
        MGEGameActivity ctx = MGEGameActivity.getInstance();
        if (ctx == null || ctx.getSurfaceView() == null) {
            return ret;
        }
        final Rect rect = new Rect();
        int screenHeight = ctx.getSurfaceView().getRootView().getHeight();
        ctx.getSurfaceView().getWindowVisibleDisplayFrame(rect);
        // Fraction of the root view height lying below the visible frame, e.g. height 2000 with
        // visible bottom 1400 gives 600 / 2000 = 0.3, and 0 when nothing covers it.
        ret = (screenHeight - rect.bottom) / (float) screenHeight;
        return ret;
    }

    public static float getKeyboardWidth() {
        MGEGameActivity ctx = MGEGameActivity.getInstance();
        if (ctx == null || ctx.getSurfaceView() == null) {
            return 0;
        }
        int screenWidth = ctx.getSurfaceView().getRootView().getWidth();
        Resources resources = ctx.getResources();
        int id = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
        if (id > 0) {
            int navigationBarHeight = resources.getDimensionPixelSize(id);
            int navBarId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
            // Gives the landscape navigation bar height as a fraction of root view width only when
            // the system reports that bar as shown, e.g. 126 / 2520 = 0.05; otherwise 0.
            if (navBarId > 0 && resources.getBoolean(navBarId)) {
                return (float) navigationBarHeight / screenWidth;
            }
        }
        return 0;
    }

    public static int getCaretPosition() {
        MGEGameActivity ctx = MGEGameActivity.getInstance();
        if (ctx == null || ctx.getSurfaceView() == null) {
            return 0;
        }
        return ctx.getSurfaceView().getCaretPositionInEditText();
    }

    public static void showKeyboard(final String textEdit, int limit, int keyboardStyle) {
        MGEGameActivity ctx = MGEGameActivity.getInstance();
        if (ctx == null) {
            return;
        }
        MGESurfaceView view = ctx.getSurfaceView();
        if (view == null) {
            return;
        }

        // Cache and limit are set before the view opens, so later edits start from textEdit and
        // obey the new limit.
        keyboardValue = textEdit;
        symbolsLimit = limit;

        // keyboardStyle 1 selects a numeric keyboard; every other value gives plain text.
        view.openKeyboard(textEdit, keyboardStyle == 1 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
    }

    public static void hideKeyboard(String keyboardValue) {
        MGEGameActivity ctx = MGEGameActivity.getInstance();
        if (ctx == null) {
            return;
        }
        MGESurfaceView view = ctx.getSurfaceView();
        if (view == null) {
            return;
        }
        view.closeKeyboard(false);
    }

    public static void setKeyboardValue(String value, boolean callByNative, int caretPosition) {

        // An unchanged value returns before any view work, but a changed one updates the cache
        // even when the activity or view is missing.
        if (keyboardValue.equals(value))
            return;
        keyboardValue = value;
        MGEGameActivity ctx = MGEGameActivity.getInstance();
        if (ctx == null) {
            return;
        }
        MGESurfaceView view = ctx.getSurfaceView();
        if (view == null) {
            return;
        }

        Log.d( "KeyboardHelper ARIMAN setKeyboardValue " , value );

        // Native callers also place the caret; Java callers only replace the text.
        if(callByNative) {
            view.setTextAndCaretPosition(value, caretPosition);
        }
        else {
            view.setKeyboardText(value);
        }
    }


    public static void setKeyboardValueInternal(String newValue) {
        // Only the cache changes here; the text came from the edit box, so nothing is written back
        // to the view.
        keyboardValue = newValue;
        Log.d( "KeyboardHelper ARIMAN setKeyboardValueInternal" , newValue );
    }

    public static String getKeyboardValue() {
        MGEGameActivity ctx = MGEGameActivity.getInstance();
        if (ctx == null) {
            return "error";
        }
        MGESurfaceView view = ctx.getSurfaceView();
        if (view == null) {
            return "error";
        }

        // Reads the live edit box text rather than the keyboardValue cache.
        return view.getEditText().getText().toString();
    }

    public static int getScreenWidth(String aNone) {
		return ((Activity) mContext).getWindow().getWindowManager().getDefaultDisplay().getWidth();
	}

	public static int getIsKindle(String aNone)
	{
		int result = 0;
		if( Build.MANUFACTURER.equals("Amazon") &&
			( Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF") ) )
		{
			// 10 for Amazon devices whose model is "Kindle Fire" or starts with "KF", otherwise 0.
			result = 10;
		}

		return result;
    }

    public static int getScreenHeigth(String aNone) {
		return ((Activity) mContext).getWindow().getWindowManager().getDefaultDisplay().getHeight();
	}

    public static void setKeyboardValue(int k, int u) {
        if (KeyEvent.KEYCODE_DEL == k) {
            if ( keyboardValue.length()>0 ) {
                keyboardValue = keyboardValue.substring(0, keyboardValue.length()-1);
            }
        } else {
            if (0 == u) {
                return;
            }

            Log.d( "KeyboardHelper ARIMAN setKeyboardValue for key " , "KK =" + k + "  " + u);
            Log.d( TAG, "KK =" + k + "  " + u);

            // Appends the key's character only while under the limit, e.g. with limit 30 a
            // 29-character value grows to 30 and later keys are dropped.
            if (keyboardValue.length() < symbolsLimit)
                keyboardValue = keyboardValue + (char)u;

        }
    }
	
	public static void setOrientation(float aOrientation)
    {
		// Native code is told only when the sign flips: starting from 1, a first positive value
		// does nothing, a negative one notifies, and 0 never notifies.
		if (orientationCurr > 0 && aOrientation < 0)
		{
			changeOrientation(aOrientation);
			orientationCurr = aOrientation;
		}
		else if (orientationCurr < 0 && aOrientation > 0)
		{
			changeOrientation(aOrientation);
			orientationCurr = aOrientation;
		}
    }


    private static final String TAG = MGEInput.class.getName();

    public static void insertText(String newText) {
        int newTextLength = newText.length();

        // The whole string is added or dropped, never cut: with 25 characters held and limit 30, a
        // 4-character insert gives 29 and is added, a 5-character one gives 30 and is dropped.
        if( (keyboardValue.length() + newTextLength) < symbolsLimit) {
            if( newText.endsWith("\n") ) {
                keyboardValue += newText.substring(0, newTextLength-1);
            }
            else
                keyboardValue += newText;
        }
    }

    public static void deleteBackward() {
        int len = keyboardValue.length();
        if(0 == len) {
            return;
        }

        keyboardValue = keyboardValue.substring(0, len - 1);
    }

    static void editBoxEditingDidEnd() {
        EditBoxEditingDidEnd();
    }

    public static void keyboardHidden(boolean canceled) {
        Log.d(TAG, "keyboardHidden");
        KeyboardHidden(canceled);
    }
    public static void keyboardOpen() {

        KeyboardOpen();
    }
}
