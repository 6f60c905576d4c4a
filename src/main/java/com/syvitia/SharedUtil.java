/*
 * Opens a private SharedPreferences store per instance and declares typed getters and setters for
 * a restore flag, a version code and a start count, all of them native.
 */
package com.syvitia;

import GameKillerApp0.BmGame;
import GameKillerApp0.hidden.Hidden0;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedUtil {
private final SharedPreferences preferences;

public SharedUtil(android.content.Context context) {
    // MODE_PRIVATE limits the store to the calling app.
    preferences = context.getSharedPreferences("Hr2nEbO0", Context.MODE_PRIVATE);
}

// The accessors below are implemented in native code registered in the static initializer.
public native void setRestoreFlag(boolean restoreFlag) throws Exception;

public native boolean getRestoreFlag() throws Exception;

public native void setVersionCode(int versionCode) throws Exception;

public native Integer getVersionCode() throws Exception;

public native void setStartCount(int count) throws Exception;

public native Integer getStartCount() throws Exception;

	static {
		// Without this binding, the first call to any accessor throws UnsatisfiedLinkError.
		BmGame.registerNativesForClass(6, SharedUtil.class);
		Hidden0.special_clinit_6_70(SharedUtil.class);
	}
}
