/*
 * Static bridge between native engine code and the Android side. The Java methods forward requests
 * such as opening or sharing a URL, showing a message or changing sleep behaviour to
 * MGEGameActivity.getInstance(), and when no activity exists they do nothing or return a fallback:
 * 0 for sizes, "en" for language, "EN" for country, -1 for memory and a zero safe area. The native
 * declarations carry surface, lifecycle, key, touch and safe-area events the other way, into the
 * engine.
 */
package com.norrivik.mge;

import android.app.ActivityManager;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.StatFs;
import android.util.Log;
import android.view.Surface;

import java.util.Locale;

public class MGEJNIHelper {

    public static void openUrl(String url) {
        if (MGEGameActivity.getInstance() != null) {
            MGEGameActivity.getInstance().openUrl(url);
        }
    }

    /**
     *  Shares a message with other applications using a chooser
     *
     *  @param message  The message would be share
     *  @param chooserTitle The title of application chooser UI
     *
     * */
    public static void shareUrl(String message, String chooserTitle ){
        if (MGEGameActivity.getInstance() != null) {
            MGEGameActivity.getInstance().shareUrl( message, chooserTitle );
        }
    }


    public static void showMessage(String title, String message) {
        if (MGEGameActivity.getInstance() != null) {
            MGEGameActivity.getInstance().showMessage(title, message);
        }
    }

    public static int getScreenWidth() {
        int ret = 0;
        if (MGEGameActivity.getInstance() != null) {
            ret = MGEGameActivity.getInstance().getScreenWidth();
        }
        return ret;
    }

    public static int getScreenHeigth() {
        int ret = 0;
        if (MGEGameActivity.getInstance() != null) {
            ret = MGEGameActivity.getInstance().getScreenHeigth();
        }
        return ret;
    }

    public static int isKindle() {
        int ret = 0;
        if (MGEGameActivity.getInstance() != null) {
            ret = MGEGameActivity.getInstance().isKindle();
        }
        return ret;
    }

    public static void throwException(String error, boolean isWarning) {
        MGELog.throwException(error, isWarning);
    }

	public static void setCanSleep(boolean toCanSleep) {
		if (MGEGameActivity.getInstance() != null) {
            MGEGameActivity.getInstance().setCanSleep(toCanSleep);
        }
	}

	public static String getPlatformLanguage() {
        String lang = "en";
        if (MGEGameActivity.getInstance() != null) {
            // Chinese gets a script suffix and the legacy code "in" is mapped to "id"; any other
            // language code is returned as given.
            Locale currentLocale = MGEGameActivity.getInstance().getResources().getConfiguration().locale;
            lang= MGEGameActivity.getInstance().getResources().getConfiguration().locale.getLanguage().toString();
            if(lang.equals("zh")) {
                String script = "";
                // Any Exception from getScript leaves the script empty, so the country check below
                // decides.
                try {
                    script = currentLocale.getScript();
                } catch (Exception ex) {
                    // not need to handle this exception
                }
                // Without a script the country decides, TW or HK giving "zh-Hant" and any other
                // "zh-Hans"; with script "Hans" the result is "zh-Hans".
                if(script == null || script.isEmpty()) {
                    String cntr = MGEGameActivity.getInstance().getResources().getConfiguration().locale.getCountry();
                    if(cntr.equals("TW") || cntr.equals("HK"))
                        lang += "-Hant";
                    else
                        lang += "-Hans";
                }
                else {
                    lang += "-" + script;
                }
            }
            else if(lang.equals("in")) {
                lang = "id";
            }
        }
        return lang;
	}

    public static String platformCountry() {
        String cntr = "EN";
        if (MGEGameActivity.getInstance() != null) {
            cntr = MGEGameActivity.getInstance().getResources().getConfiguration().locale.getCountry();
        }
        return cntr;
    }

    public static long getDeviceMemory(){
        long totalMemory=-1;

        android.util.Log.d("test", "befor");

        try {
            if (MGEGameActivity.getInstance() != null) {
                ActivityManager activityManager=(ActivityManager) MGEGameActivity.getInstance().getSystemService(MGEGameActivity.getInstance().ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo=new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                // totalMem is the device's total RAM in bytes; a missing field yields 0 through
                // the catch, and no activity yields -1.
                return memoryInfo.totalMem;
            }
        }
        catch (NoSuchFieldError e) {
            android.util.Log.d("test", "exception");
            e.printStackTrace();
            return 0;
        }
        android.util.Log.d("test", "after");

        return totalMemory;
    }

    public static long getAvailableStorageSpace() {
        String sharedPath = MGEGameActivity.getSharedPath();
        android.os.StatFs statFs = new android.os.StatFs(sharedPath);
        // Free space in whole megabytes under the shared path, e.g. 2,000,000 blocks of 4096 bytes
        // give 8,192,000,000 / 1,048,576 = 7812 after integer division; this path does not check
        // for an activity.
        long result = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong() / (1024 * 1024);
        return result;
    }

    public static int[] getSafeArea() {
        Rect safeAreaRect = new Rect();
        if (MGEGameActivity.getInstance() != null)
            safeAreaRect = MGEGameActivity.getInstance().getSafeArea();
        // Ordered left, top, right, bottom; all 0 when no activity exists.
        int[] safeAreaArray = new int[]{safeAreaRect.left, safeAreaRect.top, safeAreaRect.right, safeAreaRect.bottom};
        return safeAreaArray;
    }

    // Native calls
    static public native void init(Surface surface, AssetManager assetManager, final Bundle bundle);
    static public native boolean render(float deltaTime);
    static public native void onResize(Surface surface, int w, int h);

    /**
     * Lifecycle events into the engine; MGEApplication calls onLowMemory, and onTerminate only
     * while the game activity exists and is not destroyed.
     */
    static public native void onPause();
    static public native void onResume();
    static public native void onTermWindow();
    static public native void onTerminate();
    static public native void onLowMemory();

    static public native void onKey(int keyCode, boolean down);

    static public native void onTouchesBegin(int tid, float x, float y);
    static public native void onTouchesEnd(int tid, float x, float y);
    /**
     * Move and cancel take arrays of ids and coordinates in one call, while begin and end carry a
     * single touch id.
     */
    static public native void onTouchesMove(int[] tid, float[] x, float[] y);
    static public native void onTouchesCancel(int[] tid, float[] x, float[] y);
    static public native void onSafeAreaChanged(int a, int b, int c, int d);
}
