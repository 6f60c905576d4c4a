/*
 * Hosts the engine's drawing surface and feeds a dedicated render thread through a FIFO queue of
 * state objects. UI-thread callbacks for the surface lifecycle, touches, keys, focus, insets and
 * pause each append a state under the Render monitor. The render thread takes one state per loop
 * pass and, when the queue is empty, attempts a frame through MGEJNIHelper at intervals of at
 * least 30 ms. Native initialization must happen before queued runnables execute: StateRunInThread
 * requeues its runnable until then, and StateRelease resets that flag. The view also drives an
 * MGEEditText and the soft keyboard on the UI thread, and reports keyboard open and close to
 * MGEInput on the render thread.
 */
package com.norrivik.mge;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.LinkedList;
import java.util.List;

public class MGESurfaceView extends SurfaceView implements SurfaceHolder.Callback, ViewTreeObserver.OnGlobalLayoutListener
{
	private static final String TAG = "MGESurfaceView";

	/**
	 * Queued on the render thread after each valid surface's initialize state, so FIFO order runs
	 * it once native init is done; a null value is skipped when dequeued.
	 */
	public static Runnable onEngineInitialized;

	private Render render = null;

	/**
	 * The surface from the last valid surfaceCreated; it is cleared on surface destruction and in
	 * preExit, and it is passed to the engine on every resize.
	 */
	private Surface lastSurface = null;
	/**
	 * Set by onPause and cleared by onResume; while set, touch events fall through to the default
	 * SurfaceView handling instead of reaching the engine.
	 */
	private boolean paused = false;
	/**
	 * Notified on the render thread before and after each frame the engine actually draws.
	 */
	private List<RenderListener> mListeners = new LinkedList<>();
	/**
	 * While set, onPause and onResume do nothing, which freezes both the paused flag and the
	 * render pause.
	 */
	private boolean mIsLocked = false;

	private int mSurfaceWidth = 0;
	private int mSurfaceHeight = 0;

	private MGETextInputWrapper mTextInputWrapper;

	/**
	 * Safe insets from the display cutout, all zero until a cutout is reported; getSafeArea
	 * returns this same instance, so callers see later updates.
	 */
	private Rect mSafeArea = new Rect(0, 0, 0, 0);

	public static boolean isMainThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public MGESurfaceView(Context context)
	{
		super(context);
		initialize();
	}

