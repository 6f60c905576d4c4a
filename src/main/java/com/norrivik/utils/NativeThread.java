/*
 * Runs native code on a new Java thread named "API". The native pointer passed to start goes back
 * unchanged to nativeCallback, which runs to completion on that thread between two log lines.
 */
package com.norrivik.utils;

import android.util.Log;

public class NativeThread implements Runnable
{
    /**
     * Opaque native value, passed back to native code without being read in Java.
     */
    private long nativePtr;
	private static final String TAG = "NativeThread";

    public static Thread start(long nativePtr)
    {
        NativeThread nativeThread = new NativeThread(nativePtr);

        Thread thread = new Thread(nativeThread);
        thread.setName("API");
        thread.start();

        // Returns the started thread so the caller can join it or check its state.
        return thread;
    }

    public NativeThread (long nativePtr)
    {
        this.nativePtr = nativePtr;
    }

    public void run()
    {
		Log.d(TAG,"NativeThread start");
		nativeCallback(this.nativePtr);
		Log.d(TAG,"NativeThread end");
    }

    private native static void nativeCallback(long nativePtr);
}
