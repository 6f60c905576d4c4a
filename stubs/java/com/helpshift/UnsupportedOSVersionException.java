// Stand-in for the Helpshift SDK's UnsupportedOSVersionException: the Android version is too old.
package com.helpshift;

public class UnsupportedOSVersionException extends Exception {
    public UnsupportedOSVersionException(String message) {
        super(message);
    }
}