	public MGESurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}

	public MGESurfaceView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Records whether the last layout pass judged the soft keyboard visible, so keyboardOpen is
	 * sent once per show rather than on every layout.
	 */
	protected boolean mKeypadVisible;

	private void initialize()
	{
		mTextInputWrapper = new MGETextInputWrapper(this);

		render = new Render(this);

		this.getHolder().addCallback(this);
		this.getViewTreeObserver().addOnGlobalLayoutListener(this);

		try
		{
			setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					Log.d(TAG, "OnKeyListener:" + keyCode);
					Log.d(TAG, "OnKeyListener:" + event);

					// Returning true marks every key event that reaches this listener as handled;
					// the listener only logs it.
					return true;
				}
			});
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
	}

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets)
	{
		// Cutout insets need API 28; on older versions mSafeArea keeps its initial all-zero value.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			DisplayCutout cutout = getRootWindowInsets().getDisplayCutout();
			if (cutout != null)
			{
				// The previous insets are copied so the engine is notified only when at least one
				// side actually changes.
				Rect prevSafeArea = new Rect(mSafeArea);
				mSafeArea.left = cutout.getSafeInsetLeft();
				mSafeArea.top = cutout.getSafeInsetTop();
				mSafeArea.right = cutout.getSafeInsetRight();
				mSafeArea.bottom = cutout.getSafeInsetBottom();

				if (!mSafeArea.equals(prevSafeArea))
				{
					// The runnable reads mSafeArea when it runs on the render thread, so it
					// reports the insets current at that moment.
					runOnGLThread(new Runnable()
					{
						@Override
						public void run()
						{
							MGEJNIHelper.onSafeAreaChanged(mSafeArea.left, mSafeArea.top, mSafeArea.right,
									mSafeArea.bottom);
						}
					});
				}
			}
		}

		return super.onApplyWindowInsets(insets);
	}

	public int getCaretPositionInEditText()
	{
		// Expects setEditText to have supplied an edit text; the caret is taken as the selection
		// start.
		int caretPosition = mEditText.getSelectionStart();
		Log.d("cVirtualKeyboardAndroid", " text " + mEditText.getText().toString() + "; caret = " + caretPosition);

		return caretPosition;
	}

	public Rect getSafeArea()
	{
		return mSafeArea;
	}

	public void addListener(RenderListener listener)
	{
		mListeners.add(listener);
	}

	public void removeListener(RenderListener listener)
	{
		mListeners.remove(listener);
	}

	/**
	 * True only while the surface from the last surfaceCreated is still valid and is still the
	 * holder's current surface object.
	 */
	public boolean isValid()
	{
		return lastSurface != null && lastSurface.isValid() && getHolder().getSurface() == lastSurface;
	}

	public boolean isLocked()
	{
		return mIsLocked;
	}

	public void lock()
	{
		mIsLocked = true;
	}

	public void unlock()
	{
		mIsLocked = false;
	}

	/**
	 * Ignored when locked or already paused, so repeated calls queue at most one render pause;
	 * with withRenderPause false, only touch forwarding stops and the engine keeps running.
	 */
	public void onPause(boolean withRenderPause)
	{
		if (!isLocked() && !paused)
		{
			paused = true;

			if (withRenderPause)
			{
				if (render != null)
				{
					render.setPause(true);
				}
			}
		}
	}

	/**
	 * Mirrors onPause: it acts only when unlocked and currently paused, and it queues a render
	 * resume only if asked.
	 */
	public void onResume(boolean withRenderResume)
	{
		if (!isLocked() && paused)
		{
			paused = false;

			if (withRenderResume)
			{
				if (render != null)
				{
					render.setPause(false);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// Input events are not forwarded to the engine while paused.
		if (paused)
		{
			return super.onTouchEvent(event);
		}

		final int action = event.getAction();
		// Coordinates of every pointer are gathered first; move and cancel send the whole set,
		// while the other actions send a single pointer.
		int pointerCount = event.getPointerCount();
		final int id[] = new int[pointerCount];
		final float x[] = new float[pointerCount];
		final float y[] = new float[pointerCount];

		for (int i = 0; i < pointerCount; i++)
		{
			id[i] = event.getPointerId(i);
			x[i] = event.getX(i);
			y[i] = event.getY(i);
		}

		// The mask strips the pointer index from the action, so secondary pointer down and up
		// events reach the POINTER cases.
		switch (action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				// For the primary down and up, the changing pointer is always at index 0.
				render.touchBegin(event.getPointerId(0), x[0], y[0]);
				break;

			case MotionEvent.ACTION_UP:
				render.touchEnd(event.getPointerId(0), x[0], y[0]);
				break;

			case MotionEvent.ACTION_MOVE:
				render.touchMove(id, x, y);
				break;

			case MotionEvent.ACTION_CANCEL:

				render.touchCancel(id, x, y);
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// For a secondary pointer, the changing pointer sits at getActionIndex, so its id
				// and position are read at that index.
				final int indexDown = event.getActionIndex();
				render.touchBegin(event.getPointerId(indexDown), event.getX(indexDown), event.getY(indexDown));
				break;

			case MotionEvent.ACTION_POINTER_UP:
				final int indexUp = event.getActionIndex();
				render.touchEnd(event.getPointerId(indexUp), event.getX(indexUp), event.getY(indexUp));

				break;
		}

		// Every touch is consumed while the view is not paused.
		return true;
	}

	/**
	 * Presses and releases become queued key states; other actions are consumed without being
	 * forwarded.
	 */
	public boolean onKey(int keyCode, KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			render.setKey(keyCode, true);
		}
		else if (event.getAction() == KeyEvent.ACTION_UP)
		{
			render.setKey(keyCode, false);
		}

		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// internalRender draws only while the render thread holds focus, so losing window focus
		// halts frames.
		render.setFocus(hasFocus);

		super.onWindowFocusChanged(hasFocus);
	}

	public void runOnGLThread(Runnable runnable)
	{
		render.runInThread(runnable);
	}

	/**
	 * Relies on the MGEGameActivity singleton being available.
	 */
	public void runOnUIThread(Runnable runnable)
	{
		MGEGameActivity.getInstance().runOnUiThread(runnable);
	}

	/**
	 * Drops all pending states, queues a destroy and waits for the render thread to leave its
	 * loop; an exception while joining is ignored.
	 */
	public void preExit()
	{
		if (render != null)
		{
			render.destroy();

			try
			{
				render.join();
			}
			catch (Exception e)
			{
			}
		}

		lastSurface = null;
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
	{
		Log.d(TAG, "surfaceChanged " + width + "x" + height);
		mSurfaceHeight = height;
		mSurfaceWidth = width;
		// The resize is queued with the surface recorded at creation, not with the holder's
		// current one.
		render.screenChanged(width, height, lastSurface);
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder)
	{
		Log.d(TAG, "surfaceCreated");

		// An invalid surface is ignored, so neither initialize nor the engine callback is queued
		// for it.
		if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid())
		{
			lastSurface = surfaceHolder.getSurface();

			render.initialize(lastSurface, getResources().getAssets());

			render.runInThread(onEngineInitialized);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder)
	{
		Log.d(TAG, "surfaceDestroyed");
		// Release runs onTermWindow and resets the initialized flag, so the next surfaceCreated
		// initializes the engine again.
		lastSurface = null;
		render.release();
	}

	@Override
	public void onGlobalLayout()
	{
		isMainThread();
		Rect r = new Rect();
		//r will be populated with the coordinates of your view that area still visible.
		this.getWindowVisibleDisplayFrame(r);

		// keypadHeight is the root view height minus the bottom of the visible frame; for example,
		// a 2000 px root with a visible bottom of 1200 gives 800, which is above 300 (15%), so the
		// keyboard counts as open.
		int screenHeight = this.getRootView().getHeight();
		int keypadHeight = screenHeight - r.bottom;
		Log.d(TAG, "keypadHeight = " + keypadHeight);

		// 0.15 ratio is perhaps enough to determine keypad height.
		double n = screenHeight * 0.15;
		Log.d("KeyboardHelper ARIMAN", "java addOnGlobalLayoutListener - keypadHeight = " + keypadHeight
				+ " screenHeight = " + screenHeight + " n=" + n);

		if (keypadHeight > screenHeight * 0.15)
		{
			// keyboardOpen is sent only on the change to visible; the flag resets once the height
			// drops to 15% or less.
			if (!mKeypadVisible)
			{
				Log.d(TAG, "HideSoftInput");
				mKeypadVisible = true;

				runOnGLThread(new Runnable()
				{
					@Override
					public void run()
					{
						MGEInput.keyboardOpen();
					}
				});
			}
		}
		else
		{
			mKeypadVisible = false;
		}
	}

	/**
	 * Worker thread that makes every MGEJNIHelper call for this view; other threads only append
	 * StateBase objects to stateBuffer under this object's monitor, and run takes them out in FIFO
	 * order.
	 */
	public class Render extends Thread
	{
		abstract class StateBase
		{
			/**
			 * Returning false stops the render loop; of the states here, only StateDestroy does
			 * so.
			 */
			abstract boolean run();
		}

		private class StateRunInThread extends StateBase
		{
			public Runnable runnable;

			StateRunInThread(Runnable runnable)
			{
				this.runnable = runnable;
			}

			@Override
			public boolean run()
			{
				if (runnable != null)
				{
					// Before native init, the runnable is appended again at the end of the queue,
					// so it waits behind everything already queued, including a pending
					// initialize.
					if (isInitialize)
					{
						runnable.run();
					}
					else
					{
						Render.this.runInThread(runnable);
					}
				}

				return true;
			}
		}

		private class StateScreenChanged extends StateBase
		{
			public int width;
			public int height;
			public Surface surface;

			StateScreenChanged(int width, int height, Surface surface)
			{
				Log.d(TAG, "Set: Screen changed render thread");
				this.width = width;
				this.height = height;
				this.surface = surface;
			}

			@Override
			public boolean run()
			{
				Log.d(TAG, "Execute: Screen changed render thread");
				MGEJNIHelper.onResize(surface, width, height);

				return true;
			}
		}

		private class StateInitialize extends StateBase
		{
			private Surface surface = null;
			private AssetManager assetManager = null;

			StateInitialize(Surface surface, AssetManager assetManager)
			{
				Log.d(TAG, "Set: Initialize in render thread");
				this.surface = surface;
				this.assetManager = assetManager;
			}

			@Override
			public boolean run()
			{
				Log.d(TAG, "Execute: Initialize in render thread");

				// A second initialize while already initialized is skipped; only a release
				// re-enables it.
				if (!isInitialize)
				{
					CtxPreferences preferences = CtxPreferences.inst(Render.this.view.getContext());
					MGEJNIHelper.init(surface, assetManager, preferences.strings());
					// Stored preference strings are handed to the engine at init and then cleared,
					// so they are delivered only once.
					preferences.clear();
					isInitialize = true;
				}

				return true;
			}
		}

		private class StateRelease extends StateBase
		{
			StateRelease()
			{
				Log.d(TAG, "Set: Release render thread");
			}

			@Override
			public boolean run()
			{
				Log.d(TAG, "Execute: Release render thread");

				// onTermWindow is called only when initialized, which keeps terminations paired
				// with inits.
				if (isInitialize)
				{
					isInitialize = false;
					MGEJNIHelper.onTermWindow();
				}

				return true;
			}
		}

		private class StateDestroy extends StateBase
		{
			StateDestroy()
			{
				Log.d(TAG, "Set: Destroy render thread");
			}

			@Override
			public boolean run()
			{
				Log.d(TAG, "Execute: Destroy render thread");

				// Ends the run loop; destroy cleared the queue first, so this is the last state
				// processed.
				return false;
			}
		}

		private class StatePause extends StateBase
		{
			private boolean isPause = false;

			StatePause(boolean isPause)
			{
				Log.d(TAG, isPause ? "Set: Pause render thread" : "Set: Resume render thread");
				this.isPause = isPause;
			}

			@Override
			public boolean run()
			{
				Log.d(TAG, isPause ? "Execute: Pause render thread" : "Execute: Resume render thread");

				if (isPause)
				{
					// This flag gates internalRender, in addition to the engine's own pause
					// notice.
					Render.this.isPause = true;
					MGEJNIHelper.onPause();
				}
				else
				{
					Render.this.isPause = false;
					MGEJNIHelper.onResume();
				}

				return true;
			}
		}

		private class StateFocus extends StateBase
		{
			private boolean hasFocus = false;

			StateFocus(boolean hasFocus)
			{
				Log.d(TAG, hasFocus ? "Set: Set focus render thread" : "Set: Release focus render thread");
				this.hasFocus = hasFocus;
			}

			@Override
			public boolean run()
			{
				Log.d(TAG, hasFocus ? "Execute: Set focus render thread" : "Execute: Release focus render thread");
				// Only the flag changes; internalRender skips frames while it is false.
				Render.this.hasFocus = hasFocus;

				return true;
			}
		}

		private class StateTouchBegin extends StateBase
		{
			private int touchId;
			private float x;
			private float y;

			StateTouchBegin(int id, float x, float y)
			{
				this.touchId = id;
				this.x = x;
				this.y = y;
			}

			@Override
			public boolean run()
			{
				MGEJNIHelper.onTouchesBegin(touchId, x, y);

				return true;
			}
		}

		private class StateTouchMove extends StateBase
		{
			private int touchId[];
			private float x[];
			private float y[];

			/**
			 * The arrays are kept by reference; onTouchEvent builds fresh arrays for each event.
			 */
			StateTouchMove(int[] touchId, float[] x, float[] y)
			{
				this.touchId = touchId;
				this.x = x;
				this.y = y;
			}

			@Override
			public boolean run()
			{
				MGEJNIHelper.onTouchesMove(touchId, x, y);

				return true;
			}
		}

		private class StateTouchEnd extends StateBase
		{
			private int touchId;
			private float x;
			private float y;

			StateTouchEnd(int id, float x, float y)
			{
				this.touchId = id;
				this.x = x;
				this.y = y;
			}

			@Override
			public boolean run()
			{
				MGEJNIHelper.onTouchesEnd(touchId, x, y);

				return true;
			}
		}

		private class StateTouchCancel extends StateBase
		{
			private int touchId[];
			private float x[];
			private float y[];

			StateTouchCancel(int[] touchIds, float[] x, float[] y)
			{
				this.touchId = touchIds;
				this.x = x;
				this.y = y;
			}

			@Override
			public boolean run()
			{
				MGEJNIHelper.onTouchesCancel(touchId, x, y);

				return true;
			}
		}

		private class StateKey extends StateBase
		{
			private int key;
			private boolean press;

			StateKey(int key, boolean action)
			{
				Log.d(TAG, "Run: Set key render thread");
				this.key = key;
				this.press = action;
			}

			@Override
			public boolean run()
			{
				Log.d(TAG, "Execute: Set key render thread");
				MGEJNIHelper.onKey(key, press);

				return true;
			}
		}

		private static final long NANOSECONDS_PER_MILLISECOND = 1000000;

		private static final String TAG = "MGERenderThread";
		/**
		 * Minimum spacing between frames, in milliseconds.
		 */
		private final long animationInterval = 30;
		private MGESurfaceView view = null;
		/**
		 * isInitialize, isPause and hasFocus are read and written only on the render thread, by
		 * states and by internalRender.
		 */
		private boolean isInitialize = false;
		private boolean isPause = false;
		private boolean hasFocus = false;
		/**
		 * FIFO shared between producer threads and the render thread, guarded by this Render's
		 * monitor.
		 */
		private List<StateBase> stateBuffer = new LinkedList<Render.StateBase>();

		public Render(final MGESurfaceView view)
		{
			Log.d(TAG, "Startup render thread");
			this.view = view;
			// The thread starts inside the constructor, so view must be assigned before start.
			start();
		}

		public void runInThread(Runnable run)
		{
			synchronized (this)
			{
				stateBuffer.add(new StateRunInThread(run));
			}
		}

		public void initialize(Surface surface, AssetManager assetManager)
		{
			synchronized (this)
			{
				stateBuffer.add(new StateInitialize(surface, assetManager));
			}
		}

		public void release()
		{
			synchronized (this)
			{
				stateBuffer.add(new StateRelease());
			}
		}

		public void destroy()
		{
			synchronized (this)
			{
				// Pending states are discarded so the destroy state is processed next.
				stateBuffer.clear();
				stateBuffer.add(new StateDestroy());
			}
		}

		public void setPause(boolean isPause)
		{
			synchronized (this)
			{
				stateBuffer.add(new StatePause(isPause));
			}
		}

		public void setFocus(boolean hasFocus)
		{
			synchronized (this)
			{
				stateBuffer.add(new StateFocus(hasFocus));
			}
		}

		public void touchBegin(int id, float x, float y)
		{
			synchronized (this)
			{
				stateBuffer.add(new StateTouchBegin(id, x, y));
			}
		}

		public void touchMove(int[] id, float[] x, float[] y)
		{
			synchronized (this)
			{
				stateBuffer.add(new StateTouchMove(id, x, y));
			}
		}

		public void touchEnd(int id, float x, float y)
		{
			synchronized (this)
			{
				stateBuffer.add(new StateTouchEnd(id, x, y));
			}
		}

		public void touchCancel(int[] id, float[] x, float[] y)
		{
			synchronized (this)
			{
				stateBuffer.add(new StateTouchCancel(id, x, y));
			}
		}

		public void setKey(int key, boolean action)
		{
			synchronized (this)
			{
				stateBuffer.add(new StateKey(key, action));
			}
		}

		public void screenChanged(int width, int height, Surface surface)
		{
			synchronized (this)
			{
				stateBuffer.add(new StateScreenChanged(width, height, surface));
			}
		}

		@Override
		public void run()
		{
			super.run();

			Log.d(TAG, "Start loop in render thread");
			boolean isRun = true;

			long now = 0;
			long last = 0;
			long delta = 0;

			while (isRun)
			{
				// Queued states come first: a frame is attempted only when the queue is empty.
				if (stateBuffer.isEmpty())
				{
					// render a frame
					{
						now = System.nanoTime();
						delta = now - last;
						long timeToSleepMilliseconds;
						delta /= NANOSECONDS_PER_MILLISECOND;

						if (last == 0)
						{
							// The first frame gets a zero delta because there is no previous frame
							// time.
							delta = 0;
						}

						if (last != 0 && delta < animationInterval)
						{
							try
							{
								// Under 30 ms since the last frame, the thread sleeps half the
								// remaining time and loops to recheck the queue. For example, a
								// delta of 10 sleeps 10 ms and a delta of 20 then sleeps 5 ms; at
								// 29, the integer half is 0 and no sleep happens.
								timeToSleepMilliseconds = (animationInterval - delta) / 2;

								if (timeToSleepMilliseconds > 0)
								{
									sleep(timeToSleepMilliseconds);
								}
							}
							catch (Exception e)
							{
							}

							continue;
						}

						// The delta reaches the engine in seconds, so 33 ms becomes 0.033; last
						// advances even when no frame is drawn.
						isRun = internalRender(delta * 0.001f);
						last = now;
					}
				}
				else
				{
					// process the next queued state
					{
						StateBase state = null;

						synchronized (this)
						{
							// The queue is checked again under the lock because the earlier
							// emptiness test ran without it.
							if (!stateBuffer.isEmpty())
							{
								state = stateBuffer.get(0);
								stateBuffer.remove(0);
							}
						}

						if (state != null)
						{
							isRun = state.run();
						}
					}
				}
			}

			Log.d(TAG, "Stop loop in render thread");
		}

		private boolean internalRender(float delta)
		{
			boolean result = true;

			// Frames are drawn only after native init, while unpaused and focused; otherwise the
			// result stays true and the loop continues.
			if (isInitialize && !isPause && hasFocus)
			{
				for (RenderListener listener : mListeners)
				{
					listener.onRenderBegin();
				}

				// A false result from the engine makes run leave its loop.
				result = MGEJNIHelper.render(delta);

				for (RenderListener listener : mListeners)
				{
					listener.onRenderEnd();
				}
			}

			if (!result)
			{
				MGEGameActivity.getInstance().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
					}
				});
			}

			return result;
		}
	}

	/**
	 * Both callbacks default to no-ops and run on the render thread around each drawn frame;
	 * subclasses override the ones they need.
	 */
	public static class RenderListener
	{
		public void onRenderBegin()
		{
		}

		public void onRenderEnd()
		{
		}
	}

	public MGEEditText getEditText()
	{
		return mEditText;
	}

	private MGEEditText mEditText;

	/**
	 * Stores the edit text and, when the activity has a surface view, wires the editor action to
	 * that view's text input wrapper. Gaining focus moves the caret to the end; losing focus hides
	 * the box and reports the end of editing.
	 */
	public void setEditText(final MGEEditText edittext)
	{
		mEditText = edittext;

		final MGESurfaceView surfaceView = MGEGameActivity.getInstance().getSurfaceView();

		if (surfaceView != null && mEditText != null)
		{
			MGETextInputWrapper textInputWrapper = surfaceView.getTextInputWrapper();
			if (textInputWrapper != null)
			{
				mEditText.setOnEditorActionListener(textInputWrapper);
				mEditText.setMGEGLSurfaceView(this);
				this.requestFocus();
			}

			edittext.setOnFocusChangeListener(new OnFocusChangeListener()
			{
				public void onFocusChange(View view, boolean hasfocus)
				{
					if (hasfocus)
					{
						edittext.setSelection(edittext.getText().length());
						Log.d(TAG, "edit box get focus");
						Log.d("KeyboardHelper ARIMAN", "java setOnFocusChangeListener - true");
					}
					else
					{
						edittext.setVisibility(android.view.View.GONE);
						// editBoxEditingDidEnd is posted to the UI thread, not the render thread.
						runOnUIThread(new Runnable()
						{
							@Override
							public void run()
							{
								MGEInput.editBoxEditingDidEnd();
							}
						});
						Log.d(TAG, "edit box lose focus");
						Log.d("KeyboardHelper ARIMAN", "java setOnFocusChangeListener - false");
					}
				}
			});
		}
	}

	private MGETextInputWrapper getTextInputWrapper()
	{
		return mTextInputWrapper;
	}

	public void setKeyboardText(final String text)
	{
		runOnUIThread(new Runnable()
		{
			public void run()
			{
				if (mEditText == null)
					return;
				mEditText.setText(text);

				mEditText.setSelection(mEditText.getText().toString().length());
			}
		});
	}

	public void setTextAndCaretPosition(final String text, final int caret_position)
	{
		runOnUIThread(new Runnable()
		{
			public void run()
			{
				if (mEditText == null)
					return;
				mEditText.setText(text);

				// A caret past the end is clamped to the text length; for example, text "abc" with
				// caret 5 selects position 3.
				if (text.length() < caret_position)
				{
					mEditText.setSelection(text.length());
				}
				else
				{
					mEditText.setSelection(caret_position);
				}
			}
		});
	}

	public void openKeyboard(final String message, final int inputTypeMask)
	{
		runOnUIThread(new Runnable()
		{
			public void run()
			{
				MGESurfaceView view = MGESurfaceView.this;

				final MGEEditText editText = mEditText;
				if (editText == null)
					return;

				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
				editText.setVisibility(View.VISIBLE);
				// Setup proceeds only if the edit text actually takes focus; otherwise it stays
				// visible but unconfigured.
				if (editText.requestFocus())
				{
					InputFilter[] FilterArray = new InputFilter[1];
					// Typed input is capped at MGEInput.symbolsLimit characters.
					FilterArray[0] = new InputFilter.LengthFilter(MGEInput.symbolsLimit);
					editText.setFilters(FilterArray);
					MGETextInputWrapper wrapper = view.mTextInputWrapper;
					editText.setInputType(inputTypeMask);
					// The watcher is detached while the initial message is inserted, so that text
					// is not seen as typing; it is reattached after the caret is placed at the
					// end.
					editText.removeTextChangedListener(wrapper);
					editText.setText("");
					editText.append(message);
					editText.setHintTextColor(Color.GRAY);
					editText.setBackgroundColor(Color.TRANSPARENT);
					editText.setTextColor(Color.WHITE);
					editText.setGravity(Gravity.TOP | Gravity.LEFT);
					editText.setSingleLine();
					editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
					editText.setSelection(editText.getText().toString().length());
					editText.addTextChangedListener(wrapper);
					((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
							.showSoftInput(editText, 0);
					view.requestFocus();
					final Runnable openedCallback = new Runnable()
					{
						public void run()
						{
							MGEInput.keyboardOpen();
							Log.d("KeyboardHelper ARIMAN", "java keyboard - show");
						}
					};
					// keyboardOpen reaches the engine on the render thread.
					runOnGLThread(openedCallback);
				}
			}
		});
	}

	public void closeKeyboard(final boolean done)
	{
		runOnUIThread(new Runnable()
		{
			public void run()
			{
				MGESurfaceView view = MGESurfaceView.this;
				final MGEEditText editText = mEditText;
				if (editText != null)
				{
					// The watcher is removed first, so hiding the keyboard and moving focus report
					// no further text changes.
					editText.removeTextChangedListener(mTextInputWrapper);
					Log.d("KeyboardHelper ARIMAN", "focus lost 1");
					editText.setFocusable(false);
					Log.d("KeyboardHelper ARIMAN", "focus lost 2");
					editText.setFocusableInTouchMode(false);
					Log.d("KeyboardHelper ARIMAN", "focus lost 3");
					InputMethodManager imm = ((InputMethodManager) view.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE));
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					Log.d("KeyboardHelper ARIMAN", "focus lost 4");
					view.requestFocus();
					Log.d("KeyboardHelper ARIMAN", "focus lost 5");
					final Runnable hiddenCallback = new Runnable()
					{
						public void run()
						{
							MGEInput.keyboardHidden(done);
							Log.d(TAG, "HideSoftInput");
							Log.d("KeyboardHelper ARIMAN", "java keyboard - close");
						}
					};
					// done is forwarded to keyboardHidden on the render thread.
					runOnGLThread(hiddenCallback);
				}
			}
		});
	}
}
