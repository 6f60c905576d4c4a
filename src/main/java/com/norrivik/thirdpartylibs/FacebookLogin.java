/*
 * Declares a static native hook whose body lives in native code.
 */
package com.norrivik.thirdpartylibs;

public class FacebookLogin {

    //native call
    public static native void  onFacebookLogin();

}
