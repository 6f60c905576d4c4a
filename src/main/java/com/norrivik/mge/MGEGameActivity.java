/*
 * Hosts the game as an Android activity that picks writable storage folders, starts crash
 * reporting, logging and input, and wires up the GL surface view and accelerometer. Each lifecycle
 * step is passed to the expansions manager and then to the registered GameListener objects, and
 * render begin and end events from the surface view reach those same listeners. The static
 * mInstance holds the most recently constructed activity, so static helpers for paths, the network
 * check and restart can reach it without a reference. On every start the engine pack asset is
 * copied into the cache folder unless a copy of the same size is already there. Key events go to
 * MGEInput first and then to the surface view.
 */
package com.norrivik.mge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.norrivik.mge.exp.ActivityState;
import com.norrivik.mge.exp.ExpansionsManager;
import com.norrivik.mge.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public class MGEGameActivity extends AppCompatActivity {
	private static final String TAG = "MGEGameActivity";
	private static final String ENGINE_PACK = "engine.pack";

	/**
	 * Set in the constructor and not cleared in this class, so after onDestroy it still refers to
	 * the finished activity until another one is built. The static path getters read the path
	 * fields through it and assume onCreate has already set them.
	 */
	private static MGEGameActivity mInstance = null;

	private MGEAccelerometer mAccelerometer = null;
	/**
	 * Listeners are notified in the order they were added, and the same object added twice is
	 * notified twice.
	 */
	private List<GameListener> mListeners = new LinkedList<>();
	private MGESurfaceView mSurfaceView = null;
	private MGECrashlytics mCrashlytics = null;
	/**
	 * Registered on the surface view in onCreate and removed in destroySurface, so render events
	 * reach listeners only while a surface exists.
	 */
	private MGESurfaceView.RenderListener mSurfaceListener = new MGESurfaceView.RenderListener() {
		public void onRenderBegin() {
			for (final GameListener l : mListeners)
				l.onRenderBegin();
		}

		public void onRenderEnd() {
			for (final GameListener l : mListeners)
				l.onRenderEnd();
		}
	};
	private boolean mIsDebugable = false;
	private File mSharedPath = null;
	private File mCachePath = null;
	private File mLogPath = null;
	/**
	 * Bound to the looper of the thread that constructs the activity. restartApp posts to it, and
	 * it is passed to the expansions with every state change.
	 */
	final Handler mHandler = new Handler();

	public MGEGameActivity() {
		// A previous instance still holding a surface is torn down first
		if (mInstance != null)
			mInstance.destroySurface();

		mInstance = this;
		ExpansionsManager.getInstance(this);
	}

	public static MGEGameActivity getInstance() {
		return mInstance;
	}

	public MGESurfaceView getSurfaceView() {return mSurfaceView;}

	public static String getSharedPath() {
		if (mInstance != null)
			return mInstance.mSharedPath.getPath();

		return null;
	}

	/**
	 * Builds the version name followed by the version code in parentheses, e.g. name "1.4" and
	 * code 27 give "1.4(27)". It falls back to "default" when there is no instance or the package
	 * lookup fails.
	 */
	public static String getApplicationFingerPrint() {
		if (mInstance != null) {
			try {
				PackageInfo packageInfo = mInstance.getPackageManager().getPackageInfo(mInstance.getPackageName(), 0);
				return packageInfo.versionName + "(" + Integer.toString(packageInfo.versionCode) + ")";
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		return "default";
	}

	public static String getCachePath() {
		if (mInstance != null)
			return mInstance.mCachePath.getPath();

		return null;
	}

	public static String getLogPath() {
		if (mInstance != null)
			return mInstance.mLogPath.getPath();

		return null;
	}

	/**
	 * Returns true only for an existing directory, so a regular file at that path gives false.
	 */
	public static boolean isPathExists(String path_) {
		File f = new File(path_);
		return (f.exists() && f.isDirectory());
	}

	/**
	 * Any existing entry counts as success, even a regular file. Otherwise mkdirs creates the
	 * missing parents too and returns false if it cannot.
	 */
	public static boolean createPath(String path_) {
		File f = new File(path_);
		if (f.exists()) {
			return true;
		}

		return f.mkdirs();
	}

	/**
	 * Repeated calls do nothing because mSurfaceView is set to null. The constructor, onDestroy
	 * and restartApp can all reach it, and the surface is told to exit before native termination.
	 */
	protected void destroySurface() {
		if (mSurfaceView != null) {
			mSurfaceView.preExit();
			mSurfaceView.removeListener(mSurfaceListener);
			MGEJNIHelper.onTerminate();
			mSurfaceView = null;
		}
	}

	/**
	 * Decor view size in pixels, which is 0 before the first layout pass.
	 */
	public int getScreenHeigth() {
		return getWindow().getDecorView().getHeight();
	}

	public int getScreenWidth() {
		return getWindow().getDecorView().getWidth();
	}

	/**
	 * An empty rectangle stands in once the surface is gone.
	 */
	public Rect getSafeArea() {
		if (mSurfaceView != null)
			return mSurfaceView.getSafeArea();
		else
			return new Rect(0, 0, 0, 0);
	}

	/**
	 * Matches Amazon devices whose model is exactly "Kindle Fire" or starts with "KF" and returns
	 * 10 for them, otherwise 0.
	 */
	public int isKindle() {
		if (android.os.Build.MANUFACTURER.equals("Amazon") && ((android.os.Build.MODEL.equals("Kindle Fire")) || (android.os.Build.MODEL.startsWith("KF")))) {
			return 10;
		}

		return 0;
	}

	public boolean isDebugable() { return mIsDebugable; }

	/**
	 * The argument may hold several alternatives separated by '|'. They are tried in order on the
	 * UI thread, stopping at the first startActivity that does not throw. For "a|b", b opens only
	 * if a finds no handler. Instagram "_u" links are pinned to the Instagram app, so without it
	 * installed the next alternative is tried.
	 */
	public void openUrl(final String url) {
		try {
			final String[] urls = url.split("\\|");
			runOnUiThread(new Runnable() {
				public void run() {
					for (String u : urls) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(u));

						if (u.contains("instagram.com/_u"))
							browserIntent.setPackage("com.instagram.android");

						try {
							MGEGameActivity.getInstance().startActivity(browserIntent);
							break;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Window flags are changed on the UI thread. Keeping the screen on stays in effect until a
	 * later call with true.
	 */
	public void setCanSleep(final boolean canSleep) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (canSleep) {
					MGEGameActivity.mInstance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					MGEGameActivity.mInstance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	/**
	 * The surface is paused and locked at once on the calling thread, then a non-cancelable dialog
	 * is shown. Only its OK button unlocks and resumes the surface, so the game stays frozen until
	 * the user taps it.
	 */
	public void showMessage(final String title, final String message) {
		if (mSurfaceView != null) {
			mSurfaceView.onPause(false);
			mSurfaceView.lock();
		}

		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(MGEGameActivity.getInstance()).create();
				alertDialog.setTitle(title);
				alertDialog.setCancelable(false);
				alertDialog.setMessage(message);

				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								MGEGameActivity.getInstance().mSurfaceView.unlock();
								MGEGameActivity.getInstance().mSurfaceView.onResume(false);
							}
						});
				alertDialog.show();
			}
		});
	}

	/**
	 * Freezes the surface like showMessage, but OK never resumes it. It passes the message to
	 * MGELog.throwException instead.
	 */
	public void throwExceptionWithDialog(String message) {
		if (mSurfaceView != null) {
			mSurfaceView.onPause(false);
			mSurfaceView.lock();
		}

		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(MGEGameActivity.getInstance()).create();
				alertDialog.setTitle("Error");
				alertDialog.setCancelable(false);
				alertDialog.setMessage(message);

				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								MGELog.throwException(message, false);
							}
						});
				alertDialog.show();
			}
		});
	}

	public void addListener(GameListener l_) {
		mListeners.add(l_);
	}

	public void removeListener(GameListener l_) {
		mListeners.remove(l_);
	}

	/**
	 * Events are silently dropped when there is no surface.
	 */
	public void runOnGLThread(Runnable event_) {
		if (mSurfaceView != null)
			mSurfaceView.runOnGLThread(event_);
	}

	/**
	 * A known key code reports the same Unicode character repeatCount times, so 3 repeats give
	 * three calls. KEYCODE_UNKNOWN carries a string instead, and each of its characters is sent
	 * separately.
	 */
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
			int ch = event.getUnicodeChar();
			while (repeatCount-- != 0)
				MGEInput.setKeyboardValue(keyCode, ch);
		} else {
			CharSequence chars = event.getCharacters();
			for (int i = 0; i < chars.length(); i++) {
				char ch = chars.charAt(i);
				MGEInput.setKeyboardValue(KeyEvent.KEYCODE_UNKNOWN, ch);
			}
		}

		return true;
	}

	/**
	 * The key is recorded in MGEInput before the surface sees it. Because of the short-circuit,
	 * super runs only when the surface returns true.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		MGEInput.setKeyboardValue(keyCode, event.getUnicodeChar());
		return mSurfaceView.onKey(keyCode, event)
			&& super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mSurfaceView.onKey(keyCode, event)
			&& super.onKeyUp(keyCode, event);
	}

	/**
	 * Rewrites a leading https to http and sends a HEAD request with the timeout in milliseconds
	 * applied to both connect and read. Only status 200 counts as reachable, and any IOException
	 * gives false.
	 */
	private static boolean ping(String URL, int timeout) {
		//Replace url to pass if was "https://"
		URL = URL.replaceFirst("^https", "http");
		int responseCode = 404;
		HttpURLConnection connection = null;

		try {
			//Creating connection to check URL
			URL url = new URL(URL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);

			//Sending only head request without response body
			connection.setRequestMethod("HEAD");

			//Sending zero length gzip header
			connection.setRequestProperty("Accept-Encoding", "");

			//Read response code
			responseCode = connection.getResponseCode();
		} catch(IOException exception) {
			exception.printStackTrace();
			return false;
		}

		return (responseCode == 200);
	}

	/**
	 * duration is a level, not a time: levels 1, 2 and 3 vibrate for 20, 70 and 150 ms, and any
	 * other value does nothing.
	 */
	public void playHaptic(int duration) {
		Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		if (v.hasVibrator()) {
			if (duration == 1) {
				v.vibrate(20);
			} else if (duration == 2) {
				v.vibrate(70);
			} else if (duration == 3) {
				v.vibrate(150);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		mCrashlytics = new MGECrashlytics();
		mCrashlytics.init(this);

		// External storage is used only if it is mounted, all three folders resolve and a probe
		// file can be written. Otherwise the internal files and cache folders replace all three.
		boolean isUseInternalStorage = true;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			mSharedPath = getExternalFilesDir(null);
			mCachePath = getExternalCacheDir();
			mLogPath = getExternalFilesDir(null);

			if (mSharedPath != null && mCachePath != null && mLogPath != null) {
				// The probe file is left in place after a successful write, and an old copy is
				// deleted before writing.
				String testFilePath = mSharedPath.getPath() + File.separator + "test.tmp";
				try {
					File testFile = new File(testFilePath);
					if (testFile.exists())
						testFile.delete();

					try (FileWriter fileWriter = new FileWriter(testFile)) {
						fileWriter.write("Test");
						fileWriter.flush();
						fileWriter.close();

						isUseInternalStorage = false;
					} catch (Exception fwe) {
						MGECrashlytics.messageLogged(fwe.getMessage());
					}
				} catch (Exception ex) {
					MGECrashlytics.messageLogged(ex.getMessage());
				}
			}
		}
		if (isUseInternalStorage) {
			mSharedPath = getFilesDir();
			mCachePath = getCacheDir();
			mLogPath = getFilesDir();

			if (mSharedPath != null && mCachePath != null && mLogPath != null) {
				MGECrashlytics.messageLogged("Use internal storage");
			} else {
				MGECrashlytics.logException(new Throwable("Invalid internal storage"));
			}
		}
		// Taken from the debuggable flag of the installed application.
		mIsDebugable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

		// On Android 9 and later the window may draw into short-edge display cutouts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams p = getWindow().getAttributes();
			p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(p);
		}

		MGELog.init(this);
		MGEInput.init(this);

		// The layout must provide both the GL surface and the engine edit text, because they are
		// dereferenced right after.
		setContentView(R.layout.activity_game);

		mSurfaceView = findViewById(R.id.game_gl_surface);
		MGEEditText editText = findViewById(R.id.engineEditText);
		mSurfaceView.setEditText(editText);

		mSurfaceView.addListener(mSurfaceListener);

		mAccelerometer = new MGEAccelerometer(this);

		// Expansions see CREATE only after the surface and accelerometer exist, and game listeners
		// come after the expansions.
		fireActivityStateChange(ActivityState.CREATE);

		for (final GameListener l : mListeners)
			l.onCreate();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");

		// The surface and native side are torn down before expansions and listeners hear of the
		// destroy.
		destroySurface();

		fireActivityStateChange(ActivityState.DESTROY);

		for (final GameListener l : mListeners)
			l.onDestroy();

		mAccelerometer = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
		// onCreate always runs before onResume, so the accelerometer is set here.
		mAccelerometer.enable();

		if (mSurfaceView != null)
			mSurfaceView.onResume(true);

		fireActivityStateChange(ActivityState.RESUME);

		for (final GameListener l : mListeners)
			l.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause()");
		if (mSurfaceView != null)
			mSurfaceView.onPause(true);

		mAccelerometer.disable();
		fireActivityStateChange(ActivityState.PAUSE);

		for (final GameListener l : mListeners)
			l.onPause();

		super.onPause();
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart()");
		super.onStart();

		fireActivityStateChange(ActivityState.START);

		// Runs on every start, but the copy is skipped when the cached file already has the
		// asset's length.
		extractEnginePack();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop()");
		fireActivityStateChange(ActivityState.STOP);
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		fireActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The back button is deliberately ignored
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "new orientation" + newConfig.toString());
	}

	/**
	 * Exceptions from expansions are reported and swallowed so a faulty expansion cannot break the
	 * lifecycle callback.
	 */
	private void fireActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			ExpansionsManager.getInstance(this).fireActivityResult(this, requestCode, resultCode, data);
		} catch (Exception ex) {
			com.norrivik.mge.log.Error.processException("fireActivityStateChange", ex);
		}
	}

	private void fireActivityStateChange(ActivityState state) {
		try {
			ExpansionsManager.getInstance(this).fireActivityStateChange(state, this, mHandler);
		} catch (Exception ex) {
			com.norrivik.mge.log.Error.processException("fireActivityStateChange", ex);
		}
	}

	/**
	 * The expected size comes from openFd, which works only for uncompressed assets. For a
	 * compressed one it throws, the error is logged and nothing is copied. Only the length is
	 * compared, so a copy cut short by an exception is shorter and gets deleted and recopied on
	 * the next start.
	 */
	private void extractEnginePack() {
		AssetManager am = getAssets();
		InputStream is = null;
		OutputStream os = null;
		try {
			AssetFileDescriptor afd = am.openFd(ENGINE_PACK);
			Long length = afd.getLength();
			afd.close();

			File file = new File(mCachePath.getPath(), ENGINE_PACK);
			if (file.exists()) {
				if (file.length() == length) {
					Log.d(TAG, "Valid file " + ENGINE_PACK);
					return;
				} else {
					Log.d(TAG, "Invalid file " + ENGINE_PACK);
					file.delete();
				}
			}
			is = am.open(ENGINE_PACK);
			os = new FileOutputStream(file);

			Log.d(TAG, "Copy " + mCachePath.getPath() + File.separator + ENGINE_PACK);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
		} catch (Exception e) {
			Log.d(TAG, "Exception " + ENGINE_PACK + ": " + e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns false without an instance, without an active connected network, or on any error. It
	 * reports connectivity, not whether a server answers.
	 */
	static public boolean isNetworkAvailable() {
		if (MGEGameActivity.getInstance() == null) {
			return false;
		}

		try {
			ConnectivityManager cm = (ConnectivityManager) MGEGameActivity.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnected()) {
				return true;
			}
		} catch (Exception ex) {
			com.norrivik.mge.log.Error.processException("fireActivityStateChange", ex);
		}

		return false;
	}

	/**
	 * The restart runs 100 ms later on the activity's handler and reads the instance when it runs.
	 * The surface is destroyed before finish, and the launch intent with CLEAR_TOP then starts a
	 * fresh activity.
	 */
	static public void restartApp() {
		Runnable restartRunnable = new Runnable() {
			@Override
			public void run() {
				MGEGameActivity activity = MGEGameActivity.getInstance();
				Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.destroySurface();
				activity.finish();
				activity.startActivity(intent);
			}
		};
		final MGEGameActivity activity = MGEGameActivity.getInstance();

		int delay = 100;
		activity.mHandler.postDelayed(restartRunnable, delay);
	}

	public void onLowMemoryMGE() {
		MGEJNIHelper.onLowMemory();
	}

	/**
	 * Sends the URL as plain text through a system chooser, with the title as subject.
	 */
	public void shareUrl(final String url, final String title) {
		Intent sendRef = new Intent(android.content.Intent.ACTION_SEND);
		sendRef.setType("text/plain");
		sendRef.putExtra(Intent.EXTRA_SUBJECT, title);
		sendRef.putExtra(Intent.EXTRA_TEXT, url);
		startActivity(Intent.createChooser(sendRef,"Share link!"));
	}

	/**
	 * Null when the JVM has no HTTP proxy host set.
	 */
	public static String getProxyServerName() {
		return System.getProperty("http.proxyHost");
	}

	/**
	 * -1 when no proxy port is set. A non-numeric value makes parseInt throw
	 * NumberFormatException.
	 */
	public static int getProxyServerPort() {
		String port = System.getProperty("http.proxyPort");

		if (port == null) {
			port = "-1";
		}

		return Integer.parseInt(port);
	}

	/**
	 * All callbacks default to no-ops so a subclass overrides only what it needs. onCreate fires
	 * at the end of the activity's onCreate, once the surface exists.
	 */
	public static class GameListener {
		public void onCreate() {}
		public void onDestroy() {}
		public void onPause() {}
		public void onResume() {}
		public void onRenderBegin() {}
		public void onRenderEnd() {}
	}
}
