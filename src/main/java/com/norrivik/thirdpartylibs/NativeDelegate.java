/*
 * Declares one native static method, onLoadingFinished, implemented in native code.
 */
package com.norrivik.thirdpartylibs;

public class NativeDelegate{

	public native static void onLoadingFinished();
}
